package com.tallezo.visualmodeling.components;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The collapsible panel panel works like a JPanel except that it can be minimized, maximized,
 * and restored to a previous state.  There are two parts to this panel, a contained component
 * and a set of buttons that appear at the top.
 * 
 */
public class CollapsiblePanel extends JPanel {
    
    /**
     * The different states that the panel can have.
     *
     */
    public enum State {
        /**
         * When in a minimized state, the panel only displays the buttons, it has hidden the
         * contained component.
         */
        Minimized, 
        /**
         * When in a maximized state, the panel shows the component and removes any buttons not
         * needed for restorative actions.
         */
        Maximized, 
        /**
         * The normal state displays the component with the minimize and maximize buttons.
         */
        Normal, 
        /**
         * The pending state indicates that the panel is in a transition state.
         */
        Pending;
    }
    
    /**
     * The operations that can transition the CollapsiblePane from one state to another.
     *
     */
    public enum Action {
        /**
         * Minimize causes the panel to enter the minimized state.
         */
        Minimize,
        /**
         * Maximize causes the panel to enter the maximized state.
         */
        Maximize,
        /**
         * Restore event causes the panel to enter the Normal state from either the minimized
         * or the maximized state.
         */
        Restore;
        
        /**
         * Internal state mapping.
         * 
         * @return The state that is reached by this action.
         */
        public State getAssociatedState() {
            // Any action other than Minimize or Maximize maps to Normal, so Restore never yields
            // Pending; Pending is reached only by calling setState directly.
            if (this == Minimize) {
                return State.Minimized;
            }
            
            if (this == Maximize) {
                return State.Maximized;
            }
            return State.Normal;
        }
    }
    
    private static final long serialVersionUID = 1174829015543542106L;
    /**
     * Icons are cached per action and shared by every panel, so each of the three icons is drawn
     * once no matter how many panels exist.
     */
    private static Map<Action, ImageIcon> ICONS = new HashMap<Action, ImageIcon>();
    private ButtonPanel buttons;
    private State state = State.Normal;
    private Component component;
    private Collection<StateChangeListener> listeners = new ArrayList<StateChangeListener>();
    
    /**
     * A listener class that is notified when the state of the collapsible panel changes.
     *
     */
    public interface StateChangeListener { 
        public void stateChanged(StateChangeEvent evt); 
    }
    
    /**
     * An event that describes why the the state has changed and includes the new and old state.
     *
     */
    public static class StateChangeEvent {
        private State oldState;
        private State newState;
        private CollapsiblePanel source;
        private int oldSplitterLocation;
        
        /**
         * The splitter location is captured before listeners run, so a listener can return the
         * enclosing split pane's divider to where it was before the change.
         */
        protected StateChangeEvent(CollapsiblePanel s, State o, State n, int ol) {
            source = s;
            oldState = o;
            newState = n;
            oldSplitterLocation = ol;
        }
        
        /**
         * Get the source object for this this event.
         * 
         * @return The Collapsible panel that fired this event.
         */
        public CollapsiblePanel getSource() { return source; }
        /**
         * Get the old state of the panel, that is before the state change.
         * @return The state prior to the the state change.
         */
        public State getOldState() { return oldState; }
        /**
         * Get the new state of the panel, which will be what the panel is changing to.
         * @return The state after the state change.
         */
        public State getNewState() { return newState; }
        /**
         * Get the location of the splitter of the containing VmSplitPane
         * @return The previous divider location.
         */
        public int getOldLocation() { return oldSplitterLocation; }
    }
    
    /**
     * Create an empty collapsible panel.
     */
    public CollapsiblePanel() {
        // Passing null builds only the button strip; a component can be supplied later through
        // setComponent.
        this(null);
    }
    
    /**
     * Create a collapsible panel that contains the specified component.
     * @param comp Component to contain.
     */
    public CollapsiblePanel(Component comp) {
        // The superclass setter is called because this class overrides setLayout with a no-op;
        // calling the plain setLayout here would leave the panel with no BorderLayout.
        super.setLayout(new BorderLayout());
        setComponent(comp);
        // The buttons are added after setComponent, so setState and getMinimumSize must not run
        // until the constructor has finished, since both use buttons.
        add(buttons = new ButtonPanel(this), BorderLayout.NORTH);
    }
    
