package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;

/**
 * Palette listing one button per probe of the active document. The button list and the selection
 * list are static, so every instance shares them and each call to initializePalette replaces them
 * for all instances.
 */
public class VmProbesPalette extends VmProjectManagerPalette implements WmiModelListener
{
    

    private static final long serialVersionUID = -1818133043541756561L;
    public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    private static final boolean LOG_DEBUG_INFO = false;
    private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    public static final String PROJECT_MANAGER_PROBES_KEY = "Probes_Label";
    private static final int MINIMUM_PALETTE_HEIGHT = 120;


    /**
     * Index i here matches row i of the button panel and element i of _probes, as long as every
     * probe gets its read lock in setProbes.
     */
    private static List<VmProbeButton> _buttonList; // The list of buttons
    /**
     * Ordered by selection time; shift-click in selectProbe uses the last entry as the range
     * anchor.
     */
    private static List<VmProbeButton> _selectedButtonList; /*A list of buttons which have been selected. If a
    selected button gets ctrl-clicked on again it is removed from the list of selected buttons*/
    private List<VmProbeModel> _probes; // The probes in the active document
    private JPanel _probesPanel; /*The panel that contains all the JPanels, the JPanels
    contain the buttons*/
    private JScrollPane _scroll;

    public VmProbesPalette(String paletteName, String paletteKeyName, VmModelicaLibrary modelicaLibrary, VmDockPanel dockPanel)
    {
    
        super(paletteName, paletteKeyName, modelicaLibrary, dockPanel);
        initializePalette();
    }

    public VmProbesPalette(String paletteName, String paletteKeyName, VmModelicaLibrary modelicaLibrary, VmDockPanel dockPanel, WmiResourcePackage resources)
    {
    
        super(paletteName, paletteKeyName, modelicaLibrary, dockPanel, resources);
        initializePalette();
    }

    protected void initializePalette()
    {
    
        _probesPanel = new JPanel(new BorderLayout());
        _buttonList = new ArrayList<VmProbeButton>();
        _selectedButtonList = new ArrayList<VmProbeButton>();

    }

    
    /**
     * Compares by identity, not equals. When a probe appears more than once, the last matching
     * index wins; returns -1 when none matches.
     */
    public int getButtonIndex(VmProbeModel probe){
        int index = -1;
        for (VmProbeButton button : _buttonList){
            if (button.getProbe() == probe){
                index = _buttonList.indexOf(button);
            }
        }
        return index;
    }
    
    public List<VmProbeModel> getProbes(){
        return _probes;
    }
    
    /**
     * Same identity match as getButtonIndex: returns the last matching button, or null.
     */
    public VmProbeButton getButton(VmProbeModel probe){
        VmProbeButton button = null;
        for (VmProbeButton b : _buttonList){
            if (b.getProbe() == probe){
                button = b;
            }
        }
        return button;
    }

    @Override
    public int getMinimumPaletteHeight()
    {
    
        return MINIMUM_PALETTE_HEIGHT;
    }

    @Override
    public void setActiveDocumentView(VmDocumentView documentView)
    {
    
        // A null view clears the list and shows the "Empty" inspector. A view with a null model
        // leaves the current probes in place but still updates the probe inspector.
        if (documentView != null)
        {
            VmDocumentModel model = (VmDocumentModel)documentView.getModel();
            if (model != null)
            {
                setProbes(model.getSortedProbes());
            }
            _dockPanel.getProbeInspector().setActiveDocumentView(documentView);
        }
        else
        {
            setProbes(null);
            _dockPanel.showInspector("Empty");
        }
    }

    @Override
    public String getPropertyKey()
    {
    
        return PROJECT_MANAGER_PROBES_KEY;
    }

    @Override
    public void updateActiveComponent(String updateArg)
    {
    
    }

    public static boolean isButtonSelected(VmProjectManagerPaletteButton button)
    {
    
        return _selectedButtonList.contains(button);
    }
    
    
    public static List<VmProbeButton> getSelectedButtons(){
        return _selectedButtonList;
    }


