package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Model object used to represent a connection between components within a diagram.
 * 
 */
public class VmConnectionModel extends VmLineModel implements VmMetaDataSupport {

    // Flag used to indicate whether the endpoints should be validated
    private static boolean _validateEndPointsEnabled = true;
    
    /**
     * Key used to access the start pin attribute value associated with this connection model
     */
    public static final WmiAttributeKey CONNECTION_START_PIN_KEY = new StartPinKey();
    
    /**
     * Key used to access the end pin attribute value associated with this connection model
     */
    public static final WmiAttributeKey CONNECTION_END_PIN_KEY = new EndPinKey();
    
    /**
     * Key used to determine if this connection is active.
     */
    public static final WmiAttributeKey ACTIVE_KEY = new ActiveKey();
    
    private String _connectionName = null;
    
    private transient boolean _isPseudoConnection = false;
    
    /**
     * Used to obtain the Connection with the given name
     * 
     * @param diagram the diagram to search
     * @param componentName the connection name to look for
     * 
     * @return the first connection with the given name
     * @throws WmiNoReadAccessException
     */
    public static VmConnectionModel findNamedConnection( VmDiagramModel diagram, String componentName )
    	throws WmiNoReadAccessException
	{
    	// Searches all descendants of the diagram with the connection tag, so connections in
    	// nested containers are found too.
    	ArrayList connections = 
    		WmiModelSearcher.collectDescendants( (WmiCompositeModel) diagram, 
    											 WmiModelSearcher.matchModelTag( VmModelTag.VM_CONNECTION_TAG ) );
    	VmConnectionModel result = null;
    	for ( Iterator it = connections.iterator(); it.hasNext(); ) {
    		VmConnectionModel aConnection = (VmConnectionModel) it.next();
    		String connectionName = aConnection.getConnectionName();
    		// Connections without a name are skipped; if several share the name, the first one
    		// collected wins, and null is returned when none match.
    		if ( connectionName != null && connectionName.equals( componentName )) {
    			result = aConnection;
    			break;
    		}
    	}
    	return result;
	}
    
    /**
     * Enables or disables the validation of connection endpoints.
     * 
     * @param shouldEnableEndPointValidation true to validate endpoints
     */
    public static void enableEndPointValidation( boolean shouldEnableEndPointValidation )
    {
        _validateEndPointsEnabled = shouldEnableEndPointValidation;
    }

    
    /**
     * @return true if endpoint validation is enabled
     */
    public static boolean enableEndPointValidation() 
    {
        return _validateEndPointsEnabled;
    }
    
    
    /**
     * Constructor that also assumes that the graphical data for this model
     * is provided.
     *  
     * @param gdata the graphics array associated with this model
     */
    public VmConnectionModel( WmiMathDocumentModel doc, GfxArray gdata ) {
        super( doc, gdata );
        // The graphics data is frozen into an immutable array so later edits to the mutable source
        // do not change this model.
        if ( this.gdata instanceof GfxMutableArray ) {
            this.gdata = ( (GfxMutableArray)this.gdata ).commitToArray();
        }
    }

    
    public String getConnectionName()
    {
    	return _connectionName;
    }
    
    
    /**
     * Sets the name of this connection and registers it with the document.
     * 
     * @param name the connection name
     */
    public void setConnectionName( String name )
    {
    	// The name is stored before registration; this assumes the owning document is a
    	// VmDocumentModel and will fail otherwise.
    	_connectionName = name;
    	VmDocumentModel document = (VmDocumentModel) getDocument();	
    	document.registerComponentName( _connectionName );
    }

    
    /**
	 * {@inheritDoc}
	 */
    public WmiAttributeSet createCompatibleAttributeSet() {
        return new VmConnectionModel.ConnectionAttributeSet();
    }
    
    
    /**
     * {@inheritDoc}
     */
    public WmiModelTag getTag() {
        return VmModelTag.VM_CONNECTION_TAG;
    }

    
    /**
     * Accessor used to access the name of the pin attached to the 
     * start of the connection.
     * 
     * @return the name of the pin attached to the start of the connection.
     * 
     * @throws WmiNoReadAccessException
     */
    public String getStartPinName() throws WmiNoReadAccessException {
        String result = null;
        WmiAttributeSet attrs = getAttributesForRead();
        if ( attrs != null ) {
            // The value is read through the key, which only works for a ConnectionAttributeSet;
            // other sets give null.
            Object name = attrs.getAttribute( CONNECTION_START_PIN_KEY );
            if ( name != null ) {
                result = name.toString();
            }
        }
        
        return result;
    }
    
    
    /**
     * Set the name of the pin where this connection starts.
     * 
     * @param name the pin's name to set
     * @throws WmiNoWriteAccessException
     */
    public void setStartPinName( String name ) throws WmiNoWriteAccessException {
        addAttribute( CONNECTION_START_PIN_KEY, name );
    }

    
    /**
     * Accessor used to access the name of the pin attached to the 
     * end of the connection.
     * 
     * @return the name of the pin attached to the end of the connection.
     * 
     * @throws WmiNoReadAccessException
     */
    public String getEndPinName() throws WmiNoReadAccessException {
        String result = null;
        WmiAttributeSet attrs = getAttributesForRead();
        if ( attrs != null ) {
            Object name = attrs.getAttribute( CONNECTION_END_PIN_KEY );
            if ( name != null ) {
                result = name.toString();
            }
        }
        
        return result;
    }
    
    
    /**
     * Set the name of the pin where this connection ends.
     * 
     * @param name the pin's name to set
     * @throws WmiNoWriteAccessException
     */
    public void setEndPinName( String name ) throws WmiNoWriteAccessException {
        addAttribute( CONNECTION_END_PIN_KEY, name );
    }

