package com.tallezo.visualmodeling.controller.file;

import com.tallezo.visualmodeling.application.VmProperties;

import java.util.LinkedList;

/**
 * Static most-recently-used list of file paths, newest first, mirrored into the "file" properties
 * as keys MRU0 to MRU9.
 */
public class VmFileMRU
{
    public static final int MAX_MRU_COUNT = 10;

    private static LinkedList<String> fileNames;

    static
    {
        fileNames = new LinkedList<String>();
    }

    private VmFileMRU()
    {

    }

    /**
     * Moves an existing path to the front instead of duplicating it; a path already at index 0
     * returns early and leaves the properties untouched.
     */
    public static void addMruEntry(String filePath)
    {
        int index = fileNames.indexOf(filePath);
        if (index == 0)   // most recently used ?
        {
            return;
        }
        if (index > 0)
        {
            fileNames.remove(index);
        }
        fileNames.addFirst(filePath);

        updatePropertiesFile();
    }

    /**
     * Finds all existing elements that match the MRU category and stores them
     * away.
     */
    public static void rebuild()
    {
        // Reloads the list from properties, skipping null or empty slots, so gaps close up:
        // MRU0="a", MRU1="", MRU2="b" becomes [a, b].
        fileNames.clear();

        for (int i = 0; i < MAX_MRU_COUNT; ++i)
        {
            String filePath = VmProperties.getProperty("file", "MRU" + i);
            if (filePath != null && filePath.length() > 0)
            {
                fileNames.add(filePath);
            }
        }
    }

    /**
     * Trims the list to MAX_MRU_COUNT, writes each entry to its slot, then blanks the slots past
     * the end, e.g. 3 entries blank MRU3 to MRU9.
     */
    private static void updatePropertiesFile()
    {
        // first enforce the max count on the in memory model
        for (int i = fileNames.size(); i > MAX_MRU_COUNT; --i)
        {
            fileNames.removeLast();
        }

        // now sync the properties object
        for (int i = 0; i < fileNames.size(); ++i)
        {
            VmProperties.setProperty("file", "MRU" + i, fileNames.get(i));
        }
        // remove leftovers in the properties file
        if (fileNames.size() < VmFileMRU.MAX_MRU_COUNT)
        {
            for (int i = fileNames.size(); i < VmFileMRU.MAX_MRU_COUNT; i++)
            {
                VmProperties.setProperty("file", "MRU" + i, "");
            }
        }
    }
}
