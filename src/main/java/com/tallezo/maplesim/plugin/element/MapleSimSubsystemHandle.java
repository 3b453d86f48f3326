/*
 * Wraps one subsystem model and answers queries about its name, type, components, connections,
 * parameters and metadata. Most getters read-lock the submodel, read through its attributes or
 * diagram canvas, and release the lock in a finally block. When the submodel is null they return
 * null, an empty collection or a default. Read failures go to the plugin factory's handler or the
 * error log instead of being thrown. Parameter writes are delegated to
 * MapleSimParameter.updateParameter. The static setSelection matches handles against the active
 * subsystem's canvas and applies the resulting drawing selection later on the Swing event thread.
 */
package com.tallezo.maplesim.plugin.element;

import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * A handle to a MapleSim subsystem
 *
 */
public class MapleSimSubsystemHandle extends MapleSimElement {
	
    /**
     * Same inline, escaped print settings as the parameter class; used here to print parameter
     * values in getParameters.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS;
    /**
     * The kinds getType can report; Standalone is the default when neither the library flag nor
     * the shared flag is set.
     */
    public enum SubsystemType{
    	Library,
    	Standalone,
    	Shared
    }
    
    static {
        PRINT_OPTIONS = new WmiLPrintOptions();
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }
    
	/**
	 * The wrapped subsystem; may be null, which every accessor checks, and
	 * MapleSimParameter.updateParameter reads it directly.
	 */
	VmSubmodel _submodel;
	
	/**
	 * Finds the subsystem by name under a read lock on the document; a read failure goes to the
	 * factory handler and leaves _submodel null.
	 */
	MapleSimSubsystemHandle(VmDocumentModel doc, String subsystem) {
        WmiModelLock.readLock(doc, true);
		try {
			_submodel = doc.getSubmodel(subsystem);
		} catch (WmiNoReadAccessException e) {
			MapleSimPluginFactory.handleException(e);
		} finally {
			WmiModelLock.readUnlock(doc);
		}
	}
	
	MapleSimSubsystemHandle(VmSubmodel submodel) {
		_submodel = submodel;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is identity of the wrapped model, so separate handles for the same submodel are
		// equal; hashCode agrees by hashing that model, or 0 when it is null.
		boolean rv = false;
		if (o instanceof MapleSimSubsystemHandle) {
			rv = _submodel == ((MapleSimSubsystemHandle)o)._submodel;
		}
		return rv;
	}
	
	@Override
	public int hashCode() {
		return _submodel != null ? _submodel.hashCode() : 0;
	}
	
	/**
	 * @return The subsystem name
	 */
	public String getName() {
		String rv = null;
		// Like the other getters this gives null when the submodel is null, and a read failure is
		// swallowed and gives null.
		if (_submodel == null) {
			return rv;
		}
		WmiModelLock.readLock(_submodel, true);
		try {
			rv = _submodel.getModelName();
		} catch (WmiNoReadAccessException e) {
		} finally {
			WmiModelLock.readUnlock(_submodel);
		}
		return rv;
	}
	
	/**
	 * @return List of component names
	 */
	public List<String> getComponentNames() {
		// Only icon children of the canvas are listed, in canvas order. A name is cut after its
		// last dot, so "a.b.c" gives "c". A name whose only dot is its first character is kept
		// whole, because lastDot must be above 0.
		List<String> list = new ArrayList<String>();
		if (_submodel != null) {
			WmiModelLock.readLock(_submodel, true);
			try {
				VmDiagramModel canvas = _submodel.getDiagramCanvas();
				if (canvas != null) {
					int count = canvas.getChildCount();
					for (int i = 0; i < count; i++) {
						WmiModel child = canvas.getChild(i);
						if (child instanceof VmIconModel) {
							VmIconModel icon = (VmIconModel)child;
							String name = icon.getComponentName();
							int lastDot = name.lastIndexOf(".");
							if (lastDot > 0) {
								name = name.substring(lastDot + 1);
							}
							list.add(name);
						}
					}
				}
			} catch (WmiNoReadAccessException e) {
				MapleSimPluginFactory.handleException(e);
			}
			finally {
				WmiModelLock.readUnlock(_submodel);
			}
		}
		return list;
	}
	
