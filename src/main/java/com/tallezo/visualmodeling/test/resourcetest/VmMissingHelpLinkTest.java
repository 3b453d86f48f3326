/*
 * Reports palette entries in the palette hierarchy file that have no ".topic" key. runImpl gathers
 * every component reachable from "main.menu" through collectComponents. It then removes each name
 * X that has an "X.topic" key and reports each remaining entry once.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class VmMissingHelpLinkTest extends VmHelpLinkTest {

    private final static String TEST_NAME = "Msimlib missing help topic links";
    private final static String TEST_DESCRIPTION = "Each palette entry should have a corresponding help link.";

    public String getName() {
        return TEST_NAME;
    }

    public String getDescription() {
        return TEST_DESCRIPTION;
    }

    protected void runImpl(String fileName, String[] content) {
        Set<String> set = new HashSet<String>();
        collectComponents("main.menu", content, set);

        for (String line : content) {
            if (line.startsWith("#") || line.startsWith("_")) {
                continue;
            }
            int equalsIdx = line.indexOf("=");
            if (equalsIdx > 0) {
                String propertyKey = line.substring(0, equalsIdx).trim();
                if (propertyKey.endsWith(".topic")) {
                    set.remove(propertyKey.substring(0, propertyKey.lastIndexOf(".")));
                }
            }
        }
        
        for (String entry: set) {
            failures.add(fileName + ": " + entry);
        }
    }

    /**
     * Walks a menu's tokens recursively. A token starting with "#" names a submenu read from
     * "<name>.menu", unless "*" follows the "#". Tokens starting with "*" are skipped, and any
     * other token is a component. Example: main.menu = "#Electric Foo" with Electric.menu = "Bar"
     * collects {Foo, Bar}. An absent menu key adds nothing.
     */
    protected void collectComponents(String menuName, String[] content, Set<String> componentSet) {
        String str = getValue(menuName, content);
        StringTokenizer st = new StringTokenizer(str);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.startsWith("#") || token.startsWith("*")) {
                if (token.startsWith("#")) {
                    // submenu
                    token = token.substring(1);
                    if (!token.startsWith("*")) {
                        collectComponents(token + ".menu", content, componentSet);
                    }
                }
            }
            else {
                componentSet.add(token);
            }
        }
    }
}
