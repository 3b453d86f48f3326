// Stand-in for the engine connection: the codes of the forms in which a command is sent.
package com.tallezo.client;

public class MapleNumbers {

    public static final int MRF_MapleEvaluateTextToDotm = 1;
    public static final int MRF_MapleEvaluateDAG = 2;
    public static final int MRF_MapleParseText2Dotm = 3;
}
