/*
 * Builds a collapsible palette group whose buttons are created only when it is first expanded. The
 * constructor records the palette in a static registry keyed by title when visibility toggling is
 * enabled. It then builds a vertical content panel holding a flow-layout button panel through
 * configure, and starts collapsed. The first expansion runs lazyInitialize, which queues a
 * LibraryLoader on the event dispatch thread. The loader reads a whitespace-separated menu entry
 * from the resource package or the Modelica library, adding a nested VmPackageButton per package
 * token and a draggable VmButton per class token, while VmPaletteUI draws the rounded gradient
 * frame.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiSmartFlowLayoutContentPanel;
import com.tallezo.mathdoc.components.dockingtools.WmiPalette;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.PanelUI;

/**
 * This class is a collapsable button 'set'.  That is, it can expand and
 * contract to reveal other buttons contained in the set.
 */
public class VmPalette extends WmiPalette {

	private static final long serialVersionUID = -3922601627212427524L;
	/**
	 * Labels used to enable (or not) components (and their respective
	 * translations) that have been marked as unsupported
	 */
	private static final String ENABLE_UNSUPPORTED_COMPONENTS_LABEL = System.getProperty("EnableUnsupportedComponents"); //$NON-NLS-1$
	/**
	 * True only when the system property is exactly the string "true", e.g. when launched with
	 * -DEnableUnsupportedComponents=true. "TRUE" or an absent property gives false. Controls
	 * whether starred menu tokens are loaded.
	 */
	public static final boolean ENABLE_UNSUPPORTED_COMPONENTS = (ENABLE_UNSUPPORTED_COMPONENTS_LABEL != null) && 
	    												        ENABLE_UNSUPPORTED_COMPONENTS_LABEL.equals("true");     //$NON-NLS-1$
    
	/**
	 * Set by lazyInitialize so that later expansions do not schedule the loader again. It becomes
	 * true as soon as the load is queued, before any buttons exist.
	 */
	private boolean _loaded;
	protected VmDockPanel _dockPanel;
	private MouseListener _mouseListener = null;
	protected VmModelicaLibrary _lib;
	/**
	 * Holds the class buttons and the "<empty>" label. Nested package buttons go into the content
	 * panel instead, below this panel.
	 */
	protected JPanel _buttonPanel = null;
	/**
	 * Registry of visibility-toggleable palettes by title, shared by all instances. A WeakHashMap
	 * holds its keys weakly, so an entry can vanish once nothing else references the title string.
	 */
	private static Map<String,VmPalette> _palettes = new WeakHashMap<String,VmPalette>();
    /**
     * When null, LibraryLoader reads menu and name entries from _lib instead.
     */
    private WmiResourcePackage _resources = null;
    
    /**
     * A MouseListener implementation that consumes popup trigger events on the palette content.
     */
    private class MouseListener extends MouseAdapter {
        
    	/**
    	 * {@inheritDoc}
    	 */
        public void mousePressed(MouseEvent e) {
            processEvent(e);
        }

        /**
    	 * {@inheritDoc}
    	 */
        public void mouseReleased(MouseEvent e) {
            processEvent(e);
        }

        private void processEvent(MouseEvent e){
            // Popup triggers are consumed so no popup menu is shown here.
            if (e.isPopupTrigger()){
                e.consume();
            }
        }
        
    }
       
	/**
	 * Same as the five-argument constructor with no resource package, so entries come from the
	 * library.
	 */
	public VmPalette(String resourceName, String paletteName, VmModelicaLibrary lib, VmDockPanel dockPanel) {
		this(resourceName, paletteName, lib, dockPanel, null);
	}

	public VmPalette(String resourceName, String paletteName, VmModelicaLibrary lib, VmDockPanel dockPanel, WmiResourcePackage resources) {
		super(resourceName, paletteName);
		_loaded = false;

		_lib = lib;
		_dockPanel = dockPanel;
	    
	    if (resources!=null) {
	        _resources = resources;
	    }
	        
	    // Registration and property-based hiding depend on enableVisibilityToggle. VmPackageButton
	    // overrides it to return false, so nested package buttons are never registered or hidden
	    // this way.
	    if (enableVisibilityToggle() && (paletteName != null)) {
	    	_palettes.put(paletteName, this);
	    }
        
		setTitleColor(Color.BLACK);
		// configure builds the content and collapses the palette, so nothing is loaded during
		// construction.
		configure();
		
		if (enableVisibilityToggle() && paletteName != null) {
			// A missing property defaults to true (visible); only an explicit false hides the
			// palette.
			if (!VmProperties.getBooleanProperty("palette", paletteName, true)) {
				setVisible(false);
			}
		}
	}
	
	
	public static Iterator<String> getPaletteNames() {
		return _palettes.keySet().iterator();
	}
	
