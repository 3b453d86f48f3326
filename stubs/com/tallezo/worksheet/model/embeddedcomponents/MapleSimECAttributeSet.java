// Stand-in for the worksheet's attribute set of the simulation embedded component: the project
// file, the shown subsystem and component, and the stored simulation settings.
package com.tallezo.worksheet.model.embeddedcomponents;

import com.tallezo.mathdoc.model.WmiAttributeKey;

import java.io.File;

public class MapleSimECAttributeSet extends WmiEmbeddedComponentAttributeSet {
    public static final String SEPARATOR = File.separator;

    public static final WmiAttributeKey FILENAME_KEY = new ComponentAttributeKey("filename", null);
    public static final WmiAttributeKey SUBSYS_KEY = new ComponentAttributeKey("subsystem", null);
    public static final WmiAttributeKey ACTIVE_SUBSYS_KEY = new ComponentAttributeKey("activesubsystem", null);
    public static final WmiAttributeKey COMPONENT_KEY = new ComponentAttributeKey("component", null);
    public static final WmiAttributeKey DURATION_KEY = new ComponentAttributeKey("duration", null);
    public static final WmiAttributeKey SOLVER_KEY = new ComponentAttributeKey("solver", null);
    public static final WmiAttributeKey MODELICA_KEY = new ComponentAttributeKey("modelica", null);

    public MapleSimECAttributeSet() {
        super();
    }

    public String getFileName() {
        return stringValue(FILENAME_KEY);
    }

    public void setFileName(String fileName) {
        addAttribute(FILENAME_KEY, fileName);
    }

    public String getSubsystem() {
        return stringValue(SUBSYS_KEY);
    }

    public void setSubsystem(String subsystem) {
        addAttribute(SUBSYS_KEY, subsystem);
    }

    public String getComponentPath() {
        return stringValue(COMPONENT_KEY);
    }

    public void setComponentPath(String path) {
        addAttribute(COMPONENT_KEY, path);
    }

    private String stringValue(WmiAttributeKey key) {
        Object value = getAttribute(key);
        return value != null ? value.toString() : null;
    }
}
