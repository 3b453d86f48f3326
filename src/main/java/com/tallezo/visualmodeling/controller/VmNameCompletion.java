package com.tallezo.visualmodeling.controller;

import com.tallezo.util.StringTools;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class which provides auto-completion functions.
 *
 */
public class VmNameCompletion {


    /*
     * The length of the character sequences used as keys in the
     * completion maps.
     */
    public static int MINIMUM_KEY_LENGTH = 2;

    /*
     * The map of input key(s) -> value(s).  The input is an
     * alphabetic sequence within a name.  The value(s) represent the
     * completions.
     */
    private static HashMap<String, List<String>> _names = new HashMap<String, List<String>>();

    /*
     * The map of input key(s) -> value(s) for the menu entries using
     * their names in the current locale.  The input is an alphabetic
     * sequence within a name.  The value(s) represent the
     * completions.
     */
    private static HashMap<String, List<String>> _localizedNames = new HashMap<String, List<String>>();
    
    /*
     * The map of localized text values to the actual model name for
     * the item in the library.
     */
    private static HashMap<String,String> _localizedToModelName = new HashMap<String,String>();

    /*
     * A set of qualified names identifying models to include in the
     * completion map.
     */
    private static Set<String> _qualifiedNames = new HashSet<String>();
    
    /**
     * Flag indicate completions are initialized.
     */
    public static boolean initialized = false;



