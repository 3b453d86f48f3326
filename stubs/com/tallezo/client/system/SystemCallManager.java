// Stand-in for the engine connection's runner of the system commands an engine asks for: runs
// the command in a shell of the platform and collects its output.
package com.tallezo.client.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class SystemCallManager {

    private static final SystemCallManager INSTANCE = new SystemCallManager();

    public static SystemCallManager getInstance() {
        return INSTANCE;
    }

    /** Returns the exit code of the command, or -1 when it could not be run. */
    public int executeCommand(String command, String[] environment, File directory, StringBuffer output) {
        List<String> line = new ArrayList<String>();
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            line.add("cmd");
            line.add("/c");
        } else {
            line.add("/bin/sh");
            line.add("-c");
        }
        line.add(command);
        ProcessBuilder builder = new ProcessBuilder(line).directory(directory).redirectErrorStream(true);
        if (environment != null) {
            for (String entry : environment) {
                int split = entry.indexOf('=');
                if (split > 0) {
                    builder.environment().put(entry.substring(0, split), entry.substring(split + 1));
                }
            }
        }
        try {
            Process process = builder.start();
            try (InputStream input = process.getInputStream()) {
                output.append(new String(input.readAllBytes(), Charset.defaultCharset()));
            }
            return process.waitFor();
        } catch (IOException e) {
            output.append(e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
