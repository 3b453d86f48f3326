// Stand-in for the framework's resource bundles: loads a named .properties bundle from the
// classpath (or a localisation folder), answers strings by key and creates the classes it lists.
package com.tallezo.mathdoc.util;

import com.tallezo.util.RuntimeLocale;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class WmiResourcePackage {

    /** Suffix of the keys whose value names a class that instantiateClasses creates. */
    private static final String CLASS_KEY_SUFFIX = ".class";

    private static final Map<String, WmiResourcePackage> _packages = new HashMap<String, WmiResourcePackage>();
    private static String _resourceDir = null;

    private final String _name;
    private final Properties _strings;

    private WmiResourcePackage(String name, Properties strings) {
        _name = name;
        _strings = strings;
    }

    /**
     * Sets a folder searched before the classpath, for localised bundles.
     */
    public static synchronized void setResourceDir(String dir) {
        _resourceDir = dir;
        _packages.clear();
    }

    /**
     * Returns the bundle of the given name (dots or slashes, no extension), or null when there is
     * none.
     */
    public static synchronized WmiResourcePackage getResourcePackage(String name) {
        if (name == null) {
            return null;
        }
        String path = name.replace('\\', '/');
        if (path.endsWith(".properties")) {
            path = path.substring(0, path.length() - ".properties".length());
        }
        path = path.replace('.', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        WmiResourcePackage pkg = _packages.get(path);
        if (pkg == null && !_packages.containsKey(path)) {
            Properties props = load(path);
            pkg = props != null ? new WmiResourcePackage(path.replace('/', '.'), props) : null;
            _packages.put(path, pkg);
        }
        return pkg;
    }

    // The base bundle, overlaid by the language and then the country variant of the display
    // locale, as ResourceBundle does; files are read as UTF-8, or as ISO-8859-1 when they are not
    // valid UTF-8.
    private static Properties load(String path) {
        Locale locale = RuntimeLocale.getDisplayLocale();
        String[] candidates = {
            path,
            path + "_" + locale.getLanguage(),
            path + "_" + locale.getLanguage() + "_" + locale.getCountry()
        };
        Properties props = null;
        for (String candidate : candidates) {
            InputStream in = open(candidate + ".properties");
            if (in == null) {
                continue;
            }
            try {
                byte[] bytes = in.readAllBytes();
                String text;
                try {
                    text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
                } catch (CharacterCodingException e) {
                    text = new String(bytes, StandardCharsets.ISO_8859_1);
                }
                if (props == null) {
                    props = new Properties();
                }
                props.load(new StringReader(text));
            } catch (IOException e) {
                // a damaged variant is skipped
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return props;
    }

    private static InputStream open(String resource) {
        if (_resourceDir != null) {
            File f = new File(_resourceDir, resource);
            if (f.isFile()) {
                try {
                    return new FileInputStream(f);
                } catch (IOException e) {
                    // fall back to the classpath
                }
            }
        }
        ClassLoader loader = WmiResourcePackage.class.getClassLoader();
        return loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
    }

    /**
     * Returns the string for a key, or null when the bundle has no such key.
     */
    public String getStringForKey(String key) {
        return key != null ? _strings.getProperty(key) : null;
    }

    public String getStringForKey(String key, String arg) {
        return getStringForKey(key, new String[] { arg });
    }

    /**
     * Returns the string for a key with {0}, {1}... replaced by the arguments.
     */
    public String getStringForKey(String key, String[] args) {
        String pattern = getStringForKey(key);
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            return MessageFormat.format(pattern, (Object[]) args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    public boolean instantiateClasses() {
        return instantiateClasses(null, false);
    }

    public boolean instantiateClasses(Map instances) {
        return instantiateClasses(instances, false);
    }

    /**
     * Creates an instance (no-argument constructor) of every class named by a key ending in
     * ".class", in key order; the instance is put in the map under the key without the suffix. With
     * reuseRegistered, a command already registered under that name is put in the map instead of
     * a new one.
     *
     * @return true when every listed class could be created
     */
    @SuppressWarnings("unchecked")
    public boolean instantiateClasses(Map instances, boolean reuseRegistered) {
        boolean ok = true;
        for (String key : new TreeSet<String>(_strings.stringPropertyNames())) {
            if (!key.endsWith(CLASS_KEY_SUFFIX)) {
                continue;
            }
            String name = key.substring(0, key.length() - CLASS_KEY_SUFFIX.length());
            Object instance = null;
            if (reuseRegistered) {
                instance = com.tallezo.mathdoc.controller.WmiCommand.getCommandInstance(name);
            }
            if (instance == null) {
                String className = _strings.getProperty(key).trim();
                try {
                    instance = Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (Throwable t) {
                    ok = false;
                    System.err.println("Could not instantiate " + className + " listed in " + _name + ": " + t);
                }
            }
            if (instance != null && instances != null) {
                instances.put(name, instance);
            }
        }
        return ok;
    }
}
