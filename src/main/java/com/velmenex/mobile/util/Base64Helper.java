package com.velmenex.mobile.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Helper {
    /** URL-safe Base64 of the UTF-8 bytes, on one line. */
    public static String base64URLEncode(String text) {
        // URL_SAFE writes '-' and '_' in place of '+' and '/'; NO_WRAP leaves out line breaks; '='
        // padding stays.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