	/**
	 * Get a component by name in this subsystem
	 * @param name The component name
	 * @return The corresponding icon, null otherwise
	 */
	public MapleSimComponentHandle getComponent(String name) {
		// The handle is always built, then dropped when its _icon is null, so callers get null
		// instead of an empty handle.
		MapleSimComponentHandle rv = new MapleSimComponentHandle(_submodel, name);
		if (rv._icon == null) {
			rv = null;
		}
		return rv;
	}
	
	/**
	 * @return This subsystems type
	 */
	public SubsystemType getType() {
		// Library wins over shared when both flags are set; with no submodel, or attributes of
		// another kind, Standalone is returned.
		SubsystemType rv = SubsystemType.Standalone;
		if (_submodel != null) {
			WmiMathDocumentModel doc = _submodel.getDocument();
			
			// If the caller already holds the document's write lock, no read lock is requested,
			// and the finally block releases only when this method locked. If the read lock cannot
			// be taken, the default type is returned.
			boolean ownsWrite = WmiModelLock.ownsWriteLock(doc);
			if (ownsWrite || WmiModelLock.readLock(_submodel, true)) {
				try {
					WmiAttributeSet attrs = _submodel.getAttributesForRead();
					if (attrs instanceof VmSubmodelAttributeSet) {
						VmSubmodelAttributeSet subAttrs = (VmSubmodelAttributeSet)attrs;
						
						if (subAttrs.isLibrary()) {
							rv = SubsystemType.Library;	
						}
						else if (subAttrs.isShared()) {
							rv = SubsystemType.Shared;
						}
					}
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} finally {
					if (!ownsWrite) {
						WmiModelLock.readUnlock(doc);
					}
				}
			}
		}
		return rv;
	}
	
	/**
	 * @return A map of this subsystem's parameter names to their values
	 */
	public Map<String, String> getParameters() {
		
		// A TreeMap, so names come back sorted; each value is the printed text of the parameter's
		// value, and a repeated name keeps the last one seen.
		Map<String, String> params = new TreeMap<String, String>();
		
		if (_submodel != null) {
			WmiModelLock.readLock(_submodel, true);
			try {
				WmiAttributeSet attrs = _submodel.getAttributesForRead();
				if (attrs instanceof VmSubmodelAttributeSet) {
					List pList = ((VmSubmodelAttributeSet)attrs).getParameters();
					if (pList != null) {
						for (Iterator it = pList.iterator(); it.hasNext(); ) {
							VmModelParameter param = (VmModelParameter)it.next();
							params.put(param.getName(), DagBuilder.lPrint(param.getValue(), PRINT_OPTIONS));
						}
					}
				}
			} catch (WmiNoReadAccessException e) {
				MapleSimPluginFactory.handleException(e);
			}
			finally {
				WmiModelLock.readUnlock(_submodel);
			}
		}
		
		return params;
	}
	
	/**
	 * @param param Get a parameter by name
	 * @return The corresponding parameter, null otherwise
	 */
	public MapleSimParameter getParameter(String param) {
		// Takes the first parameter whose name matches. It is built with the one-argument
		// constructor, so its unit lookup uses the active document rather than this subsystem's
		// document.
		MapleSimParameter rv = null;
		if (_submodel != null) {
			WmiModelLock.readLock(_submodel, true);
			try {
				WmiAttributeSet attrs = _submodel.getAttributesForRead();
				if (attrs instanceof VmSubmodelAttributeSet) {
					List parameters = ((VmSubmodelAttributeSet)attrs).getParameters();
					if (parameters != null) {
						for (Iterator it = parameters.iterator(); it.hasNext(); ) {
							VmModelParameter p = (VmModelParameter)it.next();
							if (p.getName().equals(param)) {
								rv = new MapleSimParameter(p);
								break;
							}
						}
					}
				}
			} catch (WmiNoReadAccessException e) {
				MapleSimPluginFactory.handleException(e);
			}
			finally {
				WmiModelLock.readUnlock(_submodel);
			}
		}
		return rv;
	}
	
