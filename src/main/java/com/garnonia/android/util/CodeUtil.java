/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, using a key and an
 * IV built from inline strings, and carries the ciphertext as Base64 text. On any failure encrypt
 * returns an empty string while decrypt returns null.
 */
package com.garnonia.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CodeUtil {

    public static String encrypt(String plainText){
        String result = null;
        try {
            // DESedeKeySpec uses the first 24 bytes of the array and throws if it is shorter. That
            // exception is logged, and the fallback result is returned.
            DESedeKeySpec spec = new DESedeKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");

            // CBC needs an IV of the 8-byte block size. decrypt builds the same IV, which a round
            // trip requires.
            IvParameterSpec iv = new IvParameterSpec("20180901".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE,key,iv);

            byte[] data = plainText.getBytes("utf-8");
            // Base64.DEFAULT ends the text with a newline. Example: 5 UTF-8 bytes pad to one
            // 8-byte block, which encodes to 12 characters plus the newline.
            result = Base64.encodeToString(cipher.doFinal(data),Base64.DEFAULT);
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
        if(result == null)
            result = "";
        return result;
    }

    public static String decrypt(String encryptText){
        String result = null;
        try {
            DESedeKeySpec spec = new DESedeKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");

            IvParameterSpec iv = new IvParameterSpec("20180901".getBytes());
            cipher.init(Cipher.DECRYPT_MODE,key,iv);

            // Decoding with Base64.DEFAULT accepts the newlines that encrypt adds.
            byte[] data = Base64.decode(encryptText, Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(data);
            result = new String(decrypted,"utf-8");
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
        return result;
    }
}
