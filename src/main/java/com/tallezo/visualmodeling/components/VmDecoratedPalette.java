package com.tallezo.visualmodeling.components;

import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.PanelUI;

/**
 * A palette that has special decoration within the palette, shown as an
 * icon in its upper panel.
 * 
 */
public abstract class VmDecoratedPalette extends VmPalette {

    private static final long serialVersionUID = -8256545387506688396L;

    public static final String DISPLAY_NAME_KEY = ".displayname"; //$NON-NLS-1$

    public static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/VmPalettes"; //$NON-NLS-1$

    /**
     * Get an <code>Icon</code> to display in the upper panel of the
     * palette.
     * @return the icon to display
     */
    public abstract Icon getIcon();

    /**
     * Create a new decorated palette.
     * @param resourceName the name passed to the palette
     * @param name the title of the palette
     * @param library the Modelica library of the palette
     * @param dock the dock panel holding the palette
     */
    public VmDecoratedPalette(String resourceName, String name, VmModelicaLibrary library, VmDockPanel dock) {
        // The superclass gets a null second argument; the visible title is set separately from
        // name on the next line.
        super(resourceName, null, library, dock);
        this.setTitle(name);
    }

    /**
     * Get a new <code>DecoratedPaletteUI</code> instance.
     * @return the new UI
     */
    protected PanelUI createUI() {
        return new DecoratedPaletteUI();
    }

    /**
     * Override to add the decoration icon at the east side of the upper
     * panel.
     * @return the upper panel
     */
    protected JPanel createUpperPanel() {
        JPanel result = super.createUpperPanel();
        GridBagConstraints c = new GridBagConstraints();
        // Column 2, anchored east with no extra weight, puts the icon at the right end of the
        // upper panel without letting it stretch.
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.ipadx = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        result.add(new JLabel(getIcon()), c);
        return result;
    }

    /**
     * A custom <code>PaletteUI</code> for painting the
     * <code>VmDecoratedPalette</code>.
     * 
     */
    protected static class DecoratedPaletteUI extends VmPaletteUI {

        /** The top colour of the outline gradient */
        protected static final Color OUTLINE_GRAD_TOP;

        /** The bottom colour of the outline gradient */
        protected static final Color OUTLINE_GRAD_BOTTOM;

        /** The colour of the top portion of the inner gradient */
        protected static final Color INNER_GRAD_TOP;

        /**
         * The top colour of the inner gradient for the first visible palette
         */
        protected static final Color INNER_GRAD_TOP_TINTED;

        /** The bottom colour for the inner gradient */
        protected static final Color INNER_GRAD_BOTTOM;

        /** The colour of the top portion of the outer outline gradient */
        protected static final Color OUTER_GRAD_TOP;

        /** The bottom colour of the outer outline gradient */
        protected static final Color OUTER_GRAD_BOTTOM;

        protected static final Color CONTENT_COLOR_LEFT;

        protected static final Color CONTENT_COLOR_RIGHT;

        protected static final int LIGHTENING_OFFSET = 55; // out of 255
        static{
            // These colours are fixed when the class loads, from the look-and-feel at that moment,
            // so a later look-and-feel change does not update them.
            Color defaultBackground = UIManager.getColor("Panel.background");
            OUTLINE_GRAD_TOP = new Color(161,161,161);
            OUTLINE_GRAD_BOTTOM = new Color(106, 106,106);
            
            INNER_GRAD_TOP = defaultBackground;
            // The tinted and untinted top colours are currently the same, so firstVisible has no
            // visible effect.
            INNER_GRAD_TOP_TINTED = defaultBackground;
            INNER_GRAD_BOTTOM = new Color(188, 222, 252);

            OUTER_GRAD_TOP = Color.WHITE;
            OUTER_GRAD_BOTTOM = defaultBackground.brighter();

            int panelRed = defaultBackground.getRed();
            int panelGreen = defaultBackground.getGreen();
            int panelBlue = defaultBackground.getBlue();
            
            // Blends 30% of the panel colour into white; a panel value of 238 gives 255 - 17 * 0.3
            // = 249 (truncated).
            CONTENT_COLOR_LEFT = new Color((int) (255 - (255 - panelRed) * 0.30),
                            (int) (255 - (255 - panelGreen) * 0.30),
                            (int) (255 - (255 - panelBlue) * 0.30));

            CONTENT_COLOR_RIGHT = INNER_GRAD_BOTTOM;
            
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.visualmodeling.components.VmPalette.VmPaletteUI#paint(java.awt.Graphics,
         *      java.awt.Dimension, java.awt.Color, boolean, boolean)
         */
        public void paint(Graphics g, Dimension size, Color primary, boolean useOffset, boolean firstVisible) {

            Graphics2D g2 = (Graphics2D) g;
            Object oldAAValue = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            //
            // Paint the "top" rounded rect
            //
            Paint outerPaint = new GradientPaint(0, 0, OUTER_GRAD_TOP, 0, size.height,
                    OUTER_GRAD_BOTTOM);
            g2.setPaint(outerPaint);

            g2.fillRoundRect(0, 0, size.width - 1, size.height - 1, 8, 8);
            // The inner gradient covers only the top 20 pixels, matching the header height; below
            // y=20 it is solid INNER_GRAD_BOTTOM.
            Paint innerPaint = new GradientPaint(0, 0, firstVisible ? INNER_GRAD_TOP_TINTED
                    : INNER_GRAD_TOP, 0, 20, INNER_GRAD_BOTTOM);
            g2.setPaint(innerPaint);
            g2.fillRoundRect(1, 1, size.width - 2, size.height - 2, 8, 8);

            // The content fill and the two-pixel divider at y=20/21 are drawn only when useOffset
            // is set, and before the outline so the outline stays on top.
            if (useOffset) {
                paintContent(g2, size);
                g2.setColor(OUTLINE_GRAD_TOP);
                g2.drawLine(1, 20, size.width, 20);
                g2.setColor(OUTLINE_GRAD_BOTTOM);
                g2.drawLine(1, 21, size.width, 21);
            }

            Paint outlinePaint = new GradientPaint(0, 0, OUTLINE_GRAD_TOP, 0, size.height,
                    OUTLINE_GRAD_BOTTOM);
            g2.setPaint(outlinePaint);

            // The outline is drawn last so its edge is not covered by the fills.
            g2.drawRoundRect(0, 0, size.width - 1, size.height - 1, 8, 8);

            // The caller's antialiasing setting is put back so later painting is unaffected.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAAValue);
        }

        /**
         * Paint the content area of the palette.
         * @param g2 the graphics instance with which to paint
         * @param size the size of the content
         */
        protected void paintContent(Graphics2D g2, Dimension size) {
            Shape clip = g2.getClip();

            Rectangle contentClip = new Rectangle(0, 20, size.width - 1, size.height - 20);
            if (clip instanceof Rectangle) {
                // Only a rectangular existing clip is intersected with the content area; any other
                // shape is replaced for the duration of the fill.
                contentClip = contentClip.intersection((Rectangle) clip);
            }
            
            
            g2.setClip(contentClip);

            GradientPaint contentGradient = new GradientPaint(0, 0, CONTENT_COLOR_LEFT,
                    size.width, 0, CONTENT_COLOR_RIGHT);

            g2.setPaint(contentGradient);

            // The rounded fill covers the whole palette, but the clip limits it to the area below
            // y=20, so only its lower corners stay rounded.
            g2.fillRoundRect(0, 0, size.width, size.height, 8, 8);
            
            g2.setClip(clip);
        }
    }
}
