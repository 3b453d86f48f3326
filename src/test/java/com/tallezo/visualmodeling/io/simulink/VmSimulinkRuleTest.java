package com.tallezo.visualmodeling.io.simulink;

import static org.junit.Assert.assertEquals;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The Add rule of the Simulink import, which rebuilds a Sum block as a submodel of Modelica Adds.
 */
public class VmSimulinkRuleTest {

    @Test
    public void sumWithOneInputPassesThatInputToItsOutput() throws Throwable {
        RunningProgram.start();
        final List<String> wires = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel document = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
                WmiModelLock.writeLock(document, true);
                try {
                    VmDiagramModel diagram = ((VmSubmodel) document.getChild(0)).getDiagramCanvas();
                    VmSubmodel sum = new VmSubmodel(document);
                    sum.setModelName("Sum");
                    document.appendChild(sum);
                    VmIconModel s = new VmIconModel(document, sum.getIconCanvas());
                    s.setModelName("Sum");
                    s.setComponentName("S");
                    s.setParameters(Collections.singletonList(new VmModelParameter("Inputs", "String", DagUtil.createStringDag("+"), "")));
                    diagram.appendChild(s);
                    for (String name : new String[] { "C", "G" }) {
                        VmIconModel icon = new VmIconModel(document);
                        icon.setModelName("Block");
                        icon.setComponentName(name);
                        diagram.appendChild(icon);
                    }
                    diagram.appendChild(connection(document, "C.1", "S.1"));
                    diagram.appendChild(connection(document, "S.1", "G.1"));

                    new VmSimulinkRule.VmAddRule().apply(s, new StringBuffer(), null);

                    VmDiagramModel inside = document.getSubmodel("S1").getDiagramCanvas();
                    for (int i = 0; i < inside.getChildCount(); i++) {
                        WmiModel child = inside.getChild(i);
                        if (child instanceof VmConnectionModel) {
                            wires.add(((VmConnectionModel) child).getStartPinName() + "-" + ((VmConnectionModel) child).getEndPinName());
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
            }
        });
        assertEquals("[S_Input1-S_Output1]", wires.toString());
    }

    private static VmConnectionModel connection(VmDocumentModel document, String start, String end) throws Exception {
        VmConnectionModel connection = new VmConnectionModel(document, null);
        connection.setStartPinName(start);
        connection.setEndPinName(end);
        return connection;
    }
}
