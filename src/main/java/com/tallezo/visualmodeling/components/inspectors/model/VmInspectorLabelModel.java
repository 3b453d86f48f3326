package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;

/**
 *
 * Defines model for all the text and labels of an inspector.  It includes title
 * of the inspector and labels under each button in the group.
 */
public class VmInspectorLabelModel extends WmiTextModel {

    /**
     * constructor which sets a dialog font-family attribute-value.
     *
     * @param document the model to which this label instance is placed into.
     * @param text the content of this label instance.
     * @param attrSet the font attributes of this label instance.
     */
    public VmInspectorLabelModel(WmiMathDocumentModel document, String text, WmiFontAttributeSet attrSet) {
        super(document, text, attrSet);

        try {
            // Every label, and so every button, defaults to the Dialog font family on top of the
            // supplied attributes. A write-access failure is only logged, and the label is still
            // built without it.
            this.addAttribute("family", "Dialog");
        }
        catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        }
    }

    /**
     * constructor which sets a dialog font-family attribute-value.
     *
     * @param document the model to which this label instance is placed into.
     * @param text the content of this label instance.
     */
    public VmInspectorLabelModel(WmiMathDocumentModel document, String text) {
        super(document, text);

        try {
            // Same default as the other constructor, applied to the attribute set the superclass
            // creates.
            this.addAttribute("family", "Dialog");
        }
        catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        }
    }

    /**
     * accessor tag of the model.
     *
     * @return the tag associated with the label.
     */
    public WmiModelTag getTag() {
        // Subclasses such as the button model override this with their own tag.
        return VmInspectorTag.VM_LABEL_TAG;
    }
}
