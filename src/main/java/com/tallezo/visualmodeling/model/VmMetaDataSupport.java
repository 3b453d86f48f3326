package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.util.Iterator;

/**
 * This is the interface for supporting the storage and retrieval of
 * meta data within a model.  
 */
public interface VmMetaDataSupport 
{
    /**
     * Adds or replaces the value stored under a key.
     */
    public void addMetaData(String key, String value)
        throws WmiNoReadAccessException, WmiNoWriteAccessException;
    public String getMetaData(String key)
        throws WmiNoReadAccessException;

    /**
     * May return null when the model holds no metadata.
     */
    public Iterator<String> getMetaDataAttributeNames()
        throws WmiNoReadAccessException;

}
