/*
 * Reads a file's entire contents into one byte array and rejects files longer than the largest
 * Java array length.
 */
package com.tallezo.visualmodeling.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VmAttachmentUtil {

    public static byte[] readData(File file) throws IOException {
        long totalLen = file.length();
        if (totalLen > Integer.MAX_VALUE)
            throw new IOException("File too large to attach");

        FileInputStream fr = new FileInputStream(file);

        byte[] bytes = new byte[(int) totalLen];
        int offset = 0;
        int numRead = 1;
        // The loop ends when read returns 0, which happens once the buffer is full because the
        // requested length is then zero, or when it returns -1 at end of stream.
        while (numRead > 0) {
            numRead = fr.read(bytes, offset, bytes.length - offset);
            offset += numRead;
        }
        fr.close();

        return bytes;
    }
}
