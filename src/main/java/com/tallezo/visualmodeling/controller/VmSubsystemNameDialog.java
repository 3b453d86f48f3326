/*
 * Dialog that asks for a subsystem name. It shows a message label, a text field with a key
 * listener from VmNameValidator, and the default buttons. setModelName fills in the field and
 * records the old name, so it can only be called once the field exists. OK validates the entered
 * text under a model read lock and keeps the trimmed name as the reply only if the name is
 * accepted. getReply returns null after a cancel or a rejected name.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTextField;

public class VmSubsystemNameDialog extends VmDialog {

    private static final long serialVersionUID = -7358829310384062292L;

    /**
     * Sets the text field's preferred width in columns.
     */
    private static int TEXT_FIELD_COLUMNS = 25;

    private JTextField _field;
    private String _reply = null;
    private String _oldName = null;
    private VmDocumentModel _docModel;

    public VmSubsystemNameDialog(Frame parent, VmDocumentModel docModel) {
        super(parent);
        this._docModel = docModel;
        // The title comes from the overridable getDialogTitle, so subclasses can reuse this dialog
        // with other keys.
        this.setTitle(this.getDialogTitle());
        this.layoutDialog();
    }

    public void setModelName(String name) {
    	_field.setText(name);
        _oldName = name;
    }
    

    protected String getDialogTitle() {
        return "create_submodel_title";
    }


    protected String getDialogMessage() {
        return "create_submodel_messsage";
    }


    protected void addComponents() {
        this.setLayout(new BorderLayout());
        WmiDialogLabel label = createLabel(this.getDialogMessage());
        Container pane = this.getContentPane();
        pane.add(label, BorderLayout.NORTH);

        // The field is created here, so _field stays null until addComponents has run.
        _field = new JTextField();
        _field.setColumns(TEXT_FIELD_COLUMNS);
        _field.addKeyListener(new VmNameValidator.VmInputListener());
        pane.add(_field, BorderLayout.CENTER);

        pane.add(createDefaultButtonsPanel(), BorderLayout.SOUTH);
    }


    protected String getResourcePath() {
        return "com.tallezo.visualmodeling.controller.edit.resources.Edit";
    }

    public String getReply() {
        return _reply;
    }


    protected void okAction() {

        boolean nameAccepted = false;
        this._reply = this._field.getText();
        // If the caller already holds the write lock, no read lock is taken or released here. If
        // readLock returns false, the name is not checked and counts as rejected.
        boolean lockAlreadyOwned = WmiModelLock.ownsWriteLock(this._docModel);
        // we need to grab a read lock so that we can verify the name is valid
        if (lockAlreadyOwned || WmiModelLock.readLock(this._docModel, true)) {
            // finally make sure the value entered is acceptable
            try {
                 // The untrimmed text is validated together with the old name; trimming happens
                 // only after the name is accepted.
                 nameAccepted = VmNameValidator.acceptName(this._docModel, 
                         null, 
                         VmNameValidator.NameType.Subsystem, 
                         this._reply, 
                         _oldName,
                         true);
            } catch (WmiNoReadAccessException ex) {
                // A read-access failure is logged and leaves nameAccepted false, so the reply
                // becomes null.
                WmiErrorLog.log(ex);
            } finally {
                // Releases only a read lock that this method took itself.
                if (!lockAlreadyOwned) {
                    WmiModelLock.readUnlock(this._docModel);
                }
            }
        }

        if (nameAccepted) {
            // Surrounding spaces are dropped before super.okAction runs, so "  Pump " is stored as
            // "Pump".
            this._reply = _reply.trim();
            super.okAction();
        } else {
            // A rejected name clears the reply and skips super.okAction.
            this._reply = null;
        }

    }


    protected void cancelAction() {
        this._reply = null;
        super.cancelAction();
    }

}
