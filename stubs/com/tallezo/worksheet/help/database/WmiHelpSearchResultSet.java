// Stand-in for the worksheet's help search result set: the topics found for a query and how
// well the best of them matched.
package com.tallezo.worksheet.help.database;

import java.util.ArrayList;
import java.util.List;

public class WmiHelpSearchResultSet {
    public static final int NO_MATCH = 0;
    public static final int EXACT_MATCH = 1;
    public static final int PREFIX_MATCH = 2;
    public static final int SIMILAR_MATCH = 9;

    private final List<WmiHelpSearchResult> results = new ArrayList<WmiHelpSearchResult>();
    private int searchResultCase = NO_MATCH;

    public void addResult(WmiHelpSearchResult result, int matchCase) {
        if (results.isEmpty() || rank(matchCase) > rank(searchResultCase)) {
            results.add(0, result);
            searchResultCase = matchCase;
        } else {
            results.add(result);
        }
    }

    private static int rank(int matchCase) {
        return matchCase == EXACT_MATCH ? 3 : matchCase == PREFIX_MATCH ? 2 : matchCase == SIMILAR_MATCH ? 1 : 0;
    }

    public WmiHelpSearchResult getBestMatch() {
        return results.isEmpty() ? null : results.get(0);
    }

    public List<WmiHelpSearchResult> getResults() {
        return results;
    }

    public int getSearchResultCase() {
        return searchResultCase;
    }
}
