// Stand-in for the worksheet's "component properties" command: finds the embedded component
// selected in a document and edits its attributes in the properties dialog.
package com.tallezo.worksheet.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.controller.embeddedcomponents.WmiECPropertiesDialog;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentModel;
import com.tallezo.worksheet.view.embeddedcomponents.WmiEmbeddedComponentView;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class WmiWorksheetEditComponentProperties extends WmiWorksheetEditCommand {
    private static final long serialVersionUID = 1L;

    public WmiWorksheetEditComponentProperties() {
        super("Edit.Component.Properties");
    }

    protected String getResourcePath() {
        return "com.tallezo.worksheet.controller.edit.resources.Edit";
    }

    /** The view, in that document, of the embedded component at the start of its selection. */
    public static WmiEmbeddedComponentView getSelectedComponent(WmiMathDocumentView doc) {
        WmiSelection selection = doc != null ? doc.getSelection() : null;
        WmiModel model = selection != null ? selection.getStartModel() : null;
        if (!(model instanceof WmiEmbeddedComponentModel)) {
            return null;
        }
        for (WmiModelObserver o = model.getObserver(); o != null; o = o.getNextObserver()) {
            if (o instanceof WmiEmbeddedComponentView && ((WmiView) o).getDocumentView() == doc) {
                return (WmiEmbeddedComponentView) o;
            }
        }
        return null;
    }

    public boolean isEnabled(WmiView view) {
        return view != null && getSelectedComponent(view.getDocumentView()) != null;
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView doc = getDocumentView(e);
        WmiEmbeddedComponentView view = getSelectedComponent(doc);
        if (view != null) {
            new WmiECPropertiesDialog(SwingUtilities.getWindowAncestor(doc), (WmiEmbeddedComponentModel) view.getModel()).setVisible(true);
        }
    }
}
