/*
 * Splits a string into one entry per char, replacing chars above 128 with their first toneless
 * lowercase Hanyu Pinyin reading from pinyin4j. Null or empty input returns null.
 */
package com.garnonia.android.contacts;

import android.text.TextUtils;

import com.garnonia.android.util.Logger;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinyinUtil {

    public static StringBuffer buffer = new StringBuffer();

    public static ArrayList<String> toPinyinList(final String str) {
        if (!TextUtils.isEmpty(str)) {
            final char[] chars = str.toCharArray();
            final ArrayList<String> pinyinList = new ArrayList<String>();

            final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            for (int i = 0; i < chars.length; ++i) {
                // 非 ASCII 字符转换为拼音，失败时保留原字符
                if (chars[i] > 128) {
                    try {
                        // Only the first reading is kept for chars that have several; if the
                        // lookup throws or gives nothing to index, the catch keeps the char itself
                        // and logs the whole input.
                        pinyinList.add(PinyinHelper.toHanyuPinyinStringArray(chars[i], format)[0]);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        pinyinList.add(String.valueOf(chars[i]));
                        Logger.log(str);
                    }
                } else {
                    // Chars up to 128, spaces included, become their own entries, so "Li Lei"
                    // yields six entries with case kept.
                    pinyinList.add(String.valueOf(chars[i]));
                }
            }
            return pinyinList;
        }
        return null;
    }
}
