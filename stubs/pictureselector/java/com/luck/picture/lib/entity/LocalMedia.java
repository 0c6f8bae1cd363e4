// Stand-in for PictureSelector's picked item (com.luck.picture.lib.entity.LocalMedia): one chosen image.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
