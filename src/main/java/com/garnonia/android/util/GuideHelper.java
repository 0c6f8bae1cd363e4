/*
 * Wraps two private SharedPreferences files. "guide" holds the guide flag plus one entry per app
 * version. "lgi" holds the login state, username, password, gesture password and per-user avatar
 * paths. Each call looks the preferences up again from the application context, and writes go
 * through apply, so they are committed asynchronously.
 */
package com.garnonia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garnonia.android.MyApplication;

import java.util.Map;

public class GuideHelper {

    private static boolean appForeground;

    public static void setAppForeground(boolean foreground){
        appForeground = foreground;
    }

    /**
     * Writes to the guide file, so isFirstLaunch returns false from then on.
     */
    public static void setH5Guided(){
        SharedPreferences.Editor editor = getGuidePrefs().edit();
        editor.putBoolean("h5IsGuided", true);
        editor.apply();
    }

    public static String getGuideValue(String key){
        return getGuidePrefs().getString(key, null);
    }

    public static boolean isH5Guided(){
        return  getGuidePrefs().getBoolean("h5IsGuided", false);

    }

    public static void setLoginStatus(boolean logined){
        SharedPreferences.Editor editor = getLoginPrefs().edit();
        editor.putBoolean("loginStatus", logined);
        editor.apply();
    }

    public static void setGesturePassword(String gesturePassword){
        SharedPreferences.Editor editor = getLoginPrefs().edit();
        editor.putString("gesture_pwd", gesturePassword);
        editor.apply();
    }

    /**
     * An empty string counts as no password, which is how clearGesturePassword works.
     */
    public static boolean hasGesturePassword(){
        return !TextUtils.isEmpty(getGesturePassword());
    }

    public static void clearGesturePassword(){
        setGesturePassword("");
    }

    public static String getGesturePassword(){
        return  getLoginPrefs().getString("gesture_pwd", "");
    }

    public static void setUsername(String name){
        SharedPreferences.Editor editor = getLoginPrefs().edit();
        editor.putString("username", name);
        editor.apply();
    }

    public static void setPassword(String pwd){
        SharedPreferences.Editor editor = getLoginPrefs().edit();
        editor.putString("password", pwd);
        editor.apply();
    }

    public static String getUsername(){
        return  getLoginPrefs().getString("username", "");
    }

    public static String getPassword(){
        return  getLoginPrefs().getString("password", "");
    }

    /**
     * Avatar entries sit in the login file, keyed by the username itself. A null path removes the
     * entry, which ImageLoader relies on after a failed decode.
     */
    public static void saveAvatarPath(String username, String path){

        // An empty path clears the stored one.
        if(TextUtils.isEmpty(username))
            return;

        Logger.log("set spfs avatart");
        SharedPreferences.Editor editor = getLoginPrefs().edit();
        editor.putString(username, path).apply();
    }

    public static String getAvatarPath(String username){
        Logger.log("getGlobal spfs avatart username = " + username);
        return  getLoginPrefs().getString(username, null);
    }

    /**
     * Stores the first time a version name is seen, as the current millis in hex (1000 ms would be
     * "3e8"). Later launches of the same version leave that value unchanged.
     */
    public static void recordVersion(){

        try {
            PackageInfo info = MyApplication.getAppContext().getPackageManager().getPackageInfo(
                    MyApplication.getAppContext().getPackageName(), 0);
            SharedPreferences.Editor editor = getGuidePrefs().edit();
            if(TextUtils.isEmpty(getGuideValue(info.versionName))) {
                editor.putString(info.versionName, Long.toHexString(System.currentTimeMillis()));
                editor.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logDebug("name not found");
        }
    }

    /**
     * True only while the guide file holds no entries at all. recordVersion and setH5Guided both
     * write there, so this must be checked before either runs in a launch.
     */
    public static boolean isFirstLaunch(){
        Map values = getGuidePrefs().getAll();
        return values == null || values.isEmpty();
    }

    public static SharedPreferences getGuidePrefs(){
        return MyApplication
                .getAppContext()
                .getSharedPreferences("guide", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getLoginPrefs(){
        return MyApplication
                .getAppContext()
                .getSharedPreferences("lgi", Context.MODE_PRIVATE);
    }
}
