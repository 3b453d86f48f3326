/*
 * Lets the user choose which variables a probe records, name the probe and set display names for
 * scalar variables. Each ProbeComponent takes one slot, or dims[0] slots (one per element) when it
 * has dimensions. _selected, _checkbox and _names are parallel arrays indexed by that slot number,
 * and every method walks the components in the same order to keep the index in step. The
 * constructors fill _selected, addComponents builds one checkbox and name field per slot, checkbox
 * events update _selected, and getSelectedVariables writes the choices back into the components.
 * okAction may run a NameVerifier and keeps the dialog open when the name is rejected.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog box used to choose the variables for which the probe will determine values for.
 */
public class VmProbeDialog extends VmDialog implements ActionListener {
    private static final String PROBE_NAME_LABEL = "Probe_Name_Label";
    private static final long serialVersionUID = -8290332058875010253L;
    /**
     * Set only by cancelAction; okAction never resets it.
     */
    private boolean _canceled = false;
    private List<ProbeComponent> _probes;
    private boolean[] _selected;
    private JTextField[] _names;
    private JCheckBox[] _checkbox;
    /**
     * Total slot count from countProbes, which sizes all three parallel arrays.
     */
    private int _num;
    private JTextField _nameField;
    private String _probeName;
    private NameVerifier _checker;

    /**
     * Constructor for VmProbeDialog.
     * 
     * @param parent
     *                The parent frame of the dialog box.
     * @param variables
     *                The variables that can be probed.
     */
    public VmProbeDialog(Frame parent, List<ProbeComponent> variables) {
        super(parent);
        _probes = variables;
        // For example, a scalar plus a variable with dimensions {3} gives 4 slots.
        _num = countProbes(variables);
        _selected = new boolean[_num];
        Arrays.fill(_selected, false);
        // With exactly one slot, that slot starts checked so the user need not tick the only
        // choice.
        if (_selected.length == 1) {
            _selected[0] = true;
        }
        setModal(true);
        setTitle("VmAttachProbe.TITLE");
        addComponents();
    }

    private int countProbes(List<ProbeComponent> variables) {
        int probeCount = 0;
        for (Iterator<ProbeComponent> i = variables.iterator(); i.hasNext();) {
            ProbeComponent probe = i.next();
            int[] dims = probe.getDimensions();
            // Only the first dimension counts, so a dimensions array of {2, 5} contributes 2
            // slots.
            if (dims != null && dims.length > 0) {
                probeCount += dims[0];
            } else {
                probeCount += 1;
            }
        }
        return probeCount;
    }

    /**
     * Restores an earlier selection. Components found in selectedVariables through equals take
     * their per-element isProbed flags, or, for scalars, are checked and get the selected entry's
     * display name copied onto the available component; all others start unchecked.
     */
    public VmProbeDialog(Frame parent, List<ProbeComponent> availableVariables, List<ProbeComponent> selectedVariables) {
        super(parent);
        _probes = availableVariables;
        _num = countProbes(availableVariables);
        _selected = new boolean[_num];

        int count = 0;
        for (int i = 0; i < availableVariables.size(); i++) {
            ProbeComponent var = availableVariables.get(i);
            int[] dims = var.getDimensions();
            if (dims != null && dims.length != 0) {
                if (selectedVariables.contains(var)) {
                    for (Iterator<ProbeComponent> it = selectedVariables.iterator(); it.hasNext();) {
                        ProbeComponent selected = it.next();
                        if (selected.equals(var)) {
                            for (int x = 0; x < dims[0]; x++) {
                                // Reads element flags from the matching selected entry rather than
                                // from var, since the two may be distinct but equal objects.
                                _selected[count + x] = selected.isProbed(x);
                            }
                            break;
                        }
                    }
                } else {
                    for (int x = 0; x < dims[0]; x++) {
                        _selected[count + x] = false;
                    }
                }
                count += dims[0];
            } else {
                if (selectedVariables.contains(var)) {
                    _selected[count] = true;
                    for (Iterator<ProbeComponent> it = selectedVariables.iterator(); it.hasNext();) {
                        ProbeComponent selectedProbe = it.next();
                        if (selectedProbe.equals(var)) {
                            var.setDisplayName(selectedProbe.getDisplayName());
                            break;
                        }
                    }
                } else {
                    _selected[count] = false;
                }
                count += 1;
            }
        }
        setModal(true);
        setTitle("VmAttachProbe.TITLE");
        addComponents();

    }

