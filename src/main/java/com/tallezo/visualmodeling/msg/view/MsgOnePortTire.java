/*
 * Represents a tire component with a single connection point, named as the component name plus
 * ".hubFrame", which it reports as its port list, its picked port and its first port alike. It
 * supplies no geometry and does nothing on layout or selection, so it matters only for how ports
 * connect.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgOnePortTire extends MsgConstructView {

    protected String name;

    public MsgOnePortTire(VmIconModel model, WmiMathDocumentView view) throws WmiNoReadAccessException {
        super(model, view);
        // Captured once here; every port string this view returns is built from it.
        name = model.getComponentName();
    }

    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        return null;
    }

    public String getName() {
        return name;
    }

    protected void updateSelectedState(boolean b) {
        // does nothing
    }

    public String[] getPortNames() {
        return new String[]{
            name + ".hubFrame"
        };
    }

    /**
     * With only one port there is nothing to choose between, so the ray is ignored and the origin
     * is returned.
     */
    public Vector3f getPortTranslation(Ray ray) {
        return new Vector3f(0, 0, 0);
    }

    /**
     * The ray is ignored for the same reason: any pick resolves to the hub frame.
     */
    public String[] getPorts(Ray ray) {
        return new String[]{
            name + ".hubFrame"
        };
    }

    public boolean isDefinedParametrically() {
        return false;
    }

    public void layoutView() throws WmiNoReadAccessException {
        //does nothing
    }

    public String getFirstPort() {
        return name + ".hubFrame";
    }
}
