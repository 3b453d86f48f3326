package com.tallezo.maplesim.plugin.element;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.Iterator;

/**
 * The <code>MapleSimConnectionHandle</code> is used to manipulate a
 * connection in a MapleSim document.
 * 
 */
public class MapleSimConnectionHandle extends MapleSimElement {

    VmConnectionModel _connection;
    /**
     * Holds the subsystem's model name plus a dot, for example "Main." It is set only by the
     * name-based constructor and stays null for handles built from a connection directly.
     */
    private String _longNamePrefix;

    /**
     * Matches on the last dotted part of the name, in the same way as component lookup. Only the
     * first match is kept; if none matches, _connection stays null.
     */
    MapleSimConnectionHandle(VmSubmodel subsystem, String connectionFullName) {
        WmiModelLock.readLock(subsystem, true);
        try {
            // This is set before the search, so the prefix is available even when no connection
            // matches.
            this._longNamePrefix = subsystem.getModelName() + '.'; 
            // Compare only with the last part of a dotted name.
            int index = connectionFullName.lastIndexOf(".");
            String simpleName = connectionFullName;
            if (index > 0) {
                simpleName = connectionFullName.substring(index + 1);
            }
            VmDiagramModel dia = subsystem.getDiagramCanvas();
            int n = dia.getChildCount();
            for (int ii = 0; ii < n; ii++) {
                WmiModel child = dia.getChild(ii);
                if (child instanceof VmConnectionModel) {
                    String name = ((VmConnectionModel) child).getConnectionName();
                    index = name.lastIndexOf(".");
                    // index > 0 leaves a name with a leading dot whole.
                    if (index > 0) {
                        name = name.substring(index + 1);
                    }
                    // If the name matches, then set the
                    // connection pointer.
                    if (name.equals(simpleName)) {
                        this._connection = (VmConnectionModel) child;
                        // Return so we don't process any more
                        return;
                    }
                }
            }
        } catch (WmiNoReadAccessException e) {
            MapleSimPluginFactory.handleException(e);
        } finally {
            WmiModelLock.readUnlock(subsystem);
        }
    }

    /**
     * The prefix is not set here. getConnectionStart and getConnectionEnd then return the pin
     * names as they are, without removing a subsystem prefix.
     */
    MapleSimConnectionHandle(VmConnectionModel connection) {
        this._connection = connection;
    }

    @Override
    public boolean equals(Object obj) {

        boolean result = false;
        if (obj instanceof MapleSimConnectionHandle) {
            // Two handles are equal only when they wrap the identical connection object; two
            // handles that failed lookup are equal because both hold null.
            result = this._connection == ((MapleSimConnectionHandle) obj)._connection;
        }
        return result;
    }

    @Override
    public int hashCode() {

        return this._connection != null ? this._connection.hashCode() : 0;
    }

    /**
     * Get the name of the connection, so that the
     * connection can be separately queried for its properties.
     * 
     * @return The name of the connection.
     */
    public String getConnectionName() {

        // There is no null check here, unlike the metadata methods, so this fails if the lookup
        // found no connection.
        return this._connection.getConnectionName();
    }

    /**
     * Get the name of the start pin for this connection. This can be used 
     * to query for properties from the component on this end of the connection.
     * 
     * @return The name of the starting pin.
     */
    public String getConnectionStart() {

        String startPin = null;
        WmiModelLock.readLock(this._connection, true);
        try {
            startPin = this._connection.getStartPinName();
            // Strips the subsystem prefix so the pin is relative to the subsystem; for example
            // "Main.R1.p" becomes "R1.p". Names without the prefix are returned as they are.
            if (startPin != null && this._longNamePrefix != null && startPin.startsWith(this._longNamePrefix)) {
                startPin = startPin.substring(this._longNamePrefix.length());
            }
        } catch (WmiNoReadAccessException e) {
            MapleSimPluginFactory.handleException(e);
        } finally {
            WmiModelLock.readUnlock(this._connection);
        }
        return startPin;
    }

    /**
     * Get the name of the end pin for this connection. This can be used 
     * to query for properties from the component on this end of the connection.
     * 
     * @return The name of the end pin.
     */
    public String getConnectionEnd() {

        String endPin = null;
        WmiModelLock.readLock(this._connection, true);
        try {
            endPin = this._connection.getEndPinName();
            if (endPin != null && this._longNamePrefix != null && endPin.startsWith(this._longNamePrefix)) {
                endPin = endPin.substring(this._longNamePrefix.length());
            }
        } catch (WmiNoReadAccessException e) {
            MapleSimPluginFactory.handleException(e);
        } finally {
            WmiModelLock.readUnlock(this._connection);
        }
        return endPin;
    }

    @Override
    public MapleSimDocumentHandle getDocumentHandle() {

        WmiMathDocumentModel doc = (_connection != null) ? _connection.getDocument() : null;
        MapleSimDocumentHandle docHandle = null;
        if (doc instanceof VmDocumentModel) {
            docHandle = new MapleSimDocumentHandle((VmDocumentModel) doc);
        }

        return docHandle;
    }

    @Override
    void addMetaData(String key, String value) throws IllegalStateException {

        if (_connection != null) {
            try {
                // As with components, this writes without taking a read lock and reports access
                // failures through handleNoReadAccess and handleNoWriteAccess.
                _connection.addMetaData(key, value);
            } catch (WmiNoReadAccessException e1) {
                handleNoReadAccess();
            } catch (WmiNoWriteAccessException e2) {
                handleNoWriteAccess();
            }
        }
    }

    @Override
    String getMetaData(String key) {

        String value = null;
        if (_connection != null) {
            WmiModelLock.readLock(_connection, true);
            try {
                value = _connection.getMetaData(key);
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(_connection);
            }
        }
        return value;
    }

    @Override
    Iterator<String> getMetaDataAttributeNames() {

        Iterator<String> iterator = null;
        if (_connection != null) {
            WmiModelLock.readLock(_connection, true);
            try {
                // The iterator is used by the caller after the read lock has been released.
                iterator = _connection.getMetaDataAttributeNames();
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(_connection);
            }
        }
        return iterator;
    }
}
