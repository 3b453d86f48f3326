/*
 * Modal dialog that lists a document's stored parameter sets and lets the user store the current
 * model parameters as a new set, apply a stored set back to the document, rename sets or remove
 * them. A stored set is a text attachment with one line per parameter: a quoted name, a comma,
 * then the printed expression. Applying a set sends each expression to the math engine to be
 * parsed, and polls flags that a kernel callback sets. The nested confirmation dialogs report back
 * through the shared _confirmed flag: the actions clear it before showing a confirmation, and the
 * confirmations' OK handlers set it. After a change, the list is rebuilt from the document and the
 * document is marked changed.
 */
package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog responsible for managing the parameter sets for a given
 * document.
 */
public class VmParamSetDialog extends VmDialog implements ListSelectionListener {
    //serial ID 
    private static final long serialVersionUID = 1L;
    /**
     * Platform line separator, used to put the printed parse error on its own line in the console
     * message.
     */
    private static String NEWLINE = System.getProperty("line.separator");

    /**
     * Document whose parameter sets are listed; the one-argument constructor leaves it null, and
     * then updateAttachmentList does nothing.
     */
    protected VmDocumentModel _docModel;

    /**
     * List view backed by _attachments; it is disabled while only the placeholder entry is shown,
     * so the selection-driven actions see index -1 and return.
     */
    private JList _alist;

    /**
     * Holds the displayed attachment names, or a single padded placeholder when the document has
     * none. It is null until addComponents runs, which updateAttachmentList uses to detect that
     * the components are not built yet.
     */
    private DefaultListModel _attachments;

    /**
     * Set to true only by setConfirmed, from a confirmation dialog's OK handler; it is read once
     * the modal dialog's setVisible call returns.
     */
    private boolean _confirmed;

    /**
     * These three buttons are enabled by valueChanged only while at most one entry is selected;
     * the Remove button is not among them.
     */
    private JButton _attachb, _renameb, _openb;

    /**
     * The parsed value of the last expression sent for parsing.
     */
    private Dag _parsed;

    /**
     * Flag to indicate when the formula verification has completed.
     */
    private boolean _computationDone = false;

    /**
     * Dag of the error if there was a parse error, otherwise null.
     */
    private Dag _computationerror = null;

    /**
     * Creates the dialog with no document; the list stays empty until setDocument is called with a
     * model.
     */
    public VmParamSetDialog(Frame owner) {
        this(null, owner);
    }

    /**
     * setDocument runs before layoutDialog, and with a non-null model it already builds the
     * components itself through updateAttachmentList.
     */
    public VmParamSetDialog(VmDocumentModel docModel, Frame owner) {
        super(owner, true);
        this.setDocument(docModel);
        this.layoutDialog();
    }

    /**
     * The title is the PARAMSETS_TITLE resource followed by the model name when a document is
     * present, and the list is then rebuilt for the new document.
     */
    public void setDocument(VmDocumentModel docModel) {
        this._docModel = docModel;
        String title = this.mapResourceKey("PARAMSETS_TITLE");

        if (this._docModel != null) {
            title += " " + this._docModel.getModelName();
        }

        this.setTitle(title);
        this.updateAttachmentList();
    }

    /**
     * Resource bundle base name used by mapResourceKey and createButton to look up titles and
     * labels.
     */
    protected String getResourcePath() {
        return "com.tallezo.visualmodeling.controller.view.resources" + ".View";
    }

