package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.components.dockingtools.WmiDockingPanel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorLabelModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Inspector for one probe: its name, which can be edited, the subsystem it is in, and the
 * quantities it measures.
 */
public class VmProbeInspector extends WmiDockingPanel
{
    private static final long serialVersionUID = 1L;

    public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

    public static VmMessageDialog duplicateNameErrorDialog = new VmMessageDialog(RESOURCES);
    /**
     * These dialogs are static and shared by every inspector and by rename through the palette.
     */
    static
    {
        duplicateNameErrorDialog.setMessageType(102);
        duplicateNameErrorDialog.setOptionType(0);
        duplicateNameErrorDialog.setMessage("DUPLICATE_PROBE_NAME_MESSAGE");
    }

    public static VmMessageDialog emptyNameErrorDialog = new VmMessageDialog(RESOURCES);
    static
    {
        emptyNameErrorDialog.setMessageType(102);
        emptyNameErrorDialog.setOptionType(0);
        emptyNameErrorDialog.setMessage("EMPTY_PROBE_NAME_MESSAGE");
    }

    private JScrollPane _scroller;
    private VmInspectorDocumentView _docView;
    private VmDocumentModel _docModel;
    private VmDockPanel _dockPanel;

    private VmProbeModel _probe;
    private VmInspectorEditFieldModel _nameField;

    public VmProbeInspector(VmDockPanel dockPanel)
    {
        _dockPanel = dockPanel;
        this.setLayout(new BorderLayout());
        _scroller = new JScrollPane();
        _scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        _scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
        JViewport viewport = _scroller.getViewport();
        _docView = new VmInspectorDocumentView();
        this.add(_scroller, BorderLayout.CENTER);
        viewport.setView(_docView);
        _docView.setBackground(getBackground());
    }

    public JPanel getContentPanel()
    {
        return this;
    }

    public void setActiveDocumentView(VmDocumentView documentView)
    {
        if (documentView != null)
        {
            _docModel = (VmDocumentModel)documentView.getModel();
        }
    }

    private static String getString(String key, String fallback)
    {
        // A missing resource package or key gives the fallback, which may itself be null.
        String value = (_resources != null) ? _resources.getStringForKey(key) : null;
        return value != null ? value : fallback;
    }

    /**
     * Shows the new name in the name field, after a rename made elsewhere.
     */
    public void setProbeName(String name)
    {
        WmiMathDocumentModel model = (WmiMathDocumentModel)_docView.getModel();
        // Does nothing when no probe has been shown yet or the inspector lock cannot be taken.
        if (model == null || _nameField == null || !WmiModelLock.writeLock(model, true))
        {
            return;
        }
        try
        {
            _nameField.setValue(name);
            model.update(null);
        }
        catch (WmiNoReadAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiNoUpdateAccessException e)
        {
            WmiErrorLog.log(e);
        }
        finally
        {
            WmiModelLock.writeUnlock(model);
        }
    }

