package com.lorbenex.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {

    public static boolean isEmptyString(String str) {
        // Null and whitespace-only text both count as empty.
        return str == null || str.trim().length() == 0;
    }

    public static String urlEncodeString(String str) {
        try {
            // Spaces become '+', as in form encoding. If encoding throws, the input comes back
            // unchanged.
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Null, or text with a malformed escape such as a lone "%", comes back unchanged.
     */
    public static String urlDecodeString(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Anything but ASCII letters and digits counts as special.
     */
    public static boolean isContainsSpecialCharacter(String str) {
        // The empty string matches, so it has no special character. Null throws here.
        return !str.matches("[A-Za-z0-9]*");
    }
}
