package com.garnonia.android.network;

/**
 * All endpoints share the same host, port and "SAAS/" root; changing the server means editing
 * every method.
 */
public class ApiUrls {
    public static String loginUrl() {
        //登陆
        return "https://api.example:8866/SAAS/login/appLogin";
    }

    /**
     * buildUrl and buildApiUrl return the same string; path is appended without adding or checking
     * a leading slash.
     */
    public static String buildUrl(String path) {
        return "https://api.example:8866/SAAS/" + path;
    }

    public static String faceVerifyUrl() {
        //人脸比对
        return "https://api.example:8866/SAAS/login/appLogin/faceRecognitionVerification";
    }

    public static String buildApiUrl(String path) {
        return "https://api.example:8866/SAAS/" + path;
    }

    /**
     * Ends with "?" so callers can append query parameters directly.
     */
    public static String productIndexUrl() {
        //产品页入口地址
        return "https://api.example:8866/SAAS/mobile/dist/product/index.html?";
    }

    public static String userAgreementUrl() {
        //产品条款页面
        return "https://api.example:8866/SAAS/mobile/dist/product/index.html#/user/agreement";
    }

    public static String ocrApplyInfoUrl() {
        //OCR用户信息
        return "https://api.example:8866/SAAS/apply/getOcrApplyInfo";
    }

    public static String uploadFileUrl() {
        //上传文件
        return "https://api.example:8866/SAAS/file/uploadFile";
    }

    public static String fingerGenieUrl() {
        //指纹识别
        return "https://api.example:8866/SAAS/finger/fingerGenie";
    }

    public static String imageTextConvertUrl() {
        //自动识别文字
        return "https://api.example:8866/SAAS/CardHelper/ImageTextConvert";
    }

    public static String saveMarkstepUrl() {
        //保存步骤信息
        return "https://api.example:8866/SAAS/markstep/saveMarkstep";
    }

    public static String forgetPasswordSmsUrl() {
        //忘记密码发送验证码
        return "https://api.example:8866/SAAS/um/info/forgetPasswordsendSMS";
    }

    public static String sendSmsUrl() {
        //发送短信验证码
        return "https://api.example:8866/SAAS/sms/sendSMS";
    }

    public static String retrievePasswordUrl() {
        //找回密码
        return "https://api.example:8866/SAAS/um/info/retrievePassWord";
    }

    public static String checkVcodeUrl() {
        return "https://api.example:8866/SAAS/sms/checkVcode";
    }
    public static String registerUrl(){
        //注册
        return "https://api.example:8866/SAAS/register";
    }
}
