/*
 * Holds an inspector group as a composite array model whose look and layout live in a nested
 * attribute set: five margins, orientation, highlight, background, justification, and the
 * collapseable, collapsed and draw-lines flags. Each field of that set is reached through its own
 * attribute key, which reads or writes the field directly once an instanceof check passes.
 * getKeyMap pairs attribute names with those keys by array position. toggleExpandGroup flips the
 * collapsed flag under the document's write lock and then updates the document. The tooltip is
 * kept as a plain field, outside the attribute set.
 */
package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiEnumeratedAttributeKey;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.HashMap;

/**
 * Composite model for one group of inspector controls; its layout and state come from a
 * VmInspectorGroupAttributeSet, which createCompatibleAttributeSet supplies.
 */
public class VmInspectorGroupModel extends WmiAbstractArrayCompositeModel {

    /**
     * Lives outside the attribute set, so setAttributes never touches it; it stays null until
     * setTooltip is called.
     */
    private VmInspectorEditFieldModel _tooltip;

    public VmInspectorGroupModel(WmiMathDocumentModel document) {
        super(document);
        _tooltip = null;
    }

    /**
     * accessor to the tag associated with this model.
     *
     * @return the tag associated with this model.
     */
    public WmiModelTag getTag() {
        return VmInspectorTag.VM_GROUP_TAG;
    }

    /**
     * whether this group model happens to be visible.
     *
     * @return always true.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        return true;
    }

    /**
     * Whether this group is highlighted, as given by its highlight attribute.
     *
     * @return a boolean - whether or not this node is highlighted.
     *
     */
    public boolean isHighlighted() throws WmiNoReadAccessException {
        boolean toRet = false;
        WmiAttributeSet attrSet = getAttributesForRead();
        // instanceof is false for null, so a missing attribute set, or one of another type,
        // reports the group as not highlighted.
        if (attrSet instanceof VmInspectorGroupAttributeSet) {
            toRet = ((VmInspectorGroupAttributeSet)attrSet)._highlight;
        }
        return toRet;
    }

    public void setTooltip(VmInspectorEditFieldModel tooltip) {
        _tooltip = tooltip;
    }

    public VmInspectorEditFieldModel getTooltip() {
        return _tooltip;
    }

    /**
     * A new set starts with top margin 5, left margin 10, the other margins 0, vertical
     * orientation, no justification, every flag false and the default background.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new VmInspectorGroupAttributeSet();
    }
    
    /**
     * We always force a composite-style model to be a deletion-boundary
     * node.
     * 
     * @return always true.
     */
    public boolean isDeletionBoundary() throws WmiNoReadAccessException {
        return true;
    }
    
    public void toggleExpandGroup() {
        
        WmiMathDocumentModel document = getDocument();
        // The lock is taken before the try, so the finally block releases only a lock that was
        // actually acquired.
        WmiModelLock.writeLock(document, true);
        try {
            // The cast requires the group's attributes to be a VmInspectorGroupAttributeSet; any
            // other type raises ClassCastException, which none of the catch blocks below handle.
            VmInspectorGroupAttributeSet attrSet = (VmInspectorGroupAttributeSet)getAttributes();
            attrSet._collapsed = !attrSet._collapsed;
            // The flipped set is written back through setAttributes, and then document.update
            // propagates the change; both steps need the write lock taken above.
            setAttributes(attrSet);
            document.update(null);
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        }
        catch (WmiNoUpdateAccessException nuae) {
            WmiErrorLog.log(nuae);
        }
        finally {
            // Runs on every path, including the logged failures, so the write lock is never left
            // held.
            WmiModelLock.writeUnlock(document);
        }
        
    }
    
    public static class VmInspectorGroupAttributeSet extends WmiAbstractArrayAttributeSet {

        /**
         * Positions in _margins read by the margin keys; the five values 0 to 4 match the five
         * entries of that array.
         */
        public final static int TOP_INDEX = 0,
                                LEFT_INDEX = 1,
                                BOTTOM_INDEX = 2,
                                RIGHT_INDEX = 3,
                                GAP_INDEX = 4;