    /**
     * Builds the list with its column of action buttons to the right, plus a Close button
     * underneath, all inside buttonp4.
     */
    protected void addComponents() {
        Container cont = this.getContentPane();
        JPanel alistp = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        alistp.setLayout(layout);
        GridBagConstraints attachc = new GridBagConstraints();
        this._alist = new JList();

        // A prototype value fixes the cell width and height, so the list's preferred size does not
        // depend on the set names.
        this._alist.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxx");
        this._alist.addListSelectionListener(this);
        this._attachments = new DefaultListModel();
        this._alist.setModel(this._attachments);

        // _attachments is assigned just above, so updateAttachmentList skips its call back into
        // addComponents and only fills the model.
        this.updateAttachmentList();

        this._alist.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        JScrollPane scrollp = new JScrollPane(this._alist);

        this._alist.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                super.mouseClicked(event);
                // A double click applies the selected set, the same as the Use button.
                if (event.getClickCount() == 2) {
                    doUseParamSet();
                }
            }
        });

        JPanel scrollp2 = new JPanel();
        scrollp2.setLayout(new BorderLayout());
        scrollp2.add(scrollp, BorderLayout.CENTER);

        // The list column takes all extra space but fills only vertically, keeping its prototype
        // width.
        attachc.weighty = 1.0;
        attachc.weightx = 1.0;

        attachc.gridwidth = 1;
        attachc.gridheight = 1;
        attachc.gridy = 0;
        attachc.gridx = 0;

        attachc.fill = GridBagConstraints.VERTICAL;
        attachc.anchor = GridBagConstraints.CENTER;

        alistp.add(scrollp2, attachc);

        JPanel buttonp = new JPanel();
        buttonp.setLayout(layout);

        // Each button's label comes from the resource key passed to createButton.
        this._openb = this.createButton("USE_SELECTED_LABEL");
        this._openb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                doUseParamSet();
            }
        });

        JButton removeb = this.createButton("REMOVE_SELECTED_LABEL");

        removeb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                doRemove();
            }
        });

        this._renameb = this.createButton("RENAME_SELECTED_LABEL");

        this._renameb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                doRename();
            }
        });

        this._attachb = this.createButton("STORE_CURRENT_LABEL");
        this._attachb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                doStoreParamSet();
            }
        });

        JPanel buttonp2 = new JPanel();
        buttonp2.setLayout(layout);
        JPanel buttonp3 = new JPanel();
        buttonp3.setLayout(layout);

        // buttonp stays empty in row 0 of buttonp2; the actual buttons are stacked one per row in
        // buttonp3 below it.
        attachc.gridx = 0;
        attachc.gridy = 0;
        attachc.weightx = 1.0;
        attachc.weighty = 1.0;
        attachc.fill = GridBagConstraints.NONE;
        attachc.anchor = GridBagConstraints.CENTER;

        buttonp2.add(buttonp, attachc);
        attachc.gridy = 1;

        buttonp2.add(buttonp3, attachc);
        // HORIZONTAL fill makes the stacked buttons share the width of the widest one.
        attachc.fill = GridBagConstraints.HORIZONTAL;

        attachc.gridy = 0;
        buttonp3.add(this._attachb, attachc);
        attachc.gridy = 1;

        buttonp3.add(this._openb, attachc);
        attachc.gridy = 2;

        buttonp3.add(removeb, attachc);
        attachc.gridy = 3;

        buttonp3.add(this._renameb, attachc);
        attachc.gridy = 4;
        attachc.gridx = 1;

        // The button column goes into row 0 of alistp, next to the list, with zero weight so the
        // list gets all resizing.
        attachc.gridy = 0;
        attachc.weightx = 0.0;
        attachc.weighty = 0.0;
        attachc.fill = GridBagConstraints.NONE;
        attachc.anchor = GridBagConstraints.CENTER;
        alistp.add(buttonp2, attachc);

        JPanel buttonp4 = new JPanel();
        buttonp4.setLayout(new GridBagLayout());

        attachc.weighty = 1.0;
        attachc.weightx = 1.0;
        attachc.gridy = 0;
        attachc.gridx = 0;
        attachc.gridwidth = 1;
        attachc.gridheight = 1;
        attachc.anchor = GridBagConstraints.CENTER;
        attachc.fill = GridBagConstraints.BOTH;
        // attachc is reused, so these insets also apply to the Close button added below.
        attachc.insets = new Insets(5, 5, 5, 5);
        buttonp4.add(alistp, attachc);

        JButton okb = this.createButton("CLOSE_LABEL");

        okb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                okAction();
            }
        });

        attachc.gridy = 1;
        attachc.weightx = 0.0;
        attachc.weighty = 0.0;
        attachc.anchor = GridBagConstraints.EAST;
        // Close sits in the row under the list panel, anchored to the east edge.
        attachc.fill = GridBagConstraints.VERTICAL;
        buttonp4.add(okb, attachc);

        cont.add(buttonp4);
    }

    /**
     * Rebuilds the displayed names from the document's attachments; it does nothing without a
     * document.
     */
    private void updateAttachmentList() {
        if (this._docModel != null) {
            // Called from setDocument during construction before the components exist, so they are
            // built here on first use.
            if (this._attachments == null) {
                this.addComponents();
            }

            // The names to show are those listAttachments returns for "params".
            List attachments = this._docModel.listAttachments("params");

            if (attachments.size() == 0) {
                this._attachments.clear();
                // With no sets, a single padded placeholder entry is shown and the list is
                // disabled so it cannot be selected.
                this._attachments.add(0, "      " + this.mapResourceKey("NO_PARAMSETS_LABEL") + "      ");
                this._alist.setEnabled(false);
            }
            else {
                this._attachments.clear();

                int count = 0;
                Iterator iter = attachments.iterator();
                while (iter.hasNext()) {
                    String attachname = (String) iter.next();
                    // Each listed name is looked up again and the attachment's own name is shown;
                    // the lookup is expected to resolve every listed name.
                    VmAttachment attach = this._docModel.getAttachment(attachname);
                    this._attachments.add(count++, attach.getName());
                }

                this._alist.setEnabled(true);
            }
        }
    }

    /**
     * Called by the nested confirmation dialogs' OK handlers through VmParamSetDialog.this.
     */
    private void setConfirmed() {
        this._confirmed = true;
    }

    /**
     * Applies the selected set, after confirmation, as the document's parameter list and then
     * closes this dialog.
     */
    private void doUseParamSet() {
        if (this._alist.getSelectedIndex() == -1) {
            return;
        }

        // The selected entry is an attachment name, so it is used directly as the lookup key.
        VmAttachment attachment = this._docModel.getAttachment((String) this._alist.getSelectedValue());

        if (attachment != null) {
            this._confirmed = false;

            // Local confirmation dialog; OK sets _confirmed through setConfirmed, and closing it
            // any other way leaves _confirmed false.
            class ConfirmDialog extends VmDialog {
                //serial ID
                private static final long serialVersionUID = 0L; 
                /**
                 * Constructor
                 * 
                 * @param owner
                 */
                public ConfirmDialog(JDialog owner) {
                    super(owner, true);
                    this.setTitle(mapResourceKey("CONFIRM_PARAMSET"));
                    this.layoutDialog();

                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
                 */
                protected String getResourcePath() {
                    return "com.tallezo.visualmodeling.controller" + ".view.resources.View";
                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
                 */
                protected void okAction() {
                    VmParamSetDialog.this.setConfirmed();
                    super.okAction();
                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
                 */
                protected void addComponents() {
                    this.getContentPane().setLayout(new GridLayout(2, 1));
                    this.getContentPane().add(this.createLabel("CONFIRM_PARAMSET_LABEL"));
                    this.getContentPane().add(this.createDefaultButtonsPanel());
                }
            }

            ConfirmDialog dlg = new ConfirmDialog(this);

            // setVisible blocks because the dialog is modal, so _confirmed holds the user's answer
            // when the next line runs.
            dlg.setVisible(true);

            // Declining returns before any parsing and leaves this dialog open.
            if (!this._confirmed) {
                return;
            }

            // Reads the attachment bytes line by line with the platform default charset.
            BufferedReader contents = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(attachment.getData())));

            List params = new ArrayList();

            try {
                String line = contents.readLine();

                while (line != null) {
                    line = line.trim();

                    // Example: the line "k", 3*x has its comma at index 3, so the name is "k", the
                    // quotes are stripped to k, and " 3*x" is sent for parsing.
                    int comma = line.indexOf(",");

                    // Lines without a comma, or with the comma first, are skipped.
                    if (comma > 0) {
                        String name = line.substring(0, comma).trim();

                        // Names of one character are skipped. The opening and closing quotes are
                        // stripped independently, so an unquoted name is kept as is.
                        if (name.length() > 1) {
                            if (name.charAt(0) == '\"') {
                                name = name.substring(1);
                            }

                            if (name.charAt(name.length() - 1) == '\"') {
                                name = name.substring(0, name.length() - 1);
                            }

                            String exprStr = line.substring(comma + 1);
                            // Each expression is parsed synchronously through the math engine; a
                            // parse failure yields DagConstants.EMPTY instead of an exception.
                            Dag expr = this.StringToDag(this._docModel, exprStr);

                            params.add(new VmSubmodel.VmModelParameter(name, "", expr, ""));
                        }
                    }

                    line = contents.readLine();
                }
            }
            catch (IOException e1) {
                // On a read error, the parameters parsed so far are still applied below.
                WmiErrorLog.log(e1);
            }

            // All expressions are parsed before the write lock is taken, so the lock is not held
            // while polling the engine; the lock is released in finally even if an update call
            // throws.
            WmiModelLock.writeLock(this._docModel, true);
            try {
                // The parsed list replaces the document's parameters, and update records the
                // change under the UNDO_USEPARAMSET label.
                this._docModel.setParameters(params);
                this._docModel.update(this.mapResourceKey("UNDO_USEPARAMSET"));

                // The inspector is invalidated so it shows the new parameter values.
                VisualModelerFrameWindow.getDockPanel().invalidateInspector();
                this._docModel.setDocumentChanged();
            }
            catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                WmiModelLock.writeUnlock(this._docModel);
            }
        }

        // Reached after applying a set or when the selected name no longer resolves; either way
        // this dialog closes.
        this.dispose();
    }

    /**
     * Called from the kernel callback in StringToDag to hand back the parsed result.
     */
    private void setExpression(Dag expression) {
        this._parsed = expression;
    }

    /**
     * Return a Dag representation of the indicated string. Sends the
     * string to Maple for parsing, then transforms to the corresponding
     * Dag.
     * 
     * @param docModel
     *            Document model passed on to sendCommand.
     * @param str
     *            String to be parsed.
     * @return Dag representation of the string, or DagConstants.EMPTY, if
     *         parsing fails for some reason.
     */
    private Dag StringToDag(final VmDocumentModel docModel, String str) {
        if (str == null || str.length() == 0) {
            return DagConstants.EMPTY;
        }

        // Send the string to maple to get a Dag back.
        // Note that docModel is not used by sendCommand.
        this.setComputationDone(false);
        // Both flags are reset before sending, so the wait loop does not see a result or error
        // left over from the previous expression.
        this.setComputationError(null);
        // A semicolon is appended to terminate the statement sent to the engine.
        this.sendCommand(docModel, str + ";", new VmKernelAdapter() {

            /*
             * (non-Javadoc)
             * 
             * @see com.tallezo.client.KernelAdapter#processError(com.tallezo.client.KernelEvent)
             */
            public boolean processError(KernelEvent event) {
                // An error ends the wait and records the error Dag, which the caller checks after
                // the loop.
                VmParamSetDialog.this.setComputationDone(true);
                VmParamSetDialog.this.setComputationError(event.getDag());

                return true;
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.tallezo.client.KernelAdapter#processRealMath(com.tallezo.client.KernelEvent)
             */
            public boolean processRealMath(KernelEvent event) {
                // Real-math results are handled exactly like text results.
                return this.processText(event);
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.tallezo.client.KernelAdapter#processComputationStateChange(com.tallezo.client.KernelEvent)
             */
            public boolean processComputationStateChange(KernelEvent event) {
                // State changes are acknowledged but do not end the wait.
                return true;
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.tallezo.client.KernelAdapter#processText(com.tallezo.client.KernelEvent)
             */
            public boolean processText(KernelEvent event) {
                // The expression is stored before the done flag is raised, so the polling loop
                // never sees done with a stale expression.
                VmParamSetDialog.this.setExpression(event.getDag());
                VmParamSetDialog.this.setComputationDone(true);

                return true;
            }
        });

        // Polls every 10 ms with no timeout, and keeps waiting until a text, real-math or error
        // callback has fired.
        while (!this._computationDone) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                // ignore
            }
        }

        // On an error, the input and the printed error are logged, and EMPTY is returned instead
        // of the parsed value.
        if (this._computationerror != null) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
                    VmParamSetDialog.class, "Unable to process value = " + str
                            + VmParamSetDialog.NEWLINE
                            + DagBuilder.lPrint(this._computationerror));
            this._parsed = DagConstants.EMPTY;
        }

        return this._parsed;
    }

    /**
     * Renames the selected set, asking again when the extension changes or the new name belongs to
     * another attachment.
     */
    private void doRename() {
        if (this._alist.getSelectedIndex() == -1) {
            return;
        }

        String oldname = (String) this._alist.getSelectedValue();
        String oldextension = "";

        // The extension is the text after the last dot, or empty when there is none; for example,
        // "run1.params" gives "params".
        int dot = oldname.lastIndexOf('.');

        if (dot >= 0) {
            oldextension = oldname.substring(dot + 1);
        }

        String name = null;

        NameQueryDialog namedlg;
        String newextension;

        // Each pass asks for a name; an unconfirmed warning restarts the loop with a fresh prompt.
        while (true) {
            namedlg = this.new NameQueryDialog(oldname, this, "ENTER_PARAMSET_NAME");

            namedlg.setVisible(true);

            name = namedlg.getName();

            // Cancelling the name prompt leaves the set unchanged.
            if (name == null) {
                return;
            }

            newextension = "";
            dot = name.lastIndexOf('.');

            if (dot >= 0) {
                newextension = name.substring(dot + 1);
            }

            // Example: renaming "run1.params" to "run2.txt" or to "run2" changes the extension
            // from "params" to "txt" or to empty, so confirmation is required.
            if (!newextension.equals(oldextension)) {
                this._confirmed = false;

                class ConfirmDialog extends VmDialog {
                    //serial ID
                    private static final long serialVersionUID = 0L; 
                    /**
                     * Constructor
                     * 
                     * @param owner
                     */
                    public ConfirmDialog(JDialog owner) {
                        super(owner, true);
                        this.setTitle(mapResourceKey("CONFIRM_RENAME"));
                        this.layoutDialog();

                    }

                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
                     */
                    protected String getResourcePath() {
                        return "com.tallezo.visualmodeling."
                                + "controller.view.resources.View";
                    }

                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
                     */
                    protected void okAction() {
                        VmParamSetDialog.this.setConfirmed();
                        super.okAction();
                    }

                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
                     */
                    protected void addComponents() {
                        this.getContentPane().setLayout(new GridLayout(2, 1));
                        this.getContentPane().add(this.createLabel("CONFIRM_RENAME_LABEL"));
                        this.getContentPane().add(this.createDefaultButtonsPanel());
                    }
                }

                ConfirmDialog dlg = new ConfirmDialog(this);

                dlg.setVisible(true);

                if (!this._confirmed) {
                    continue;
                }
            }
            // Keeping the current name is not a duplicate.
            else if (!name.equals(oldname) && this._docModel.getAttachment(name) != null) {
                this._confirmed = false;

                // Warns that the chosen name is already used by another attachment.
                class DuplicateDialog extends VmDialog {
                    //serial ID
                    private static final long serialVersionUID = 0L; 
                    /**
                     * Constructor
                     * 
                     * @param owner
                     */
                    public DuplicateDialog(JDialog owner) {
                        super(owner, true);
                        this.setTitle(mapResourceKey("DUPLICATE_PARAM_SET"));
                        this.layoutDialog();

                    }

                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
                     */
                    protected String getResourcePath() {
                        return "com.tallezo.visualmodeling."
                                + "controller.view.resources.View";
                    }

                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
                     */
                    protected void addComponents() {
                        this.getContentPane().setLayout(new GridLayout(2, 1));
                        this.getContentPane().add(this.createLabel("DUPLICATE_PARAM_SET_LABEL"));
                        this.getContentPane().add(this.createDefaultButtonsPanel());
                    }
                }

                DuplicateDialog dlg = new DuplicateDialog(this);

                dlg.setVisible(true);

                // The loop goes back to the name prompt unless _confirmed is true at this point.
                if (!this._confirmed) {
                    continue;
                }
            }

            // Reached when the extension is unchanged and the name is free or unchanged, or when
            // the extension warning was confirmed.
            break;
        }

        // Keeping the old name is a no-op; otherwise the attachment is renamed in place and the
        // list and palette are refreshed.
        if (!oldname.equals(name)) {
            this._docModel.getAttachment(oldname).setName(name);
            this.updateAttachmentList();
            this._docModel.setDocumentChanged();
            VmAttachmentsPalette.refreshTreeContents();
        }
    }

    /**
     * Removes every selected set after one confirmation; Remove stays enabled for multiple
     * selections.
     */
    private void doRemove() {
        if (this._alist.getSelectedIndex() == -1) {
            return;
        }

        this._confirmed = false;

        class ConfirmDialog extends VmDialog {
            //serial ID
            private static final long serialVersionUID = 0L; 
            /**
             * Constructor
             * 
             * @param owner
             */
            public ConfirmDialog(JDialog owner) {
                super(owner, true);
                this.setTitle(mapResourceKey("CONFIRM_REMOVAL"));
                this.layoutDialog();

            }

            /*
             * (non-Javadoc)
             * 
             * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
             */
            protected String getResourcePath() {
                return "com.tallezo.visualmodeling.controller" + ".view.resources.View";
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
             */
            protected void okAction() {
                VmParamSetDialog.this.setConfirmed();
                super.okAction();
            }

            /*
             * (non-Javadoc)
             * 
             * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
             */
            protected void addComponents() {
                this.getContentPane().setLayout(new GridLayout(2, 1));
                this.getContentPane().add(this.createLabel("CONFIRM_REMOVAL_LABEL"));
                this.getContentPane().add(this.createDefaultButtonsPanel());
            }
        }

        ConfirmDialog dlg = new ConfirmDialog(this);

        dlg.setVisible(true);

        // Only OK on the confirmation sets _confirmed; any other close leaves all sets in place.
        if (this._confirmed) {
            Object[] selected = this._alist.getSelectedValues();

            for (int i = 0; i < selected.length; i++) {
                this._docModel.removeAttachment((String) selected[i]);
            }

            this.updateAttachmentList();
            this._docModel.setDocumentChanged();
            VmAttachmentsPalette.refreshTreeContents();
        }
    }

    /**
     * Saves the document's current parameters as a "params" attachment under a name chosen by the
     * user.
     */
    private void doStoreParamSet() {
        // Get unique name from user

        String name = "";

        while (name.trim().length() == 0) {
            // The prompt is pre-filled with the selected set's name, so storing over an existing
            // set takes a single OK.
            NameQueryDialog dlg = this.new NameQueryDialog(this._alist.getSelectedValue() != null ? (String) this._alist.getSelectedValue()
                    : "", this, "ENTER_PARAMSET_NAME");

            dlg.setVisible(true);

            name = dlg.getName();

            if (name == null) {
                return;
            }

            // The name is forced to end in ".params": "run1" becomes "run1.params", "run1.txt"
            // becomes "run1.params", and "run1.params" is kept.
            String extension = "";
            int dot = name.lastIndexOf('.');

            if (dot >= 0) {
                extension = name.substring(dot + 1);

                if (!extension.equals("params")) {
                    name = name.substring(0, dot) + ".params";
                }
            }
            else {
                name = name + ".params";
            }
        }

        // The parameters are read and the attachment is written while the read lock is held;
        // finally releases it on every path, including the early return.
        WmiModelLock.readLock(this._docModel, true);
        try {
            List params = this._docModel.getParameters();

            // Writes each parameter as a quoted name, a comma and the printed value, the line
            // format that doUseParamSet parses back.
            File tmp = File.createTempFile("msimp", ".params");
            PrintWriter pout = new PrintWriter(new FileWriter(tmp));

            Iterator iter = params.iterator();

            while (iter.hasNext()) {
                VmSubmodel.VmModelParameter aparam = (VmSubmodel.VmModelParameter) iter.next();
                pout.println("\"" + aparam.getName() + "\", "
                        + DagBuilder.lPrint(aparam.getValue()));
            }

            pout.close();

            // An existing attachment with the same name needs confirmation; a dialog result of 3
            // abandons the store and leaves that attachment as it was.
            if (this._docModel.getAttachment(name) != null) {
                WmiMessageDialog dlg = new WmiMessageDialog(this.getResourcePath(), this);

                dlg.setTitle("CONFIRM_REPLACE_TITLE");
                dlg.setMessage("CONFIRM_REPLACE_MESSAGE");
                dlg.setMessageType(104);
                dlg.setOptionType(2);

                if (dlg.showDialog() == 3) {
                    return;
                }

                // The old attachment is removed first, so attachDocument can reuse its name.
                this._docModel.removeAttachment(name);
            }

            // The attachment is created from the temporary file's path; the file itself is deleted
            // only when the JVM exits.
            this._docModel.attachDocument(name, tmp.getAbsolutePath());

            VmAttachment theAttach = this._docModel.getAttachment(name);

            // The new attachment is marked internal before the palette is refreshed.
            if (theAttach != null) {
                theAttach.setCategory(VmAttachment.INTERNAL_CATEGORY);
                VmAttachmentsPalette.refreshTreeContents();
            }

            tmp.deleteOnExit();
            this.updateAttachmentList();
            this._docModel.setDocumentChanged();
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (IOException e1) {
            WmiErrorLog.log(e1);
        }
        finally {
            WmiModelLock.readUnlock(this._docModel);
        }
    }

    /**
     * Called from the kernel callback to end, or reset, the wait loop in StringToDag.
     */
    public void setComputationDone(boolean status) {
        this._computationDone = status;
    }

    /**
     * Null means no error; a non-null Dag makes StringToDag log it and return EMPTY.
     */
    public void setComputationError(Dag error) {
        this._computationerror = error;
    }

    /**
     * The document model argument is ignored; only the text and adapter reach the math engine.
     */
    public void sendCommand(VmDocumentModel docModel, String text, KernelAdapter adapter) {
        VmMathEngine.sendCommand(text, adapter, false);
    }

    /**
     * Store, Rename and Use apply to one set, so they are disabled while more than one entry is
     * selected.
     */
    public void valueChanged(ListSelectionEvent event) {
        boolean singleSelection = this._alist.getSelectedIndices().length <= 1;

        this._attachb.setEnabled(singleSelection);
        this._renameb.setEnabled(singleSelection);
        this._openb.setEnabled(singleSelection);

    }

    /**
     * Modal prompt for a name; getName returns the edited text after OK and null after cancel.
     */
    class NameQueryDialog extends VmDialog {
        //serial ID
        private static final long serialVersionUID = 0L;
        private String _name;

        private JTextField _namef;

        public NameQueryDialog(String currentname, JDialog owner, String title) {
            super(owner, true);
            this.setTitle(this.mapResourceKey(title));

            // A null current name becomes empty, so the text field's selection range below stays
            // valid.
            if (currentname == null) {
                this._name = "";
            }
            else {
                this._name = currentname;
            }

            this.layoutDialog();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
         */
        protected String getResourcePath() {
            return "com.tallezo.visualmodeling.controller" + ".view.resources.View";
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
         */
        protected void okAction() {
            // The text is read from the field only on OK, so getName reflects the user's edit.
            this._name = this._namef.getText();
            super.okAction();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.visualmodeling.components.VmDialog#cancelAction()
         */
        protected void cancelAction() {
            // Null tells the callers that the user cancelled.
            this._name = null;
            super.cancelAction();
        }

        public String getName() {
            return this._name;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
         */
        protected void addComponents() {
            this.getContentPane().setLayout(new GridLayout(2, 1));

            this._namef = new JTextField(20);
            // The initial name is fully selected, so typing replaces it.
            this._namef.setText(this._name);
            this._namef.setSelectionStart(0);
            this._namef.setSelectionEnd(this._name.length());

            this.getContentPane().add(this._namef);

            this.getContentPane().add(this.createDefaultButtonsPanel());

        }
    }

}
