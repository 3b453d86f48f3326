/*
 * Models one submodel of a visual-modeling document as a composite with exactly three children: a
 * diagram canvas, an icon canvas and a parameter table, all built in the constructor under the
 * document write lock. Its attributes live in a VmSubmodelAttributeSet, which holds the name, the
 * class type, the lists of parameters, constants, states, overrides and enumerations, several
 * flags and the stored Modelica text. Every attribute is read or written through a key object in
 * KEYS, which is found by its string name at the same position in ATTRIBUTE_NAMES. When a pending
 * copy is committed, update compares the old and new attribute sets and queues an edit event for
 * any registered plugins. The class also hands out unique component names, renames the model
 * inside its stored Modelica text, and defines the parameter, state, override and enumeration
 * entry types that those lists hold.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiEnumeratedAttributeKey;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * VmSubmodel models what is common among generic Modelica models.
 * The children are the diagram, icon and parameter perspectives.
 */
public class VmSubmodel extends WmiAbstractArrayCompositeModel implements VmMetaDataSupport {
	/** Indices of children of this composite model */
	public static final int DIAGRAM_PERSPECTIVE = 0;
	/**
	 * The perspective indices are positions in the children array, so each must stay below
	 * CHILD_COUNT; getDiagramCanvas and getIconCanvas cast the children at these positions to
	 * fixed types.
	 */
	public static final int ICON_PERSPECTIVE = 1;
	public static final int PARAMETER_PERSPECTIVE = 2;
	
	/** Number of children of this model */
	public static final int CHILD_COUNT = 3;
	
	/** The number of perspectives for each submodel */
	public final static int PERSPECTIVE_COUNT = 3; 
    
    /**
     * These strings are the names that locateKey matches against ATTRIBUTE_NAMES, and each one is
     * also the name given to its key's constructor, so a key found by name carries that same name.
     */
    public static final String NAME_KEY = "name";
    public static final String EXTENDS_KEY = "extends";
    public static final String IMPORTS_KEY = "imports";
    public static final String EQUATIONS_KEY = "equations";
	public static final String TYPE_KEY = "type";
	public static final String PARTIAL_KEY = "partial";
	public static final String DESCRIPTION_KEY = "description";
	public static final String LIBRARY_KEY = "library";
	public static final String PARAMETER_KEY = "parameters";
	public static final String CONSTANT_KEY = "constants";
	public static final String STATE_KEY = "state";
	public static final String OVERRIDE_KEY = "override";
	public static final String ENUMERATION_KEY = "enumeration";
	public static final String ENCAPSULATED_KEY = "encapsulated";
	public static final String INFO_ONLY_KEY = "infoclass";
	public static final String SHARED_KEY = "shared";
	public static final String SKIP_DIAGNOSTICS_KEY = "skipDiagnostics";
	public static final String SOURCE_MODELICA_KEY = "sourceModelica";
	public static final String DEFAULT_COMPONENT_NAME_KEY = "defaultComponentName";
	public static final String DEFAULT_COMPONENT_PREFIXES_KEY = "defaultComponentPrefixes";
	public static final String SHOW_PORT_LABELS_KEY = "showPortLabels";

	/**
	 * Each type index is a position in MODEL_TYPE_NAMES and is the raw int stored in _type; for
	 * example, CONNECTOR_TYPE_INDEX is 3, which selects "connector", and DATATYPE_TYPE_INDEX is 4,
	 * which selects "type".
	 */
	public static final int MODEL_TYPE_INDEX = 0;
	public static final int PACKAGE_TYPE_INDEX = MODEL_TYPE_INDEX + 1;
	public static final int BLOCK_TYPE_INDEX = PACKAGE_TYPE_INDEX + 1;
	public static final int CONNECTOR_TYPE_INDEX = BLOCK_TYPE_INDEX + 1;
	public static final int DATATYPE_TYPE_INDEX = CONNECTOR_TYPE_INDEX + 1;
	public static final int CLASS_TYPE_INDEX = DATATYPE_TYPE_INDEX + 1;
	public static final int RECORD_TYPE_INDEX = CLASS_TYPE_INDEX + 1;
	public static final int FUNCTION_TYPE_INDEX = RECORD_TYPE_INDEX + 1;
	public static final int ENUMERATION_TYPE_INDEX = FUNCTION_TYPE_INDEX + 1;

    /**
     * The order must match the *_TYPE_INDEX constants above. extractModelName and
     * updateModelicaName also use these words as the class keywords that come before a model name
     * in Modelica text.
     */
    protected static String MODEL_TYPE_NAMES[] = {
		"model",
		"package",
		"block",
		"connector",
		"type",
		"class",
		"record",
		"function",
		"enumeration"
     
    };

	
    /**
     * Used whenever the attribute set is not a VmSubmodelAttributeSet, so isConnector and isRecord
     * return false for such a set and TypeKey reports "model".
     */
    private static final int DEFAULT_TYPE_INDEX = MODEL_TYPE_INDEX;
    
    /**
     * Parallel to KEYS: locateKey returns KEYS[i] for a match at ATTRIBUTE_NAMES[i], so the two
     * arrays must be reordered together or a name will resolve to the wrong key. getAttributeCount
     * returns this length, which is 21.
     */
    private static final String ATTRIBUTE_NAMES[] = {
        NAME_KEY,
        EXTENDS_KEY,
        IMPORTS_KEY,
		TYPE_KEY,
		PARTIAL_KEY,
		DESCRIPTION_KEY,
		LIBRARY_KEY,
		PARAMETER_KEY,
		CONSTANT_KEY,
		STATE_KEY,
		OVERRIDE_KEY,
		ENUMERATION_KEY,
        EQUATIONS_KEY,
		ENCAPSULATED_KEY,
		INFO_ONLY_KEY,
		SHARED_KEY,
		SKIP_DIAGNOSTICS_KEY,
		SOURCE_MODELICA_KEY,
		DEFAULT_COMPONENT_NAME_KEY,
		DEFAULT_COMPONENT_PREFIXES_KEY,
		SHOW_PORT_LABELS_KEY
    };
    
    /**
     * setModelName reads KEYS[0], so ModelNameKey must stay first. SubmodelAttributeEnumeration
     * walks this array in order, so it also fixes the order in which attribute keys are listed.
     */
    private static final WmiAttributeKey KEYS[] = {
        new ModelNameKey(),
        new ExtendsKey(),
        new ImportsKey(),
		new TypeKey(),
		new PartialKey(),
		new DescriptionKey(),
		new LibraryKey(),
		new ParameterKey(),
		new ConstantKey(),
		new StateKey(),
		new OverrideKey(),
		new EnumerationKey(),
        new EquationsKey(),
		new EncapsulatedKey(),
		new InfoOnlyKey(),
		new SharedKey(),
		new SkipDiagnosticsKey(),
		new SourceModelicaKey(),
		new DefaultComponentNameKey(),
		new DefaultComponentPrefixesKey(),
		new ShowPortLabelsKey()
    };
	
	
	/**
	 * Names registered here belong to this model instance and are not part of the attribute set,
	 * so copying or replacing attributes neither carries them over nor clears them.
	 */
	private HashSet<String> _componentNames = new HashSet<String>();
	
	/**
	 * Transient, so the flag is not written out by Java serialization. Only the setter and getter
	 * below touch it.
	 */
	private transient boolean _immutable = false;
	
	/**
	 * There is no bounds check: any index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
	 * For example, 6 returns "record".
	 */
	public static String typeIndexToString(int index) {
		return MODEL_TYPE_NAMES[index];
	}
	
	/**
	 * Builds the three perspective children while holding the document write lock, then marks each
	 * of them dirty on the document. If write access is refused, the exception is only logged and
	 * the submodel is still returned with whatever children were created. The lock is released in
	 * finally on every path.
	 */
	public VmSubmodel(VmDocumentModel doc) {
		super(doc);
		children = new WmiModel[CHILD_COUNT];
		WmiModelLock.writeLock(doc, true);
		try {
			children[DIAGRAM_PERSPECTIVE] = new VmDiagramModel(doc);
			children[DIAGRAM_PERSPECTIVE].setParent(this);
			children[ICON_PERSPECTIVE] = new VmCanvasModel(doc);
			children[ICON_PERSPECTIVE].setParent(this);
			children[PARAMETER_PERSPECTIVE] = new VmParameterTableModel(doc);
			// length is set to CHILD_COUNT so that the composite reports all three children. The
			// loop below also sets the parent of the parameter table, which is not set when it is
			// created.
			length = CHILD_COUNT;
			for (int i = 0; i < CHILD_COUNT; i++) {
				children[i].setParent(this);
				doc.markDirty(children[i]);
			}
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.writeUnlock(doc);
		}
	}
	
	public void setImmutable(boolean value) {
		_immutable = value;
	}
	
	public boolean isImmutable() {
		return _immutable;
	}
	
