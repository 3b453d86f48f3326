/*
 * Specialises the database worksheet frame window into a help window by overriding the hooks its
 * superclass calls. These hooks supply the menu bar, resource path, title and icon keys, search
 * MRU naming, navigator tabs and content layout. Both constructors call the superclass with the
 * flag true and then initialise history. The nested toolbar manager chooses a toolbar item list by
 * platform. The nested menu bar assembles the File, Edit, View and History menus, reading menu
 * item keys from a separate override bundle. The File and View menus register their commands once
 * per class, using static flags, before the first menu is built.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.worksheet.components.WmiWorksheetToolBarFactory;
import com.tallezo.worksheet.components.WmiWorksheetWindow;
import com.tallezo.worksheet.databaseworksheet.WmiDatabaseWorksheetFrameWindow;
import com.tallezo.worksheet.databaseworksheet.WmiDatabaseWorksheetView;
import com.tallezo.worksheet.help.WmiHelpNavigatorTab;
import com.tallezo.worksheet.help.WmiHelpToolBarManager;
import com.tallezo.worksheet.help.WmiHelpWindow;
import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.help.menu.WmiWorksheetHelpFileClose;
import com.tallezo.worksheet.help.menu.WmiWorksheetHelpHistoryMenu;
import com.tallezo.worksheet.help.menu.WmiWorksheetHelpViewBack;
import com.tallezo.worksheet.help.menu.WmiWorksheetHelpViewForward;
import com.tallezo.worksheet.help.menu.WmiWorksheetHelpWindowCommand;
import com.tallezo.worksheet.help.menu.WmiWorksheetHelpZoomCommand;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * A help window.  Provides the view area, the toolbar, and the
 * navigators.
 * 
 * Simplified to omit specific worksheet panes.
 */
