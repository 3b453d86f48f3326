package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.platform.WmiPaletteButtonUIFactory;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.io.VmBitmapExporter;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.util.VmImageUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * This simple concrete class extends JButton to add MapleModel specific behaviour.
 */
public class VmButton extends JButton {

    protected static final String RESOURCE_POPUP_KEY = "Palette-Button-Popup";
    protected static final String RESOURCES = "com/tallezo/visualmodeling/controller/palettes/resources/Palette-Popup";

    private static final long serialVersionUID = 3517334330003705341L;
    
    protected static final int FONT_POINT_SIZE = 10;
    
    protected static final int BUTTON_BORDER = 3;

    protected static final Font BUTTON_TEXT_FONT = new Font("Dialog", Font.PLAIN, FONT_POINT_SIZE);
    
    protected static final WmiTextLayout ELLIPSIS = WmiTextLayout.createTextLayout(
            "...", BUTTON_TEXT_FONT, null, false);
    public static final int BUTTON_ICON_SIZE = 60;
    public static final int BASE_SIZE = 300;


    /**
     * The model for this button
     */
    private Dag _dag;

    protected VmModelicaLibrary _lib;

    protected VmSubmodel _submodel;

    protected String _name;

    protected String _description;

    protected VmDockPanel _dockPanel;

    protected MouseListener _mouseListener = null;

    /**
     * Creates a icon button
     * 
     * @param name
     *            the name of the button
     */
    public VmButton(VmModelicaLibrary lib, String name, BufferedImage buttonImage, VmDockPanel dockPanel) {
        this._lib = lib;
        this._dag = null;
        this._name = name;
        this._description = (this._name != null ? VmButton.getButtonTooltip(this._name) : null);

        this._dockPanel = dockPanel;
        configureButton(buttonImage);
    }

    /**
     * Creates a icon button
     * 
     * @param name
     *            the name of the button
     */
    public VmButton(VmSubmodel submodel, String name, BufferedImage buttonImage, VmDockPanel dockPanel) {
        this._submodel = submodel;
        this._dag = null;
        this._name = name;
        this._description = (this._name != null ? VmButton.getButtonTooltip(this._name) : null);

        this._dockPanel = dockPanel;
        configureButton(buttonImage);
    }

    /**
     * Copy of a button that shares its icon, library and dock panel but not the cached model,
     * which is reloaded on demand. It has its own mouse listener.
     */
    public VmButton(VmButton source) {
        this._lib = source._lib;
        this._dag = null; // do not copy the model reference
        this._name = source._name;
        this._description = source._description;

        // if the source button has no tooltip but belongs to a library,
        // get the description from the library
        if ((this._description == null) && (this._name != null) && (this._lib != null)) {
            this._description = this._lib.getDescription(this._name);
        }

        this._dockPanel = source._dockPanel;
        setIcon(source.getIcon());
        setUI(WmiPaletteButtonUIFactory.createUI());
        setToolTipText((this._description != null) ? this._description : this._name);

        setBackground(Color.WHITE);
        setHorizontalAlignment(CENTER);

        this._mouseListener = new MouseListener();
        addMouseListener(this._mouseListener);
    }

    /**
     * Whenever a name is set, the model is fetched again from the library on every call, so the
     * cached value is only reused when the name is null. Without a library the result is null. An
     * IOException is logged and the previous value is returned.
     */
    public Dag getModelicaModel() {
        if ((this._dag == null) || (this._name != null)) {
            // get a model for this button
            try {
                this._dag = ((this._lib != null) ? this._lib.getModel(this._name) : null);
            } catch (IOException ioe) {
                WmiErrorLog.log(ioe);
            }
        }
        return this._dag;
    }
    
    public VmSubmodel getSubmodel() {
        return _submodel;
    }

    /**
     * Returns the library
     * 
     * @return the VmModelicaLibrary of this button
     */
    public VmModelicaLibrary getLibrary() {
        return this._lib;
    }

    /**
     * Creates the button icon and the text label below it, then update the UI Configure the tool-tip.
     * 
     * @param buttonImage
     *            an already loaded image to use for the button
     */
    protected void configureButton(BufferedImage buttonImage) {

        createButtonIcon(this._name, buttonImage);
        setUI(WmiPaletteButtonUIFactory.createUI());
        if (this._description != null) {
            setToolTipText(this._description);
        } else {
            setToolTipText(this._name);
        }

        setBackground(Color.WHITE);
        setHorizontalAlignment(CENTER);

        this._mouseListener = new MouseListener();
        addMouseListener(this._mouseListener);
    }

