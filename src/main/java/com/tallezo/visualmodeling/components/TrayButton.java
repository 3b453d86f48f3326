package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.visualmodeling.model.VmDiagramModel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Button drawn inside a TreeDisplay rather than a Swing component; bounds, text layouts and
 * painting are all managed here and the panel does the repainting.
 */
public class TrayButton {
    private static final long serialVersionUID = -9125613031126901751L;

    private static final Font DISPLAY_FONT = new Font("Dialog", Font.PLAIN, 10);

    private static final Font SUBSCRIPT_FONT = new Font("Dialog", Font.PLAIN, 9);

    public static final String BUTTON_HIERARCHY_SEPARATOR = "::";

    private int BUTTON_BORDER = 8;

    private static final int SUBSCRIPT_OFFSET = 3;

    private static final int SUBSCRIPT_HEIGHT_PADDING = 5;


    private static WmiRenderContext _cachedRenderContext = null;


    private String _key;

    private String _name;

    private TreeDisplay _panel;

    private VmDiagramModel _diagram;

    public WmiTextLayout _baseNameLayout;

    public WmiTextLayout _subscriptLayout;

    /**
     * Rollover and armed state are static, so at most one button in the process is under the mouse
     * or armed at a time, across all panels.
     */
    private static TrayButton _rollover;

    private static TrayButton _armed;

    private Rectangle _bounds = new Rectangle(0, 0, 0, 0);


    public TrayButton(String key, String name, VmDiagramModel diagram, TreeDisplay treeDisplay) {
        this._key = key;
        this._diagram = diagram;
        this._panel = treeDisplay;

        setButtonName(name);
    }


    public String getKey() {
        return this._key;
    }

    /**
     * Keys are hierarchical, joined by "::"; for "a::b::c" the parent key is "a::b". A key with no
     * separator, or one that starts with it, has no parent and yields null.
     */
    public String getParentKey() {
        String parentKey = null;
        int lastIndex = (this._key != null) ? this._key.lastIndexOf(TrayButton.BUTTON_HIERARCHY_SEPARATOR) : -1;
        if (lastIndex > 0) {
            parentKey = this._key.substring(0, lastIndex);
        }
        return parentKey;
    }

    public TrayButton getParentButton() {
        TrayButton parentButton = null;
        String parentKey = this.getParentKey();
        if (parentKey != null) {
            parentButton = this._panel.getButton(parentKey);
        }
        return parentButton;
    }

    public VmDiagramModel getDiagram() {
        return this._diagram;
    }

    /**
     * Only the text after the last dot is shown: "x.y.Z1" displays as "Z1". A null name displays
     * as "?". A leading dot at index 0 is kept.
     */
    public void setButtonName(String name) {
        this._name = name;
        String displayName = name;
        if (displayName != null) {
            int lastDot = displayName.lastIndexOf(".");
            if (lastDot > 0) {
                displayName = displayName.substring(lastDot + 1);
            }
            this.setText(displayName);
        } else {
            this.setText("?");
        }
    }

    public String getName() {
        return this._name;
    }

    /**
     * Each "::" separator counts as one level; each search starts just past the previous one. A
     * key with no "::" at index above 0 has depth 0. A null key throws.
     */
    public int getTreeDepth() {
        int depth = 0;
        int start = 0;
        int sep = this._key.indexOf(TrayButton.BUTTON_HIERARCHY_SEPARATOR);
        while (sep > 0) {
            depth++;
            start = sep + TrayButton.BUTTON_HIERARCHY_SEPARATOR.length();
            sep = this._key.indexOf(TrayButton.BUTTON_HIERARCHY_SEPARATOR, start);
        }
        return depth;
    }

    public String toString() {
        return this._name;
    }


    public Container getParent() {
        return this._panel;
    }

    /**
     * Repaints both the old and new rollover areas so the highlight moves. Clearing the rollover
     * also disarms, so a release outside any button activates nothing.
     */
    public static void setRollover(TreeDisplay panel, TrayButton button) {
        if (_rollover != button) {
            if (_rollover != null)
                panel.repaint(_rollover.getBounds());

            _rollover = button;
            if (_rollover != null)
                panel.repaint(_rollover.getBounds());
            else
                _armed = null;
        }
    }

    /**
     * Arming captures whatever is under the mouse now; it may be null.
     */
    public static void armButton() {
        _armed = _rollover;
    }

    public static TrayButton getArmedButton() {
        return _armed;
    }

    public Rectangle getBounds() {
        return this._bounds;
    }

