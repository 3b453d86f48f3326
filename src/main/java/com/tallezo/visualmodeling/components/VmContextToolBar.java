package com.tallezo.visualmodeling.components;

import com.tallezo.maplesim.plugin.MapleSimCommand;
import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.MapleSimPluginVisitor;
import com.tallezo.maplesim.plugin.MapleSimToolbarButton;
import com.tallezo.maplesim.plugin.MapleSimToolbarConfiguration;
import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.controller.edit.VmFormatFontFamilyCommand;
import com.tallezo.visualmodeling.controller.edit.VmFormatFontSizeCommand;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.components.WmiCompositeToolBar;
import com.tallezo.worksheet.components.WmiContextToolBar;
import com.tallezo.worksheet.controller.drawing.WmiDrawingAlignCommand;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The toolbars that pop up depending on the associated element
 * that was right-clicked.
 * <p>
 * To add a new toolbar, declare the constructor with the toolbar's name and
 * add its <code>.dock</code>, <code>.icon</code> and <code>.commands</code>
 * entries, prefixed by that name, to the VmContext resources.
 */
@SuppressWarnings("serial")
public abstract class VmContextToolBar extends WmiContextToolBar implements MapleSimPluginVisitor {

    private static final long serialVersionUID = 615329442976030157L;

    // setup colours
    private static final int LIGHT_COLOR = 0xf8f8f8; // this one is lighter
    private static final int DARK_COLOR = 0xd6d6d6;

    /**
     * @param name
     */
    protected VmContextToolBar(String name) {
        // The no-view form binds to whatever document is active when the toolbar is built, so a
        // toolbar made before any document opens gets that null or stale view.
        this(name, VisualModelerFrameWindow.getActiveDocument());
    }

    /**
     * @param name
     * @param view
     */
    protected VmContextToolBar(String name, WmiMathDocumentView view) {
        super(1, false, view);
        // The shared command map must be filled before resetTools() builds buttons, or
        // getCommandProxy would fall through to the superclass for commands registered here.
        instantiateDependantCommands();
        // name is set after super(...) but before resetTools(), because buildTools() reads it
        // through getStringForKey and visit.
        this.name = name;
        setBorder(null);
        setBorderPainted(false);
        // Building tools last means subclass overrides of buildTools() run here, before a
        // subclass's own field initializers have run, which is why VmTextToolbar creates its
        // commands lazily inside buildTools().
        resetTools();
    }

    // Keys
    public static final String DOCK_NAME_KEY = ".dock";
    protected static final String ICON_NAME_KEY = ".icon";
    public static final String COMMANDS_KEY = ".commands";

    // Constants
    public static final String RESOURCE_DIR = "com/tallezo/visualmodeling/components/resources/";
    public static final String RESOURCES = RESOURCE_DIR + "VmContext";
    private String name;

    // Resources
    private static WmiResourcePackage resources;
    static {
        // Runs once per class load; a failure here is only logged, so the toolbar still loads with
        // whatever commands did instantiate.
        try {
            // Make sure that all of the drawing command classes are instantiated
            // The instantiateClasses call does this
            WmiResourcePackage drawingCommandResource = WmiResourcePackage.getResourcePackage(RESOURCES);
            if (!drawingCommandResource.instantiateClasses()) {
                System.err.println("Some drawing commands could not be instantiated!!! Investigate.");
            }
            drawingCommandResource = WmiResourcePackage.getResourcePackage("com.tallezo.worksheet.controller.drawing.resources.Drawing");
            if (!drawingCommandResource.instantiateClasses()) {
                System.err.println("Some Context Toolbar classes could not be instantiated.");
            }
        } catch (Exception e) {
            WmiErrorLog.log(e);
        }

    }

    /**
     * Some of the most commonly used commands are instantiated here so that they can be
     * resync'd or updated without special effort being taken. If this is removed, it can potentially
     * break the command listeners for these commands and then they won't work or be updated.
     */
    private static boolean requiredCommandsRegistered = false;
    /**
     * Static and shared by every toolbar instance, so a command registered here is the same object
     * for all toolbars, which keeps their listeners in sync.
     */
    private static HashMap<String, WmiCommand> commandMap = new HashMap<String, WmiCommand>();

