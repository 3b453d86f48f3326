package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * This class writes a component (an icon placed in a diagram).  The
 * class name comes first so that a reader can insert the library model
 * before the placement, orientation and parameter entries are applied.
 * 
 */
public class VmIconWriter extends VmDagWriter {

    @Override
    protected void writeArguments(WmiModel model, List<Dag> args) throws WmiNoReadAccessException {
        // Models other than icons add no arguments.
        if (!(model instanceof VmIconModel)) {
            return;
        }
        VmIconModel icon = (VmIconModel) model;
        WmiAttributeSet attrs = icon.getAttributesForRead();

        String className = icon.getModelName();
        // A null class or component name is left out rather than written as an empty string.
        if (className != null) {
            args.add(createOption("class", DagUtil.createStringDag(className)));
        }
        String componentName = icon.getComponentName();
        if (componentName != null) {
            args.add(createOption("component", DagUtil.createStringDag(componentName)));
        }

        // bounds = [x, y, width, height]
        Rectangle2D bounds = icon.getBounds2D();
        if (bounds != null) {
            // Width and height are written, not the far corner, matching the bounds the import
            // writes. For example, a box at (10, 20) sized 40 by 30 gives [10.0, 20.0, 40.0,
            // 30.0].
            Dag boundsList = Dag.createDag(30, new Dag[] {
                    DagUtil.createDoubleDag(bounds.getX()), DagUtil.createDoubleDag(bounds.getY()),
                    DagUtil.createDoubleDag(bounds.getWidth()), DagUtil.createDoubleDag(bounds.getHeight()) }, null, false);
            args.add(createOption("bounds", boundsList));
        }

        if (attrs instanceof VmIconModel.VmIconAttributeSet) {
            VmIconModel.VmIconAttributeSet iconAttrs = (VmIconModel.VmIconAttributeSet) attrs;

            // Orientation entries are written only when they differ from the defaults.
            if (iconAttrs.getRotationAngle() != 0) {
                args.add(createOption("rotation", DagUtil.createIntDag(iconAttrs.getRotationAngle())));
            }
            if (iconAttrs.getHorizontalFlip()) {
                args.add(createOption("hflip", DagUtil.createNameDag("true")));
            }
            if (iconAttrs.getVerticalFlip()) {
                args.add(createOption("vflip", DagUtil.createNameDag("true")));
            }
            // Only the inactive state is written, as false.
            if (!iconAttrs.isActive()) {
                args.add(createOption("active", DagUtil.createNameDag("false")));
            }
            if (iconAttrs.isProtected()) {
                args.add(createOption("protected", DagUtil.createNameDag("true")));
            }
            // Written as the stored dag, which may be a condition rather than true or false.
            Dag visible = iconAttrs.getVisible();
            if (visible != null) {
                args.add(createOption("visible", visible));
            }
            Dag dims = iconAttrs.getDimensions();
            if (dims != null) {
                args.add(createOption("dims", dims));
            }

            // Parameters are always passed on, while overrides are written only when present.
            VmModelWriter.writeParameters(iconAttrs.getParameters(), args);
            if (iconAttrs.getOverrides() != null) {
                VmModelWriter.writeOverrides(iconAttrs.getOverrides(), args);
            }
        }
    }

    /**
     * Each option pairs a name dag for the key with its value.
     */
    private static Dag createOption(String key, Dag value) {
        return Dag.createDag(20, new Dag[] { DagUtil.createNameDag(key), value }, null, false);
    }
}
