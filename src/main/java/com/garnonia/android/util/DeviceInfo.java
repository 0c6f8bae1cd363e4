/*
 * Produces a stable device id. It is computed once, stored in the device_id preferences and cached
 * in a static field for later calls.
 */
package com.garnonia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.garnonia.android.MyApplication;

import java.util.UUID;

public class DeviceInfo {

    private static volatile String deviceId;

    public static String getDeviceId(){
        if(deviceId == null){
            Context c = MyApplication.getAppContext();
            SharedPreferences mySharedPreferences =
                    c.getSharedPreferences("device_id", Context.MODE_PRIVATE);
            // A stored id is used before any recomputation, which keeps a random UUID the same
            // across restarts.
            String uuid = mySharedPreferences.getString("id", null);
            if(uuid != null){
                deviceId = uuid;
            }else {
                String serial = Build.SERIAL;
                String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A random UUID is used only when both sources are empty; otherwise a null part
                // becomes the text "null". Example: a null serial and android_id "abc" give
                // md5("nullabc"), 32 hex chars.
                if(TextUtils.isEmpty(serial) && TextUtils.isEmpty(android_id))
                    deviceId = UUID.randomUUID().toString();
                else {
                    deviceId = StorageDirs.md5((serial == null ? "null" : serial)
                            + (android_id == null ? "null" : android_id));
                }
                mySharedPreferences.edit().putString("id", deviceId).apply();
            }
        }
        return deviceId;
    }

    public static String getBrand(){
        return Build.BRAND;
    }

    public static String getModel(){
        return Build.MODEL;
    }
}