	/**
	 * Returns null when no palette with that title is registered, or after it was released.
	 */
	public static VmPalette getPalette(String name) {
		return _palettes.get(name);
	}

	public VmModelicaLibrary getLibrary() {
		return _lib;
	}
	
	
	/**
	 * When toggling is enabled, moves the registry entry from the old title to the new one before
	 * the superclass stores the title, because getTitle still returns the old one at that point.
	 * It hides the palette only when the stored property is false and never makes it visible
	 * again.
	 */
	public void setTitle(String newTitle) {
		if (enableVisibilityToggle()) {
			String prevTitle = getTitle();
			if (prevTitle != null) {
				_palettes.remove(prevTitle);
			}
			
			_palettes.put(newTitle, this);
		
			if (!VmProperties.getBooleanProperty("palette", newTitle, true)) {
				setVisible(false);
			}
		}
		
		super.setTitle(newTitle);
	}
	

	/**
	 * Drops this palette from the registry under its current title; the component itself is left
	 * as it is.
	 */
	public void release() {
		if (enableVisibilityToggle()) {
			String prevTitle = getTitle();
			if (prevTitle != null) {
				_palettes.remove(prevTitle);
			}
		}
	}

	
	/**
	 * Subclasses return false to stay out of the registry and ignore the per-palette visibility
	 * property.
	 */
	public boolean enableVisibilityToggle() {
		return true;
	}
	
	
	protected void setContent(JComponent content) {
		super.setContent(content);
		
		// Gives every content panel a 3-pixel empty margin on all four sides.
		content.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}	
	
	
	/**
	 * populateButtonPanel only queues the loader, so doLayout here runs before any buttons exist;
	 * the loader revalidates afterwards.
	 */
	protected void lazyInitialize() {
        populateButtonPanel();
        
        getContent().doLayout();
		_loaded = true;
	}

	
	protected PanelUI createUI() {
		return new VmPaletteUI();
	}
	
	
	/**
	 * The doPaint argument is not passed on: the superclass always receives false, and revalidate
	 * then refreshes the layout. Collapsing never unloads the buttons.
	 */
	public void setExpanded(boolean expanded, boolean doPaint) {
		// Only the first expansion loads, because _loaded blocks later loads even before the
		// queued loader has run.
		if(expanded && !_loaded){
            lazyInitialize();
        }
                
		super.setExpanded(expanded, false);
		revalidate();
	}
	
	
	protected void populateButtonPanel() {
        // Deferred with invokeLater so the component changes happen on the event dispatch thread
        // after the current event finishes.
        SwingUtilities.invokeLater(new LibraryLoader());
	}

    /*
     * This method configures the component. It is called by the constructor.
     */
    protected void configure() {
		// Called from the constructor. The content panel must be installed before the button panel
		// is added to it and before the mouse listener is attached.
		JPanel panel = createContentPanel();
        setContent(panel);

        _buttonPanel = new PalettePanel();
		panel.add(_buttonPanel);
        _buttonPanel.setBackground(Color.WHITE);
        
        _mouseListener = new MouseListener();
        panel.addMouseListener(_mouseListener);
        
        // Collapses without loading, since setExpanded loads only when expanding.
        initizalizeExpandedState();
        revalidate();
    }
    
    protected void initizalizeExpandedState() {
        setExpanded(false, false);
    }
	
    /**
     * Methods used when the package is a Docking Tools component
     */
    protected boolean isDraggable() {
		// Palettes of this type cannot be dragged as docking components.
		return false;
	}

    /**
     * Counts only the button panel, so a palette holding nested package buttons but no class
     * buttons reports empty. Before loading it is always empty. After loading an otherwise empty
     * palette, the "<empty>" label makes it non-empty.
     */
    public boolean isEmpty() {
    	return (_buttonPanel.getComponentCount() == 0);
    }
    
	
	/*
	 * Creates the content panel that will be initially contained by this
	 * <code>JPanel</code>
	 */
	private JPanel createContentPanel() {
		return new VmPaletteContentPanel();
	}
	

