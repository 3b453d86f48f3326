// Stand-in for the framework's encoder of text exchanged with the engine: checks which
// characters a character set can encode and turns backslash-u escapes back into characters.
package com.tallezo.util.encoder;

import com.tallezo.util.StringTools;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

public class KernelEncoder {

    private final Charset _charset;

    /** A null name stands for UTF-8. */
    public KernelEncoder(String charsetName) {
        _charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
    }

    public String toUnicode(String text) {
        return StringTools.decodeEscapedUnicode(text);
    }

    /** The same for text typed as input and for text from the engine. */
    public String toUnicode(String text, boolean toInput) {
        return toUnicode(text);
    }

    public boolean canEncodeCharacter(char c) {
        return _charset.newEncoder().canEncode(c);
    }

    /** The length of the leading part of the text that the character set can encode. */
    public int canEncodeUpTo(String text) {
        CharsetEncoder encoder = _charset.newEncoder();
        for (int i = 0; i < text.length(); i++) {
            if (!encoder.canEncode(text.charAt(i))) {
                return i;
            }
        }
        return text.length();
    }
}
