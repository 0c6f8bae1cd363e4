// Stand-in for PictureSelector's configuration constants (com.luck.picture.lib.config.PictureConfig).
package com.luck.picture.lib.config;

public final class PictureConfig {
    static final int TYPE_IMAGE = 1;

    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;
}