    /**
     * Before addComponents builds the field, only the stored name changes; afterwards the field
     * text is updated too.
     */
    public void setProbeName(String probeName) {
        _probeName = probeName;
        if (_nameField != null) {
            _nameField.setText(_probeName);
        }
    }

    public String getProbeName() {
        return _probeName;
    }

    /**
     * Handles the event of checking a checkbox
     */
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src instanceof JCheckBox) {
            JCheckBox box = (JCheckBox) src;
            // Compares every slot's checkbox by identity, so the clicked box's own slot takes its
            // current state.
            for (int i = 0; i < _num; i++) {
                if (_checkbox[i] == box) {
                    _selected[i] = box.isSelected();
                }
            }
        }
    }

    /**
     * Returns the variables for which the probe will output values for.
     * 
     * @return The list of variables for which the probe will output values for.
     */
    public List<ProbeComponent> getSelectedVariables() {
        // Mutates the components it returns. For a dimensioned component, every element's probed
        // flag is cleared and then set from _selected, and the component is added once if any
        // element is checked; for example, {3} with slots 1 and 3 checked yields the component
        // with elements 0 and 2 probed. A checked scalar takes the trimmed text of its name field
        // as its display name, or its own name when that text is empty.
        List<ProbeComponent> result = new ArrayList<ProbeComponent>();
        int count = 0;

        for (int i = 0; i < _probes.size(); i++) {
            ProbeComponent var = _probes.get(i);
            int[] dims = var.getDimensions();
            if (dims != null && dims.length != 0) {
                ProbeComponent selected = null;
                for (int x = 0; x < dims[0]; x++) {
                    var.setProbed(x, false);
                    if (_selected[count + x]) {
                        selected = var;
                        selected.setProbed(x, true);
                    }
                }
                if (selected != null) {
                    result.add(selected);
                }
                count += dims[0];
            } else {
                if (_selected[count]) {
                    String probeName = _names[count].getText().trim();
                    if (probeName.length() == 0) {
                        probeName = var.getName();
                    }
                    var.setDisplayName(probeName);
                    result.add(var);
                }
                count += 1;
            }
        }
        return result;
    }

    /**
     * Registers the components of the dialog box.
     * 
     */
    protected void addComponents() {
        _names = new JTextField[_num];
        _checkbox = new JCheckBox[_num];
        _nameField = new JTextField(_probeName);
        Container container = getContentPane();
        container.setLayout(new GridBagLayout());

        // Panel for choosing the probe's name and its variables
        JPanel selectionPanel = new JPanel();
        // Zero rows means any number of rows in two columns: the name label and field first, then
        // one checkbox and name field per slot.
        selectionPanel.setLayout(new GridLayout(0, 2));
        _nameField = new JTextField(_probeName);
        selectionPanel.add(createLabel(PROBE_NAME_LABEL));
        selectionPanel.add(_nameField);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.gridheight = 1;
        constraints.anchor = GridBagConstraints.WEST;

        for (int i = 0, index = 0; i < _probes.size(); i++) {
            ProbeComponent var = _probes.get(i);
            int[] dims = var.getDimensions();
            if (dims != null && dims.length != 0) {
                for (int x = 0; x < dims[0]; x++, index++) {
                    // Element labels are 1-based, so element 0 shows as quantity[1].
                    String name = var.getQuantity() + '[' + (x + 1) + ']';
                    JCheckBox checkBox = new JCheckBox(name);
                    if (_selected[index]) {
                        checkBox.setSelected(true);
                    }
                    checkBox.addActionListener(this);
                    String displayName = var.getDisplayName() + '[' + (x + 1) + ']';
                    JTextField nameField = new JTextField(displayName);
                    // Element display names are derived, so their fields start read-only and
                    // getSelectedVariables never reads them.
                    nameField.setEditable(false);
                    _names[index] = nameField;
                    _checkbox[index] = checkBox;
                    selectionPanel.add(checkBox);
                    selectionPanel.add(nameField);
                }

            } else {
                String name = var.getQuantity();
                JCheckBox checkBox = new JCheckBox(name);
                if (_selected[index]) {
                    checkBox.setSelected(true);
                }
                checkBox.addActionListener(this);
                String displayName = var.getDisplayName();
                JTextField nameField = new JTextField(displayName);
                _names[index] = nameField;
                _checkbox[index] = checkBox;
                selectionPanel.add(checkBox);
                selectionPanel.add(nameField);
                index++;
            }
        }
        // Stacks the selection panel above the default buttons in one GridBag column.
        container.add(selectionPanel, constraints);
        constraints.gridy++;
        container.add(createDefaultButtonsPanel(), constraints);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    /**
     * Signifies that the user has clicked the OK button.
     */
    public void okAction() {
        // The name is stored before validation, so getProbeName returns the entered text even when
        // it is rejected.
        _probeName = _nameField.getText();
        if (_checker != null) {
            // Either rejection shows a message and skips super.okAction, leaving the dialog open
            // for another try; the character check runs only when a verifier is set.
            if (!_checker.isValid(_probeName)) {
                // Produce a message box
                VmMessageDialog invalidMsg = new VmMessageDialog(this.getResourcePath(), this) {
                    private static final long serialVersionUID = -2323915036868322946L;

                    public void layoutDialog() {
                        super.layoutDialog();
                    };
                };
                invalidMsg.setTitle("Invalid_Probe_Name");
                invalidMsg.setMessage("Probe_Name_In_Use", getProbeName());
                invalidMsg.setMessageType(102);
                invalidMsg.pack();
                invalidMsg.showDialog();
            } else if (_probeName.matches(".*(\\.|_|#|\\:\\:).*")) {
                // Produce a message box
                VmMessageDialog invalidName = new VmMessageDialog(this.getResourcePath(), this) {
                    private static final long serialVersionUID = -2323915036868322946L;

                    public void layoutDialog() {
                        super.layoutDialog();
                    };
                };
                // Reached when the name contains a dot, an underscore, a hash or a double colon.
                invalidName.setTitle("Invalid_Probe_Name");
                invalidName.setMessage("Probe_Name_Invalid");
                invalidName.setMessageType(102);
                invalidName.pack();
                invalidName.showDialog();
            } else {
                super.okAction();
            }
        } else {
            super.okAction();
        }
    }

    public static NameVerifier getDefaultVerifier(VmDocumentModel docModel, VmProbeModel probe) {
        return new DefaultVerifier(docModel, probe);
    }

    public void setNameVerifier(NameVerifier checker) {
        _checker = checker;
    }

    /**
     * Checks a name against the probe names already in a document, passing the probe being named
     * to probeNameInUse.
     */
    public static class DefaultVerifier implements NameVerifier {
        private VmDocumentModel docModel;
        private VmProbeModel probe;

        public DefaultVerifier(VmDocumentModel model, VmProbeModel probe) {
            if (model == null) {
                throw new NullPointerException("VmDocument Cannot be null");
            }
            this.docModel = model;
            this.probe = probe;
        }

        public boolean isValid(String name) {
            boolean valid = false;
            // Takes a read lock only if the caller holds none, and releases only a lock it took
            // itself; if the lock cannot be obtained, the name counts as invalid.
            boolean needsLock = !WmiModelLock.hasLock(docModel, 0);
            if (needsLock && !WmiModelLock.readLock(docModel, true)) {
                return valid;
            }
            try {
                valid = !docModel.probeNameInUse(name, probe);
            } catch (WmiNoReadAccessException e) {
                // An access failure leaves valid false, so the name is rejected.
                WmiErrorLog.log(e);
            } finally {
                if (needsLock) {
                    WmiModelLock.readUnlock(docModel);
                }
            }
            return valid;
        }
    }

    public interface NameVerifier {
        public boolean isValid(String name);
    }

    /**
     * Signifies that the dialog box was canceled by the user.
     */
    protected void cancelAction() {
        _canceled = true;
        super.cancelAction();
    }

    public boolean dialogCanceled() {
        return _canceled;
    }

    protected String getResourcePath() {
        return "com.tallezo.visualmodeling.controller.view.resources.View";
    }

    protected boolean makeResizable() {
        return false;
    }

    /**
     * Affects every name field, including element fields that addComponents made read-only; does
     * nothing before the fields exist.
     */
    public void setReadOnly(boolean readOnly) {
        if (_names != null) {
            for (JTextField field : _names) {
                field.setEditable(!readOnly);
            }
        }
    }
}
