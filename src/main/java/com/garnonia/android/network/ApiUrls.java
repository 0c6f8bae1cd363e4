/*
 * Builds the server addresses the app calls by joining a base address with a fixed path for each
 * endpoint.
 */
package com.garnonia.android.network;

/**
 * All endpoints share the same host, port and "SAAS/" root, read from the system property
 * saas.api.base when each address is built.
 */
public class ApiUrls {
    /**
     * Read on every call, so setting the property changes the addresses built afterwards but not
     * ones callers already hold.
     */
    private static String base() {
        return System.getProperty("saas.api.base", "https://api.example:8866/SAAS/");
    }

    public static String loginUrl() {
        //登陆
        return base() + "login/appLogin";
    }

    /**
     * The path is appended as given, so with a base that ends in a slash the path should not start
     * with one: buildUrl("sms/sendSMS") gives base + "sms/sendSMS". buildApiUrl gives the same
     * result.
     */
    public static String buildUrl(String path) {
        return base() + path;
    }

    public static String faceVerifyUrl() {
        //人脸比对
        return base() + "login/appLogin/faceRecognitionVerification";
    }

    public static String buildApiUrl(String path) {
        return base() + path;
    }

    /**
     * Ends with "?" so callers can append query parameters directly.
     */
    public static String productIndexUrl() {
        //产品页入口地址
        return base() + "mobile/dist/product/index.html?";
    }

    /**
     * Same page as productIndexUrl; the part after "#" names a route inside that page, not a
     * server path.
     */
    public static String userAgreementUrl() {
        //产品条款页面
        return base() + "mobile/dist/product/index.html#/user/agreement";
    }

    public static String ocrApplyInfoUrl() {
        //OCR用户信息
        return base() + "apply/getOcrApplyInfo";
    }

    public static String uploadFileUrl() {
        //上传文件
        return base() + "file/uploadFile";
    }

    public static String fingerGenieUrl() {
        //指纹识别
        return base() + "finger/fingerGenie";
    }

    public static String imageTextConvertUrl() {
        //自动识别文字
        return base() + "CardHelper/ImageTextConvert";
    }

    public static String saveMarkstepUrl() {
        //保存步骤信息
        return base() + "markstep/saveMarkstep";
    }

    public static String forgetPasswordSmsUrl() {
        //忘记密码发送验证码
        return base() + "um/info/forgetPasswordsendSMS";
    }

    public static String sendSmsUrl() {
        //发送短信验证码
        return base() + "sms/sendSMS";
    }

    public static String retrievePasswordUrl() {
        //找回密码
        return base() + "um/info/retrievePassWord";
    }

    public static String checkVcodeUrl() {
        return base() + "sms/checkVcode";
    }
    public static String registerUrl(){
        //注册
        return base() + "register";
    }
}
