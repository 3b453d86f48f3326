// Stand-in for the worksheet's properties dialog of an embedded component: one editor per
// attribute (a registered custom editor, or a text field), restricted attributes left out; OK
// writes the edited attributes back to the component.
package com.tallezo.worksheet.controller.embeddedcomponents;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WmiECPropertiesDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private static final Set<String> restrictedKeys = new HashSet<String>();
    private static final Map<String, Class<?>> customEditors = new HashMap<String, Class<?>>();
    private static final Map<String, WmiAttributeKey> customEditorKeys = new HashMap<String, WmiAttributeKey>();

    /** Keeps the attribute out of the dialog. */
    public static void addRestrictedKey(WmiAttributeKey key) {
        restrictedKeys.add(key.getAttributeName());
    }

    /** Edits the attribute with the given AbstractAttributeEditor class. */
    public static void addCustomEditor(WmiAttributeKey key, Class<?> editorClass) {
        customEditors.put(key.getAttributeName(), editorClass);
        customEditorKeys.put(key.getAttributeName(), key);
    }

    /** An editor of one attribute of the dialog's copy of the attributes. */
    public abstract static class AbstractAttributeEditor {
        protected WmiAttributeSet mySet;
        protected JComponent myComponent;

        public AbstractAttributeEditor(WmiAttributeSet attributeSet, WmiAttributeKey key) {
            mySet = attributeSet;
        }

        public abstract JComponent getEditorComponent();
    }

    private static class TextAttributeEditor extends AbstractAttributeEditor {
        private final String name;

        TextAttributeEditor(WmiAttributeSet attributeSet, String name) {
            super(attributeSet, null);
            this.name = name;
        }

        public JComponent getEditorComponent() {
            if (myComponent == null) {
                Object value = mySet.getAttribute(name);
                final JTextField field = new JTextField(value != null ? value.toString() : "", 24);
                field.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) {
                        mySet.addAttribute(name, field.getText());
                    }

                    public void removeUpdate(DocumentEvent e) {
                        mySet.addAttribute(name, field.getText());
                    }

                    public void changedUpdate(DocumentEvent e) {
                        mySet.addAttribute(name, field.getText());
                    }
                });
                myComponent = field;
            }
            return myComponent;
        }
    }

    private final WmiEmbeddedComponentModel model;
    private final WmiAttributeSet edited;

    public WmiECPropertiesDialog(Window owner, WmiEmbeddedComponentModel model) throws WmiNoReadAccessException {
        super(owner, model.getComponentType(), ModalityType.APPLICATION_MODAL);
        this.model = model;
        this.edited = model.getAttributesForRead().copyAttributes();

        JPanel rows = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        List<String> names = new ArrayList<String>();
        for (Enumeration<?> e = edited.getAttributeNames(); e.hasMoreElements();) {
            names.add(String.valueOf(e.nextElement()));
        }
        for (String name : customEditors.keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        Collections.sort(names);
        for (String name : names) {
            if (restrictedKeys.contains(name)) {
                continue;
            }
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            rows.add(new JLabel(name), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            rows.add(createEditor(name).getEditorComponent(), c);
            c.gridy++;
        }

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply();
                dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(rows, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    private AbstractAttributeEditor createEditor(String name) {
        Class<?> editorClass = customEditors.get(name);
        if (editorClass != null) {
            try {
                return (AbstractAttributeEditor) editorClass.getConstructor(WmiAttributeSet.class, WmiAttributeKey.class)
                        .newInstance(edited, customEditorKeys.get(name));
            } catch (ReflectiveOperationException | RuntimeException e) {
                WmiErrorLog.log(e);
            }
        }
        return new TextAttributeEditor(edited, name);
    }

    private void apply() {
        WmiMathDocumentModel doc = model.getDocument();
        if (doc == null || !WmiModelLock.writeLock(doc, true)) {
            return;
        }
        try {
            model.setAttributes(edited);
            doc.update(null);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }
}