    /**
     * Rebuilds every button from the iterator, keeping selection by position rather than by probe.
     * If rows 0 and 2 were selected, the new buttons at positions 0 and 2 become selected, even
     * when they belong to different probes. A null iterator yields an empty list.
     */
    public void setProbes(Iterator<VmProbeModel> probes)
    {
        List<VmProbeModel> newProbes = new ArrayList<VmProbeModel>();
        if (probes != null)
        {
            while (probes.hasNext())
            {
                newProbes.add(probes.next());
            }
        }
        _probes = newProbes;

        // The old indices must be recorded before the lists are cleared below, because clearing
        // loses the button identities.
        List<Integer> selectedIndexs = new ArrayList<Integer>();
        for (VmProbeButton button : _selectedButtonList)
        {
            selectedIndexs.add(_buttonList.indexOf(button));
        }

        _probesPanel.removeAll();
        _buttonList.clear();
        _selectedButtonList.clear();
        JPanel buttonPanel = new JPanel();
    
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        
        if (newProbes != null)
        {
            int buttonCounter = 0;
            for (VmProbeModel probe : newProbes)
            {
                // A probe whose read lock fails gets no button, but buttonCounter still advances.
                // From then on, the button list indices no longer match the saved positions or
                // _probes.
                if (WmiModelLock.readLock(probe, true))
                    try
                    {
                        JPanel aParentPanel = new JPanel(new BorderLayout());
                        VmProbeButton button = new VmProbeButton(probe, _dockPanel, _resources.getStringForKey("Root_Tree_Node"));
                        _buttonList.add(button);
                        aParentPanel.add(button, BorderLayout.WEST);
                        if (selectedIndexs.contains(buttonCounter)) _selectedButtonList.add(button);
                        buttonPanel.add(aParentPanel);
                    }
                    catch (WmiNoReadAccessException e)
                    {
                        WmiErrorLog.log(e);
                    }
                    finally
                    {
                        WmiModelLock.readUnlock(probe);
                    }

                // Counts probes, not buttons, so the saved positions refer to the old probe order.
                buttonCounter++;
            }
        }

        // Exactly one child is added here. selectProbe and renameProbe both rely on
        // getComponent(0) being this vertical panel of row panels.
        _probesPanel.add(buttonPanel, BorderLayout.NORTH);

        // _scroll is null until populateButtonPanel runs, so the first setProbes call only fills
        // the panel.
        if (_scroll != null)
        {
            _scroll.invalidate();
            _scroll.validate();
            _scroll.repaint();
        }
    }

    @Override
    /**
     * Configures the content of the palette with the probes specific configuration, this includes creating a 
     * scroll pane for the palette and adding the probes panel to the palette
     */
    protected void populateButtonPanel()
    {
        JComponent buttonPanel = getContent();
    
        if (buttonPanel != null)
        {      
            _scroll = new JScrollPane(_probesPanel);
            _scroll.getHorizontalScrollBar().setUI(new VmScrollBarUI());
            _scroll.getVerticalScrollBar().setUI(new VmScrollBarUI());
            buttonPanel.add(_scroll);
        }
    }

    /**
     * selectProbe(int index, boolean ctrl, boolean shift) selects probes in the probes palette.
     * Ctrl-selected buttons are added to the selectedButtonlist if they are not already in there. 
     * Shift-selected buttons will select all the buttons between that button and the previously 
     * selected button.
     *  
     * @param index of the newly selected Button
     * @param ctrl - if the ctrl key was pressed
     * @param shift - if the shift key was pressed
     */
    public void selectProbe(int index, boolean ctrl, boolean shift)
    {
        // Index is a row in the button panel. An index outside the row range makes getComponent
        // throw. Each row holds its button as child 0.
        JComponent scrollPanel = (JPanel)_probesPanel.getComponent(0);
        JPanel buttonPanel = (JPanel)scrollPanel.getComponent(index);
        VmProbeButton currentButton = (VmProbeButton)buttonPanel.getComponent(0);
    
        currentButton.getModel().setRollover(true);

        // A plain click keeps only the clicked button, if it was already selected; it is added
        // below otherwise.
        if (!ctrl && !shift)
        {
            for (VmProbeButton button : _buttonList)
            {
                if (button != currentButton)
                {
                    _selectedButtonList.remove(button);
                }
            }
        }
        else if (shift && _selectedButtonList.size() > 0)
        {
            // The anchor is the most recently selected button. The range is half-open and excludes
            // the clicked row, which the code below then adds. For an anchor at 2 and a click on
            // 5, rows 2, 3 and 4 are added here and 5 after.
            VmProjectManagerPaletteButton prevButton = _selectedButtonList.get(_selectedButtonList.size() - 1);
    
            int prevButtonLocation = _buttonList.indexOf(prevButton);
    
            if (_buttonList.indexOf(prevButton) < index)
            {
                for (int i = prevButtonLocation; i < index; i++)
                {
                    if (!_selectedButtonList.contains(_buttonList.get(i)))
                    {
                        _selectedButtonList.add(_buttonList.get(i));
                    }
                }
            }
            else if (_buttonList.indexOf(prevButton) > index)
            {
                for (int i = index; i < prevButtonLocation; i++)
                {
                    if (!_selectedButtonList.contains(_buttonList.get(i)))
                    {
                        _selectedButtonList.add(_buttonList.get(i));
                    }
                }
            }
        }
        /*
         * Add the newly selected button to the list if it hasn't already been 
         * added, a ctrl-click on a selected button removes it
         */
        if (ctrl && _selectedButtonList.contains(currentButton))
        {
            _selectedButtonList.remove(currentButton);
        }
        else if (!_selectedButtonList.contains(currentButton))
        {
            _selectedButtonList.add(currentButton);
        }


        // Runs after every selection change so each popup's Rename item matches the new selection.
        disableRenameMenuItem();
    }



