package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.ZipWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In-memory set of named file contents that are written out together as zip entries.
 */
public class VmVirtualFileSystem implements VmModelFormatter.ZipContentWriter {

    /**
     * Maps filenames to files in the file system.
     */
    private Map<String, VmFileContents> _contents;

    public VmVirtualFileSystem() {
        _contents = new HashMap<String, VmFileContents>();
    }

    /**
     * Create a VmStringWriter to store a string in a file. The string written
     * to the StringWriter is stored in a byte array and is also associated
     * with a filename.
     * 
     * @param filename
     *            The name of the file to be created in the filesystem.
     * 
     * @return The new StringWriter associated with <code>filename</code>
     * 
     */
    public VmStringWriter createStringWriter(String filename) {
        VmStringWriter newWriter = new VmStringWriter();
        // Reusing a filename replaces the earlier contents, so only the last writer for a name is
        // saved.
        _contents.put(filename, newWriter);
        return newWriter;
    }

    /**
     * The file is read in full at this point, not when the zip is written.
     */
    public VmFileWriter createFileWriter(String filename, File file) {
        VmFileWriter newWriter = new VmFileWriter(file);
        _contents.put(filename, newWriter);
        return newWriter;
    }

    /**
     * Stores a string as the contents of a newly created file.
     * 
     * @param filename
     *            The name of the file in the filesystem.
     * @param contents
     *            The contents of the file.
     */
    public void store(String filename, String contents) {
        VmStringWriter strWriter = createStringWriter(filename);
        strWriter.append(contents);
    }

    public void store(String filename, File file) {
        createFileWriter(filename, file);
    }

    /**
     * Writes the entire filesystem to a Zip file. Each file in the filesystem
     * becomes an entry in the zip file.
     * 
     * @param zw
     *            The zip file object.
     */
    public void save(ZipWriter zw) {
        // HashMap iteration order is not defined, so the order of zip entries is not tied to the
        // order of creation.
        for (Iterator<String> i = _contents.keySet().iterator(); i.hasNext();) {
            String filename = i.next();
            VmFileContents contents = _contents.get(filename);
            try {
                byte[] data = contents.getData();
                // getData runs before the entry is created, so a failed read produces no entry.
                // closeEntry is still called in that case.
                zw.createEntry(filename);
                zw.writeBinary(data);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            } finally {
                // do some clean-up
                try {
                    zw.closeEntry();
                } catch (IOException ioe) {
                    WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmVirtualFileSystem.class, ioe.getMessage());
                }
            }
        }
    }

    public interface VmFileContents {
        byte[] getData();

        void setData(byte[] data);
    }

    public static class VmStringWriter implements VmFileContents {
        private StringBuffer _sb;

        private VmStringWriter() {
            _sb = new StringBuffer();
        }

        /**
         * Encodes the accumulated text as UTF-8 on every call. Returns null only if the encoding
         * is unavailable.
         */
        public byte[] getData() {
            byte[] data = null;
            String str = _sb.toString();
            try {
                data = str.getBytes("UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException ueex) {
                WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmVirtualFileSystem.class, ueex.getMessage());
            }
            return data;
        }

        /**
         * String contents can only grow through append; this method only logs a message and leaves
         * the text unchanged.
         */
        public void setData(byte[] data) {
            WmiConsoleLog.logMessage(VmStringWriter.class, "Not implemented.  Use append() instead."); //$NON-NLS-1$
        }

        public void append(String input) {
            _sb.append(input);
        }
    }

    public static class VmFileWriter implements VmFileContents {
        byte[] _data;

        /**
         * Reads the whole file into memory in chunks of at most 1024 bytes, then joins them into
         * one array. If reading fails partway, the bytes read so far are kept, and a file that
         * fails to open yields an empty array rather than null.
         */
        VmFileWriter(File file) {
            _data = null;

            List<byte[]> chunkList = new ArrayList<byte[]>();
            byte[] buffer = new byte[1024];
            try (InputStream in = new FileInputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (count > 0) {
                        byte[] part = new byte[count];
                        System.arraycopy(buffer, 0, part, 0, count);
                        chunkList.add(part);
                    }
                }

            } catch (IOException ioe) {
                WmiErrorLog.log(ioe);
            }

            int totalLength = 0;
            for (byte[] tmp : chunkList) {
                totalLength += tmp.length;
            }

            _data = new byte[totalLength];
            int total = 0;
            for (byte[] tmp : chunkList) {
                System.arraycopy(tmp, 0, _data, total, tmp.length);
                total += tmp.length;
            }
        }

        public byte[] getData() {
            return _data;
        }

        public void setData(byte[] data) {
            _data = data;
        }

    }
}