	/** @return true if the diagram holds any component other than input and output ports */
	public boolean isSubsystem() throws WmiNoReadAccessException {
		// Only VmIconModel children count; other child types are skipped. An icon whose model name
		// is not one of the four port names makes the result true straight away. An empty diagram,
		// or one that holds only port icons, gives false.
		VmDiagramModel diagram = getDiagramCanvas();
		for (int i = 0; i < diagram.getChildCount(); i++) {
			WmiModel child = diagram.getChild(i);
			if (child instanceof VmIconModel) {
				VmIconModel icon = (VmIconModel) child;
				if (!icon.getModelName().equals("Inport")
						&& !icon.getModelName().equals("Modelica.Blocks.Interfaces.RealInput")
						&& !icon.getModelName().equals("Outport")
						&& !icon.getModelName().equals("Modelica.Blocks.Interfaces.RealOutput")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Applies the same size and centered origin to both the diagram and the icon canvas, in that
	 * order.
	 */
	public void setSize(int width, int height) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		setSize(width, height, (VmCanvasModel) children[DIAGRAM_PERSPECTIVE]);
		setSize(width, height, (VmCanvasModel) children[ICON_PERSPECTIVE]);
	}
	
	/**
	 * Writes width and height into the canvas attributes and gives it a new spatial state moved by
	 * half the size. For example, 200 by 100 moves both the origin and the state by (100, 50). The
	 * attributes are committed before the spatial state is set.
	 */
	public void setSize(int width, int height, VmCanvasModel canvas) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiAttributeSet atts = canvas.getAttributes();
		atts.addAttribute("width", new Integer(width));
		atts.addAttribute("height", new Integer(height));
		// Center the origin on the canvas
		G2DSpatialState state = new G2DSpatialState();
		state.translateOriginBy(0.5 * width, 0.5 * height);
		state.translateBy(0.5 * width, 0.5 * height);
		canvas.setAttributes(atts);
		canvas.setSpatialState(state);
	}
	
	public void replaceChildren(WmiModel[] models, int start, int end) throws WmiNoWriteAccessException,
			WmiModelIndexOutOfBoundsException {
	}
	
	/**
	 * Requires the write lock. The model is stored in the pending copy's children array rather
	 * than in this model's own array, so it shows only through the pending copy. The index must be
	 * 0 to 2, and the type placed at an index must match the cast in getDiagramCanvas or
	 * getIconCanvas.
	 */
	public void replaceChild(WmiModel model, int index) throws WmiNoWriteAccessException {
		verifyWriteLock();
		createPendingModel();
		if ((Object) pending instanceof VmSubmodel) {
			((VmSubmodel) (Object) pending).children[index] = model;
			model.setParent(this);
		}
	}
	
	/**
	 * The cast assumes child 0 is a VmDiagramModel; if replaceChild puts any other type there,
	 * this throws ClassCastException.
	 */
	public VmDiagramModel getDiagramCanvas() {
		return (VmDiagramModel) children[DIAGRAM_PERSPECTIVE];
	}
	
	public VmCanvasModel getIconCanvas() {
		return (VmCanvasModel) children[ICON_PERSPECTIVE];
	}
	
	/**
	 * Reads the raw _type under read access. A foreign attribute set falls back to the default
	 * model type, so the result is false.
	 */
	public boolean isConnector() throws WmiNoReadAccessException {
		WmiAttributeSet atts = getAttributesForRead();
		int type = atts instanceof VmSubmodelAttributeSet ? ((VmSubmodelAttributeSet) atts)._type : DEFAULT_TYPE_INDEX;
		return type == CONNECTOR_TYPE_INDEX;
	}
	
	public boolean isRecord() throws WmiNoReadAccessException {
		WmiAttributeSet atts = getAttributesForRead();
		int type = atts instanceof VmSubmodelAttributeSet ? ((VmSubmodelAttributeSet) atts)._type : DEFAULT_TYPE_INDEX;
		return type == RECORD_TYPE_INDEX;
	}
	
	/**
	 * Returns false for any attribute set that is not a VmSubmodelAttributeSet, which is the same
	 * as LibraryKey's default.
	 */
	public boolean isLibrary() throws WmiNoReadAccessException {
		WmiAttributeSet atts = getAttributesForRead();
		return atts instanceof VmSubmodelAttributeSet ? ((VmSubmodelAttributeSet) atts)._library : false;
	}
	
	/**
	 * Uses a HashSet, so registering the same name twice has no effect.
	 */
	public void registerComponentName(String name) {
		_componentNames.add(name);
	}
	
	public boolean isRegisteredName(String name) {
		return _componentNames.contains(name);
	}
	
	/** Create and register a unique component name by appending a counter to the base name */
	public String createComponentName(String base) {
		// Counts up from 1 until base plus the count is unregistered, then registers that name so
		// the next call skips it. For example, with "R1" and "R2" registered, base "R" returns
		// "R3". Only registered names are checked, not the children of the diagram.
		String name = null;
		int count = 1;
		while (name == null) {
			String candidate = base + count;
			if (!isRegisteredName(candidate)) {
				name = candidate;
				registerComponentName(name);
			}
			count++;
		}
		return name;
	}
	
	/**
	 * Goes through addAttribute with ModelNameKey at KEYS[0], so this needs write access.
	 */
	public void setModelName(String name) throws WmiNoWriteAccessException {
		addAttribute(KEYS[0], name);
	}
	
	/**
	 * The cast requires the attribute set to be a VmSubmodelAttributeSet; any other set throws
	 * ClassCastException.
	 */
	public String getModelName() throws WmiNoReadAccessException {
		return ((VmSubmodelAttributeSet) getAttributesForRead()).getName();
	}
	
	public WmiModelTag getTag() {
		return VmModelTag.VM_LAYERED_TAG;
	}
	
	public boolean isVisible() throws WmiNoReadAccessException {
		return true;
	}
	
	/** Look up the value of a parameter, state variable or constant, in that order */
	public Dag getValue(String name) throws WmiNoReadAccessException {
		// The first list that holds the name wins. If a parameter and a constant share the name
		// "k", the parameter's value is returned. Returns null when no list holds the name.
		Dag value = null;
		VmModelParameter parameter = getParameter(name);
		if (parameter != null) {
			value = parameter.getValue();
		} else {
			VmModelStateVariable state = getState(name);
			if (state != null) {
				value = state.getValue();
			} else {
				VmModelParameter constant = getConstant(name);
				if (constant != null) {
					value = constant.getValue();
				}
			}
		}
		return value;
	}
	
	/**
	 * Supplies the attribute set type that every cast and instanceof check in this class expects.
	 */
	protected WmiAttributeSet createCompatibleAttributeSet() {
		return new VmSubmodelAttributeSet();
	}
	
	public VmModelParameter getParameter(String name) throws WmiNoReadAccessException {
		// A linear scan compares each _name exactly and returns the first match. Returns null when
		// the set has no parameter list or no entry has that name.
		WmiAttributeSet atts = getAttributesForRead();
		List<VmModelParameter> list = atts instanceof VmSubmodelAttributeSet
				? ((VmSubmodelAttributeSet) atts).getParameters() : null;
		if (list != null) {
			for (VmModelParameter parameter : list) {
				if (parameter._name.equals(name)) {
					return parameter;
				}
			}
		}
		return null;
	}
	
	public VmModelStateVariable getState(String name) throws WmiNoReadAccessException {
		// Same lookup as getParameter, applied to the state-variable list.
		WmiAttributeSet atts = getAttributesForRead();
		List<VmModelStateVariable> list = atts instanceof VmSubmodelAttributeSet
				? ((VmSubmodelAttributeSet) atts).getState() : null;
		if (list != null) {
			for (VmModelStateVariable variable : list) {
				if (variable._name.equals(name)) {
					return variable;
				}
			}
		}
		return null;
	}
	
	public VmModelParameter getConstant(String name) throws WmiNoReadAccessException {
		// Same lookup as getParameter, applied to the constants list.
		WmiAttributeSet atts = getAttributesForRead();
		List<VmModelParameter> list = atts instanceof VmSubmodelAttributeSet
				? ((VmSubmodelAttributeSet) atts).getConstants() : null;
		if (list != null) {
			for (VmModelParameter constant : list) {
				if (constant._name.equals(name)) {
					return constant;
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two submodels are equal when their diagram canvases are equal. The icon canvas and the
		// attributes, such as the name and parameters, are not compared.
		boolean flag = false;
		if (obj == this) {
			return true;
		}
		if (obj instanceof VmSubmodel) {
			VmSubmodel other = (VmSubmodel) obj;
			VmCanvasModel diagram = getDiagramCanvas();
			VmDiagramModel otherDiagram = other.getDiagramCanvas();
			if (diagram != null && diagram.equals(otherDiagram)) {
				flag = true;
			}
		}
		return flag;
	}
	
	public int structuralHashCode() {
		// Combines the hashes of the diagram canvas, the icon canvas and each parameter with XOR
		// while holding a read lock. If read access fails, the error is logged and the hash built
		// so far is returned. The lock is released in finally.
		int hash = 0;
		WmiModelLock.readLock(this, true);
		try {
			hash ^= getDiagramCanvas().structuralHashCode();
			hash ^= getIconCanvas().structuralHashCode();
			WmiAttributeSet atts = getAttributesForRead();
			if (atts instanceof VmSubmodelAttributeSet) {
				List<VmModelParameter> parameters = ((VmSubmodelAttributeSet) atts).getParameters();
				if (parameters != null) {
					for (VmModelParameter parameter : parameters) {
						hash ^= parameter.hashCode();
					}
				}
			}
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(this);
		}
		return hash;
	}
	
	public boolean structurallyEquivalent(VmSubmodel other) throws WmiNoReadAccessException {
		// Only the diagram canvases are compared. The icon canvas and parameters that
		// structuralHashCode mixes in play no part here.
		return getDiagramCanvas().structurallyEquivalent(other.getDiagramCanvas());
	}
	
	/** Mark every parameter as not visible */
	public void hideParameters() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// One shared "false" Dag is stored as the "visible" extra field of every parameter. The
		// parameter objects are changed in place, and copyAttributes copies lists but not their
		// elements, so any attribute set that shares these parameters also sees them hidden.
		// setAttributes then commits the set.
		Dag hidden = DagUtil.createNameDag("false");
		WmiAttributeSet atts = getAttributes();
		if (atts instanceof VmSubmodelAttributeSet) {
			List<VmModelParameter> parameters = ((VmSubmodelAttributeSet) atts).getParameters();
			if (parameters != null) {
				for (VmModelParameter parameter : parameters) {
					parameter.addExtraField("visible", hidden);
				}
			}
		}
		setAttributes(atts);
	}
	
	@Override
	public WmiUndoableEdit createUndoableEdit() {
		// Adds nothing to the base behaviour and returns the base class's undoable edit.
		return super.createUndoableEdit();
	}
	
	@Override
	public void update(String name) throws WmiNoUpdateAccessException {
		// Reports only when a distinct pending VmSubmodel exists and at least one plugin is
		// registered. This model's attributes are passed as the old values and the pending copy's
		// as the new values. The report is made before super.update(name) runs.
		if (this.pending != this && (Object) this.pending instanceof VmSubmodel
				&& MapleSimPluginFactory.getPluginCount() > 0) {
			VmSubmodel pendingModel = (VmSubmodel) (Object) this.pending;
			reportSubmodelEdits(attributes, pendingModel.attributes);
		}
		super.update(name);
	}
	
	/** Notify plugins of name and parameter changes between the old and new attributes */
	private void reportSubmodelEdits(WmiAttributeSet oldAtts, WmiAttributeSet newAtts) {
		// Names and parameter lists are compared by reference, so an edit is reported only when
		// the string or the list object itself was replaced; a parameter changed inside the same
		// list is not reported. The event is created on first need, so each call queues at most
		// one event on the document.
		if (oldAtts != newAtts && MapleSimPluginFactory.getPluginCount() > 0) {
			MapleSimEditEvent event = null;
			String oldName = null;
			List<VmModelParameter> oldParameters = null;
			if (oldAtts instanceof VmSubmodelAttributeSet) {
				oldName = ((VmSubmodelAttributeSet) oldAtts).getName();
				oldParameters = ((VmSubmodelAttributeSet) oldAtts).getParameters();
			}
			String newName = null;
			List<VmModelParameter> newParameters = null;
			if (oldAtts instanceof VmSubmodelAttributeSet) {
				newName = ((VmSubmodelAttributeSet) newAtts).getName();
				newParameters = ((VmSubmodelAttributeSet) newAtts).getParameters();
			}
			// This is a reference comparison, so setting the name to an equal but separate String
			// still adds a SubsystemNameChange update.
			if (oldName != newName) {
				if (event == null) {
					event = createEvent();
				}
				event.addUpdate(MapleSimEditEvent.UpdateType.SubsystemNameChange, oldName, newName);
			}
			if (oldParameters != newParameters) {
				if (event == null) {
					event = createEvent();
				}
				// The parameter differences are worked out by VmPluginTools.reportParameterChanges
				// and added to the same event as any name change.
				VmPluginTools.reportParameterChanges(event, oldParameters, newParameters);
			}
			if (event != null) {
				((VmDocumentModel) getDocument()).addPendingEditNotification(event);
			}
		}
	}
	
	private MapleSimEditEvent createEvent() {
		// Builds a handle for this submodel and wraps it in an UpdateSubsystem event that the
		// update entries are added to.
		MapleSimSubsystemHandle handle = VmPluginTools.createSubsystemHandle(this);
		return new MapleSimEditEvent(handle, MapleSimEditEvent.EventType.UpdateSubsystem);
	}
	
	public void addMetaData(String key, String value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// prepareForAttributeAddition runs first, and the delegate then stores the key and value
		// in this model's metadata attribute.
		prepareForAttributeAddition();
		VmMetaDataAttribute.MetaDataGetSetDelegate.addMetaData(this, key, value);
	}
	
	public String getMetaData(String key) throws WmiNoReadAccessException {
		return VmMetaDataAttribute.MetaDataGetSetDelegate.getMetaData(this, key);
	}
	
	public Iterator<String> getMetaDataAttributeNames() throws WmiNoReadAccessException {
		return VmMetaDataAttribute.MetaDataGetSetDelegate.getKeys(this);
	}
	
	public void setShared(boolean value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Has no effect when the attribute set is not a VmSubmodelAttributeSet. Otherwise the flag
		// is set on the writable set and committed with setAttributes.
		WmiAttributeSet atts = getAttributes();
		if (atts instanceof VmSubmodelAttributeSet) {
			((VmSubmodelAttributeSet) atts).setShared(value);
			setAttributes(atts);
		}
	}
	
	public boolean isShared() throws WmiNoReadAccessException {
		// Defaults to true, the same as the initial value of _shared and SharedKey's default.
		boolean shared = true;
		WmiAttributeSet atts = getAttributesForRead();
		if (atts instanceof VmSubmodelAttributeSet) {
			shared = ((VmSubmodelAttributeSet) atts).isShared();
		}
		return shared;
	}
	
	/** Rename the model inside the stored Modelica source to match the model name */
	public void syncModelica() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Acts only when Modelica text is stored and the model name differs from the name found in
		// that text. The rewritten text is stored under the "sourceModelica" name, which locateKey
		// resolves to SourceModelicaKey.
		WmiAttributeSet atts = getAttributesForRead();
		if (atts instanceof VmSubmodelAttributeSet) {
			String modelica = ((VmSubmodelAttributeSet) atts).getModelica();
			if (modelica != null) {
				String sourceName = extractModelName(modelica);
				String name = ((VmSubmodelAttributeSet) atts).getName();
				if (name != null && !name.equals(sourceName)) {
					addAttribute(SOURCE_MODELICA_KEY, updateModelicaName(modelica, sourceName, name));
				}
			}
		}
	}
	
	/** @return the name following the first class keyword in the Modelica text */
	private static String extractModelName(String modelica) {
		// Splits the text on whitespace and takes the token that follows the first token equal to
		// a class keyword, cut before a "(" or else a ";" when one appears after its first
		// character. For example, "partial model Motor(...)" gives "Motor" and "model Foo;" gives
		// "Foo". Returns null when there is no keyword or no token after it.
		String name = null;
		StringTokenizer tokenizer = new StringTokenizer(modelica);
		boolean foundType = false;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (!foundType) {
				for (String typeName : MODEL_TYPE_NAMES) {
					if (typeName.equals(token)) {
						foundType = true;
						break;
					}
				}
				continue;
			}
			// index > 0 leaves a token that starts with "(" whole, because cutting it there would
			// give an empty name.
			int index = token.indexOf("(");
			if (index > 0) {
				token = token.substring(0, index);
			} else {
				int semicolon = token.indexOf(";");
				if (semicolon > 0) {
					token = token.substring(0, semicolon);
				}
			}
			name = token;
			break;
		}
		return name;
	}
	
	/** Replace occurrences of the old name that follow a class keyword or "end" */
	private static String updateModelicaName(String modelica, String oldName, String newName) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		// For each occurrence of oldName, the trimmed text before it is checked. The occurrence is
		// replaced only when that text ends with a class keyword or "end". For example, renaming
		// "A" to "B" turns "model A ... A.x = 1; end A;" into "model B ... A.x = 1; end B;", and
		// the A in "A.x" is left alone. The updated text is returned when no occurrence is left.
		int start = 0;
		while (true) {
			int index = modelica.indexOf(oldName, start);
			if (index < 0) {
				return modelica;
			}
			boolean replace = false;
			// The trim removes whitespace between the keyword and the name, so "model   A" matches
			// just as "model A" does.
			String prefix = modelica.substring(0, index).trim();
			for (String typeName : MODEL_TYPE_NAMES) {
				if (prefix.endsWith(typeName)) {
					replace = true;
					break;
				}
			}
			if (!replace && prefix.endsWith("end")) {
				replace = true;
			}
			if (replace) {
				modelica = modelica.substring(0, index) + newName + modelica.substring(index + oldName.length());
				// Scanning resumes after the inserted name. Without this, renaming "A" to "AA"
				// would find the new name again and never finish.
				start = index + newName.length();
			} else {
				start = index + oldName.length();
			}
		}
	}
    
    
    /**
     * Ties ListKey to the _overrides field of the attribute set.
     */
    public static class OverrideKey extends ListKey<VmModelOverride> {
    	/** The override keys, */
    	public OverrideKey() {
    		super(OVERRIDE_KEY);
    	}
    	
    	public Object fetchList(VmSubmodelAttributeSet atts) {
    		return atts._overrides;
        }
    	
    	public void storeList(VmSubmodelAttributeSet atts, List<VmModelOverride> list) {
    		atts._overrides = list;
    	}
    }
    
    /**
     * Ties ListKey to the _state field, which getState reads.
     */
    public static class StateKey extends ListKey<VmModelStateVariable> {
    	/** The State Variables, state */
		public StateKey() {
			super(STATE_KEY);
		}
		
		public Object fetchList(VmSubmodelAttributeSet atts) {
			return atts._state;
		}
		
		public void storeList(VmSubmodelAttributeSet atts, List<VmModelStateVariable> list) {
			atts._state = list;
		}
    }
	
	/**
	 * Ties ListKey to the _enumerations field.
	 */
	public static class EnumerationKey extends ListKey<VmValueEnumeration> {
		/** The enumeration values, enumeration */
		public EnumerationKey() {
			super(ENUMERATION_KEY);
		}
		
		public Object fetchList(VmSubmodelAttributeSet atts) {
			return atts._enumerations;
		}
		
		public void storeList(VmSubmodelAttributeSet atts, List<VmValueEnumeration> list) {
			atts._enumerations = list;
		}
	}

    /**
     * Ties ListKey to the _constants field, which getConstant reads.
     */
    public static class ConstantKey extends ListKey<VmModelParameter> {
    	/** The constant parameters, constant */
		public ConstantKey() {
			super(CONSTANT_KEY);
		}
		
		public Object fetchList(VmSubmodelAttributeSet atts) {
			return atts._constants;
		}
		
		public void storeList(VmSubmodelAttributeSet atts, List<VmModelParameter> list) {
			atts._constants = list;
		}
    }
    
    /**
     * Ties ListKey to the _parameters field, which getParameter, hideParameters and
     * structuralHashCode read.
     */
    public static class ParameterKey extends ListKey<VmModelParameter> {
        /** Parameter list key */
        public ParameterKey() {
            super(PARAMETER_KEY);
        }
        
        public Object fetchList(VmSubmodelAttributeSet atts) {
            return atts._parameters;
        }
        
        public void storeList(VmSubmodelAttributeSet atts, List<VmModelParameter> list) {
            atts._parameters = list;
        }
    }
    
    /**
     * Base for the list-valued attributes. Subclasses only say which field to read and write.
     * getValue returns the stored list itself, not a copy, and returns null for a foreign
     * attribute set.
     */
    public static abstract class ListKey<T> extends WmiUntypedAttributeKey {
    	/** Key for a list valued attribute */
        public ListKey(String name) {
            super(name, null);
        }

    	public Object getValue(WmiAttributeSet attrs) {
            Object value = null;
            if (attrs instanceof VmSubmodelAttributeSet) {
                value = fetchList((VmSubmodelAttributeSet) attrs);
            }
            return value;
        }

        
        /**
         * The Object overload skips a value that is not a List, null included, so it cannot clear
         * a list; the typed overload below can. The element type is not checked, so callers must
         * pass a list of T.
         */
        @SuppressWarnings("unchecked")
		public void setValue(WmiAttributeSet attrs, Object value) {
            if (attrs instanceof VmSubmodelAttributeSet && value instanceof List) {
                setValue((VmSubmodelAttributeSet) attrs, (List<T>) value);
            }
        }
        
        /**
         * Stores a new ArrayList that holds the same elements, so later changes to the caller's
         * list do not reach the attribute set. A null value stores null.
         */
        public void setValue(VmSubmodelAttributeSet attrs, List<? extends T> value) {
            if (value != null) {
                List<T> copy = new ArrayList<T>();
                for (T item : value) {
                    copy.add(item);
                }
                storeList(attrs, copy);
            } else {
                storeList(attrs, null);
            }
        }
        
        public abstract Object fetchList(VmSubmodelAttributeSet atts);
        public abstract void storeList(VmSubmodelAttributeSet atts, List<T> list);
    }
    
    /**
     * Ties ListAttributeKey to the _equations field, so equations are read back as one string.
     */
    public static class EquationsKey extends ListAttributeKey {
        
    	/** Equation list key */
        protected EquationsKey() {
            super(EQUATIONS_KEY, null);
        }
        
        
        protected List<String> getList(VmSubmodelAttributeSet atts) {
            return atts._equations;
        }
        
        protected void setList(VmSubmodelAttributeSet atts, List<String> list) {
            atts._equations = list;
        }
}
    
    
    /**
     * Ties ListAttributeKey to the _imports field.
     */
    public static class ImportsKey extends ListAttributeKey {
        /** Imports list key */
        protected ImportsKey() {
            super(IMPORTS_KEY, null);
        }
        
        protected List<String> getList(VmSubmodelAttributeSet atts) {
            return atts._imports;
        }
        
        protected void setList(VmSubmodelAttributeSet atts, List<String> list) {
            atts._imports = list;
        }
    }
    
    /**
     * Ties ListAttributeKey to the _extends field.
     */
    public static class ExtendsKey extends ListAttributeKey {
        /** Extends list key */
        protected ExtendsKey() {
            super(EXTENDS_KEY, null);
        }
        
        protected List<String> getList(VmSubmodelAttributeSet atts) {
            return atts._extends;
        }
        
        protected void setList(VmSubmodelAttributeSet atts, List<String> list) {
            atts._extends = list;
        }
    }
    
    /**
     * Reads and writes _description. A foreign attribute set reads as null, and writes to it are
     * ignored.
     */
    public static class DescriptionKey extends WmiStringAttributeKey {
        /** description of the model */
        public DescriptionKey() {
            super(DESCRIPTION_KEY, null);
        }
        
        public String getStringValue(WmiAttributeSet attributes) {
            String str = null;
            if (attributes instanceof VmSubmodelAttributeSet) {
                str = ((VmSubmodelAttributeSet) attributes)._description;
            }
            return str;
        }
        
        public void setStringValue(WmiAttributeSet attributes, String value) {
            if (attributes instanceof VmSubmodelAttributeSet) {
                ((VmSubmodelAttributeSet) attributes)._description = value;
            }
        }
    }
    
    /**
     * Defaults to false, and a foreign attribute set also reads as false.
     */
    public static class LibraryKey extends WmiBooleanAttributeKey {
        /** Flag to determine if the model is a library. */
        public LibraryKey() {
            super(LIBRARY_KEY, false);
        }
        
        public boolean getBooleanValue(WmiAttributeSet attrs) {
            if (attrs instanceof VmSubmodelAttributeSet) {
                return ((VmSubmodelAttributeSet) attrs)._library;
            }
            return false;
        }
        
        public void setBooleanValue(WmiAttributeSet attrs, boolean value) {
    		if (attrs instanceof VmSubmodelAttributeSet) {
                ((VmSubmodelAttributeSet) attrs)._library = value;
    		}
        }
    }
    
    /**
     * Reads and writes _partial, with false for a foreign attribute set.
     */
    public static class PartialKey extends WmiBooleanAttributeKey {
        /** partial model */
        public PartialKey() {
            super(PARTIAL_KEY, false);
        }
        
        public boolean getBooleanValue(WmiAttributeSet attributes) {
            boolean partial = false;
            if (attributes instanceof VmSubmodelAttributeSet) {
                partial = ((VmSubmodelAttributeSet) attributes)._partial;
            }
            return partial;
        }
        
        public void setBooleanValue(WmiAttributeSet attributes, boolean value) {
            if (attributes instanceof VmSubmodelAttributeSet) {
                ((VmSubmodelAttributeSet) attributes)._partial = value;
            }
        }
    }
    
    /**
     * Maps the stored int to a name in MODEL_TYPE_NAMES, with "model" as the default. setIntValue
     * stores the value without a range check.
     */
    public static class TypeKey extends WmiEnumeratedAttributeKey {
		public TypeKey() {
			super(TYPE_KEY, MODEL_TYPE_NAMES, DEFAULT_TYPE_INDEX);
		}
		
		public int getIntValue(WmiAttributeSet attributes){
			int type = DEFAULT_TYPE_INDEX;
			if (attributes instanceof VmSubmodelAttributeSet) {
				type = ((VmSubmodelAttributeSet) attributes)._type;
			}
			
			return type;
		}
		
		public void setIntValue(WmiAttributeSet attributes, int value) {
			 if (attributes instanceof VmSubmodelAttributeSet) {
	                ((VmSubmodelAttributeSet) attributes)._type = value;
	            }
		}
	}
    
    /**
     * Unlike most keys here, this one casts without checking the type, so a foreign attribute set
     * throws ClassCastException on both get and set.
     */
    public static class ModelNameKey extends WmiStringAttributeKey {
        /** model name */
        public ModelNameKey() {
            super(NAME_KEY, null);
        }
        
        public String getStringValue(WmiAttributeSet attributes) {
            return ((VmSubmodelAttributeSet) attributes).getName();
        }
        
        public void setStringValue(WmiAttributeSet attributes, String value) {
            ((VmSubmodelAttributeSet) attributes).setName(value);
        }
    }
    
    /**
     * Reads and writes the diagnostics-skip flag through the set's accessors, with false for a
     * foreign attribute set.
     */
    public static class SkipDiagnosticsKey extends WmiBooleanAttributeKey {
	    /** Flag to determine if the model should be ignored by the Diagnostics suite. */
	    protected SkipDiagnosticsKey() {
	        super(SKIP_DIAGNOSTICS_KEY, false);
	    }
	    
	    public boolean getBooleanValue(WmiAttributeSet attributes) {
	        boolean skip_diagnostics = false;
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            skip_diagnostics = ((VmSubmodelAttributeSet) attributes).getSkipDiagnostics();
	        }
	        return skip_diagnostics;
	    }
	    
	    public void setBooleanValue(WmiAttributeSet attributes, boolean value) {
	        if (attributes instanceof VmSubmodelAttributeSet) {
	        	((VmSubmodelAttributeSet) attributes).setSkipDiagnostics(value);
	        }
	    }
    }
    