	/**
	 * Unlike removeButton, this does not invalidate or repaint the panel.
	 */
	public void addButton(VmButton button) {
		_buttonPanel.add(button);
	}

	
	public void removeButton(VmButton button) {
		_buttonPanel.remove(button);		
		_buttonPanel.invalidate();
		_buttonPanel.repaint();
	}


	public void removeAllButtons() {
		_buttonPanel.removeAll();
	}
	

	/**
	 * Matches by model name rather than identity and returns the instance already in the panel;
	 * for example, an equally named button built elsewhere finds the existing one. Returns null
	 * when none matches. Children that are not VmButtons, such as the "<empty>" label, are
	 * skipped.
	 */
	public VmButton findButton(VmButton button) {
		Component[] components = _buttonPanel.getComponents();
		String buttonName = button.getModelName();
		for (Component component : components) {
			if (component instanceof VmButton) {
				VmButton btn = (VmButton)component;
				if (btn.getModelName().equals(buttonName)) {
					return btn;
				}
			}
		}
		
		return null;
	}


	private static class VmPaletteContentPanel extends JPanel {
		
		private static final long serialVersionUID = 1803451969940218677L;

		private VmPaletteContentPanel() {
			super();

			// Stacks the button panel and the nested package buttons from top to bottom.
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}
		

		/**
		 * Also invalidates every child component that is still valid.
		 */
		public void invalidate() {
			
			super.invalidate();
            
			// After invalidating itself, it invalidates each child that is still valid, so nested
			// palettes recompute their layout too; children already invalid are left alone.
			int componentCount = getComponentCount();
			for (int index = 0; index < componentCount; index++) {
				Component component = getComponent(index);
				if (component.isValid()) {
					component.invalidate();
				}
			}
			
		}
		
		
	}

	
    private static class PalettePanel extends WmiSmartFlowLayoutContentPanel {
        
        private static final long serialVersionUID = 9201064421908114201L;

        public PalettePanel() {
            super(3, 3);
        }
        
        protected int getBaseline(Component c) {
            // Every component reports a baseline of 0, whatever its type.
            return 0;
        }
    }


	
	/**
	 * Paint delegate for the palette header and body. Its colours are computed once, when the
	 * class loads, from the look-and-feel panel background.
	 */
	protected static class VmPaletteUI extends PaletteGroupPanelUI {
	    
		protected final static Color OUTLINE_GRAD_TOP;
		protected final static Color OUTLINE_GRAD_BOTTOM;
		
		protected final static Color INNER_GRAD_TOP;
		protected final static Color INNER_GRAD_TOP_TINTED;
		protected final static Color INNER_GRAD_BOTTOM;
		
		protected final static Color OUTER_GRAD_TOP;
        protected final static Color OUTER_GRAD_BOTTOM;   
        
		protected final static Color CONTENT_COLOR_LEFT;
		protected final static Color CONTENT_COLOR_RIGHT;
        
        static {

        	// Read once at class initialization, so a later look-and-feel change does not update
        	// these colours.
        	Color defaultBackground = UIManager.getColor("Panel.background");
        	
        	OUTLINE_GRAD_TOP = new Color(161, 161, 161);
        	OUTLINE_GRAD_BOTTOM = new Color(106, 106, 106);
        	
        	INNER_GRAD_TOP = defaultBackground.brighter();
        	INNER_GRAD_TOP_TINTED = defaultBackground.darker();
        	INNER_GRAD_BOTTOM = defaultBackground;
        	
        	OUTER_GRAD_TOP = Color.WHITE;
        	OUTER_GRAD_BOTTOM = defaultBackground.brighter();
        	
            int red = defaultBackground.getRed();
            int green = defaultBackground.getGreen();
            int blue = defaultBackground.getBlue();
        	// The left colour moves each channel 70% of the way to white, and the right colour
        	// scales it to 90%. For a channel of 238, left is 255 - 17*0.3 = 249.9, giving 249,
        	// and right is 238*0.9 = 214.2, giving 214.
        	CONTENT_COLOR_LEFT = new Color((int)(255 - ((255-red)*0.3)), (int)(255 - ((255-green)*0.3)), (int)(255 - ((255-blue)*0.3)));
            CONTENT_COLOR_RIGHT = new Color((int)(red*0.9), (int)(green*0.9), (int)(blue*0.9));
        	
        }
	    
