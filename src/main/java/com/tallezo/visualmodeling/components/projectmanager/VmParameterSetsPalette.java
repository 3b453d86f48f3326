package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;

/**
 * Palette listing one button per parameter set (".params" attachment) of the active document.
 * As in the other project manager palettes, the button and selection lists are static and shared
 * by every instance.
 */
public class VmParameterSetsPalette extends VmProjectManagerPalette implements WmiModelListener
{
    /**
     * Each constructor call runs initializePalette, which replaces these shared lists, so the
     * newest instance's lists are the ones the static accessors return.
     */
    private static final long serialVersionUID = 1L;

    public static final String PROJECT_MANAGER_PARAMETER_SETS_KEY = "Parameter_Sets_Label";
    private static final int MINIMUM_PALETTE_HEIGHT = 120;
    private static final String PARAMETERS_EXTENSION = "params";

    private static List<VmParameterSetButton> _buttonList = new ArrayList<VmParameterSetButton>();
    private static List<VmParameterSetButton> _selectedButtonList = new ArrayList<VmParameterSetButton>();

    private List<String> _parameterSets = new ArrayList<String>();
    private JPanel _setsPanel;
    private JScrollPane _scroll;
    private VmDocumentView _docView;

    public VmParameterSetsPalette(String paletteName, String paletteKeyName, VmModelicaLibrary modelicaLibrary, VmDockPanel dockPanel, WmiResourcePackage resources)
    {
        super(paletteName, paletteKeyName, modelicaLibrary, dockPanel, resources);
        initializePalette();
    }

    protected void initializePalette()
    {
        _setsPanel = new JPanel(new BorderLayout());
        // The shared lists are replaced, not cleared, so a list fetched earlier through getButtons
        // or getSelectedButtons no longer tracks the palette.
        _buttonList = new ArrayList<VmParameterSetButton>();
        _selectedButtonList = new ArrayList<VmParameterSetButton>();
    }

    @Override
    public int getMinimumPaletteHeight()
    {
        return MINIMUM_PALETTE_HEIGHT;
    }

    @Override
    public String getPropertyKey()
    {
        return PROJECT_MANAGER_PARAMETER_SETS_KEY;
    }

    @Override
    public void updateActiveComponent(String updateArg)
    {
    }

    @Override
    protected void populateButtonPanel()
    {
        JComponent content = getContent();
        if (content != null)
        {
            // When there is no content panel, no scroll pane is made and refresh skips its
            // revalidation step.
            _scroll = new JScrollPane(_setsPanel);
            _scroll.getHorizontalScrollBar().setUI(new VmScrollBarUI());
            _scroll.getVerticalScrollBar().setUI(new VmScrollBarUI());
            content.add(_scroll);
        }
    }

    @Override
    public void setActiveDocumentView(VmDocumentView documentView)
    {
        // A null view is stored and refreshed too, which empties the palette; only the inspector
        // keeps its previous document.
        _docView = documentView;
        refresh();
        if (documentView != null)
        {
            _dockPanel.getParameterSetInspector().setActiveDocumentView(documentView);
        }
    }

    /**
     * The short names of the parameter sets, in button order.
     */
    public List<String> getParameterSets()
    {
        // The list is replaced on every refresh, so a caller holding it keeps the contents from
        // the time it was fetched.
        return _parameterSets;
    }

    public static List<VmParameterSetButton> getButtons()
    {
        return _buttonList;
    }

    public static List<VmParameterSetButton> getSelectedButtons()
    {
        return _selectedButtonList;
    }

    public static boolean isButtonSelected(VmProjectManagerPaletteButton button)
    {
        return _selectedButtonList.contains(button);
    }

    public int indexOfButton(VmParameterSetButton button)
    {
        return _buttonList.indexOf(button);
    }

    public static int[] getSelectedButtonIndices()
    {
        // Indices follow selection order, not button order, and a selected button missing from the
        // button list gives -1.
        int[] indices = new int[_selectedButtonList.size()];
        for (int i = 0; i < indices.length; i++)
        {
            indices[i] = _buttonList.indexOf(_selectedButtonList.get(i));
        }
        return indices;
    }

