package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;

import java.awt.geom.AffineTransform;
import java.util.HashMap;

/**
 * Subclass of a graphics/2D oval, that is used in visual modeling worksheets.
 *
 */
public class VmOvalModel extends G2DBoundedModel implements VmScalableModel {

    /**
     * Oval object should only be created by the Model Factory.
     *
     * @param model the document we live in
     * @param data the graphics array for this oval in the underlying model
     */
    public VmOvalModel(WmiMathDocumentModel model, GfxArray data) {
        super(model, data);
    }

    /**
     * Return the same tag tag always returns because of the ModelFactory.
     *
     * @return static tag for visual modeling ovals
     */
    public WmiModelTag getTag() {
        return VmModelTag.VM_OVAL_TAG;
    }

    /**
     * Apply a transform to the oval (convenience method for scaling).
     *
     * @param t Transform to apply.
     * @throws WmiNoReadAccessException If the document cannot be read.
     * @throws WmiNoWriteAccessException If the document cannot be modified.
     */
    public void applyTransform(AffineTransform t) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmModelFactory.transformBoundedModel(t, this);
    }

    /**
     * Creates our attribute set.
     *
     * @return attribute set
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new VmOvalAttributeSet();
    }

    /**
     * @return a copy of this model
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public VmScalableModel createCopy() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmOvalModel clone = null;
        try {
            clone = (VmOvalModel) clone();
            // clone() copies the pending field, so it is pointed at the clone itself; otherwise
            // pending updates would go to the source oval.
            clone.pending = clone;
            // The data array is set explicitly so the copy does not share the source's graphics
            // array reference unchanged.
            clone.setDataArray(this.getDataArrayForWrite());
        } catch (CloneNotSupportedException exc) {
            // this should never happen. If it does, we'll just print
            // the exception to the log, and something else will fail
            // somewhere along the line
            WmiErrorLog.log(exc);
        }
        return clone;
    }

    /**
     * Attribute set for oval model object.
     */
    public static class VmOvalAttributeSet extends G2DDefaultAttributeSet {

        // the attribute key map
        private static HashMap<String, WmiAttributeKey> keymap;

        // The cached array of keys fro this attribute set
        private static WmiAttributeKey[] ALL_KEYS = null;

        public static final String START_ANGLE = "startAngle";

        public static final String END_ANGLE = "endAngle";

        /**
         * Key instances are shared by all oval attribute sets and are returned from getKeys.
         */
        private static final WmiAttributeKey START_ANGLE_KEY = new StartAngleKey();

        private static final WmiAttributeKey END_ANGLE_KEY = new EndAngleKey();

        /**
         * Null means the angle is not set.
         */
        private Double _startAngle = null;

        private Double _endAngle = null;

        /**
         * Construct a default OvalAttributeSet
         */
        public VmOvalAttributeSet() {
        }

        /**
         * Set the starting angle for the arc
         *
         * @param startAngle
         *            The new start angle, in degrees
         */
        public void setStartAngle(Double startAngle) {
            this._startAngle = startAngle;
        }

        /**
         * Get the starting angle for the arc
         *
         * @return The current start angle, in degrees
         */
        public Double getStartAngle() {
            return this._startAngle;
        }

        /**
         * Set the ending angle for the arc
         *
         * @param endAngle
         *            The new end angle, in degrees
         */
        public void setEndAngle(Double endAngle) {
            this._endAngle = endAngle;
        }

        /**
         * Get the ending angle for the arc
         *
         * @return The current end angle, in degrees
         */
        public Double getEndAngle() {
            return this._endAngle;
        }

        /**
         * @see com.tallezo.mathdoc.model.WmiAttributeSet#getKeys()
         */
        public WmiAttributeKey[] getKeys() {
            // Built on first use and cached for the class. Two attribute keys are added to the
            // inherited keys, so the count is the inherited count plus 2. Two threads could both
            // build it, but both would produce the same contents.
            if (ALL_KEYS == null) {
                WmiAttributeKey[] inheritedKeys = super.getKeys();
                WmiAttributeKey[] allKeys = new WmiAttributeKey[inheritedKeys.length + 2];
                System.arraycopy(inheritedKeys, 0, allKeys, 0, inheritedKeys.length);
                allKeys[inheritedKeys.length] = START_ANGLE_KEY;
                allKeys[inheritedKeys.length + 1] = END_ANGLE_KEY;
                ALL_KEYS = allKeys;
            }
            return ALL_KEYS;
        }

        /**
         * @see com.tallezo.mathdoc.model.WmiAttributeSet#getAttributeCount()
         */
        public int getAttributeCount() {
            return getKeys().length;
        }

        /**
         * @see com.tallezo.mathdoc.model.WmiDefaultAttributeSet#getKeyMap()
         */
        protected HashMap<String, WmiAttributeKey> getKeyMap() {
            // Nothing in this class assigns keymap, so it stays null unless it is set elsewhere.
            return VmOvalAttributeSet.keymap;
        }

        private static class EndAngleKey extends WmiUntypedAttributeKey {

            private EndAngleKey() {
                super(END_ANGLE, null);
            }

            public Object getValue(WmiAttributeSet attributeSet) {
                VmOvalAttributeSet ovalAttributeSet = (VmOvalAttributeSet) attributeSet;
                return ovalAttributeSet.getEndAngle();
            }

            public void setValue(WmiAttributeSet attributeSet, Object value) {
                // Values that are not Doubles, including null, are ignored, so a present angle
                // cannot be cleared through this key.
                if (value instanceof Double) {
                    VmOvalAttributeSet ovalAttributeSet = (VmOvalAttributeSet) attributeSet;
                    ovalAttributeSet.setEndAngle((Double) value);
                }
            }
        }

        private static class StartAngleKey extends WmiUntypedAttributeKey {

            private StartAngleKey() {
                super(START_ANGLE, null);
            }

            public Object getValue(WmiAttributeSet attributeSet) {
                VmOvalAttributeSet ovalAttributeSet = (VmOvalAttributeSet) attributeSet;
                return ovalAttributeSet.getStartAngle();
            }

            public void setValue(WmiAttributeSet attributeSet, Object value) {
                // Values that are not Doubles, including null, are ignored, so a present angle
                // cannot be cleared through this key.
                if (value instanceof Double) {
                    VmOvalAttributeSet ovalAttributeSet = (VmOvalAttributeSet) attributeSet;
                    ovalAttributeSet.setStartAngle((Double) value);
                }
            }
        }
    }
}
