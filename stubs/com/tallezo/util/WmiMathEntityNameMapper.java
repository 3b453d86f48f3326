// Stand-in for the framework's map of entity names to characters (the reverse of MathMLEntityMap).
package com.tallezo.util;

public class WmiMathEntityNameMapper {

    /** The character of the entity name, or (char) 0 for an unknown name. */
    public static char getUnicodeCharacter(String name) {
        return MathMLEntityMap.getCharacter(name);
    }
}
