package com.tallezo.maplesim.plugin.element;

import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDocumentPanel;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.controller.file.VmFileOpen;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Wraps one open document model for plugins. Two handles are equal when they wrap the same model
 * instance, so a fresh handle can be created on every call.
 */
public class MapleSimDocumentHandle extends MapleSimElement {
    // this is the model for the document this class wraps
    VmDocumentModel _docModel;
    /**
     * The wait off the GUI thread polls up to 40 times, 50 ms apart, so it gives up after about 2
     * seconds (40 × 50 ms).
     */
    private static final int RETRY_ACTIVE_DOCUMENT_SYNC = 40;
    private static final int RETRY_ACTIVE_DOCUMENT_DELAY = 50;

    MapleSimDocumentHandle(VmDocumentModel docModel) {
	_docModel = docModel;
    }

    /**
     * The frame window's active document is preferred. The generic active document view is used
     * only when the frame reports none. Returns null when neither view holds a VmDocumentModel.
     */
    public static MapleSimDocumentHandle getActiveDocument() {
	MapleSimDocumentHandle doc = null;
	WmiMathDocumentView view = VisualModelerFrameWindow.getActiveDocument();
	if(view == null)
	    view = WmiMathDocumentView.getActiveDocumentView();
	if(view != null) {
	    WmiModel model = view.getModel();
	    if(model instanceof VmDocumentModel) {
		VmDocumentModel docModel = (VmDocumentModel)model;
		doc = new MapleSimDocumentHandle(docModel);
	    }
	}
	return doc;
    }

    /**
     * Each call builds new handles. Compare them with equals, not ==.
     */
    public static List<MapleSimDocumentHandle> getAllDocuments() {
	List<MapleSimDocumentHandle> l = new ArrayList<MapleSimDocumentHandle>();
	VmDocumentPanel docPanel = VisualModelerFrameWindow.getDocumentPanel();
	Iterator<VmDocumentModel> i = docPanel.getOpenDocuments();
	while(i.hasNext()) {
	    l.add(new MapleSimDocumentHandle(i.next()));
	}
	return l;
    }

    /**
     * The active submodel is read under the document's read lock. The unlock is in finally, so the
     * lock is released even when the read access check fails.
     */
    public static MapleSimSubsystemHandle getActiveSubsystem() {
	MapleSimSubsystemHandle activeSubsystem = null;
	WmiMathDocumentView doc = WmiMathDocumentView.getActiveDocumentView();

	if(doc instanceof VmDocumentView) {
	    VmDocumentView docView = (VmDocumentView)doc;
	    WmiModel docModel = docView.getModel();

	    WmiModelLock.readLock(docModel, true);
	    try {
		VmSubmodel subsystem = docView.getActiveModel();

		if(subsystem != null){
		    activeSubsystem = new MapleSimSubsystemHandle(subsystem);
		}
	    } catch(WmiNoReadAccessException e) {
		MapleSimPluginFactory.handleException(e);
	    } finally {
		WmiModelLock.readUnlock(docModel);
	    }
	}

	return activeSubsystem;
    }

    /**
     * @return the selected components and connections of the active document,
     * or null if none are selected
     */
    public static Iterator<MapleSimElement> getActiveSelection() {
	Iterator<MapleSimElement> selectionIter = null;
	WmiMathDocumentView activeView = WmiMathDocumentView.getActiveDocumentView();

	if(activeView != null) {
	    List<MapleSimElement> selectedElements = null;
	    WmiSelection docSelection = activeView.getSelection();
	    // Only drawing selections can hold components or connections. Any other kind of selection
	    // leaves the result null.
	    if(docSelection instanceof WmiDrawingSelection) {
		WmiDrawingSelection drawingSelection = (WmiDrawingSelection)docSelection;
		Iterator<WmiView> dsi = drawingSelection.getViewIterator();
		while(dsi.hasNext()) {
		    WmiView view = dsi.next();
		    MapleSimElement selectedElement = null;
		    if(view instanceof  VmIconView) {
			VmIconModel model = (VmIconModel)view.getModel();
			selectedElement = new MapleSimComponentHandle(model);
		    } else if(view instanceof VmConnectionView) {
			VmConnectionModel model = (VmConnectionModel)view.getModel();
			selectedElement = new MapleSimConnectionHandle(model);
		    }
		    // The list is created on the first match, so an empty selection returns null rather
		    // than an empty iterator.
		    if(selectedElement != null) {
			if(selectedElements == null)
			    selectedElements = new ArrayList<MapleSimElement>();
			selectedElements.add(selectedElement);
		    }
		}
	    }
	    if(selectedElements != null) {
		selectionIter = selectedElements.iterator();
	    }
	}
	return selectionIter;
    }

