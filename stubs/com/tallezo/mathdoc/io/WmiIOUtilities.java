// Stand-in for the framework's I/O helpers: binary data kept in documents as base64 text of the
// zlib-compressed bytes; compressAndEncodeData and decodeAndDecompressData reverse each other.
package com.tallezo.mathdoc.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class WmiIOUtilities {

    private WmiIOUtilities() {
    }

    /**
     * The base64 text of the zlib-compressed data.
     */
    public static String compressAndEncodeData(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(Math.max(64, data.length / 2));
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            compressed.write(buffer, 0, n);
        }
        deflater.end();
        return Base64.getEncoder().encodeToString(compressed.toByteArray());
    }

    /**
     * Writes the bytes encoded by compressAndEncodeData (line breaks in the text are ignored).
     */
    public static void decodeAndDecompressData(String data, OutputStream out) {
        if (data == null) {
            return;
        }
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(data);
            Inflater inflater = new Inflater();
            inflater.setInput(decoded);
            ByteArrayOutputStream inflated = new ByteArrayOutputStream(decoded.length * 2);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated data");
                }
                inflated.write(buffer, 0, n);
            }
            inflater.end();
            out.write(inflated.toByteArray());
        } catch (IllegalArgumentException | DataFormatException | IOException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        }
    }
}
