// Stand-in for the framework's path of a model: the child indices from the document down to it.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.util.ArrayList;
import java.util.List;

public class WmiModelPath {
    private final List<Integer> _indices = new ArrayList<Integer>();

    public WmiModelPath(WmiModel model) throws WmiNoReadAccessException {
        for (WmiModel m = model; m != null && m.getParent() != null; m = m.getParent()) {
            _indices.add(0, m.getParent().indexOf(m));
        }
    }

    public WmiModelPath(WmiModelPosition position) throws WmiNoReadAccessException {
        this(position.getModel());
    }

    /** The path of the model; the document is the root the path starts from. */
    public WmiModelPath(WmiMathDocumentModel document, WmiModel model) throws WmiNoReadAccessException {
        this(model);
    }

    public int getDepth() {
        return _indices.size();
    }

    public int getIndex(int depth) {
        return _indices.get(depth);
    }

    /** Orders paths in document (pre-order) sequence; an ancestor comes before its descendants. */
    int compareTo(WmiModelPath other) {
        int n = Math.min(getDepth(), other.getDepth());
        for (int i = 0; i < n; i++) {
            int d = getIndex(i) - other.getIndex(i);
            if (d != 0) {
                return d;
            }
        }
        return getDepth() - other.getDepth();
    }

    /** Whether the other path is this path or lies below it. */
    boolean contains(WmiModelPath other) {
        if (other.getDepth() < getDepth()) {
            return false;
        }
        for (int i = 0; i < getDepth(); i++) {
            if (getIndex(i) != other.getIndex(i)) {
                return false;
            }
        }
        return true;
    }
}