    public void populateInspector(VmProbeModel probe)
    {
        // Nothing happens for a null probe or an inspector without a model, and the previous
        // content stays.
        WmiMathDocumentModel model = (WmiMathDocumentModel)_docView.getModel();
        if (model == null || probe == null)
        {
            return;
        }
        _probe = probe;
        if (probe.getDocument() instanceof VmDocumentModel)
        {
            // The delete button below uses this document, so it acts on the probe's own document
            // rather than the active one.
            _docModel = (VmDocumentModel)probe.getDocument();
        }
        // Locks are taken inspector first, then probe, and released in reverse in the finally
        // block. A failed probe lock releases the inspector lock before returning.
        if (!WmiModelLock.writeLock(model, true))
        {
            return;
        }
        // The probe is read under its document's read lock, whichever caller shows it.
        if (!WmiModelLock.readLock(probe, true))
        {
            WmiModelLock.writeUnlock(model);
            return;
        }
        try
        {
            // Earlier content is removed so each call shows only one probe.
            model.removeChildren(0, model.getChildCount());

            VmInspectorGroupModel titleGroup = new VmInspectorGroupModel(model);
            titleGroup.addAttribute("left", 5);
            titleGroup.addAttribute("top", 3);
            titleGroup.addAttribute("bottom", 6);
            titleGroup.addAttribute("right", 6);
            titleGroup.addAttribute("orientation", "horizontal");
            model.appendChild(titleGroup);
            titleGroup.appendChild(new VmInspectorLabelModel(model, getString("Probe_Title_Label", "Probe:")));

            VmInspectorGroupModel buttonGroup = new VmInspectorGroupModel(model);
            buttonGroup.addAttribute("gap", 10);
            buttonGroup.addAttribute("orientation", "horizontal");
            titleGroup.appendChild(buttonGroup);
            VmProjectManagerButtonModel deleteButton = new VmProjectManagerButtonModel(model,
                    getString("Delete_Icon", null), getString("Delete_Probe_ToolTip", null),
                    VmInspectorButtonModel.ButtonType.Plain);
            deleteButton.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16);
            deleteButton.addButtonListener(new VmDeleteButtonListener(probe, _docModel));
            buttonGroup.appendChild(deleteButton);

            VmInspectorGroupModel nameGroup = new VmInspectorGroupModel(model);
            nameGroup.addAttribute("left", 5);
            nameGroup.addAttribute("top", 3);
            nameGroup.addAttribute("bottom", 6);
            nameGroup.addAttribute("right", 6);
            model.appendChild(nameGroup);
            _nameField = new VmInspectorEditFieldModel(model, false);
            _nameField.addAttribute("editable", true);
            _nameField.addAttribute("minwidth", 200);
            _nameField.setValue(probe.getProbeName());
            _nameField.addUpdateListener(new NameFieldUpdateListener(probe));
            nameGroup.appendChild(_nameField);

            VmInspectorGroupModel detailGroup = new VmInspectorGroupModel(model);
            detailGroup.addAttribute("left", 5);
            detailGroup.addAttribute("top", 3);
            detailGroup.addAttribute("bottom", 6);
            detailGroup.addAttribute("right", 6);
            model.appendChild(detailGroup);
            String context = probe.getContext();
            appendRow(model, detailGroup, getString("Probe_Context_Label", "Subsystem:"),
                    (context == null || context.length() == 0) ? getString("Root_Tree_Node", "Main") : context);
            ProbeInfo info = probe.getProbeInfo();
            if (info != null)
            {
                List<ProbeComponent> probed = info.getProbedComponents();
                if (probed != null)
                {
                    for (ProbeComponent component : probed)
                    {
                        String unit = component.getUnit();
                        // A unit is added in brackets only when it is non-empty, for example
                        // quantity "v" with unit "V" gives "v [V]".
                        appendRow(model, detailGroup, component.getDisplayName(),
                                component.getQuantity() + ((unit != null && unit.length() > 0) ? " [" + unit + "]" : ""));
                    }
                }
                // The reversed row appears only with probe info. The variable row appears only
                // when there is none.
                appendRow(model, detailGroup, getString("Probe_Reversed_Label", "Reversed:"), String.valueOf(info.isReversed()));
            }
            else if (probe.getProbeVariable() != null)
            {
                appendRow(model, detailGroup, getString("Probe_Variable_Label", "Variable:"), probe.getProbeVariable());
            }
            model.update(null);
        }
        catch (WmiNoReadAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiNoUpdateAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiModelIndexOutOfBoundsException e)
        {
            WmiErrorLog.log(e);
        }
        finally
        {
            WmiModelLock.readUnlock(probe);
            WmiModelLock.writeUnlock(model);
        }
    }

    private static void appendRow(WmiMathDocumentModel model, VmInspectorGroupModel group, String label, String value)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmInspectorGroupModel row = new VmInspectorGroupModel(model);
        row.addAttribute("orientation", "horizontal");
        row.addAttribute("gap", 10);
        row.appendChild(new VmInspectorLabelModel(model, label));
        VmInspectorEditFieldModel field = new VmInspectorEditFieldModel(model, false);
        // Detail rows are read-only; only the name field can be edited.
        field.addAttribute("editable", false);
        field.setValue(value);
        row.appendChild(field);
        group.appendChild(row);
    }

    /**
     * Applies a pending edit of the name field.
     */
    public void saveProbe()
    {
        // Does nothing before the first populateInspector call.
        if (_nameField != null && _probe != null)
        {
            // Notifying the field runs its update listeners, which rename the probe if the text
            // changed.
            _nameField.notifyUpdate();
        }
    }

    /**
     * Renames the probe when the name field is changed; an empty or used name is refused and
     * the field is reset.
     */
    private class NameFieldUpdateListener implements VmInspectorEditFieldModel.EditFieldUpdateListener
    {
        private VmProbeModel _fieldProbe;

        public NameFieldUpdateListener(VmProbeModel probe)
        {
            _fieldProbe = probe;
        }

        public void notifyUpdate(VmInspectorEditFieldModel fieldModel)
        {
            WmiMathDocumentModel inspectorModel = fieldModel.getDocument();
            WmiMathDocumentModel document = _fieldProbe.getDocument();
            // The field is read and reset under the inspector's lock, the probe renamed under its
            // document's.
            if (document == null || !WmiModelLock.writeLock(inspectorModel, true))
            {
                return;
            }
            if (!WmiModelLock.writeLock(document, true))
            {
                WmiModelLock.writeUnlock(inspectorModel);
                return;
            }
            try
            {
                String oldName = _fieldProbe.getProbeName();
                String newName = fieldModel.getAllText().trim();
                if (newName.equals(oldName))
                {
                    return;
                }
                // Any invalid name that is not empty is reported as a duplicate.
                if (!_fieldProbe.isValidName(newName))
                {
                    if (newName.equals(""))
                    {
                        emptyNameErrorDialog.showDialog();
                    }
                    else
                    {
                        duplicateNameErrorDialog.showDialog();
                    }
                    // The field is reset to the old name so it does not show a refused name.
                    fieldModel.setValue(oldName);
                    inspectorModel.update(null);
                    return;
                }
                _fieldProbe.setProbeName(newName);
                // The document update carries the rename label.
                document.update(getString("RENAME_PROBE", null));
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoWriteAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoUpdateAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.writeUnlock(document);
                WmiModelLock.writeUnlock(inspectorModel);
            }
        }
    }

    /**
     * Deletes probes from their document, as one undoable update.
     */
    public static class VmDeleteButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener
    {
        private VmDocumentModel _docModel;
        private VmProbeModel _probe;

        /**
         * Without a probe, actionPerformed does nothing, and deletion happens only through
         * deleteProbes.
         */
        public VmDeleteButtonListener(VmDocumentModel docModel)
        {
            super();
            _docModel = docModel;
        }

        public VmDeleteButtonListener(VmProbeModel probe, VmDocumentModel docModel)
        {
            super();
            _probe = probe;
            _docModel = docModel;
        }

        public void actionPerformed(VmInspectorButtonModel source)
        {
            if (_probe != null)
            {
                deleteProbes(java.util.Collections.singletonList(_probe));
            }
        }

        public void stateChanged()
        {
        }

        /**
         * Removes the probes: from their diagram when they are drawn on one, otherwise from the
         * document's list of probes in subsystems.
         */
        public void deleteProbes(List probes)
        {
            // Null or empty input, a missing document or a failed lock returns without switching
            // the inspector.
            if (_docModel == null || probes == null || probes.isEmpty() || !WmiModelLock.writeLock(_docModel, true))
            {
                return;
            }
            try
            {
                for (Object item : probes)
                {
                    // Every item must be a VmProbeModel.
                    VmProbeModel probe = (VmProbeModel)item;
                    WmiCompositeModel parent = probe.getParent();
                    if (parent instanceof VmDiagramModel)
                    {
                        parent.removeChild(probe);
                    }
                    else
                    {
                        // Probes not on a diagram are removed by their subsystem name from the
                        // document's probe list.
                        _docModel.removeProbe(probe.getContext(), probe);
                    }
                }
                // All removals are committed in one update, so one undo restores them together.
                // The probe list is refreshed only after that.
                _docModel.update(getString("DELETE_PROBE", null));
                _docModel.updateProbes();
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoWriteAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoUpdateAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiModelIndexOutOfBoundsException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.writeUnlock(_docModel);
            }
            VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
            if (dockPanel != null)
            {
                // The inspector is cleared even after a logged failure, since the probe it showed
                // may be gone.
                dockPanel.showInspector("Empty");
            }
        }
    }
}
