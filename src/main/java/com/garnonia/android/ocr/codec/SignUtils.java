/*
 * Computes request signatures. buildSignature writes a canonical text of method, path, query and
 * four sorted, lower-cased headers, then hashes it together with the body argument through
 * digestHex. It then keys an HMAC-SHA256 of that hex with the app key from ApiConfig. digestHex
 * and hmacSha256 both yield lowercase hex and return null when they cannot compute.
 */
package com.garnonia.android.ocr.codec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.garnonia.android.ocr.config.ApiConfig;

public class SignUtils {

    public static String digestHex(String value, String algorithm) {

        // Null or empty input returns null without hashing.
        if (value == null || value.length() <= 0) {
            return null;
        }


        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // getBytes uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            md.update(value.getBytes());
            byte digest[] = md.digest();

            int i;

            StringBuffer buf = new StringBuffer();
            // Each byte becomes two hex digits: -1 is shifted to 255 and written "ff", and 10 is
            // padded to "0a", so a SHA-256 digest gives 64 characters.
            for (int offset = 0; offset < digest.length; offset++) {
                i = digest[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String buildSignature(String method, String url, String query, Map<String, String> headers, String body) {
        String sign = method + "\n";
        sign = sign + url + "\n";
        sign = (query == "") ? (sign + "") : (sign + query);
        sign += "\n";

        // The TreeMap keeps the lower-cased names sorted as content-type, x-appid, x-deviceid,
        // x-timestamp. All other headers are left out, and of two names that differ only in case,
        // the one iterated last wins.
        Map<String, String> hs = new TreeMap<>();
        for (String k : headers.keySet()) {
            String km = k.toLowerCase();
            if (km.equals("x-appid") || km.equals("x-timestamp") || km.equals("x-deviceid") || km.equals("content-type")) {
                hs.put(km, headers.get(k));
            }
        }

        // If any of the four headers is missing, an empty string is returned instead of a
        // signature.
        if (hs.get("x-appid") == null
                || hs.get("x-timestamp") == null
                || hs.get("x-deviceid") == null
                || hs.get("content-type") == null) {
            return "";
        }
        String signedHeaders = "";
        // Appends one "name:value" line per header, such as
        // "content-type:application/json;charset=utf-8", then the line
        // "content-type;x-appid;x-deviceid;x-timestamp".
        for (String text : hs.keySet()) {
            sign = sign + text + ":" + hs.get(text) + "\n";
            if (signedHeaders == "") {
                signedHeaders = text;
            } else {
                signedHeaders = signedHeaders + ";" + text;
            }
        }
        sign = sign + signedHeaders + '\n';
        // The canonical text is hashed together with body; CardRecRequest passes the body's own
        // hex digest here.
        String requestSign = digestHex((sign + body), "SHA-256");
        String signatureSecret = ApiConfig.getAppKey();
        // create hash string
        return hmacSha256(requestSign, signatureSecret);
    }


    public static String hmacSha256(String content, String key) {
        String outstr = null;
        String algorithm = "HmacSHA256";

        // outstr stays null if the algorithm is missing or the key is rejected.
        try{
            Mac mac = Mac.getInstance(algorithm);
            Key secretKey = new SecretKeySpec(key.getBytes(), algorithm);
            mac.init(secretKey);

            byte[] data = mac.doFinal(content.getBytes());
            // encodeHex yields lowercase hex, two characters per byte, so HmacSHA256 gives 64
            // characters.
            outstr = new String(org.apache.commons.codec.binary.Hex.encodeHex(data));
        }
        catch(NoSuchAlgorithmException ignored) {
        }
        catch(InvalidKeyException ignored) {}

        return outstr;
    }
}
