/*
 * Extends the docking palette stack with a search strip at the top: a title label, a class search
 * field, a status label and a draggable preview button. The panel listens to the search field.
 * Each update rebuilds the preview button for the matched class and reattaches its SpringLayout
 * constraints, and each completed search sets the status text from the match count. Localized
 * strings come from one resource package, loaded lazily and shared by all instances.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.dockingtools.WmiPaletteStackPanel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.controller.VmNameCompletion;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SpringLayout;

public class VmPaletteStackPanel extends WmiPaletteStackPanel implements VmClassSearchField.SearchFieldListener {
	
    private static final long serialVersionUID = -539130399397306066L;
    
    /**
     * Passed to the VmClassSearchField constructor as its width.
     */
    private static final int SEARCH_FIELD_WIDTH = 16;
    
    private static final String RESOURCE_FILE = "com/tallezo/visualmodeling/components/resources/Components_Localized";
    /**
     * Loaded on first use in createSearchPanel and shared by every instance;
     * searchCompleteNotification relies on it already being set.
     */
    private static WmiResourcePackage _pkg = null;
    
    private JLabel _label;
    private JLabel _searchDescription;
    private VmButton _button;
    private final VmDockPanel _dockPanel;
    
    VmClassSearchField _searchField;
    
    JSplitPane _splitter;
    
    public VmPaletteStackPanel(VmDockPanel dockPanel){
        super(dockPanel);        
        _dockPanel = dockPanel;
    }
    
    public void configurePanel(){
        // The superclass is configured first, then the search strip is placed in the NORTH region.
        super.configurePanel();

        addSearchPanel();
    }
    
    protected void addSearchPanel(){
        add(createSearchPanel(), BorderLayout.NORTH);
    }
    
    private JPanel createSearchPanel(){
        JPanel searchPanel = new GradientPanel();
        SpringLayout layout = new SpringLayout();
        searchPanel.setLayout(layout);

        
        if (_pkg == null) {
            _pkg = WmiResourcePackage.getResourcePackage(RESOURCE_FILE);
        }

        String text = _pkg.getStringForKey("SearchField.Title");
        _label = new JLabel(text);
        searchPanel.add(_label);
        
        // Starts as an empty preview with the first library and no class name or icon; it is
        // replaced on each search update.
        _button = new VmButton(VmModelicaLibrary.getFirstLibrary(), null, null, _dockPanel);
        searchPanel.add(_button);

        _searchField = new VmClassSearchField(SEARCH_FIELD_WIDTH);
        _searchField.addListener(this);
        searchPanel.add(_searchField);

        _searchDescription = new JLabel("");
        searchPanel.add(_searchDescription);
        
		// The border colour is taken from the background before the panel is made non-opaque, and
		// GradientPanel paints its own background.
		searchPanel.setBorder(BorderFactory.createLineBorder(searchPanel.getBackground().darker()));
		searchPanel.setOpaque(false);

        // Must run after _button is added, because the constraints use the button's parent as the
        // panel.
        updateConstraints(layout);
        
        return searchPanel;
    }
    
    /**
     * Resulting layout: the label and button sit 5 pixels below the top, the field 5 below the
     * label and the status label 5 below the field. The left-hand items sit 5 from the left edge
     * and the button 5 right of the field. The panel's right edge is 5 past the button and its
     * bottom 5 below the button.
     */
    private void updateConstraints(SpringLayout layout) {

        Container parent = _button.getParent();
        
        // attach search label and search button to the top of the parent
        layout.putConstraint(SpringLayout.NORTH, _label, 5,
                SpringLayout.NORTH, parent);
        layout.putConstraint(SpringLayout.NORTH, _button, 5,
                SpringLayout.NORTH, parent);
        
        // Position the search field below the search label and the description below the field
        layout.putConstraint(SpringLayout.NORTH, _searchField, 5,
                SpringLayout.SOUTH, _label);
        layout.putConstraint(SpringLayout.NORTH, _searchDescription, 5,
                SpringLayout.SOUTH, _searchField);
        
        // Attach the search field and searh label to the left-side of the panel
        layout.putConstraint(SpringLayout.WEST, _searchField, 5,
                SpringLayout.WEST, parent);
        layout.putConstraint(SpringLayout.WEST, _label, 5,
                SpringLayout.WEST, parent);
        layout.putConstraint(SpringLayout.WEST, _searchDescription, 5,
                SpringLayout.WEST, parent);
        
        // Attach button to right side of the field
        layout.putConstraint(SpringLayout.WEST, _button, 5,
                SpringLayout.EAST, _searchField);

        // Attach the button to the right-side of the panel
        layout.putConstraint(SpringLayout.EAST, parent, 5,
                SpringLayout.EAST, _button);

        // The bottom of the panel is attached to the bottom of the button
        layout.putConstraint(SpringLayout.SOUTH, parent, 5,
                SpringLayout.SOUTH, _button);
    }
    
    /**
     * Uses the active completion if there is one, otherwise the raw text. A null name falls back
     * to the first library, while an unknown name may give a null library and therefore no icon.
     */
    public void searchFieldUpdateNotification() {
        Container parent = _button.getParent();
        String className = _searchField.getActiveClassName();
        
        if(className == null) {
            className = _searchField.getText();
        }
        
        VmModelicaLibrary lib = className != null ? VmModelicaLibrary.findLibrary(className) : VmModelicaLibrary.getFirstLibrary();
        // findLibrary may return null for text that is not a known class, and then no icon is
        // loaded.
        BufferedImage img = className != null && lib != null ? lib.getIconImage(className) : null;
        
        // A new button is built on each update instead of changing the old one.
        VmButton newButton = new VmButton(lib, className, img, _dockPanel);
        
        synchronized(parent.getTreeLock()){
            
	        LayoutManager layoutManager = parent.getLayout();
	        
	        if (layoutManager instanceof SpringLayout) {
	            
	            SpringLayout springLayout = (SpringLayout)layoutManager;
	            // Old constraints of the replaced button and of the components tied to it are
	            // removed, then re-added by updateConstraints; the status label's constraints are
	            // kept.
	            springLayout.removeLayoutComponent(_button);
	            springLayout.removeLayoutComponent(_label);
	            springLayout.removeLayoutComponent(_searchField);
	            springLayout.removeLayoutComponent(parent);
	            
	            parent.remove(_button);
	            
	            _button = newButton;
	            
	            parent.add(_button);
	            
	            // The drag listener is installed again because the button is a new instance.
	            _dockPanel.getPaletteManager().getDndManager().installDragGestureListener(_button);
	            
	            updateConstraints(springLayout);
	            
	        }
	        // Runs whether or not the layout is a SpringLayout; in the other case the old button
	        // stays in place.
	        _button.revalidate();
	        parent.repaint();
        }
       
    }
    
    /**
     * No matches with text of at least VmNameCompletion.MINIMUM_KEY_LENGTH characters shows the
     * no-match message, while shorter text with no matches clears it. A count at or above
     * MAX_COMPLETIONS shows the limit message with "%1" replaced by that limit.
     */
    public void searchCompleteNotification(int matchCount) {
        if (matchCount == 0 && _searchField.getText().length() >= VmNameCompletion.MINIMUM_KEY_LENGTH) {
            _searchDescription.setText(_pkg.getStringForKey("SearchField.NoMatches"));
        } else if (matchCount >= VmClassSearchField.MAX_COMPLETIONS) {
            String searchLabel = _pkg.getStringForKey("SearchField.ExceedLimit");
            searchLabel = searchLabel.replace("%1", Integer.toString(VmClassSearchField.MAX_COMPLETIONS));
            _searchDescription.setText(searchLabel);
        } else {
            _searchDescription.setText("");
        }
    }
    
    private class GradientPanel extends JPanel {
        
		private static final long serialVersionUID = 3470514751767719799L;
		
		public void paint(Graphics g) {
            
            Graphics2D g2 = (Graphics2D)g;

            Color baseColor = getBackground();

            int red = baseColor.getRed();
            int green = baseColor.getGreen();
            int blue = baseColor.getBlue();
            
            // Uses the same formula as the palette body colours: each channel moves 70% toward
            // white on the left and drops to 90% on the right, so 238 gives 249 and 214.
            Color left = new Color((int)(255 - ((255-red)*0.3)), (int)(255 - ((255-green)*0.3)), (int)(255 - ((255-blue)*0.3)));
            Color right = new Color((int)(red*0.90), (int)(green*0.90), (int)(blue*0.90));
            
            g2.setPaint(new GradientPaint(0, 0, left, getWidth(), 0, right));
            g2.fillRect(0, 0, getWidth(), getHeight());
            
            // The gradient is filled before super.paint so the children and border draw over it.
            super.paint(g);
            
        }
        
    }

}
