package com.garnonia.android.webview;

/**
 * The page's "webClient" object: MainWebActivity calls these JavaScript methods through
 * JsBridge.getProxy, each with the JSON text of a BaseResponse.
 */
public interface WebViewJsInterface {

    /**
     * The names must match the page's JavaScript functions exactly, spelling included; a renamed
     * method is no longer reached.
     */
    void androidKeyboardChange(String keyBoardBottom);

    void nativeBackWatch();

    void getGesture(String flag);

    void copyDone();

    void getDownloadInfo(String result);

    void uploadedFile(String result);

    void refreshHeadPhoto(String img);

    void locWebHandle(String address);

    void goToAttendandce(String result);

    void qrScanResult(String result);

    void saveImgDone(String result);

    void adrWebHandle(String contacts);

    void eventWebHandle(String events);

    void refreshMsgStatus(String status);

    void recordCallBack(String result);

    void koushu(String result);
}