    /**
     * renameProbe(VmProbeModel) adds a JTextField to the palette with the text of the probe name
     * so the user can rename the probe in the palette. 
     * 
     * @param probe - the probe to rename
     */
    public void renameProbe(VmProbeModel probe)
    {  
        // Swaps the probe's row for a text field at the same index, so the field takes the
        // button's place. The button is not removed from _buttonList; the row returns only when
        // setProbes rebuilds the panel.
        JPanel scrollPanel = (JPanel)_probesPanel.getComponent(0);
        int componentCount = scrollPanel.getComponentCount();
        RenameProbeTextField field = null;
        for (int i = 0; i<componentCount; i++){
            JPanel buttonPanel = (JPanel)scrollPanel.getComponent(i);
            if (!(buttonPanel.getComponent(0) instanceof VmProbeButton)) continue;
            VmProbeButton button = (VmProbeButton)buttonPanel.getComponent(0);
            if (button.getProbe() == probe) {
                VmDocumentModel model = (VmDocumentModel)probe.getDocument();
                // The read lock covers constructing the field, which reads the probe name and can
                // throw WmiNoReadAccessException.
                if (model != null && WmiModelLock.readLock(model, true)) {
                    try {
                        scrollPanel.remove(buttonPanel);
                        JPanel rightAlignPanel = new JPanel(new BorderLayout());
                        field = new RenameProbeTextField(probe);
                        rightAlignPanel.add(field, BorderLayout.WEST);
                        scrollPanel.add(rightAlignPanel, i);
                    }
                    catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    }
                    finally {
                        WmiModelLock.readUnlock(model);
                    }
                }
            }
        }

