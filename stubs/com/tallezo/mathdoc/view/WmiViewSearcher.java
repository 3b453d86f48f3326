// Stand-in for the framework's searches of a view tree: ancestors, descendants in document order
// and the match conditions they use.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.ArrayList;
import java.util.List;

public class WmiViewSearcher {
    public static WmiViewMatchCondition matchModelTag(WmiModelTag tag) {
        return view -> view.getModel() != null && view.getModel().getTag() == tag;
    }

    public static WmiViewMatchCondition matchViewClass(Class<?> viewClass) {
        return view -> viewClass.isInstance(view);
    }

    public static WmiCompositeView findFirstAncestor(WmiView view, WmiViewMatchCondition condition) {
        for (WmiCompositeView v = view != null ? view.getParentView() : null; v != null; v = v.getParentView()) {
            if (condition.matches(v)) {
                return v;
            }
        }
        return null;
    }

    /** All views below root (not root itself) that match, in document order. */
    public static List<WmiView> collectDescendants(WmiView root, WmiViewMatchCondition condition) {
        List<WmiView> all = new ArrayList<WmiView>();
        collect(root, all);
        List<WmiView> result = new ArrayList<WmiView>();
        for (WmiView v : all) {
            if (v != root && condition.matches(v)) {
                result.add(v);
            }
        }
        return result;
    }

    public static WmiView findFirstDescendantForward(WmiView root, WmiViewMatchCondition condition) {
        List<WmiView> found = collectDescendants(root, condition);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first matching view below root that comes after start in document order. */
    public static WmiView findNextDescendantForwards(WmiView root, WmiView start, WmiViewMatchCondition condition) {
        List<WmiView> all = new ArrayList<WmiView>();
        collect(root, all);
        for (int i = all.indexOf(start) + 1; i < all.size(); i++) {
            WmiView v = all.get(i);
            if (v != root && condition.matches(v) && !isAncestor(v, start)) {
                return v;
            }
        }
        return null;
    }

    /** The last matching view below root that comes before start in document order. */
    public static WmiView findNextDescendantBackwards(WmiView root, WmiView start, WmiViewMatchCondition condition) {
        List<WmiView> all = new ArrayList<WmiView>();
        collect(root, all);
        int from = all.indexOf(start);
        for (int i = (from < 0 ? all.size() : from) - 1; i >= 0; i--) {
            WmiView v = all.get(i);
            if (v != root && condition.matches(v) && !isAncestor(v, start)) {
                return v;
            }
        }
        return null;
    }

    private static boolean isAncestor(WmiView candidate, WmiView view) {
        for (WmiView v = view != null ? view.getParentView() : null; v != null; v = v.getParentView()) {
            if (v == candidate) {
                return true;
            }
        }
        return false;
    }

    private static void collect(WmiView view, List<WmiView> out) {
        if (view == null) {
            return;
        }
        out.add(view);
        if (view instanceof WmiCompositeView) {
            WmiCompositeView c = (WmiCompositeView) view;
            for (int i = 0; i < c.getChildCount(); i++) {
                collect(c.getChild(i), out);
            }
        } else if (view instanceof WmiMathDocumentView) {
            collect(((WmiMathDocumentView) view).rootView, out);
        }
    }
}