    /**
     * Register a listener for state change events.
     * @param l The listener to add.
     */
    public void addStateChangeListener(StateChangeListener l) {
        // Duplicates are ignored, so a listener registered twice is still notified once per change
        // and is removed by a single removeStateChangeListener call.
        if (listeners.contains(l) == false) {
            listeners.add(l);
        }
    }
    
    /**
     * Un-register a listener.
     * @param l The listener to remove.
     */
    public void removeStateChangeListener(StateChangeListener l) {
        listeners.remove(l);
    }
    
    /**
     * Set the component that is held by the collapsible panel.
     * @param comp The JComponent that should be contained.
     */
    public void setComponent(Component comp) {
        // Setting the same component again does nothing, so no remove and re-add happens and no
        // revalidate is triggered.
        if (component == comp) {
            return;
        }
        
        boolean dirty = false;
        
        if (component != null) {
            remove(component);
            dirty = true;
        }
        
        this.component = comp;
        
        if (component != null) {
            add(component, BorderLayout.CENTER);
            dirty = true;
        }
        
        // Revalidation runs only when a component was actually removed or added; replacing null
        // with null changes nothing.
        if (dirty) revalidate();
    }
    
    /*
     * Make the layout of this component unmodifiable
     * @param mgr A new LayoutManager.
     */
    public void setLayout(LayoutManager mgr) {
        
    }
    
    /*
     * Notifies the CollapsiblePane that the button was pushed.
     */
    private void performOperation(Action a) {
        setState(a.getAssociatedState());
    }
    
    /**
     * Get the state of the CollapsiblePane.
     * @return The current state.
     */
    public State getState() { return state; }
    
    /*
     * Get the minimum size of the CollapsiblePane.
     */
    public Dimension getMinimumSize() {
        // The width comes from the normal minimum, but the height is only the button strip's, so a
        // minimized panel can shrink to the height of its buttons.
        Dimension prefs = super.getMinimumSize();
        Dimension min = buttons.getMinimumSize();
        return new Dimension(prefs.width, min.height);
    }
    
    /**
     * Set the state of the collapsible panel.
     * @param newState The desired state.
     */
    public void setState(State newState) {
        // The buttons are updated before the early return for Pending, so a pending panel shows
        // only Restore even though its recorded state is unchanged.
        buttons.setButtonStates(newState);
        if (component != null)
            component.setVisible(newState != State.Pending ? (newState != State.Minimized) : false);
        
        // A pending state is not recorded
        if (newState == State.Pending) {
            revalidate();
            return;
        }
        
        // A Pending request returns before this point, so state only ever holds Minimized,
        // Maximized or Normal, and listeners never see a Pending event.
        State old = state; 
        state = newState;
        // With no enclosing VmSplitPane, listeners receive 1 as the old divider location.
        int splitterLocation = 1;
        VmSplitPane split = (VmSplitPane)SwingUtilities.getAncestorOfClass(VmSplitPane.class, this);
        if (split != null) {
            splitterLocation = split.getDividerLocation();
        }
        
        // Update UI
        revalidate();
        
        // Listeners are called in registration order on the calling thread. A listener that adds
        // or removes listeners during the callback can break the iteration with a
        // ConcurrentModificationException.
        if (listeners.size() > 0) {
            CollapsiblePanel.StateChangeEvent evt = new CollapsiblePanel.StateChangeEvent(this, 
                                old, this.state, splitterLocation);
            for (Iterator<StateChangeListener> it = listeners.iterator(); it.hasNext();) {
                it.next().stateChanged(evt);
            }
        }
    }
    
