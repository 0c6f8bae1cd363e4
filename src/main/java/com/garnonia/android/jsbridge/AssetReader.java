/*
 * Reads a text asset line by line and joins the kept lines into one string with no separators
 * between them. Any line whose first non-blank characters are // is dropped. It returns null when
 * opening or reading fails.
 */
package com.garnonia.android.jsbridge;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Description: 读取Assets文件，跳过以//开头的注释行
 */
final class AssetReader {

    static String readAsset(Resources resources, String assetName) {
        InputStream stream = null;
        try {
            stream = resources.getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            do {
                line = reader.readLine();
                // matches() must cover the whole line, so only lines that start with // after
                // optional whitespace are skipped; "x = 1; // note" is kept as it stands.
                if (line != null && !line.matches("^\\s*\\/\\/.*")) {
                    builder.append(line);
                }
            } while (line != null);
            reader.close();
            stream.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        // Reached only after an exception, because the try block returns on success.
        return null;
    }

}