	/**
	 * @param param The parameter name
	 * @param value The new parameter value
	 * @param displayUnit The display unit, ignored if null or empty
	 * @return True if the value is successfully set, false otherwise
	 */
	public boolean setParameter(String param, String value, String displayUnit) throws IllegalStateException {
		// May throw IllegalStateException when a non-String value has no frame window to parse
		// with, or when the model cannot be read or written.
		return MapleSimParameter.updateParameter(this, param, value, displayUnit);
	}
	
	/**
	 * @return List of connection names
	 */
	public List<String> getConnectionNames() {
		// Same canvas walk and last-dot trimming as getComponentNames, applied to connection
		// children instead of icons.
		List<String> list = new ArrayList<String>();
		
		if (_submodel != null) {
			WmiModelLock.readLock(_submodel, true);
			try {
				VmDiagramModel canvas = _submodel.getDiagramCanvas();
				if (canvas != null) {
					int count = canvas.getChildCount();
					for (int i = 0; i < count; i++) {
						WmiModel child = canvas.getChild(i);
						if (child instanceof VmConnectionModel) {
							VmConnectionModel cModel = (VmConnectionModel)child;
							String name = cModel.getConnectionName();
							int lastDot = name.lastIndexOf(".");
							if (lastDot > 0) {
								name = name.substring(lastDot + 1);
							}
							list.add(name);
						}
					}
				}
			} catch (WmiNoReadAccessException e) {
				MapleSimPluginFactory.handleException(e);
			} finally {
				WmiModelLock.readUnlock(_submodel);
			}
		}
		
		return list;
	}
	
	/**
	 * Get a connection by name
	 * @param name The connection name
	 * @return The corresponding connection handle, null otherwise
	 */
	public MapleSimConnectionHandle getConnection(String name) {
		// Built first and dropped when its _connection is null, so an unmatched name gives null.
		MapleSimConnectionHandle rv = new MapleSimConnectionHandle(_submodel, name);
		if (rv._connection == null) {
			rv = null;
		}
		return rv;
	}
	
	@Override
	public MapleSimDocumentHandle getDocumentHandle() {
		MapleSimDocumentHandle rv = null;
		
		// Null unless the submodel's document is a VmDocumentModel; each call makes a new handle.
		WmiMathDocumentModel model = _submodel != null ? _submodel.getDocument() : null;
		rv = model instanceof VmDocumentModel ? new MapleSimDocumentHandle((VmDocumentModel)model) : null;
		
		return rv;
	}
	
	@Override
	void addMetaData(String key, String value) throws IllegalStateException {
		// A null submodel makes this a no-op; access failures are routed to handleNoReadAccess and
		// handleNoWriteAccess.
		if (_submodel != null) {
			try {
				_submodel.addMetaData(key, value);
			} catch (WmiNoReadAccessException e) {
				handleNoReadAccess();
			} catch (WmiNoWriteAccessException e) {
				handleNoWriteAccess();
			}
		}
	}
	
	@Override
	String getMetaData(String key) {
		// Null when there is no submodel or the read fails, so callers must check.
		String rv = null;
		if (_submodel != null) {
			WmiModelLock.readLock(_submodel, true);
			try {
				rv = _submodel.getMetaData(key);
			} catch (WmiNoReadAccessException e) {
				MapleSimPluginFactory.handleException(e);
			} finally {
				WmiModelLock.readUnlock(_submodel);
			}
		}
		return rv;
	}
	
	@Override
	Iterator<String> getMetaDataAttributeNames() {
		// Null when there is no submodel or the read fails, so callers must check before
		// iterating.
		Iterator<String> it = null;
		if (_submodel != null) {
			WmiModelLock.readLock(_submodel, true);
			try {
				it = _submodel.getMetaDataAttributeNames();
			} catch (WmiNoReadAccessException e) {
				MapleSimPluginFactory.handleException(e);
			} finally {
				WmiModelLock.readUnlock(_submodel);
			}
		}
		return it;
	}
	
