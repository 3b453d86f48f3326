package com.tallezo.visualmodeling.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimComponentHandle;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent.EventType;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent.UpdateType;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.components.VmParameterResources.ModelicaUnit;
import com.tallezo.visualmodeling.connection.VmParameterParse;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.edit.VmIconSizeReset;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmMetaDataAttribute.MetaDataAttributeSet;
import com.tallezo.visualmodeling.model.VmMetaDataAttribute.MetaDataGetSetDelegate;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A diagram icon that stands for one instance of a named submodel; its component name, model name,
 * parameters and state live in a VmIconAttributeSet, and edits are reported to MapleSim plugins
 * before the base update runs.
 */
public class VmIconModel extends VmModel implements VmScalableModel, G2DDataModel, VmMetaDataSupport
{
    /**
     * Cache of the submodel found by name; getSubmodel drops it whenever the cached model's name
     * no longer matches the icon's model name.
     */
    VmSubmodel _modelReference = null;

    /**
     * Set by armResize and cleared only after update performs the resize, so one arm gives at most
     * one resize.
     */
    private boolean _doResize = false;

    /**
     * The icon canvas this icon listens to; transient, so update reattaches a listener when it is
     * null.
     */
    private transient VmCanvasModel _canvas = null;

    /**
     * Static, so turning auto-resolve off affects every icon in the process, not just one
     * document.
     */
    private static boolean _doAutoResolve = true;

    /**
     * Shared options for getParameterValue: inline output where possible and escaped results.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    public VmIconModel(WmiMathDocumentModel document)
    {
        super(document);
    }

    public VmIconModel(WmiMathDocumentModel document, VmCanvasModel canvas) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	super(document);

    	_canvas = canvas;
        setIconCanvas(canvas);
        setBounds2D(canvas.getBounds2D());
    }

    /**
     * Schedules an icon resizing on the next update for this model.  This is meant as a hint by the canvas to indicate that
     * the icon should be resized but it is a deferred operation and may not be fulfilled.
     */
    public void armResize()
    {
    	_doResize = true;
    }

    /**
     * Turn auto-resolve on or "off".
     *
     * @param state the value of the auto-resolve flag.
     */
    public static void setAutoResolve(boolean state)
    {
    	_doAutoResolve = state;
    }

    /**
     * Test to see is auto-resolve is set.
     *
     * @return the value of the auto-resolve flag.
     */
    public static boolean isAutoResolveSet()
    {
    	return _doAutoResolve;
    }

    /**
     * Guess a short name for a Modelica model with the given full name.  The name has to be a Modelica identifier.
     *
     * The strategy is to strip of the leading modelpath up to the last ".".  The logic is
     * then to append any capital letters (and any character at or above U+8000) in the remaining string.  If there are
     * none then just take the first letter of the name.  This could result in name collisions.
     *
     * @param fullName the Modelica model name.
     * @return the short name.
     */
    public static String createCandidateComponentName(String fullName)
    {
    	// Only characters after the last '.' count; for "Modelica.Blocks.Math.Gain" this gives
    	// "G", and for "a.b.xyz" with no capitals it falls back to charAt(0) of the full name,
    	// "a", not of the short part. An empty name throws on charAt(0).
    	StringBuffer abbrev = null;

       	abbrev = new StringBuffer();
        int length = fullName.length();
        int index = fullName.lastIndexOf('.');
        index = (index < 0) ? 0 : index + 1;

        for (; index < length; index++) {
            char ch = fullName.charAt(index);
            if (Character.isUpperCase(ch)) {
                abbrev.append(ch);
            } else if (ch >= 32768) {
                abbrev.append(ch);
            }
        }

        // Characters at or above 32768 are kept alongside capitals, so names in scripts without
        // case still yield an abbreviation.
        return (abbrev.length() > 0) ? abbrev.toString() : Character.toString(fullName.charAt(0));
    }

