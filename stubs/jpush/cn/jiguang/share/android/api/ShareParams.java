// Stand-in for the JShare share content (cn.jiguang.share.android.api.ShareParams): what
// JShareInterface.share puts into the system share sheet.
package cn.jiguang.share.android.api;

public class ShareParams {
    int shareType;
    String text;
    String title;
    String url;
    String imagePath;

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
