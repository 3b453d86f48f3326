// Stand-in for the framework's file writer: writes characters to a file as UTF-8.
package com.tallezo.mathdoc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class WmiFileWriter extends OutputStreamWriter {

    public WmiFileWriter(File file) throws IOException {
        super(new FileOutputStream(file), StandardCharsets.UTF_8);
    }
}
