package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The is the attribute for storing meta data on a model.
 * <p>Our attributes are immutable so we have the set requirement that
 * when attribute is modified we need to force a copy to be generated.
 * Since we can add or modify the value of a portion of the meta data
 * we do not actually change the nested hash table. We just call a
 * copy function that duplicates the whole data hash table and updates
 * the copy and then attaches that to the attributes of the new copy.</p> 
 */
public class VmMetaDataAttribute
{

    /**
     * Stays null until the first put, so readers must allow for no metadata.
     */
    private Map<String, String> _metaData = null;

    public VmMetaDataAttribute()
    {
    }

    /* getValue
     * Used to extract meta data from the hash table
     */
    public String getValue(String key)
    {
        String result = null;
        if (_metaData != null) {
            result = _metaData.get(key);
        }
        return result;
    }

    /* getKeys
     * Create an iterator of keys
     */
    public Iterator<String> getKeys()
    {
        // Returns null, not an empty iterator, when no metadata has been stored.
        Iterator<String> result = null;
        if (_metaData != null) {
            Set<String> keys = _metaData.keySet();
            if (keys != null) {
                result = keys.iterator();
            }
        }
        return result;
    }

    /* put
     * Assign a hash element
     */
    public void put(String key, String value)
    {
        if (_metaData == null) {
            _metaData = new HashMap<String, String>();
        }
        _metaData.put(key, value);
    }

    /* createCopy
     * Return a copy of this data
     */
    public VmMetaDataAttribute createCopy()
    {
        // The copy gets its own map, so putting into the copy leaves this instance unchanged; a
        // source with no map gives a copy with no map.
        VmMetaDataAttribute copy = new VmMetaDataAttribute();
        if (_metaData != null) {
            Set<String> keys = _metaData.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                copy.put(key, getValue(key));
            }
        }
        return copy;
    }

    /**
     * Reads and writes the meta data of a model through the model's
     * attribute set.
     */
    public static class MetaDataGetSetDelegate
    {

        /**
         * Attributes are treated as immutable: existing metadata is copied before it is changed,
         * and the copy is attached to the set. If the set has no metadata support, the attributes
         * are written back unchanged.
         */
        public static void addMetaData(WmiModel model, String key, String value)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            WmiAttributeSet attributes = model.getAttributes();
            if (attributes instanceof MetaDataAttributeSet) {
                VmMetaDataAttribute metaData = ((MetaDataAttributeSet)attributes).getMetaData();
                if (metaData == null) {
                    metaData = new VmMetaDataAttribute();
                } else {
                    metaData = metaData.createCopy();
                }
                ((MetaDataAttributeSet)attributes).setMetaData(metaData);
                // Putting into the copy after it is attached is fine because the set holds a
                // reference to the same object.
                metaData.put(key, value);
            }
            model.setAttributes(attributes);
        }
        
        /**
         * Gives null if the set has no metadata support, no metadata exists, or the key is absent.
         */
        public static String getMetaData(WmiModel model, String key)
        throws WmiNoReadAccessException
        {
            String result = null;
            WmiAttributeSet attributes = model.getAttributesForRead();
            if (attributes instanceof MetaDataAttributeSet) {
                VmMetaDataAttribute metaData = ((MetaDataAttributeSet)attributes).getMetaData();
                if (metaData != null) {
                    result = metaData.getValue(key);
                }
            }
            return result;
        }
        
        /**
         * Can return null, in the same cases as getMetaData.
         */
        public static Iterator<String> getKeys(WmiModel model)
        throws WmiNoReadAccessException
        {
            Iterator<String> result = null;
            WmiAttributeSet attributes = model.getAttributesForRead();
            if (attributes instanceof MetaDataAttributeSet) {
                VmMetaDataAttribute metaData = ((MetaDataAttributeSet)attributes).getMetaData();
                if (metaData != null) {
                    result = metaData.getKeys();
                }
            }
            return result;
        }
    }

    /**
     * Any attribute sets that support meta data need to implement
     * this interface.  It allows for the get set delegate to
     * push and pull the meta data around using the attribute
     * set instead of a local hash table.
     */
    public interface MetaDataAttributeSet 
    {
        public VmMetaDataAttribute getMetaData(); 
        public void setMetaData(VmMetaDataAttribute metaData); 
    }
}
