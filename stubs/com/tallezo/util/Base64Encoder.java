// Stand-in for the framework's Base64 helper; hands on to java.util.Base64.
package com.tallezo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Encoder {

    /** Decodes Base64 text (line breaks allowed) into text of its bytes, one char per byte. */
    public static String decode(String encoded) {
        byte[] bytes = Base64.getMimeDecoder().decode(encoded);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
