// Stand-in for the framework's UTF-8 helper: text whose characters are the UTF-8 bytes of the
// given text (one char per byte), for writers that write chars as bytes.
package com.tallezo.util.encoder;

import java.nio.charset.StandardCharsets;

public class UTF8Encoder {

    public static String convertUnicodeToUtf8(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
