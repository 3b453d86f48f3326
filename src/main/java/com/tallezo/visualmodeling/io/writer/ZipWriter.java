/*
 * Collects text written to this StringWriter and stores it as zip entries. createEntry opens an
 * entry and empties the buffer. Text written afterwards stays in the buffer until closeEntry
 * encodes it as UTF-8 and writes it into the entry. writeBinary sends bytes straight to the open
 * entry. closeWriter finishes the archive. The no-argument constructor leaves zipStream and
 * baseName unset.
 */
package com.tallezo.visualmodeling.io.writer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriter extends StringWriter {
    protected ZipOutputStream zipStream;
    protected String baseName;
    protected FileOutputStream fos;
    
    
    public ZipWriter(String fileName) throws FileNotFoundException{
        this.fos = new FileOutputStream(fileName);
        this.zipStream = new ZipOutputStream(fos);

        String name = new File(fileName).getName();
        // The base name is the file name up to its first dot, so "model.v2.zip" gives "model". A
        // name with no dot makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        this.baseName = name.substring(0, name.indexOf('.'));
        
    }
    

    public ZipWriter() {
    }


    public void createEntry(String name, String type) throws IOException {
        ZipEntry entry = new ZipEntry(name + "." + type);
        zipStream.putNextEntry(entry);
        // Emptying the buffer here drops any text written before the entry was opened. Only text
        // written between createEntry and closeEntry lands in this entry.
        this.getBuffer().setLength(0);
        zipStream.flush();
    }
    
    public void createEntry(String name, String type, long timeMillis) throws IOException {
        ZipEntry entry = new ZipEntry(name + "." + type);
        entry.setTime(timeMillis);
        zipStream.putNextEntry(entry);
        this.getBuffer().setLength(0);
        zipStream.flush();
    }


    public void createEntry(String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zipStream.putNextEntry(entry);
        this.getBuffer().setLength(0);
        zipStream.flush();
    }


    public void closeEntry() throws IOException {
        // The buffered text is written only at this point, so within one entry it follows any
        // bytes already sent by writeBinary.
        byte[] bytes = this.getBuffer().toString().getBytes("UTF-8");
        zipStream.write(bytes);
        zipStream.flush();
        zipStream.closeEntry();
    }


    public void closeWriter() throws IOException {
        zipStream.flush();
        // Closing the ZipOutputStream writes the archive's central directory and also closes the
        // underlying FileOutputStream.
        zipStream.close();
    }


    public String getBaseName() {
        return baseName;
    }


    public void writeBinary(byte[] b) throws IOException {
        zipStream.write(b);
        zipStream.flush();
    }


    public void writeBinary(byte[] b, int start, int len) throws IOException {
        zipStream.write(b, start, len);
        zipStream.flush();
    }
    
}