		/**
		 * We use different border colors based on whether or not
		 * the palette group is tinted.
		 */
		public void paint(Graphics g, Dimension size, Color background, boolean open, boolean tinted) {
		
			// Layers are painted back to front: outer fill, inset inner fill, the optional body
			// and separator, then the outline on top so nothing covers it.
			Graphics2D g2 = (Graphics2D)g;
			
			Object origAntialiasingMode = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Fill in the background of the outer-gradient (beveled outer edge), default
			// is a white -> brighter background gradient
			g2.setPaint(new GradientPaint(0, 0, OUTER_GRAD_TOP, 0, size.height, OUTER_GRAD_BOTTOM));
			// Uses 8x8 arc corners; width and height are reduced by 1 so the rounded rectangle
			// stays inside the component bounds.
			g2.fillRoundRect(0, 0, size.width - 1, size.height - 1, 8, 8);
			
			// Fill in the fancy gradient background, otherwhise brighter bg -> bg unless tinted then
			// darker bg -> bg
			g2.setPaint(new GradientPaint(0, 0, tinted ? INNER_GRAD_TOP_TINTED : INNER_GRAD_TOP, 0, 20, INNER_GRAD_BOTTOM));
			// The gradient ends at y = 20 and is not cyclic, so everything below the title strip
			// is plain INNER_GRAD_BOTTOM.
			g2.fillRoundRect(1, 1, size.width - 2, size.height - 2, 8, 8);

			if (open) {
				
				// The expanded body is painted before the separator lines so the lines at y = 20
				// and 21 sit on top of it.
				paintContent(g2, size);
				
				g2.setColor(OUTLINE_GRAD_TOP);
				g2.drawLine(1, 20, size.width, 20);
				g2.setColor(OUTLINE_GRAD_BOTTOM);
				g2.drawLine(1, 21, size.width, 21);
			}
			
			// Border for edge of gradient, lighter gray at the top
			// and darker gray at the bottom
			g2.setPaint(new GradientPaint(0, 0, OUTLINE_GRAD_TOP, 0, size.height, OUTLINE_GRAD_BOTTOM));
			g2.drawRoundRect(0, 0, size.width - 1, size.height - 1, 8, 8);
		
			// Restores the caller's antialiasing hint so later painting with the same Graphics is
			// unaffected.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, origAntialiasingMode);
		}
        
        protected void paintContent(Graphics2D g2, Dimension size) {
            
            Shape origClip = g2.getClip();
            
            // Clips to the area below the 20-pixel title strip; for a 200x100 palette this covers
            // x 0 to 198 and y 20 to 99.
            Rectangle clipRect = new Rectangle(0, 20, size.width - 1, size.height - 20);
            // Intersects only when the current clip is a Rectangle, keeping the fill inside the
            // area being repainted; any other clip shape is replaced by the plain rectangle.
            if (origClip instanceof Rectangle) {
                clipRect = clipRect.intersection((Rectangle)origClip);
            }
            
            g2.setClip(clipRect);
            g2.setPaint(new GradientPaint(0, 0, CONTENT_COLOR_LEFT, size.width, 0, CONTENT_COLOR_RIGHT));
            // The whole rounded rectangle is filled with a horizontal gradient, but the clip keeps
            // only the lower part, giving rounded bottom corners and a straight top edge.
            g2.fillRoundRect(0, 0, size.width, size.height, 8, 8);

            g2.setClip(origClip);
            
        }
	}
    
    
    /**
     * Runnable that populateButtonPanel queues on the event dispatch thread; it fills the palette
     * from its menu entry.
     */
    private class LibraryLoader implements Runnable {
    
