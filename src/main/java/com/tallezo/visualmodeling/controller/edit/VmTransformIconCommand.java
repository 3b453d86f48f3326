package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.view.VmViewOpenComponent;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.event.ActionEvent;

/**
 * <code>VmTransformIconCommand</code> is a command that updates the
 * attributes of the selected icon, such as its position or size. This is an
 * abstract class, whose implementation is provided by those commands that set
 * the <code>VmIconAttributeSet</code> values.
 */

public abstract class VmTransformIconCommand extends VmEditCommand {

    private static final long serialVersionUID = 5864327435246665604L;

    /**
     * Creates a new <code>VmTransformIconCommand</code> for the specified
     * command name.
     * 
     * @param commandName The name of the command.
     */
    protected VmTransformIconCommand(String commandName) {
        super(commandName);
    }

    /**
     * Determines whether the command should be enabled or disabled. This method
     * will return <code>false</code> if the <code>WmiView</code> is
     * <code>null</code> or it is not a view within a <code>VmDocumentView</code>
     * that can be edited. This command will also return
     * <code>false</code> if there is no <code>VmIconView</code> that is
     * currently selected.
     * 
     * @return A value of <code>true</code> if the command is enabled, else
     *         <code>false</code>
     */
    public boolean isEnabled(WmiView view) {
        boolean isEnabled = false;

        if (view != null) {
            WmiMathDocumentView docView = view.getDocumentView();

            if (docView instanceof VmDocumentView) {
                VmDocumentView vmView = (VmDocumentView)docView;
                // Disabled for immutable documents and when no icon is selected, so doCommand is
                // not reached from an enabled state without a selected icon.
                isEnabled = !vmView.isImmutable() && VmViewOpenComponent.getSelectedIcon(vmView) != null;
            }
        }
        return isEnabled;
    }

    /**
     * Executes the command. This command calls the abstract
     * <code>updateAttributes()</code> to perform the specific changes to the
     * attributes and then updates the document
     * 
     * @param e The event.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Object eventSource = e.getSource();

        if (eventSource instanceof WmiView) {
            WmiView eventView = (WmiView)eventSource;
            WmiMathDocumentView docView = eventView.getDocumentView();

            if (docView != null) {
                // The selection is looked up again at run time because it may have changed since
                // isEnabled was checked.
                VmIconView icon = VmViewOpenComponent.getSelectedIcon(docView);

                if (icon != null) {
                    VmIconModel iconModel = (VmIconModel)icon.getModel();
                    WmiAttributeSet attributeSet = iconModel.getAttributes();

                    // The attributes change only when the icon holds a VmIconAttributeSet.
                    // Otherwise the document update below still runs with no change.
                    if (attributeSet instanceof VmIconModel.VmIconAttributeSet) {
                        VmIconModel.VmIconAttributeSet iconAttributeSet = (VmIconModel.VmIconAttributeSet)attributeSet;
                        updateAttributes(iconAttributeSet);
                        // The modified set is written back, so the change does not depend on
                        // getAttributes returning the live set.
                        iconModel.setAttributes(attributeSet);
                    }

                    WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
                    try {
                        // The update is labelled with resource 5 of this command. A failed update
                        // is logged and not rethrown, so the attribute change stays in the model.
                        docModel.update(this.getResource(5));
                    } catch (WmiNoUpdateAccessException ex) {
                        WmiErrorLog.log(ex);
                    }

                }
            }
        }
    }

    /**
     * <code>updateAttributes()</code> applies the specific change to the
     * attributes of the selected icon, such as an offset of its position or a
     * scale factor for its size.
     * 
     * @param attributeSet The <code>VmIconAttributeSet</code> containing the
     *            attributes of the selected icon
     */
    protected abstract void updateAttributes(VmIconModel.VmIconAttributeSet attributeSet);
}
