/*
 * Embeds a MapleSim simulation model in a worksheet component and exposes its icons, parameters
 * and subsystems as properties. getSimulationModel loads the model lazily from the file name in
 * the component's attributes, and resolveNames then indexes every non-library icon by its dotted
 * path in _componentMap. getProperty and setProperty first defer to the superclass, where the
 * managers registered in the constructor live; a key of the form component#property falls through
 * to an icon accessor or a subsystem accessor chosen by the property part. _parameterControllers
 * links a parameter to another embedded component, and syncIconControllers copies that component's
 * value in before icon reads and during resyncSimulationModel. Locks are taken on the worksheet,
 * the simulation model or a single icon around each access, and a changed file name drops the
 * loaded model so that the next access reloads it.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.WmiAddressableContentManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.connection.MapleSimECUtils;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.worksheet.controller.embeddedcomponents.WmiECPropertiesDialog;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.model.embeddedcomponents.MapleSimECAttributeSet;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentModel;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentPropertyManagers;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Model corresponding to the MapleSim embedded component.
 */
public class MapleSimECModel extends WmiEmbeddedComponentModel {

    static {
        // make sure the Modelica libraries from the user preferences are loaded
        LibraryLoader.loadLibrary(true);
        // Runs once when the class is first loaded, after LibraryLoader has loaded the preference
        // libraries. Each import library option that VmModelicaLibrary does not yet report is
        // created under the same option category name.
        Iterator options = VmProperties.getOptions("Modelica import library");
        if (options != null) {
            while (options.hasNext()) {
                String option = (String) options.next();
                if (VmModelicaLibrary.getLibrary(option) == null) {
                    // this Modelica library is not in our library model - add it
                    VmModelicaLibrary.createLibrary("Modelica import library", option);
                }
            }
        }
        // try to prevent the user from hand-editing crucial attributes
        WmiECPropertiesDialog.addRestrictedKey(MapleSimECAttributeSet.DURATION_KEY);
        WmiECPropertiesDialog.addRestrictedKey(MapleSimECAttributeSet.SOLVER_KEY);
        WmiECPropertiesDialog.addRestrictedKey(MapleSimECAttributeSet.MODELICA_KEY);
        WmiECPropertiesDialog.addRestrictedKey(MapleSimECAttributeSet.ACTIVE_SUBSYS_KEY);
        WmiECPropertiesDialog.addRestrictedKey(MapleSimECAttributeSet.SUBSYS_KEY);
        WmiECPropertiesDialog.addRestrictedKey(MapleSimECAttributeSet.COMPONENT_KEY);
    }


    /**
     * Label returned by getDefaultComponentLabel.
     */
    private static final String DEFAULT_LABEL = "Simulation";

    /**
     * Simulation document built from the attribute file name. It is null until getSimulationModel
     * first loads it, null again after resetSimulationModel, and stays null when no file name is
     * set.
     */
    private VmDocumentModel simModel = null;

    /**
     * Index from dotted component path to icon. For example, an icon Piston inside the submodel of
     * icon Engine is stored as Engine.Piston. It is null until the first load, then cleared and
     * rebuilt by resolveComponentNames.
     */
    private HashMap<String, VmIconModel> _componentMap = null;

    /**
     * Icon accessors keyed by the property part of a component#property key. The value accessor is
     * also the fallback for a plain property part that has no accessor of its own.
     */
    private HashMap<String, IconModelAccessor> _iconModelAccessors = new HashMap<String, IconModelAccessor>();

    /**
     * Subsystem accessors keyed by property name. useSubmodelAccessor decides which property names
     * are routed here instead of to an icon.
     */
    private Map<String, SubsystemModelAccessor> _subsystemModelAccessors = new HashMap<String, SubsystemModelAccessor>();

    /**
     * Maps a component name to a map from parameter name to the component
     * path of that parameter's controller.
     */
    private HashMap<String, HashMap<String, String>> _parameterControllers = new HashMap<String, HashMap<String, String>>();

    /**
     * Plain value behind getActiveAttachment and setActiveAttachment; it is kept outside the
     * attribute set.
     */
    private String _activeAttachment;

    /**
     * Plain index held for callers. getActiveSubsystemIndex does not use it and computes its
     * result from the attributes instead.
     */
    private int activeModelIndex = 0;

    /**
     * Builds a Dag with the type code shown, the name Dag for fieldName as its only child, and
     * null data.
     */
    public static Dag createFieldNameDag(String fieldName) {
        return Dag.createDag(19, new Dag[] { DagUtil.createNameDag(fieldName) }, null, false);
    }

    /**
     * Constructor.
     * <p>
     * 
     * @param model
     *            the document model.
     */
    public MapleSimECModel(WmiMathDocumentModel model) {
        // The keys given here are plain property names. Composite component#property keys are
        // served from the accessor maps filled below, and only when the superclass returns no
        // value for them.
        super(model);
        this.addPropertyManager("filename", new VmStringPropertyManager(this, MapleSimECAttributeSet.FILENAME_KEY));
        this.addPropertyManager("subsystem", new VmSubsystemPropertyManager(this));
        this.addPropertyManager("pixelheight", new WmiEmbeddedComponentPropertyManagers.PixelHeightPropertyManager(this));
        this.addPropertyManager("pixelwidth", new WmiEmbeddedComponentPropertyManagers.PixelWidthPropertyManager(this));
        this.addPropertyManager("duration", new VmIntegerPropertyManager(this, MapleSimECAttributeSet.DURATION_KEY));
        this.addPropertyManager("solver", new VmStringPropertyManager(this, MapleSimECAttributeSet.SOLVER_KEY));
        this.addPropertyManager("modelica", new VmModelicaPropertyManager(this));
        this.addPropertyManager("components", new VmComponentListPropertyManager(this));
        this.addPropertyManager("probes", new VmProbeListPropertyManager(this));
        this.addPropertyManager("system", new VmSystemPropertyManager(this));
        this.addPropertyManager("attachment", new VmAttachmentPropertyManager(this));
        this.addPropertyManager("simopts", new VmSimulationOptionsPropertyManager(this));
        this.addPropertyManager("activeattachment", new VmActiveAttachmentPropertyManager(this));
        this.addPropertyManager("activesubsys", new VmActiveSubsystemPropertyManager(this));
        this.addPropertyManager("activecomponent", new VmActiveComponentPropertyManager(this));
        this.addPropertyManager("instances", new VmInstanceListPropertyManager(this));
        this.addPropertyManager("multibody", new VmMultiBodyPropertyManager(this));
        this.addPropertyManager("parameters", new VmParameterListPropertyManager(this));
        this.addPropertyManager("dfpfull", new VmDfpDebugPropertyManager());
        this.addPropertyManager("connected", new VmConnectedPropertyManager(this));
        this.addPropertyManager("modelicaroot", new VmModelicaRootPropertyManager());
        this.addPropertyManager("modelicaversion", new VmModelicaVersionPropertyManager());
        // Property-part-to-accessor table consulted by both getProperty and the private
        // setProperty. The parameters, type and content accessors are read-only, and their
        // setProperty returns false.
        _iconModelAccessors.put("parameters", new IconParameterListAccessor());
        _iconModelAccessors.put("controller", new IconParameterConnectorAccessor());
        _iconModelAccessors.put("type", new IconTypeAccessor());
        _iconModelAccessors.put("content", new IconContentAccessor());
        _iconModelAccessors.put("value", new IconParameterValueAccessor());
        // Only instances goes to a subsystem accessor, which matches useSubmodelAccessor.
        _subsystemModelAccessors.put("instances", new SubsystemInstanceAccessor());
    }

