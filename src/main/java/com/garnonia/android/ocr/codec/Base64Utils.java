/*
 * Decodes Base64 text with Android's DEFAULT flags and reads the bytes as UTF-8. Malformed input
 * makes Base64.decode throw IllegalArgumentException, which is not caught here.
 */
package com.garnonia.android.ocr.codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Utils {

    public static String decodeBase64(String encodedData) {
        String ret="";

        byte[] dataBytes= Base64.decode(encodedData,Base64.DEFAULT);
        if (dataBytes!=null){
            try {
                ret=new String(dataBytes,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

}
