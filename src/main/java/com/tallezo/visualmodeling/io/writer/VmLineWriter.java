/*
 * Builds the argument list of `Dag` values for a line, polygon or connection figure.
 * `writeArguments` keeps the superclass arguments and then appends options read from a
 * `VmLineAttributeSet`: outline color, thickness and line style. It then adds either a fill color
 * (closed non-connection shapes) or pins and arrowheads (everything else), and finally visibility
 * and smoothness. Each option is a two-element `Dag` pairing a name key with a value. `getName`
 * uses the same `isPolygon` test as `writeArguments`, so the figure name and its option set always
 * agree.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowhead;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowheadAttributes;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultLineAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.visualmodeling.model.VmLineModel;
import com.tallezo.visualmodeling.model.VmModelTag;

import java.util.ArrayList;
import java.util.List;

public class VmLineWriter extends VmPointsWriter {

    /**
     * Name keys are built once here and reused as the first element of every option pair written
     * below.
     */
    private static final Dag LINE_STYLE_KEY = DagUtil.createNameDag("linestyle");

    private static final Dag ARROW_HANDLE_KEY = DagUtil.createNameDag("handle");
    private static final Dag ARROW_FILL_KEY = DagUtil.createNameDag("fill");
    private static final Dag ARROW_ROTATE_KEY = DagUtil.createNameDag("rotate");
    private static final Dag ARROW_LINEEND_KEY = DagUtil.createNameDag("lineend");
    /**
     * The start and end keys label each whole arrow option; the handle, fill, rotate and lineend
     * keys label fields inside that arrow's nested list.
     */
    private static final Dag START_ARROW_KEY = DagUtil.createNameDag("startarrow");
    private static final Dag END_ARROW_KEY = DagUtil.createNameDag("endarrow");

    @Override
    protected void writeArguments(WmiModel model, List<Dag> args) throws WmiNoReadAccessException {
        // Superclass arguments are added first, so every option appended below follows them in
        // `args`.
        super.writeArguments(model, args);
        WmiAttributeSet attrs = model.getAttributesForRead();

        // A model whose attribute set is not a `VmLineAttributeSet` gets only the superclass
        // arguments.
        if (attrs instanceof VmLineModel.VmLineAttributeSet) {
            VmLineModel.VmLineAttributeSet lineAttrs = (VmLineModel.VmLineAttributeSet) attrs;

            // The outline color is skipped when `createColorDag` returns null, but thickness is
            // always appended.
            Dag outlineDag = VmDagWriter.createColorDag("color", lineAttrs.getOutline());
            Dag thicknessDag = VmDagWriter.createFloatDag("thickness", lineAttrs.getLineThickness());
            if (null != outlineDag) {
                args.add(outlineDag);
            }
            args.add(thicknessDag);

            // line style
            addLineStyle(model, args, lineAttrs);

            // Closed shapes get a fill color and never pins or arrows. Open lines and every
            // connection get pins and arrows but no fill.
            if (isPolygon(model)) {
                Dag fillDag = VmDagWriter.createColorDag("fill", lineAttrs.getFill());
                if (null != fillDag) {
                    args.add(fillDag);
                }

            } else {
                addModelPins(model, args, lineAttrs);
                addArrows(model, args, lineAttrs);
            }

            // Visibility and smoothness are added only when set; the smoothness string is wrapped
            // as a name `Dag`.
            Dag visible = lineAttrs.getVisibility();
            if (visible != null) {
                args.add(Dag.createDag(20, new Dag[]{DagUtil.createNameDag("visible"), visible}, null, false));
            }

            String smooth = lineAttrs.getSmoothness();
            if (smooth != null) {
                args.add(Dag.createDag(20, new Dag[]{DagUtil.createNameDag("smooth"), DagUtil.createNameDag(smooth)}, null, false));
            }

        }
    }

    protected boolean isPolygon(WmiModel model) throws WmiNoReadAccessException {
        boolean isPolygon = false;
        // A model tagged as a connection is never a polygon, even when its data array is closed,
        // so it keeps its arrows and its "connection" name.
        if (model instanceof G2DLineModel && model.getTag() != VmModelTag.VM_CONNECTION_TAG) {
            G2DLineModel lineModel = (G2DLineModel) model;
            if (lineModel.getDataArrayForRead().isClosed()) {
                isPolygon = true;
            }
        }
        return isPolygon;
    }

    @Override
    protected String getName(WmiModel model) throws WmiNoReadAccessException {
        String name = null;
        // The connection tag is checked before closure. Example: a closed, untagged `G2DLineModel`
        // gives "polygon"; an open one gives "line".
        if (model.getTag() == VmModelTag.VM_CONNECTION_TAG) {
            name = "connection";
        } else if (isPolygon(model)) {
            name = "polygon";
        } else {
            name = "line";
        }
        return name;
    }

    /**
     * Maps the numeric style codes 1 to 7 to style names. Any other code, such as 0, leaves
     * `style` null, so no linestyle option is added.
     */
    public static void addLineStyle(WmiModel model, List<Dag> args, G2DDefaultAttributeSet lineAttrs) throws WmiNoReadAccessException {
        String style = null;
        switch (lineAttrs.getLineStyle()) {
            case 2:
                style = "dot";
                break;
            case 1:
                style = "solid";
                break;
            case 3:
                style = "dash";
                break;
            case 4:
                style = "dashdot";
                break;
            case 5:
                style = "longdash";
                break;
            case 7:
                style = "spacedot";
                break;
            case 6:
                style = "spacedash";
                break;
        }
        if (style != null) {
            args.add(Dag.createDag(20, new Dag[]{LINE_STYLE_KEY, DagUtil.createNameDag(style)}, null, false));
        }
    }

    /**
     * Extension point called only for non-polygon figures, just before `addArrows`.
     */
    protected void addModelPins(WmiModel model, List<Dag> args, G2DDefaultLineAttributeSet lineAttrs) throws WmiNoReadAccessException {
        // no pins for plain lines; subclasses may add them
    }

    /**
     * The start arrow is checked before the end arrow, and each is added only when present. A line
     * can therefore carry neither, one or both arrow options, always in start-then-end order.
     */
    protected void addArrows(WmiModel model, List<Dag> args, G2DDefaultLineAttributeSet lineAttrs) {
        G2DArrowhead arrowhead = lineAttrs.getStartArrowhead();
        if (arrowhead != null) {
            G2DArrowheadAttributes arrowAttrs = arrowhead.getAttributes();

            Dag arrowArgs = getArrowArgsList(arrowhead.getHandle(), arrowAttrs);
            args.add(Dag.createDag(20, new Dag[]{START_ARROW_KEY, arrowArgs}, null, false));
        }
        arrowhead = lineAttrs.getEndArrowhead();
        if (arrowhead != null) {
            G2DArrowheadAttributes arrowAttrs = arrowhead.getAttributes();

            Dag arrowArgs = getArrowArgsList(arrowhead.getHandle(), arrowAttrs);
            args.add(Dag.createDag(20, new Dag[]{END_ARROW_KEY, arrowArgs}, null, false));
        }
    }

    /**
     * Builds four keyed fields in a fixed order: handle, fill, rotate, lineend. Handle and fill
     * are stored as `Integer` payloads, rotate as a `Boolean`, and lineend through
     * `createFloatDag`.
     */
    private Dag getArrowArgsList(int handle, G2DArrowheadAttributes arrowAttrs) {
        List<Dag> arrowArgs = new ArrayList<Dag>();


        Dag handleDag = Dag.createDag(2, null, Integer.valueOf(handle), false);

        arrowArgs.add(Dag.createDag(20, new Dag[]{ARROW_HANDLE_KEY, handleDag}, null, false));

        Dag fillDag = Dag.createDag(2, null, Integer.valueOf(arrowAttrs.getFill()), false);
        arrowArgs.add(Dag.createDag(20, new Dag[]{ARROW_FILL_KEY, fillDag}, null, false));

        Dag rotateDag = Dag.createDag(8, null, Boolean.valueOf(arrowAttrs.shouldRotate()), false);
        arrowArgs.add(Dag.createDag(20, new Dag[]{ARROW_ROTATE_KEY, rotateDag}, null, false));


        Dag lineEndDag = DagUtil.createFloatDag(arrowAttrs.getLineEnd());
        arrowArgs.add(Dag.createDag(20, new Dag[]{ARROW_LINEEND_KEY, lineEndDag}, null, false));

        // All four pairs are wrapped into one `Dag`, so the whole arrow becomes the single value
        // of its startarrow or endarrow pair.
        return Dag.createDag(30, arrowArgs.toArray(new Dag[0]), null, false);

    }

}