        public void run() {
            loadFromLibrary();
        }
        
        
        public void loadFromLibrary() {

            HashSet<String> packages = new HashSet<String>();
            List<String> leaves = new ArrayList<String>();
            Container contentPane = getContent();
            
            String packageList = null;
            if(_resources != null)
            {
                // The menu key is the palette's resource name plus ".menu". A null entry leaves
                // both collections empty, so only the "<empty>" label is added.
                packageList = _resources.getStringForKey(getResourceName() + ".menu"); //$NON-NLS-1$
            }
            else
            {
                packageList = _lib.getPaletteEntry(getResourceName() + ".menu"); //$NON-NLS-1$
            }
            if (packageList != null) {
                // Uses the default StringTokenizer delimiters: space, tab, newline, carriage
                // return and form feed.
                StringTokenizer tokenizer = new StringTokenizer(packageList);
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    // Token grammar, with resource name "Lib" as an example. "#Sub" becomes
                    // package key "Lib.Sub". "#*Sub" becomes the same key, but only when
                    // unsupported components are enabled. Any other token, such as "Lib.Pkg.Model"
                    // or "*Lib.Pkg.Model", is a leaf class name.
                    if (token.startsWith("#")) { //$NON-NLS-1$
                        // these are the package names
                        int index = 1;
                        // The length check keeps a lone "#" from reading a second character; such
                        // a token yields the key "Lib." with an empty last segment.
                        if (token.length() > 1 && token.charAt(1) == '*') {
                            ++index;
                            if (!ENABLE_UNSUPPORTED_COMPONENTS) {
                                continue;
                            }
                        }
                        token = getResourceName() + "." + token.substring(index); //$NON-NLS-1$
                        // The set drops repeated package tokens.
                        packages.add(token);
                    } else {
                        // can process a leaf, these don't require a pre-existing package
                        // name
                        leaves.add(token);
                    }
                }
            }
            // Holds the AWT tree lock while the component hierarchy is changed.
            synchronized (getTreeLock()) {
                int buttonIndex = 0;
                int size = packages.size();
                String[] list = new String[size];
                Iterator<String> iterator = packages.iterator();
                while (iterator.hasNext()) {
                    list[buttonIndex++] = iterator.next();
                }
                // Packages are added in sorted key order, so their display order depends on
                // neither the menu order nor the HashSet iteration order.
                Arrays.sort(list);
                for (int index = 0; index < size; index++) {
                    String key = list[index];
                    BufferedImage icon = null;
                    String name = null;
                    if(_resources != null)
                    {
                        name = _resources.getStringForKey(key + ".name"); //$NON-NLS-1$
                    }
                    else
                    {
                        name = _lib.getPaletteEntry(key + ".name"); //$NON-NLS-1$
                    }
                    if (name == null) {
                        // Falls back to the text after the last dot, e.g. "Lib.Sub" gives "Sub".
                        name = key.substring(key.lastIndexOf('.') + 1);
                    }
                    // Package buttons go into the content panel after the button panel, so they
                    // appear below the class buttons. They share this palette's library, dock
                    // panel and resources.
                    contentPane.add(new VmPackageButton(key, name, _lib, _dockPanel, _resources));
                }
                size = leaves.size();
                String[] classList = new String[size];
                leaves.toArray(classList);
                // Sorting sees any leading '*', and since '*' sorts before letters and digits,
                // unsupported classes come first.
                Arrays.sort(classList);
                for (String className : classList) {
                    boolean enabled = true;
                    if (className.startsWith("*")) { //$NON-NLS-1$
                        enabled = false;
                        className = className.substring(1);
                        if (!ENABLE_UNSUPPORTED_COMPONENTS) {
                            continue;
                        }
                    }
                    // A leaf whose name equals a package key is skipped so that it is not shown
                    // twice.
                    if (packages.contains(className)) {
                        continue;
                    }
                    // A class with no library or no icon image gets no button and is left out
                    // without notice.
                    VmModelicaLibrary library = VmModelicaLibrary.findLibrary(className);
                    BufferedImage img = null;
                    if (library != null)
                        img = library.getIconImage(className);
                    if (img != null) {
                        VmButton button = new VmButton(library, className, img, _dockPanel);
                        // The drag listener is installed even on buttons that are then disabled.
                        _dockPanel.getPaletteManager().getDndManager().installDragGestureListener(button);
                        _buttonPanel.add(button);
                        if (!enabled) {
                            button.setEnabled(false);
                        }
                    }
                }
                // The content panel always holds the button panel, so fewer than two children
                // means no package buttons were added. Only then, with no class buttons either, is
                // the disabled "<empty>" label shown.
                if ((_buttonPanel.getComponentCount() == 0) && (contentPane.getComponentCount() < 2)) {
                    JLabel empty = new JLabel("<empty>"); //$NON-NLS-1$
                    empty.setEnabled(false);
                    _buttonPanel.add(empty);
                }
                // Revalidates the palette itself, not only the inner panel, so the enclosing
                // layout picks up the new size.
                VmPalette.this.revalidate();
            }
        }
    }
}