    public static void setSelectedButtons(int[] indices)
    {
        // A null array clears the selection. Out-of-range indices are skipped, and a repeated
        // index adds the same button twice.
        _selectedButtonList.clear();
        if (indices != null)
        {
            for (int index : indices)
            {
                if (index >= 0 && index < _buttonList.size())
                {
                    _selectedButtonList.add(_buttonList.get(index));
                }
            }
        }
    }

    private static VmParameterSetsPalette getPalette()
    {
        VmParameterSetsPalette palette = null;
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null && dockPanel.getProjectPaletteStackPanel() != null)
        {
            palette = (VmParameterSetsPalette)dockPanel.getProjectPaletteStackPanel().getPaletteOfType(VmParameterSetsPalette.class);
        }
        return palette;
    }

    /**
     * Rebuilds the buttons of the palette from the active document.
     */
    public static void refreshParameterSets()
    {
        VmParameterSetsPalette palette = getPalette();
        if (palette != null)
        {
            palette._docView = VisualModelerFrameWindow.getActiveDocument();
            palette.refresh();
        }
    }

    /**
     * Makes the named parameter set (with or without its ".params" extension) the only selection.
     */
    public static void selectParameterSet(String name)
    {
        VmParameterSetsPalette palette = getPalette();
        if (palette != null && name != null)
        {
            // Only a trailing ".params" is removed, so "Base.params" becomes "Base" (11 - 6 - 1 =
            // 4 characters kept); other names are looked up unchanged.
            String shortName = name.endsWith("." + PARAMETERS_EXTENSION)
                ? name.substring(0, name.length() - PARAMETERS_EXTENSION.length() - 1) : name;
            int index = palette._parameterSets.indexOf(shortName);
            if (index >= 0)
            {
                // A plain click (no ctrl, no shift) makes this set the only selection; an unknown
                // name leaves the selection as it was.
                palette.selectParameterSet(index, false, false);
                palette.repaint();
            }
        }
    }

    private void refresh()
    {
        // Positions must be read before the lists are cleared below. Buttons at 0 and 2 stay
        // selected as the new buttons at 0 and 2, even if the sets behind them changed.
        List<Integer> selectedIndexes = new ArrayList<Integer>();
        for (VmParameterSetButton button : _selectedButtonList)
        {
            selectedIndexes.add(Integer.valueOf(_buttonList.indexOf(button)));
        }
        _setsPanel.removeAll();
        _buttonList.clear();
        _selectedButtonList.clear();
        // The list is replaced rather than cleared, so a list returned earlier by getParameterSets
        // is not emptied.
        _parameterSets = new ArrayList<String>();

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        VmDocumentModel model = (_docView != null) ? (VmDocumentModel)_docView.getModel() : null;
        if (model != null)
        {
            int inUse = model.getUseParameterSetIndex();
            // The index advances only for attachments that were found. It is compared against both
            // the in-use index and the kept positions, so a skipped name shifts later sets down by
            // one.
            int index = 0;
            for (String name : model.listAttachments(PARAMETERS_EXTENSION))
            {
                VmAttachment attachment = model.getAttachment(name + "." + PARAMETERS_EXTENSION);
                if (attachment == null)
                {
                    continue;
                }
                VmParameterSetButton button = new VmParameterSetButton(attachment, _dockPanel);
                _buttonList.add(button);
                _parameterSets.add(attachment.getShortName());
                if (index == inUse)
                {
                    button.setInUse(model, true);
                }
                if (selectedIndexes.contains(Integer.valueOf(index)))
                {
                    _selectedButtonList.add(button);
                }
                JPanel row = new JPanel(new BorderLayout());
                row.add(button, BorderLayout.WEST);
                buttonPanel.add(row);
                index++;
            }
        }
        // renameParameterSet expects this panel to be child 0 of _setsPanel.
        _setsPanel.add(buttonPanel, BorderLayout.NORTH);
        if (_scroll != null)
        {
            _scroll.invalidate();
            _scroll.validate();
            _scroll.repaint();
        }
    }

    /**
     * Selects the set at the index. With ctrl the set is toggled in the selection, with shift
     * the sets from the last selected one up to it are added.
     */
    public void selectParameterSet(int index, boolean ctrl, boolean shift)
    {
        // An index outside the buttons is ignored and leaves the selection and menus as they were.
        if (index < 0 || index >= _buttonList.size())
        {
            return;
        }
        VmParameterSetButton currentButton = _buttonList.get(index);
        // The clicked button is shown as rolled over even when the click removes it from the
        // selection.
        currentButton.getModel().setRollover(true);

        if (!ctrl && !shift)
        {
            // A plain click keeps the current button if it was selected and drops every other one.
            for (VmParameterSetButton button : _buttonList)
            {
                if (button != currentButton)
                {
                    _selectedButtonList.remove(button);
                }
            }
        }
        else if (shift && _selectedButtonList.size() > 0)
        {
            // The anchor is the most recently added selection. For example, with the anchor at 1
            // and a shift-click on 4, sets 1 to 3 are added here and 4 below.
            int prevLocation = _buttonList.indexOf(_selectedButtonList.get(_selectedButtonList.size() - 1));
            int from = Math.min(prevLocation, index);
            int to = Math.max(prevLocation, index);
            for (int i = from; i < to; i++)
            {
                if (!_selectedButtonList.contains(_buttonList.get(i)))
                {
                    _selectedButtonList.add(_buttonList.get(i));
                }
            }
        }
        // Ctrl toggles the clicked set. Without ctrl, the clicked set always ends up selected,
        // including after a shift range or a shift-click with an empty selection.
        if (ctrl && _selectedButtonList.contains(currentButton))
        {
            _selectedButtonList.remove(currentButton);
        }
        else if (!_selectedButtonList.contains(currentButton))
        {
            _selectedButtonList.add(currentButton);
        }
        // The enabled state of the rename items depends on the new selection, so it is recomputed
        // after every change.
        disableRenameMenuItem();
    }

    private void disableRenameMenuItem()
    {
        for (VmParameterSetButton button : _buttonList)
        {
            VmPalettePopupMenu popupMenu = (VmPalettePopupMenu)button.getPopupMenu();
            if (popupMenu == null)
            {
                continue;
            }
            for (MenuElement menuElement : popupMenu.getSubElements())
            {
                if (menuElement instanceof JMenuItem)
                {
                    JMenuItem item = (JMenuItem)menuElement;
                    // Items are matched by their displayed text, so this depends on the popup
                    // using the same resource string.
                    if (item.getText() != null && item.getText().equals(
                            VmProjectManagerPaletteButton._resources.getStringForKey("Parameter-Sets-Button-Popup.RenameParameterSet.menuitem")))
                    {
                        // Enabled when exactly one set is selected, or on buttons outside the
                        // selection.
                        item.setEnabled(_selectedButtonList.size() == 1 || !_selectedButtonList.contains(button));
                    }
                }
            }
        }
    }

    /**
     * Puts a text field in place of the button of the set so the user can rename it.
     */
    public void renameParameterSet(VmAttachment parameterSet)
    {
        // Relies on the layout built by refresh: child 0 is the column of rows, and each row holds
        // one button.
        JPanel buttonPanel = (JPanel)_setsPanel.getComponent(0);
        RenameParameterSetTextField field = null;
        for (int i = 0; i < buttonPanel.getComponentCount(); i++)
        {
            JPanel row = (JPanel)buttonPanel.getComponent(i);
            if (row.getComponentCount() > 0 && row.getComponent(0) instanceof VmParameterSetButton
                    && ((VmParameterSetButton)row.getComponent(0)).getParameterSet() == parameterSet)
            {
                buttonPanel.remove(row);
                JPanel fieldRow = new JPanel(new BorderLayout());
                field = new RenameParameterSetTextField(parameterSet);
                fieldRow.add(field, BorderLayout.WEST);
                // The field goes in at the same position, so the list does not shift while
                // renaming. If no button matches, the panel is only revalidated.
                buttonPanel.add(fieldRow, i);
                break;
            }
        }
        _setsPanel.invalidate();
        _setsPanel.validate();
        _setsPanel.repaint();
        if (field != null)
        {
            field.selectAll();
            field.grabFocus();
        }
    }

    /**
     * Text field shown in place of a button while its parameter set is renamed.
     */
    protected class RenameParameterSetTextField extends RenameTextField
    {
        private static final long serialVersionUID = 1L;
        private VmAttachment _parameterSet;

        public RenameParameterSetTextField(VmAttachment parameterSet)
        {
            super(parameterSet.getShortName());
            _parameterSet = parameterSet;
        }

        @Override
        public void keyPressed(KeyEvent keyEvent)
        {
            int key = keyEvent.getKeyCode();
            if (key == KeyEvent.VK_ENTER)
            {
                captureName();
            }
            else if (key == KeyEvent.VK_ESCAPE)
            {
                // Escape rebuilds the buttons from the document, which throws away the field and
                // the typed text.
                refresh();
            }
        }

        @Override
        protected void captureName()
        {
            String newName = getText().trim();
            VmDocumentModel model = (_docView != null) ? (VmDocumentModel)_docView.getModel() : null;
            if (model == null)
            {
                return;
            }
            // This check must come before the name-in-use check, so keeping the current name is
            // not reported as a duplicate.
            if (newName.equals(_parameterSet.getShortName()))
            {
                refresh();
                return;
            }
            // The text is trimmed, so a name of only spaces counts as empty. After an error dialog
            // the field stays up for another try.
            if (newName.equals(""))
            {
                VmAttachmentInspector.emptyNameErrorDialog.showDialog();
                return;
            }
            if (model.attachmentNameInUse(newName))
            {
                VmAttachmentInspector.duplicateNameErrorDialog.showDialog();
                return;
            }
            int index = model.indexOfAttachment(_parameterSet);
            if (index > -1)
            {
                // The set is removed and re-attached at its old index, so it keeps its place among
                // the attachments and buttons.
                model.removeAttachment(_parameterSet.getName());
                _parameterSet.setName(newName);
                model.attachDocument(index, _parameterSet);
                model.setDocumentChanged();
            }
            VmAttachmentsPalette.refreshTreeContents();
            refresh();
            // The static lookup by name is used, so the selection lands on the palette found
            // through the dock panel.
            selectParameterSet(newName);
            VmDockPanel dock = VisualModelerFrameWindow.getDockPanel();
            if (dock != null && dock.getCurrentInspectorComponent() == dock.getParameterSetInspector())
            {
                dock.getParameterSetInspector().populateInspector(newName);
            }
        }
    }

    ///
    /// Model Listener Handlers
    ///
    public void createEditNotify(WmiUndoableEdit e)
    {
    }

    public void createNotify(WmiModel model) throws WmiNoReadAccessException
    {
    }

    public void destroyNotify(WmiModel model)
    {
    }

    public void endEditNotify(WmiUndoableEdit e)
    {
    }

    public void positionUpdateNotify(WmiModel model, int childIndex, boolean isLeft) throws WmiNoReadAccessException
    {
    }

    /**
     * Undo and redo can add, remove or rename sets, so the buttons are rebuilt.
     */
    public void redoNotify(WmiUndoableEdit e)
    {
        refresh();
    }

    public void releaseEditNotify(WmiUndoableEdit e)
    {
    }

    public void removeNotify(WmiModel model)
    {
    }

    public void undoNotify(WmiUndoableEdit e)
    {
        refresh();
    }

    public void updateBeginNotify(WmiModel model)
    {
    }

    /**
     * Keeps the selection by position after the document changes.
     */
    public void updateCompleteNotify(WmiModel model)
    {
        // Updates of documents other than the one shown are ignored.
        if (_docView != null && _docView.getModel() == model)
        {
            refresh();
        }
    }

    public void updateNotify(WmiModel model) throws WmiNoReadAccessException
    {
    }
}
