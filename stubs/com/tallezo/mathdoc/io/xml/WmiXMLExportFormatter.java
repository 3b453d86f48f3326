// Stand-in for the framework's XML export formatter; only its escaping of text for XML is used.
package com.tallezo.mathdoc.io.xml;

public class WmiXMLExportFormatter {

    /**
     * The text with the characters XML gives a meaning escaped (and other control characters
     * written as character references).
     */
    public static String convertToXMLSafe(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                    sb.append("&#").append((int) c).append(';');
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
