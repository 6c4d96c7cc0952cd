/*
 * Case-insensitive prefix test: compares the first pattern-length characters of src with pattern,
 * and returns false when src is shorter.
 */
package com.bokecc.sdk.mobile.live.replay.utils;

public class StringUtils {
    public static boolean startsWithIgnoreCase(String src, String pattern){
        if (src.length() < pattern.length()) {
            return false;
        }
        String header = src.substring(0, pattern.length());
        return header.equalsIgnoreCase(pattern);
    }
}