    /**
     * Splits the text into a base name and a subscript and resizes the bounds to fit. "R_12"
     * becomes base "R" and subscript "12", and the underscore is skipped by offset 1. "R12" splits
     * at the first trailing digit. An underscore or digits at index 0 never split, so "_a" and "5"
     * stay whole. Needs the panel to be set, since layouts use its document view.
     */
    public void setText(String text) {
        int k = text.length();
        int breakPoint = k;
        int underscoreIndex = text.lastIndexOf("_");
        int offset = 0;
        if (underscoreIndex <= 0) {
            // no underscore: trailing digits become the subscript
            for (int i = k - 1; i > 0; i--) {
                char c = text.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
                breakPoint = i;
            }
        } else {
            breakPoint = underscoreIndex;
            offset = 1;
        }


        // extract base name and subscript
        this._baseNameLayout = WmiTextLayout.createTextLayout(text.substring(0, breakPoint), TrayButton.DISPLAY_FONT, this._panel.getDocumentView());
        // Width is the base width plus a border on each side. For example, a 30 px base gives 46
        // px. Height adds one border, split as half above and half below when drawn.
        int textWidth = this._baseNameLayout.getWidth() + (2 * BUTTON_BORDER);
        int textHeight = this._baseNameLayout.getHeight() + BUTTON_BORDER;

        if (breakPoint < k) {
            this._subscriptLayout = WmiTextLayout.createTextLayout(text.substring(breakPoint + offset), TrayButton.SUBSCRIPT_FONT, this._panel.getDocumentView());
            // The subscript widens the button by its own width, the kern adjustment and a 3 px
            // gap, which matches the x position used in paint.
            textWidth +=
                    this._subscriptLayout.getWidth() + this._baseNameLayout.computePostKernAdjustment() +
                            TrayButton.SUBSCRIPT_OFFSET;
        } else {
            this._subscriptLayout = null;
        }


        textHeight += TrayButton.SUBSCRIPT_HEIGHT_PADDING;
        this._bounds.width = textWidth;
        this._bounds.height = textHeight;
    }


    /**
     * The antialiasing hint and colour are restored at the end so that painting the next button or
     * the panel starts from the caller's state.
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // turn on antialiasing; saving the old value for future use
        Object oldAntialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // save off default color
        Color oldColour = g2.getColor();
        g2.setColor(Color.BLACK);

        // Fill: gray when this is the active button, light gray when it is only rolled over. Text
        // on the active button is white for contrast.
        if (_rollover == this || this._panel.getActiveButton() == this) {
            g2.setColor((this._panel.getActiveButton() == this) ? Color.GRAY : Color.lightGray);
            g2.fillRoundRect(this._bounds.x, this._bounds.y, this._bounds.width, this._bounds.height, BUTTON_BORDER,
                    BUTTON_BORDER);
            g2.setColor((this._panel.getActiveButton() == this) ? Color.WHITE : Color.BLACK);
        }

        if (this._panel.getSelectedButton() == this) {
            g2.setColor(Color.DARK_GRAY);
            // The outline uses width and height less 1 so that the stroke stays inside the bounds
            // that get repainted.
            g2.drawRoundRect(this._bounds.x, this._bounds.y, this._bounds.width - 1, this._bounds.height - 1, BUTTON_BORDER,
                    BUTTON_BORDER);
            g2.setColor(Color.BLACK);
        }


        // just paste the layouts into the location we want, since the entire component will be painted
        int ax = this._bounds.x + BUTTON_BORDER;
        // The baseline is offset by half the border, matching the border added to the height in
        // setText.
        int ay = this._bounds.y + this._baseNameLayout.getBaseline() + BUTTON_BORDER / 2;

        // One render context is created lazily and shared by all buttons; it has no view and is
        // marked for screen drawing.
        if (TrayButton._cachedRenderContext == null) {
            TrayButton._cachedRenderContext = new WmiRenderContext(null);
            TrayButton._cachedRenderContext.setScreenDraw(true);
        }


        this._baseNameLayout.draw(g2, TrayButton._cachedRenderContext, ax, ay);
        if (this._subscriptLayout != null) {
            int dx = ax + this._baseNameLayout.getWidth() + TrayButton.SUBSCRIPT_OFFSET + this._baseNameLayout.computePostKernAdjustment();
            // The subscript is lowered by half its own baseline below the base text's baseline.
            int dy = ay + this._subscriptLayout.getBaseline() / 2;
            this._subscriptLayout.draw(g2, TrayButton._cachedRenderContext, dx, dy);
        }

        // restore the old color
        g2.setColor(oldColour);

        // restore the old antialiasing value
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }


    /**
     * Gets the x-coordinate of the button
     *
     * @return the button's x-coordinate
     */
    public int getX() {
        return this._bounds.x;
    }

    /**
     * Gets the y-coordinate of the button
     *
     * @return the button's y-coordinate
     */
    public int getY() {
        return this._bounds.y;
    }

    /**
     * Gets the width of the button
     *
     * @return the button's width
     */
    public int getWidth() {
        return this._bounds.width;
    }

    /**
     * Gets the height of the button
     *
     * @return the button's height
     */
    public int getHeight() {
        return this._bounds.height;
    }

    /**
     * Sets the bounds of the button
     *
     * @param x      the new x-coordinate.
     * @param y      the new y-coordinate.
     * @param width  the new width.
     * @param height the new height.
     */
    public void setBounds(int x, int y, int width, int height) {
        setBounds(new Rectangle(x, y, width, height));
    }

    /**
     * Sets the location of the button
     *
     * @param x the new x-coordinate
     * @param y the new y-coordinate
     */
    public void setLocation(int x, int y) {
        this._bounds.x = x;
        this._bounds.y = y;
    }

    /**
     * Moves and resizes this component to conform to the new bounding rectangle.
     *
     * @param newBounds the new Rectangle representing the bounds for the button
     */
    public void setBounds(Rectangle newBounds) {
        // Stores the given rectangle itself, so later changes to it by the caller move this
        // button.
        this._bounds = newBounds;
    }

    /**
     * Gets the size of the button
     *
     * @return a Dimension representing the button's size
     */
    public Dimension getPreferredSize() {
        return new Dimension(this._bounds.width, this._bounds.height);
    }

    public void doClick() {
        this._panel.setSelectedButton(this);
    }

    public void activate() {
        this._panel.setActiveButton(this);
    }
}