    public boolean equals(Object other) {
	boolean result = false;
	if(other instanceof MapleSimDocumentHandle) {
	    // This is identity comparison of the wrapped model. It matches hashCode, which delegates
	    // to the same model, and treats two null models as equal.
	    result = _docModel == ((MapleSimDocumentHandle)other)._docModel;
	}
	return result;
    }

    /**
     * call hashcode on the vm document model
     */
    public int hashCode() {
	return _docModel != null ? _docModel.hashCode() : 0;
    }
    
    /**
     * Returns a list of names for all the top level subsystems in the document
     */
    public List<String> getSubsystemNames() {
	// A document with no model, or a failed read, yields an empty list, never null.
	List<String> names = new ArrayList<String>();

	if(_docModel != null) {
	    WmiModelLock.readLock(_docModel, true);

	    try {
		int numChildren = _docModel.getChildCount();

		for(int i = 0; i < numChildren; i++) {
		    WmiModel child = _docModel.getChild(i);
		    if(child instanceof VmSubmodel) {
			String name = ((VmSubmodel)child).getModelName();
			names.add(name);
		    }
		}
	    } catch(WmiNoReadAccessException e) {
		MapleSimPluginFactory.handleException(e);
	    } finally {
		WmiModelLock.readUnlock(_docModel);
	    }
	}
	return names;
    }

    public MapleSimSubsystemHandle getSubsystem(String name) {
	// The subsystem handle looks up the name itself. A null submodel means no subsystem of that
	// name, and the unused handle is dropped.
	MapleSimSubsystemHandle handle = new MapleSimSubsystemHandle(_docModel, name);
	return handle._submodel != null ? handle : null;
    }

    /**
     * This method returns a list of paths through the model components. Each
     * string in the list is a dot delimited list of component names. The first
     * string component is the name of the component that was placed on the
     * canvas in the top level (main) submodel. The next string component is the
     * name of the component from the next level of submodel, then the next level, and
     * so on.
     *
     * For example, the string "Tank.FluidPort" would refer to the component
     * "FluidPort" from the model component "Tank" that appeared on the canvas
     * in the main diagram of the model.
     *
     * @return A List of component paths
     */
    public List<String> getModelHierarchy() {
	ArrayList<String> contents = new ArrayList<String>();
	WmiModelLock.readLock(_docModel, true);
	try {
	    // The walk starts only from the submodel named "Main". A document without it gives an
	    // empty list.
	    VmSubmodel mainModel = _docModel.getSubmodel("Main");
	    if(mainModel != null) {
		collectContents(mainModel, "", contents);
	    }
	} catch(WmiNoReadAccessException e) {
	    MapleSimPluginFactory.handleException(e);
	} finally {
	    WmiModelLock.readUnlock(_docModel);
	}
	return contents;
    }

    /**
     * Depth first: each component's path is added before the paths of its own subcomponents. The
     * caller must hold the read lock, since this does no locking itself.
     */
    private void collectContents(VmSubmodel subsysModel, String path, List<String> contents) throws WmiNoReadAccessException {
	VmDocumentModel doc = (VmDocumentModel)subsysModel.getDocument();
	VmDiagramModel canvas = subsysModel.getDiagramCanvas();
	int numComponents = canvas.getChildCount();

	for(int i = 0; i < numComponents; i++) {
	    WmiModel child = canvas.getChild(i);
	    if(child instanceof VmIconModel) {
		VmIconModel componentModel = (VmIconModel)child;
		String componentName = componentModel.getComponentName();
		int dotOffset = componentName.lastIndexOf(".");
		// A leading dot (offset 0) is not treated as a path separator, so such a name is kept
		// whole.
		if(dotOffset > 0) {
		    // if this is modelica component, it will have a full path name. Strip
		    // this down to just the component name, not the path
		    componentName = componentName.substring(dotOffset + 1);
		} // else this is a maple component, which currently has a simple name
		String componentPath;
		// Top-level components get no leading dot. For example, "" plus "Tank" gives "Tank", and
		// "Tank" plus "FluidPort" gives "Tank.FluidPort".
		if(path.length() == 0) {
		    componentPath = componentName;
		} else {
		    componentPath = path + "." + componentName;
		}
		contents.add(componentPath);

		// see if this component is a model component that is, itself, made up of sub components.
		VmSubmodel componentSubsys = doc.getSubmodel(componentModel.getModelName());
		if(componentSubsys != null) {
		    collectContents(componentSubsys, componentPath, contents);
		}
	
	    }
	}
    }