public class  VmHelpWindow
extends WmiDatabaseWorksheetFrameWindow 
implements WmiHelpWindow 
{
	private static final long serialVersionUID = -1643526527340884013L;    
	
    public static final String HELPWIN_RESOURCE_PATH = "com.tallezo.visualmodeling.controller.help.resources.HelpWin";
    private static final String TITLE_KEY = "HELPWIN_title";
    public static final String HELP_WINDOW_ICON = "HELP_icon";
    private static final String SEARCH_MRU_BASE = "MapleSimHelpSearch";
    
    /**
     * Null until getResourceBundle is first called; after that the same package is returned on
     * every call.
     */
    private static WmiResourcePackage resourcePackage = null;
    public static WmiResourcePackage getResourceBundle() {
    	if(resourcePackage == null){
    		resourcePackage = WmiResourcePackage.getResourcePackage(HELPWIN_RESOURCE_PATH);
    	}
    	return resourcePackage;
    }

    /**
     * Construct a new help window, using the specified help database. This allows
     * a non-default (alternate or custom) help database to be used with this window.
     * @param bounds
     * @param currentView
     * @param helpDatabase
     */
    public VmHelpWindow(final Rectangle bounds, WmiDatabaseWorksheetView currentView, WmiHelpDatabase helpDatabase)
    {
        // initializeHistory runs only after the superclass constructor has built the window. This
        // window uses the given helpDatabase instead of the default one.
        super(bounds, currentView, helpDatabase, true);
 
        initializeHistory();
    }

    /**
     * Construct a context help window, using the default help database. 
     * @param bounds
     * @param currentView
     */
    public VmHelpWindow(final Rectangle bounds, WmiDatabaseWorksheetView currentView)
    {
        super(bounds, currentView, true);
 
        initializeHistory();
    }
    
    /**
     * Always true, so code that checks this flag treats the frame as a help window.
     */
    public boolean isHelpWindow(){
    	return true;
    }
    
    
    /**
     * Each call builds a new menu bar bound to this window, which is handed on to the History
     * menu.
     */
    protected JMenuBar getDatabaseWindowMenuBar()
    {
        return new VmHelpMenuBar(this);
    }

    protected String getResourcesPath()
    {
        return HELPWIN_RESOURCE_PATH;
    }

    protected String getTitleKey()
    {
        return TITLE_KEY;
    }

    protected String getIconKey()
    {
        return HELP_WINDOW_ICON;
    }

    /**
     * MRU entries for help searches go into the "Help" group under the SEARCH_MRU_BASE prefix
     * returned by getMRUPrefix.
     */
    public String getMRUGroup()
    {
        return "Help";
    }

    public String getMRUPrefix()
    {
        return SEARCH_MRU_BASE;
    }

    /**
     * Supplies the help window's single toolbar instead of the worksheet toolbars.
     */
    static public class VmHelpToolBarManger
    extends WmiHelpToolBarManager
    {
        public final static String[] HELP_TOOLBAR_ITEMS = 
        {        
            "File.Print",
            "File.Print Preview",
            "-",
            "MathDoc.Edit.Copy",
            "-",
            "HelpView.Back",
            "HelpView.Forward",
            "ToolBar.Parent"
        };

        /**
         * Identical to HELP_TOOLBAR_ITEMS except that "File.Print Preview" is left out.
         */
        public final static String[] HELP_TOOLBAR_ITEMS_MAC = 
        {        
            "File.Print",
            "-",
            "MathDoc.Edit.Copy",
            "-",
            "HelpView.Back",
            "HelpView.Forward",
            "ToolBar.Parent"
        };


        public VmHelpToolBarManger(WmiWorksheetWindow currentWindow, JPanel toolbarContainer)
        {
            super(currentWindow, toolbarContainer);
        }

        /**
         * Only commonToolBar is assigned here. currentView and contextPanel are inherited, so they
         * must already be set when the superclass calls this.
         */
        protected void createWorksheetToolBars()
        {
            //create main component toolbar
            commonToolBar = WmiWorksheetToolBarFactory.createToolBar(RuntimePlatform.isMac() ? HELP_TOOLBAR_ITEMS_MAC : HELP_TOOLBAR_ITEMS, 
                1, currentView, contextPanel.getTopLevelAncestor());
        }
    }

    /**
     * The help menu bar, holding the File, Edit, View and History menus.
     */
    static public class VmHelpMenuBar
    extends JMenuBar
    {
        private static final long serialVersionUID = 1617205730345712219L;

        /**
         * The menus appear left to right in the order they are added. helpWindow is used only by
         * the History menu.
         */
        public VmHelpMenuBar(WmiHelpWindow helpWindow)
        {

            this.add(new VmHelpFileMenu());
            this.add(new VmHelpEditMenu());
            this.add(new VmHelpViewMenu());
            this.add(new com.tallezo.worksheet.help.menu.WmiWorksheetHelpHistoryMenu(helpWindow));


        }

        static private class VmHelpMenu
        extends WmiMenu
        {   
            private static final long serialVersionUID = -2556134444714212060L;
            private static WmiResourcePackage menuOverrideResourceBundle = null;

            /**
             * In this constructor, we call the super class with the 
             * resource path of the help window commands, since we want
             * to use those resources to access the menus.
             * @param name
             */
            protected VmHelpMenu(String name)
            {
                // Command lookups use the help window command resources, while getMenuElementKeys
                // takes the list of items from a separate override bundle.
                super(name, WmiWorksheetHelpWindowCommand.getResourcePathName());   
            }

            public String getMenuElementKeys(String menuName)
            {  
                // For the "HelpFile" menu, the items come from the key "HelpFile.menu" in the
                // override bundle.
                return getMenuOverrideBundle().getStringForKey(menuName + ".menu"); 
            }

            protected WmiResourcePackage getMenuOverrideBundle()
            {
                // The field is static in the base class, so the File, Edit and View menus all
                // share one bundle, loaded the first time any of them asks for it.
                if (VmHelpMenu.menuOverrideResourceBundle == null)
                {
                    VmHelpMenu.menuOverrideResourceBundle = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.help.resources.Help");      
                }

                return VmHelpMenu.menuOverrideResourceBundle;
            }
        }

        static private class VmHelpEditMenu
        extends VmHelpMenu
        {
            private static final long serialVersionUID = -7987201193223727752L;

            protected VmHelpEditMenu()
            {
                super("HelpEdit");
                // buildMenu runs after super, so the name and resource path are already set when
                // item keys are looked up.
                this.buildMenu();
            }
        }

        static private class VmHelpFileMenu
        extends VmHelpMenu
        {
            /**
             * Static, so the File menu's commands are registered only once, however many help
             * windows create menus.
             */
            private static boolean commandsInitialized = false;
            private static final long serialVersionUID = -7987201193223727752L;

            protected VmHelpFileMenu()
            {
                super("HelpFile");

                // Registration comes before buildMenu so that the commands exist when the menu
                // items are built. The objects are not kept; constructing them is what registers
                // them.
                if (!VmHelpFileMenu.commandsInitialized)
                {
                    // Register any specific commands for the Help File menu here
                    new WmiWorksheetHelpFileClose();
                    VmHelpFileMenu.commandsInitialized = true;  
                }

                this.buildMenu();
            }
        }

        static private class VmHelpViewMenu
        extends VmHelpMenu
        {
            private static boolean commandsInitialized = false;
            private static final long serialVersionUID = 3301147914653078684L;

            /**
             * Private, but still reachable from VmHelpMenuBar because it is a nested class.
             */
            private VmHelpViewMenu()
            {
                super("HelpView");

                if (!VmHelpViewMenu.commandsInitialized)
                {
                    // Register any specific commands for the Help View menu here
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom50();
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom75();
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom100();
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom125();
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom150();
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom200();
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom300();
                    new WmiWorksheetHelpZoomCommand.WmiHelpZoom400();
                    new WmiWorksheetHelpViewForward();
                    new WmiWorksheetHelpViewBack();
                    VmHelpViewMenu.commandsInitialized = true;  

                }

                this.buildMenu();
            }
        }
    }

    /**
     * Exactly one navigator tab, backed by the help database held in the inherited m_helpDb.
     */
    protected void initializeNavigators()
    {
        m_navigators = new WmiHelpNavigatorTab [] { 
                new VmHelpNavigator(this, m_helpDb)};

    }

    /**
     * The toolbar panel, in the NORTH region, is the only component added here. toolbarMgr is
     * created after the panel is added to the content pane.
     */
    protected void createContents(Rectangle bounds)
    {
        JComponent contentPane = (JComponent) this.getContentPane();
        // we need to lay out our contents ourselves.
        contentPane.setLayout(new BorderLayout());

        // ToolBar on top
        this.toolPanel = new JPanel();
        // The panel must be in the content pane before the toolbar manager is created, because the
        // manager fills it.
        contentPane.add(this.toolPanel, BorderLayout.NORTH);

        // Rectangle stores its values as ints, so casting the double getters back to int loses
        // nothing. For example, x = 10 gives 10.0 and then 10 again.
        this.toolbarMgr = new VmHelpToolBarManger(this, this.toolPanel);

        // finally, compute our bounds using any passed in parameters
        this.setBounds((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
    }
}
