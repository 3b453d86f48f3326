/*
 * Checks every ".topic" property in the palette hierarchy file against the shared help database
 * and reports each topic without an exact match. For a failing topic, runImpl calls topicExists a
 * second time, now with a one-element holder, so the failure text can quote the best partial match
 * when there is one.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import com.tallezo.worksheet.help.database.WmiHelpSearchResult;
import com.tallezo.worksheet.help.database.WmiHelpSearchResultSet;

public class VmBadHelpLinkTest extends VmHelpLinkTest {

    private final static String TEST_NAME = "Msimlib bad help topic links";
    private final static String TEST_DESCRIPTION = "Each topic link should resolve exactly to a topic within a MapleSim HDB.";

    private final static String COMPONENT_LIBRARY_PREFIX = "componentLibrary,";

    public String getName() {
        return TEST_NAME;
    }

    public String getDescription() {
        return TEST_DESCRIPTION;
    }

    /**
     * Continuation lines are not joined here, so the topic is only the text after '=' on the key's
     * own line, e.g. "Resistor.topic = Foo" gives "Foo".
     */
    protected void runImpl(String fileName, String[] content) {
        for (String line : content) {
            if (line.startsWith("#") || line.startsWith("_")) {
                continue;
            }
            int equalsIdx = line.indexOf("=");
            if (equalsIdx > 0) {
                String propertyKey = line.substring(0, equalsIdx).trim();
                if (propertyKey.endsWith(".topic")) {
                    String topic = line.substring(equalsIdx + 1).trim();
                    // One-element array used as an out parameter: topicExists writes the best
                    // match's topic name into slot 0.
                    String[] similarEntry = new String[1];
                    if (!topicExists(topic, null)) {
                        similarEntry[0] = "";
                        if (topicExists(topic, similarEntry)) {
                            failures.add(topic + " (partial match to " + similarEntry[0] + ")");
                        }
                        else {
                            failures.add(topic + " (no match)");
                        }
                     }
                }
            }
        }
    }

  /**
   * Queries with the fixed prefix prepended to the topic. With a null holder, only an exact match
   * returns true. With a holder, the partial cases also return true, and the best match's name, or
   * null, is stored in it.
   */
  private boolean topicExists(String topic, String[] similarEntry) {
        int result = 0;
        WmiHelpSearchResultSet matchingTopics = db.topicQuery(COMPONENT_LIBRARY_PREFIX + topic);
        result = matchingTopics.getSearchResultCase();
        // 1 is an exact match; 2 and 9 count as partial matches
        boolean foundMatch = result == 1;
        if (!foundMatch && similarEntry != null) {
           foundMatch = result == 2 || result == 9;
           WmiHelpSearchResult bestMatch = matchingTopics.getBestMatch();
           similarEntry[0] = bestMatch != null ? bestMatch.getTopicName() : null;
        }
        return foundMatch;
    }
}