        /**
         * The names from TOP to DRAW_LINES are attribute names, listed in ATTRIBUTE_KEY_SET.
         * HORIZONTAL, VERTICAL and the JUSTIFICATION_*_LABEL strings are option values for the
         * enumerated keys, not attribute names.
         */
        public final static String TOP = "top",
                                   LEFT = "left",
                                   BOTTOM = "bottom",
                                   RIGHT = "right",
                                   GAP = "gap",
                                   ORIENTATION = "orientation",
                                   HIGHLIGHT = "highlight",
                                   BACKGROUND = "background",
                                   JUSTIFICATION = "Justification",
                                   HORIZONTAL = "horizontal",
                                   VERTICAL = "vertical",
                                   JUSTIFICATION_NONE_LABEL = "none",
                                   JUSTIFICATION_INLINE_LABEL = "inline",
                                   JUSTIFICATION_COLUMNS_LABEL = "columns",
                                   JUSTIFICATION_BOTH_LABEL = "both",
                                   COLLAPSEABLE = "collapseable",
                                   COLLAPSED = "collapsed",
                                   DRAW_LINES = "drawlines";

        /**
         * These values are indices into ORIENTATION_OPTIONS and JUSTIFICATION_OPTIONS: orientation
         * 1 selects "horizontal", and justification 2 selects "columns".
         */
        public final static int VERTICAL_ALIGNMENT = 0, HORIZONTAL_ALIGNMENT = 1;
        public final static int JUSTIFICATION_NONE = 0,
                                JUSTIFICATION_INLINE = 1,
                                JUSTIFICATION_COLUMNS = 2,
                                JUSTIFICATION_BOTH = 3;

        /**
         * Must stay aligned, position by position, with ATTRIBUTE_KEYS, because getKeyMap pairs
         * them by index. For example, entry 5, "orientation", maps to ORIENTATION_KEY, so
         * reordering only one array maps names to the wrong keys.
         */
        private final static String[] ATTRIBUTE_KEY_SET =
                new String[] {
                              TOP,
                              LEFT,
                              BOTTOM,
                              RIGHT,
                              GAP,
                              ORIENTATION,
                              HIGHLIGHT,
                              BACKGROUND,
                              JUSTIFICATION,
                              COLLAPSEABLE,
                              COLLAPSED,
                              DRAW_LINES
                };

        /**
         * The order must match VERTICAL_ALIGNMENT = 0 and HORIZONTAL_ALIGNMENT = 1, because the
         * stored int is an index into this array.
         */
        private final static String[] ORIENTATION_OPTIONS = new String[] {VERTICAL, HORIZONTAL};
        /**
         * The order must match JUSTIFICATION_NONE through JUSTIFICATION_BOTH, which are 0 to 3.
         */
        private final static String[] JUSTIFICATION_OPTIONS = new String[] {
                                                                            JUSTIFICATION_NONE_LABEL,
                                                                            JUSTIFICATION_INLINE_LABEL,
                                                                            JUSTIFICATION_COLUMNS_LABEL,
                                                                            JUSTIFICATION_BOTH_LABEL
        };

        /**
         * One key instance of each kind is shared by every attribute set; the keys hold no per-set
         * state apart from the fixed margin index.
         */
        private final static WmiAttributeKey TOP_KEY = new VmTopMarginKey();
        private final static WmiAttributeKey LEFT_KEY = new VmLeftMarginKey();
        private final static WmiAttributeKey BOTTOM_KEY = new VmBottomMarginKey();
        private final static WmiAttributeKey RIGHT_KEY = new VmRightMarginKey();
        private final static WmiAttributeKey GAP_KEY = new VmGapMarginKey();
        private final static WmiAttributeKey ORIENTATION_KEY = new VmOrientationKey();
        private final static WmiAttributeKey HIGHLIGHT_KEY = new VmHighlightKey();
        private final static WmiAttributeKey BACKGROUND_KEY = new VmBackgroundKey();
        private final static WmiAttributeKey JUSTIFICATION_KEY = new VmJustificationKey();
        private final static WmiAttributeKey COLLAPSEABLE_KEY = new VmCollapseableKey();
        private final static WmiAttributeKey COLLAPSED_KEY = new VmCollapsedKey();
        private final static WmiAttributeKey DRAW_LINES_KEY = new VmDrawLinesKey();

        /**
         * getKeys returns this public array itself, so a change to its elements affects every
         * group attribute set.
         */
        public final static WmiAttributeKey[] ATTRIBUTE_KEYS = new WmiAttributeKey[] {
                TOP_KEY,
                LEFT_KEY,
                BOTTOM_KEY,
                RIGHT_KEY,
                GAP_KEY,
                ORIENTATION_KEY,
                HIGHLIGHT_KEY,
                BACKGROUND_KEY,
                JUSTIFICATION_KEY,
                COLLAPSEABLE_KEY,
                COLLAPSED_KEY,
                DRAW_LINES_KEY
        };