    public void updatePins( String newStart, String newEnd ) throws WmiNoWriteAccessException
    {
    	// The start pin is set before the end pin; if setting the start pin throws, the end pin
    	// keeps its old value.
    	setStartPinName( newStart );
    	setEndPinName( newEnd );
    }
    
    /**
     * Determines whether two connections are equal. Connections are equal when their endpoints
     * are the same. This instance of VmConnectionModel is equal to another instance
     * if it is has the same endpoints.
     * 
     * @param object the object to which one will compare two.
     * @return true if this VmConnection instance is equal to another instance.
     */
    public boolean equals( Object object )
    {
		if ( object == this ) {
			return true;
		}
		boolean result = false;
		if ( object instanceof VmConnectionModel ) {
			VmConnectionModel aConnection = (VmConnectionModel)object;
	
			// Lock the document during this operation!
			WmiMathDocumentModel document = this.getDocument();
			// Both connections' pins are read under this document's lock; the other connection is
			// assumed to live in the same document.
			WmiModelLock.readLock( document, true );
	    	try {
	    		String startPinOne = getStartPinName();
	    		String startPinTwo = aConnection.getStartPinName();
	    		String endPinOne = getEndPinName();
	    		String endPinTwo = aConnection.getEndPinName();

	    		// Two connections whose pins are null are never equal, not even to each other,
	    		// though an instance is always equal to itself.
	    		result = startPinOne != null && startPinOne.equals( startPinTwo ) && endPinOne != null && endPinOne.equals( endPinTwo );
	    	} catch ( WmiNoReadAccessException e ) {
				// A read failure is logged and the connections compare unequal.
				WmiErrorLog.log( e );
			} finally {
	    		WmiModelLock.readUnlock( document );
	    	}
	    }
		
        return result;
    }

    
    /**
     * Method used to validate the endpoints of this connection. Note that this will
     * be true for all cases where the connection actually connects two components.
     * It will change the state of this connection if one or more of the endpoints
     * could not be found.
     * 
     * @return true if both endpoints could be found
     */
    public boolean validateEndpoints() throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean result = true;
        // When validation is globally disabled, every connection reports valid and no pin is
        // cleared.
        if ( !_validateEndPointsEnabled ) {
            return result;
        }
        // A pin name that is null or not found in the parent diagram clears that pin, so after a
        // failed check the attribute is null rather than stale.
        VmIconModel startIcon = getConnection( this.getStartPinName() );
        if ( startIcon == null ) {
            setStartPinName( null );
            result = false;
        }
        VmIconModel endIcon = getConnection( this.getEndPinName() );
        if ( endIcon == null ) {
            setEndPinName( null );
            result = false;
        }
        return result;
    }


    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.model.VmLineModel#update(java.lang.String)
     */
    public void update(String elementName) throws WmiNoUpdateAccessException {
        // Check to see if the connection between the input and output
        // of a subsystem. 
        try {
            // The flag is reset first so a connection that stops qualifying, or whose pins can no
            // longer be read, is not left marked as pseudo.
            _isPseudoConnection = false;
            VmIconModel startIcon = getConnection( this.getStartPinName() );
            VmIconModel endIcon = getConnection( this.getEndPinName() );
            if ( startIcon != null && endIcon != null ) {
                String startModelName = startIcon.getModelName();
                // Both ends resolve to the same component whose name ends in "Input" or "Output",
                // which marks this as a pseudo connection across a subsystem boundary.
                if ( startModelName.equals( endIcon.getModelName() ) && 
                		( startModelName.endsWith( "Input" ) || startModelName.endsWith( "Output" ))) {
                	_isPseudoConnection = true;
                }
            }
        
        } catch ( WmiNoReadAccessException e ) {
            WmiErrorLog.log( e );
        }
        
        // Runs even when the pin lookup failed, so the line is still updated with the flag left
        // false.
        super.update( elementName );
    }
    
    /**
     * Flag used to indicate if this connection serves as a mapping in 
     * between output and input of a subsystem.
     * 
     * @return true if this connection serves as a mapping in 
     * between output and input of a subsystem, false otherwise.
     */
    public boolean isPseudoConnection() {
        return _isPseudoConnection;
    }


    /**
     * Used to obtain the VmIconModel that represents the given object. This
     * will be used to allow an instance of VmConnectionModel to hook
     * itself to the correct start and end points.
     * 
     * @param name
     * @throws WmiNoReadAccessException
     */
    public VmIconModel getConnection( String name ) throws WmiNoReadAccessException
    {
    	VmIconModel result = null;
        // Only a connection whose direct parent is a diagram can resolve pins; otherwise, or when
        // the name is null, this returns null.
        WmiCompositeModel parent = this.getParent();
        if ( parent instanceof VmDiagramModel ) {
        	VmDiagramModel diagram = (VmDiagramModel)parent;
            if ( name != null ) {
            	result = diagram.findComponent( name );
            }
        }
        
        return result;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.WmiCompositeModel#setDataArray(com.tallezo.mathdoc.model.graphics.GfxArray)
     */
    public void setDataArray(GfxArray data) throws WmiNoWriteAccessException {
        // Same freezing as in the constructor, so the stored data is never a mutable array.
        if ( data instanceof GfxMutableArray ) {
            data = ( (GfxMutableArray)data ).commitToArray();
        }
        super.setDataArray(data);
    }

    
    
    public static class ConnectionAttributeSet 
        extends VmLineAttributeSet
        implements VmMetaDataAttribute.MetaDataAttributeSet
    {
        /**
         * The key map is static, so setKeyMap replaces it for every connection attribute set, not
         * just this one.
         */
        private static HashMap<String, WmiAttributeKey> connectionKeyMap = null;
        private WmiAttributeKey[] _keys = null;
        private String _startPinName;
        private String _endPinName;
        
        private VmMetaDataAttribute _metaData = null;
        
        private boolean _active = true;
        
        public HashMap<String, WmiAttributeKey> getKeyMap() {
            return ConnectionAttributeSet.connectionKeyMap;
        }
        
        
        public void setKeyMap( HashMap<String, WmiAttributeKey> keyMap ) {
            ConnectionAttributeSet.connectionKeyMap = keyMap;
        }
        
        
        /**
         * Set the name of the start pin to which this connection
         * is attached.
         * 
         * @param name the name of this pin to set.
         */
        public void setStartPinName( String name ) {
            _startPinName = name;
        }
        
        
        public String getStartPinName() {
            return _startPinName;
        }

        
        public void setEndPinName( String name ) {
            _endPinName = name;
        }
        
        
        public String getEndPinName() {
            return _endPinName;
        }
        
        
        public void setActive( boolean isActive ) {
            _active = isActive;
        }
            
        
        public boolean isActive() {
            return _active;
        }

        
        public VmMetaDataAttribute getMetaData()
        {
        	return _metaData;
        }
        
        public void setMetaData( VmMetaDataAttribute data )
        {
        	_metaData = data;
        }
        

	    /**
		 * {@inheritDoc}
		 */
		public Object clone() {
			VmConnectionModel.ConnectionAttributeSet result = null;

		    try {
		        result = (VmConnectionModel.ConnectionAttributeSet) super.clone();
		        result._endPinName = this._endPinName;
		        result._startPinName = this._startPinName;
		        result._active = this._active;
		        // Metadata is copied so the clone does not share it with the original; pin names
		        // are immutable strings and can be shared.
		        result._metaData = this._metaData != null ? this._metaData.createCopy() : null;
		    } catch (CloneNotSupportedException e) {
		        WmiErrorLog.log( e );
		    }
		    
		    // Returns null if cloning fails; the failure is only logged.
		    return result;
		}

		
	    /**
	     * {@inheritDoc}
	     */
	    public WmiAttributeSet copyAttributes() {
	        return (VmConnectionModel.ConnectionAttributeSet) super.copyAttributes();
	    }
        
        
        /**
         * {@inheritDoc}
         */
        public WmiAttributeKey[] getKeys() {
            // The key array is built once per instance and cached, so parent keys added later are
            // not picked up by an instance that has already been asked.
            if ( _keys == null ) {
                WmiAttributeKey[] parentKeys = super.getKeys();
                int keyLength = 3;
                if ( parentKeys != null ) {
                    keyLength += parentKeys.length;                    
                }
                _keys = new WmiAttributeKey[keyLength];
                if ( parentKeys != null ) {
                    System.arraycopy( parentKeys, 0, _keys, 0, parentKeys.length );                    
                }
                // The three connection keys fill the last three slots after the parent keys; with
                // 5 parent keys the array has 8 entries and ACTIVE_KEY sits at index 5, start pin
                // at 6, end pin at 7.
                _keys[ keyLength - 3 ] = ACTIVE_KEY;
                _keys[ keyLength - 2 ] = CONNECTION_START_PIN_KEY;
                _keys[ keyLength - 1 ] = CONNECTION_END_PIN_KEY;
            }
            return _keys;
        }

        
        /**
         * {@inheritDoc}
         */
        public void addAttributes( WmiAttributeSet attributes ) {
            if ( attributes instanceof VmConnectionModel.ConnectionAttributeSet ) {
                VmConnectionModel.ConnectionAttributeSet connectionSet = (VmConnectionModel.ConnectionAttributeSet) attributes;
                this._endPinName = connectionSet._endPinName;
                this._startPinName = connectionSet._startPinName;
                this._active = connectionSet._active;
                // Unlike clone, this shares the same metadata object with the source set rather
                // than copying it, so later edits through either set are seen by both.
                this._metaData = connectionSet._metaData;
            }
            // The connection fields are taken first and the parent's attributes are merged
            // afterwards; a set of any other type only gets the parent merge.
            super.addAttributes( attributes );
        }
        
    }
    
    
    protected static class ActiveKey extends WmiBooleanAttributeKey {
        
        public ActiveKey() {
            // The key's default is false, while a new ConnectionAttributeSet starts with active
            // set to true.
            super( "active", false );
        }

        /**
		 * {@inheritDoc}
		 */
        public boolean getBooleanValue( WmiAttributeSet attributes ) {
            // Reports inactive for attribute sets of other types, even though a connection set
            // starts active.
            boolean result = false;
            if ( attributes instanceof VmConnectionModel.ConnectionAttributeSet ) {
                VmConnectionModel.ConnectionAttributeSet connectionAttributes = (VmConnectionModel.ConnectionAttributeSet) attributes;
                result = connectionAttributes.isActive();
            }
            return result;
        }

        /**
		 * {@inheritDoc}
		 */
        public void setBooleanValue( WmiAttributeSet attributes, boolean value ) {
            // Values written to sets of other types are silently ignored; the pin keys below
            // follow the same rule.
            if ( attributes instanceof VmConnectionModel.ConnectionAttributeSet ) {
                VmConnectionModel.ConnectionAttributeSet connectionAttributes = (VmConnectionModel.ConnectionAttributeSet) attributes;
                connectionAttributes.setActive( value );
            }
        }
    }


    protected static class EndPinKey extends WmiStringAttributeKey {
        
        public EndPinKey() {
            super( "connectionEndPinName", null );
        }

        /**
         * {@inheritDoc}
         */
        public String getStringValue( WmiAttributeSet attributes ) {
            String result = null;
            if ( attributes instanceof VmConnectionModel.ConnectionAttributeSet ) {
                VmConnectionModel.ConnectionAttributeSet connectionAttributes = (VmConnectionModel.ConnectionAttributeSet) attributes;
                result = connectionAttributes.getEndPinName();
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        public void setStringValue( WmiAttributeSet attributes, String value ) {
            if ( attributes instanceof VmConnectionModel.ConnectionAttributeSet ) {
                VmConnectionModel.ConnectionAttributeSet connectionAttributes = (VmConnectionModel.ConnectionAttributeSet) attributes;
                connectionAttributes.setEndPinName( value );
            }
        }
    }


    protected static class StartPinKey extends WmiStringAttributeKey {
        
        public StartPinKey() {
            super( "connectionStartPinName", null );
        }

        /**
         * {@inheritDoc}
         */
        public String getStringValue( WmiAttributeSet attributes ) {
            String result = null;
            if ( attributes instanceof VmConnectionModel.ConnectionAttributeSet ) {
                VmConnectionModel.ConnectionAttributeSet connectionAttributes = (VmConnectionModel.ConnectionAttributeSet) attributes;
                result = connectionAttributes.getStartPinName();
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        public void setStringValue( WmiAttributeSet attributes, String value ) {
            if ( attributes instanceof VmConnectionModel.ConnectionAttributeSet ) {
                VmConnectionModel.ConnectionAttributeSet connectionAttributes = (VmConnectionModel.ConnectionAttributeSet) attributes;
                connectionAttributes.setStartPinName( value );
            }
        }
    }

	/* ========================================================================
	* Meta data.
	* ======================================================================== */
	public void addMetaData( String key, String value ) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Attributes are prepared before the metadata is added so that the write lands in this
		// model's own attribute set.
		prepareForAttributeAddition();
		VmMetaDataAttribute.MetaDataGetSetDelegate.addMetaData( this, key, value );		
	}

	
	/**
	 * @param key the meta data key
	 * @return the meta data value stored under the given key
	 * @throws WmiNoReadAccessException 
	 */
	public String getMetaData( String key ) throws WmiNoReadAccessException
	{
		return VmMetaDataAttribute.MetaDataGetSetDelegate.getMetaData( this, key );
	}
	
	
	/**
	 * @return an iterator over the meta data keys
	 * @throws WmiNoReadAccessException 
	 */
	public Iterator<String> getMetaDataAttributeNames() throws WmiNoReadAccessException
	{
		// The keys are read through the shared delegate, so their order is whatever the metadata
		// attribute gives.
		return VmMetaDataAttribute.MetaDataGetSetDelegate.getKeys( this );
	}	
}
