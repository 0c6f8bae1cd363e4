package com.garnonia.android.ocr.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garnonia.android.ocr.codec.Base64Utils;

public class ApiConfig {

    /**
     * appKey and appId stay empty strings until loadMetadata copies them from the manifest.
     */
    public static String appKey = "";
    public static String appId = "";

    /**
     * All three endpoints share the same base address, read from the system property
     * saas.cardrec.base when each address is built (by default the decoded one), and differ only
     * in the path suffix.
     */
    private static String base() {
        return System.getProperty("saas.cardrec.base", Base64Utils.decodeBase64("aHR0cHM6Ly9iaWFwLWlzLnBhMTguY29t"));
    }

    public static String cardRecognitionUrl() {
        return base() + "/biap/character/v1/cardrec";
    }

    public static String biodetectionUrl() {
        return base() + "/biap/face/v1/biodetections";
    }

    public static String idComparisonUrl() {
        return base() + "/biap/face/v1/idcomparison";
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppId() {
        return appId;
    }

    //从 AndroidManifest 的 meta-data 读取 key 与 id
    public static void loadMetadata(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appKey = applicationInfo.metaData.getString("PAIC_KEY");
            appId = applicationInfo.metaData.getString("PAIC_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