        public final static int TRANSPARENT_BACKGROUND = 0x01000000;
        /**
         * New sets start with this background, and VmBackgroundKey also returns it when asked
         * about a set of another type.
         */
        public final static int DEFAULT_BACKGROUND = TRANSPARENT_BACKGROUND;

        /**
         * Indexed by the *_INDEX constants: {top 5, left 10, bottom 0, right 0, gap 0}. Each set
         * owns its own array, so writing one set's margins leaves the others unchanged.
         */
        private int[] _margins = new int[] {5, 10, 0, 0, 0};
        private int _orientation = VERTICAL_ALIGNMENT;
        private int _justification = JUSTIFICATION_NONE;
        /**
         * Built on the first call to getKeyMap and reused afterwards; setKeyMap cannot replace it.
         */
        private HashMap<String, WmiAttributeKey> _keyMap;

        private boolean _highlight = false,
                        _collapseable = false,
                        _collapsed = false,
                        _drawLines = false;
        private int _background = DEFAULT_BACKGROUND;

        /**
         * Returns null rather than a map for this set type.
         */
        public HashMap<WmiAttributeSet, WmiAttributeSet> getCache() {
            return null;
        }

        /**
         * i must be one of the five *_INDEX values; any other index raises
         * ArrayIndexOutOfBoundsException.
         */
        public int getMargin(int i) {
            return _margins[i];
        }

        public int getOrientation() {
            return _orientation;
        }

        public boolean isHighlighted() {
            return _highlight;
        }

        public int getBackground() {
            return _background;
        }

        public int getJustification() {
            return _justification;
        }

        public boolean isCollapseable() {
            return _collapseable;
        }

        public boolean isCollapsed() {
            return _collapsed;
        }

        public boolean drawLines() {
            return _drawLines;
        }

        protected HashMap<String, WmiAttributeKey> getKeyMap() {
            // Lazily fills the map by pairing ATTRIBUTE_KEY_SET[i] with ATTRIBUTE_KEYS[i], so
            // "left" resolves to LEFT_KEY; later calls return the same map.
            if (_keyMap == null){
                _keyMap = new HashMap<String, WmiAttributeKey>();
                for (int i=0; i < ATTRIBUTE_KEY_SET.length; i++){
                    _keyMap.put(ATTRIBUTE_KEY_SET[i], ATTRIBUTE_KEYS[i]);
                }
            }
            return _keyMap;
        }

        public WmiAttributeKey[] getKeys(){
            return ATTRIBUTE_KEYS;
        }

        /**
         * Ignores its argument, so the key map is always the one derived from the two static
         * arrays.
         */
        protected void setKeyMap(HashMap<String, WmiAttributeKey> keyMap){
            // do nothing
        }

        /**
         * A single key class serves all five margins: each subclass fixes a name and an index, so
         * VmLeftMarginKey reads and writes _margins[1]. On a set of another type, get returns 0
         * and set does nothing.
         */
        private static class VmMarginKey extends WmiIntAttributeKey {
            private int _marginIndex;

            protected VmMarginKey(String keyName, int marginIndex) {
                super(keyName, 0);
                _marginIndex = marginIndex;
            }

            /**
             * The 0 returned for a set of another type matches the default value passed to the
             * superclass constructor.
             */
            public int getIntValue(WmiAttributeSet attrSet) {
                int toRet = 0;
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attrSet)._margins[_marginIndex];
                }
                return toRet;
            }

