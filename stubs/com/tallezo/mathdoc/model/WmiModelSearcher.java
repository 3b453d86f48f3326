// Stand-in for the framework's model tree searches. The caller holds the read lock.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.util.ArrayList;
import java.util.List;

public class WmiModelSearcher {
    public static WmiModelMatchCondition matchAllModels() {
        return model -> true;
    }

    public static WmiModelMatchCondition matchModelTag(WmiModelTag tag) {
        return model -> model != null && model.getTag() == tag;
    }

    public static WmiModelMatchCondition matchAnyModelTag(WmiModelTag[] tags) {
        return model -> {
            if (model != null) {
                for (WmiModelTag tag : tags) {
                    if (model.getTag() == tag) {
                        return true;
                    }
                }
            }
            return false;
        };
    }

    public static WmiModelMatchCondition matchModelClass(Class<?> type) {
        return type::isInstance;
    }

    /** The nearest ancestor (the model itself excluded) that matches, or null. */
    public static WmiCompositeModel findFirstAncestor(WmiModel model, WmiModelMatchCondition condition)
            throws WmiNoReadAccessException {
        for (WmiCompositeModel p = model != null ? model.getParent() : null; p != null; p = p.getParent()) {
            if (condition.matches(p)) {
                return p;
            }
        }
        return null;
    }

    /** The ancestors that match, nearest first. */
    public static List<WmiModel> searchAncestors(WmiModel model, WmiModelMatchCondition condition)
            throws WmiNoReadAccessException {
        List<WmiModel> result = new ArrayList<WmiModel>();
        for (WmiCompositeModel p = model != null ? model.getParent() : null; p != null; p = p.getParent()) {
            if (condition.matches(p)) {
                result.add(p);
            }
        }
        return result;
    }

    /** The matching descendants (the root excluded) in depth-first, pre-order. */
    public static WmiModelSearch searchDepthFirstForward(WmiModel root, WmiModelMatchCondition condition)
            throws WmiNoReadAccessException {
        WmiModelSearch result = new WmiModelSearch();
        if (root instanceof WmiCompositeModel) {
            collect((WmiCompositeModel) root, condition, result);
        }
        return result;
    }

    public static ArrayList<WmiModel> collectDescendants(WmiModel root, WmiModelMatchCondition condition)
            throws WmiNoReadAccessException {
        return searchDepthFirstForward(root, condition);
    }

    private static void collect(WmiCompositeModel parent, WmiModelMatchCondition condition, List<WmiModel> result)
            throws WmiNoReadAccessException {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = parent.getChild(i);
            if (condition.matches(child)) {
                result.add(child);
            }
            if (child instanceof WmiCompositeModel) {
                collect((WmiCompositeModel) child, condition, result);
            }
        }
    }

    public static WmiModel findFirstDescendantForward(WmiModel root, WmiModelMatchCondition condition)
            throws WmiNoReadAccessException {
        List<WmiModel> all = searchDepthFirstForward(root, condition);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The first matching descendant of the root that comes after the given model in pre-order. */
    public static WmiModel findNextDescendantForwards(WmiModel root, WmiModel after, WmiModelMatchCondition condition)
            throws WmiNoReadAccessException {
        List<WmiModel> all = searchDepthFirstForward(root, matchAllModels());
        boolean passed = false;
        for (WmiModel m : all) {
            if (passed && condition.matches(m)) {
                return m;
            }
            if (m == after) {
                passed = true;
            }
        }
        return null;
    }
}
