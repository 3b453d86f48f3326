package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.components.dockingtools.WmiDockingPanel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorLabelModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Inspector for one parameter set: its name, which can be edited, and the parameter values it
 * stores (one "name,value" line each in the ".params" attachment).
 */
public class VmParameterSetInspector extends WmiDockingPanel
{
    private static final long serialVersionUID = 1L;

    public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    /**
     * The resource package may be missing, in which case getString returns the fallback text.
     */
    private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    private static final String PARAMETERS_EXTENSION = "params";

    private JScrollPane _scroller;
    private VmInspectorDocumentView _docView;
    private VmDocumentModel _docModel;
    private VmDockPanel _dockPanel;

    private VmAttachment _parameterSet;
    private VmInspectorEditFieldModel _nameField;

    public VmParameterSetInspector(VmDockPanel dockPanel)
    {
        _dockPanel = dockPanel;
        this.setLayout(new BorderLayout());
        _scroller = new JScrollPane();
        _scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        _scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
        JViewport viewport = _scroller.getViewport();
        // This view's model is the inspector's own document, separate from _docModel, which owns
        // the attachments.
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
            // A null view keeps the previous document.
            _docModel = (VmDocumentModel)documentView.getModel();
        }
    }

    private static String getString(String key, String fallback)
    {
        String value = (_resources != null) ? _resources.getStringForKey(key) : null;
        return value != null ? value : fallback;
    }

    /**
     * Shows the parameter set with the name (with or without its ".params" extension).
     */
    public void populateInspector(String name)
    {
        WmiMathDocumentModel model = (WmiMathDocumentModel)_docView.getModel();
        if (model == null || name == null || _docModel == null)
        {
            return;
        }
        // Strips a trailing ".params" and adds it back, so both name forms find the same
        // attachment: "a.params" keeps 8 - 6 - 1 = 1 character, "a".
        String shortName = name.endsWith("." + PARAMETERS_EXTENSION)
            ? name.substring(0, name.length() - PARAMETERS_EXTENSION.length() - 1) : name;
        // No attachment by that name leaves the inspector empty.
        _parameterSet = _docModel.getAttachment(shortName + "." + PARAMETERS_EXTENSION);

        if (!WmiModelLock.writeLock(model, true))
        {
            return;
        }
        try
        {
            // Rows are rebuilt from scratch. _nameField is cleared so saveParameterSet does
            // nothing while no set is shown.
            model.removeChildren(0, model.getChildCount());
            _nameField = null;
            if (_parameterSet != null)
            {
                VmInspectorGroupModel titleGroup = new VmInspectorGroupModel(model);
                titleGroup.addAttribute("left", 5);
                titleGroup.addAttribute("top", 3);
                titleGroup.addAttribute("bottom", 6);
                titleGroup.addAttribute("right", 6);
                model.appendChild(titleGroup);
                titleGroup.appendChild(new VmInspectorLabelModel(model, getString("Parameter_Set_Title_Label", "Parameter Set:")));

                _nameField = new VmInspectorEditFieldModel(model, false);
                _nameField.addAttribute("editable", true);
                _nameField.addAttribute("minwidth", 200);
                _nameField.setValue(_parameterSet.getShortName());
                titleGroup.appendChild(_nameField);
                _nameField.addUpdateListener(new NameFieldUpdateListener());

                VmInspectorGroupModel valuesGroup = new VmInspectorGroupModel(model);
                valuesGroup.addAttribute("left", 5);
                valuesGroup.addAttribute("top", 3);
                valuesGroup.addAttribute("bottom", 6);
                valuesGroup.addAttribute("right", 6);
                valuesGroup.addAttribute("Justification", "columns");
                model.appendChild(valuesGroup);
                appendParameters(model, valuesGroup);
            }
            // Also runs when nothing was added, so a cleared inspector is redrawn.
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
            WmiModelLock.writeUnlock(model);
        }
    }

    /**
     * One row per "name,value" line of the stored set.
     */
    private void appendParameters(WmiMathDocumentModel model, VmInspectorGroupModel group)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        byte[] data = _parameterSet.getData();
        if (data == null)
        {
            return;
        }
        // The bytes are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
        try
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                int comma = line.indexOf(',');
                // Lines with no comma, or with the comma first (empty name), are skipped. Only the
                // first comma splits: "k, 1,2" gives label "k" and value "1,2".
                if (comma <= 0)
                {
                    continue;
                }
                VmInspectorGroupModel row = new VmInspectorGroupModel(model);
                row.addAttribute("orientation", "horizontal");
                row.addAttribute("gap", 10);
                row.appendChild(new VmInspectorLabelModel(model, line.substring(0, comma).trim()));
                VmInspectorEditFieldModel value = new VmInspectorEditFieldModel(model, false);
                // Values are shown read-only; only the name can be edited here.
                value.addAttribute("editable", false);
                value.setValue(line.substring(comma + 1).trim());
                row.appendChild(value);
                group.appendChild(row);
            }
        }
        catch (IOException e)
        {
            WmiErrorLog.log(e);
        }
    }

    /**
     * Applies a pending edit of the name field.
     */
    public void saveParameterSet()
    {
        if (_nameField != null)
        {
            _nameField.notifyUpdate();
        }
    }

    /**
     * Renames the parameter set when the name field is changed; an empty or used name is refused
     * and the field is reset.
     */
    private class NameFieldUpdateListener implements VmInspectorEditFieldModel.EditFieldUpdateListener
    {
        public void notifyUpdate(VmInspectorEditFieldModel fieldModel)
        {
            WmiMathDocumentModel inspectorModel = fieldModel.getDocument();
            // The lock is on the inspector's document, not on _docModel, which is changed below.
            if (_parameterSet == null || _docModel == null || !WmiModelLock.writeLock(inspectorModel, true))
            {
                return;
            }
            try
            {
                String oldName = _parameterSet.getShortName();
                // Surrounding spaces are dropped, and an unchanged name does nothing.
                String newName = fieldModel.getAllText().trim();
                if (newName.equals(oldName))
                {
                    return;
                }
                if (newName.equals("") || _docModel.attachmentNameInUse(newName))
                {
                    if (newName.equals(""))
                    {
                        VmAttachmentInspector.emptyNameErrorDialog.showDialog();
                    }
                    else
                    {
                        VmAttachmentInspector.duplicateNameErrorDialog.showDialog();
                    }
                    // The refused name is replaced by the old one and the inspector is redrawn.
                    fieldModel.setValue(oldName);
                    inspectorModel.update(null);
                    return;
                }
                int index = _docModel.indexOfAttachment(_parameterSet);
                if (index > -1)
                {
                    // Removal is by name, so it must come before setName. Reattaching at the same
                    // index keeps the set's place among the attachments.
                    _docModel.removeAttachment(_parameterSet.getName());
                    _parameterSet.setName(newName);
                    _docModel.attachDocument(index, _parameterSet);
                    _docModel.setDocumentChanged();
                }
                // Both palettes are refreshed even when the set was no longer attached, and the
                // sets palette then selects the new name.
                VmAttachmentsPalette.refreshTreeContents();
                VmParameterSetsPalette.refreshParameterSets();
                VmParameterSetsPalette.selectParameterSet(newName);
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
                // Also runs on the early returns above, so a lock taken here is always released.
                WmiModelLock.writeUnlock(inspectorModel);
            }
        }
    }
}