            public void setIntValue(WmiAttributeSet attrSet, int intVal) {
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attrSet)._margins[_marginIndex] = intVal;
                }
            }
        }

        private static class VmTopMarginKey extends VmMarginKey {
            private VmTopMarginKey() {
                super(TOP, TOP_INDEX);
            }
        }

        private static class VmLeftMarginKey extends VmMarginKey {
            private VmLeftMarginKey() {
                super(LEFT, LEFT_INDEX);
            }
        }

        private static class VmBottomMarginKey extends VmMarginKey {
            private VmBottomMarginKey() {
                super(BOTTOM, BOTTOM_INDEX);
            }
        }

        private static class VmRightMarginKey extends VmMarginKey {
            private VmRightMarginKey() {
                super(RIGHT, RIGHT_INDEX);
            }
        }

        private static class VmGapMarginKey extends VmMarginKey {
            private VmGapMarginKey() {
                super(GAP, GAP_INDEX);
            }
        }

        /**
         * Stores the orientation as an index into ORIENTATION_OPTIONS, with vertical as the
         * default; setIntValue stores the given int without a range check.
         */
        private static class VmOrientationKey extends WmiEnumeratedAttributeKey {

            protected VmOrientationKey() {
                super(ORIENTATION, ORIENTATION_OPTIONS, VERTICAL_ALIGNMENT);
            }

            public int getIntValue(WmiAttributeSet attrSet) {
                int toRet = 0;
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attrSet)._orientation;
                }
                return toRet;
            }

            public void setIntValue(WmiAttributeSet attrSet, int intVal) {
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attrSet)._orientation = intVal;
                }
            }
        }

        /**
         * Backs the _highlight flag that VmInspectorGroupModel.isHighlighted reads; a set of
         * another type reads as false.
         */
        private static class VmHighlightKey extends WmiBooleanAttributeKey {

            public VmHighlightKey(){
                super(HIGHLIGHT, false);
            }

            public boolean getBooleanValue(WmiAttributeSet attributeSet) {
                boolean toRet = false;
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attributeSet)._highlight;
                }
                return toRet;
            }

            public void setBooleanValue(WmiAttributeSet attributeSet, boolean highlighted) {
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attributeSet)._highlight = highlighted;
                }

            }

        }

        /**
         * Unlike the other int keys, it falls back to DEFAULT_BACKGROUND rather than 0 when the
         * set is of another type.
         */
        private static class VmBackgroundKey extends WmiIntAttributeKey {

            public VmBackgroundKey(){
                super(BACKGROUND, DEFAULT_BACKGROUND);
            }

            public int getIntValue(WmiAttributeSet attrSet) {
                int toRet = DEFAULT_BACKGROUND;
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attrSet)._background;
                }
                return toRet;
            }

            public void setIntValue(WmiAttributeSet attrSet, int intVal) {
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attrSet)._background = intVal;
                }
            }
        }

        /**
         * Stores justification as an index into JUSTIFICATION_OPTIONS, with "none" (0) as the
         * default; a set of another type reads as 0, which is also "none".
         */
        private static class VmJustificationKey extends WmiEnumeratedAttributeKey {

            protected VmJustificationKey() {
                super(JUSTIFICATION, JUSTIFICATION_OPTIONS, JUSTIFICATION_NONE);
            }

            public int getIntValue(WmiAttributeSet attrSet) {
                int toRet = 0;
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attrSet)._justification;
                }
                return toRet;
            }

            public void setIntValue(WmiAttributeSet attrSet, int intVal) {
                if (attrSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attrSet)._justification = intVal;
                }
            }
        }

        /**
         * Backs _collapseable; this key only stores the flag, and toggleExpandGroup flips
         * _collapsed without reading it.
         */
        private static class VmCollapseableKey extends WmiBooleanAttributeKey {

            public VmCollapseableKey(){
                super(COLLAPSEABLE, false);
            }

            public boolean getBooleanValue(WmiAttributeSet attributeSet) {
                boolean toRet = false;
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attributeSet)._collapseable;
                }
                return toRet;
            }

            public void setBooleanValue(WmiAttributeSet attributeSet, boolean collapseable) {
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attributeSet)._collapseable = collapseable;
                }

            }

        }

        /**
         * Backs the same _collapsed field that toggleExpandGroup negates in place, so a value set
         * through this key is the starting point for the next toggle.
         */
        private static class VmCollapsedKey extends WmiBooleanAttributeKey {

            public VmCollapsedKey(){
                super(COLLAPSED, false);
            }

            public boolean getBooleanValue(WmiAttributeSet attributeSet) {
                boolean toRet = false;
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attributeSet)._collapsed;
                }
                return toRet;
            }

            public void setBooleanValue(WmiAttributeSet attributeSet, boolean collapsed) {
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attributeSet)._collapsed = collapsed;
                }

            }

        }

        /**
         * Backs _drawLines, which drawLines() returns; it defaults to false, and a set of another
         * type reads as false.
         */
        private static class VmDrawLinesKey extends WmiBooleanAttributeKey {

            public VmDrawLinesKey(){
                super(DRAW_LINES, false);
            }

            public boolean getBooleanValue(WmiAttributeSet attributeSet) {
                boolean toRet = false;
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    toRet = ((VmInspectorGroupAttributeSet)attributeSet)._drawLines;
                }
                return toRet;
            }

            public void setBooleanValue(WmiAttributeSet attributeSet, boolean drawLines) {
                if (attributeSet instanceof VmInspectorGroupAttributeSet) {
                    ((VmInspectorGroupAttributeSet)attributeSet)._drawLines = drawLines;
                }

            }

        }

    }

}
