/*
 * Replaces one fixed help hyperlink with another inside every .mw file found under a directory
 * tree. main passes the root path to processDirectory, which walks the tree recursively and hands
 * each .mw file to processFile. processFile reads the whole file as UTF-8, replaces every match of
 * FROM_PATTERN with TO_PATTERN, and writes the file back only when something changed.
 */
package com.tallezo.visualmodeling.application.tools;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class UpdateModelicaHyperlinks
{
    private static final int BUFFER_LENGTH = 1024;
    private static final String FROM_PATTERN = "file://{MAPLE_INSTALL_DIR}/toolbox/MapleSim3/help/Modelica/Modelica.html";
    private static final String TO_PATTERN = "file://{MAPLE_INSTALL_DIR}/toolbox/MapleSim/help/Modelica2.2.1/Modelica.html";

    public UpdateModelicaHyperlinks()
    {
        super();
    }

    public static void main(String[] args)
    {
        // The root directory comes from the first command-line argument; with no argument this
        // throws before anything is printed.
        processDirectory(args[0]);

        System.out.println("<<DONE>>");
    }

    private static void processDirectory(String path)
    {
        System.out.println("processing directory " + path);
        File dir = new File(path);
        // list() returns null when the path is not a directory, so the root must name an existing
        // directory. Names ending in .mw are always treated as files to update; any other entry is
        // followed only if it is a directory.
        for (String name : dir.list())
        {
            File file = new File(dir, name);
            if (name.endsWith(".mw"))
            {
                processFile(file.getAbsolutePath());
            }
            else
            {
                if (file.isDirectory())
                {
                    processDirectory(file.getAbsolutePath());
                }
            }
        }
    }

    private static void processFile(String filename)
    {
        boolean updated = false;
        File file = new File(filename);
        // Read-only files are skipped without any message.
        if (!file.canWrite())
        {
            return;
        }

        try
        {
            System.out.println("processing " + filename);
            FileInputStream fileInputStream = new FileInputStream(filename);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            byte[] buffer = new byte[0];
            byte[] newBuffer = new byte[BUFFER_LENGTH];
            int bytesRead = bufferedInputStream.read(newBuffer);

            // Each pass copies the bytesRead bytes actually returned into a new, larger array. For
            // a 2500-byte file the reads return 1024, 1024 and 452, so buffer grows to 1024, 2048
            // and then 2500 bytes before read returns -1.
            while (bytesRead > -1)
            {
                if (bytesRead > 0)
                {
                    byte[] temp = null;
                    if (buffer != null)
                    {
                        temp = new byte[buffer.length + bytesRead];
                    }
                    else
                    {
                        temp = new byte[bytesRead];
                    }

                    if (buffer != null)
                    {
                        System.arraycopy(buffer, 0, temp, 0, buffer.length);
                        System.arraycopy(newBuffer, 0, temp, buffer.length, bytesRead);
                    }
                    else
                    {
                        System.arraycopy(newBuffer, 0, temp, 0, bytesRead);
                    }
                    buffer = temp;
                }

                bytesRead = bufferedInputStream.read(newBuffer);
            }
            bufferedInputStream.close();
            fileInputStream.close();

            String contents = new String(buffer, "UTF-8");
            int index = contents.indexOf(FROM_PATTERN);

            // Each replacement rebuilds the string and searches again from the start. TO_PATTERN
            // does not contain FROM_PATTERN, so each pass leaves one match fewer and the loop
            // ends.
            while (index > 0)
            {
                updated = true;
                contents = contents.substring(0, index) + TO_PATTERN + contents.substring(index + FROM_PATTERN.length());
                index = contents.indexOf(FROM_PATTERN);
            }

            // Files with no match are left untouched on disk.
            if (updated)
            {
                FileWriter fileWriter = new FileWriter(filename, java.nio.charset.StandardCharsets.UTF_8);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(contents);

                bufferedWriter.close();
                fileWriter.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // The error is printed and this file is skipped; the directory walk continues with the
            // next entry.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }
}
