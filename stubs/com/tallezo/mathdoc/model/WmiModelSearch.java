// Stand-in for the framework's search result: the matching models in search order.
package com.tallezo.mathdoc.model;

import java.util.ArrayList;

public class WmiModelSearch extends ArrayList<WmiModel> {
    private static final long serialVersionUID = 1L;
}
