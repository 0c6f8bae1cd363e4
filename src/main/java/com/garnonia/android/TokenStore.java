/*
 * Keeps one login token in a field and in a private SharedPreferences file under the key token.
 * Saving writes both, while each load or hasToken call rereads the preferences and refreshes the
 * field.
 */
package com.garnonia.android;

import android.content.Context;
import android.text.TextUtils;

public class TokenStore {
    private String prefsName = "NPL";
    private String tokenKey = "token";
    private String token = "";

    private static TokenStore INSTANCE = new TokenStore();

    private TokenStore() {
    }

    public static TokenStore getInstance() {
        return INSTANCE;
    }


    public void saveToken(String token) {
        this.token = token;
        MyApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putString(tokenKey, token).apply();
    }

    public String loadToken() {
        token = MyApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString(tokenKey, "");
        return token;
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(loadToken());
    }

    public void clearToken() {
        // Clearing stores an empty string rather than removing the key, and hasToken treats that
        // as no token.
        saveToken("");
        token = "";
    }


}
