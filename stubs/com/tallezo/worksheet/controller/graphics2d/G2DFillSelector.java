// Stand-in for the worksheet's fill selector of drawing objects: a swatch button whose popup
// offers fill paints; the chosen paint becomes the fill of the selected drawing objects.
package com.tallezo.worksheet.controller.graphics2d;

import com.tallezo.mathdoc.dialog.WmiSpringUtilities;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SpringLayout;

public class G2DFillSelector extends JPanel {
    private static final long serialVersionUID = 1L;

    public static final String RESOURCES = "com.tallezo.worksheet.controller.graphics2d.resources.G2D";
    private static final String RESOURCE_PREFIX = "G2D.Fill";
    private static final int SWATCH_SIZE = 16;
    private static final int[] FLAT_COLORS = {
        0xFFFFFF, 0xC0C0C0, 0x808080, 0x000000,
        0xFF0000, 0xFFA500, 0xFFFF00, 0x00FF00,
        0x00FFFF, 0x0000FF, 0xFF00FF, 0x800000
    };

    private final AbstractButton swatchButton;
    private G2DPaintValue currentPaint;
    private int color0 = 0xFFFFFF;
    private int color1 = 0x000000;

    public G2DFillSelector() {
        swatchButton = new JButton(new PaintIcon(null));
        swatchButton.setToolTipText(getResource(".tooltip"));
        swatchButton.addActionListener(createPopupTrigger(swatchButton));
        add(swatchButton);
    }

    /** The trigger opening the fill popup for a swatch button. */
    protected G2DOutlineSelector.ColorPickTrigger createPopupTrigger(AbstractButton inputSwatch) {
        return new FillColorPickTrigger(inputSwatch, getResource(".undo"));
    }

    /** The string of this selector's bundle for the key "G2D.Fill" + suffix. */
    public String getResource(String suffix) {
        WmiResourcePackage resources = WmiResourcePackage.getResourcePackage(RESOURCES);
        return resources != null ? resources.getStringForKey(RESOURCE_PREFIX + suffix) : null;
    }

    /** The two colours the gradient and hatch swatches are drawn with. */
    public void setRGBvalues(int first, int second) {
        color0 = first;
        color1 = second;
    }

    public G2DPaintValue getPaint() {
        return currentPaint;
    }

    /** Makes the paint the current fill and the fill of the selected drawing objects. */
    protected void setPaint(G2DPaintValue value) {
        currentPaint = value;
        swatchButton.setIcon(new PaintIcon(value));
        WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
        WmiSelection selection = view != null ? view.getSelection() : null;
        if (!(selection instanceof G2DSelection) || value == null) {
            return;
        }
        WmiMathDocumentModel doc = (WmiMathDocumentModel) view.getModel();
        if (!WmiModelLock.writeLock(doc, true)) {
            return;
        }
        try {
            doc.startUndoableEdit(getResource(".undo"));
            for (Iterator<?> it = ((G2DSelection) selection).getViewIterator(); it.hasNext();) {
                WmiModel model = ((WmiView) it.next()).getModel();
                WmiAttributeSet attributes = model.getAttributes().copyAttributes();
                if (attributes instanceof G2DAttributeSet) {
                    ((G2DAttributeSet) attributes).setFill(value);
                    model.setAttributes(attributes);
                }
            }
            doc.update(getResource(".undo"));
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            doc.endUndoableEdit();
            WmiModelLock.writeUnlock(doc);
        }
    }

    /** Draws a swatch of a fill paint. */
    private static class PaintIcon implements Icon {
        private final G2DPaintValue paint;

        PaintIcon(G2DPaintValue paint) {
            this.paint = paint;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (paint instanceof Paint) {
                    g2.translate(x, y);
                    g2.setPaint((Paint) paint);
                    g2.fillRect(0, 0, SWATCH_SIZE, SWATCH_SIZE);
                    g2.translate(-x, -y);
                } else if (paint != null) {
                    g2.setColor(new Color(paint.getColor()));
                    g2.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
                }
                g2.setColor(Color.GRAY);
                g2.drawRect(x, y, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
            } finally {
                g2.dispose();
            }
        }

        public int getIconWidth() {
            return SWATCH_SIZE;
        }

        public int getIconHeight() {
            return SWATCH_SIZE;
        }
    }

    /** Opens the fill popup under its swatch button. */
    protected class FillColorPickTrigger implements G2DOutlineSelector.ColorPickTrigger {
        protected AbstractButton _button;

        protected FillColorPickTrigger(AbstractButton inputSwatch, String undoText) {
            _button = inputSwatch;
        }

        public void actionPerformed(ActionEvent e) {
            new FillColorPopup(_button).displayPopup();
        }
    }

    /** A button showing one fill paint; pressing it makes that paint the fill. */
    protected class FillSwatch extends JButton {
        private static final long serialVersionUID = 1L;

        protected G2DPaintValue _paint;
        protected final FillColorPopup _popup;

        public FillSwatch(FillColorPopup parent) {
            _popup = parent;
            setPreferredSize(new Dimension(SWATCH_SIZE + 6, SWATCH_SIZE + 6));
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _popup.setVisible(false);
                    if (_paint != null) {
                        setPaint(_paint);
                    }
                }
            });
        }

        /** Sets _paint from the selector's two colours. */
        protected void updatePaint(int color0, int color1) {
        }

        void refresh(int first, int second) {
            updatePaint(first, second);
            setIcon(_paint != null ? new PaintIcon(_paint) : null);
        }
    }

    private class FlatColorSwatch extends FillSwatch {
        private static final long serialVersionUID = 1L;

        FlatColorSwatch(FillColorPopup parent, int rgb) {
            super(parent);
            _paint = G2DPaintValue.createFlatColorPaintValue(rgb);
        }
    }

    /** The popup of fill swatches: twelve flat colours in rows of four. */
    protected class FillColorPopup extends JPopupMenu {
        private static final long serialVersionUID = 1L;

        private final Component invoker;

        public FillColorPopup(Component invoker) {
            this.invoker = invoker;
        }

        protected JPanel createButtonPanel() {
            JPanel panel = new JPanel(new SpringLayout());
            for (int rgb : FLAT_COLORS) {
                addFillPattern(new FlatColorSwatch(this, rgb), panel);
            }
            WmiSpringUtilities.makeCompactGrid(panel, FLAT_COLORS.length / 4, 4, 5, 5, 2, 2);
            return panel;
        }

        protected void addFillPattern(FillSwatch swatch, JPanel panel) {
            swatch.refresh(color0, color1);
            panel.add(swatch);
        }

        public void displayPopup() {
            add(createButtonPanel());
            pack();
            show(invoker, 0, invoker.getHeight());
        }

        /** An empty, disabled cell of the swatch grid. */
        public static class PlaceholderFillSwatch extends FillSwatch {
            private static final long serialVersionUID = 1L;

            public PlaceholderFillSwatch(G2DFillSelector selector, FillColorPopup popup) {
                selector.super(popup);
                setEnabled(false);
                setContentAreaFilled(false);
            }
        }
    }
}