        _probesPanel.invalidate();
        _probesPanel.validate();
        _probesPanel.repaint();
        // Selecting all the text lets typing replace the old name at once.
        if (field != null) {
            field.selectAll();
            field.grabFocus();
        }
    }

    /**
     * disableRenameMenuItem() - Disables the rename menu item of the selected buttons if more then one button has 
     * been selected
     */
    private void disableRenameMenuItem(){
        for (VmProbeButton button: _buttonList){  
            VmPalettePopupMenu popupMenu = (VmPalettePopupMenu)button.getPopupMenu();
            for (MenuElement menuElement : popupMenu.getSubElements())
            {
                if (menuElement instanceof JMenuItem)
                {
                    JMenuItem item = (JMenuItem)menuElement;       
                    if (item.getText().equals(VmProjectManagerPaletteButton._resources.getStringForKey("Probes-Palette-Popup.RenameProbe.menuitem")))
                    {
                        item.setEnabled(_selectedButtonList.size() == 1 || !_selectedButtonList.contains(button));
                    }
                }                
            }  
        }
    }
    
    /**
     * Text field which appears in the buttons place when user clicks rename
     */
    protected class RenameProbeTextField extends RenameTextField{

        private static final long serialVersionUID = 1095383313886016422L;
        private VmProbeModel _probe;
    
        public RenameProbeTextField(VmProbeModel probe) throws WmiNoReadAccessException{
            super(probe.getProbeName());
            _probe = probe;
        }
    
        @Override
        /**
         * Capture keyevent, if the enter key is pressed the name is captured, if the escape key
         * is pressed the probes are updated
         *
         * @param keyEvent - the key that was pressed
         */
        public void keyPressed(KeyEvent keyEvent){
            int key = keyEvent.getKeyCode();
            if (key == KeyEvent.VK_ENTER){
                captureName();
            }
            else if (key == KeyEvent.VK_ESCAPE){
                VmDocumentModel model = (VmDocumentModel)_probe.getDocument();
                // Assumes the probe still belongs to a document; a null document here throws.
                model.updateProbes();
            }
        }
    
        @Override
        /**
         * Captures the new name, if the name is valid the probe is renamed and becomes the only
         * selected probe. If the name is not valid display a warning dialog.
         * 
         * Also need to update the probe inspector associated with the probe being named.
         */
        protected void captureName(){
    
            String name = getText();
            VmDocumentModel model = (VmDocumentModel)_probe.getDocument();
                        
            if (model != null && WmiModelLock.writeLock(model, true))
            {
                try
                {
                    if (_probe.isValidName(name) || getText().equals(_probe.getProbeName())){
                        String oldProbeName = _probe.getProbeName(); // The original name of the probe
                        String newProbeName = getText(); // The name requested by the user
    
                        if (!newProbeName.equals(oldProbeName))
                        {
                            _probe.setProbeName(newProbeName);
                            model.update(_resources.getStringForKey("RENAME_PROBE"));
                        }
                        // The renamed probe becomes the only selection.
                        _selectedButtonList.clear();

                        // Find the name in the palette
                        VmProbeButton probeButton = null;
                        for (VmProbeButton button : _buttonList)
                        {
                            if (button.getProbe() == _probe)
                            {
                                probeButton = button;
                                _selectedButtonList.add(probeButton);
                                break;
                            }
                        }
                        
                        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
                        if (dockPanel != null)
                        {
                            // The inspector is updated only when it is the component currently
                            // showing.
                            if (dockPanel.getCurrentInspectorComponent() == dockPanel.getProbeInspector())
                            {
                                
                                dockPanel.getProbeInspector().setProbeName(name);
                            }
                        }
                    }
                    else {
                        // display an error message
                        if (name.trim().equals("")){
                            VmProbeInspector.emptyNameErrorDialog.showDialog(); 
                        }
                        else {
                            VmProbeInspector.duplicateNameErrorDialog.showDialog();                         
                        }
                    }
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

    public void redoNotify(WmiUndoableEdit e)
    {
    
    }

    public void releaseEditNotify(WmiUndoableEdit e)
    {
    
    }

    public void removeNotify(WmiModel model)
    {
    
    }

    public void undoNotify(WmiUndoableEdit e)
    {
    
    }

    public void updateBeginNotify(WmiModel model)
    {
    
    }

    /**
     * Restores the selection by position after the model changes. setProbes already restores
     * positions; this pass rebuilds the list from the indices recorded before that call.
     */
    public void updateCompleteNotify(WmiModel model)
    {
        /* 
         * This method notifies the palette when the model gets updated. When the model gets updated the palette buttons
         * that were selected prior to the update should still be selected 
         */
        List<Integer> selectedIndexs = new ArrayList<Integer>();
        // Indices must be taken before setProbes, which replaces every button.
        for (VmProbeButton button : _selectedButtonList)
        {
            selectedIndexs.add(_buttonList.indexOf(button));
        }
        VmDocumentModel model2 = (VmDocumentModel)model;
        setProbes(model2.getSortedProbes());
        _selectedButtonList.clear();
        int index = 0;
        // Walks a fresh iterator only to bound the index by the probe count. _buttonList.get can
        // go past the end when some probe failed its read lock in setProbes.
        Iterator<VmProbeModel> iterator = ((VmDocumentModel)model).getSortedProbes();
        while (iterator.hasNext()){
            if (selectedIndexs.contains(index)){
                _selectedButtonList.add(_buttonList.get(index));
            }
            index++;
            iterator.next();
        }

    }

    public void updateNotify(WmiModel model) throws WmiNoReadAccessException
    {
    
    }
}