    /**
     * @return the button name. For a model based button, this is the fully qualified name of the model
     */
    public String getButtonName() {
        return this._name;
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * Helper function to convert a model name into a button title. If the model belongs to a known library, the
     * library supplies the title; otherwise the text after the last dot of the model name is used.
     * 
     * @param modelName
     *            the fully qualified model name
     * @return the extracted button title.
     */
    public static String getButtonTitle(String modelName) {
        String title = null;

        if (modelName != null) {
            VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(modelName);
            if (lib != null) {
                title = lib.getModelName(modelName);
            } else if (modelName != null) {
                int dot = modelName.lastIndexOf('.');
                if (dot >= 0) {
                    title = modelName.substring(dot + 1);
                } else {
                    title = modelName;
                }
            }

        }
        return title;
    }

    /**
     * Returns null when no library claims the name.
     */
    public static String getButtonTooltip(String modelName) {
        String tooltip = null;
        VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(modelName);
        if (lib != null) {
            tooltip = lib.getModelDescription(modelName);
        }
        return tooltip;
    }

    /**
     * Generate the icon for the button. The icon uses a label, along with the provided base image. If the base image is
     * null, an icon is created from the model name instead.
     * 
     * @param buttonImage
     *            the base image
     */
    protected void createButtonIcon(String buttonName, BufferedImage buttonImage) {

        BufferedImage buttonIcon = buttonImage;
        Color baseBackground = this.getBackground().darker();

        if (buttonIcon == null) { // default background
            buttonIcon = createIcon(buttonName, baseBackground, null);
        } else {
            // do a drop-shadow for the button image...
            buttonIcon = VmImageUtil.addDropShadow(buttonIcon, 6, baseBackground);
        }

        // get the button title
        String buttonTitle = VmButton.getButtonTitle(buttonName);
        int baseIconWidth = buttonIcon.getWidth();
        int baseIconHeight = buttonIcon.getHeight();
        int totalIconWidth = baseIconWidth;
        int maxTitleWidth = 0;
        int totalHeight = 0;
        List titleParts = null;

        // find the position to break the line for the button title text
        int breakWidth = totalIconWidth;
        // Lays out the title in a private document view whose break width equals the icon width,
        // so that line wrapping decides the title lines.
        WmiMathDocumentView docView = new ButtonTextView(breakWidth);
        WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();

        // The write lock must be released in the finally block; building and updating the model
        // happens under it.
        WmiModelLock.writeLock(docModel, true);
        try {
            WmiParagraphModel paragraph = new WmiParagraphModel(docModel);
            paragraph.addAttribute("linebreak", "strict"); // disallow breaks based on standard WS, e.g. disallow breaking
                                                            // on a hyphen
            WmiTextModel textModel = new WmiTextModel(docModel, buttonTitle);
            WmiFontAttributeSet fontAttributes = new WmiFontAttributeSet();
            fontAttributes.setFont("Dialog", 9);
            textModel.setAttributes(fontAttributes);
            docModel.appendChild(paragraph);
            paragraph.appendChild(textModel);

            // The update must run before views are looked up, otherwise modelToView finds no
            // wrapped lines.
            docModel.update(null);

            titleParts = new ArrayList();

            int currentOffset = 0;
            int documentLength = (buttonTitle != null ? buttonTitle.length() : 0);
            // Walks the wrapped lines by offset: each text view found at the current offset is one
            // line. If a view starts elsewhere, the loop moves forward one character so that it
            // cannot stall. A missing view ends the walk. A null or empty title yields no lines.
            while (currentOffset < documentLength) {
                WmiTextView textView =
                        (WmiTextView) WmiViewUtil.modelToView(docView, textModel, currentOffset);
                if (textView != null && textView.getStartOffset() == currentOffset) {
                    currentOffset = textView.getEndOffset();
                    WmiTextLayout titleLayout = textView.getLayout();
                    if (titleLayout != null) {
                        titleParts.add(titleLayout);
                        if (titleLayout.getWidth() > maxTitleWidth) {
                            maxTitleWidth = titleLayout.getWidth();
                        }
                    }
                } else if (textView == null) {
                    break; // no view for this offset
                } else {
                    currentOffset += 1;
                }
            }

        } catch (WmiNoWriteAccessException wnwae) {
            WmiErrorLog.log(wnwae);
        } catch (WmiNoReadAccessException wnrae) {
            WmiErrorLog.log(wnrae);
        } catch (WmiNoUpdateAccessException nuae) {
            WmiErrorLog.log(nuae);
        } finally {
            WmiModelLock.writeUnlock(docModel);
        }

        if (maxTitleWidth > breakWidth) {
            totalIconWidth = maxTitleWidth; // we have a case where some long title component can not fit under the
                                            // button scaled by the break width, widen the icon to fit it.
        }

        // If a lock exception happens before the list is created, titleParts is null and this loop
        // throws.
        for (Iterator iter = titleParts.iterator(); iter.hasNext();) {
            WmiTextLayout titleLayout = (WmiTextLayout) iter.next();
            totalHeight += titleLayout.getHeight();
        }

        // create a larger image to accommodate the icon along with the text below
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        // Canvas size: the icon width plus a border on each side, and the icon height plus one
        // border plus all title line heights. For example, a 60x60 icon with two 12 px lines gives
        // 66x87.
        BufferedImage translucentImg = gc.createCompatibleImage((totalIconWidth + BUTTON_BORDER * 2), (baseIconHeight
                + BUTTON_BORDER + totalHeight), Transparency.TRANSLUCENT);
        Graphics2D g2 = translucentImg.createGraphics();

        // Clears to fully transparent first; a compatible translucent image is not guaranteed to
        // start empty.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, translucentImg.getWidth(null), translucentImg.getHeight(null));
        g2.setComposite(AlphaComposite.Src);
        g2.drawImage(buttonIcon, BUTTON_BORDER, BUTTON_BORDER, BUTTON_BORDER + totalIconWidth, BUTTON_BORDER + baseIconHeight, 0, 0, totalIconWidth,
                baseIconHeight, null, null);

        g2.setColor(Color.BLACK);

        if (titleParts != null) {
            int ypos = baseIconHeight;
            for (Iterator iter = titleParts.iterator(); iter.hasNext();) {
                WmiTextLayout titleLayout = (WmiTextLayout) iter.next();
                // Each title line is centred under the icon and stacked from the bottom of the
                // icon downwards.
                int deltaX = (totalIconWidth - titleLayout.getWidth()) / 2;
                int baselineY = ypos + titleLayout.getBaseline();
                titleLayout.draw(g2, deltaX, baselineY);
                ypos += titleLayout.getHeight();
            }
        }

        g2.dispose();
        setIcon(new ImageIcon(translucentImg));
        setOpaque(false);
    }

    /**
     * Uses the library's icon for the name when there is one, otherwise a blank 60x60 image.
     * Either way, a drop shadow is added.
     */
    public static BufferedImage createIcon(String modelName, Color backgroundColor, Color borderColor) {

        // load a null image, then add the background based on the master image default icon image
        BufferedImage buttonImage = null;
        VmModelicaLibrary lib = ((modelName != null) ? VmModelicaLibrary.findLibrary(modelName)
                : null);
        if (lib != null) {
            buttonImage = lib.getIconImage(modelName);
        }
        if (buttonImage == null) {
            buttonImage = VmBitmapExporter.createImage(BUTTON_ICON_SIZE, BUTTON_ICON_SIZE);
        }
        return VmImageUtil.addDropShadow(buttonImage, 6, backgroundColor,
                borderColor);
    }

    public String getModelName() {
        return this._name;
    }

    protected void showPopupMenu(MouseEvent event) {
        JPopupMenu popupMenu = createPopupMenu();
        if (popupMenu != null) {
            popupMenu.show(this, event.getX(), event.getY());
        }
    }

    /**
     * Generate the popup menu for the button
     */
    protected JPopupMenu createPopupMenu() {
        // Buttons without a name get no popup menu.
        VmPalettePopupMenu popupMenu = null;
        if (this._name != null) {
            popupMenu = new VmPalettePopupMenu(this._dockPanel, RESOURCE_POPUP_KEY, RESOURCES);
        }
        return popupMenu;
    }

    /**
     * Document view that breaks lines at a fixed width
     */
    private class ButtonTextView extends WmiMathDocumentView {
        private static final long serialVersionUID = 2223742383212307261L;
        
        private int _breakWidth;

        private ButtonTextView(int breakWidth) {
            this._breakWidth = breakWidth;
        }

        public int getBreakWidth() {
            return this._breakWidth;
        }
    }

    /**
     * Watch for right-button click on the button, and pop-up the button menu
     */
    protected class MouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent event) {
            processEvent(event);
        }

        public void mouseReleased(MouseEvent event) {
            processEvent(event);
        }

        /**
         * Both press and release are checked because the popup trigger arrives on different events
         * on different platforms. The event is consumed so that the button does not also act on
         * it.
         */
        private void processEvent(MouseEvent event) {
            if (event.isPopupTrigger()) {
                // The popup trigger is system dependent. On Windows, its released, on UNIX its pressed. This allows us
                // to process it at the correct event
                event.consume();

                showPopupMenu(event);
            }
        }

    }

}