    public boolean isDirty() {
	return _docModel.documentHasChangedSinceSave();
    }

    /**
     * @return the full path and name for this model
     */
    public String getFilename() {
	return _docModel.getSavePath();
    }

    /**
     * @return just the model name, i.e. "docName" for /path/to/file/docName.mapm
     */
    public String getModelName() {
	return _docModel.getModelName();
    }

    /**
     * With a plugin, only names under "ns/" are listed, with that prefix removed. Without one,
     * only names containing no "/" are listed, which excludes every namespaced attachment. A
     * stored name with no dot gets its extension appended, e.g. "data" with extension "csv"
     * becomes "data.csv".
     */
    public List<String> getAttachments(MapleSimPlugin plugin) {
	List<String> attList = new ArrayList<String>();
	String prefix = null;
	if(plugin != null) {
	    String ns = plugin.getNamespace();
	    prefix = ns + "/";
	}
	int numAtts = _docModel.numAttachments();
	for(int i = 0; i < numAtts; i++) {
	    VmAttachment attachment = _docModel.getAttachment(i);
	    String name = attachment.getName();
	    // Filtering happens after the extension is appended, so the returned names are the same
	    // ones a caller would pass back in.
	    if(name.indexOf(".") < 0) {
		String ext = attachment.getExtension();
		if(ext != null && ext.length() > 0) {
		    name = name + "." + ext;
		}
	    }
	    if(prefix != null) {
		if(name.startsWith(prefix)) {
		    name = name.substring(prefix.length());
		    attList.add(name);
		}
	    } else {
		if(name.indexOf("/") < 0) {
		    attList.add(name);
		}
	    }
	}
	return attList;
    }

    public byte[] readBinaryAttachment(MapleSimPlugin plugin, String name) {
	byte[] attachmentData = null;
	String attachmentName = name;
	if(plugin != null) {
	    String ns = plugin.getNamespace();
	    attachmentName = ns + "/" + name;
	}
	int numAtts = _docModel.numAttachments();
	for(int i = 0; i < numAtts; i++) {
	    VmAttachment attachment = _docModel.getAttachment(i);
	    String testAttName = attachment.getName();
	    String ext = attachment.getExtension();
	    boolean extMatch = testAttName.indexOf(".") < 0 && ext != null && ext.length() > 0
		&& (testAttName + "." + ext).equals(attachmentName);
	    // Matching is exact and case sensitive against the stored name, or the stored name with its
	    // extension as listed by getAttachments, and the first match wins.
	    // Returns null when nothing matches.
	    if(testAttName.equals(attachmentName) || extMatch) {
		attachmentData = attachment.getData();
		break;
	    }
	}
	return attachmentData;
    }

    /**
     * Assumes the data is UTF-8 text, returns a String.
     */
    public String readTextAttachment(MapleSimPlugin plugin, String name) {
	String data = null;
	byte[] bytes = readBinaryAttachment(plugin, name);
	// A missing attachment stays null instead of decoding to an empty string.
	if(bytes != null) {
	    try {
		data = new String(bytes, "UTF-8");
	    } catch(UnsupportedEncodingException e) {
		MapleSimPluginFactory.handleException(e);
	    }
	}
	return data;
    }