    private static void instantiateDependantCommands() {
        // The flag is set only after every package is tried, even ones that failed or were
        // missing, so a failed package is never retried in this session.
        if (!requiredCommandsRegistered) {
            String[] packageNames = new String[] { // Alignment
            WmiDrawingAlignCommand.RESOURCES,
            // Drawing ( primary )
                    "com.tallezo.worksheet.controller.drawing.resources.Drawing",
                    // Drawing Component
                    "com/tallezo/mathdoc/controller/graphics2d/resources/G2D",
                    "com/tallezo/worksheet/controller/graphics2d/resources/G2D",
                    // Edit
                    "com.tallezo.visualmodeling.controller.edit.resources.Edit",
                    // VmContext
                    RESOURCES };

            for (int i = 0; i < packageNames.length; i++) {
                WmiResourcePackage rp = WmiResourcePackage.getResourcePackage(packageNames[i]);

                // A package that cannot be found is skipped silently; only a package that loads
                // but fails to instantiate is logged.
                if (rp != null) {
                    boolean instantiationSuccessful = rp.instantiateClasses(commandMap, true);

                    if (!instantiationSuccessful) {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmContextToolBar.class, "Failed to instatiate classes in package "
                                + packageNames[i]);
                    }
                }
            }

            requiredCommandsRegistered = true;
        }
    }

    /**
     * Access the command associated with the specified key.
     * @param key
     * @return
     */
    protected WmiCommand getCommandProxy(String key) {
        // Commands in the shared map win over the superclass lookup; only keys missing from the
        // map fall through to it.
        WmiCommand result = commandMap.get(key);
        if (result == null) {
            result = super.getCommandProxy(key);
        }
        return result;
    }

    public static HashMap<String, WmiCommand> getCommandProxyMap() {
        return commandMap;
    }

    /**
     * Access a String property based on name. i.e.: .size This will find
     * properties associated with the current toolbar, such as Edit.height
     * @param key
     * @return
     */
    protected String getStringForKey(String key) {
        getResources();
        // With no resources loaded, the caller gets back the raw key itself (for example
        // "Text.dock") instead of null.
        String retVal = name + key;
        if (VmContextToolBar.resources != null) {
            // Once resources exist, a key that is not defined can come back null, which
            // getCommands and getDockIcon both check for.
            retVal = VmContextToolBar.resources.getStringForKey(retVal);
        }
        return retVal;
    }

    /**
     * The resourceLocation is used to set where the VmContext resources can be
     * loaded from.
     * @return
     */
    public String getResourceLocation() {
        return RESOURCES;
    }

    /**
     * Get the display name for the toolbar.
     * @return
     */
    public String getDockName() {
        return getStringForKey(VmContextToolBar.DOCK_NAME_KEY);
    }

    /**
     * Get the icon for the toolbar ( used in the tab )
     * @return
     */
    public Icon getDockIcon() {
        ImageIcon icon = null;
        getResources();
        String iName = name + VmContextToolBar.ICON_NAME_KEY;
        // Without resources the raw key is used as a file name under RESOURCE_DIR, so the image
        // load most likely returns null and no icon is shown.
        String iconName = iName;
        if (VmContextToolBar.resources != null) {
            iconName = VmContextToolBar.resources.getStringForKey(iName);
        }
        if (iconName != null) {
            // found an icon
            Image img = ResourceLoader.getResourceAsImage(VmContextToolBar.RESOURCE_DIR + iconName);
            if (img != null) {
                icon = new ImageIcon(img);
            }
        }
        return icon;
    }

    /**
     * This function modifies the super implementation to force the raw WmiContextToolBar
     * to match the master toolbar size.
     */
    @Override
    public void reshape(int x, int y, int width, int height) {
        // The inner panel is reshaped first so it has the same bounds as the outer toolbar before
        // the superclass lays it out.
        toolBarPnl.reshape(x, y, width, height);
        super.reshape(x, y, width, height);
    }

    /**
     * Get the resources to use to load icons, commands, etc. Lazily
     * constructed.
     * @return
     */
    protected WmiResourcePackage getResources() {
        // The package is cached in a static field, so the location returned by the first caller's
        // getResourceLocation() is used by every toolbar afterwards, even if a subclass overrides
        // it.
        if (VmContextToolBar.resources == null) {
            String packName = getResourceLocation();
            VmContextToolBar.resources = WmiResourcePackage.getResourcePackage(packName);
        }

        return VmContextToolBar.resources;
    }

    /**
     * Get the default group of commands to include in the toolbar.
     */
    protected String[] getCommands() {
        String[] commands = null;
        String s = getStringForKey(VmContextToolBar.COMMANDS_KEY);
        if (s != null) {
            // Command names are split on whitespace; a value such as "Edit.Cut - Edit.Paste" gives
            // three entries, with "-" passed to addButtonTool as an ordinary name. An empty value
            // gives an empty array, not null.
            StringTokenizer st = new StringTokenizer(s);
            commands = new String[st.countTokens()];
            for (int i = 0; i < commands.length; i++) {
                commands[i] = st.nextToken();
            }
        }
        return commands;
    }

    /**
     * Define the design
     */
    @Override
    protected void paintComponent(Graphics g) {
        Color ColorLight = new Color(VmContextToolBar.LIGHT_COLOR);
        Color ColorDark = new Color(VmContextToolBar.DARK_COLOR);

        // draw a gradient box, starting just below the top line
        paintGradient(g, ColorLight, ColorDark, 0, 1, getWidth(), getHeight() + 3);

        // top line
        g.setColor(ColorDark);
        g.drawLine(0, 0, getWidth(), 0);

        // bottom line
        g.setColor(ColorDark.darker());
        g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
    }

    protected void paintGradient(Graphics g, Color c1, Color c2, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;
        // The gradient is anchored at y=0 to y=20 whatever the fill rectangle is, and it is
        // acyclic, so rows below 20 are painted in the solid c2 colour.
        GradientPaint gp = new GradientPaint(0.0f, 0.0f, c1, 0.0f, 20f, c2);
        Paint oldPaint = g2.getPaint();
        g2.setPaint(gp);
        g2.fillRect(x, y, width, height);
        // The earlier paint is restored so the caller's Graphics is left as it was found.
        g2.setPaint(oldPaint);
    }

    /**
     * Override to include layout offset
     */
    @Override
    public Insets getInsets() {
        Insets result;
        if (null != getBorder()) {
            result = getBorder().getBorderInsets(this);
        } else {
            // With no border, a 3-pixel left inset sets the first tool off from the edge.
            result = new Insets(0, 3, 0, 0);
        }
        return result;
    }

    /**
     * Create the tools in the toolbar.
     */
    protected void buildTools() {
        String[] commands = getCommands();
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                addButtonTool(commands[i]);
            }
        }
        // Plugin buttons always come after the resource-defined commands.
        addPluginButtons();
    }

    /**
     * Check for specific MapleSim Plugin tools that are to be added to the toolbar
     * 
     */
    private void addPluginButtons(){
        // check if any of the Context Toolbar plugins have requested buttons on the toolbar
        MapleSimPluginFactory.visitAll(this);
    }
    
    /*
     * MapleSim Plugin visitor method 'visit' - see MapleSimPlugin.accept
     */
    public void visit(MapleSimPlugin plugin) {
        // Plugins look up toolbars by the lowercase name, for example "text" for VmTextToolbar.
        String toolbar = name != null ? name.toLowerCase() : null;
        if( toolbar == null ) return;
        MapleSimToolbarConfiguration config = plugin.getToolbar(toolbar);
        if( config == null ) return;
        List<String> list = config.getContents();
        if( list == null || list.size() <= 0 ) return;
        // A separator is added only when the plugin has at least one entry, but commands the
        // plugin cannot resolve are skipped, so a separator can be left with nothing after it.
        addButtonTool("-");
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            MapleSimCommand command = plugin.getCommand(name);
            if (command != null){
                // Plugin buttons go straight into toolBarPnl rather than through addButtonTool, so
                // they bypass the command proxy lookup.
                toolBarPnl.add(new MapleSimToolbarButton(command));
            }
        }
    }

    /**
     * This should be overriden by subclasses to return an appropriate context
     * choice.
     * @return
     */
    public WmiCompositeToolBar.ToolBarChoice getAssociatedChoice() {
        return null;
    }

    /**
     * The toolbar for editing text.
     */
    public static class VmTextToolbar extends VmContextToolBar {
        
        private static final long serialVersionUID = 4232101067312669710L;

        public VmTextToolbar() {
            super("Text");
        }

        /**
         * Insert the text editing and formatting tools.
         */

        protected void buildTools() {
            // The commands are created here rather than in field initializers, because this method
            // runs from the superclass constructor before those initializers execute; an
            // initializer would reset the command to null afterwards.
            if (_fontFamilyCmd == null) {
                _fontFamilyCmd = new VmFormatFontFamilyCommand();
            }
            if (_fontSizeCmd == null) {
                _fontSizeCmd = new VmFormatFontSizeCommand();
            }

            addButtonTool("Edit.EntryMode.Text");
            addButtonTool("Edit.EntryMode.Math");
            // Two separator calls in a row: a standard separator, then a 4-pixel gap before the
            // combo box.
            addSeparator();
            addSeparator(4);
            _fontFamilyBox = _fontFamilyCmd.createComboBox();
            _fontFamilyBox.setFocusable(true);
            addComboBox(_fontFamilyBox);
            addSeparator(4);
            _fontSizeBox = _fontSizeCmd.createComboBox();
            _fontSizeBox.setFocusable(true);
            addComboBox(_fontSizeBox);
            addSeparator();
            _boldButton = addButtonTool("Format.Character.Bold");
            _italicButton = addButtonTool("Format.Character.Italic");
            _underlineButton = addButtonTool("Format.Character.Underline");
            addSeparator();
            addButtonTool("Format.Paragraph.LeftAlign");
            addButtonTool("Format.Paragraph.Center");
            addButtonTool("Format.Paragraph.RightAlign");
            addSeparator();
            addButtonTool("Format.Character.Color");
            addButtonTool("Format.Character.HighlightColor");

        }

        /**
         * We override to update the font family/size combo boxes.
         */
        public void resyncToView(WmiView view) {
            if (view != null) {
                WmiModel model = view.getModel();

                // The model at the caret takes priority over the view's own model, so formatting
                // controls reflect where the text cursor actually is.
                WmiPositionMarker posMark = view.getDocumentView().getPositionMarker();
                if (posMark != null) {
                    WmiView posView = posMark.getView();
                    if (posView != null && posView.getModel() != null) {
                        model = posView.getModel();
                    }
                }

                boolean showText = false;

                // the font controls are shown only when the model has font attributes
                if (model != null) {
                    WmiMathDocumentModel doc = model.getDocument();
                    // If this thread already holds the write lock, no read lock is taken or
                    // released; otherwise a read lock is tried and, when it cannot be had,
                    // showText stays false.
                    boolean documentLocked = WmiModelLock.ownsWriteLock(doc);
                    if (documentLocked || WmiModelLock.readLock(doc, true)) {
                        try {
                            showText = model.getAttributesForRead() instanceof WmiFontAttributeSet;
                        } catch (WmiNoReadAccessException ex) {
                            WmiErrorLog.log(ex);
                        } finally {
                            if (!documentLocked) {
                                WmiModelLock.readUnlock(doc);
                            }
                        }
                    }
                }
                                
                // The superclass resync runs before the visibility changes below, so those changes
                // are applied after it.
                super.resyncToView(view);
                if (model != null) {
                    if (_fontFamilyCmd != null) {
                        // _fontFamilyBox is non-null whenever _fontFamilyCmd is, because
                        // buildTools sets both.
                        _fontFamilyBox.setVisible(showText);
                        _fontFamilyCmd.updateComboBoxSelection(_fontFamilyBox, model);
                    }
                    if (_fontSizeCmd != null) {
                        _fontSizeBox.setVisible(showText);
                        _fontSizeCmd.updateComboBoxSelection(_fontSizeBox, model);
                    }
                    _boldButton.setVisible(showText);
                    _italicButton.setVisible(showText);
                    _underlineButton.setVisible(showText);
                }
                // Showing or hiding controls changes the layout, so the toolbar is revalidated and
                // repainted.
                revalidate();
                repaint();
            }
        }
        
        private WmiComboBox _fontFamilyBox;
        private WmiComboBox _fontSizeBox;
        private WmiCommand _fontFamilyCmd;
        private WmiCommand _fontSizeCmd;
        private AbstractButton _boldButton;
        private AbstractButton _italicButton;
        private AbstractButton _underlineButton;

    }

    public static class VmDiagramToolbar extends VmContextToolBar {
        private static final long serialVersionUID = -7766548769527650976L;

        public VmDiagramToolbar(VmDocumentView view) {
            super("Diagram", view);
        }
    }

    public static class VmIconToolbar extends VmContextToolBar {
        private static final long serialVersionUID = 8590204966663333141L;

        public VmIconToolbar(VmDocumentView view) {
            super("Icon", view);
        }
    }

    public static class VmParameterToolbar extends VmContextToolBar {
        private static final long serialVersionUID = -3145226120168286760L;

        public VmParameterToolbar(VmDocumentView view) {
            super("Parameter", view);
        }
    }
}
