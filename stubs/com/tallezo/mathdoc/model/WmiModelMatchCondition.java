// Stand-in for the framework's test that a model searcher applies to models.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public interface WmiModelMatchCondition {
    boolean matches(WmiModel model) throws WmiNoReadAccessException;
}