    /**
     * The default given to the base key is true, but getBooleanValue returns false for a foreign
     * attribute set.
     */
    public static class SharedKey extends WmiBooleanAttributeKey {
	    /** Flag to determine if the model should be shared in the library. */
	    protected SharedKey() {
	        super(SHARED_KEY, true);
	    }
	    
	    public boolean getBooleanValue(WmiAttributeSet attributes) {
	        boolean partial = false;
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            partial = ((VmSubmodelAttributeSet) attributes).isShared();
	        }
	        return partial;
	    }
	    
	    public void setBooleanValue(WmiAttributeSet attributes, boolean value) {
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            ((VmSubmodelAttributeSet) attributes).setShared(value);
	        }
	    }
    }
    
    /**
     * Reads and writes the info-only flag, with false for a foreign attribute set.
     */
    public static class InfoOnlyKey extends WmiBooleanAttributeKey {
	    /** Flag to determine if the model is info only. */
	    protected InfoOnlyKey() {
	        super(INFO_ONLY_KEY, false);
	    }
	    
	    public boolean getBooleanValue(WmiAttributeSet attributes) {
	        boolean partial = false;
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            partial = ((VmSubmodelAttributeSet) attributes).isInfoOnly();
	        }
	        return partial;
	    }
	    
	    public void setBooleanValue(WmiAttributeSet attributes, boolean value) {
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            ((VmSubmodelAttributeSet) attributes).setInfoOnly(value);
	        }
	    }
    }
    
    /**
     * Reads and writes the encapsulated flag, with false for a foreign attribute set.
     */
    public static class EncapsulatedKey extends WmiBooleanAttributeKey {
	    /** Flag to determine if the model is encapsulated. */
	    protected EncapsulatedKey() {
	        super(ENCAPSULATED_KEY, false);
	    }
	    
	    public boolean getBooleanValue(WmiAttributeSet attributes) {
	        boolean partial = false;
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            partial = ((VmSubmodelAttributeSet) attributes).isEncapsulated();
	        }
	        return partial;
	    }
	    
	    public void setBooleanValue(WmiAttributeSet attributes, boolean value) {
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            ((VmSubmodelAttributeSet) attributes).setEncapsulated(value);
	        }
	    }
    }
    
    
    /**
     * Shows a string list as one string. A one-element list gives that element as it is. Any other
     * list gives a bracketed, comma-joined form, for example ["a", "b"] becomes "[a,b]" and an
     * empty list becomes "[]". A null list gives null.
     */
    public static abstract class ListAttributeKey extends WmiStringAttributeKey {
        /** Get and set values from a list */
        public ListAttributeKey(String key, String defaultVal) {
            super(key, defaultVal);
        }
        
        protected abstract List<String> getList(VmSubmodelAttributeSet atts);
        protected abstract void setList(VmSubmodelAttributeSet atts, List<String> list);
        
        public 	String getStringValue(WmiAttributeSet attributes) {
            String str = null;
            // The cast assumes a VmSubmodelAttributeSet; any other set throws ClassCastException.
            List<String> list = getList((VmSubmodelAttributeSet) attributes);
            if (list != null) {
                if (list.size() == 1) {
                    str = list.get(0);
                }
                else {
                    StringBuffer buff = new StringBuffer();
                    buff.append("[");
                    for (int i = 0; i < list.size(); i++) {
                        if (i > 0) {
                            buff.append(",");
                        }
                        buff.append(list.get(i));
                    }
                    buff.append("]");
                    str = buff.toString();
                }
            }
            return str;
        }
        
        public 	void setStringValue(WmiAttributeSet attributes, String value) {
            // The string is wrapped as the only element and is not split, so storing "[a,b]" gives
            // a one-element list that reads back as "[a,b]".
            List<String> list = new ArrayList<String>();
            list.add(value);
            setList((VmSubmodelAttributeSet) attributes, list);
        }
        
        /** Get the underlying data structure value */
        public Object getValue(WmiAttributeSet attributes) {
        	// Returns the stored list itself, so changing it changes the attribute set.
        	return getList((VmSubmodelAttributeSet) attributes);
        }
        
        @SuppressWarnings("unchecked")
        /** Set the underlying value - this should be a list */
        public void setValue(WmiAttributeSet attributes, Object value) {
        	// Any Collection is copied into a new list of strings, made with each element's
        	// toString. Values that are not collections go to the string key base class.
        	if (value instanceof Collection<?>) {
        		List<String> list = new ArrayList<String>();
				
				for (Object obj : (Collection<Object>) value) {
					list.add(obj.toString());
				}
				setList((VmSubmodelAttributeSet) attributes, list);
			} else {
				super.setValue(attributes, value);
			}
		}
        
    }

    /**
     * Casts without a type check, like ModelNameKey. This is the key that syncModelica writes the
     * renamed text through.
     */
    public static class SourceModelicaKey extends WmiStringAttributeKey {
	    /** The original source of the model as Modelica text */
	    public SourceModelicaKey() {
	        super(SOURCE_MODELICA_KEY, null);
	    }
	    
	    public    String getStringValue(WmiAttributeSet att) {
	        VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet) att;
	        return attributes.getModelica();
	    }
	    
	    public    void setStringValue(WmiAttributeSet att, String value) {
	        VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet) att;
	    	attributes.setModelica(value);
	    }
    }
    
    /**
     * Casts without a type check and reads or writes _defaultComponentName.
     */
    public static class DefaultComponentNameKey extends WmiStringAttributeKey {
	    /** The default component name used when designating components */
	    public DefaultComponentNameKey() {
	        super(DEFAULT_COMPONENT_NAME_KEY, null);
	    }
	    
	    public    String getStringValue(WmiAttributeSet att) {
	        VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet) att;
	        return attributes.getDefaultComponentName();
	    }
	    
	    public    void setStringValue(WmiAttributeSet att, String value) {
	        VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet) att;
	    	attributes.setDefaultComponentName(value);
	    }
    }
    
    /**
     * Casts without a type check and reads or writes _defaultComponentPrefixes.
     */
    public static class DefaultComponentPrefixesKey extends WmiStringAttributeKey {
	    /** The default component prefixes used when designating components */
	    public DefaultComponentPrefixesKey() {
	        super(DEFAULT_COMPONENT_PREFIXES_KEY, null);
	    }
	    
	    public    String getStringValue(WmiAttributeSet att) {
	        VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet) att;
	        return attributes.getDefaultComponentPrefixes();
	    }
	    
	    public    void setStringValue(WmiAttributeSet att, String value) {
	        VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet) att;
	    	attributes.setDefaultComponentPrefixes(value);
	    }
    }
    
    /**
     * Reads and writes _showPortLabels, with false for a foreign attribute set.
     */
    public static class ShowPortLabelsKey extends WmiBooleanAttributeKey {
    	/** true, if the port names that appear along the bottom edge are desired */
    	protected ShowPortLabelsKey() {
    		super(SHOW_PORT_LABELS_KEY, false);
    	}
    	
    	public boolean getBooleanValue(WmiAttributeSet attributes) {
	        boolean show_port_labels = false;
	        if (attributes instanceof VmSubmodelAttributeSet) {
	            show_port_labels = ((VmSubmodelAttributeSet) attributes).showPortLabels();
	        }
	        return show_port_labels;
    	}
    	
	    public void setBooleanValue(WmiAttributeSet attributes, boolean value) {
	        if (attributes instanceof VmSubmodelAttributeSet) {
	        	((VmSubmodelAttributeSet) attributes).setShowPortLabels(value);
	        }
	    }
    }
    
    /**
     * Holds every submodel attribute in plain fields. Generic access by key or by name is routed
     * through the key objects in KEYS, whose setValue and getValue methods read and write these
     * fields.
     */
    public static class VmSubmodelAttributeSet implements WmiAttributeSet, VmMetaDataAttribute.MetaDataAttributeSet {
    	/** Flag indicating if this model should be shared and modifiable in the library */
    	protected boolean _shared = true;
    	
    	/** Flag indicating if this model should be skipped by the diagnostics */
    	protected boolean _skipDiagnostics = false;
    	
        /** model name and imports */
        protected String _name;
        /**
         * These string lists are reached through ListAttributeKey subclasses, which read a single
         * element back as a plain string.
         */
        protected List<String> _extends;
        protected List<String> _imports;
        protected List<String> _equations;
                
        /** The parameters */
        protected List<VmModelParameter> _parameters;
        
        /** The constants */
        protected List<VmModelParameter> _constants;
        
        /** The enumeration values */
        protected List<VmValueEnumeration> _enumerations;
        
        /** The state variables */
        protected List<VmModelStateVariable> _state;
        
        /** The override keys  */
        private List<VmModelOverride> _overrides;
        
        /** The meta data attributes */
        private VmMetaDataAttribute _metaData = null;
        
        /** The type of the semantics to apply to the model */
        protected int _type;
        
        /** Partial flag */
        protected boolean _partial;
        
        /** The model documentation */
        protected String _description;
        
        /** encapsulated flag */
        protected boolean _encapsulated;
        
        /** info only flag */
        protected boolean _infoOnly;
        
        /** library flag */
        protected boolean _library;
        
        /** The Modelica of the model, if saved, or the converted Modelica form  */
        protected String _modelica;
        
        /**
         * The default component name and prefixes are only stored and copied here; no logic in
         * this class reads them.
         */
        protected String _defaultComponentName;
        
        protected String _defaultComponentPrefixes;
        
        protected boolean _showPortLabels;
        
        
		/**
		 * Lists KEYS in array order. Calling nextElement after hasMoreElements returns false
		 * throws ArrayIndexOutOfBoundsException.
		 */
		protected static class SubmodelAttributeEnumeration implements Enumeration<WmiAttributeKey> {
			protected int index = 0;
			
			public boolean hasMoreElements() {
				return index < KEYS.length;
			}
			
			public WmiAttributeKey nextElement() {
				return KEYS[index++];
			}
			
		}
    
        public void addAttribute(Object key, Object value) {
            // A key object is used directly, even one that is not in KEYS. Any other non-null key
            // is looked up by name. Unknown names and a null key are ignored without error.
            if (key instanceof WmiAttributeKey) {
                WmiAttributeKey attKey = (WmiAttributeKey)key;
                attKey.setValue(this, value);
            } else if (key != null) {
            	WmiAttributeKey attKey = locateKey(key);
                
                if (attKey != null) {
                	attKey.setValue(this, value);
                }
            }
        }
        
        public WmiAttributeKey locateKey(Object key) {
            WmiAttributeKey value = null;
            
            if (key != null) {
                // The key is matched by its toString form in a linear scan of the 21 names.
                // Returns null when nothing matches.
                String keyStr = key.toString();
                for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
                    if (keyStr.equals(ATTRIBUTE_NAMES[i])) {
                        return KEYS[i];
                    }
                }
            }
            
            return value;
        }
        
        public WmiAttributeSet copyAttributes() {
        	// Each list gets a new ArrayList, but the elements in it are shared. Editing a
        	// VmModelParameter in place therefore shows in both sets, while adding or removing
        	// entries does not. _metaData is shared by reference.
        	VmSubmodelAttributeSet attributes = new VmSubmodelAttributeSet();
            attributes._name = _name;
            
            if (_extends != null) {
            	attributes._extends = new ArrayList<String>();
	            for (String element: _extends) { 
	            	attributes._extends.add(element);
	            }
            }
            
            if (_imports != null) {
            	attributes._imports = new ArrayList<String>();
	            for (String values: _imports) { 
	            	attributes._imports.add(values);
	            }
            }
            
            if (_equations != null) {
               	attributes._equations = new ArrayList<String>();
	            for (String element: _equations) { 
	            	attributes._equations.add(element);
	            }
            }
            
            if (_parameters != null) {
            	attributes._parameters = new ArrayList<VmModelParameter>();
	            for (VmModelParameter element: _parameters) { 
	            	attributes._parameters.add(element);
	            }
            }
            
            if (_constants != null) {
            	attributes._constants = new ArrayList<VmModelParameter>();
	            for (VmModelParameter element: _constants) { 
	            	attributes._constants.add(element);
	            }
            }
            
			if (_state != null) {
				attributes._state = new ArrayList<VmModelStateVariable>();
				for (VmModelStateVariable value: _state) { 
					attributes._state.add(value);
				}
			}

			if (_overrides != null) {
				attributes._overrides = new ArrayList<VmModelOverride>();
				for (VmModelOverride value: _overrides) { 
					attributes._overrides.add(value);
				}
			}
			
			if (_enumerations != null) {
				attributes._enumerations = new ArrayList<VmValueEnumeration>();
				for (VmValueEnumeration value: _enumerations) { 
					attributes._enumerations.add(value);
				}
			}
			
			attributes._type = _type;
			attributes._partial = _partial;
			
			attributes._description = _description;
			attributes._library = _library;
			
			attributes._encapsulated = _encapsulated;
			attributes._infoOnly = _infoOnly;
			
			attributes._metaData = _metaData;
			attributes._shared = _shared;
			
			attributes._skipDiagnostics = _skipDiagnostics;
			
			attributes._modelica = _modelica;
			
			attributes._defaultComponentName = _defaultComponentName;
			attributes._defaultComponentPrefixes = _defaultComponentPrefixes;
			
			attributes._showPortLabels = _showPortLabels;
			
            return attributes;
        }
        
        public Object getAttribute(Object key) {
            Object value = null;
            if (key != null) {
                // The key is resolved by its string form. An unknown key gives null.
                WmiAttributeKey attKey = locateKey(key);
            
                if (attKey instanceof WmiAttributeKey) {
                    value = attKey.getValue(this);
                }
            }
            
            return value;
            
        }
        
        public void addAttributes(WmiAttributeSet attributes) {
            // Copies every field from a VmSubmodelAttributeSet. The lists are shared by reference,
            // unlike copyAttributes, so later edits to one list show in both sets. A set of
            // another type is ignored.
            if (attributes instanceof VmSubmodelAttributeSet) {
            	VmSubmodelAttributeSet submodelAtts = (VmSubmodelAttributeSet) attributes;
                this._name = submodelAtts._name;
            	this._extends = submodelAtts._extends;
            	this._imports = submodelAtts._imports;
            	this._equations = submodelAtts._equations;
            	this._parameters = submodelAtts._parameters;
            	this._constants = submodelAtts._constants;
            	this._state = submodelAtts._state;
            	this._type = submodelAtts._type;
            	this._partial = submodelAtts._partial;
            	this._description = submodelAtts._description;
                this._library = submodelAtts._library;
            	this._overrides = submodelAtts._overrides;
            	this._enumerations = submodelAtts._enumerations;
            	
            	this._encapsulated = submodelAtts._encapsulated;
            	this._infoOnly = submodelAtts._infoOnly;
            	this._metaData = submodelAtts._metaData;
            	this._shared = submodelAtts._shared;
            	this._skipDiagnostics = submodelAtts._skipDiagnostics;
            	
            	this._modelica = submodelAtts._modelica;
            	
            	this._defaultComponentName = submodelAtts._defaultComponentName;
			this._defaultComponentPrefixes = submodelAtts._defaultComponentPrefixes;
			
			this._showPortLabels = submodelAtts._showPortLabels;
            }
        }
        
        public void addAttributes(Object[] keys, Object[] values) {
            // Nothing is set if either array is null or the lengths differ. Otherwise each pair
            // goes through addAttribute, so unknown names are skipped.
            if (keys != null && values != null && keys.length == values.length) {
                //iterate over the keys and set the values for that key
                for (int i = 0; i < keys.length; i++) {
                    addAttribute(keys[i], values[i]);
                }
            }
        }
        
        public int getAttributeCount() {
            // Always 21, whether or not the fields hold values.
            return ATTRIBUTE_NAMES.length;
        }
        
        public Enumeration<WmiAttributeKey> getAttributeNames() {
            return new SubmodelAttributeEnumeration();
        }
        
        public void setName(String name) {
        	_name = name;
        }
        
        public String getName() {
            return _name;
        }
        
        public List<String> getImports() {
            return _imports;
        }
	    
	    public List<String> getExtends() {
		    return  _extends;
	    }
	
	    public List<String> getEquations() {
		    return _equations;
	    }
	
	    public List<VmModelParameter> getParameters() {
		    return _parameters;
	    }
	    
		public void setParameters(List<VmModelParameter> parameters) {
			this._parameters = parameters;
		}
	    
	    public List<VmModelParameter> getConstants() {
		    return _constants;
	    }
	    
		public void setConstants(List<VmModelParameter> constants) {
			this._constants = constants;
		}
	    
	    public List<VmModelOverride> getOverrides() {
		    return _overrides;
	    }
	    
		public void setOverrides(List<VmModelOverride> overrides) {
			this._overrides = overrides;
		}
	    
	    
	    
	    /**
	     * Returns the raw type index. It can be passed to typeIndexToString only when it is from 0
	     * to 8.
	     */
	    public int getType( ) {
		    return _type;
	    }
	    
	    public boolean isPartial() {
		    return _partial;
	    }
	    
	    public String getDescription() {
		    return _description;
	    }
	    
	    public boolean isLibrary() {
	        return _library;
	    }
	    
	    public boolean isShared() {
	    	return _shared;
	    }
	    
	    public boolean getSkipDiagnostics() {
	    	return _skipDiagnostics;
	    }
	    
	    public String getModelica() {
	    	return _modelica;
	    }
	    public void setModelica(String text) {
	    	_modelica = text;
	    }
	    
	    public String getDefaultComponentName() {
	    	return _defaultComponentName;
	    }
	    
	    public void setDefaultComponentName(String value) {
	    	_defaultComponentName = value;
	    }
	    
	    public String getDefaultComponentPrefixes() {
	    	return _defaultComponentPrefixes;
	    }
	    
	    public void setDefaultComponentPrefixes(String value) {
	    	_defaultComponentPrefixes = value;
	    }
	    
	    public List<VmModelStateVariable> getState() {
		    return _state;
	    }
	    public void setState(List<VmModelStateVariable> state) {
	    	_state = state;
	    }
	    
	    public List<VmValueEnumeration> getEnumerations() {
	    	return _enumerations;
	    }
	    
	    public void resetEquations() {
	        // After this, EquationsKey reads back null instead of a string.
	        _equations = null;
	    }
	    
	    /**
	     * Make this encapsulated model
	     * 
	     * @param value
	     */
	    public void setEncapsulated(boolean value) {
	    	_encapsulated = value;
	    }
	    
	    /**
	     * 
	     * @return true if the model is encapsulated
	     */
	    public boolean isEncapsulated() {
	    	return _encapsulated;
	    }
	    
	    public void setInfoOnly(boolean value) {
	    	_infoOnly = value;
	    }
	    
	    public boolean isInfoOnly() {
	    	return _infoOnly;
	    }
	    
	    public VmMetaDataAttribute getMetaData() {
	    	return _metaData;
	    }
	    
	    public void setMetaData(VmMetaDataAttribute value) {
	    	_metaData = value;
	    }
	    
	    public void setShared(boolean value) {
	    	this._shared = value;
	    }
	    
	    public void setSkipDiagnostics(boolean value) {
	    	this._skipDiagnostics = value;
	    }
	    
	    public void setShowPortLabels(boolean value) {
	    	_showPortLabels = value;
	    }
	    
	    public boolean showPortLabels() {
	    	return _showPortLabels;
	    }
    }

	/** Used by VmModelParameter, VmModelStateVariable and VmModelOverride */
    public static interface VmModelProperty {

	    /**
	     * Each property type maps this name to its own field; for an override it is the overridden
	     * key.
	     */
	    public String getName();

	    public void setName(String name);

	    /** The modelica type of the signal */
	    public	 String getType();

	    public Dag getValue();

	    /** Set the value of the parameter */
	    public void setValue(Dag value);

	    public Dag getDisplayValue();

		/** Description of the property */
	    public String getComment();
	    
	    public Dag getDisplayUnit();
	    
	    /**
	     * Get a DAG designating the value under name.
	     * 
	     * @param name - The name of the field
	     * @return The Dag for the specified field.
	     */
	    public Dag get(String name);

	    /**
	     * Set the named property to value
	     * 
	     * @param name - one of a number of field names
	     * @param value - the Dag for the field
	     */
	    public void set(String name, Dag value);
    }

	/** Override keys attempt to override existing Modifications of a class. 
	 * Part of a VmSubmodel description
	 */
	public static class VmModelOverride implements VmModelProperty, Cloneable {
		/** The key being overridden */
	    private String _key;
	    
		/** The type to be used in the replacement */
		private String  _replacementType;
		
		/** The replacement value */
		private Dag _replacementValue;
		
		/** The replacement value units */
		private Dag _replacementUnits;
		
		/** The override is final */
		private boolean _isFinal;
		
		/** The initial condition interpretation */
		private InitialConditionType _icType = InitialConditionType.NA;
		
		// The Initial condition types
		public static enum InitialConditionType {NA, Ignore, Guess, Enforce};
	    
	    /**
	     * A new override is not final, has no units or type, and its initial-condition type is NA.
	     */
	    public VmModelOverride(String key, Dag replacementValue) {
	    	_key = key;
	    	_replacementValue = replacementValue;
	    	_isFinal = false;
	    	_replacementUnits = null;
	    }
	    
	    public String getKey() {
	        return _key;
	    }
	    
	    public void setValue(Dag replacementValue) {
	    	_replacementValue = replacementValue;
	    }
	    
	    /**
	     * getValue, getDisplayValue and setValue all use the replacement value.
	     */
	    public Dag getValue() {
	    	return _replacementValue;
	    }
	    
	    public void setUnits(Dag units) {
	    	_replacementUnits = units;
	    }
	    
	    public Dag getUnits() {
	    	return _replacementUnits;
	    }


	    public boolean isFinal() {
	    	return _isFinal;
	    }
	    
	    public void setType(String type) {
	    	_replacementType = type;
	    }
		
		public String getType() {
			return _replacementType;
		}
		 /** Set the initial condition modifier */
	    public void setInitialConditionType(InitialConditionType ic) { _icType = ic; }
	    
	    /** Get the initial condition modifier */
	    public InitialConditionType getInitialConditionType() { return _icType; }
	    
	    public void setFinal(boolean value) {
	    	_isFinal = value;
	    }
	    
	    /**
	     * The clone is shallow, so the replacement value and units Dags are shared with the
	     * original, unlike the deep copies made for parameters and state variables. If cloning
	     * fails, the error is logged and null is returned.
	     */
	    public VmModelOverride createCopy() {
			VmModelOverride copy = null;
			
			try {
				copy = (VmModelOverride) this.clone();
			}
			catch (CloneNotSupportedException ex) {
				WmiErrorLog.log(ex);
			}
			
			
			return copy;
		}

		/**
		 * get always returns null and set ignores its arguments, so generic field access does
		 * nothing for overrides.
		 */
		public Dag get(String name) {
			// The override doesn't support the getting of properties
			return null;
		}

		public String getComment() {
			// Overrides do not have a comment
			return null;
		}

		/**
		 * The display unit is the replacement units, which may be null.
		 */
		public Dag getDisplayUnit() {
			return this._replacementUnits;
		}

		public Dag getDisplayValue() {
			return getValue();
		}

		public String getName() {
			return getKey();
		}

		public void set(String name, Dag value) {
			// The override doesn't support the setting of properties
		}

		/**
		 * Renaming changes the key, because getName returns getKey.
		 */
		public void setName(String name) {
            _key = name;
		}
	
	}

	/** The class is used for modeling values a state variables. 
	 * Part of a VmSubmodel description
	 */
	public static class VmModelStateVariable implements VmModelProperty, Cloneable {
		private String _name;
		private String _type;
		private boolean _flow;
		private boolean _stream;
		private boolean _discrete;
		private String _comment;
		private Dag _dimensions;
		private Boolean _protected;  // protected | public (default)
		private Dag _start;
		private Dag _fixed;
		private Dag _visible;
		private Dag _value;
		private String _direction;
		private Dag _unit;
		private Dag _displayUnit;
		
		public VmModelStateVariable(String name, String type, boolean flow, String comment) {
			this(name, type, flow, comment, null);
		}
		
		/**
		 * Keeps only the part of the name after the last '.', so "body.frame.x" becomes "x". A
		 * name that starts with '.' is kept whole. One pair of surrounding double quotes is
		 * removed from the comment, so "\"Speed\"" becomes "Speed". The name must not be null.
		 */
		public VmModelStateVariable(String name, String type, boolean flow, String comment, Dag dimensions) {
			// Store the name and the type
			// sanitize the  name
			int index = name.lastIndexOf('.');
			if (index > 0) {
				name = name.substring(index + 1);
			}
			_name = name;
			_type = type;
			
			_flow = flow;
			_dimensions = dimensions;
			
			if (comment != null) {
				
				if (comment.startsWith("\"") && comment.endsWith("\"") && comment.length() > 1) {
					comment = comment.substring(1, comment.length() - 1);
				}
				_comment = comment;
			}
			
			_value = null;
			_start = null;
			_direction = null;
			// _protected is a Boolean, and isProtected unboxes it, so it is set to FALSE here
			// rather than left null.
			_protected = Boolean.FALSE;
			_stream = false;
		}
		
		
		public String getName() {
			return _name;
		}
		
		public void setName(String name) {
			_name = name;
		}
		
		public String getType() {
			return _type;
		}
		
		public boolean isFlow() {
			return _flow;
		}
		
		public boolean isStream() {
			return _stream;
		}
		
		public void setStream(boolean value) {
			_stream = value;
		}
		
		public boolean isDiscrete() {
			return _discrete;
		}

		
		public String getComment() {
			return _comment;
		}
		
		public Dag getDimensions() {
			return _dimensions;
		}
		
		public void setDimensions(Dag dims) {
			_dimensions = dims;
		}
		
		public Dag getStartValue() {
			return _start;
		}
		
		public Dag getFixed() {
			return _fixed;
		}
		
		public Dag getValue() {
			return _value;
		}
		
		public Dag getDisplayValue() {
			return _value;
		}
		
		public Dag  get(String name) {
			// Only "value", "start" and "visible" are recognised; any other name gives null. The
			// name must not be null.
			Dag value = null;
			
			if (name.equals("value")) {
				value = getValue();
			}
			else if (name.equals("start")) {
				value = getStartValue();
			}
			else if (name.equals("visible")) {
				value = getVisibility();
			}
			
			return value;
			
		}
		
		public String getDirection() {
			return _direction;
		}
		
		
		
		public boolean isProtected() {
			// Unboxes _protected, which the constructor and setProtected always set, so the value
			// is never null here.
			return _protected;
		}
		
		public void setProtected(boolean protect) {
			_protected = protect;
		}

		
		public Dag getVisibility() {
			return _visible;
		}
		
		public void setVisibility(Dag visible) {
			_visible = visible;
		}
		
		

		public VmModelStateVariable createCopy() {
			// Clones the state variable and makes copies of the dimensions, start, fixed, value
			// and visible Dags. The unit and display unit Dags stay shared. If cloning fails, the
			// error is logged and null is returned.
			VmModelStateVariable copy = null;
			
			try { 
				copy = (VmModelStateVariable) super.clone();
				
				if (_dimensions != null) {
					copy._dimensions = _dimensions.copy();
				}
								
				if (_start != null) {
					copy._start = _start.copy();
				}
				
				if (_fixed != null) {
					copy._fixed = _fixed.copy();
				}
				
				if (_value != null) {
					copy._value = _value.copy();
				}
				
				if (_visible != null) {
					copy._visible = _visible.copy();
				}
				
				
			} catch (CloneNotSupportedException exp) {
				WmiErrorLog.log(exp);
			}
			
			return copy;
			
		}
		/** Set the start value */
		public void setStartValue(Dag value) {
			_start = value;
		}
		
		/** SetFixed value */
		public void setFixed(Dag value) { _fixed = value; }
		
		public void setValue(Dag value) {
			_value = value;
		}
		
		/** Set the direction, should be "", "input" or "output" */
		public void setDirection(String value) {
			_direction = value;
		}
		
		/** Set whether the input is discrete */
		public void setDiscrete(boolean value) {
			_discrete = value;
		}

		public int hashCode() {
			// Uses the name, type, value and start, which equals also compares, so equal variables
			// get equal hashes.
			int hash = 0;
			
			// The hash code does not consider the comments or the units.
			if (_name != null) {
				hash = _name.hashCode();
			}
			if (_type != null) {
				hash ^= _type.hashCode();
			}
			
			if (_value != null) {
				hash ^= _value.hashCode();
			}
			
			if (_start != null) {
				hash ^= _start.hashCode();
			}
			
			return hash;
		}
		
		public boolean equals(Object obj) {
			// Delegates to compatible unless both references are the same object.
			boolean flag = false;
			// Are they the same reference
			if (this == obj) {
				flag = true;
			} else if (obj instanceof VmModelStateVariable) {
				flag = compatible((VmModelStateVariable) obj);
			}
						
			return flag;
		}
		
		public boolean compatible(VmModelStateVariable other) {
			// True only when the name, type and comment match (two nulls count as a match), the
			// value matches, and the start value matches. A null on this side matches only a null
			// on the other.
			boolean flag = false;
			
			if (equals(_name, other._name) && equals(_type, other._type) && equals(_comment, other._comment)) {
				flag = true;
				
				Dag otherValue = other.getValue();
				Dag myValue = this.getValue();
				
				if (myValue == null && otherValue != null) {
					flag = false;
				}
				else if (myValue != null) {
					if (!myValue.equals(otherValue)) {
						flag = false;
					}
				}
				
				myValue = _start;
				otherValue = other._start;
				
				if (myValue ==  null && otherValue != null) {
					flag = false;
				} else if (myValue != null) {
					if (!myValue.equals(otherValue)) {
						flag = false;
					
						myValue = _fixed;
						otherValue = other._fixed;
						
						if (myValue == null && otherValue != null) {
							flag = false;
						} else if (myValue != null) {
							if (!myValue.equals(otherValue)) {
								flag = false;
							}
						}
					}
				}
				
			}
			
			return flag;
		}
		
		/** Compare two strings */
		private boolean equals(String s1, String s2) {
			// Two nulls count as equal, and a null matches only another null.
			boolean flag = false;
			
			if ((s1 == null && s2 == null) || (s1 != null && s1.equals(s2))) {
				flag = true;
			}
			
			return flag;
		}
		
		public Dag getDisplayUnit() {
			// Uses the display unit when it is set, otherwise the unit.
			Dag unit = _displayUnit;
			
			if (unit == null) {
				unit = _unit;
			}
			
			return unit;
		}
		
		public void setDisplayUnit(Dag value) {
			_displayUnit = value;
		}

		public void set(String name, Dag value) {
			// Handles "value", "visible", "start" and "protected". The protected flag becomes true
			// only when the Dag is the name "true". Any other field name is ignored.
			if (name.equals("value")) {
				this.setValue(value);
			}
			else if (name.equals("protected")) {
				this.setProtected(DagUtil.isNameNamed(value, "true"));
			}
			else if (name.equals("visible")) {
				this.setVisibility(value);
			}
			else if (name.equals("start")) {
				this.setStartValue(value);
			}
			
		}
	}


	/** A parameter is a model is a set of values to control the model's
	 * behaviour. Part of a VmSubmodel description 
	 */
	public static class VmModelParameter implements VmModelProperty, Cloneable, Comparable<Object> {
		/**
		 * Apart from name, type, value and comment, a parameter keeps its fields as named Dags in
		 * _extras, such as "dims", "visible", "displayName", "unit" and "displayunit".
		 */
		private String _name;
		private String _type;
		private Dag _value;
		private Dag _displayValue = null;
		private String _comment;
		Map<String, Dag> _extras = null;
    
		public VmModelParameter() {
			
		}
		
		public VmModelParameter(String name, String type, Dag value, String comment) {
			this(name, type, value, comment, null);
		}
		
		/**
		 * Dimensions are not a field of their own; they are stored as the "dims" extra, which
		 * creates the extras map. One pair of surrounding double quotes is removed from the
		 * comment.
		 */
		public VmModelParameter(String name, String type, Dag value, String comment, Dag dimensions) {
			_name = name;
			_type = type;
			_value = value;
			
			if (comment != null) {
				
				if (comment.startsWith("\"") && comment.endsWith("\"") && comment.length() > 1) {
					comment = comment.substring(1, comment.length() - 1);
				}
				_comment = comment;
			}
			
			if (dimensions != null) {
				addExtraField("dims", dimensions);
			}
		}
		
		public String getName() {
			return _name;
		}
		
		public void setName(String name) {
			_name = name;
		}
		
		public String getType() {
			return _type;
		}
		
		
		public Dag getValue() {
			return _value;
		}
		
		public Dag getDisplayValue() {
			// Falls back to the value when no display value has been set.
			Dag value = _displayValue;
			
			if (value == null) {
				value = _value;
			}
			
			return value;
		}
		
		public void setDisplayValue(Dag displayValue) {
			_displayValue = displayValue;
		}
		
		public String getComment() {
			return _comment;
		}
		
		public void setComment(String value) {
			_comment = value;
		}
		
		public Dag getDimensions() {
			// Reads the "dims" extra, or null when there are no extras.
			Dag dims = null;
			if (_extras != null) {
				dims = _extras.get("dims");
			}
			
			return dims;
		}
		
		public Dag get(String name) {
			// Any extra can be read by name. Returns null when the extras map has not been
			// created.
			Dag value = null;
			
			if (_extras != null) {
				value = _extras.get(name);
			}
			
			return value;
		}
		
		public boolean getBoolean(String name) {
			// True only when the extra exists and is the name Dag "true". A missing field gives
			// false.
			boolean flag = false;
			
			if (_extras != null && DagUtil.isNameNamed(_extras.get(name), "true")) {
				flag = true;
			}
			return flag;
		}

		
		public boolean equals(Object obj) {
			// Equal when the name, type and comment match, the value matches, the "dims" extras
			// match and the "displayName" extras match. Other extras, such as "visible" or units,
			// are not compared.
			boolean flag = false;
			
			if (obj == this) {
				flag = true;
			}
			else if (obj instanceof VmModelParameter) {
				VmModelParameter other = (VmModelParameter) obj;
				
				if (equals(_name, other._name) && equals(_type, other._type) && equals(_comment, other._comment)) {
					flag = true;
					
					Dag thisDag = getValue();
					Dag otherDag = other.getValue();
					
					if (thisDag == null && otherDag != null) {
						flag = false;
					}
					else if (thisDag != null) {
						if (!thisDag.equals(otherDag)) {
							flag = false;
						}
					}

					thisDag = this.getDimensions();
					otherDag = other.getDimensions();
					if (flag) {
						// Dimensions are first compared by reference, so two nulls or the same Dag
						// pass without calling equals.
						if (thisDag != otherDag) {
							if (thisDag == null) {
								flag = false;
							} else if (!thisDag.equals(other.getDimensions())) {
								flag = false;
							}
						}
					}
					
					thisDag = null;
					otherDag = null;	

					if (_extras != null) {
						thisDag = _extras.get("displayName");
					}
					
					if (other._extras != null) {
						otherDag = other._extras.get("displayName");
					}
					
					if (thisDag != null) {
						if (!thisDag.equals(otherDag)) {
							flag = false;
						}
					}
					else if (thisDag == null && otherDag != null) {
						flag = false;
					}
				}
			}
			
			return flag;
		}
		
		public int hashCode() {
			// Mixes in the name, type, value and every extra field, each key XORed with its Dag's
			// hash.
			int hash = 0;
			
			if (_name != null) {
				hash = _name.hashCode();
			}
			
			if (_type != null) {
				hash ^= _type.hashCode();
			}
			
			if (_value != null) {
				hash ^= _value.hashCode();
			}
			
			Map<String, Dag> extras = getExtraFields();
			
			if (extras != null) {
				for (String key: extras.keySet()) {
					hash ^= key.hashCode() ^ extras.get(key).hashCode();
				}
			}
			
			return hash;
		}
		
		
		public boolean compatible(VmModelParameter other) {
			// Same checks as equals, except that dimensions are not compared, so parameters that
			// differ only in "dims" are compatible.
			boolean flag = false;
			
			if (equals(_name, other._name) && equals(_type, other._type) && equals(_comment, other._comment)) {
				flag = true;
				
				Dag thisDag = getValue();
				Dag otherDag = other.getValue();
				
				if (thisDag == null && otherDag != null) {
					flag = false;
				}
				else if (thisDag != null) {
					if (!thisDag.equals(otherDag)) {
						flag = false;
					}
				}

				thisDag = null;
				otherDag = null;	

				if (_extras != null) {
					thisDag = _extras.get("displayName");
				}
				
				if (other._extras != null) {
					otherDag = other._extras.get("displayName");
				}
				
				if (thisDag != null) {
					if (!thisDag.equals(otherDag)) {
						flag = false;
					}
				}
				else if (thisDag == null && otherDag != null) {
					flag = false;
				}

			}
			
			return flag;
		}
		
		/** Compare two strings */
		private boolean equals(String s1, String s2) {
			// Two nulls count as equal, and a null matches only another null.
			boolean flag = false;
			
			if ((s1 == null && s2 == null) || (s1 != null && s1.equals(s2))) {
				flag = true;
			}
			
			return flag;
		}

		public VmModelParameter createCopy() {
			// Clones the parameter and deep-copies the value and each extra into a new map. The
			// display value Dag stays shared. If cloning fails, the error is logged and null is
			// returned.
			VmModelParameter copy = null;
			
			try { 
				copy = (VmModelParameter) super.clone();
				
				if (copy != null && _value != null) {
					copy._value = _value.deepCopy();
				}
				
				if (_extras != null) {
					copy._extras = new HashMap<String, Dag>();
					
					for (String key: _extras.keySet()) {
						Dag value = _extras.get(key);
						copy._extras.put(key, value.deepCopy());
					}
				}
			} catch (CloneNotSupportedException exp) {
				WmiErrorLog.log(exp);
			}
			
			
			return copy;
		}
		
		public void addExtraField(String key, Dag value) {
    		// The map is created only when a non-null value is added. A null value removes the
    		// key, so set("visible", null) clears that field.
    		if (_extras ==  null && value != null) {
    			_extras = new HashMap<String, Dag>();
    		}
    		
    		if (value != null) {
    			_extras.put(key, value);
    		} else if (_extras != null) {
    			_extras.remove(key);
			}
    	}
		
		public Map<String, Dag> getExtraFields() {
			// Returns the live map, or null when no extra field has been added.
			return _extras;
		}
		
		public void setValue(Dag value) {
			_value = value;
		}
		
		public void setType(String value) {
			_type = value;
		}

		public int compareTo(Object obj) {
			// Compares by name, against another parameter's name or against any other object's
			// toString, so lists can be sorted by name or searched with a plain name string.
			String name = null;
			if (obj instanceof VmModelParameter) {
				name =  ((VmModelParameter) obj).getName();
			} else {
				name = obj.toString();
			}
			return _name.compareTo(name);
		}

		public Dag getDisplayUnit() {
			// Prefers the "displayunit" extra and falls back to "unit". Returns null when neither
			// is present.
			Map<String, Dag> props = getExtraFields();
			
			Dag displayUnit = null;
			
			if (props != null) {
				displayUnit = props.get("displayunit");
				
				if (displayUnit == null) {
					displayUnit = props.get("unit");
				}
			}
			
			return displayUnit;
		}

		public void set(String name, Dag value) {
			// All field names are stored as extras, so "value" ends up in the extras map and not
			// in _value.
			addExtraField(name, value);
		}

		public String toString() {
			// Formats the parameter as "name = value", for example "k = 2".
			return _name + " = " + _value.toString();
		}
	}

	/** Enumeration values for the VmSubmodel class */
	public static class VmValueEnumeration {
		/** The key */
		private String _key;
		
		/** The displayed value */
		private String _display;
		
		/**
		 * The first argument becomes the key that getKey returns. The display text is returned by
		 * getDislayValue.
		 */
		public VmValueEnumeration(String value, String display) {
			_key = value;
			_display = display;
		}
		
		public String getKey() {
			return _key;
		}
		
		public String getDislayValue() {
			return _display;
		}
	}

}