    /**
     * @return true if the attachment was added, false if there is already an attachment with the given name
     */
    public boolean addAttachment(MapleSimPlugin plugin, String filename, boolean useOriginalExtension, boolean overwrite_flag)
    throws IllegalStateException, IOException {
	// Writes require the caller to already hold the document write lock, which a MapleSimTask
	// provides. This method never takes the lock itself.
	if(!WmiModelLock.ownsWriteLock(_docModel)) {
	    throw new IllegalStateException("Unable to write to the document: method call should be enclosed in a MapleSimTask.");
	}

	// trim any absolute path off of the name, leaving the simple name
	File f = new File(filename);
	// Only the file's simple name becomes the attachment name. The full filename is still what
	// gets read from disk.
	String attachmentName = f.getName();
	if(plugin != null) {
	    String ns = plugin.getNamespace();
	    attachmentName = ns + "/" + attachmentName;
	}

	// Stripping the extension happens after the namespace is added, so only the last dot of the
	// simple name matters. A leading-dot name like ".cfg" is left whole.
	if(!useOriginalExtension) {
	    int periodOffset = attachmentName.lastIndexOf(".");
	    if(periodOffset > attachmentName.length() - f.getName().length())
		attachmentName = attachmentName.substring(0, periodOffset);
	}

	boolean wasAdded = true;
	boolean inUse = _docModel.attachmentNameInUse(attachmentName);
	if(inUse) {
	    // With overwrite, the old attachment is removed before the new one is attached, so the
	    // name is never held twice.
	    if(overwrite_flag) {
		_docModel.removeAttachment(attachmentName);
		_docModel.attachDocument(attachmentName, filename);
	    } else {
		wasAdded = false;
	    }
	} else {
	    _docModel.attachDocument(attachmentName, filename);
	}

	return wasAdded;
    }

    public boolean addAttachment(MapleSimPlugin plugin, String attachmentName, boolean overwrite_flag, byte[] data)
    throws IllegalStateException {
	if(!WmiModelLock.ownsWriteLock(_docModel)) {
	    throw new IllegalStateException("Unable to write to the document: method call should be enclosed in a MapleSimTask.");
	}

	String fullAttachmentName = attachmentName;
	if(plugin != null) {
	    String ns = plugin.getNamespace();
	    fullAttachmentName = ns + "/" + attachmentName;
	}

	boolean wasAdded = true;
	boolean inUse = _docModel.attachmentNameInUse(fullAttachmentName);
	// The name is split at its last dot into base and extension. For example, "ns/table.v1.csv"
	// gives "ns/table.v1" and "csv". With no dot in the name after the namespace, or only a
	// leading dot, the extension is null.
	int periodOffset = fullAttachmentName.lastIndexOf(".");
	String fileExt = null;
	String fileName = fullAttachmentName;
	if(periodOffset > fullAttachmentName.lastIndexOf("/") + 1) {
	    fileName = fullAttachmentName.substring(0, periodOffset);
	    fileExt = fullAttachmentName.substring(periodOffset + 1);
	}
			
	// The in-use check uses the full name including the extension, while the new attachment is
	// stored as base plus extension.
	if(inUse) {
	    if(overwrite_flag) {
		_docModel.removeAttachment(fullAttachmentName);
		_docModel.attachDocument(fileName, fileExt, data);
	    } else { 
		wasAdded = false;
	    }
	} else {
	    _docModel.attachDocument(fileName, fileExt, data);
	}
	return wasAdded;
    }

    public boolean addAttachment(MapleSimPlugin plugin, String attachmentName, boolean overwrite_flag, String text)
    throws IllegalStateException {
	boolean attachmentAdded = false;

	try {
	    // The text is stored as UTF-8 bytes, matching readTextAttachment. The lock check happens
	    // in the byte[] overload.
	    byte[] data = text.getBytes("UTF-8");
	    attachmentAdded = addAttachment(plugin, attachmentName, overwrite_flag, data);
	} catch(UnsupportedEncodingException e) {
	    MapleSimPluginFactory.handleException(e);
	}
	return attachmentAdded;
    }

    public boolean removeAttachment(MapleSimPlugin plugin, String attachmentName)
    throws IllegalStateException {
	// Requires the write lock held by the caller, as for adding attachments.
	if(!WmiModelLock.ownsWriteLock(_docModel)) {
	    throw new IllegalStateException("Unable to write to the document: method call should be enclosed in a MapleSimTask.");
	}

	boolean removed = false;
	String fullAttachmentName = attachmentName;
	if(plugin != null) {
	    String ns = plugin.getNamespace();
	    fullAttachmentName = ns + "/" + attachmentName;
	}
	int numAtts = _docModel.numAttachments();
	_docModel.removeAttachment(fullAttachmentName);
	removed = _docModel.numAttachments() < numAtts;

	return removed;
    }

