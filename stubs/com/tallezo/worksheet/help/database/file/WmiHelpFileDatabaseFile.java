// Stand-in for one help store on disk: a directory or a zip archive of HTML pages. A page at
// "a/b/c.html" is the topic "a,b,c".
package com.tallezo.worksheet.help.database.file;

import com.tallezo.worksheet.help.WmiHelpKey;
import com.tallezo.worksheet.help.database.WmiHelpDatabaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WmiHelpFileDatabaseFile {
    private final String name;
    private final File file;
    /** topic name -> page path inside the store */
    private final Map<String, String> pages = new TreeMap<String, String>();

    public WmiHelpFileDatabaseFile(String path) throws WmiHelpDatabaseException {
        this.name = path;
        this.file = new File(path);
        if (file.isDirectory()) {
            collect(file, "");
        } else if (file.isFile()) {
            try (ZipFile zip = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        addPage(entry.getName());
                    }
                }
            } catch (IOException e) {
                throw new WmiHelpDatabaseException("Cannot read help store " + path, e);
            }
        } else {
            throw new WmiHelpDatabaseException("No help store at " + path);
        }
    }

    private void collect(File dir, String prefix) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, prefix + child.getName() + "/");
                } else {
                    addPage(prefix + child.getName());
                }
            }
        }
    }

    private void addPage(String path) {
        String lower = path.toLowerCase();
        int dot = lower.endsWith(".html") ? path.length() - 5 : lower.endsWith(".htm") ? path.length() - 4 : -1;
        if (dot > 0) {
            pages.put(path.substring(0, dot).replace('/', ','), path);
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getTopicNames() {
        return new ArrayList<String>(pages.keySet());
    }

    /** The help keys of the topics in the group named by topic (all topics for null or ""). */
    public List listTableOfContents(String topic) {
        List<WmiHelpKey> keys = new ArrayList<WmiHelpKey>();
        for (String pageTopic : pages.keySet()) {
            if (topic == null || topic.length() == 0 || pageTopic.equals(topic) || pageTopic.startsWith(topic + ",")) {
                keys.add(new WmiHelpKey(pageTopic, this));
            }
        }
        return keys;
    }

    public String getContents(String topic) {
        String path = pages.get(topic);
        if (path == null) {
            return null;
        }
        try {
            if (file.isDirectory()) {
                return new String(Files.readAllBytes(new File(file, path).toPath()), StandardCharsets.UTF_8);
            }
            try (ZipFile zip = new ZipFile(file); InputStream in = zip.getInputStream(zip.getEntry(path))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new WmiHelpDatabaseException("Cannot read help topic " + topic, e);
        }
    }
}
