/*
 * Supplies the fixed set of tags that mark each kind of visual modeling element, such as the
 * canvas, icons, diagram, shapes, connections and the document. Each tag is one shared static
 * instance built from its name string. The static block runs first and constructs two command
 * objects only so that their classes are loaded when this class initializes. New tags can come
 * only from this class or its subclasses, through the protected constructor.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.visualmodeling.controller.embeddedcomponents.MapleSimECModelBrowserCommand;
import com.tallezo.visualmodeling.controller.embeddedcomponents.MapleSimLaunchModelerCommand;

/**
 * A subclass of model tag for visual modeling workspaces
 *
 */
public class VmModelTag extends WmiModelTag {

	static {
		// load classes that might not be loaded yet
		new MapleSimECModelBrowserCommand();
		// Both command instances are discarded; only the class loading their construction triggers
		// matters.
		new MapleSimLaunchModelerCommand();
	}
	
	/**
	 * These fields come after the static block in the source, so the command classes are already
	 * loaded before any tag is created.
	 */
	public static final VmModelTag VM_CANVAS_TAG 				= new VmModelTag("Visual-Model");
	public static final VmModelTag VM_COMPONENT_TAG			    = new VmModelTag("Component");
	public static final VmModelTag VM_ICON_TAG                  = new VmModelTag("VM-Icon");
	public static final VmModelTag VM_DIAGRAM_TAG               = new VmModelTag("VM-Diagram");
	public static final VmModelTag VM_CODE_TAG                  = new VmModelTag("VM-Code");
	public static final VmModelTag VM_LINE_TAG			        = new VmModelTag("VM-Line");
	public static final VmModelTag VM_POLYGON_TAG               = new VmModelTag("VM-Polygon");
	public static final VmModelTag VM_RECTANGLE_TAG             = new VmModelTag("VM-Rectangle");
	public static final VmModelTag VM_OVAL_TAG                  = new VmModelTag("VM-Oval");
	public static final VmModelTag VM_DIAMOND_TAG               = new VmModelTag("VM-Diamond");
	public static final VmModelTag VM_TEXT_TAG                  = new VmModelTag("VM-Text");
	public static final VmModelTag VM_LAYERED_TAG               = new VmModelTag("VM-Layered");
	public static final VmModelTag VM_CONNECTION_TAG            = new VmModelTag("VM-Connection");
	public static final VmModelTag VM_PROBE_TAG                 = new VmModelTag("VM-Probe");
	public static final VmModelTag VM_CONNECTOR_TAG             = new VmModelTag("VM-Connector");
    public static final VmModelTag VM_EMBEDDED_COMPONENT_TAG    = new VmModelTag("Vm-Embedded-Component");
	public static final VmModelTag VM_BOUNDS_TAG                = new VmModelTag("VM-Bounds");
	public static final VmModelTag VM_DOCUMENT                  = new VmModelTag("VM-Document");
	
	/**
	 * Tags are created by this class and its subclasses only.
	 * 
	 * @param name the name of the tag
	 */
	protected VmModelTag(String name) {
		// The name is passed unchanged to the base tag class.
		super(name);
	}
}
