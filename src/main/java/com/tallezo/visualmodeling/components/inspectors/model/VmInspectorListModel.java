/*
 * Models an inspector list field as a composite document model whose attribute set holds two ints,
 * the selected index and a fixed width, and lets listeners be told of updates. The model creates a
 * VmInspectorListAttributeSet through createCompatibleAttributeSet, and IndexKey and WidthKey,
 * published in KEYS, read and write that set's fields by name. setSelectedIndex and
 * getSelectedIndex cast the model's attributes to that set, so they rely on that factory having
 * supplied them.
 */
package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VmInspectorListModel extends WmiAbstractArrayCompositeModel
{
    /**
     * Created lazily on the first addUpdateListener call; until then it stays null, which
     * notifyUpdate treats as having no listeners.
     */
    private List<VmListUpdateListener> _updateListeners = null;
    public static final String INDEX_KEY = "index";
    public static final String WIDTH_KEY = "width";


    public static class WidthKey extends WmiIntAttributeKey
    {

        public WidthKey()
        {
            super(WIDTH_KEY, 0);
        }

        /**
         * Reads the fixed width; an attribute set of any other type yields 0, the same value
         * passed to the super constructor.
         */
        public int getIntValue(WmiAttributeSet as)
        {
            int result = 0;

            if(as instanceof VmInspectorListAttributeSet)
            {
                result = ( (VmInspectorListAttributeSet) as )._fixedWidth;
            }

            return result;
        }

        /**
         * Writes to a set that is not a VmInspectorListAttributeSet are silently dropped.
         */
        public void setIntValue(WmiAttributeSet as, int value)
        {
            if(as instanceof VmInspectorListAttributeSet)
            {
                ( (VmInspectorListAttributeSet) as )._fixedWidth = value;
            }
        }

    }


    public static class IndexKey extends WmiIntAttributeKey
    {

        public IndexKey()
        {
            super(INDEX_KEY, 0);
        }

        /**
         * Maps the "index" key to the selected index, returning 0 for any other attribute set
         * type.
         */
        public int getIntValue(WmiAttributeSet as)
        {
            int result = 0;

            if(as instanceof VmInspectorListAttributeSet)
            {
                result = ( (VmInspectorListAttributeSet) as )._selected;
            }

            return result;
        }

        public void setIntValue(WmiAttributeSet as, int value)
        {
            if(as instanceof VmInspectorListAttributeSet)
            {
                ( (VmInspectorListAttributeSet) as )._selected = value;
            }
        }

    }


    /**
     * Holds the list state; both fields start at 0, so a new set selects index 0 with width 0.
     */
    public static class VmInspectorListAttributeSet extends WmiAbstractArrayAttributeSet
    {

        private int _selected = 0;
        private int _fixedWidth = 0;


        public void setSelectedIndex(int index)
        {
            _selected = index;
        }


        public int getSelectedIndex()
        {
            return _selected;
        }


        /**
         * Width has no setter here; it changes only through WidthKey.setIntValue, which can reach
         * the private field because both are nested in the same outer class.
         */
        public int getWidth()
        {
            return _fixedWidth;
        }


        protected void setKeyMap(HashMap<String, WmiAttributeKey> map)
        {
        }


        public HashMap<WmiAttributeSet, WmiAttributeSet> getCache()
        {
            return null;
        }


        protected HashMap<String, WmiAttributeKey> getKeyMap()
        {
            return null;
        }


        /**
         * Returns the shared KEYS array itself, so the index and width keys are the keys this set
         * reports.
         */
        public WmiAttributeKey[] getKeys()
        {
            return KEYS;
        }

    }


    public VmInspectorListModel(WmiMathDocumentModel model)
    {
        super(model);
    }


    public WmiModelTag getTag()
    {
        return VmInspectorTag.VM_LIST_FIELD_TAG;
    }


    /**
     * The order here is the order getKeys reports: index first, then width.
     */
    public static final WmiAttributeKey[] KEYS = {
        new IndexKey(),
        new WidthKey()
    };


    /**
     * A null listener is ignored, but the list is still created; the same listener added twice is
     * stored twice and notified twice.
     */
    public void addUpdateListener(VmListUpdateListener listener)
    {
        if(_updateListeners == null)
        {
            _updateListeners = new ArrayList<VmInspectorListModel.VmListUpdateListener>();
        }
        if(listener != null)
        {
            _updateListeners.add(listener);
        }
    }


    /**
     * Calls each listener in the order added, passing this model. Nothing in this class calls it,
     * setSelectedIndex included, so a change reaches listeners only when some caller invokes it.
     */
    public void notifyUpdate()
    {
        if(_updateListeners != null)
        {
            for(VmListUpdateListener listener : _updateListeners)
            {
                listener.notifyUpdate(this);
            }
        }

    }


    public interface VmListUpdateListener
    {
        public void notifyUpdate(VmInspectorListModel model);
    }


    public boolean isVisible() throws WmiNoReadAccessException
    {
        return true;
    }

    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new VmInspectorListAttributeSet();
    }


    /**
     * Fetches the attribute set, changes the index on it, then hands it back to setAttributes so
     * the change goes through the model's write path; the cast depends on
     * createCompatibleAttributeSet having produced the set.
     */
    public void setSelectedIndex(int index) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmInspectorListAttributeSet attributes = (VmInspectorListAttributeSet) getAttributes();
        attributes.setSelectedIndex(index);
        setAttributes(attributes);
    }


    /**
     * Reads through getAttributes, which can throw WmiNoReadAccessException when read access is
     * not held.
     */
    public int getSelectedIndex() throws WmiNoReadAccessException
    {
        return ((VmInspectorListAttributeSet) getAttributes()).getSelectedIndex();
    }
}
