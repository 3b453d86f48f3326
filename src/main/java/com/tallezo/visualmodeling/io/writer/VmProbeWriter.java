/*
 * Serializes a probe model into argument DAGs appended to the caller's list, always in the same
 * order: the bounds, then the outline color, fill and line thickness when the attribute set is a
 * G2DAttributeSet, then probe entries when it is a ProbeAttributeSet. Probe entries come from a
 * ProbeInfo when one exists: every component and the probed subset (each built by
 * encodeComponent), the pins, the reversed flag and optional dimensions. Without a ProbeInfo, only
 * a probe variable name is written. Connection name, optional context and an inactive marker
 * always come last. A model that is not a VmProbeModel adds nothing.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.visualmodeling.controller.view.probes.DifferentiatedProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A class to write Probe model data as DAGs.
 */
public class VmProbeWriter extends VmDagWriter {

    /**
     * The two attribute checks below are independent, so a set that passes both writes both
     * groups, with the graphics entries first.
     */
    @Override
    protected void writeArguments(WmiModel model, List<Dag> dagList)
            throws WmiNoReadAccessException {
        // Write out the bounds as a list of: minimum x, minimum y, width, height

        if (model instanceof VmProbeModel) {
            VmProbeModel probe = (VmProbeModel) model;
            Rectangle2D bounds = probe.getBounds2D();

            // Width and height are written, not the maximum corner; e.g. bounds from (10, 20) to
            // (110, 70) give 10, 20, 100, 50.
            Dag minX = DagUtil.createDoubleDag(bounds.getMinX());
            Dag minY = DagUtil.createDoubleDag(bounds.getMinY());
            Dag width = DagUtil.createDoubleDag(bounds.getWidth());
            Dag height = DagUtil.createDoubleDag(bounds.getHeight());
            Dag list = Dag.createDag(30,
                    new Dag[]{minX, minY, width,
                            height}, null, false);
            dagList.add(Dag.createDag(
                    20,
                    new Dag[]{DagUtil.createNameDag("bounds"), list}, null,
                    false));

            WmiAttributeSet set = probe.getAttributesForRead();
            if (set instanceof G2DAttributeSet) {
                G2DAttributeSet g2set = (G2DAttributeSet) set;
                Dag[] colorDags = new Dag[2];

                // A null result from createColorDag is skipped, while the thickness entry is
                // appended without a null check, so the order is color, fill, thickness.
                colorDags[0] = createColorDag("color", g2set.getOutline());
                colorDags[1] = createColorDag("fill", g2set.getFill());
                Dag[] floatDags = new Dag[1];
                floatDags[0] = createFloatDag("thickness", g2set.getLineThickness());

                if (colorDags[0] != null) {
                    dagList.add(colorDags[0]);
                }
                if (colorDags[1] != null) {
                    dagList.add(colorDags[1]);
                }

                dagList.add(floatDags[0]);
            }

            if (set instanceof VmProbeModel.ProbeAttributeSet) {
                String probeName = ((VmProbeModel.ProbeAttributeSet) set).getProbeName();
                if (probeName != null) {
                    // The key is the attribute name of PROBE_NAME_KEY, and the value is a string;
                    // no entry is written when the name is null.
                    Dag nameDag = DagUtil.createNameDag(VmProbeModel.PROBE_NAME_KEY.getAttributeName());
                    Dag nameValue = DagUtil.createStringDag(probeName);
                    Dag nameEquation = DagUtil.createEquationDag(nameDag, nameValue);
                    dagList.add(nameEquation);
                }
                VmProbeModel.ProbeAttributeSet pset = (VmProbeModel.ProbeAttributeSet) set;
                ProbeInfo info = pset.getProbeInfo();
                if (info != null) {
                    // The raw list's elements are cast to ProbeComponent one by one, so every
                    // element must be one.
                    List allComps = info.getAllComponents();

                    Dag[] cm = new Dag[allComps.size()];
                    for (int i = 0; i < cm.length; i++) {
                        cm[i] = encodeComponent((ProbeComponent) allComps.get(i));
                    }
                    // The encoded components keep the order given by getAllComponents.
                    Dag name = DagUtil.createNameDag("all");
                    Dag value = DagUtil.createListDag(cm);
                    dagList.add(DagUtil.createEquationDag(name, value));

                    // The probed subset is encoded the same way, so a component in both lists is
                    // written in full twice.
                    List pcomps = info.getProbedComponents();
                    Dag[] pm = new Dag[pcomps.size()];
                    for (int i = 0; i < pm.length; i++) {
                        pm[i] = encodeComponent((ProbeComponent) pcomps.get(i));
                    }
                    name = DagUtil.createNameDag("probed");
                    value = DagUtil.createListDag(pm);
                    dagList.add(DagUtil.createEquationDag(name, value));

                    dagList.add(DagUtil.createEquationDag(DagUtil.createNameDag("pin1"), DagUtil.createStringDag(info.getPin1())));
                    dagList.add(DagUtil.createEquationDag(DagUtil.createNameDag("pin2"), DagUtil.createStringDag(info.getPin2())));
                    // The flag is written as the string "true" or "false", while the inactive
                    // marker further down uses a name instead.
                    dagList.add(DagUtil.createEquationDag(DagUtil.createNameDag("reversed"),
                            DagUtil.createStringDag(info.isReversed() + "")));

                    // The dimensions DAG from ProbeInfo is passed through as it is and is written
                    // only when non-null.
                    Dag dims = info.getDimensions();
                    if (dims != null) {
                        dagList.add(DagUtil.createEquationDag(DagUtil.createNameDag("odims"), dims));
                    }
                } else {
                    // The variable is written as a name, not a string.
                    String pv = pset.getProbeVariable();
                    dagList.add(Dag.createDag(20,
                            new Dag[]{
                                    DagUtil.createNameDag("variable"),
                                    DagUtil.createNameDag(pv)
                            }, null, false));
                }

                // Connection name is written in both branches; context is optional.
                dagList.add(Dag.createDag(20,
                        new Dag[]{
                                DagUtil.createNameDag("connectionName"),
                                DagUtil.createNameDag(pset.getConnectionName())
                        }, null, false));
                String context = pset.getContext();
                if (context != null) {
                    dagList.add(Dag.createDag(20,
                            new Dag[]{
                                    DagUtil.createNameDag("context"),
                                    DagUtil.createNameDag(context)
                            }, null, false));
                }
                // Only the inactive state is recorded; an active probe writes no "active" entry.
                boolean isActive = pset.isActive();
                if (!isActive) {
                    dagList.add(Dag.createDag(20,
                            new Dag[]{
                                    DagUtil.createNameDag("active"),
                                    DagUtil.createNameDag("false")
                            }, null, false));
                }

            }

        }
    }

