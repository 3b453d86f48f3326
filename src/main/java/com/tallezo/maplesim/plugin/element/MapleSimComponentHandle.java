package com.tallezo.maplesim.plugin.element;

import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The <code>MapleSimComponentHandle</code> is used to manipulate a
 * component in a MapleSim document.
 * 
 */
public class MapleSimComponentHandle extends MapleSimElement {

    /**
     * Shared by every handle and never changed after class initialization; it asks lPrint for
     * inline, escaped output so each parameter value comes back as a single string.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    /**
     * Null when the name-based constructor finds no matching icon; every public method checks for
     * this and returns an empty or default result instead of failing.
     */
    VmIconModel _icon;

    /**
     * Looks up the icon by its simple name only, so "A.B.R1" and "R1" both match an icon named
     * "X.R1". Only the first match in child order is kept; if none matches, _icon stays null.
     */
    MapleSimComponentHandle(VmSubmodel subsystem, String componentFullName) {
        WmiModelLock.readLock(subsystem, true);
        try {
            // Compare only with the last part of a dotted name.
            int index = componentFullName.lastIndexOf(".");
            String name = componentFullName;
            // Uses index > 0 rather than >= 0, so a name that starts with a dot, such as ".R1", is
            // compared whole and not cut down to "R1".
            if (index > 0) {
                name = componentFullName.substring(index + 1);
            }
            VmDiagramModel dia = subsystem.getDiagramCanvas();
            int n = dia.getChildCount();
            for (int ii = 0; ii < n; ii++) {
                WmiModel child = dia.getChild(ii);
                if (child instanceof VmIconModel) {
                    String componentName = ((VmIconModel) child).getComponentName();
                    index = componentName.lastIndexOf(".");
                    if (index > 0) {
                        componentName = componentName.substring(index + 1);
                    }
                    // If the name matches the simple string, then set the
                    // icon pointer.
                    if (componentName.equals(name)) {
                        this._icon = (VmIconModel) child;
                        // Return so we don't process any more
                        return;
                    }
                }
            }
        } catch (WmiNoReadAccessException e) {
            MapleSimPluginFactory.handleException(e);
        } finally {
            // Every readLock in this class is paired with a readUnlock in a finally block, so an
            // exception or early return never leaves the model locked.
            WmiModelLock.readUnlock(subsystem);
        }
    }
    
    /**
     * Wraps an icon that is already known without searching or locking; the icon may be null.
     */
    MapleSimComponentHandle(VmIconModel icon) {
        this._icon = icon;
    }

    @Override
    public boolean equals(Object obj) {

        boolean result = false;
        if (obj instanceof MapleSimComponentHandle) {
            // Two handles are equal only when they wrap the very same icon object, not icons that
            // merely look alike. Two handles that both failed lookup are equal because both hold
            // null.
            result = this._icon == ((MapleSimComponentHandle) obj)._icon;
        }
        return result;
    }

    @Override
    public int hashCode() {

        // Kept consistent with equals: equal handles share one icon, so they hash the same, and
        // every null handle hashes to 0.
        return this._icon != null ? this._icon.hashCode() : 0;
    }

    /**
     * Get the list of parameters names defined in this component. The key to
     * the map is the parameter's name, and the value is the parameter's value,
     * as a string.
     * 
     * @return the parameters of this component, sorted by name.
     */
    public Map<String, String> getParameters() {

        // A TreeMap keeps the names in sorted order. If two parameters share a name, the later one
        // overwrites the earlier. An empty map is returned when the icon is null, has no icon
        // attributes, or has no parameters.
        Map<String, String> parameters = new TreeMap<String, String>();
        if (_icon != null) {
            WmiModelLock.readLock(this._icon, true);
            try {
                WmiAttributeSet attributeSet = this._icon.getAttributesForRead();
                if (attributeSet instanceof VmIconAttributeSet) {
                    VmIconAttributeSet iconAttributeSet = (VmIconAttributeSet) attributeSet;
                    List<VmModelParameter> modelParams = iconAttributeSet.getParameters();
                    if (modelParams != null) {
                        for (VmModelParameter param : modelParams) {
                            String name = param.getName();
                            // The value is returned as printed text, not as the underlying
                            // expression, formatted by PRINT_OPTIONS.
                            String value = DagBuilder.lPrint(param.getValue(), PRINT_OPTIONS);
                            parameters.put(name, value);
                        }
                    }
                }
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(this._icon);
            }
        }
        return parameters;
    }