    /**
     * @return null if the document could not be opened, otherwise a MapleSimDocumentHandle
     */
    public static MapleSimDocumentHandle openDocument(String filename) {
	MapleSimDocumentHandle docHandle = null;
	VmDocumentModel docModel = null;

	// Opening must run on the GUI thread. Off that thread, the caller blocks in invokeAndWait
	// until the load finishes. An interrupt or a failure inside the loader leaves the result null.
	if(SwingUtilities.isEventDispatchThread()) {
	    docModel =  VmFileOpen.openFile(filename);
	} else {
	    try {
		FileLoader loader = new FileLoader(filename);
		SwingUtilities.invokeAndWait(loader);
		docModel = loader._docModel;
	    } catch(InterruptedException e) {
		MapleSimPluginFactory.handleException(e);
	    } catch(InvocationTargetException e) {
		MapleSimPluginFactory.handleException(e);
	    }
	}
	if(docModel != null) {
	    docHandle = new MapleSimDocumentHandle(docModel);
	}
	return docHandle;
    }

    /**
     * @return false if unable to save
     * @throws IllegalStateException if the model cannot be read
     */
    public boolean save() {
	boolean wasSaved = false;
	VmFileSave saveCommand = VmFileSave.getInstance();
	try {
	    // Saving runs in the caller's thread and needs read access. Post-save work is queued to
	    // the GUI thread only after a successful save, and is not waited for.
	    wasSaved = saveCommand.saveDocument(_docModel);
	    if(wasSaved) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			saveCommand.postSave(_docModel);
		    }
		});
	    }
	} catch(WmiNoReadAccessException e) {
	    throw new IllegalStateException("Unable to read model: save must be performed within a MapleSimTask.");
	}
	return wasSaved;
    }

    public int getID() {
	// The ID is the model's identity hash. It is only meaningful while the document is open, and
	// it is the value that setActiveDocument(int) matches against.
	return System.identityHashCode(_docModel);
    }

    /**
     * Makes this document the active one. When called off the GUI thread, waits
     * briefly for the document panel to report the change.
     * @return true if we set the active document, false otherwise (e.g. the document isn't open)
     */
    public boolean setActiveDocument() {
	// Off the GUI thread, the panel may report the change later. This polls for it and returns
	// true as soon as it shows. If it never shows within the retry limit, this still returns true
	// once the request has been made.
	boolean wasSet = false;
	VmDocumentPanel docPanel = VisualModelerFrameWindow.getDocumentPanel();
	Iterator<VmDocumentModel> docs = docPanel.getOpenDocuments();
	while(docs.hasNext()) {
	    VmDocumentModel docModel = docs.next();
	    if(docModel == _docModel) {
		WmiModelObserver modelObs = docModel.getObserver();
		// The model's observers form a linked chain. The first observer that is a view belonging
		// to a VmDocumentView is the one activated.
		while(modelObs != null) {
		    if(modelObs instanceof WmiView) {
			WmiView view = (WmiView)modelObs;
			WmiMathDocumentView domView = view.getDocumentView();
			if(domView instanceof VmDocumentView) {
			    docPanel.setActiveDocument((VmDocumentView)domView);
			    if(!SwingUtilities.isEventDispatchThread()) {
				int count = 0;
				do {
				    if(VisualModelerFrameWindow.getActiveDocument() == domView) 
					return true;
				    try {
					// this won't be blocking us on the GUI thread,
					// so this shouldn't be deadlock prone.
					Thread.sleep(RETRY_ACTIVE_DOCUMENT_DELAY); 
				    } catch(InterruptedException e) {
				    }
				} while(++count != RETRY_ACTIVE_DOCUMENT_SYNC);
			    }
			    wasSet = true;
			    break;
			}
		    }
		    modelObs = modelObs.getNextObserver();
		}
		break;
	    }
	}
	return wasSet;
    }

    public static boolean setActiveDocument(int id) {
	boolean wasSet = false;
	VmDocumentPanel docPanel = VisualModelerFrameWindow.getDocumentPanel();
	Iterator<VmDocumentModel> docs = docPanel.getOpenDocuments();
	while(docs.hasNext()) {
	    VmDocumentModel docModel = docs.next();
	    // Finds the open document whose identity hash equals the ID from getID, and activates its
	    // first observer that is itself a VmDocumentView.
	    if(System.identityHashCode(docModel) == id) {
		WmiModelObserver modelObs = docModel.getObserver();
		while(modelObs != null) {
		    if(modelObs instanceof VmDocumentView) {
			docPanel.setActiveDocument((VmDocumentView)modelObs);
			wasSet = true;
			break;
		    }
		    modelObs = modelObs.getNextObserver();
		}
		break;
	    }
	}
	return wasSet;
    }

    /**
     * @return false if there is no navigation toolbar (which means the component path can't be set) 
     */
    public boolean setComponentPath(String path) {
	boolean wasSet = false;
	VmNavigationToolbar toolBar = VisualModelerFrameWindow.getNavigationToolbar();
	// The toolbar is global to the frame, not tied to this document, so the path applies to
	// whichever document the toolbar is showing.
	if(toolBar != null) {
	    toolBar.updatePath(path);
	    wasSet = true;
	}
	return wasSet;
    }

    /**
     * @return the path representing the current submodel stack, or null if there is no navigation toolbar
     */
    public String getComponentPath() {
	String path = null;
	VmNavigationToolbar toolBar = VisualModelerFrameWindow.getNavigationToolbar();
	if(toolBar != null) {
	    path = toolBar.getActiveComponentPath();
	}
	return path;
    }

    public MapleSimDocumentHandle getDocumentHandle() {
	return this;
    }

    /**
     * No lock is taken here. Missing read or write access is turned into an IllegalStateException
     * telling the caller to use a MapleSimTask.
     */
    protected void addMetaData(String key, String value) throws IllegalStateException {
	if(_docModel != null) {
	    try {
		_docModel.addMetaData(key, value);
	    } catch(WmiNoReadAccessException e) {
		handleNoReadAccess();
	    } catch(WmiNoWriteAccessException e) {
		handleNoWriteAccess();
	    }
	}
    }

    protected String getMetaData(String key) {
	String value = null;
	if(_docModel != null) {
	    WmiModelLock.readLock(_docModel, true);
	    try {
		value = _docModel.getMetaData(key);
	    } catch(WmiNoReadAccessException e) {
		MapleSimPluginFactory.handleException(e);
	    } finally {
		WmiModelLock.readUnlock(_docModel);
	    }
	}
	return value;
    }

    /**
     * The iterator is returned after the read lock is released, so it is traversed without the
     * lock held. Returns null when there is no model or the read fails.
     */
    protected Iterator<String> getMetaDataAttributeNames() {
	Iterator<String> keys = null;
	if(_docModel != null) {
	    WmiModelLock.readLock(_docModel, true);
	    try {
		keys = _docModel.getMetaDataAttributeNames();
	    } catch(WmiNoReadAccessException e) {
		MapleSimPluginFactory.handleException(e);
	    } finally {
		WmiModelLock.readUnlock(_docModel);
	    }
	}
	return keys;
    }

    /**
     * Pairs with releaseWriteLock. A caller that gets true must release the lock, typically in a
     * finally block.
     */
    boolean obtainWriteLock() {
	return WmiModelLock.writeLock(_docModel, true);
    }

    void releaseWriteLock() {
	WmiModelLock.writeUnlock(_docModel);
    }

    /**
     * Updates the document model with the given undo name.
     */
    void updateDocument(String undoName) {
	try {
	    _docModel.update(undoName);
	} catch(Exception e) {
	    MapleSimPluginFactory.handleException(e);
	}
    }

    /**
     * Runs on the GUI thread via invokeAndWait. The result field is read by the waiting thread
     * after run returns.
     */
    private static class FileLoader implements Runnable {
	private String _filename;
	private VmDocumentModel _docModel;
	private FileLoader(String filename) {
	    _filename = filename;
	}

	public void run() {	    
	    _docModel = VmFileOpen.openFile(_filename);	    
	}
    }
}
