/*
 * Describes a document file event such as load, save or close, carrying the document handle and
 * event kind, with an optional filename that overrides the one the handle reports.
 */
package com.tallezo.maplesim.plugin.event;

import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;

public class MapleSimFileEvent {

	private MapleSimDocumentHandle _docHandle;
	private Event _eventType;
	private String _filename;
	
	public MapleSimFileEvent(MapleSimDocumentHandle handle, Event eventType) {
		_docHandle = handle;
		_eventType = eventType;
	}
	
	public MapleSimDocumentHandle getDocumentHandle() {
		return _docHandle;
	}
	
	public Event getEventType() {
		return _eventType;
	}
	
	public void setFilename(String filename) {
		_filename = filename;
	}
	
	/**
	 * Takes the first non-null value from the set filename, the handle's filename, then the
	 * handle's model name; it stays null when nothing was set and the handle is null.
	 */
	public String getFilename() {
		String filename = _filename;
		if ((filename == null) && (_docHandle != null)) {
			filename = _docHandle.getFilename();
			if (filename == null) {
				filename = _docHandle.getModelName();
			}
		}
		return filename;
	}
	
	public enum Event {
		PostLoad, PreSave, PostSave, PreClose
	}
}