    /**
     * Get the handle to a parameter in the component. This can be used for
     * modifying or viewing the attributes of an existing parameter. The returned
     * handle is a reference to the actual parameter. A <code>null</code> is returned
     * if no parameter with the specified name could be found in the component.
     * 
     * @param parameterName
     *            The parameter name.
     * @return A handle to the parameter in the document.
     */
    public MapleSimParameter getParameter(String parameterName) {

        MapleSimParameter mapleSimParam = null;
        // This method locks the whole document instead of only the icon, because the returned
        // handle keeps a reference to that document.
        if (_icon != null) {
            VmDocumentModel doc = (VmDocumentModel) this._icon.getDocument();
            WmiModelLock.readLock(doc, true); // get a read lock on the document
            try {
                WmiAttributeSet attributeSet = this._icon.getAttributesForRead();
                if (attributeSet instanceof VmIconAttributeSet) {
                    VmIconAttributeSet iconAttributeSet = (VmIconAttributeSet) attributeSet;
                    List<VmModelParameter> modelParams = iconAttributeSet.getParameters();
                    if (modelParams != null) {
                        for (VmModelParameter param : modelParams) {
                            // Returns the first parameter whose name matches exactly and
                            // case-sensitively; the result stays null if nothing matches or the
                            // read fails.
                            if (param.getName().equals(parameterName)) {
                                mapleSimParam = new MapleSimParameter(doc, param);
                                break;
                            }
                        }
                    }
                }
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(doc); // release the read lock on the document
            }
        }
        return mapleSimParam;
    }

    /**
     * Sets the value and unit of the parameter with the given name in this
     * component.
     * 
     * @param name
     *            The name of the parameter whose value is to be set.
     * @param value
     *            The value of the parameter.
     * @param units
     *            The units to which the number applies
     * @return <code>true</code> if the execution was successful.
     * @throws IllegalStateException
     *             if the parameter cannot be updated.
     */
    public boolean setParameter(String name, String value, String units) throws IllegalStateException {

        // All checks and the update itself are handed to MapleSimParameter, which receives this
        // handle.
        return MapleSimParameter.updateParameter(this, name, value, units);
    }


    /**
     * Get the name of the component type for this component. This is the name of 
     * the library component of which this component is an instance.
     * 
     * @return the component type name.
     */
    public String getComponentName() {

        String componentName = null;
        if (_icon != null) {
            WmiModelLock.readLock(this._icon, true);
            try {
                componentName = this._icon.getComponentName();
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(this._icon);
            }
        }

        return componentName;
    }

    /**
     * Get the name of the subsystem associated with this component. This
     * property can be accessed to navigate through the document.
     * 
     * @return the subsystem name.
     */
    public String getSubsystemName() {

        String subsystemName = null;
        if (_icon != null) {
            WmiModelLock.readLock(this._icon, true);
            try {
                // Returns the model name of the icon, which getPorts uses to find the subsystem
                // inside the document.
                subsystemName = this._icon.getModelName();
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(this._icon);
            }
        }

        return subsystemName;
    }
    
    /**
     * Checks to see if this component is a connector.
     * 
     * @return <code>true</code> if the component represents a connector.
     */
    public boolean isConnector() {
        
        boolean result = false;
        if (_icon != null) {
            WmiModelLock.readLock(this._icon, true);
            try {
                result = this._icon.isConnector();
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(this._icon);
            }
        }
        
        return result;
    }
    
