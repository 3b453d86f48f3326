package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;

/**
 * Document attribute set that also contains meta-data, multibody
 * positions and the selected parameter set index.
 *
 */
public class VmDocumentAttributeSet extends WmiGenericAttributeSet implements VmMetaDataAttribute.MetaDataAttributeSet
{
    /**
     * Keys are used only within this set. The metadata entry is absent until setMetaData is
     * called.
     */
    private static String META_DATA_KEY = "metadata";
    private static String MULTBODY_POSITIONS = "multibodyTable";
    private static String PARAMETER_SET_INDEX = "parameterSetIndex";
    
    public VmDocumentAttributeSet()
    {
        this.attributes.put(MULTBODY_POSITIONS, new MsgMultibodyAttribute());
        // A fresh set starts with an empty multibody table and the parameter set index -1.
        this.attributes.put(PARAMETER_SET_INDEX, new Integer(-1)); // -1 means there is no selected parameter set
    }

    /**
     * @return meta data if present, null otherwise
     */
    public VmMetaDataAttribute getMetaData()
    {
        Object ref = this.attributes.get(META_DATA_KEY);
        if (ref instanceof VmMetaDataAttribute)
        {
            return (VmMetaDataAttribute) ref;
        }
        return null;
    }

    public void setMetaData(VmMetaDataAttribute metaData)
    {
        this.attributes.put(META_DATA_KEY, metaData);
    }
    
    /**
     * @return the multibody attribute if present, null otherwise
     */
    public MsgMultibodyAttribute getMultibodyAttribute()
    {
        Object ref = this.attributes.get(MULTBODY_POSITIONS);
        if (ref instanceof MsgMultibodyAttribute)
        {
            return (MsgMultibodyAttribute) ref;
        }
        return null;
    }
    
    public void setMultbodyAttribute(MsgMultibodyAttribute multibodyAttr)
    {
        this.attributes.put(MULTBODY_POSITIONS, multibodyAttr);
    }
    
    public int getUseParameterSetIndex()
    {
        Object ref = this.attributes.get(PARAMETER_SET_INDEX);
        if (ref instanceof Integer)
        {
            return ((Integer)ref).intValue();
        }
        else
        {
            // A missing or non-Integer value also reads as -1, meaning no parameter set is
            // selected.
            return -1;
        }
    }

    public void setUseParameterSetIndex(int newIndex)
    {
        this.attributes.put(PARAMETER_SET_INDEX, new Integer(newIndex));
    }

    /**
     * This overrides WmiGenericAttributeSet.copyAttributes() in order to 
     * properly copy the MetaDataAttribute inside this attribute set.
     */
    public WmiAttributeSet copyAttributes()
    {
        // The new set starts from the constructor defaults, then addAttributes overwrites them
        // with this set's entries. Whether the metadata object itself is copied depends on
        // addAttributes.
        VmDocumentAttributeSet newAttributeSet = new VmDocumentAttributeSet();
        newAttributeSet.addAttributes(this);
        return newAttributeSet;
    }
}
