/*
 * Snapshots the active modeling view when constructed: its document, current subsystem,
 * perspective layer and selected components and connections. Only the aspect named by the event
 * type is compared with static fields that hold the last reported value. If that aspect is
 * unchanged, the event marks itself null; if it changed, the static value is replaced. Because
 * those statics are shared by every instance, the order in which events are built decides what
 * counts as a change.
 */
package com.tallezo.maplesim.plugin.event;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimComponentHandle;
import com.tallezo.maplesim.plugin.element.MapleSimConnectionHandle;
import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;
import com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.util.ArrayList;
import java.util.Iterator;

public class MapleSimSelectionEvent {
	/**
	 * Marks that no perspective is known; getViewPerspective returns null for it.
	 */
	private static final int PERSPECTIVE_UNSET = -1;
	/**
	 * Indexed by the view's active layer, so layer 1 maps to "icon"; a layer outside 0 to 2 yields
	 * no name.
	 */
	private static final String[] PERSPECTIVES = new String[] {
		"diagram", 
		"icon", 
		"parameter"
	};
	
	/**
	 * Last reported values, shared by all instances; each one is updated only by an event of the
	 * matching type that finds a change.
	 */
	private static MapleSimDocumentHandle _activeDocument = null;
	private static MapleSimSubsystemHandle _activeSubsystem = null;
	private static int _activePerspective = PERSPECTIVE_UNSET;
	private static ArrayList<Object> _activeSelection = null;
	
	private MapleSimDocumentHandle _docHandle = null;
	private MapleSimSubsystemHandle _subsystemHandle = null;
	private int _perspective = PERSPECTIVE_UNSET;
	private EventType _eventType;
	private boolean _nullEvent;
	private ArrayList<Object> _selection = null;

	public MapleSimSelectionEvent(EventType eventType) {
		// With no plugins registered, the event type and all context stay unset and the shared
		// statics are left untouched.
		if (MapleSimPluginFactory.getPluginCount() == 0) {
			// If no one is listening there is no point getting all the context.
			_nullEvent = true;
		} else {
			_eventType = eventType;
			
			WmiMathDocumentView v = WmiMathDocumentView.getActiveDocumentView();
			// If the active view is not a modeling view, every field stays unset and _nullEvent
			// stays false, so the event is not suppressed.
			if (v instanceof VmDocumentView) {
				VmDocumentView vmdv = (VmDocumentView) v;
				
				// Document
				WmiModel m = v.getModel();
				if (m instanceof VmDocumentModel) {
					_docHandle = VmPluginTools.createDocumentHandle((VmDocumentModel) m);
					if (eventType == EventType.DocumentChange) {
						if (_docHandle.equals(_activeDocument)) {
							_nullEvent = true;
						} else {
							_activeDocument = _docHandle;
						}
					}
					
					// Subsystem
					_subsystemHandle = VmPluginTools.createSubsystemHandle(vmdv, null);
					if (eventType == EventType.SubsystemChange) {
						// A null subsystem always counts as a change, so two events in a row with
						// no subsystem both fire.
						if ((_subsystemHandle == null) || (!_subsystemHandle.equals(_activeSubsystem))) {
							_activeSubsystem = _subsystemHandle;
						} else {
							_nullEvent = true;
						}
					}
					
					// Perspective
					_perspective = vmdv.getActiveLayer();
					if (eventType == EventType.PerspectiveChange) {
						if (_perspective == _activePerspective) {
							_nullEvent = true;
						} else {
							_activePerspective = _perspective;
						}
					}
					
					// Selection
					_selection = null;
					
					WmiSelection selection = vmdv.getSelection();
					if (selection instanceof WmiDrawingSelection) {
						WmiDrawingSelection drawSelection = (WmiDrawingSelection) selection;
						Iterator it = drawSelection.getViewIterator();
						while (it.hasNext()) {
							WmiView selectedView = (WmiView) it.next();
							if (selectedView instanceof VmIconView) {
								VmIconModel iconModel = (VmIconModel) selectedView.getModel();
								MapleSimComponentHandle cHandle;
								// The list is created on the first icon or connection view, even
								// if no handle can be made for it. A selection of only
								// unresolvable items gives an empty list, while a selection with
								// neither kind of view leaves null; equal treats these two results
								// as different.
								if (_selection == null) {
									_selection = new ArrayList<Object>();
								}
								cHandle = VmPluginTools.createComponentHandle(iconModel);
								if (cHandle != null) {
									_selection.add(cHandle);
								}
							} else if (selectedView instanceof VmConnectionView) {
								VmConnectionModel connectionModel = (VmConnectionModel) selectedView.getModel();
								MapleSimConnectionHandle cHandle;
								if (_selection == null) {
									_selection = new ArrayList<Object>();
								}
								cHandle = VmPluginTools.createConnectionHandle(connectionModel);
								if (cHandle != null) {
									_selection.add(cHandle);
								}
							}
						}
					}
					
					if (_eventType == EventType.SelectionChange) {
						if (equal(_selection, _activeSelection)) {
							_nullEvent = true;
						} else {
							// The stored list is the same one getSelection hands out, so a
							// listener that changes it also changes the baseline for the next
							// comparison.
							_activeSelection = _selection;
						}
					}
				}
			}
		}
	}
	
	public boolean isNullEvent() {
		return _nullEvent;
	}
	
	public MapleSimDocumentHandle getDocumentHandle() {
		return _docHandle;
	}
	
	public MapleSimSubsystemHandle getSubsystemHandle() {
		return _subsystemHandle;
	}
	
	public ArrayList<Object> getSelection() {
		return _selection;
	}

	/**
	 * For example, layer 2 returns "parameter", and the unset value -1 returns null.
	 */
	public String getViewPerspective() {
		String perspective = null;
		
		if ((_perspective >= 0) && (_perspective < PERSPECTIVES.length)) {
			perspective = PERSPECTIVES[_perspective];
		}
		
		return perspective;
	}
	
	public EventType getEventType() {
		return _eventType;
	}
	
	public enum EventType {
		DocumentChange, SubsystemChange, PerspectiveChange, SelectionChange
	}
	
	/**
	 * Compares in order using each handle's equals, so [A, B] and [B, A] count as different; a
	 * null list equals only another null list.
	 */
	private boolean equal(ArrayList<Object> s1, ArrayList<Object> s2) {
		boolean equal = false;
		
		if ((s1 == null) && (s2 == null)) {
			equal = true;
		} else if ((s1 != null) && (s2 != null) && (s1.size() == s2.size())) {
			// Equal until proven otherwise.
			equal = true; 
			for (int i = 0, len = s1.size(); i < len; i++) {
				if (!s1.get(i).equals(s2.get(i))) {
					// Not equal.
					equal = false;
					break;
				}
			}
		}
		
		return equal;
	}
	
}
