package com.tallezo.visualmodeling.controller.palettes;

import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import org.junit.Test;

/**
 * Renaming a component, as the model tree's rename does (VmIconModel.setComponentName), keeps the
 * probes that observe its ports pointing at them.
 */
public class ComponentRenameTest {

    @Test
    public void probeOnAPortInsideASubsystemFollowsTheRename() throws Exception {
        VmDocumentModel doc = new VmDocumentModel();
        // Every edit below runs under the write lock, which is released in finally even when the
        // assertion fails.
        WmiModelLock.writeLock(doc, true);
        try {
            VmSubmodel sub = new VmSubmodel(doc);
            sub.setModelName("Sub1");
            doc.appendChild(sub);
            VmIconModel resistor = new VmIconModel(doc);
            // The resistor sits in Sub1's diagram, so its port path is "Sub1.R1.p". After the
            // rename the path must become "Sub1.R2.p".
            sub.getDiagramCanvas().appendChild(resistor);
            resistor.setComponentName("R1");

            VmProbeModel probe = new VmProbeModel(doc, null);
            VmProbeModel.ProbeAttributeSet attrs = (VmProbeModel.ProbeAttributeSet) probe.getAttributes();
            attrs.setType(VmProbeModel.ProbeType.PortTap);
            // The connection name is the full path of the port: submodel, component and port,
            // joined by dots.
            attrs.setConnectionName("Sub1.R1.p");
            probe.setAttributes(attrs);
            probe.setContext("");
            doc.addProbe("", probe);

            resistor.setComponentName("R2");
            assertEquals("Sub1.R2.p", probe.getPortName());
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }
}
