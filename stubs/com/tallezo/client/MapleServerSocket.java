// Stand-in for the engine connection: takes the start-up arguments for an engine process. No
// engine process is started, so they go unused.
package com.tallezo.client;

import com.tallezo.util.commandlineoptions.CommandOptionException;

public class MapleServerSocket {

    public static void setStartupArguments(String[] arguments) throws CommandOptionException {
    }
}