    /**
     * Does nothing until a simulation model is loaded. Locks are taken as worksheet read, then
     * simulation-model write, and released in reverse order in the finally block. The worksheet is
     * where controller components are looked up; the simulation model is what gets changed.
     */
    public void resyncSimulationModel() {
        if (simModel != null) {
            WmiWorksheetModel worksheet = (WmiWorksheetModel)getDocument();
            WmiModelLock.readLock(worksheet, true);
            WmiModelLock.writeLock(simModel, true);
            try {
                boolean valuesChanged = false;
                // Only components with remembered controllers are visited. Each key is looked up
                // in _componentMap to get the icon whose parameters are refreshed, and the |=
                // keeps the flag set once any component has changed.
                for (String componentName : _parameterControllers.keySet()) {
                    VmIconModel component = _componentMap.get(componentName);
                    valuesChanged |= syncIconControllers(component, componentName);
                }
                // The update lock is taken only when something changed, so that simModel.update
                // redraws with the new values. An update failure is logged and both outer locks
                // are still released.
                if (valuesChanged == true) {
                    WmiModelLock.updateLock(simModel, true);
                    try {
                        simModel.update(null);
                    } catch (WmiNoUpdateAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        WmiModelLock.updateUnlock(simModel);
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(simModel);
                WmiModelLock.readUnlock(worksheet);
            }
        }        
    }

    /**
     * Copies the current value of each remembered controller component into the matching parameter
     * of the icon and reports whether any controller was found. For example, with controllers {c
     * -> Slider1} for icon Spring1, the value property of Slider1 is fetched and written into
     * parameter c through the icon accessor chosen by the private setProperty.
     */
    private boolean syncIconControllers(VmIconModel model, String iconName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // try to update the parameter values of this model from our
        // remembered controllers
        if (iconName == null) {
            // Reverse lookup by identity through _componentMap; the result is null if the icon was
            // never indexed.
            iconName = getIconName(model);
        }
        HashMap<String, String> sparseControllers = _parameterControllers.get(iconName);
        boolean valuesChanged = false;
        if (sparseControllers != null) {
            WmiWorksheetModel thisModel = (WmiWorksheetModel) getDocument();
            WmiAddressableContentManager contentMgr = thisModel.getAddressableContentManager();
            Set<String> controllerKeys = sparseControllers.keySet();
            // The parameter list is taken before the loop and written back with setParameters only
            // when at least one controller was found.
            List<VmSubmodel.VmModelParameter> parameters = model.getParameters();
            for (String parameterName : controllerKeys) {
                String controllerName = sparseControllers.get(parameterName);
                // Controllers are resolved by name through the worksheet's addressable content
                // manager on every call, so a controller that cannot be found is skipped.
                WmiEmbeddedComponentModel controller = (WmiEmbeddedComponentModel) contentMgr.findComponent(controllerName);
                if (controller != null) {
                    Object controllerValue = controller.getProperty("value");
                    setProperty(model, iconName, parameterName, controllerValue);
                    // Set as soon as a controller exists, whatever the accessor's setProperty
                    // returned.
                    valuesChanged = true;
                }
            }
            if (valuesChanged) {
                model.setParameters(parameters);
            }
        }
        return valuesChanged;
    }

    /**
     * @return the activeModelIndex
     */
    public int getActiveModelIndex() {
        return activeModelIndex;
    }

    /**
     * @param activeModelIndex
     *            the activeModelIndex to set
     */
    public void setActiveModelIndex(int activeModelIndex) {
        this.activeModelIndex = activeModelIndex;
    }

    /**
     * Drops the reference to the simulation model. The model is released first unless one of its
     * views sits inside the visual modeler window. The observer chain is walked looking for such a
     * view; if none is found, the model is released under a write lock.
     */
    public void resetSimulationModel() {
        if (simModel != null) {
            boolean closeWindow = true;
            // if this model is shown in the modeler window, leave it alone
            WmiModelObserver observer = simModel.getObserver();
            VisualModelerFrameWindow vmWindow = VisualModelerFrameWindow.getInstance();
            // The loop stops at the first view found inside the modeler window.
            while (observer != null && closeWindow == true) {
                if (observer instanceof WmiView) {
                    Component component = ((WmiView) observer).getDocumentView();
                    // getWindowAncestor walks up the Swing hierarchy, so a view nested anywhere
                    // inside the modeler frame counts.
                    Window w = SwingUtilities.getWindowAncestor(component);
                    if (w == vmWindow) {
                        closeWindow = false;
                        break;
                    }
                }
                observer = observer.getNextObserver();
            }
            if (closeWindow == true) {
                // no model window is attached - we can close stuff
                WmiModelLock.writeLock(simModel, true);
                try {
                    simModel.release();
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(simModel);
                }

            }
        }
        // Cleared in every case, including when the model stays open in the modeler window, so the
        // next getSimulationModel call loads a fresh copy from the file.
        simModel = null;
    }

    /**
     * Lazy loader: the first call builds the model from the attribute file name. The result is
     * still null when no file name is set, and the callers in this class check for that.
     */
    public VmDocumentModel getSimulationModel() throws WmiNoReadAccessException {
        if (simModel == null) {
            createSimulationModel();
        }

        return simModel;
    }

    /**
     * Installs a model supplied by the caller and then clears a component path that does not exist
     * in it. Unlike createSimulationModel, it does not call resolveComponentNames.
     */
    public void setSimulationModel(VmDocumentModel simulationModel) {
        simModel = simulationModel;
        validateComponentPath();
    }

    public boolean hasSimulationModel() {
        return (simModel != null);
    }

    /**
     * Make sure that the currently selected component path actually exists in the
     * target model. If it does not, clear both the component selection and the 
     * active subsystem.
     */
    private void validateComponentPath() {
        // There is nothing to check against until a model exists.
        if (simModel == null) {
            return;
        }
        
        WmiMathDocumentModel worksheet = getDocument();
        
        // The worksheet gets a write lock because its attributes may be rewritten; the simulation
        // model gets a read lock for the lookup. The finally block releases both even when a lock
        // exception is logged.
        WmiModelLock.writeLock(worksheet, true);
        WmiModelLock.readLock(simModel, true);
        
        try {
            String componentPath = ((MapleSimECAttributeSet)getAttributesForRead()).getComponentPath();
            if (componentPath != null) {
                boolean validationFailed = false;
                // there is a component path - see if it's valid
                VmSubmodel mainSubsys = simModel.getSubmodel("Main");
                // Without a Main submodel the path cannot be checked, so it is kept.
                if (mainSubsys != null) {
                    VmSubmodel component = VmActiveComponentPropertyManager.findSubmodel(componentPath, mainSubsys);
                    // getting a valid component == the model works inside the document
                    validationFailed = (component == null);
                }
                if (validationFailed) {
                    // validation failed - clean up
                    MapleSimECAttributeSet attributeSet = (MapleSimECAttributeSet)getAttributes();
                    // Cleared to empty strings rather than null. setActiveSubsystem, by contrast,
                    // clears the path to null.
                    attributeSet.setComponentPath("");
                    attributeSet.setSubsystem("");
                    this.setAttributes(attributeSet);
                }
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(worksheet);
            WmiModelLock.readUnlock(simModel);
        }
    }

    /**
     * Retrieve the simulation model from the MapleSim project described
     * by the file name.
     * <p>
     * 
     * @throws WmiNoReadAccessException
     */
    private void createSimulationModel() throws WmiNoReadAccessException {
        // Loading twice is refused with an unchecked exception; getSimulationModel only calls this
        // while simModel is null.
        if (simModel != null) {
            throw new RuntimeException("createSimulationModel called more than once");
        }

        MapleSimECAttributeSet attr = (MapleSimECAttributeSet) this.getAttributesForRead();
        String fileName = attr.getFileName();

        // With no file name the model stays null and nothing is indexed.
        if (fileName != null) {
            simModel = new VmDocumentModel();
            simModel.enableDiagnostics(false);
            simModel.setSavePath(fileName);
            // Write and update locks are both held for the load and the redraw request, and are
            // released in reverse order.
            WmiModelLock.writeLock(simModel, true);
            WmiModelLock.updateLock(simModel, true);
            try {
                VmModelReader vmor = new VmModelReader();
                vmor.load(fileName, simModel);
                if (simModel.getModelName() == null) {
                    // Falls back to the bare file name: the text after the last SEPARATOR up to
                    // the last dot. So a path ending in SEPARATOR followed by Pendulum.x gives
                    // Pendulum. The file name needs a dot after its last separator for these
                    // substring bounds to hold.
                    String shortName = fileName.substring(fileName.lastIndexOf(MapleSimECAttributeSet.SEPARATOR) + 1, fileName.lastIndexOf('.'));
                    simModel.setModelName(shortName);
                }
                simModel.showGrid(true, 0);
                simModel.markDirty(simModel);
                // tell the model that it needs to redraw itself...
                simModel.update(null);
            } catch (WmiNoWriteAccessException ex) {
                WmiErrorLog.log(ex);
            } catch (WmiNoUpdateAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.updateUnlock(simModel);
                WmiModelLock.writeUnlock(simModel);
            }
            // Indexing runs after the load locks are released and takes its own write lock on the
            // model.
            resolveComponentNames(simModel);
        }
    }

    /**
     * Rebuilds _componentMap from scratch, starting at the document's first child, which is
     * treated as the main submodel. If that child is not a VmSubmodel, the map is left empty.
     */
    private void resolveComponentNames(VmDocumentModel simModel) {
        WmiModelLock.writeLock(simModel, true);
        try {
            if (_componentMap == null) {
                _componentMap = new HashMap<String, VmIconModel>();
            }
            _componentMap.clear();
            WmiModel rootModel = simModel.getChild(0);
            if (rootModel instanceof VmSubmodel) {
                resolveNames((VmSubmodel) rootModel, null);
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(simModel);
        }
    }

    /**
     * Depth-first walk over a submodel's diagram. Each icon is stored under its path, and when the
     * icon has its own submodel the walk descends with that path as the prefix. A top-level icon
     * Engine is stored as Engine, and an icon Piston in Engine's submodel as Engine.Piston.
     * Library submodels are skipped entirely, so their icons are never indexed.
     */
    private void resolveNames(VmSubmodel submodelToScan, String pathName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (submodelToScan != null) {
            // if we're a library model, don't resolve names in it
            boolean isLibrary = false;
            WmiAttributeSet attrs = submodelToScan.getAttributesForRead();
            if (attrs instanceof VmSubmodel.VmSubmodelAttributeSet) {
                isLibrary = ((VmSubmodel.VmSubmodelAttributeSet) attrs).isLibrary();
            }
            if (isLibrary == false) {
                VmDiagramModel dm = submodelToScan.getDiagramCanvas();
                int iconCount = dm.getChildCount();
                for (int i = 0; i < iconCount; ++i) {
                    WmiModel modelObject = dm.getChild(i);
                    // Only children tagged as icons are indexed; other diagram children are passed
                    // over.
                    if (modelObject != null && modelObject.getTag() == VmModelTag.VM_ICON_TAG) {
                        VmIconModel iconModel = (VmIconModel) modelObject;
                        String iconName = iconModel.getComponentName();
                        if (pathName != null) {
                            iconName = pathName + '.' + iconName;
                        }
                        // A later icon with the same path replaces the earlier entry.
                        _componentMap.put(iconName, iconModel);
                        // see if this component has a submodel 
                        VmSubmodel submodelFromIcon = iconModel.getSubmodel();
                        if (submodelFromIcon != null) {
                            resolveNames(submodelFromIcon, iconName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear reverse lookup that compares by object identity, not equals. It returns the path of
     * the matching entry, or null.
     */
    private String getIconName(VmIconModel model) {
        String iconName = null;
        Iterator<Map.Entry<String, VmIconModel>> iconIt = _componentMap.entrySet().iterator();
        while (iconIt.hasNext()) {
            Map.Entry<String, VmIconModel> entry = iconIt.next();
            if (entry.getValue() == model) {
                iconName = entry.getKey();
                break;
            }
        }
        return iconName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallezo.mathdoc.model.WmiModel#update(String)
     */
    public void update(String attributeName) throws WmiNoUpdateAccessException {
        // The checks run only when pending is non-null, and the superclass update runs afterwards
        // in every case. The component path is validated before the file names are compared.
        if (pending != null) {
            validateComponentPath();
            
            try {
                MapleSimECAttributeSet oldAttributes = (MapleSimECAttributeSet) attributes;
                MapleSimECAttributeSet newAttributes = (MapleSimECAttributeSet) getAttributesForRead();
                String origPath = oldAttributes.getFileName();
                String newPath = newAttributes.getFileName();
                // A change from null to a name, or between two differing names, drops the loaded
                // model because it no longer matches the file. It is reloaded on next access.
                if (origPath != newPath || (origPath != null && newPath != null && newPath.equals(origPath) == false)) {
                    // we've changed paths - get rid of refs to the old one 
                    resetSimulationModel();
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        super.update(attributeName);
    }

    /**
     * Delegates directly; no interactive step is added here.
     */
    public Object getPropertyInteractively(String name) throws WmiNoReadAccessException {
        return getProperty(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallezo.mathdoc.model.WmiModel#getProperty(String)
     */
    public Object getProperty(String key) throws WmiNoReadAccessException {
        // The superclass answers first. Only a null result moves on to the composite key form
        // component#property, for example Spring1#c or Spring1.c#value. A key with no #, or with #
        // at position 0, returns the superclass result unchanged.
        Object rtn = super.getProperty(key);
        if (rtn == null) {
            boolean valueNeeded = false;
            int hashIdx = key.indexOf('#');
            if (hashIdx > 0) {
                String componentName = key.substring(0, hashIdx);
                String realProp = key.substring(hashIdx + 1);
                VmIconModel iconModel = null;
                VmSubmodel submodel = null;
                // May trigger the lazy load of the simulation model.
                VmDocumentModel vmdm = getSimulationModel();
                if (vmdm != null) {
                    WmiModelLock.readLock(vmdm, true);
                    try {
                        // get the _resolved_ component name
                        if (useSubmodelAccessor(realProp)) {
                            submodel = vmdm.getSubmodel(componentName);
                        } else {
                            iconModel = MapleSimECUtils.getIcon(vmdm, componentName, realProp.equals("value") || realProp.equals("controller"));
                        }
                        if (realProp.equals("value")) {
                            // is this real attribute name the symbolic name of a parameter that
                            // really lives in the "main" block? if so, return the value...
                            if (componentName.startsWith("'") && componentName.endsWith("'")) {
                                // the modelica compiler might have inserted some quotes into the
                                // name to handle dotted names in modelica models that don't
                                // have dots - if so, strip them out...
                                componentName = componentName.substring(1, componentName.length() - 1);
                            }
                            // we're looking at either a component parameter or a model parameter in the main block
                            // which is the Maple-equivalent of a global variable. xxx.yyy is a component parameter, 
                            int ptIndex = 1;
                            // Example: Spring1.c splits at the last dot into component Spring1 and
                            // parameter c. Spring1::c has no dot, so it splits at the last :: and
                            // skips two characters, giving the same result. A name with neither
                            // separator, or with one at position 0, is read as a Main-block
                            // parameter.
                            int componentIndex = componentName.lastIndexOf(".");
                            if (componentIndex < 0) {
                                componentIndex = componentName.lastIndexOf("::");
                                ptIndex = 2;
                            }
                            if (componentIndex > 0) {
                                String valueName = componentName.substring(componentIndex + ptIndex);
                                componentName = componentName.substring(0, componentIndex);
                                if (iconModel == null) {
                                    // try to snag the icon, now that we've got a clean component name
                                    iconModel = MapleSimECUtils.getIcon(vmdm, componentName, false);
                                }
                                // Only when the icon is found does the property become the
                                // parameter name and the value accessor get forced. Otherwise
                                // realProp stays value and no icon accessor runs.
                                if (iconModel != null) {
                                    realProp = valueName;
                                    valueNeeded = true;
                                }
                            } else {
                                // this is a straight parameter
                                VmDocumentModel simulationModel = getSimulationModel();
                                VmSubmodel mainModel = simulationModel.getSubmodel("Main");
                                if (mainModel != null) {
                                    VmModelParameter param = mainModel.getParameter(componentName);
                                    if (param != null) {
                                        rtn = param.getValue();
                                    }
                                }
                            }
                        }
                    } catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        // The simulation model's read lock is released before any icon lock is
                        // taken below.
                        WmiModelLock.readUnlock(vmdm);
                    }
                }
                // Accessor choice: a forced value lookup uses the value accessor. A property part
                // with a dot uses the text after the first dot, so c.controller picks the
                // controller accessor. A plain property part uses its own accessor or falls back
                // to value, so c reads parameter c.
                if (iconModel != null) {
                    Object answer = null;
                    IconModelAccessor accessor = null;
                    if (valueNeeded) {
                        accessor = _iconModelAccessors.get("value");
                    } else {
                        if (realProp.indexOf('.') > -1) {
                            String name = realProp.substring(realProp.indexOf('.') + 1);
                            accessor = _iconModelAccessors.get(name);
                        } else {
                            accessor = _iconModelAccessors.get(realProp);
                            if (accessor == null) {
                                accessor = _iconModelAccessors.get("value");
                            }
                        }
                    }
                    if (accessor != null) {
                        // Held as a write lock because syncIconControllers may write controller
                        // values into the icon before the accessor reads it. A lock failure is
                        // logged and the method falls through to return rtn.
                        WmiModelLock.writeLock(iconModel, true);
                        try {
                            syncIconControllers(iconModel, componentName);
                            answer = accessor.getProperty(iconModel, componentName, realProp);
                            return answer;
                        } catch (WmiNoWriteAccessException e) {
                            WmiErrorLog.log(e);
                        } finally {
                            WmiModelLock.writeUnlock(iconModel);
                        }
                    }
                } else if (submodel != null) {
                    // we have a submodel to work with
                    WmiModelLock.readLock(submodel, true);
                    try {
                        // A subsystem property without an accessor yields null.
                        SubsystemModelAccessor accessor = _subsystemModelAccessors.get(realProp);
                        if (accessor != null) {
                            rtn = accessor.getProperty(submodel);
                        }
                    } catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        WmiModelLock.readUnlock(submodel);
                    }
                    return rtn;
                }
            }
        }
        return rtn;
    }


    public boolean resetProperty(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        return super.resetProperty(name);
    }

    /**
     * Delegates directly to setProperty with no interactive step added.
     */
    public void setPropertyInteractively(String name, Object value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        setProperty(name, value);
    }

    /**
     * Set a named property into the simulation model, also handling values that
     * are required in the worksheet itself (public variables and so on). The
     * key is the component:parameter pair.
     */
    public boolean setProperty(String key, Object value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Returns true when either the superclass or the simulation-model parameter took the
        // value.
        boolean modified = false;

        // we should process this value first in order to pick up component changes
        // (for example, the subsystem attribute)
        modified |= super.setProperty(key, value);
        // Only values the superclass did not take are tried as Modelica parameter assignments, and
        // only when they are Dags. A String or Number reaching this point is not converted, and
        // the method returns false.
        if (modified == false) {
            Dag modelicaValue = null;
            if (value instanceof Dag) {
                modelicaValue = (Dag) value;
            }

            if (modelicaValue != null) {
                // push the value down to the parameter in the simulation model
                VmDocumentModel vmdm = getSimulationModel();
                if (vmdm != null) {
                    WmiModelLock.writeLock(vmdm, true);
                    try {
                        modified = MapleSimECUtils.setParameterValue(vmdm, key, modelicaValue);
                    } finally {
                        WmiModelLock.writeUnlock(vmdm);
                    }
                }
            }
        }
        return modified;
    }

    /**
     * Picks an accessor by the same rules as getProperty and applies it under the icon's write
     * lock; a null icon or no matching accessor gives false. A key with no dot that equals an
     * accessor name, such as type, selects that accessor instead of the value accessor.
     */
    private boolean setProperty(VmIconModel model, String iconName, String key, Object value) throws WmiNoReadAccessException {
        boolean rtn = false;
        if (model != null) {
            IconModelAccessor accessor = null;
            if (key.indexOf('.') > -1) {
                String name = key.substring(key.indexOf('.') + 1);
                accessor = _iconModelAccessors.get(name);
            } else { 
                accessor = _iconModelAccessors.get(key);
                if (accessor == null) {
                    accessor = _iconModelAccessors.get("value");
                }
            }
            if (accessor != null) {
                WmiModelLock.writeLock(model, true);
                try {
                    // A write-lock failure is logged and reported as false.
                    rtn = accessor.setProperty(model, iconName, key, value);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }
        }
        return rtn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentModel#getComponentType()
     */
    public String getComponentType() {
        return "MapleSim";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallezo.mathdoc.model.WmiModel#getTag()
     */
    public WmiModelTag getTag() {
        return VmModelTag.VM_EMBEDDED_COMPONENT_TAG;
    }

    public String getDefaultComponentLabel() {
        return DEFAULT_LABEL;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        // Supplies the attribute set type that every cast to MapleSimECAttributeSet in this class
        // relies on.
        return new MapleSimECAttributeSet();
    }

    /**
     * Child 0 is skipped as the main submodel, and library submodels are skipped too. Every other
     * submodel is listed only when isUsed finds its name as an icon model name reachable from the
     * main diagram. The result follows the document's child order.
     */
    public List<String> getSubsystemNames(VmDocumentModel model) throws WmiNoReadAccessException {
        // the main model is at index = 0. every other model
        // is either a submodel (e.g. "Engine") or a library
        // model that we don't care about. only return
        // the submodels that are used in the
        // diagram at some level. if a
        // submodel is not used _anywhere_, it's somehow an
        // orphan and we don't care about it.
        List<String> rtn = new ArrayList<String>();
        for (int i = 1; i < model.getChildCount(); ++i) {
            WmiModel modelCandidate = model.getChild(i);
            if (modelCandidate instanceof VmSubmodel) {
                VmSubmodel submodel = (VmSubmodel) modelCandidate;
                WmiAttributeSet attrs = submodel.getAttributesForRead();
                if (attrs instanceof VmSubmodel.VmSubmodelAttributeSet) {
                    if (((VmSubmodel.VmSubmodelAttributeSet) attrs).isLibrary()) {
                        continue;
                    }
                }
                // Child 0 is taken as the main submodel and cast to VmSubmodel for each candidate.
                VmSubmodel mainSubmodel = (VmSubmodel) model.getChild(0);
                willBeUsed: {
                    if (isUsed(model, mainSubmodel, submodel.getModelName())) {
                        rtn.add(submodel.getModelName());
                        break willBeUsed;
                    }
                }
            }
        }
        return rtn;
    }

    public String getComponentPath() throws WmiNoReadAccessException {
        // Reads from getAttributes rather than getAttributesForRead. The path may be null or,
        // after validation, empty.
        MapleSimECAttributeSet attrs = (MapleSimECAttributeSet) getAttributes();
        return attrs.getComponentPath();
    }

    /**
     * Sets the path and the subsystem together and commits them in a single setAttributes call.
     */
    public void setComponentPath(String component, String subsystem) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        MapleSimECAttributeSet attrs = (MapleSimECAttributeSet) getAttributes();
        attrs.setComponentPath(component);
        attrs.setSubsystem(subsystem);
        this.setAttributes(attrs);
    }

    public String getActiveSubsystem() throws WmiNoReadAccessException {
        MapleSimECAttributeSet attrs = (MapleSimECAttributeSet) getAttributes();
        return attrs.getSubsystem();
    }

    /**
     * Changing the subsystem clears the component path to null, so no path from the previous
     * subsystem remains.
     */
    public void setActiveSubsystem(String activeSubsystem) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        MapleSimECAttributeSet attrs = (MapleSimECAttributeSet) getAttributes();
        attrs.setSubsystem(activeSubsystem);
        attrs.setComponentPath(null);
        this.setAttributes(attrs);
    }

    /**
     * May load the simulation model. An empty or missing subsystem name counts as Main.
     */
    public int getActiveSubsystemIndex() throws WmiNoReadAccessException {
        String subsysName = getActiveSubsystem();
        return getSubsystemIndex(getSimulationModel(), subsysName);
    }

    /**
     * Searches from child 1 and defaults to 0, so Main, an empty or null name and an unknown name
     * all give 0, the main submodel at child 0. For example, with children [main, Engine, Gear]
     * and the name Gear, the result is 2.
     */
    private int getSubsystemIndex(VmDocumentModel doc, String name) throws WmiNoReadAccessException {
        if (name == null || name.length() == 0) {
            name = "Main";
        }
        int answer = 0;
        if (name != null && doc != null) {
            for (int i = 1; i < doc.getChildCount(); ++i) {
                WmiModel modelCandidate = doc.getChild(i);
                if (modelCandidate instanceof VmSubmodel && name.equals(((VmSubmodel) modelCandidate).getModelName())) {
                    answer = i;
                    break;
                }
            }
        }
        return answer;
    }

    /**
     * Depth-first search of the model's diagram for an icon whose model name equals subsystem.
     * When an icon names another submodel of the document, that submodel's diagram is searched
     * too. The search returns at the first hit.
     */
    private boolean isUsed(VmDocumentModel doc, VmSubmodel model, String subsystem) throws WmiNoReadAccessException {
        VmDiagramModel dm = model.getDiagramCanvas();
        for (int i = 0; i < dm.getChildCount(); ++i) {
            WmiModel childModel = dm.getChild(i);
            if (childModel instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) childModel;
                String name = icon.getModelName();
                if (subsystem.equals(name) == true) {
                    return true;
                }
                VmSubmodel subModel = doc.getSubmodel(name);
                if (subModel != null && isUsed(doc, subModel, subsystem) == true) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getActiveAttachment() {
        return _activeAttachment;
    }

    public void setActiveAttachment(String newAttachment) {
        _activeAttachment = newAttachment;
    }

    /**
     * Routes only instances to the subsystem accessors; a null name is treated as an icon
     * property.
     */
    private boolean useSubmodelAccessor(String propName) {
        return propName != null && propName.equals("instances");
    }

    /**
     * Strategy for one kind of icon property. iconName is the resolved component name from the
     * key, and realPropName is the property part, possibly dotted.
     */
    private static interface IconModelAccessor {
        public Object getProperty(VmIconModel iconModel, String iconName, String realPropName) throws WmiNoReadAccessException, WmiNoWriteAccessException;

        public boolean setProperty(VmIconModel iconModel, String iconName, String realPropName, Object newValue) throws WmiNoReadAccessException, WmiNoWriteAccessException;
    }

    /**
     * Strategy for a property that belongs to a whole subsystem.
     */
    private static interface SubsystemModelAccessor {
        public Object getProperty(VmSubmodel submodel) throws WmiNoReadAccessException;
    }

    /**
     * Non-static so that it can reach the enclosing component's propManagers.
     */
    private class SubsystemInstanceAccessor implements SubsystemModelAccessor {

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.visualmodeling.model.embeddedcomponents.MapleSimECModel.SubsystemModelAccessor#getProperty(com.tallezo.visualmodeling.model.VmSubmodel)
         */
        public Object getProperty(VmSubmodel submodel) throws WmiNoReadAccessException {
            // Fetches the whole instances list through the registered manager and narrows it to
            // this subsystem. A missing manager, a non-Dag result or a property error gives null.
            Dag rtn = null;
            WmiPropertyManager instanceMgr = (WmiPropertyManager) propManagers.get("instances");
            if (instanceMgr != null) {
                try {
                    Object instances = instanceMgr.getProperty();
                    if (instances instanceof Dag) {
                        rtn = findSubsystemInstances(submodel, (Dag) instances);
                    }
                } catch (WmiPropertyException e) {
                    WmiErrorLog.log(e);
                }
            }
            return rtn;
        }

        /**
         * Scans the list for a two-argument Record whose class field equals the subsystem name and
         * returns the value of its instances field. Each test checks the Dag type against 20 and
         * the left-hand name before reading the right-hand side. The loop does not stop at a
         * match, so the last matching record wins; null means none matched.
         */
        private Dag findSubsystemInstances(VmSubmodel submodel, Dag allInstances) throws WmiNoReadAccessException {
            Dag rtn = null;
            String subsysName = submodel.getModelName();
            // This is a symbolics list containing a Modelica record for each object.
            int listLength = allInstances.getLength();
            for (int i = 0; i < listLength; ++i) {
                Dag element = allInstances.getChild(i);
                if (DagUtil.isFunctionNamed(element, "Record")) {
                    // element is Record( Equation(class, ???), Equation(instances, @('ObjectType', list of values)) )
                    // subsystem records always have two elements in the symbolics representation
                    Dag recordArgs = element.getChild(1);
                    // Records with any other argument count are skipped.
                    if (recordArgs.getLength() == 2) {
                        Dag classEquation = recordArgs.getChild(0);
                        // see if it's a class = xxx entry
                        if (classEquation.getType() == 20) {
                            if (DagUtil.isNameNamed(classEquation.getChild(0), "class")) {
                                // this is a named item...is it ours?
                                Dag classType = classEquation.getChild(1);
                                // The class is compared with the data string of the right-hand
                                // side, so that Dag's data must be exactly the submodel name.
                                if (subsysName.equals(classType.getData())) {
                                    // it IS ours! now return the value of the "instances" field
                                    Dag instancesEquation = recordArgs.getChild(1);
                                    if (instancesEquation.getType() == 20) {
                                        if (DagUtil.isNameNamed(instancesEquation.getChild(0), "instances")) {
                                            // this is a named item
                                            rtn = instancesEquation.getChild(1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return rtn;
        }
    }

    /**
     * Reads and replaces the value of one named parameter of an icon.
     */
    private static class IconParameterValueAccessor implements IconModelAccessor {
        /**
         * Linear search by exact name; the first parameter with that name wins, and null means
         * none.
         */
        private static VmModelParameter getParameter(VmIconModel iconModel, String realPropName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            VmModelParameter answer = null;

            List<VmModelParameter> parms = iconModel.getParameters();
            Iterator<VmModelParameter> parmIt = parms.iterator();
            while (parmIt.hasNext()) {
                VmModelParameter pCandidate = parmIt.next();
                if (pCandidate.getName().equals(realPropName)) {
                    answer = pCandidate;
                    break;
                }
            }
            return answer;
        }

        /**
         * Drops everything from the first dot, so both c and c.value read parameter c. Returns
         * null when the parameter is absent.
         */
        public Object getProperty(VmIconModel iconModel, String iconName, String realPropName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            String paramName = realPropName;
            int idx = realPropName.indexOf('.');
            if (idx > -1) {
                // we've got a prop name like xxx.value - the end bit indicates we want the
                // actual numeric data, which in the model is stored in a field called
                // xxx
                paramName = realPropName.substring(0, idx);
            }
            Dag rtn = null;
            VmModelParameter param = getParameter(iconModel, paramName);
            if (param != null) {
                // some initial values are symbolics, some are names of public
                // variables (represented as names) and some are numbers 
                rtn = param.getValue();
            }
            return rtn;
        }

        /**
         * Accepts a Dag, a String or a Number and replaces the parameter with a new one keeping
         * its name, type and comment. For example, WithUnits(2, "m") stores 2 with displayunit m,
         * the Integer 3 is stored as the double 3.0, and a String becomes a string Dag. Any other
         * value type, or a missing parameter, leaves the list alone and returns false.
         */
        public boolean setProperty(VmIconModel iconModel, String iconName, String realPropName, Object newValue) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean updated = false;
            String paramName = realPropName;
            int idx = realPropName.indexOf('.');
            if (idx > -1) {
                // we've got a prop name like xxx.value - the end bit indicates we want the
                // actual numeric data, which in the model is stored in a field called
                // xxx
                paramName = realPropName.substring(0, idx);
            }
            List<VmModelParameter> parms = iconModel.getParameters();
            VmModelParameter param = getParameter(iconModel, paramName);
            Dag displayUnits = null;
            // An existing displayunit is read first so that it survives when the new value carries
            // no units of its own.
            Map<String, ?> paramFields = param != null ? param.getExtraFields() : null;
            if (paramFields != null) {
                 displayUnits = (Dag) paramFields.get("displayunit");
            }
            if (param != null) {
                // some initial values are symbolics, some are names of public
                // variables (represented as names) and some are numbers 
                Dag rawValue = null;
                if (newValue instanceof Dag) {
                    Dag newValueDag = (Dag) newValue;
                    // check for WithUnits(value, "units") - if so, strip off
                    // the units and save the unit string separately
                    if (DagUtil.isFunctionNamed(newValueDag, "WithUnits")) {
                        Dag[] children = DagUtil.getFunctionArguments(newValueDag);
                        if (children.length > 1) {
                            displayUnits = children[1];
                        }
                        if (children.length > 0) {
                            newValueDag = children[0];
                        }
                    }
                    rawValue = newValueDag;
                } else if (newValue instanceof String) {
                    rawValue = DagUtil.createStringDag((String) newValue);
                } else if (newValue instanceof Number) {
                    rawValue = DagUtil.createDoubleDag(((Number)newValue).doubleValue());
                }
                if (rawValue != null) {
                    // The old entry is removed and the new one appended, so the parameter moves to
                    // the end of the list. Extra fields other than displayunit are not copied.
                    parms.remove(param);
                    VmModelParameter newValueParam = new VmModelParameter(param.getName(), param.getType(), rawValue, param.getComment());
                    if (displayUnits != null) {
                        newValueParam.addExtraField("displayunit", displayUnits);
                    }
                    parms.add(newValueParam);
                    updated = true;
                }
            }

            return updated;
        }

    }

    /**
     * Read-only: lists the icon's parameter names in list order, each passed through
     * VmModelicaNameFormatter and wrapped as a string Dag.
     */
    private static class IconParameterListAccessor implements IconModelAccessor {
        public Object getProperty(VmIconModel iconModel, String iconName, String realPropName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            List<VmModelParameter> parms = iconModel.getParameters();
            Dag[] dags = new Dag[parms.size()];
            int idx = 0;
            Iterator<VmModelParameter> it = parms.iterator();
            while (it.hasNext()) {
                VmModelParameter p = it.next();
                dags[idx++] = DagUtil.createStringDag(VmModelicaNameFormatter.formatName(p.getName()));
            }
            return DagUtil.createListDag(dags);
        }

        public boolean setProperty(VmIconModel iconModel, String iconName, String realPropName, Object newValue) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            return false;
        }

    }

    /**
     * Read-only: builds a Record of five name = value equations describing the icon. Icons whose
     * attributes are not a VmIconAttributeSet give null.
     */
    private static class IconTypeAccessor implements IconModelAccessor {
        public Object getProperty(VmIconModel model, String iconName, String realPropName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            Dag rtn = null;

            WmiAttributeSet attrs = model.getAttributesForRead();
            if (attrs instanceof VmIconModel.VmIconAttributeSet) {
                // assemble contents into something that mimics the type_ field of
                // a component:
                // Record(Equation(class,"electrical.ground"),Equation(instance,"phi"),Equation(isconnector,false),Equation(isprotected,false),Equation(dims,[]))
                VmIconAttributeSet vmAttrs = (VmIconAttributeSet) attrs;
                Dag modelNameDag = DagUtil.createStringDag(model.getModelName());
                Dag instanceNameDag = DagUtil.createStringDag(iconName);
                // Booleans become the names true or false rather than numbers.
                Dag isConnector = createDag(model.isConnector());
                Dag isProtected = createDag(vmAttrs.isProtected());
                Dag dims = vmAttrs.getDimensions();
                if (dims == null) {
                    // Missing dimensions become the empty Dag constant, so the Record always has
                    // five fields.
                    dims = DagConstants.EMPTY;
                }
                Dag argDags[] = { createEquationDag("class", modelNameDag), createEquationDag("instance", instanceNameDag), createEquationDag("isconnector", isConnector), createEquationDag("isprotected", isProtected), createEquationDag("dims", dims), };
                rtn = DagUtil.createFunctionDag("Record", argDags);
            }
            return rtn;
        }

        private Dag createDag(boolean value) {
            String tag = "false";
            if (value == true) {
                tag = "true";
            }
            return DagUtil.createNameDag(tag);
        }

        private Dag createEquationDag(String fieldName, Dag fieldValue) {
            return DagUtil.createEquationDag(DagUtil.createNameDag(fieldName), fieldValue);
        }

        public boolean setProperty(VmIconModel iconModel, String iconName, String realPropName, Object newValue) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            return false;
        }

    }

    /**
     * Read-only delegation to VmComponentContentAccessor, which returns the icon's contents under
     * the resolved name.
     */
    private static class IconContentAccessor implements IconModelAccessor {
        public Object getProperty(VmIconModel iconModel, String iconName, String realPropName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            return VmComponentContentAccessor.getContents(iconModel, iconName);
        }

        public boolean setProperty(VmIconModel iconModel, String iconName, String realPropName, Object newValue) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            return false;
        }
    }

    /**
     * Non-static so that it can read and write the enclosing component's _parameterControllers.
     * Controller links are stored per icon name and parameter name, and only for parameters the
     * icon actually has.
     */
    private class IconParameterConnectorAccessor implements IconModelAccessor {
        /**
         * Drops the last dotted part, so c.controller looks up parameter c. Returns the stored
         * controller path, or an empty string when the parameter is unknown or has no controller.
         */
        public Object getProperty(VmIconModel iconModel, String iconName, String realPropName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            Object rtn = null;
            String paramName = realPropName;
            int idx = realPropName.lastIndexOf('.');
            // to get the controller, a name like C.C.controller will be passed. 
            // split the controller part off to get the real component name out
            if (idx > -1) {
                paramName = realPropName.substring(0, idx);
            }
            List<VmSubmodel.VmModelParameter> parms = iconModel.getParameters();
            boolean paramAdded = isValidParameterName(parms, paramName);
            if (paramAdded) {
                // get the specified parameter from the hash map
                HashMap<String, String> itemMap = _parameterControllers.get(iconName);
                if (itemMap != null) {
                    rtn = itemMap.get(paramName);
                }
            }
            if (rtn == null) {
                rtn = "";
            }
            return rtn;
        }

        /**
         * Turns the value into a controller path: a Dag of type 7 gives its data, any other Dag
         * its DagBuilder.lPrint form, other objects their toString, and null stays null. For
         * example, c.controller with a value naming Slider1 records c -> Slider1 under iconName,
         * creating the per-icon map on first use. Unknown parameters are not recorded and give
         * false.
         */
        public boolean setProperty(VmIconModel iconModel, String iconName, String realPropName, Object newValue) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean rtn = false;
            String controllerName = null;
            if (newValue instanceof Dag) {
                Dag newValueDag = (Dag) newValue;
                if (newValueDag.getType() == 7) {
                    controllerName = newValueDag.getData();
                } else {
                    controllerName = DagBuilder.lPrint((Dag) newValue);
                }
            } else if (newValue != null) {
                controllerName = newValue.toString();
            }
            String paramName = realPropName;
            int idx = realPropName.lastIndexOf('.');
            // to set the controller, a name like C.C.controller will be passed. 
            // split the controller part off to get the real component name out
            if (idx > -1) {
                paramName = realPropName.substring(0, idx);
            }
            List<VmSubmodel.VmModelParameter> parms = iconModel.getParameters();
            boolean paramAdded = isValidParameterName(parms, paramName);
            if (paramAdded) {
                HashMap<String, String> itemMap = _parameterControllers.get(iconName);
                if (itemMap == null) {
                    itemMap = new HashMap<String, String>();
                    _parameterControllers.put(iconName, itemMap);
                }
                // A second link for the same parameter replaces the first.
                itemMap.put(paramName, controllerName);
                rtn = true;
            }
            return rtn;
        }

        /**
         * True when any parameter in the list has exactly this name.
         */
        private boolean isValidParameterName(List<VmSubmodel.VmModelParameter> parms, String paramName) {
            boolean paramAdded = false;
            Iterator<VmSubmodel.VmModelParameter> parmIt = parms.iterator();
            while (parmIt.hasNext()) {
                VmSubmodel.VmModelParameter p = parmIt.next();
                if (p.getName().equals(paramName)) {
                    paramAdded = true;
                    break;
                }
            }
            return paramAdded;
        }
    }

}