    /*
     * Create an icon that corresponds to the specified action.
     */
    private static ImageIcon createIcon(Action action) {
        ImageIcon icon = ICONS.get(action);
        if (icon != null) return icon;
        
        // Icons are drawn on a fixed 10x10 canvas. The normal, pressed and rollover images centre
        // them in 16 pixels, for example (16 - 10) / 2 = 3 as the left offset.
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = (Graphics2D)img.getGraphics();
        
        Composite oldComp = g.getComposite();
        // The Clear composite wipes the buffer to fully transparent so only the drawn shapes are
        // visible. The previous composite is restored so the shapes draw normally.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, 10, 10);
        g.setComposite(oldComp);
        
        switch (action) {
        case Minimize:
                g.setColor(Color.white);
                g.fillRect(0, 0, 10, 4);
                g.setColor(Color.black);
                // drawRect covers width + 1 pixels, so 9 by 3 outlines exactly the 10 by 4 area
                // filled just before it.
                g.drawRect(0, 0, 9, 3);
                break;
                
        case Maximize:
                g.setColor(Color.white);
                g.fillRect(0, 0, 10, 10);
                g.setColor(Color.black);
                g.drawRect(0, 0, 9, 9);
                g.drawLine(0, 2, 9, 2);
                break;
                
        case Restore:
                {
                    // Two small rectangles are drawn, one shifted right by 2 and one shifted down
                    // by 3, so they overlap as two stacked windows. The transform is reset after
                    // each so the offsets do not add up.
                    AffineTransform t = g.getTransform();
                    AffineTransform delta = AffineTransform.getTranslateInstance(2, 0);
                    g.transform(delta);
                    drawSmallRect(g);
                    g.setTransform(t);
                    delta = AffineTransform.getTranslateInstance(0, 3);
                    g.transform(delta);
                    drawSmallRect(g);
                    g.setTransform(t);
                }
                break;
            }
        
        icon = new ImageIcon(img);
        ICONS.put(action, icon);
        return icon;
    }
    
    private static void drawSmallRect(Graphics2D g) {
        g.setColor(Color.white);
        g.fillRect(0, 0, 6, 5);
        g.setColor(Color.black);
        g.drawRect(0, 0, 5, 4);
        g.setColor(Color.gray);
        // This fills a one-pixel gray title bar under the top edge of the small rectangle.
        g.fillRect(1, 1, 5, 1);
    }
    
    /*
     * This class is the interface to the operation buttons at the top of the collapsible panel.
     */
    private static class ButtonPanel extends JPanel {
        private static final long serialVersionUID = 5716914330421813544L;
        
        private CollapsiblePanel parent;
        private ActionButton min, max, rest;
        
        public ButtonPanel(CollapsiblePanel collapsible) {
            this.parent = collapsible;
            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            // The 12-pixel minimum height is what CollapsiblePanel.getMinimumSize reports as the
            // panel's minimum height.
            this.setMinimumSize(new Dimension(40, 12));
            
            // The leading glue pushes the buttons to the right edge.
            add(Box.createHorizontalGlue());
            
            add(rest = ActionButton.createButton(Action.Restore, this.parent));
            add(Box.createHorizontalStrut(3));
            add(min = ActionButton.createButton(Action.Minimize, this.parent));
            add(Box.createHorizontalStrut(3));
            add(max = ActionButton.createButton(Action.Maximize, this.parent));

            setButtonStates(collapsible.state);
        }
        
        /**
         * Normal shows Minimize and Maximize. Minimized shows only Restore. Maximized shows
         * Restore and Minimize. Pending shows only Restore.
         */
        void setButtonStates(State state) {
            rest.setVisible(state != State.Normal);
            rest.setEnabled(state != State.Normal);
            min.setVisible(state != State.Minimized ? (state != State.Pending) : false);
            min.setEnabled(state != State.Minimized ? (state != State.Pending) : false);
            max.setVisible(state == State.Normal);
            max.setEnabled(state == State.Normal);
        }
    }
    
    private static class ActionButton extends JButton implements ActionListener {

        private static final Dimension MIN_SIZE = new Dimension(16, 16);
        private static final long serialVersionUID = -934732322646495845L;
        
        private CollapsiblePanel collapsible;
        private Action action;
        private ImageIcon imgIcon;
        
        static ActionButton createButton(Action action, CollapsiblePanel parent) {
            return new ActionButton(CollapsiblePanel.createIcon(action), action, parent);
        }
        
        private ActionButton(ImageIcon i, Action action, CollapsiblePanel parent) {
            super();
            this.collapsible = parent;
            this.action = action;
            this.imgIcon = i;
            addActionListener(this);
            // updateUI is called again here because the JButton constructor already called it
            // while imgIcon was still null, when the override skipped installing the custom UI.
            updateUI();
            revalidate();
        }
        