    /**
     * Builds one list per component: five fixed entries (name, quantity, unit, flow flag as a
     * string, display name), then optional entries in this order: the recursively encoded base of
     * a DifferentiatedProbeComponent, a dimension selection, and an OUTER function. numElems is
     * counted first so that the array is filled exactly; e.g. a differentiated component with
     * dimensions and no outer name gives 5 + 1 + 1 = 7 entries.
     */
    public Dag encodeComponent(ProbeComponent pc) {
        int numElems = 5;
        if (pc instanceof DifferentiatedProbeComponent) {
            numElems += 1;
        }
        // The counting checks here and the filling checks below must match, or the array would
        // have an empty slot or too few slots; getOuterName is called in both places and must
        // return the same value each time.
        int[] dims = pc.getDimensions();
        if (dims != null && dims.length > 0) {
            numElems += 1;
        }
        if (pc.getOuterName() != null) {
            numElems += 1;
        }
        Dag[] elems = new Dag[numElems];
        int at = 0;

        elems[at++] = DagUtil.createStringDag(pc.getName());
        elems[at++] = DagUtil.createStringDag(pc.getQuantity());
        elems[at++] = DagUtil.createStringDag(pc.getUnit());
        elems[at++] = DagUtil.createStringDag(pc.isFlow() + "");
        elems[at++] = DagUtil.createStringDag(pc.getDisplayName());
        if (pc instanceof DifferentiatedProbeComponent) {
            DifferentiatedProbeComponent dpc = (DifferentiatedProbeComponent) pc;
            ProbeComponent base = dpc.getBase();
            elems[at++] = encodeComponent(base);
        }

        if (dims != null && dims.length > 0) {
            // The pair is [selection, size], and only dims[0] is used: one true/false name per
            // index, taken from isProbed. E.g. dims {3} with only index 1 probed gives [[false,
            // true, false], 3].
            Dag[] dimensions = new Dag[2];
            dimensions[1] = DagUtil.createIntDag(dims[0]);
            Dag[] sel = new Dag[dims[0]];
            for (int i = 0; i < sel.length; i++) {
                Dag sd = null;
                if (pc.isProbed(i)) {
                    sd = DagUtil.createNameDag("true");
                } else {
                    sd = DagUtil.createNameDag("false");
                }
                sel[i] = sd;
            }
            dimensions[0] = DagUtil.createListDag(sel);
            elems[at++] = DagUtil.createListDag(dimensions);
        }

        String outer = pc.getOuterName();
        if (outer != null) {
            // The outer name is wrapped as a string argument of an OUTER function.
            elems[at++] = DagUtil.createFunctionDag("OUTER",
                    new Dag[]{
                            DagUtil.createStringDag(outer)
                    });
        }

        return DagUtil.createListDag(elems);
    }

}
