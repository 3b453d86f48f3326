/*
 * Image button view whose icon is loaded, under a model read lock, from a resource path stored in
 * the model's attributes. layoutView sizes the view to exactly that icon, and draw hands painting
 * to the ProjectManagerButtonUI returned by createUI. That UI paints the icon as the base, then
 * adds rollover and disabled effects according to the model's button state. One tooltip is created
 * by the first instance and kept in a static field that all instances share.
 */
package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonModel;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JToolTip;

public class VmProjectManagerButtonView extends VmInspectorButtonView
{

    /**
     * Paints from the button model's flags; a pressed button looks the same as a normal one.
     */
    private class ProjectManagerButtonUI extends DefaultButtonUI
    {

        public void paint(VmInspectorButtonView button, Graphics g, WmiRenderContext renderContext) {
            VmProjectManagerButtonModel buttonModel = (VmProjectManagerButtonModel)button.getModel();
            boolean armed = buttonModel.getArmed();
            boolean pressed = buttonModel.getPressed();
            boolean rollover = buttonModel.getRollover();
            boolean buttonEnabled = buttonModel.getEnabled();

            // Paint the background onto which we'll paint the rest of the button
            if (armed && pressed) {
                this.paintPressed(button, g, renderContext);
            } else {
                this.paintNormal(button, g, renderContext);
            }

            // Rollover is shown only on an enabled button that is not pressed.
            if (rollover && buttonEnabled && !pressed) {
                this.paintRollover(button, g, renderContext);
            }

            // The disabled layer is painted last, over whatever was painted before it.
            if (!buttonEnabled) {
                this.paintDisabled(button, g, renderContext);
            }
        }


        protected void paintNormal(VmInspectorButtonView button, Graphics g, WmiRenderContext renderContext) {
            int xOffset;
            int yOffset;

            xOffset = renderContext.getHorizontalOffset() + button.getHorizontalOffset();
            yOffset = renderContext.getVerticalOffset() + button.getVerticalOffset();
            // With no icon loaded, the normal state paints nothing.
            if (_icon != null) {
                // The source rectangle covers the whole image and matches the destination size, so
                // the icon is drawn unscaled at the view's offset.
                g.drawImage(_icon.getImage(), xOffset, yOffset, xOffset + _icon.getIconWidth(), yOffset + _icon.getIconHeight(), 0, 0, _icon.getIconWidth(), _icon.getIconHeight(), null);
            }
        }

        protected ImageIcon getIcon() {
            return _icon;
        }

        protected void drawRolloverRectangle(Rectangle rect, Graphics g) {
            if (_icon != null) {
                // A raised 3D frame one pixel outside the icon on each side, sized from the icon,
                // not from the rectangle's own size.
                g.draw3DRect(rect.x - 1, rect.y - 1, _icon.getIconWidth() + 2, _icon.getIconHeight() + 2, true);
            }
        }

        protected void paintPressed(VmInspectorButtonView button, Graphics g, WmiRenderContext renderContext) {
            this.paintNormal(button, g, renderContext);
        }

    }

    private ImageIcon _icon;

    public static JToolTip _tooltip = null;

    public VmProjectManagerButtonView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);

        // If the lock is not obtained, no icon is loaded and no tooltip is created; when it is
        // obtained, the finally block always releases it.
        if (WmiModelLock.readLock(model, true)) {
            try {
                VmProjectManagerButtonAttributeSet attributes = (VmProjectManagerButtonAttributeSet)model.getAttributes();
                String iconPath = attributes.getIconPath();
                // A path without a leading slash resolves relative to this class's package, and a
                // missing resource gives null, which leaves _icon unset.
                URL url = this.getClass().getResource(iconPath);

                if (url != null) {
                    _icon = new ImageIcon(url);
                }

                if (url != null && _icon == null) {
                    // TODO: generate an error and handle it properly.
                }
                // Created only by the first instance that gets this far, then reused by all of
                // them.
                if (_tooltip == null) {
                    _tooltip = docView.createToolTip();
                }
            } catch(WmiNoReadAccessException noReadAccess) {
                WmiErrorLog.log(noReadAccess);
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }
    }

    protected DefaultButtonUI createUI() {
        return new ProjectManagerButtonUI();
    }

    public void draw(Graphics g, WmiRenderContext renderContext, Rectangle clipRegion) {
        // Nothing is drawn until a UI has been assigned.
        if (_ui != null) {
            _ui.paint(this, g, renderContext);
        }
    }

    public void layoutView() throws WmiNoReadAccessException {
        // Without an icon the layout step is skipped, and the existing width, height and baseline
        // stay as they are.
        if (!isLayoutValid() && _icon != null) {
            width = _icon.getIconWidth();
            height = _icon.getIconHeight();
            // The baseline sits at the bottom edge, so the whole icon lies above it.
            baseline = height;
            markValid(1);
            checkRepaint();
        }
    }

}
