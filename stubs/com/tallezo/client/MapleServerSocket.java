// Stand-in for the engine connection: the start-up arguments an engine process would be given.
// No engine process is started.
package com.tallezo.client;

import com.tallezo.util.commandlineoptions.CommandOptionException;

public class MapleServerSocket {

    private static String[] _startupArguments = new String[0];

    public static void setStartupArguments(String[] arguments) throws CommandOptionException {
        if (arguments != null) {
            for (String argument : arguments) {
                if (argument == null) {
                    throw new CommandOptionException("missing start-up argument");
                }
            }
        }
        _startupArguments = arguments == null ? new String[0] : arguments.clone();
    }
}
