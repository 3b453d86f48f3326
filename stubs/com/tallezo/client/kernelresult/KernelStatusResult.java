// Stand-in for the engine connection: reads a status message (memory used, memory allocated,
// time) into its numbers.
package com.tallezo.client.kernelresult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KernelStatusResult {

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");

    /** Stores the numbers of the message, in order, into status; missing ones are left as they are. */
    public static void parseStatusMessage(String message, float[] status) {
        if (message == null) {
            return;
        }
        Matcher matcher = NUMBER.matcher(message);
        for (int i = 0; i < status.length && matcher.find(); i++) {
            status[i] = Float.parseFloat(matcher.group());
        }
    }
}
