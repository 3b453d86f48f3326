/*
 * Lays out and draws inspector buttons, which are plain, check box, radio, or ignore/guess/enforce
 * buttons. layoutView must run before draw: it loads the static icon arrays for the button's type,
 * widens and heightens the view to hold the icon, and picks the icon index and fill colour that
 * draw then reads. draw paints the icon, the fill and the label text, and it hands the pressed,
 * rollover and disabled decorations to the DefaultButtonUI only for buttons that drew no icon.
 * Model notifications invalidate the layout and repaint, so a changed selected or enabled state
 * picks a new icon at the next layout.
 */
package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonGroup;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public class VmInspectorButtonView extends VmInspectorLabelView implements VmInspectorButtonModel.VmInspectorButtonListener{
	
	/**
	 * Painter for the pressed, rollover and disabled decorations; draw skips it when null.
	 */
	protected DefaultButtonUI _ui;
	
	/**
	 * Horizontal space between the icon and the text, used both when sizing in layoutView and when
	 * shifting the render context in draw.
	 */
	private static final int ICON_GAP_WIDTH = 3;
    private static final int ICON_GAP_HEIGHT = 3;
    
    // used for Checkbox and Radiobutton images
    private static final int PLAIN_INDEX = 0;
    private static final int SELECTED_INDEX = 1;
    private static final int DISABLED_INDEX = 2;
    private static final int SELECTED_DISABLED_INDEX = 3;
    /**
     * Check box and radio arrays are filled in the order of the four index constants above; this
     * is their length.
     */
    private static final int ICON_COUNT = 4;
    
    // used for Ignore/Guess/Enforce images
    private static final int IGNORE_NO_INDEX = 0;
    private static final int GUESS_NO_INDEX = 1;
    private static final int ENFORCE_NO_INDEX = 2;
    /**
     * Each "yes" index equals the matching "no" index plus 3, which draw relies on when it adds 3
     * for the group's selected button.
     */
    private static final int IGNORE_YES_INDEX = 3;
    private static final int GUESS_YES_INDEX = 4;
    private static final int ENFORCE_YES_INDEX = 5;
    private static final int IGE_COUNT = 6;
    
    /**
     * Shared by every view and filled lazily by the load methods during layoutView; they stay null
     * until a button of that type has been laid out, so draw must not run first.
     */
    private static Image[] _checkBoxIcons = null;
    private static int _checkBoxWidth = 0;
    private static int _checkBoxHeight = 0;  // Same as width, really
    private static Image[] _radioButtonIcons = null;
    private static int _radioButtonWidth = 0;
    private static int _radioButtonHeight = 0;  // Same as width, really
    
    // Ignore-Guess-Enforce icons
    private static Image[] _igeIcons = null;
    private static int _igeButtonWidth = 0;
    private static int _igeButtonHeight = 0;
    
    /**
     * Set in layoutView: selected/enabled state for check box and radio, or the model's
     * ignore/guess/enforce index.
     */
    private int _iconIndex = PLAIN_INDEX;
    private VmInspectorButtonModel.ButtonType _buttonType = VmInspectorButtonModel.ButtonType.Plain;
    
    private Color _fillColor = null; // Background color of the button
    /**
     * Set in layoutView to half the spare height when the text is taller than the icon, otherwise
     * 0.
     */
    private int _buttonIconOffset = 0; // Offset to center the checkbox/radio icons vertically
    
    public VmInspectorButtonView(WmiModel model, WmiMathDocumentView docView){
        super(model, docView);
        // Only a button model can notify this view; other models are still drawn but never trigger
        // stateChanged.
        if (model instanceof VmInspectorButtonModel) {
        	VmInspectorButtonModel buttonModel = (VmInspectorButtonModel)model;
            buttonModel.addButtonListener(this);
        }
        // createUI is called from the constructor, so a subclass override runs before that
        // subclass's own field initializers.
        this.setUI(createUI());
    }
    
    
    public void setUI(DefaultButtonUI ui){
		_ui = ui;
	}
	
	/**
	 * Creates the user interface for the button
	 * @see DefaultButtonUI
	 * @return new <code>DefaultButtonUI</code>
	 */
	protected DefaultButtonUI createUI(){
		// Subclasses override this to supply another painter, for example a ToggleButtonUI.
		return new DefaultButtonUI();
	}
    
    /**
     * draw this button onto the screen
     *
     * @param g the graphics context to draw into
     * @param rc the render context
     * @param r the rectangle that needs redrawing
     */

    public void draw(Graphics g, WmiRenderContext rc, Rectangle r) {
        boolean pushed = false;
        // Ordinary button: _iconIndex is fixed.
        // Check box and radio box: _iconIndex can change
        

        Image buttonIcon = null;
        
	    // The model's index only picks ignore, guess or enforce; whether this button is the
	    // group's current choice picks the plain or crossed image.
	    if (_buttonType == VmInspectorButtonModel.ButtonType.IgnoreGuessEnforce){
	    	VmInspectorButtonGroup group = ((VmInspectorButtonModel)getModel()).getButtonGroup();
	    	int iconIndex = _iconIndex;
	    	if(group != null && group.isSelected((VmInspectorButtonModel)getModel())){
	    		// Example: guess (1) that is selected in its group becomes 1 + 3 = 4, the plain
	    		// "guess" image; an unselected one keeps the crossed image at 1.
	    		iconIndex += 3;
	    	}
	    	buttonIcon = _igeIcons[iconIndex];
	    }
	    else if (_buttonType == VmInspectorButtonModel.ButtonType.Checkbox || _buttonType == VmInspectorButtonModel.ButtonType.Radio) {
	    	buttonIcon = (_buttonType == VmInspectorButtonModel.ButtonType.Checkbox) ? 
        		_checkBoxIcons[_iconIndex] : _radioButtonIcons[_iconIndex];
	    }
	    
        
        if (buttonIcon != null) {
            // Draw the button icon if we have one
        	int width = buttonIcon.getWidth(null);
            int height = buttonIcon.getHeight(null);
            // x and y are this view's position, shifted by the render context's current offset.
            int leftX = rc.getHorizontalOffset() + x;
            int topY = rc.getVerticalOffset() + y + _buttonIconOffset;
            g.drawImage(buttonIcon, leftX, topY, leftX + width, topY + height,
            			0, 0, width, height, null);
            // Shifts the offset past the icon and gap so the fill and the text start to the right
            // of it; undone by the pop below.
            rc.push(width + ICON_GAP_WIDTH, 0);
            pushed = true;
        }
        
        if (_fillColor != null) {
        	Color saveColor = g.getColor(); // saves the current color so that we restore it at the end
        	g.setColor(_fillColor);
        	// The icon's width and height are out of scope here, so this fill uses the view's own
        	// width and height fields at the shifted offset.
        	g.fillRect(rc.getHorizontalOffset() + x, rc.getVerticalOffset() + y + _buttonIconOffset, width, height);
        	g.setColor(saveColor);
        }
        
        drawText(g, rc, r);
        
        // An icon-bearing button restores the offset and gets no UI decorations; only buttons
        // without an icon are handed to the painter.
        if(pushed){
        	rc.pop();
        }
        else if(_ui != null){
        	_ui.paint(this, g, rc);
        }
    }
    
    /**
     * Draws the text portion of the button and any other components. This may be overridden
     * as needed for different button types.
     * 
     * @param g the graphics context to draw into
     * @param rc the render context
     * @param r the rectangle that needs redrawing
     */
    protected void drawText(Graphics g, WmiRenderContext rc, Rectangle r) {
    	super.draw(g, rc, r);
    }
    
    public void actionPerformed(VmInspectorButtonModel button) {
    }
    
    public void stateChanged() {
        // Marking the layout invalid makes the next layoutView recompute the icon index from the
        // new selected and enabled state.
        invalidate(1);
        WmiMathDocumentView docView = getDocumentView();
        if (docView != null) {
            docView.repaint();
        }
    }
    
    /**
     * Stops the model from notifying this view before the superclass releases it.
     */
    public void quickRelease() {
        ((VmInspectorButtonModel)getModel()).removeButtonListener(this);
        super.quickRelease();
    }
    
    public void layoutView() throws WmiNoReadAccessException {
        if (! isLayoutValid()) {
        	
            // The label layout runs first so width, height and baseline hold the text size that
            // the icon is added to.
            super.layoutView();
            
            VmInspectorButtonModel buttonModel = (VmInspectorButtonModel)getModel();
            
            _buttonType = buttonModel.getType();

            WmiAttributeSet attribs = buttonModel.getAttributesForRead();
            if (attribs instanceof VmInspectorButtonAttributeSet) {
            	VmInspectorButtonAttributeSet buttonAttribs = (VmInspectorButtonAttributeSet) attribs;
            	if(buttonAttribs.isOpaque()){
            		int background = buttonAttribs.getBackground();
            		// The background attribute is a packed RGB int; a non-opaque button gets no
            		// fill.
            		_fillColor = new Color(background);
            	}
            	else{
            		_fillColor = null;
            	}
            }
            
            // This guarantees the attribute's minimum width before the icon width is added on top.
            width = Math.max(width, ((VmInspectorButtonAttributeSet)buttonModel.getAttributes()).getMinimumWidth());                	
            	
            if (_buttonType == VmInspectorButtonModel.ButtonType.Checkbox ||
            		_buttonType == VmInspectorButtonModel.ButtonType.Radio || 
            		_buttonType == VmInspectorButtonModel.ButtonType.IgnoreGuessEnforce) {
                int buttonWidth = 0;
                int buttonHeight = 0;
                
                if (_buttonType == VmInspectorButtonModel.ButtonType.Checkbox) {
                    loadCheckBoxImages();
                    buttonWidth = _checkBoxWidth;
                    buttonHeight = _checkBoxHeight;
                }
                else if(_buttonType == VmInspectorButtonModel.ButtonType.IgnoreGuessEnforce) {
                	loadIgnoreGuessEnforceImages();
                	buttonWidth = _igeButtonWidth;
                	buttonHeight = _igeButtonHeight;
                	
                }
                else {
                    loadRadioButtonImages();
                    buttonWidth = _radioButtonWidth;
                    buttonHeight = _radioButtonHeight;
                }
                
                width += buttonWidth; // account for the button icon we'll need to draw
                
                // The gap is added only when a text layout exists; the same gap is then added to
                // the icon height too.
                if (layout != null) {
                	// Add a gap to the layout
                	width += ICON_GAP_WIDTH;
                	buttonHeight += ICON_GAP_HEIGHT;
                }
                
                // Example: text height 10 and icon height 13 plus gap 3 gives 16, so the baseline
                // moves down (16 - 10) / 2 = 3 and the height becomes 16. With text height 20
                // instead, the icon is offset (20 - 16) / 2 = 2.
                if (buttonHeight > height) {
                	baseline += (buttonHeight - height) / 2;
                	height = buttonHeight;
                	_buttonIconOffset = 0;
                }
                else {
                	_buttonIconOffset = (height - buttonHeight) / 2;
                }
                
                if(_buttonType == VmInspectorButtonModel.ButtonType.Checkbox || _buttonType == VmInspectorButtonModel.ButtonType.Radio){
	                boolean selected = buttonModel.getSelected();
	                boolean enabled = buttonModel.getEnabled();
	                if (enabled) {
	                	_iconIndex = selected ? SELECTED_INDEX : PLAIN_INDEX;
	                }
	                else /* not enabled */ {
	                	_iconIndex = selected ? SELECTED_DISABLED_INDEX : DISABLED_INDEX;
	                }
                }
                else{
                	// Ignore/guess/enforce buttons take their index straight from the model; draw
                	// adds the selection offset.
                	_iconIndex = buttonModel.getIGEindex();
                }
            }
        }
    }
    
    private static void loadCheckBoxImages() {
        // Loads the images only once; both dimensions are read from the plain image's width.
        if (_checkBoxIcons == null) {
            _checkBoxIcons = new Image[ICON_COUNT];
            
            loadIcons("CheckBox", _checkBoxIcons);
            
            _checkBoxWidth = _checkBoxIcons[PLAIN_INDEX].getWidth(null);
            _checkBoxHeight = _checkBoxIcons[PLAIN_INDEX].getWidth(null);
        }
    }
    
    private static void loadRadioButtonImages() {
        if (_radioButtonIcons == null) {
            _radioButtonIcons = new Image[ICON_COUNT];
            
            loadIcons("RadioButton", _radioButtonIcons);
            
            _radioButtonWidth = _radioButtonIcons[PLAIN_INDEX].getWidth(null);
            _radioButtonHeight = _radioButtonIcons[PLAIN_INDEX].getWidth(null);
        }
    }
    
    private static void loadIgnoreGuessEnforceImages() {
    	// The six images are loaded once, but the size is re-read on each call and is set only
    	// when the first image loaded; otherwise it keeps its earlier value, 0 at first.
    	String path = "/com/tallezo/visualmodeling/components/resources/";
    	if(_igeIcons == null){
    		_igeIcons = new Image[IGE_COUNT];
    		_igeIcons[IGNORE_NO_INDEX] = ResourceLoader.getResourceAsImage(path + "ignoreX.png");
    		_igeIcons[GUESS_NO_INDEX] = ResourceLoader.getResourceAsImage(path + "guessX.png");
    		_igeIcons[ENFORCE_NO_INDEX] = ResourceLoader.getResourceAsImage(path + "enforceX.png");
    		_igeIcons[IGNORE_YES_INDEX] = ResourceLoader.getResourceAsImage(path + "ignore.png");
    		_igeIcons[GUESS_YES_INDEX] = ResourceLoader.getResourceAsImage(path + "guess.png");
    		_igeIcons[ENFORCE_YES_INDEX] = ResourceLoader.getResourceAsImage(path + "enforce.png");
    	}
    	
    	if(_igeIcons[IGNORE_NO_INDEX] != null){
    		_igeButtonWidth = _igeIcons[IGNORE_NO_INDEX].getWidth(null);
    		_igeButtonHeight = _igeIcons[IGNORE_NO_INDEX].getHeight(null);
    	}
    }
    
    /**
     * A real check box or radio button is built only so the look-and-feel icon has a component
     * whose selected and enabled state it can read; any other name leaves the array unfilled.
     */
    private static void loadIcons(String iconName, Image[] images) {
        // Create a button to extract the images
        JToggleButton button = null;
        
        if (iconName.equals("CheckBox")) {
        	button = new JCheckBox();
        }
        else if (iconName.equals("RadioButton")) {
        	button = new JRadioButton();
        }
        
        if(button != null){
	        // The icon key is the name plus ".icon", e.g. "CheckBox.icon".
	        Icon icon = UIManager.getIcon(iconName + ".icon");
	        
	        images[PLAIN_INDEX] = createImage(button, icon, false, true);
	        images[SELECTED_INDEX] = createImage(button, icon, true, true);
	        images[DISABLED_INDEX] = createImage(button, icon, false, false);
	        images[SELECTED_DISABLED_INDEX] = createImage(button, icon, true, false);
        }
    }
    
    /**
     * Renders one state of the toggle button into an image sized to the look-and-feel icon. The
     * same button is reused for all four states, so its selected and enabled flags are set on each
     * call before painting.
     */
    private static Image createImage(JToggleButton button, Icon icon, boolean selected, boolean enabled) {
        // On the Mac the button is given an explicit size and painted itself,
        // instead of painting only the icon
    	
    	boolean isMac = RuntimePlatform.isMac();
    	
    	if(isMac){
    		// On the Mac the whole button is painted into the icon-sized image, so it needs a size
    		// first; anything painted beyond the image edge is cut off.
    		button.setSize(20,20);
    	}
        
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
        		isMac ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.createGraphics();
        button.setSelected(selected);
        button.setEnabled(enabled);
        
        if(isMac){
        	button.paint(g);
        }
        else{
        	icon.paintIcon(button, g, 0, 0);
        }
        
        g.dispose();
        
        return img;
    }
}