	/**
	 * Set the current MapleSim selection.  To clear pass in null
	 * @param componentElements - The elements to select.  Only MapleSimComponentHandle and MapleSimConnectionHandle supported.
	 * @return False iff any of the elements could not be added, true otherwise
	 */
	public static boolean setSelection(final Collection<MapleSimElement> componentElements) {
		// Returns false without selecting anything when the active view is not a VmDocumentView or
		// its active layer is not 0. Any existing selection is cleared first, and exceptions from
		// that clear are ignored.
		boolean rv = true;
		final WmiMathDocumentView activeDoc = VisualModelerFrameWindow.getActiveDocument();
		if (activeDoc instanceof VmDocumentView) {
			if (((VmDocumentView)activeDoc).getActiveLayer() != 0) {
				return false;
			}
			if (activeDoc.getSelection() != null) {
				try {
					activeDoc.setSelection(null);
				}
				catch (Exception ignored) {}
			}
			
			// Candidates come from the active subsystem's canvas, not from any handle's own
			// submodel, since this method is static.
			final VmSubmodel subsystem = MapleSimDocumentHandle.getActiveSubsystem()._submodel;
			VmDiagramModel canvas = subsystem.getDiagramCanvas();
			WmiModelLock.readLock(subsystem, true);
			try {
				int count = canvas.getChildCount();
				// Every icon and connection on the canvas goes into this set; an element from
				// elsewhere fails the membership check and makes the result false.
				Set set = new HashSet();
				for (int i = 0; i < count; i++) {
					WmiModel child = canvas.getChild(i);
					if (child instanceof VmIconModel) {
						set.add(child);
					}
					else if (child instanceof VmConnectionModel) {
						set.add(child);
					}
				}
				WmiDrawingSelection sel = null;
				// A null collection leaves sel null, which the deferred task passes on to clear
				// the selection; an empty collection gives an empty selection.
				if (componentElements != null) {
					sel = new WmiDrawingSelection(activeDoc);

					for (MapleSimElement component : componentElements) {
						WmiModel model = null;
						// An unsupported element kind sets the result to false but the loop
						// continues, so the remaining elements are still selected.
						if (component instanceof MapleSimComponentHandle) {
							model = ((MapleSimComponentHandle)component)._icon;
						}
						else if (component instanceof MapleSimConnectionHandle) {
							model = ((MapleSimConnectionHandle)component)._connection;
						}
						else {
							rv = false;
						}

						if (model != null) {
							boolean found = false;
							if (set.contains(model))  {
								// Walks the model's observer chain and adds the first WmiView
								// belonging to the active document view; if there is none, the
								// result is false.
								WmiModelObserver observer = model.getObserver();
								while (observer != null) {
									if (observer instanceof WmiView) {
										if (((WmiView) observer).getDocumentView() == activeDoc) {
											sel.add((WmiView) observer);
											found = true;
											break;
										}
									}
									observer = observer.getNextObserver();
								}
								if (!found) {
									rv = false;
								}
							}
							else {
								rv = false;
							}
						}
					}
				}
				
				final WmiDrawingSelection newSel = sel;
				// Applied later on the Swing event thread, so the return value reflects only the
				// matching done here, not whether the selection was shown.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						activeDoc.setSelection(newSel);
						if (newSel != null) {
							// Only when exactly one icon view inside a canvas view is selected is
							// the selection tool also given the selection.
							if (newSel.getViewCount() == 1) {
								G2DView view = newSel.getFirstSelectedView();
								if (view instanceof VmIconView) {
									WmiCompositeView parent = view.getParentView();
									if (parent instanceof G2DCanvasView) {
										activeDoc.getDrawingContext().getToolContext().getSelectionTool().setSelection((G2DCanvasView)parent, newSel);
									}
								}
							}
						}
						// Repaints in every case, including when the selection was cleared.
						activeDoc.repaint();
					}
				});
			}
			catch (WmiNoReadAccessException e) {
				MapleSimPluginFactory.handleException(e);
			}
			finally {
				WmiModelLock.readUnlock(subsystem);
			}
		}
		else {
			rv = false;
		}
		return rv;
	}
}