    /**
     * Checks to see if this component is visible from outside of the subsystem. In the 
     * simulator, this indicates that it is <code>public</code>.
     * 
     * @return <code>true</code> if the component is exposed to the world.
     */
    public boolean isPublic() {
        
        boolean result = false;
        if (_icon != null) {
            WmiModelLock.readLock(this._icon, true);
            try {
                WmiAttributeSet attributeSet = this._icon.getAttributesForRead();
                if (attributeSet instanceof VmIconAttributeSet) {
                    // A component is public exactly when it is not protected. If the attributes
                    // are not icon attributes, the result stays false.
                    result = !((VmIconAttributeSet) attributeSet).isProtected();
                }
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(this._icon);
            }
        }
        
        return result;
    }

    /**
     * Get all the public ports associated with this component. The ports are
     * returned by their name. These are components within this component's
     * subsystem, whose name can be obtained using the
     * {@link #getSubsystemName()} method.
     * 
     * @return a list of the name of ports. The list will be empty
     *         if there are no ports.
     */
    public List<String> getPorts() {

        List<String> portList = new ArrayList<String>();
        if (_icon != null) {
            WmiModelLock.readLock(this._icon, true);
            try {
                // Steps into the submodel this component stands for and lists the public
                // connectors found there. This assumes getSubmodel finds a submodel for that name.
                String subsystemName = _icon.getModelName();
                VmDocumentModel document = (VmDocumentModel) this._icon.getDocument();
                VmSubmodel subsystem = document.getSubmodel(subsystemName);
                VmDiagramModel dia = subsystem.getDiagramCanvas();
                int n = dia.getChildCount();
                for (int ii = 0; ii < n; ii++) {
                    WmiModel child = dia.getChild(ii);
                    if (child instanceof VmIconModel) {
                        VmIconModel icon = (VmIconModel) child;
                        if (icon.isConnector()) {
                            WmiAttributeSet attributeSet = icon.getAttributesForRead();
                            // Only connectors that are not protected are listed. Names are reduced
                            // to their last dotted part in the same way as the constructor does.
                            if (attributeSet instanceof VmIconAttributeSet && !((VmIconAttributeSet) attributeSet).isProtected()) {
                                String componentName = icon.getComponentName();
                                int index = componentName.lastIndexOf('.');
                                if (index > 0) {
                                    componentName = componentName.substring(index + 1);
                                }
                                portList.add(componentName);
                            }
                        }
                    }
                }
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(this._icon);
            }
        }
        return portList;
    }

    @Override
    public MapleSimDocumentHandle getDocumentHandle() {

        // Returns null when there is no icon or when the document is not a VmDocumentModel. Each
        // call creates a new handle.
        WmiMathDocumentModel doc = (_icon != null) ? _icon.getDocument() : null;
        MapleSimDocumentHandle docHandle = null;
        if (doc instanceof VmDocumentModel) {
            docHandle = new MapleSimDocumentHandle((VmDocumentModel) doc);
        }

        return docHandle;
    }

    @Override
    void addMetaData(String key, String value) throws IllegalStateException {

        if (_icon != null) {
            // Unlike the getters, this does not take a read lock first. Access failures go to
            // handleNoReadAccess and handleNoWriteAccess rather than to the plugin factory.
            try {
                _icon.addMetaData(key, value);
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
        if (_icon != null) {
            WmiModelLock.readLock(_icon, true);
            try {
                value = _icon.getMetaData(key);
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(_icon);
            }
        }
        return value;
    }

    @Override
    Iterator<String> getMetaDataAttributeNames() {

        Iterator<String> iterator = null;
        if (_icon != null) {
            WmiModelLock.readLock(_icon, true);
            try {
                // The iterator is returned after the lock has been released, so it is used outside
                // the read lock.
                iterator = _icon.getMetaDataAttributeNames();
            } catch (WmiNoReadAccessException e) {
                MapleSimPluginFactory.handleException(e);
            } finally {
                WmiModelLock.readUnlock(_icon);
            }
        }
        return iterator;
    }
}
