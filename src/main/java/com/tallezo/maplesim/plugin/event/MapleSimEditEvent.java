/*
 * Holds one edit made to a model element: the element's handle, the kind of edit, and an optional
 * list of before-and-after values. Each constructor sets one of the three handles and leaves the
 * other two null. Callers tell which kind of element was edited by checking which getter returns a
 * value. Edit details are added afterward through addUpdate or addParameterUpdate, in the order
 * they happen.
 */
package com.tallezo.maplesim.plugin.event;

import com.tallezo.maplesim.plugin.element.MapleSimComponentHandle;
import com.tallezo.maplesim.plugin.element.MapleSimConnectionHandle;
import com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle;

import java.util.ArrayList;
import java.util.List;

public class MapleSimEditEvent {

	/*
	 * State -- see which of the various handles is set to determine which handle
	 * to return.
	 */
	private MapleSimSubsystemHandle _subsystemHandle;
	private MapleSimComponentHandle _componentHandle;
	private MapleSimConnectionHandle _connectionHandle;
	private EventType _eventType;
	/**
	 * Stays null until the first addUpdate or addParameterUpdate call, so an event with no
	 * recorded edits gives null from getUpdates, not an empty list.
	 */
	private List<ValueUpdate> _updates; // Details on edits made to the element.

	public MapleSimEditEvent(MapleSimSubsystemHandle sHandle, EventType eventType) {
		_subsystemHandle = sHandle;
		_eventType = eventType;
	}

	public MapleSimEditEvent(MapleSimComponentHandle cHandle, EventType eventType) {
		_componentHandle = cHandle;
		_eventType = eventType;
	}

	public MapleSimEditEvent(MapleSimConnectionHandle conHandle, EventType eventType) {
		_connectionHandle = conHandle;
		_eventType = eventType;
	}

	public EventType getEventType() {
		return _eventType;
	}
	
	public MapleSimComponentHandle getComponent() {
		return _componentHandle;
	}

	public MapleSimConnectionHandle getConnection() {
		return _connectionHandle;
	}

	public MapleSimSubsystemHandle getSubsystem() {
		return _subsystemHandle;
	}
	
	/**
	 * Returns the stored list itself rather than a copy, so changes made through it change the
	 * event.
	 */
	public List<ValueUpdate> getUpdates() {
		return _updates;
	}

	public enum EventType {
		AddComponent, DeleteComponent, AddConnection, CreateSubsystem, DeleteSubsystem, DeleteConnection, UpdateConnection, UpdateComponent, UpdateSubsystem
	}

	/**
	 * Entries are appended in call order and duplicates are kept; a ParameterValueChange added
	 * here has a null parameter name, unlike one added through addParameterUpdate.
	 */
	public void addUpdate(MapleSimEditEvent.UpdateType type, String preEdit, String postEdit) {
		if (_updates == null) {
			_updates = new ArrayList<MapleSimEditEvent.ValueUpdate>();
		}
		ValueUpdate vUpdate = new ValueUpdate(type, preEdit, postEdit);
		_updates.add(vUpdate);
	}
	
	public void addParameterUpdate(String parameter, String preEdit, String postEdit) {
		if (_updates == null) {
			_updates = new ArrayList<MapleSimEditEvent.ValueUpdate>();
		}
		ValueUpdate vUpdate = new ValueUpdate(parameter, preEdit, postEdit);
		_updates.add(vUpdate);
	}
	
	public enum UpdateType {
		ComponentNameChange, 
		SubsystemNameChange, 
		ParameterValueChange, 
		ConnectionNameChange, 
		ConnectionStartChange, 
		ConnectionEndChange
	}
	
	/**
	 * A non-static inner class, so each instance keeps a reference to its enclosing event and can
	 * only be created through one.
	 */
	public class ValueUpdate {
		private UpdateType _type;
		private String _before;
		private String _after;
		private String _parameter;		// Non-null if type indicates a parameter update
		
		public ValueUpdate(UpdateType type, String before, String after)  {
			_type = type;
			_before = before;
			_after = after;
		}
		
		/**
		 * Forces the type to ParameterValueChange before storing the name; this is the only
		 * constructor that sets _parameter.
		 */
		public ValueUpdate(String parameter, String before, String after)  {
			this(UpdateType.ParameterValueChange, before, after);
			_parameter = parameter;
		}
		
		public UpdateType getUpdateType() {
			return _type;
		}
		
		public String getPreEditValue() {
			return _before;
		}
		
		public String getPostEditValue() {
			return _after;
		}
		
		public String getParameter() {
			return _parameter;
		}
	}

}