    /*
     * Locates the list of completions.
     */
    public static Iterator<String> getCompletions(String prefix, int limit) {

        // Set once either pass clears the list for going over the limit; it is what separates "too
        // many matches" from "no matches" at the end.
        boolean exceed = false;

        // Lazy one-time build of the maps from every library's "Main" menu tree; the flag is set
        // only after the build, so a concurrent first call could build twice.
        if(!initialized) {
            populateBaseList();
            initialized = true;
        }

        // Stays null until some key occurs in the prefix, so a prefix with no indexed key gives
        // null rather than an empty iterator.
        ArrayList<String> result = null;

        // First, we search the menu entries themselves.  This will
        // include local context specific names as well
        for(String key : _localizedNames.keySet()) {

            // If the input completion prefix does not contain the current key, 
            // then there is nothing to do here.
            if(prefix.indexOf(key) < 0) {
                // Keys are two-character sequences taken at word starts; a prefix like "res" only
                // reaches names indexed under "re" or "es".
                continue;
            }

            if(result == null) {
                result = new ArrayList<String>();
            }

            // Populate temporary storage with the names which match the
            // prefix.
            List<String> ref = _localizedNames.get(key);
            if(ref != null) {
                for(String element : ref) {
                    String lc = element.toLowerCase();
                    // The prefix is matched against the lower-cased menu text, so callers should
                    // pass a lower-case prefix or nothing will match.
                    int keyAt = lc.indexOf(prefix);
                    if (keyAt >= 0){
                        // Results hold qualified model names, not the localized menu text, so two
                        // menu entries for the same model add it once.
                        String name = _localizedToModelName.get(element);
            
                        if(name != null && !result.contains(name)) {
                            // Japanese text does not build from the front, so any ranking
                            // of 'closest' is meaningless.
                            if (StringTools.isJapaneseText(element)){
                                result.add(name);
                            }
                            else{
                                // A match at position 0 is accepted at once; deeper matches must
                                // start right after a word delimiter.
                                if (keyAt == 0){
                                   result.add(name);
                                }
                                else {
                                    // if we matched a deeper part of the string, then we have to look for a word boundary
                                    while (keyAt > 0){
                                        // we have a word boundary, then we are good
                                        if (StringTools.isWordDelimiter(element.charAt(keyAt - 1))){
                                            result.add(name);
                                            break;
                                        }
                                        else {
                                            // Retry from the next occurrence; indexOf returns -1
                                            // when none is left, which ends the loop without
                                            // adding the name. For "ctor" in "vector motor", the
                                            // first hit at 2 fails, the next at 8 follows a space
                                            // and is accepted.
                                            keyAt = lc.indexOf(prefix, keyAt + 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // If we exceed the threshold, then exit completely.
            if(result.size() > limit) {
                // Over the limit, nothing is returned rather than a truncated list, and the second
                // pass is skipped.
                result.clear();
                exceed = true;
                break;
            }
        }



        // Names without a menu entry are searched only after the localized ones, so localized
        // matches come first in the result.
        if (!exceed){
            for(String key : _names.keySet()) {
                // If the input completion prefix does not contain the current key, then
                // there is nothing to do here.
                if(prefix.indexOf(key) >= 0) {

                    if(result == null) {
                        result = new ArrayList<String>();
                    }
    
                    // Populate temporary storage with the names which match the prefix.
                    List<String> ref = _names.get(key);
                    if(ref != null) {
                        for(String element : ref) {
                            // Unlike the localized pass, any position in the name is accepted
                            // here, with no word-boundary check.
                            if(element.toLowerCase().indexOf(prefix) >= 0 && !result.contains(element)) {
                                result.add(element);
                            }
                        }
                    }
    
                    // If we exceed the threshold, then exit completely.
                    if(result.size() > limit) {
                        result.clear();
                        exceed = true;
                        break;
                    }
                }
            }
        }

        // only return if we have not exceeded the limit
        if(result != null && result.isEmpty()) {
            // An empty list is kept only when the limit was exceeded, so callers get an empty
            // iterator for "too many" and null for "none".
            if(!exceed) {
                result = null;
            }
        }

        // Prepare the result
        Iterator<String> iter = null;
        if(result != null) {
            iter = result.iterator();
        }
        return iter;
    }

    /**
     * Checks whether the qualified name is part of the completions.
     *
     * @param name The qualified name to look up.
     * @return True if and only if name is already part of the map.
     */
    public static boolean contains(String name) {

        // Same lazy build as getCompletions, so this lookup never sees an unpopulated set.
        if(!initialized) {
            populateBaseList();
            initialized = true;
        }

        return _qualifiedNames.contains(name);
    }

    /**
     * Adds the name into the map of completions.  Name should come
     * from an entry in the menu.
     * 
     * @param lib the model library
     * @param qualifiedName The qualified name.
     */
    public static void addQualifiedName(VmModelicaLibrary lib, String qualifiedName) {

        _qualifiedNames.add(qualifiedName);
        
        // A non-null menu name routes the entry to the localized map; only entries without one are
        // indexed by their short name.
        String menuName = lib.getModelName( qualifiedName );
        
        int index = qualifiedName.lastIndexOf('.');
        String name = qualifiedName;

        // Index 0 is excluded, so a name starting with '.' is kept whole. For "A.B.Resistor" the
        // key text is "Resistor".
        if(index > 0) {

            name =  qualifiedName.substring(index + 1);
        }
        
        if (menuName != null){
            // The menu text is both key source and stored value, and is mapped back to the
            // qualified name on the next line for getCompletions.
            indexKey(menuName, menuName, _localizedNames);
            _localizedToModelName.put(menuName, qualifiedName);
        }
        else{
            indexKey(name, qualifiedName, _names);
        }
    }

    private static void indexKey(final String name, String value, HashMap<String, List<String>> map){

        // Names shorter than the key length are never indexed and so can never be completed.
        if(name.length() >= MINIMUM_KEY_LENGTH) {

            String lc = name.toLowerCase();
            boolean delim = true;

            // We index only the first MINIMUM_KEY_LENGTH sequence
            // of characters, starting at a word boundary, within
            // each block of names.
            for(int i = 0; i <= (name.length() - MINIMUM_KEY_LENGTH); i++) {
                char c = lc.charAt(i);
                if (StringTools.isCJKCharacter(c)){
                    // we have Chinese, Japanese, or Korean, so ignore
                    // word delimiters
                    delim = true;
                }
                if(delim && !StringTools.isWordDelimiter(c)) {
                    // Add the sequence to the map
                    insertName(lc.substring(i, i + MINIMUM_KEY_LENGTH), value, map);
                }
                // Updated after the check, so the next character is a word start only when this
                // one was a delimiter.
                delim = StringTools.isWordDelimiter(c);
            }
        }
    }
    /*
     * Inserts the value to the map.  A new list is created if there
     * is no such key.
     * 
     * @param key The key.
     * @param value The name to insert.
     * @param map The map to update
     */
    private static void insertName(String key, String value, HashMap<String, List<String>> map) {

        // Add the value at the end of the list for this key
        List<String> names = map.get(key);
        if(names == null) {
            names = new ArrayList<String>();
            map.put(key, names);
        }

        // Names with a repeated key sequence, like "ab" twice in one name, are still stored once
        // per key.
        if(!names.contains(value)) {
            names.add(value);
        }

    }

    /*
     * Populate the base list of valid model names that we can build and run
     */
    private static void populateBaseList(){

        VmModelicaLibrary lib = VmModelicaLibrary.getFirstLibrary();

        // walk down each library
        while (lib != null){
            // populate each
            populateBaseList(lib, "Main");
            // next library
            lib = lib.getNextLibrary();
        }
    }

    /*
     * Populate a base list of valid model names that we can build and run
     *
     * @param lib
     * 			The library to retrieve the verified names from
     * @param menuName
     * 			The menu to extract the items from
     */
    private static void populateBaseList(VmModelicaLibrary lib, String menuName){

        // Menu text is whitespace-separated tokens: "#name" opens a submenu, "#*..." and "*..."
        // are skipped, anything else is a qualified model name.
        String menu = lib.getPaletteEntry(menuName + ".menu");

        if(menu != null) {
            StringTokenizer tk = new StringTokenizer(menu);

            while(tk.hasMoreTokens()) {
                String token = tk.nextToken();

                if(token.startsWith("#")) {
                    int pos = 1;
                    // "#*" tokens are neither recursed into nor added.
                    if(token.length() > 1  && token.charAt(1) == '*') {
                        pos++;
                    } else {
                        // Submenu paths are dotted from below "Main", so "Main" itself never
                        // appears in the path.
                        populateBaseList(lib, menuName.equals("Main") ? token.substring(pos) : menuName + "." + token.substring(pos));
                    }
                } else if(!token.startsWith("*")) {
                    addQualifiedName(lib, token);
                }
            }
        }
    }


}