        public Dimension getMinimumSize() {
            return MIN_SIZE;
        }
        
        public void actionPerformed(ActionEvent event) {
            collapsible.performOperation(action);
        }
        
        public void updateUI() {
            if (imgIcon == null) {
                // The JButton constructor calls updateUI before the fields are set, and
                // ActionButtonUI needs imgIcon to build its icons, so this early call is ignored.
                return; // Hack for superclass
            }
            setUI(new ActionButtonUI());
        }        
        
        public void setUI(ButtonUI ui) {
            // Any other UI is ignored, so a look-and-feel change cannot replace the icon-based UI
            // with a default one.
            if (ui instanceof CollapsiblePanel.ActionButtonUI) {
                super.setUI(ui);
            }
        }
    }
    
    private static class ActionButtonUI extends BasicButtonUI {
        private static final int W = 16;
        private static final int H = 16;
        private static final int R = 6;
        
        public void installUI(JComponent c) {
            super.installUI(c);
            c.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
            
            if (c instanceof CollapsiblePanel.ActionButton) {
                CollapsiblePanel.ActionButton toolbutton = (CollapsiblePanel.ActionButton)c;
                if (toolbutton.getToolTipText() == null && toolbutton.action != null) {
                    toolbutton.setToolTipText(toolbutton.action.toString());
                    toolbutton.setRolloverEnabled(true);
                }
                
                if (toolbutton.imgIcon != null) {
                    // The check uses getRolloverIcon rather than getIcon, and at this point no
                    // rollover icon exists yet. As a result, the normal icon is rebuilt on every
                    // installUI, while the pressed and rollover icons keep their earlier versions.
                    if (toolbutton.getRolloverIcon() == null) {
                        setNormalIcon(toolbutton);
                    }
                    if (toolbutton.getPressedIcon() == null) {
                        setPressedIcon(toolbutton);
                    }
                    if (toolbutton.getRolloverIcon() == null) {
                        setRolloverIcon(toolbutton);
                    }
                }
            }
        }
        
        private static void setNormalIcon(CollapsiblePanel.ActionButton button) {
            // Create a standardized icon
            Image img = button.imgIcon.getImage();
            BufferedImage buf = new BufferedImage(W, H, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = (Graphics2D)buf.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Composite oldComp = g.getComposite();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, W, H);
            g.setComposite(oldComp);
            // The icon is centred horizontally and placed 3 pixels down, for example (16 - 10) / 2
            // = 3.
            g.drawImage(img, (W - img.getWidth(null)) / 2, 3, null);
            button.setIcon(new ImageIcon(buf));
        }
        
        private static void setPressedIcon(CollapsiblePanel.ActionButton button) {  
            // Create raised image (with box around the parent image).
            // Create a standardized icon
            Image img = button.imgIcon.getImage();
            BufferedImage buf = new BufferedImage(W, H, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = (Graphics2D)buf.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);   
            Composite oldComp = g.getComposite();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, W, H);
            g.setComposite(oldComp);
            
            g.setColor(Color.white);
            g.fillRoundRect(0, 0, W - 1, H - 1, R, R);
            g.setColor(Color.black);
            g.drawRoundRect(0, 0, W - 1, H - 1, R, R);
            // Drawing one pixel right and one pixel down from the normal position makes the icon
            // look pressed inside its box.
            g.drawImage(img, 1 + (W - img.getWidth(null)) / 2, 4, null);
            
            button.setPressedIcon(new ImageIcon(buf));
        }
        
        private static void setRolloverIcon(CollapsiblePanel.ActionButton button) {   
            // Create a standardized icon
            Image img = button.imgIcon.getImage();
            BufferedImage buf = new BufferedImage(W, H, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = (Graphics2D)buf.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
            Composite oldComp = g.getComposite();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, W, H);
            g.setComposite(oldComp);
            
            g.setColor(Color.white);
            g.fillRoundRect(0, 0, W - 1, H - 1, R, R);
            g.setColor(Color.black);
            g.drawRoundRect(0, 0, W - 1, H - 1, R, R);
            g.drawImage(img, (W - img.getWidth(null)) / 2, 3, null);
            
            button.setRolloverIcon(new ImageIcon(buf));       
        }        
    }
}
