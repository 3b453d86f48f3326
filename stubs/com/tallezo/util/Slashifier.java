// Stand-in for the framework's path helper: file paths with forward slashes, as the engine's
// strings and the messages take them.
package com.tallezo.util;

public class Slashifier {

    public static String slashify(String path) {
        return path == null ? null : path.replace('\\', '/');
    }
}
