/*
 * Flags overridden properties on a component icon that have become defunct and posts one
 * diagnostics message per such property. The class registers a single instance of itself as a
 * component test when activateTest is first called. For each icon it receives, runComponentTest
 * asks VmModelOverrideTools for the defunct overrides. Each message names the component and the
 * property, and its sources and location point at the submodel named by the icon's model name.
 */
package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.visualmodeling.components.VmModelOverrideTools;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.List;

/**
 * VmInvalidOverrideTest - identify components that have overridden properties
 * that the 'master' model no longer contains.
 * 
 * 
 */


public class VmInvalidOverrideTest extends VmDiagnosticsTest {

    /**
     * Set by the constructor; keeps activateTest from creating and registering a second instance.
     */
    private static VmInvalidOverrideTest _instance = null;

    /**
     * Create the test.
     */
    public static void activateTest() {
        if (_instance == null)
            new VmInvalidOverrideTest();
    }

    private VmInvalidOverrideTest() {
        _instance = this;

        addComponentTest(this);
    }

    /**
     * Run the actual test.
     * 
     * @param ico
     *            the iconmodel describing the component under test.
     * 
     * @throws WmiNoReadAccessException
     */
    protected void runComponentTest(VmIconModel ico) throws WmiNoReadAccessException {
        // A null or empty result produces no messages.
        List defunctProperties = VmModelOverrideTools.extractDefunctOverrides(ico);
        if (defunctProperties != null && defunctProperties.size() > 0) {
            for (Object o : defunctProperties) {
                VmSubmodel.VmModelProperty prop = (VmSubmodel.VmModelProperty) o;
                // Nearest ancestor carrying the layered tag; the message is filed under that
                // ancestor's document.
                VmSubmodel sub = (VmSubmodel) WmiModelSearcher.findFirstAncestor(ico, WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG));

                String msg = getResource("Defunct_Override_Warning", new String[] { ico.getComponentName(), prop.getName() });
                VmDocumentModel doc = (VmDocumentModel) ico.getDocument();

                VmSubmodel sm;
                // This is the submodel whose name equals the icon's model name, so the reported
                // references lead to the model that the icon instantiates rather than to the icon
                // itself.
                sm = doc.getSubmodel(ico.getModelName());
                String[] sources = VmDiagnosticTools.findReferences(sm);
                String description = VmDiagnosticTools.getLocation(doc, sources);
                VmDiagnosticsMessage.addMessage((VmDocumentModel) sub.getDocument(), msg, description).setSources(sources);
            }
        }
    }
}