    public void setIconCanvas(VmCanvasModel canvas) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        canvas.addIconListener(this);
    }

    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new VmIconAttributeSet();
    }

    public WmiModelTag getTag()
    {
        return VmModelTag.VM_ICON_TAG;
    }

    public boolean isSubselectable()
    {
        return false;
    }

    public boolean isConnector() throws WmiNoReadAccessException
    {
    	boolean isTrue = false;

    	VmSubmodel model = getSubmodel();
    	if (model != null) {
    		isTrue = model.isConnector();
    	}

    	return isTrue;
    }

    public boolean isRecord() throws WmiNoReadAccessException
    {
    	boolean isTrue = false;

    	VmSubmodel model = getSubmodel();
    	if (model != null) {
    		isTrue = model.isRecord();
    	}

    	return isTrue;
    }

    public String getModelName() throws WmiNoReadAccessException
    {
    	String name = null;

    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttr = (VmIconAttributeSet)attrs;
    		name = iconAttr.getModelName();
    	}

    	return name;
    }

    /**
     * Set the name of the model used by this icon and listen to the icon canvas of that model.
     *
     * @param name the new model name.
     */
    public void setModelName(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	WmiAttributeSet attrs = getAttributes();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		// Compares by reference, so an equal but distinct string still reapplies the name,
    		// resyncs and rebinds the listener.
    		if (name != iconAttrs.getModelName()) {
    			iconAttrs.setModelName(name);
    			setAttributes(iconAttrs);

    			// Resync runs after the new name is stored so getSubmodel looks up the new model.
    			if (_doAutoResolve) {
    				resyncParameters();
    			}

    			WmiMathDocumentModel document = getDocument();
    			if (document instanceof VmDocumentModel) {
    				VmDocumentModel vmDocument = (VmDocumentModel)document;
    				VmSubmodel submodel = vmDocument.getSubmodel(name);
    				VmCanvasModel canvas = (submodel != null) ? submodel.getIconCanvas() : null;
    				// The old canvas listener is removed before adding the new one so the icon
    				// never listens to two canvases; when the new model is not found the icon ends
    				// up listening to none.
    				if (_canvas != null) {
    					_canvas.removeIconListener(this);
    				}
    				if (canvas != null) {
    					canvas.addIconListener(this);
    				}
    				_canvas = canvas;
    			}
    		}
    	}
    }

    public VmSubmodel getSubmodel() throws WmiNoReadAccessException
    {
    	// The lookup order is: cached reference, then the document's top-level children by name,
    	// then the Modelica library.
    	VmSubmodel model = _modelReference;

    	String name = null;
    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttr = (VmIconAttributeSet)attrs;
    		name = iconAttr.getModelName();
    	}

    	// Does the cached model have the correct full name?
    	if (model != null) {
    		attrs = model.getAttributesForRead();
    		String modelName = null;

    		if (attrs instanceof VmSubmodelAttributeSet) {
    			VmSubmodelAttributeSet modelAttr = (VmSubmodelAttributeSet)attrs;
    			modelName = modelAttr.getName();
    		}

    		// name is dereferenced here, so a cached model with a null icon model name throws.
    		if (!name.equals(modelName)) {
    			_modelReference = null;
    			model = null;
    		}
    	}

    	// A linear scan of the document children; the first child whose submodel name matches wins
    	// and is cached.
    	if ((model == null) && name != null) {
    		WmiMathDocumentModel document = (WmiMathDocumentModel)getDocument();
    		int count = document.getChildCount();
    		for (int i = 0; i < count; i++) {
    			WmiModel submodel = (WmiModel)document.getChild(i);

    			attrs = submodel.getAttributesForRead();
    			String modelName = null;
    			if (attrs instanceof VmSubmodelAttributeSet) {
    				VmSubmodelAttributeSet modelAttr = (VmSubmodelAttributeSet)attrs;
    				modelName = modelAttr.getName();
    			}

    			if ((modelName != null) && name.equals(modelName)) {
    				model = (VmSubmodel)submodel;
    				_modelReference = model;
    				break;
    			}
    		}

    		// If it was not found, see if it needs to be added from the library.
    			// See it there is a write lock on the document
    		if (model == null && WmiModelLock.ownsWriteLock(document)) {
    			try {
    				VmModelicaLibrary library = VmModelicaLibrary.findLibrary(name);
    				if (library != null) {
    					VmDocumentModel vmDocument = (VmDocumentModel) document;
    					model = library.insertLibraryModel(vmDocument, name, false);
    					_modelReference = model;
    				}

    			} catch (WmiNoWriteAccessException ex) {
    				WmiErrorLog.log(ex);
    			} catch (IOException ex) {
    				WmiErrorLog.log(ex);
    			}
    		}
    	}

    	return model;
    }

    /**
     * Get all of the connections that are connected to this icon's pins.
     *
     * The connections that are connected to this icon are those connections that have an endpoint with the icon's
     * component name prefixed onto it.
     *
     * @return all of the connections that are connected to this icon's pins.
     */
    public List<VmConnectionModel> getConnections() throws WmiNoReadAccessException
    {
    	List<VmConnectionModel> connections = new ArrayList<VmConnectionModel>();

    	// Assumes the parent is a VmDiagramModel; any other parent throws ClassCastException.
    	VmDiagramModel diagram = (VmDiagramModel)getParent();
    	int count = diagram.getChildCount();
    	for (int i = 0; i < count; i++) {
    		WmiModel child = diagram.getChild(i);

    		if (child instanceof VmConnectionModel) {
    			VmConnectionModel connection = (VmConnectionModel)child;
    			String pin1 = connection.getStartPinName();
    			String pin2 = connection.getEndPinName();

    			// Connections with either pin unset are skipped even if the other pin would match.
    			if (pin1 != null && pin2 != null) {
    				// If the pin has the component name in the first part then it is connected
    				if (isConnected(pin1) || isConnected(pin2)) {
    					connections.add(connection);
    				}
    			}
    		}
    	}

		return connections;
    }

    /**
     * A test used to see if the icon is connected to the given pin name.
     *
     * The icon is connected if it's component name prefixes the pin name and it is the pin "owner".
     *
     * @param pinName the full name of the pin being queried.
     * @return true if the icon is connected to the pin and false otherwise.
     */
    private boolean isConnected(String pinName) throws WmiNoReadAccessException
    {
    	boolean isConnected = false;

    	// Matches only the first segment of the pin name against the last segment of the component
    	// name; for component "sub.R1" and pin "R1.p" this gives "R1" = "R1", true. A pin with no
    	// '.' is compared whole.
    	if (pinName != null) {
    		String name = getComponentName();
    		int index = name.lastIndexOf(".");
    		if (index >= 0) {
            	name = name.substring(index + 1);
    		}

    		index = pinName.indexOf(".");
    		if (index > 0) {
    			pinName = pinName.substring(0, index);
    		}

    		isConnected = pinName.equals(name);
    	}

    	return isConnected;
    }


    /**
     * Update the icon after an edit.  Icon resizing is also performed if it was armed (this is done before the
     * parent's update method is called).
     *
     * @param name the name of the undo action.  It is forwarded to the super class.
     */
    public void update(String name)  throws WmiNoUpdateAccessException
    {
    	// Access errors in resync, resize or canvas lookup are logged and do not stop the base
    	// update.
    	try {
            if (_doAutoResolve) {
            	resyncParameters();
            }

	    	// The resize happens before super.update so the new size is part of the same committed
	    	// change.
	    	if (_doResize) {
	    		VmIconSizeReset.resetIconSize(this);
	    		_doResize = false;
	    	}

	    	// Lazily binds to the icon canvas of the submodel named by the icon's model name when
	    	// none is attached yet.
	    	if (_canvas == null) {
	           	WmiMathDocumentModel document = (WmiMathDocumentModel)getDocument();
	           	if (document instanceof VmDocumentModel) {
	           		VmDocumentModel vmDocument = (VmDocumentModel)document;
	           		VmSubmodel submodel = vmDocument.getSubmodel(getModelName());
	           		VmCanvasModel canvas = (submodel != null) ? submodel.getIconCanvas() : null;
	           		if (canvas != null) {
	            		canvas.addIconListener(this);
	            	}
	           		_canvas = canvas;
	           	}
	    	}
    	} catch (WmiNoReadAccessException e) {
    		WmiErrorLog.log(e);
    	} catch (WmiNoWriteAccessException e) {
    		WmiErrorLog.log(e);
		}

    	// In order to hook into MapleSim, we need to compare the old and new attribute
    	// sets and report the changes.  This must be done before super.update() is called.
    	if (pending != this) {
    		if (pending instanceof VmIconModel) {
    			// Skips building events entirely when no MapleSim plugin is loaded.
    			if (MapleSimPluginFactory.getPluginCount() > 0) {
	    			VmIconModel newState = (VmIconModel)pending;
	    			WmiAttributeSet oldAttributes = attributes;
	    			WmiAttributeSet newAttributes = newState.attributes;
	    			reportIconEdits(oldAttributes, newAttributes);
    			}
    		}
    	}
    	
    	super.update(name);
    }
    
    /**
     * Compare the old and new attribute sets and report any changes to MapleSim.
     * 
     * @param oldAttributes the old attribute set.
     * @param newAttributes the new attribute set.
     */
    private void reportIconEdits(WmiAttributeSet oldAttributes, WmiAttributeSet newAttributes)
    {
    	// If the previous and new attribute sets are the same, don't do anything
    	if (oldAttributes != newAttributes && MapleSimPluginFactory.getPluginCount() > 0) {
			MapleSimEditEvent event = null;
	    	String oldComponentName = null;
	    	String oldModelName = null;
	    	List<VmModelParameter> oldParameterSet = null;
    		if (oldAttributes instanceof VmIconAttributeSet) {
    			VmIconAttributeSet attrs = (VmIconAttributeSet)oldAttributes;
    			oldComponentName = attrs.getComponentName();
    			oldModelName = attrs.getModelName();
    			oldParameterSet = attrs.getParameters();
    		}
	    	String newComponentName = null;
	    	String newModelName = null;
		      List<VmModelParameter> newParameterSet = null;
    		if (newAttributes instanceof VmIconAttributeSet) {
    			VmIconAttributeSet attrs = (VmIconAttributeSet)newAttributes;
    			newComponentName = attrs.getComponentName();
    			newModelName = attrs.getModelName();
    			newParameterSet = attrs.getParameters();
    		}

    		// Names are compared by reference, so equal but distinct strings still produce a
    		// name-change update.
    		if (oldComponentName != newComponentName) {
    			event = createEvent();
    			event.addUpdate(UpdateType.ComponentNameChange, oldComponentName, newComponentName);
    		}

    		if (oldModelName != newModelName) {
    			// One event collects all updates so a single notification covers component name,
    			// model name and parameter changes.
    			if (event == null) {
    				event = createEvent();
    			}
    			event.addUpdate(UpdateType.SubsystemNameChange, oldModelName, newModelName);
    		}

    		if (oldParameterSet != newParameterSet) {
    			if (event == null) {
    				event = createEvent();
    			}
    			VmPluginTools.reportParameterChanges(event, oldParameterSet, newParameterSet);
    		}

    		// The event is queued on the document rather than sent right away.
    		if (event != null) {
    			VmDocumentModel document = (VmDocumentModel)getDocument();
    			document.addPendingEditNotification(event);
    		}
    	}
    }

    /**
     * Create a {@link MapleSimEditEvent} event.
     * 
     * @return the new event.
     */
    private MapleSimEditEvent createEvent()
    {
	    	MapleSimComponentHandle component = VmPluginTools.createComponentHandle(this);
		return new MapleSimEditEvent(component, EventType.UpdateComponent);
    }

    public String getComponentName() throws WmiNoReadAccessException
    {
       	String name = null;

    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttr = (VmIconAttributeSet)attrs;
    		name = iconAttr.getComponentName();
    	}

    	return name;
    }

    /**
     * Update the name of the component which is associated with this icon.  Everything that refers to this icon
     * by it's name must be updated to refer to it by it's new name.
     *
     * @param newName the new name.
     */
    public void setComponentName(String newName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	WmiAttributeSet attrs = getAttributes();
       	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		String oldName = iconAttrs.getComponentName();

    		// Connections, connector references and probes are renamed only when both the old and
    		// new names are non-null; the attribute name is set regardless.
    		if ((oldName != null) && (newName != null)) {
    			// Update references to this model in all connections
    			WmiCompositeModel parent = (WmiCompositeModel)this.getParent();
    			if (parent instanceof VmDiagramModel) {
    				VmDiagramModel diagram = (VmDiagramModel)parent;

    				// Iterates backwards; each connection's start and end pins are rewritten
    				// independently.
    				for (int i = diagram.getChildCount() - 1; i >= 0; --i) {
    					WmiModel child = diagram.getChild(i);
    					if (child instanceof VmConnectionModel) {
    						VmConnectionModel connection = (VmConnectionModel)child;

    						String pin1 = getUpdatedPinName(connection.getStartPinName(), oldName, newName);
    						if (pin1 != null) {
    							connection.setStartPinName(pin1);
    						}
    						String pin2 = getUpdatedPinName(connection.getEndPinName(), oldName, newName);
    						if (pin2 != null) {
    							connection.setEndPinName(pin2);
    						}
    					}
    				}

    				// Must run while the attributes still hold the old name, since the lookups in
    				// updateConnectorReferences use isConnector and other icons' component names.
    				updateConnectorReferences(oldName, newName);
    				updateProbes(oldName, newName);
    			}
    		}

    		iconAttrs.setComponentName(newName);
     	}

    	VmDocumentModel document = (VmDocumentModel)getDocument();
    	// The new name is registered with the document even if the attribute set was not a
    	// VmIconAttributeSet.
    	if (newName != null) {
    		document.registerComponentName(newName);
    	}

         setAttributes(attrs);
    }

    /**
     * Update all probe that need it to use the new name.  This is necessary when the component name associated with this icon is changed.
     *
     * @param oldName the componenet's old name.
     * @param newName the component's new name.
     * @throws WmiNoWriteAccessException
     */
    private void updateProbes(String oldName, String newName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// Walk through all the probes in this document and update them.
    	VmDocumentModel document = (VmDocumentModel)getDocument();
    	Iterator<?> probes = document.getProbes();
    	while (probes.hasNext()) {
    		// Update the probe's context (the submodel it was created in)
    		VmProbeModel probe = (VmProbeModel)probes.next();

    		String context = probe.getContext();
    		if (context != null) {
    			// indexOf is only a cheap pre-filter; updateProbeContext and updateProbePort check
    			// the separators around the match.
    			if (context.indexOf(oldName) >= 0) {
    				updateProbeContext(probe, oldName, newName);
    			}
    		}

    		// Update the probe's port name (the name of the component it was clicked on for observation).
    		String portName = probe.getPortName();
    		if (portName != null) {
    			if (portName.indexOf(oldName) >= 0) {
    				updateProbePort(probe, oldName, newName);
    			}
    		}
    	}
    }

    /**
     * Update the context of the probe if it needs to be done.
     *
     * The context (where the probe was created when observing) must be updated if it involves the current component.
     *
     * @param probe the probe that may need it's context updated.
     * @param oldName the old name of the component associated with the probe.
     * @param newName the new name of the component associated with the probe.
     *
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void updateProbeContext(VmProbeModel probe, String oldName, String newName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
       	String oldContext = probe.getContext();
       	String newContext = null;

       	// Only the first occurrence of oldName is considered. "::" separated and "." separated
       	// contexts are both accepted, e.g. "top::R1::x" with R1 renamed to R2 gives "top::R2::x";
       	// a partial match such as "R10" is left unchanged.
       	if (oldContext.equals(oldName)) {
       		newContext = newName;
       	} else {
       		int index = oldContext.indexOf(oldName);
       		String prefix = oldContext.substring(0, index);
       		String suffix = oldContext.substring(index + oldName.length());

       		if ((prefix.length() == 0) || (prefix.endsWith("::"))) {
       			if ((suffix.length() == 0) || (suffix.startsWith("::"))) {
       				newContext = prefix + newName + suffix;
       			}
       		}

       		if ((prefix.length() == 0) || (prefix.endsWith("."))) {
       			if ((suffix.length() == 0) || (suffix.startsWith("."))) {
       				newContext = prefix + newName + suffix;
       			}
       		}
       	}

       	if (newContext != null) {
       		// Remove and re-add the probe with the new context
       		VmDocumentModel document = (VmDocumentModel)probe.getDocument();
    		document.removeProbe(oldContext, probe);
    		probe.setContext(newContext);
    		document.addProbe(newContext, probe);
    	}
    }

    /**
     * Update the name of the port that this probe was clicked on (for observing)
     *
     * @param probe the probe that may need it's port updated.
     * @param oldName the old name of the component associated with the probe.
     * @param newName the new name of the component associated with the probe.
     *
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void updateProbePort(VmProbeModel probe, String oldName, String newName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	String oldPort = probe.getPortName();
    	String newPort = null;

       	if (oldPort.equals(oldName)) {
       		newPort = newName;
       	} else {
       		int index = oldPort.indexOf(oldName);
       		// A leading match must be followed by '.', e.g. "R1.p" becomes "R2.p". A longer name
       		// such as "R10" gives '0' and is left alone.
       		if (index == 0) {
       			char ch = oldPort.charAt(oldName.length());
       			if (ch == '.') {
       				newPort = newName + oldPort.substring(oldName.length());
       			}
       		} else {
        			// A match later in the name must be preceded by '.', and everything after
        			// oldName is kept, e.g. "sub.R1.p" becomes "sub.R2.p".
        			char ch = oldPort.charAt(index - 1);
        			if (ch == '.') {
        				newPort = oldPort.substring(0, index) + newName + oldPort.substring(index + oldName.length());
        			}
        		}
       	}

       	if (newPort != null) {
       		// Change the connection name in the attribute set and the associated probe info
       		WmiAttributeSet attrs = probe.getAttributes();
       		if (attrs instanceof VmProbeModel.ProbeAttributeSet) {
       			VmProbeModel.ProbeAttributeSet probeAttrs = (VmProbeModel.ProbeAttributeSet)attrs;
       			probeAttrs.setConnectionName(newPort);
       			ProbeInfo info = probeAttrs.getProbeInfo();
       			if (info != null) {
       				info.setPin1(newPort);
       			}

       			probe.setAttributes(probeAttrs);
       		}
    	}
    }
    
    /**
     * Update the references to this connector from all connections in all diagrams.
     *
     * @param oldName the old component name of this connector.
     * @param newName the new component name of this connector.
     *
     * @throws WmiNoWriteAccessException
     */
    private void updateConnectorReferences(String oldName, String newName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// Get the path and port name for this model
    	if (isConnector()) {
    		// The icon's grandparent is the submodel whose diagram contains it; that submodel's
    		// name qualifies the connector for matching in other diagrams.
    		WmiCompositeModel parent = (WmiCompositeModel)this.getParent().getParent();
    		if (parent instanceof VmSubmodel) {
    			VmSubmodel instance = (VmSubmodel)parent;
        		String path = instance.getModelName();
        		WmiMathDocumentModel document = getDocument();
        		if (document instanceof VmDocumentModel) {
        			// Search all model templates
        			int count = document.getChildCount();
        			// Every top-level submodel's diagram is searched, since any model may contain
        			// an instance of the one owning this connector.
        			for (int i = 0; i < count; i++) {
        				WmiModel child = document.getChild(i);
        				if (child instanceof VmSubmodel) {
        					VmSubmodel model = (VmSubmodel)child;
        					// Search all component instances in this model (using their diagram canvas)
        					VmDiagramModel diagram = model.getDiagramCanvas();
        					updateConnectorReferences(diagram, path, oldName, newName);
        				}
        			}
        		}
    		}
    	}
    }

    /**
     * Search all components for references to the connector named in {modelName}.{portName} and
     * correct them.
     *
     * @param diagram the diagram whose connections are searched.
     * @param modelName the name of the model that contains the connector.
     * @param portName the name of the connector (which may be renamed)/
     * @param updatedName the new name of the connector.
     *
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void updateConnectorReferences(VmDiagramModel diagram, String modelName, String portName, String updatedName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	int count = diagram.getChildCount();
    	for (int i = 0; i < count; i++) {
    		WmiModel child = diagram.getChild(i);
    		if (child instanceof VmConnectionModel) {
    			VmConnectionModel connection = (VmConnectionModel)child;
    			String pin1 = connection.getStartPinName();
    			String pin2 = connection.getEndPinName();
    			String updatedPin = null;

    			// Each pin is checked on its own; a connection may have both ends rewritten.
    			updatedPin = updateConnectionReference(diagram, modelName, pin1, portName, updatedName);
    			if (updatedPin != null) {
					connection.setStartPinName(updatedPin);
    			}

    			updatedPin = updateConnectionReference(diagram, modelName, pin2, portName, updatedName);
    			if (updatedPin != null) {
       				connection.setEndPinName(updatedPin);
    			}
    		}
    	}
    }

    /**
     * A utility method used to update a connection reference if the the icon associated with the connection refers to the the connector named in
     * {modelName}.{portName}.
     *
     * @param diagram the diagram with the icons (used to resolve the component name).
     * @param pinName the pin to resolve (and return if updated).
     * @param modelName the model containing the connector.
     * @param portName the old name of the connector.
     * @param updatedName the new name of the connector.
     * @return the updated name or null if it was not updated.
     */
    private String updateConnectionReference(VmDiagramModel diagram, String modelName, String pinName, String portName, String updatedName) throws WmiNoReadAccessException
    {
    	String updatedPin = null;

    	int count = diagram.getChildCount();
    	for (int i = 0; i < count; i++) {
    		WmiModel child = diagram.getChild(i);
    		if (child instanceof VmIconModel) {
    			VmIconModel icon = (VmIconModel)child;

    			// Throws if an icon in the diagram has no model name.
    			if (icon.getModelName().equals(modelName)) {
    				String component = icon.getComponentName();
    				String value = component + "." + portName;
    				// Matches the exact "component.port" form, e.g. "sub1.p" with port p renamed
    				// to q becomes "sub1.q".
    				if (value.equals(pinName)) {
    					// Update the value using the new port name
    					updatedPin = icon.getComponentName() + "." + updatedName;
    				}
    			}
    		}
    	}

    	return updatedPin;
    }

    /**
     * Get an updated form of the given pinName, if necessary, where references to the oldName are replaced by newName.
     *
     * @param pinName the pinName to test (and update if necessary).
     * @param oldName the old component name.
     * @param newName the new component name.
     *
     * @return the pin name with the old component name replaced with the new name or null if no correction was necessary.
     */
    private String getUpdatedPinName(String pinName, String oldName, String newName)
    {
    	String updatedPinName = null;

    	// startsWith alone would match "R10" for "R1", so the character after the prefix must be
    	// '.'; a pin equal to oldName is replaced whole.
    	if ((pinName != null) && pinName.startsWith(oldName)) {
    		if (pinName.length() > oldName.length()) {
    			char ch = pinName.charAt(oldName.length());
    			if (ch == '.') {
    				String portName = pinName.substring(oldName.length());
    				updatedPinName = newName + portName;
    			}
    		} else {
    			updatedPinName = newName;
    		}
    	}

    	return updatedPinName;
    }

    public void setProtected(boolean on) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	WmiAttributeSet attrs = getAttributes();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		iconAttrs.setProtected(on);
    	}

    	setAttributes(attrs);
    }

    public void setParameters(List<VmModelParameter> parameters) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	WmiAttributeSet attrs = getAttributes();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		iconAttrs.setParameters(parameters);
    		setAttributes(iconAttrs);
    	}
    }

    /**
     * Compare the parameters associated with the submodel and its icon usage.  If there is a mismatch then update the icon
     * parameters so they match the submodel.
     *
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void resyncParameters() throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	VmSubmodel submodel = getSubmodel();
    	if (submodel != null) {
    		WmiAttributeSet attrs = submodel.getAttributesForRead();
    		// Casts without a type check, so a submodel whose attribute set is not a
    		// VmSubmodelAttributeSet throws here.
    		List<VmModelParameter> fromParameters = ((VmSubmodelAttributeSet)attrs).getParameters();
    		List<VmModelParameter> toParameters = getParameters();

    		int fromSize = (fromParameters != null) ? fromParameters.size() : 0;
    		int toSize = (toParameters != null) ? toParameters.size() : 0;
    		boolean equal = (fromSize == toSize);

      		// Lists are compared by position; a length or order difference counts as a mismatch.
      		for (int i = 0; equal && (i < fromSize); i++) {
      			VmModelParameter fromParameter = fromParameters.get(i);
      			VmModelParameter toParameter = toParameters.get(i);

      			if (!fromParameter.compatible(toParameter)) {
      				equal = false;
      			} else if (DagUtil.isNameNamed(fromParameter.get("final"), "true")) {
      				Dag fromDefault = fromParameter.getValue();
      				Dag toDefault = toParameter.getValue();
      				if (fromDefault != null && !fromDefault.equals(toDefault)) {
      					equal = false;
      				}
      			} else {
	      			// See if the from parameter is present in the to list
	      			String name = fromParameter.getName();
	      			if (toParameters != null) {
		      			for (VmModelParameter toParameter2 : toParameters) {
		      				if (toParameter2.getName().equals(name)) {
		      					Dag finalFlag = toParameter2.get("final");
		      					// A non-final model parameter whose icon copy is unmarked or final
		      					// also forces a rebuild, so the icon copy gets its final flag set
		      					// to false.
		      					if (finalFlag == null || DagUtil.isNameNamed(finalFlag, "true")) {
		      						equal = false;
		      					}
		      				}
		      			}
	      			}
      			}
     		}

      		if (!equal) {
      			// The rebuilt list follows the model's order and length; icon parameters no longer
      			// in the model are dropped.
      			List<VmModelParameter> updatedParameters = new ArrayList<VmModelParameter>();

      			if (fromParameters != null) {
	      			for (int i = 0; i < fromSize; i++) {
	      				boolean included = false;

	      				VmModelParameter fromParameter = fromParameters.get(i);
	      				Dag finalFlag = fromParameter.get("final");
	      				// Only non-final model parameters keep the icon's value; final ones are
	      				// copied fresh from the model.
	      				if (finalFlag == null || DagUtil.isNameNamed(finalFlag, "false")) {
			      			String name = fromParameter.getName();
			      			if (toParameters != null) {
			      				for (VmModelParameter toParameter : toParameters) {
						      			if (toParameter.getName().equals(name)) {
						      				// Mutates the icon's existing parameter object in
						      				// place before it is merged.
						      				toParameter.set("final", DagUtil.createNameDag("false"));
						      				updatedParameters.add(updateParameter(fromParameter, toParameter));
						      				included = true;
						      				break;
						      			}
			      				}
			      			}
	      				}

	      				if (!included) {
	      					updatedParameters.add(fromParameter.createCopy());
	      				}
		      		}
      			}

      			VmIconAttributeSet iconAttrs = (VmIconAttributeSet)getAttributes();
      			iconAttrs.setParameters(updatedParameters);

      			setAttributes(iconAttrs);
      		}
    	}
    }

    /**
     * Create an updated parameter and return it.  The parameter keeps the name and value of the current parameter but
     * takes the type, comment and display name of the original if the type, comment or display name differ.
     *
     * @param original the parameter as defined in the model.
     * @param current the parameter as defined in the icon.
     * @return the updated parameters.
     */
    private VmModelParameter updateParameter(VmModelParameter original, VmModelParameter current)
    {
    	// The updated parameter is based on the values that are still valid
    	// rather than those that are out of date
    	VmModelParameter updated = current;

    	// Look for type and comment differences and if there are any then build an updated parameter.
    	boolean changed = false;

    	String originalType = original.getType();
    	String currentType = current.getType();
    	// Assumes type and comment are non-null on the model's parameter; a null throws.
    	boolean typeChanged = !originalType.equals(currentType);
    	changed |= typeChanged;

    	String originalComment = original.getComment();
    	String currentComment = current.getComment();
    	changed |= !originalComment.equals(currentComment);

    	// Check for displayName differences
    	Map<String, Dag> originalExtraFields = original.getExtraFields();
    	Map<String, Dag> currentExtraFields = current.getExtraFields();

    	Dag originalDisplayName = (originalExtraFields != null) ? originalExtraFields.get("displayName") : null;
    	Dag currentDisplayName = (currentExtraFields != null) ? currentExtraFields.get("displayName") : null;

    	// A display name present only on the icon does not count as a change, and is dropped if
    	// the parameter is rebuilt for another reason.
    	changed |= (originalDisplayName != null && !originalDisplayName.equals(currentDisplayName));

    	// The current display unit is kept unless the type changed
    	Dag originalDisplayUnit = (originalExtraFields != null) ? originalExtraFields.get("displayunit") : null;
    	Dag currentDisplayUnit = (currentExtraFields != null) ? currentExtraFields.get("displayunit") : null;
    	Dag displayUnit = currentDisplayUnit;
    	// A changed type may invalidate the icon's unit choice, so the model's display unit is
    	// used instead.
    	if (typeChanged) {
    		displayUnit = originalDisplayUnit;
    	}
    	
    	// If there was a difference then update the parameter.  Preserve the value
    	if (changed) {
    		// The rebuilt parameter keeps the icon's name and value but takes type and comment
    		// from the model; when nothing changed the icon's parameter object is returned as is.
    		updated = new VmModelParameter(current.getName(), originalType, current.getValue(), originalComment);
    		if (originalDisplayName != null) {
    			updated.addExtraField("displayName", originalDisplayName);
    		}

    		if (displayUnit != null) {
    			updated.addExtraField("displayunit", displayUnit);
    		}
    	}

    	return updated;
    }

    public List<VmModelParameter> getParameters() throws WmiNoReadAccessException
    {
    	List<VmModelParameter> parameters = null;
    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		parameters = iconAttrs.getParameters();
    	}

    	return parameters;
    }

    /**
     * A method used to fill the parameter set with the default values from the model used for these icons.
     *
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void resolveParameters() throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// If the parameter set is not null then resolve the values
    	List<VmModelParameter> fromParameters = null;

    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		fromParameters = iconAttrs.getParameters();
    	}

    	List<VmModelParameter> resolvedParameters = null;
    	List constants = null;
    	boolean isCompactUnitRecord = false;

    	VmSubmodel model = getSubmodel();
    	if (model != null) {
    		attrs = model.getAttributesForRead();
    		if (attrs instanceof VmSubmodelAttributeSet) {
    			VmSubmodelAttributeSet modelAttrs = (VmSubmodelAttributeSet)attrs;
    			constants = modelAttrs.getConstants();
    			// Type code 6 marks a compact unit record; its values skip expansion and
    			// simplification below.
    			isCompactUnitRecord = (modelAttrs.getType() == VmSubmodel.RECORD_TYPE_INDEX);
    		}

    		Map<String, VmModelParameter> merge = new HashMap<String, VmModelParameter>();
    		List<String> parameterNames = new ArrayList<String>();

    		// The parameters of the model are all included, including those that are taken from a base class.
    		loadParameters(model, merge, parameterNames);

    		resolvedParameters = new ArrayList<VmModelParameter>();
    		for (String name : parameterNames) {
    			resolvedParameters.add(merge.get(name));
    		}
    	}

    	if (resolvedParameters != null) {
	    	if (fromParameters != null) {
	    		// Update the new parameters with the previous values if possible
	    		for (VmModelParameter parameter : resolvedParameters) {
	    			// Values the user had set on the icon are carried over by name onto the
	    			// freshly copied model parameters.
	    			VmModelParameter old = getParameter(parameter.getName(), fromParameters);
	    			if (old != null) {
	    				// Transfer the value from the old parameter to the updated parameter.
	    				// This general approach also preserves the GUI properties.
	    				updateValue(parameter, old);
	    			}
	    		}
	    	}

    		// Resolve the variables in the values using the expanded set of parameters as a context
    		if (!isCompactUnitRecord) {
	    		expandVisibleParameters(resolvedParameters);

	    		for (VmModelParameter parameter : resolvedParameters) {
	    			if (isVisible(parameter)) {
		    			String prefix = getComponentName();

		    			// Substitute values defined in the document for occurrences of variable names
		    			// in the parameters that are referenced in the the document.  The scoping
		    			// must be resolved first.
		    			Dag value = parameter.getValue();
			    		Dag oldValue = value;

		    			// Document-level names are substituted first, then simplified with the
		    			// component prefix, and a second pass uses the model's constants when
		    			// there are any.
		    			value = VmSyntaxTools.substituteResolvedNames((VmDocumentModel)getDocument(), value);

		    			// Make an initial simplification.
		    			value = VmSyntaxTools.simplify(prefix, parameter.getName(), value, null);

		    			// Do a second pass to simplify non-candidate symbols
		    			if (constants != null) {
		        			value = VmSyntaxTools.simplify(prefix, parameter.getName(), value, constants);
		    			}

		    			// Only values actually changed by substitution get a symbolic simplify
		    			// evaluation; a null result keeps the unevaluated value.
		    			if (value != oldValue) {
		    				Dag expression = Dag.createDag(18, new Dag[]{DagUtil.createNameDag("simplify"), DagUtil.createExpSeqDag(new Dag[] {value})}, null, false);
		    				Dag result = VmParameterParse.evaluate(expression);
		    				if (result != null) {
		    					value = result;
		    				}
		    			}
		    			parameter.setValue(value);
	    			}
	    		}
    		}

    		// When this model is its own pending state the list goes straight into the current
    		// attributes; otherwise it is merged through addAttributes so it goes through the edit
    		// machinery.
    		if (pending == this) {
    			// Write the resolved parameters directly into the current attributes
    			((VmIconAttributeSet)getAttributesForRead())._parameters = resolvedParameters;
	    	} else {
	    		attrs = getAttributes();
	    		if (attrs instanceof VmIconAttributeSet) {
	    			VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
	    			iconAttrs._parameters = resolvedParameters;
	    			addAttributes(attrs);
	    		}
	    	}
    	}

    	// State is resolved after parameters on every call.
    	resolveState();
    }

    /**
     * In a similar way to the resolveParameters() method, fill the state set with the default values from the model
     * used by these icons.
     *
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
	public void resolveState() throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
    	// If the state variable set is not null then, resolve the values
    	List<VmModelStateVariable> state = null;
    	List<VmModelStateVariable> fromState = null;

    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		fromState = iconAttrs.getState();
    	}

    	VmSubmodel model = getSubmodel();
    	if (model != null) {
    		// Never set to true, so name scoping is always applied to visible state.
    		boolean isRecordOrCompactRecord = false;
    		Map<String, VmModelStateVariable> merge = new HashMap<String, VmModelStateVariable>();
    		List<String> stateNames = new ArrayList<String>();

    		// The state of the model are all included, including those that are taken from a base class.
    		loadState(model, merge, stateNames);

    		state = new ArrayList<VmModelStateVariable>();
    		for (String name : stateNames) {
    			VmModelStateVariable variable = merge.get(name);
    			// Protected state variables are left out of the icon state entirely.
    			if (!variable.isProtected()) {
    				// Resolve the variables in the values using the expanded set of state variables as a context
	    			String prefix = getComponentName();

	    			// Uses the last segment of the component name, as isConnected does; a '.' at
	    			// index 0 is kept.
	    			int index = prefix.lastIndexOf(".");
	    			if (index > 0) {
	    				prefix = prefix.substring(index + 1);
	    			}

	    			// Scope the names in the value with the component name.
	    			Dag value = variable.getValue();

					if (!isRecordOrCompactRecord) {
						value = VmSyntaxTools.applyNameScoping(prefix, value, stateNames);
					}

					variable.setValue(value);
	    			state.add(variable);
    			}
    		}
    	}

    	if (state != null) {
	    	if (fromState != null) {
	    		// Update the new state with the previous values when possible
	    		for (VmModelStateVariable variable : state) {
	    			VmModelStateVariable old = getState(variable.getName(), fromState);
	    			if (old != null) {
	    				// Carries the user's start value and fixed flag over by name.
	    				variable.setValue(old.getValue());
	    				variable.setFixed(old.getFixed());
	    			}
	    		}
	    	}

    		if (pending == this) {
    			// Write the resolved state directly into the current attributes
    			((VmIconAttributeSet)getAttributesForRead())._state = state;
	    	} else {
	    		attrs = getAttributes();
	    		if (attrs instanceof VmIconAttributeSet) {
	    			VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
	    			iconAttrs._state = state;
	    			addAttributes(attrs);
	    		}
	    	}
    	}
	}

    /**
     * Test to see if the parameter is "visible"
     *
     * @param parameter the parameter to test.
     * @return true if the parameter is visible and false otherwise.
     */
    private boolean isVisible(VmModelParameter parameter)
    {
    	boolean isVisible = true;

    	Map<String, Dag> extra = parameter.getExtraFields();
    	if (extra != null) {
    		Dag flag = extra.get("visible");
    		// A parameter is visible unless marked invisible, protected or final; a missing flag
    		// takes the default given here.
    		isVisible &= VmSyntaxTools.valueOf(flag, true);

    		flag = extra.get("protected");
    		isVisible &= !VmSyntaxTools.valueOf(flag, false);

    		flag = extra.get("final");
    		isVisible &= !VmSyntaxTools.valueOf(flag, false);
    	}

    	return isVisible;
    }

    /**
     * Walk the parameters and resolve the variable names embedded in the definition of the visible variables.
     *
     * @param parameters the parameters to examine.
     */
    private void expandVisibleParameters(List<VmModelParameter> parameters)
    {
		// Hidden parameters supply the values that visible ones may reference.
		Map<String, Dag> context = new HashMap<String, Dag>();
		for (VmModelParameter parameter : parameters) {
			if (!isVisible(parameter)) {
				String name = parameter.getName();
				Dag value = parameter.getValue();
				// A hidden parameter with no value falls back to its "start" field; if that is
				// missing too, null goes into the context.
				if (value == null || value.equals(DagConstants.EMPTY)) {
					Map<String, Dag> extra = parameter.getExtraFields();
					if (extra != null) {
						Dag start = extra.get("start");
						if (start != null) {
							value = start;
						}
					}
				}
				context.put(name, value);
			}
		}

		for (VmModelParameter parameter : parameters) {
			if (isVisible(parameter)) {
				String name = parameter.getName();
				Dag value = parameter.getValue();
				Dag expanded = (value != null) ? VmSyntaxTools.expandParameters(name, value, context) : null;
				// Reference comparison: only values the expansion actually replaced are written
				// back.
				if (expanded != value) {
					parameter.setValue(expanded);
				}
			}
		}
    }

    /**
     * Find the parameter with the given name in the given parameter set.
     *
     * @param name the name of the parameter to find.
     * @param parameters the parameter set to search.
     *
     * @return the parameter with the given name if it exists or null otherwise.
     */
    private VmModelParameter getParameter(String name, List<VmModelParameter> parameters)
    {
    	VmModelParameter found = null;
    	VmModelParameter parameter = null;

    	if (parameters != null) {
    		Iterator<VmModelParameter> iterator = parameters.iterator();
    		while (iterator.hasNext()) {
    			parameter = iterator.next();
    			String parameterName = parameter.getName();
    			if ((parameterName != null) && parameterName.equals(name)) {
    				found = parameter;
    				break;
    			}
    		}
    	}

    	return found;
    }

    /**
     * Find the state variable with the given name in the given state set.
     *
     * @param name the name of the state to find.
     * @param variables the state to search.
     *
     * @return the state with the given name if it exists or null otherwise.
     */
    private VmModelStateVariable getState(String name, List<VmModelStateVariable> variables)
    {
    	VmModelStateVariable found = null;
    	VmModelStateVariable variable = null;

    	if (variables != null) {
    		Iterator<VmModelStateVariable> iterator = variables.iterator();
    		while (iterator.hasNext()) {
    			variable = iterator.next();
    			String variableName = variable.getName();
    			if ((variableName != null) && variableName.equals(name)) {
    				found = variable;
    				break;
    			}
    		}
    	}

    	return found;
    }

    /**
     * Use the value to fill in the parameter that has the same name.
     *
     * @param parameter the parameter to fill
     * @param value the source of the name and value.
     */
    public static void updateValue(VmModelParameter parameter, VmModelParameter value)
    {
    	boolean overwrite = true;

    	// If the value is "record valued" then don't overwrite, but update the default values
    	// for the elements of the record.
    	Dag dag = value.getValue();
    	// Type 30 values whose children are all type 20 are treated as records and merged element
    	// by element instead of overwritten.
    	if (dag != null && dag.getType() == 30) {
    		overwrite = !updateRecordParameter(parameter, value);
    	}

    	// A plain overwrite also copies every extra field from the source, replacing the target's
    	// fields of the same name.
    	if (overwrite) {
	    	dag = value.getValue();
	    	parameter.setValue(dag);

	    	Map<String, Dag> extra = value.getExtraFields();
	    	if (extra != null) {
	    		for (String key : extra.keySet()) {
	    			parameter.addExtraField(key, extra.get(key));
	    		}
	    	}
    	}
    }

    /**
     * Update the record values in the target with those provided by the source.
     *
     * @param target the target parameter containing record data
     * @param source the source parameter containing record data.
     * @return true if the record was updated and false otherwise.
     */
    private static boolean updateRecordParameter(VmModelParameter target, VmModelParameter source)
    {
    	boolean updated = false;

    	if (isRecordValuedParameter(target) && isRecordValuedParameter(source)) {
    		updated = true;

			Map<String, Dag> recordData = new HashMap<String, Dag>();

			Dag dag = source.getValue();
			if (dag != null) {
    				int length = dag.getLength();
				for (int i = 0; i < length; i++) {
					Dag data = dag.getChild(i);
					Dag name = data.getChild(0);
					// A type 18 wrapper around the element name is unwrapped to reach the symbol.
					if (name.getType() == 18) {
						name = name.getChild(0);
					}
					String symbol = name.getData();
					if (symbol != null) {
						recordData.put(symbol, data);
					}
				}
			}

    		dag = target.getValue();
    		if (dag != null) {
    				int length = dag.getLength();
    			for (int i = 0; i < length; i++) {
    				Dag data = dag.getChild(i);
    				Dag name = data.getChild(0);
    				if (name.getType() == 18) {
    					name = name.getChild(0);
    				}
    				String symbol = name.getData();
    				Dag updatedData = recordData.get(symbol);
    				if (updatedData != null) {
    					// Replaces record elements in the target's value in place; elements absent
    					// from the source keep their defaults, and source-only elements are
    					// ignored.
    					dag.setChild(i, updatedData);
    				}
    			}
    		}
    	}

    	return updated;
    }

    /**
     * Test to see if a parameter contains record data.
     *
     * @param parameter the parameter to test.
     * @return true if the parameter is record valued and false otherwise.
     */
    private static boolean isRecordValuedParameter(VmModelParameter parameter)
    {
    	boolean isRecord = false;

    	Dag dag = parameter.getValue();
    	// Dereferences the value, so a parameter with a null value throws here.
    	if (dag.getType() == 30) {
	    		isRecord = true;
	    		int length = dag.getLength();
	    	for (int i = 0; i < length; i++) {
	    		if (dag.getChild(i).getType() != 20) {
	    			isRecord = false;
	    			break;
	    		}
	    	}
    	}

    	return isRecord;
    }

    /**
     * Load the parameters in the model.
     *
     * Isolated here so that it can be use recursively to include the base class parameters.
     *
     * @param model the model that has the parameters
     * @param named the map used to resolve parameters.
     * @param names the list of parameter names in proper order.
     * @throws WmiNoReadAccessException
     */
    private void loadParameters(VmSubmodel model, Map<String, VmModelParameter> named, List<String> names) throws WmiNoReadAccessException
    {
    	WmiAttributeSet attrs = model.getAttributesForRead();
    	if (attrs instanceof VmSubmodelAttributeSet) {
    		VmSubmodelAttributeSet modelAttrs = (VmSubmodelAttributeSet)attrs;

    		List<VmModelParameter> parameters = modelAttrs.getParameters();
    		if (parameters != null) {
    			for (VmModelParameter parameter : parameters) {
    				String name = parameter.getName();
    				// names keeps first-seen order and named keeps the first definition, so a
    				// derived class shadows its bases. Cyclic extends would recurse without end.
    				if (!names.contains(name)) {
    					names.add(name);
    				}

    				if (!named.containsKey(name)) {
    					named.put(name, parameter.createCopy());
    				}
    			}
    		}

    		List<String> baseClasses = modelAttrs.getExtends();
    		if (baseClasses != null) {
    			VmDocumentModel document = (VmDocumentModel)model.getDocument();
    			for (String baseClass : baseClasses) {
    				VmSubmodel baseModel = document.getSubmodel(baseClass);
    				if (baseModel != null) {
    					loadParameters(baseModel, named, names);
    				}
    			}
    		}
    	}
    }

    /**
     * Load the state of the model.
     *
     * Isolated here so that it can be use recursively to include the base class state.
     *
     * @param model the model that has the state
     * @param named the map used to resolve state.
     * @param names the list of state names in proper order.
     * @throws WmiNoReadAccessException
     */
    private void loadState(VmSubmodel model, Map<String, VmModelStateVariable> named, List<String> names) throws WmiNoReadAccessException
    {
    	WmiAttributeSet attrs = model.getAttributesForRead();
    	if (attrs instanceof VmSubmodelAttributeSet) {
    		VmSubmodelAttributeSet modelAttrs = (VmSubmodelAttributeSet)attrs;

    		List<VmModelStateVariable> parameters = modelAttrs.getState();
    		if (parameters != null) {
    			for (VmModelStateVariable parameter : parameters) {
    				String name = parameter.getName();
    				// Same shadowing and ordering rules as loadParameters.
    				if (!names.contains(name)) {
    					names.add(name);
    				}

    				if (!named.containsKey(name)) {
    					named.put(name, parameter.createCopy());
    				}
    			}
    		}

    		List<String> baseClasses = modelAttrs.getExtends();
    		if (baseClasses != null) {
    			VmDocumentModel document = (VmDocumentModel)model.getDocument();
    			for (String baseClass : baseClasses) {
    				VmSubmodel baseModel = document.getSubmodel(baseClass);
    				if (baseModel != null) {
    					loadState(baseModel, named, names);
    				}
    			}
    		}
    	}
    }

    public String getParameterValue(String name) throws WmiNoReadAccessException
    {
    	return getParameterValue(name, false);
    }

    /**
     * Get the value of the parameter with the given name, and optionally return the value in the display units.
     *
     * @param name the name of the parameter.
     * @param useDisplayUnit a flag stating that the value should be sent in the display units (if they are provided).
     * @return the parameter as an lprint string.
     * @throws WmiNoReadAccessException
     */
    public String getParameterValue(String name, boolean useDisplayUnit) throws WmiNoReadAccessException
    {
    	Dag result = null;

    	List<VmModelParameter> parameters = null;

    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		parameters = iconAttrs.getParameters();
    	}

    	if (parameters != null) {
    		Iterator<VmModelParameter> iterator = parameters.iterator();
    		while (iterator.hasNext()) {
    			VmModelParameter parameter = iterator.next();
    			if (parameter.getName().equals(name)) {
    				result = parameter.getValue();

    				// Display-unit conversion runs only when asked for and the value is non-empty;
    				// without a matching unit key the raw value is printed.
    				if ((result != null) && (!result.equals(DagConstants.EMPTY)) && useDisplayUnit) {
    					Map<String, Dag> extraFields = parameter.getExtraFields();
    					Dag unitDag = (extraFields != null) ? extraFields.get("displayunit") : null;
    					String unitKey = (unitDag != null) ? unitDag.getData() : null;

    					// Find the unit and convert the value
    					if (unitDag != null) {
    						Iterator<?> units = VmParameterResources.getUnits(parameter.getType()).iterator();
    						while (units.hasNext()) {
    							ModelicaUnit unit = (ModelicaUnit)units.next();
    							if (unit.getKey().equals(unitKey)) {
    								// Convert the value to the base unit
    								Dag converted = unit.toBaseUnit(result);
    								// Evalf the value
    								double value = VmSyntaxTools.evalf(converted);
    								if (Double.isNaN(value)) {
    									result = VmSyntaxTools.simplify(converted, null);
    								} else {
    									result = DagUtil.createDoubleDag(value);
    								}
    								break;
    							}
    						}
    					}
    				}
    				break;
    			}
    		}
    	}

    	return (result != null) ? DagBuilder.lPrint(result, PRINT_OPTIONS) : null;
    }

    /**
     * A transformation has been applied to an icon so update its geometry attributes:
     *
     *   <ul>
     *     <li> Only rotation by multiples of 90 degrees is currently supported
     *   </ul>
     */
    public void applyTransform(AffineTransform transform) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        double[] matrix = new double[6];
        transform.getMatrix(matrix);

    	double tmp = matrix[1];
    	// matrix is m00, m10, m01, m11, m02, m12; a nonzero shear term m10 is taken as a rotation
    	// and only the rotation angle is updated, not the bounds.
    	if (tmp != 0) {
    		double rotation = 0;
    		if (matrix[0] != 0) {
    			rotation = Math.atan(matrix[1]/matrix[0]);
    			// atan only returns angles in (-90, 90) degrees, so a sine whose sign differs from
    			// m10 means the angle lies in the opposite half turn, so add 180 degrees.
    			if ((Math.sin(rotation)*matrix[1]) < 0) {
    				rotation += Math.PI;
    			}
    		} else {
    			rotation = Math.PI/2*Math.signum(matrix[1]);
    		}
    		// Converts radians to quarter turns and rounds half away from zero; 89 degrees gives
    		// 0.99 then 1, so a 90 degree step.
    		rotation = rotation*180/(Math.PI*90);
    		int tmpAngle = (int)(rotation + Math.signum(rotation)*0.5);
    		tmpAngle *= 90;

    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)getAttributes();
    		iconAttrs.setRotationAngle(tmpAngle + iconAttrs.getRotationAngle());
    		setAttributes(iconAttrs);
    	} else { // No rotation, just resize and/or translation to deal with
    		Rectangle2D bounds = getBounds2D();
    		Point2D minPt = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
    		Point2D maxPt = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());

    		minPt = transform.transform(minPt, null);
    		maxPt = transform.transform(maxPt, null);

    		// Min and max are recomputed because a flip can swap the corners.
    		double minX = Math.min(minPt.getX(), maxPt.getX());
    		double minY = Math.min(minPt.getY(), maxPt.getY());
    		double maxX = Math.max(minPt.getX(), maxPt.getX());
    		double maxY = Math.max(minPt.getY(), maxPt.getY());

    		setBounds2D(new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY));    		
    	}
    }

    /**
     * Create a copy of this model, including copies of its scalable children.
     */
    public VmScalableModel createCopy() throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmIconModel model = null;
        // A pending edit is copied instead of this, so the copy reflects uncommitted changes.
        if ((pending != null) && (pending != this)) {
            model = (VmIconModel)((VmIconModel)pending).createCopy();
        } else {
            try {
                model = (VmIconModel)this.clone();
                // The clone is made its own pending state so later edits on it do not reach this
                // model.
                model.pending = model;

                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    WmiModel child = (WmiModel)getChild(i);
                    if (child instanceof VmScalableModel) {
                        model.replaceChild(((VmScalableModel)child).createCopy(), i);
                    }
                }

                // Bounds are set explicitly after the children are replaced.
                model.setBounds2D(getBounds2D());
            } catch (CloneNotSupportedException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }

        return model;
    }

	public GfxArray getDataArrayForRead () throws WmiNoReadAccessException
    {
        return createDataArray();
    }

	public GfxMutableArray getDataArrayForWrite () throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        return createDataArray();
    }

    /**
     * Ignored; the icon's bounds are not set from a data array.
     */
	public void setDataArray (GfxArray value) throws WmiNoWriteAccessException
    {
		return;
    }

	/**
	 * The array contains a Point and Size 2D representing the icon's bounds.  Point contains the minimum x, y
	 * value the Size contains the width and height.
	 *
	 * @return the created array.
	 * @throws WmiNoReadAccessException
	 */
	private GfxMutableArray createDataArray() throws WmiNoReadAccessException
	{
		Rectangle2D bounds = getBounds2D();

		// Laid out as [x, width] in row 0 and [y, height] in row 1.
		float[][] data = new float[2][2];
		data[0][0] = (float)bounds.getMinX();
		data[1][0] = (float)bounds.getMinY();
		data[0][1] = (float)bounds.getWidth();
		data[1][1] = (float)bounds.getHeight();

        return GfxArrayFactory.createSingleStructureArray(data, true);
	}
	
	public void setOverrides(List<VmModelOverride> overrides) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
    	WmiAttributeSet attrs = getAttributes();
    	if (attrs instanceof VmIconAttributeSet) {
    		VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attrs;
    		iconAttrs._overrides = overrides;
    		setAttributes(attrs);
    	}
	}
	
	public int structuralHashCode()
	{
		int result = 0;
		
		// Holds a read lock for the whole computation and always releases it in finally.
		WmiModelLock.readLock(this, true);
		try {
			List<VmModelParameter> parameters = getParameters();
			if (parameters != null) {
				for (VmModelParameter parameter : parameters) {
					// XOR ignores order, and two equal parameters cancel out.
					result ^= parameter.hashCode();
				}
			}
			
			String componentName = getComponentName();
			// Throws if the component name is null.
			result ^= componentName.hashCode();
			
			Rectangle2D bounds = getBounds2D();
			result ^= bounds.hashCode();
			
			String modelName = getModelName();
			VmDocumentModel document = (VmDocumentModel)getDocument();
			VmSubmodel model = document.getSubmodel(modelName);
			
			if (model != null) {
				result ^= model.structuralHashCode();
			}
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(this);
		}
		
		return result;
	}
	
	public boolean structurallyEquivalent(VmIconModel that) throws WmiNoReadAccessException
	{
		boolean result = true;

		List<VmModelParameter> from = this.getParameters();
		List<VmModelParameter> to = that.getParameters();
		if (from != null) {
			if (to != null) {
				int size = from.size();
				if (to.size() != size) {
					result = false;
				} else {
					for (int i = 0; i < size; i++) {
						if (!from.get(i).equals(to.get(i))) {
							result = false;
							break;
						}
					}
				}
			} else {
				if (from.size() > 0) {
					result = false;
				}
			}
		} else {
			if (to != null) {
				if (to.size() > 0) {
					result = false;
				}
			}
		}
		
		if (result) {
			String fromName = this.getComponentName();
			// A null component name or null bounds on this side skips that check.
			if (fromName != null) {
				result &= fromName.equals(that.getComponentName());
			}

			Rectangle2D fromBounds = this.getBounds2D();
			if (fromBounds != null) {
				result &= fromBounds.equals(that.getBounds2D());
			}
		}

		if (result) {
			String fromModelName = this.getModelName();
			String toModelName = that.getModelName();
			// Different model names are still equivalent if the models are structurally
			// equivalent; a missing model throws.
			if (!fromModelName.equals(toModelName)) {
				VmDocumentModel document = (VmDocumentModel)this.getDocument();
				VmSubmodel fromModel = document.getSubmodel(fromModelName);
				VmSubmodel toModel = document.getSubmodel(toModelName);
				result = fromModel.structurallyEquivalent(toModel);
			}
		}
		
		return result;
	}
	
	public void addMetaData(String key, String value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		// Readies the attribute set before the delegate writes metadata into it.
		prepareForAttributeAddition();
		MetaDataGetSetDelegate.addMetaData(this, key, value);
	}

	public String getMetaData(String key) throws WmiNoReadAccessException {
		
		return MetaDataGetSetDelegate.getMetaData(this, key);
	}

	public Iterator<String> getMetaDataAttributeNames()
			throws WmiNoReadAccessException {
		
		return MetaDataGetSetDelegate.getKeys(this);
	}

	
    /**
     * Icon attributes; copyAttributes deep-copies the parameter, state and override lists, while
     * addAttributes copies the lists but shares parameters and state.
     */
    public static class VmIconAttributeSet extends G2DDefaultAttributeSet
    		implements MetaDataAttributeSet {
        private int _rotation = 0;
        private boolean _flipH = false;
        private boolean _flipV = false;
        private Dag _visible = null;
        private String _componentName = null;
        private String _modelName = null;
        private Dag _dimensions = null;
        private List<VmModelParameter> _parameters = null;
        private List<VmModelStateVariable> _state = null;
        private List<VmModelOverride> _overrides = null;
        private boolean _protected = false;
        private boolean _active = true; // Default value
        private VmMetaDataAttribute _metaData = null;

        public VmIconAttributeSet()
        {
            super();
        }

        public void setRotationAngle(int rotation)
        {
            this._rotation = rotation;
        }

        public int getRotationAngle()
        {
            return this._rotation;
        }

        public void setHorizontalFlip(boolean flip)
        {
            this._flipH = flip;
        }

        public boolean getHorizontalFlip()
        {
            return _flipH;
        }

        public void setVerticalFlip(boolean flip)
        {
            this._flipV = flip;
        }

        public boolean getVerticalFlip()
        {
            return this._flipV;
        }

        public void setComponentName(String name)
        {
        	_componentName = name;
        }

        public String getComponentName()
        {
            return _componentName;
        }

        public void setModelName(String name)
        {
        	_modelName = name;
        }

        public String getModelName()
        {
            return _modelName;
        }

        public List<VmModelParameter> getParameters()
        {
            return _parameters;
        }

        public void setParameters(List<VmModelParameter> parameters)
        {
        	_parameters = parameters;
        }

        public List<VmModelStateVariable> getState()
        {
            return _state;
        }

        public void setState(List<VmModelStateVariable> state)
        {
        	_state = state;
        }

        public List<VmModelOverride> getOverrides() {
			return _overrides;
		}

		public void setOverrides(List<VmModelOverride> overrides) {
			_overrides = overrides;
		}

		public void setProtected(boolean state)
        {
        	_protected = state;
        }

        public boolean isProtected()
        {
            return _protected;
        }

        public void setDimensions(Dag dimensions)
        {
            _dimensions = dimensions;
        }

        public Dag getDimensions()
        {
            return _dimensions;
        }

        public void setActive(boolean state)
        {
        	_active = state;
        }

        public boolean isActive()
        {
            return _active;
        }

        public void setVisible(Dag visible)
        {
            _visible = visible;
        }

        public Dag getVisible()
        {
            return _visible;
        }

        public VmMetaDataAttribute getMetaData()
        {
            return _metaData;
        }

        public void setMetaData(VmMetaDataAttribute metaData)
        {
            this._metaData = metaData;
        }

        /**
         * Is the given object the same as the reciever?
         *
         * Ignores the "active" flag, the visibility, the overrides and the metadata.
         */
        public boolean equals(Object o)
        {
            boolean result = false;
            if (o == this) {
                result = true;
            } else if (o instanceof VmIconAttributeSet) {
                VmIconAttributeSet that = (VmIconAttributeSet) o;
                // A null model or component name on this side makes the sets unequal even to an
                // identical copy.
                result = super.equals(o) &&
                		(_rotation == that._rotation) &&
                		(_flipH == that._flipH) &&
                		(_flipV == that._flipV) &&
                		(_protected == that._protected) &&
                		(_modelName != null) && _modelName.equals(that._modelName) &&
                		(_componentName != null) && _componentName.equals(that._componentName);
                if (result) {
                     // Null and empty lists compare equal; otherwise elements are compared in
                     // order.
                     int size = (_parameters != null) ? _parameters.size() : 0;
                     int toSize = (that._parameters != null) ? that._parameters.size() : 0;

                     if (size == toSize) {
                    	// Step through the parameters and compare them
                    	 result = true;
                        for (int i = 0; i < size; i++) {
                             VmModelParameter fromParameter = _parameters.get(i);
                             VmModelParameter toParameter = that._parameters.get(i);
                             if (!fromParameter.equals(toParameter)) {
                                 result = false;
                                 break;
                             }
                        }
                     } else {
                         result = false;
                     }
                 }

                 if (result) {
                	 int size = (_state != null) ? _state.size() : 0;
                     int toSize = (that._state != null) ? that._state.size() : 0;

                     if (size == toSize) {
                    	// Step through the state variables and compare them
                    	 result = true;
                        for (int i = 0; i < size; i++) {
                         	VmModelStateVariable fromState = _state.get(i);
                         	VmModelStateVariable toState = that._state.get(i);
                             if (!fromState.equals(toState)) {
                                 result = false;
                                 break;
                             }
                        }
                     } else {
                         result = false;
                     }
                 }
				
				if (result) {
					if (_dimensions == null) {
						if (that._dimensions != null) {
							result = false;
						}
					} else {
						result &= _dimensions.equals(that._dimensions);
					}
				}
            }
            
            return result;
        }

        public void addAttributes(WmiAttributeSet attributes)
        {
            if (attributes instanceof VmIconAttributeSet) {
            	VmIconAttributeSet iconAttrs = (VmIconAttributeSet)attributes;

            	setRotationAngle(iconAttrs.getRotationAngle());
                setHorizontalFlip(iconAttrs.getHorizontalFlip());
                setVerticalFlip(iconAttrs.getVerticalFlip());
                setComponentName(iconAttrs.getComponentName());
                setModelName(iconAttrs.getModelName());
                setProtected(iconAttrs.isProtected());
                setDimensions(iconAttrs.getDimensions());
                setActive(iconAttrs.isActive());
                setVisible(iconAttrs.getVisible());
                
                List<VmModelParameter> parameters = iconAttrs.getParameters();
                if (parameters != null) {
                	// New list, same parameter objects: later in-place edits to a parameter show
                	// through both attribute sets.
                	List<VmModelParameter> copy = new ArrayList<VmModelParameter>();
                	for (VmModelParameter parameter : parameters) {
                		copy.add(parameter);
                	}

                	setParameters(copy);
                } else {
               		setParameters(null);
                }

                List<VmModelStateVariable> state = iconAttrs.getState();
                if (state != null) {
                	List<VmModelStateVariable> copy = new ArrayList<VmModelStateVariable>();
                	for (VmModelStateVariable variable : state) {
                		copy.add(variable);
                	}

                	setState(copy);
                } else {
               		setState(null);
                }

                List<VmModelOverride> overrides = iconAttrs.getOverrides();
            	if (overrides != null) {
            		List<VmModelOverride> copy = new ArrayList<VmModelOverride>();
            		// Unlike parameters and state, overrides and metadata are deep-copied here.
            		for (VmModelOverride override : overrides) {
            			copy.add(override.createCopy());
            		}
            		
            		setOverrides(copy);
            	} else {
            		setOverrides(null);
            	}

            	VmMetaDataAttribute temp = iconAttrs.getMetaData();

                if (temp != null) {
                    temp = temp.createCopy();
                }

                setMetaData(temp);
            }

            // Base attributes are merged last.
            super.addAttributes(attributes);
        }

        public WmiAttributeSet copyAttributes()
        {
        	// Relies on the base copy for scalar fields and then replaces the list references with
        	// deep copies so the copy can be edited independently.
        	VmIconAttributeSet copy = (VmIconAttributeSet)super.copyAttributes();

            if (_parameters != null) {
            	List<VmModelParameter> list = new ArrayList<VmModelParameter>();
            	for (VmModelParameter parameter : _parameters) {
            		list.add(parameter.createCopy());
            	}

            	copy.setParameters(list);
            }

            if (_state != null) {
            	List<VmModelStateVariable> list = new ArrayList<VmModelStateVariable>();
            	for (VmModelStateVariable variable : _state) {
            		list.add(variable.createCopy());
            	}

            	copy.setState(list);
            }

        	if (_overrides != null) {
        		List<VmModelOverride> list = new ArrayList<VmModelOverride>();
        		for (VmModelOverride override : _overrides) {
        			list.add(override.createCopy());
        		}
        		
        		copy.setOverrides(list);
        	}

            VmMetaDataAttribute metaData = getMetaData();
            if (metaData != null) {
            	metaData = metaData.createCopy();
            }
            copy.setMetaData(metaData);

            return copy;
        }
    }
}
