/*
 * Builds the modeler's docking frame: a left tabbed pane with a project-manager palette stack and
 * a component palette stack, and a right tabbed pane with a card-switched inspector panel plus
 * settings and plot inspectors. The constructor runs configurePanel, which places both tabbed
 * panes at docking locations 3 and 2 and then docks the favorites, library and project-manager
 * palettes, whose order and expanded heights come from stored properties. Selection changes first
 * save pending edits in a visible result or probe inspector, then switch the inspector card to
 * match a single selected probe or icon. The overridden dock and getFromLocation send location 3
 * to the Project or Components tab, so project palettes and other callers reach different stacks.
 * Favorites edits update both the favorites palette and the "favorites" property group.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiDockPanel;
import com.tallezo.mathdoc.components.dockingtools.WmiDockException;
import com.tallezo.mathdoc.components.dockingtools.WmiDockable;
import com.tallezo.mathdoc.components.dockingtools.WmiDockingHost;
import com.tallezo.mathdoc.components.dockingtools.WmiPaletteStackPanel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionChangeListener;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.projectmanager.MsgVisualizationSettingsInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmModelSettingsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmModelTreePalette;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmProbesPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmSubsystemPalette;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteManager;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmProbeView;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class VmDockPanel extends WmiDockPanel implements WmiSelectionChangeListener
{

	private static final long serialVersionUID = -8872874436169354779L;
	/**
	 * Starting width in pixels of the left divider at location 3.
	 */
	private static final int DEFAULT_PALETTE_WIDTH = 250;
	/**
	 * Starting width of the right divider at location 2, and the first width restored by
	 * showParameterInspector.
	 */
	private static final int DEFAULT_PARAMETER_INSPECTOR_WIDTH = 320; 
	public static final int SPLITTER_THICKNESS = DEFAULT_SPLITTER_SIZE;
	/**
	 * Resource keys resolved through getStringForKey into tab titles; dock and getFromLocation
	 * find the Project and Components tabs by the resolved title, so those two titles must differ.
	 */
	public static final String PROJECT_LABEL_KEY = "Project_Tab_Label";
	public static final String COMPONENTS_LABEL_KEY = "Components_Tab_Label";
	public static final String PARAMETER_INSPECTOR_LABEL_KEY = "Inspector_Tab_Label";
	public static final String PLOT_INSPECTOR_LABEL_KEY = "Plot_Inspector_Tab_Label";
	public static final String SETTINGS_INSPECTOR_LABEL_KEY = "Settings_Inspector_Tab_Label";
	/**
	 * CardLayout names for the inspector cards; notifySelectionChange passes the literals "Probe"
	 * and "Parameters", which must equal PROBE_CARD_TAG and PARAMETERS_CARD_TAG.
	 */
	public static final String PARAMETERS_CARD_TAG = "Parameters";
	public static final String RESULTS_CARD_TAG = "Results";
	public static final String PROBE_CARD_TAG = "Probe";
	public static final String ATTACHMENT_CARD_TAG = "Attachment";
	public static final String PARAMETER_SET_CARD_TAG = "ParameterSet";
	public static final String EMPTY_CARD_TAG = "Empty";
	/**
	 * Comma-separated default order of project palettes, and the full set of names
	 * createProjectManagerPalettes will always try to create; each entry must be a name
	 * createPalette recognizes.
	 */
	public static final String DEFAULT_PALETTE_ORDER = "Model_Tree_Label, " +
																										"Stored_Results_Label, " +
																										"Subsystem_Library_Label, " +
																										"Probes_Label, " +
																										"Attachments_Label, " +
																										"Parameter_Sets_Label, " +
																										"Model_Settings_Label";
	
	private static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/Components";
	/**
	 * Loaded on first use by getStringForKey and shared by all instances; createPalette also hands
	 * it to palette constructors, after getStringForKey has already filled it.
	 */
	private static WmiResourcePackage _resources = null;
	
	private JTabbedPane _leftTab;
	private JTabbedPane _rightTab;
	private WmiPaletteStackPanel _componentPaletteStackPanel;
	private VmProjectManagerPaletteStackPanel _projectPaletteStackPanel;
	
	private JPanel _inspectorPanel;
	private CardLayout _inspectorCardLayout;
	private VmParameterInspector _paramInspector;
	private VmSettingsInspector _settingsInspector;
	private VmStoredResultInspector _resultInspector;
	private VmProbeInspector _probeInspector;
	private VmAttachmentInspector _attachmentInspector;
	private MsgVisualizationSettingsInspector _vizInspector;
	private VmParameterSetInspector _parameterSetInspector;
	private JPanel _emptyInspector;
	private VmPlotInspector _plotInspector;
	
	private VmPaletteManager _paletteManager;
	
	/**
	 * Last visible width of the right divider, saved when the parameter inspector is hidden so
	 * that showing it restores the same width.
	 */
	private int _paramDividerPos = DEFAULT_PARAMETER_INSPECTOR_WIDTH;

	
	/**
	 * Stores the manager before configurePanel runs, so getPaletteManager already returns it while
	 * the panels and palettes are built.
	 */
	public VmDockPanel(VmPaletteManager paletteManager)
	{
		super();
		_paletteManager = paletteManager;
		this.setOneTouchExpandable(false);
		configurePanel();
	}
	
	public VmProjectManagerPaletteStackPanel getProjectPaletteStackPanel() {
	    return _projectPaletteStackPanel;
	}

	public VmStoredResultInspector getStoredResultInspector()
	{
		return _resultInspector;
	}

	public VmProbeInspector getProbeInspector()
	{
		return _probeInspector;
	}

	public VmParameterSetInspector getParameterSetInspector()
	{
		return _parameterSetInspector;
	}

	public VmAttachmentInspector getAttachmentInspector()
	{
		return _attachmentInspector;
	}

	public MsgVisualizationSettingsInspector getVizSettingsInspector()
	{
	    return _vizInspector;
	}
	
	public VmParameterInspector getParameterInspector() {
        return _paramInspector;
    }

	public VmSettingsInspector getSettingsInspector() {
        return _settingsInspector;
    }


    /**
     * Builds both tabbed panes and all inspectors, then docks palettes; the palettes are loaded
     * last because they dock through location 3, which must already hold _leftTab.
     */
    private void configurePanel()
	{
		_leftTab = new JTabbedPane();
		_projectPaletteStackPanel = new VmProjectManagerPaletteStackPanel(this);
		_leftTab.addTab(getStringForKey(PROJECT_LABEL_KEY), _projectPaletteStackPanel);
		_componentPaletteStackPanel = new VmPaletteStackPanel(this);
		_leftTab.addTab(getStringForKey(COMPONENTS_LABEL_KEY), _componentPaletteStackPanel);
		// Index 1 is the Components tab, so the component palettes are shown first.
		_leftTab.setSelectedIndex(1);
		
		_paramInspector = new VmParameterInspector();
		_plotInspector = new VmPlotInspector();
		_settingsInspector = new VmSettingsInspector();
		
		// When the stack panel wraps its content in a scroll pane as child 0, only that vertical
		// scrollbar gets the custom UI.
		Component wrappedComp = _componentPaletteStackPanel.getComponent(0);
		if (wrappedComp instanceof JScrollPane) {
			((JScrollPane)wrappedComp).getVerticalScrollBar().setUI(new VmScrollBarUI());
		}
		
		_resultInspector = new VmStoredResultInspector(this);
		_probeInspector = new VmProbeInspector(this);
		_attachmentInspector = new VmAttachmentInspector(this);
		_vizInspector = new MsgVisualizationSettingsInspector();
		_parameterSetInspector = new VmParameterSetInspector(this);
		_emptyInspector = new JPanel();
		
		// The first card added, the parameter inspector, is the one CardLayout shows until
		// showInspector picks another.
		_inspectorCardLayout = new CardLayout();
		_inspectorPanel = new JPanel(_inspectorCardLayout);
		_inspectorPanel.add(_paramInspector, PARAMETERS_CARD_TAG);
		_inspectorPanel.add(_resultInspector, RESULTS_CARD_TAG);
		_inspectorPanel.add(_probeInspector, PROBE_CARD_TAG);
		_inspectorPanel.add(_attachmentInspector, ATTACHMENT_CARD_TAG);
		_inspectorPanel.add(_parameterSetInspector, PARAMETER_SET_CARD_TAG);
		_inspectorPanel.add(_emptyInspector, EMPTY_CARD_TAG);
		
		int[] layoutOrder = { 3, 2, 1 };
		this.setLayoutOrder(layoutOrder);
		
		_rightTab = new JTabbedPane();
		_rightTab.addTab(getStringForKey(PARAMETER_INSPECTOR_LABEL_KEY), _inspectorPanel);
		_rightTab.addTab(getStringForKey(SETTINGS_INSPECTOR_LABEL_KEY), _settingsInspector.getJComponent());
		_rightTab.addTab(getStringForKey(PLOT_INSPECTOR_LABEL_KEY), _plotInspector.getJComponent());
		
		// Location 3 holds the palette tabs and location 2 the inspector tabs.
		this.addAtLocation(3, _leftTab);
		this.addAtLocation(2, _rightTab);
		this.setDividerLocation(3, DEFAULT_PALETTE_WIDTH);
		this.setDividerLocation(2, DEFAULT_PARAMETER_INSPECTOR_WIDTH);
		
		// Expands all three locations at startup; maximizeWindow later toggles the same three.
		setCollapsed(3, false);
		setCollapsed(2, false);
		setCollapsed(1, false);
		
		// Favorites go in first, then library palettes, then project palettes, which the
		// overridden dock routes to the Project tab.
		loadFavorites();
		loadLibrary();
		loadProjectManagerPalette();
	}

	/**
	 * Brings the inspector tab forward and then flips its card; the id should be one of the
	 * *_CARD_TAG values, since CardLayout.show ignores an unknown name.
	 */
	public void showInspector(String id) {
		 _rightTab.setSelectedComponent(_inspectorPanel);
		_inspectorCardLayout.show(_inspectorPanel, id);
	}
	
	public void showModelSettings() {
		_rightTab.setSelectedComponent(_settingsInspector.getJComponent());
	}
	
	
	/**
	 * Passing true collapses all three docking locations so the central area fills the window;
	 * false expands them again.
	 */
	public void maximizeWindow(boolean b) {
		setCollapsed(3, b);
		setCollapsed(2, b);
		setCollapsed(1, b);
	}
	
	public void showProjectPalette() {
      _leftTab.setSelectedIndex(0);
	} 
	
	public void showComponentsPalette() {
      _leftTab.setSelectedIndex(1);
    } 
	
	/**
	 * Returns the inspector card that is on screen, or null when the right tab shows settings or
	 * plot, or the panel isn't displayed; notifySelectionChange uses this to decide which
	 * inspector to save.
	 */
	public Component getCurrentInspectorComponent()
	{
		Component[] components = _inspectorPanel.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i].isShowing())
			{
				return components[i];
			}
		}
		return null;
	}

	/**
	 * For each palette, the "projectmanager" property named by its title is either a height alone
	 * or "state,height". For example "expanded,180" opens it at height 180, "collapsed,180" leaves
	 * it closed, "220" opens it at 220, "0" leaves it closed, and a missing value leaves it
	 * closed.
	 */
	private void loadProjectManagerPalette() {
		List<VmProjectManagerPalette> paletteList = createProjectManagerPalettes();
		for (Iterator<VmProjectManagerPalette> it = paletteList.iterator(); it.hasNext();) {
			VmProjectManagerPalette nextPalette = it.next();
			try {
				// A docking failure is logged and the stored expanded state is still applied to
				// the palette.
				nextPalette.dock(this, 3);
			} catch (WmiDockException e1) {
				WmiErrorLog.log(e1);
			}

			String value = VmProperties.getProperty("projectmanager", nextPalette.getTitle());
			boolean expanded = false;
			int height = 0;

			if (value != null) {
				String[] settings = value.split(",");
				if (settings.length == 1) {
					height = Integer.parseInt(settings[0]);
					if (height > 0) {
						expanded = true;
					}
				} else {
					expanded = settings[0].equals("expanded");
					height = Integer.parseInt(settings[1]);
				}
			}

			if (!expanded) {				
				nextPalette.setExpanded(false);				
			} else {				
				nextPalette.setExpanded(true);
				// Keeps the palette's current width and applies only the stored height.
				nextPalette.setSize(new Dimension(nextPalette.getWidth(), height));
			}
		}
	}
	
	/**
	 * Puts palettes named in the stored "palettes" property first, in that order, then appends any
	 * default palette it left out, in HashSet iteration order, which is not fixed. For example,
	 * the stored value "Probes_Label, Model_Tree_Label" gives Probes, Model Tree, then the other
	 * five defaults. Names createPalette does not know are skipped.
	 */
	private List<VmProjectManagerPalette> createProjectManagerPalettes() {
		List<VmProjectManagerPalette> returnList = new ArrayList<VmProjectManagerPalette>();
		Collection<String> paletteMembers = new HashSet<String>();		

		String[] temp = DEFAULT_PALETTE_ORDER.split(",");
		for (int i = 0; i < temp.length; i++) {
			paletteMembers.add(temp[i].trim());
		}
		
		String[] paletteOrder = null;
		String order = VmProperties.getProperty("projectmanager", "palettes");

		if (order == null) {
			order = DEFAULT_PALETTE_ORDER;
		}
		paletteOrder = order.split(",");

		if (paletteOrder != null) {
			for (int i = 0; i < paletteOrder.length; i++) {
				paletteOrder[i] = paletteOrder[i].trim();
				VmProjectManagerPalette nextPalette = createPalette(paletteOrder[i]);
				if (nextPalette != null) {
					returnList.add(nextPalette);
					// Removing each created name leaves in the set only the defaults the stored
					// order omitted.
					paletteMembers.remove(paletteOrder[i]);
				}
			}
		}
		
		if (paletteMembers.size() > 0) {
			Iterator<String> itr = paletteMembers.iterator();
			while (itr.hasNext()) {
				VmProjectManagerPalette nextPalette = createPalette(itr.next());
				if (nextPalette != null) {
					returnList.add(nextPalette);
				}
			}	
		}

		return returnList;
	}
	
	/**
	 * Maps a resource key to a new palette titled with its localized string, or returns null for
	 * an unknown key. The subsystem palette is built through its static create method and fetched
	 * with getInstance instead of a constructor.
	 */
	private VmProjectManagerPalette createPalette(String paletteName) {
		VmProjectManagerPalette palette = null;
		if (paletteName.equals("Model_Tree_Label")) {
			palette = new VmModelTreePalette(paletteName, getStringForKey(paletteName), null, this, _resources);
		}
		else if (paletteName.equals("Stored_Results_Label")) {
			palette = new VmStoredResultsPalette(paletteName, getStringForKey(paletteName), null, this, _resources);		
		}
		else if (paletteName.equals("Subsystem_Library_Label")) {
			VmSubsystemPalette.create(this);			
			palette = VmSubsystemPalette.getInstance();
		}
		else if (paletteName.equals("Probes_Label")) {
			palette = new VmProbesPalette(paletteName, getStringForKey(paletteName), null, this, _resources);		
		}
		else if (paletteName.equals("Model_Settings_Label")) {
			palette = new VmModelSettingsPalette(paletteName, getStringForKey(paletteName), null, this, _resources);		
		}
		else if (paletteName.equals("Attachments_Label")) {
			palette = new VmAttachmentsPalette(paletteName, getStringForKey(paletteName), null, this, _resources);		
		}
		else if (paletteName.equals("Parameter_Sets_Label")) {
			palette = new VmParameterSetsPalette(paletteName, getStringForKey(paletteName), null, this, _resources);		
		}
		return palette;
	}
	
	/**
	 * Saves pending edits in the visible inspector first, then picks the card for the new
	 * selection. Only a G2DSelection holding exactly one view changes the card: a probe view fills
	 * and shows the probe card, and an icon view shows the parameters card. Any other selection
	 * leaves the card unchanged.
	 */
	public void notifySelectionChange(WmiSelection selection)
	{
		if (getCurrentInspectorComponent() == getStoredResultInspector())
		{
			getStoredResultInspector().saveResult();
		} else if (getCurrentInspectorComponent() == getProbeInspector())
		{
			// The probe is saved only when the selection is cleared or holds fewer than two views;
			// invokeLater runs the save after the current selection notification returns.
			if (selection == null || (selection instanceof G2DSelection && ((G2DSelection)selection).getViewCount() < 2)) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						getProbeInspector().saveProbe();
					}
				});
			}
		}
		if (selection instanceof G2DSelection)
		{
			G2DSelection sel = (G2DSelection)selection;
			if (sel.getViewCount() == 1)
			{
				G2DView view = sel.getFirstSelectedView();
				if (view instanceof VmProbeView) {
					VmProbeInspector probeInspector = getProbeInspector();
					if (probeInspector != null) {
						// Assumes a probe view's model is always a VmProbeModel.
						VmProbeModel probeModel = (VmProbeModel)view.getModel();
						probeInspector.populateInspector(probeModel);
						showInspector("Probe");
					}
				} else if (view instanceof VmIconView) {
					showInspector("Parameters");
				}
			}
		}
	}
	
	/**
	 * Loads the resource package on the first call and reuses it afterwards; returns null when the
	 * package can't be loaded.
	 */
	private String getStringForKey(String key) {
		String str = null;
		if (_resources == null) _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
		if (_resources != null)
			str = _resources.getStringForKey(key);
		return str;
		
	}
		

	/**
	 * A project palette docked at location 3 goes to the Project tab's content when that content
	 * is a docking host; otherwise nothing is docked. Every other dockable is handled by the base
	 * dock.
	 */
	@Override
	public void dock(WmiDockable dockable, int location) 
	{
		if (dockable instanceof VmProjectManagerPalette) {
			Component comp = super.getFromLocation(location);
			if ((comp instanceof JTabbedPane) && (location == 3)) {
				JTabbedPane tp = (JTabbedPane)comp;
				int index = tp.indexOfTab(getStringForKey(PROJECT_LABEL_KEY));
				if (index > -1) {
					comp = tp.getComponent(index);
				}
			}
			if (comp instanceof WmiDockingHost) {
				((WmiDockingHost)comp).dock(dockable);
			}
			
		} else {
			super.dock(dockable, location);
		}
	}
	
	/**
	 * For location 3, returns the Components tab's content instead of the tabbed pane, so lookups
	 * by location reach the component palette stack; other locations are unchanged.
	 */
	@Override
	public Component getFromLocation(int location)
	{
		Component comp = super.getFromLocation(location);
		
		if ((comp instanceof JTabbedPane) && (location == 3)) {
			JTabbedPane tp = (JTabbedPane)comp;
			int index = tp.indexOfTab(getStringForKey(COMPONENTS_LABEL_KEY));
			if (index > -1) {
				comp = tp.getComponent(index); 
			}
		}
		return comp;
	}
	
	public VmPlotInspector getPlotInspector()
	{
		return _plotInspector;
	}
	
	/**
	 * Allows every divider to reach 0, which showParameterInspector uses as the hidden state.
	 */
	public int getMinimumDividerWidth(int location) {
	    return 0;    
	}

	public VmPaletteManager getPaletteManager() {
		return _paletteManager;
	}
	
	public Iterator getPaletteIterator()
	{
		return _componentPaletteStackPanel.getPaletteIterator();
	}
	
	public Iterator getProjectManagerPaletteIterator() {
		return _projectPaletteStackPanel.getPaletteIterator();
	}
	
	/**
	 * Adds the button to the first favorites palette that does not already hold it. It expands
	 * that palette, wraps the button, makes it draggable, adds it under the tree lock and records
	 * its model name in the "favorites" properties. The inserted flag stops the loop after one
	 * insertion.
	 */
	public void addButtonToFavorites(VmButton button) {
		boolean inserted = false;
		VmFavoritesButton favoritesButton = null;
		for (Iterator j = getPaletteIterator(); j.hasNext() && !inserted;) {
			Object paletteObj = j.next();
			if (paletteObj instanceof VmFavoritesPalette) {
				VmFavoritesPalette palette = (VmFavoritesPalette) paletteObj;
				if (palette.findButton(button) == null) {
					palette.setExpanded(true, true);
					favoritesButton = new VmFavoritesButton(button);
					favoritesButton.setOpaque(false);
					getPaletteManager().getDndManager().installDragGestureListener(favoritesButton);
					synchronized (palette.getTreeLock()) {
						palette.addButton(favoritesButton);
						palette.revalidate();
						inserted = true;
					}
					VmProperties.setProperty("favorites", favoritesButton.getModelName(), "property");
				}
			}
		}
	}

	/**
	 * Removes the button from the first favorites palette found and deletes its "favorites"
	 * property, then stops; both happen whether or not the palette held the button.
	 */
	public void removeButtonFromFavorites(VmFavoritesButton button) {
		boolean removed = false;
		for (Iterator j = getPaletteIterator(); j.hasNext() && !removed;) {
			Object paletteObj = j.next();
			if (paletteObj instanceof VmFavoritesPalette) {
				VmFavoritesPalette palette = (VmFavoritesPalette) paletteObj;
				synchronized (palette.getTreeLock()) {
					palette.removeButton(button);
					palette.revalidate();
					removed = true;
				}
				VmProperties.deleteProperty("favorites", button.getModelName());
			}
		}
	}

	/**
	 * Opens a new document holding an editable copy of the named library model and places its icon
	 * near the top-left of the diagram. Nothing happens when no library holds the name. The write
	 * lock is always released in finally, even when insertion throws.
	 */
	public void editModel(VmButton button){
		String modelName = button.getButtonName();
		
		VmModelicaLibrary library = VmModelicaLibrary.findLibrary(modelName);
        if(library != null) {
            VmDocumentView docView = VisualModelerFrameWindow.createNewModel(modelName, null);
            VmDocumentModel docModel = (VmDocumentModel)docView.getModel();
            WmiModelLock.writeLock(docModel, true);
            try {
                VmSubmodel submodel = library.insertLibraryModel(docModel, modelName, false);
                
                submodel.addAttribute("library", Boolean.FALSE);
                
                VmCanvasModel iconCanvas = submodel.getIconCanvas();
                VmIconModel iconModel = new VmIconModel(docModel, iconCanvas);
                iconModel.setModelName(modelName);
               // set component name as the last one after the dot
                if(modelName.lastIndexOf('.') > -1){
                	modelName = modelName.substring(modelName.lastIndexOf('.')+1);
                }
                iconModel.setComponentName(modelName);
                
                VmPaletteButtonDnDManager.insertIcon(docView.getActiveModel().getDiagramCanvas(), iconModel, new Point(100, 100));  // put it near the top-left corner
            }
            catch ( WmiNoReadAccessException exc ) {
                WmiErrorLog.log(exc);
            }
            catch ( WmiNoWriteAccessException exc ) {
                WmiErrorLog.log(exc);
            } 
            catch ( IOException exc ) {
                WmiErrorLog.log(exc);
            } 
            catch ( WmiNoUpdateAccessException exc ) {
                WmiErrorLog.log(exc);
            } finally {
            	WmiModelLock.writeUnlock(docModel);
            }
        }
	}
	
	/**
	 * Favorites dock at location 3, which the overridden dock leaves to the base class because
	 * they are not project palettes.
	 */
	private void loadFavorites() {
		VmFavoritesPalette palette = new VmFavoritesPalette("favorites", this);
		try {
			palette.dock(this, 3);
		} catch (WmiDockException e) {
			WmiErrorLog.log(e);
		}
	}

	/**
	 * The library is loaded before its palettes are built into this panel.
	 */
	private void loadLibrary() {
			LibraryLoader.loadLibrary(false);
			LibraryLoader.loadPalettes(this);
	}
	
	/**
	 * Inspectors are updated only once the frame window singleton exists.
	 */
	public void notifyParameterInspector(VmDocumentView docView, VmIconModel iconModel)
	{
		VisualModelerFrameWindow win = VisualModelerFrameWindow.getInstance();
		if (win != null && _paramInspector != null) {
			_paramInspector.updateNotify(docView, iconModel);
		}		
		if (win != null && _settingsInspector != null) 
			_settingsInspector.updateNotify(docView);
	}
	
	/**
	 * If the frame window does not exist yet, the call reschedules itself on the event thread
	 * until it does. It does nothing when there is no parameter inspector.
	 */
	public void invalidateInspector() 
	{
	    if (VisualModelerFrameWindow.getInstance() != null && _paramInspector != null) {
			_paramInspector.invalidate();
			if (_settingsInspector != null)
				_settingsInspector.invalidate();

		} else if (_paramInspector != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					invalidateInspector();
				}
		});
	    }
	}
	
	/**
	 * Tells both inspectors that synchronization has finished, skipping any that is null.
	 */
	public void revalidateInspector() {
		if (_paramInspector != null) {
			_paramInspector.syncCompleteNotify();
		} 
		
		if (_settingsInspector != null)
			_settingsInspector.syncCompleteNotify();

	}
    
    /**
     * A right divider at 0 means the inspector is hidden. For example, hiding at 400 saves 400 and
     * sets 0, and showing again restores 400 and refreshes the inspector. Calls that would not
     * change the state do nothing.
     */
    public void showParameterInspector(boolean show)
    {
    	int loc = getDividerLocation(2);
    	if (show) {
    		if (loc == 0) {
    			setDividerLocation(2, _paramDividerPos);
    			invalidateInspector();
    		}
    	}
    	else {
    		if (loc != 0) {
    			_paramDividerPos = loc;
    			setDividerLocation(2, 0);
    		}
    	}
    	
    }
	
	/**
	 * Points the plot inspector at the given document when one exists.
	 */
	public void updatePlotInspector(VmDocumentView docView) 
	{	    
	    if (_plotInspector != null)
	    {
	        _plotInspector.updateActiveDocument(docView);
	    }
	}
}
