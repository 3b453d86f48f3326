/*
 * Builds a Swing popup menu for a dock-panel palette from a resource package. The constructor
 * stores the resource key, resource path and dock panel, then buildMenu reads a
 * whitespace-separated list of item keys stored under "<resourceKey>.menu". For each key it looks
 * up a label and tooltip and attaches an action listener, chosen by the key, that acts on the dock
 * panel. The resource package is loaded on first lookup and then cached. For the user palette
 * button popup, a submenu lists the configured user libraries sorted by key, and appends the
 * clicked button's submodel to the chosen library.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.controller.file.VmCreateLibrary;
import com.tallezo.visualmodeling.controller.palettes.VmAddToFavoritesActionListener;
import com.tallezo.visualmodeling.controller.palettes.VmAttachFile;
import com.tallezo.visualmodeling.controller.palettes.VmCompareParameterSetToCurrent;
import com.tallezo.visualmodeling.controller.palettes.VmCompareParameterSets;
import com.tallezo.visualmodeling.controller.palettes.VmCreateAttachmentFromTemplate;
import com.tallezo.visualmodeling.controller.palettes.VmDeleteAttachment;
import com.tallezo.visualmodeling.controller.palettes.VmDeleteComponent;
import com.tallezo.visualmodeling.controller.palettes.VmDeleteParameterSet;
import com.tallezo.visualmodeling.controller.palettes.VmDeleteProbe;
import com.tallezo.visualmodeling.controller.palettes.VmDeleteResult;
import com.tallezo.visualmodeling.controller.palettes.VmDisableProbe;
import com.tallezo.visualmodeling.controller.palettes.VmDuplicateSubsystem;
import com.tallezo.visualmodeling.controller.palettes.VmEditClass;
import com.tallezo.visualmodeling.controller.palettes.VmExportResult;
import com.tallezo.visualmodeling.controller.palettes.VmExtractResultParameterSet;
import com.tallezo.visualmodeling.controller.palettes.VmHelpOnContextActionListener;
import com.tallezo.visualmodeling.controller.palettes.VmOpenModelActionListener;
import com.tallezo.visualmodeling.controller.palettes.VmRemoveFromFavoritesActionListener;
import com.tallezo.visualmodeling.controller.palettes.VmRemoveSubsystem;
import com.tallezo.visualmodeling.controller.palettes.VmRemoveUserLibSubsystem;
import com.tallezo.visualmodeling.controller.palettes.VmRenameAttachment;
import com.tallezo.visualmodeling.controller.palettes.VmRenameComponent;
import com.tallezo.visualmodeling.controller.palettes.VmRenameParameterSet;
import com.tallezo.visualmodeling.controller.palettes.VmRenameProbe;
import com.tallezo.visualmodeling.controller.palettes.VmRenameResult;
import com.tallezo.visualmodeling.controller.palettes.VmRenameSubsystem;
import com.tallezo.visualmodeling.controller.palettes.VmRenameUserLibSubsystem;
import com.tallezo.visualmodeling.controller.palettes.VmReverseProbe;
import com.tallezo.visualmodeling.controller.palettes.VmSaveAttachmentAs;
import com.tallezo.visualmodeling.controller.palettes.VmStoreCurrentParameterSet;
import com.tallezo.visualmodeling.controller.palettes.VmUseParameterSet;
import com.tallezo.visualmodeling.controller.palettes.VmViewAttachment;
import com.tallezo.visualmodeling.controller.palettes.VmViewExtendedResult;
import com.tallezo.visualmodeling.controller.palettes.VmViewResult;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class VmPalettePopupMenu extends JPopupMenu {

    private static final long serialVersionUID = 6520774990043923676L;

    /**
     * Stays null until getMenuResourceBundle first loads the package from _resourcePath; every
     * lookup afterwards reuses the same instance.
     */
    private WmiResourcePackage menuResourceBundle = null;
    public static final String LIST_DELIMITER = " ";
    /**
     * Joins the parts of a resource key, so resource key "P" and item "Rename" give the label key
     * "P.Rename.menuitem".
     */
    public static final String ITEM_DELIMITER = ".";
    /**
     * A token equal to "-" in the item list becomes a menu separator instead of an item.
     */
    public static final String SEPARATOR_TOKEN = "-";
	/**
	 * Set once by the static block below to a platform name plus the display locale, for example
	 * "Win_en_US".
	 */
	protected static String MENU_BUILDER_SUFFIX;

    private final String _resourceKey;
    private final String _resourcePath;
    private final VmDockPanel _dockPanel;
    
    static {
        // Mac is tested before Unix, so the Mac suffix wins if both checks would hold; anything
        // that is neither gets "Win".
        if (RuntimePlatform.isMac()) {
            MENU_BUILDER_SUFFIX = "Mac";
        } else if (RuntimePlatform.isUnix()) {
            MENU_BUILDER_SUFFIX = "Unix";
        } else {
            MENU_BUILDER_SUFFIX = "Win";
        }
        
        // attach a language suffix
        final Locale displayLocale = RuntimeLocale.getDisplayLocale();
        // Appends the locale, so a Mac running with locale fr_FR ends up with "Mac_fr_FR".
        MENU_BUILDER_SUFFIX += "_" + displayLocale.toString();
    }
    
    
    /**
     * The fields must be assigned before buildMenu runs, because buildMenu and the resource
     * lookups read them.
     */
    public VmPalettePopupMenu(VmDockPanel dockPanel, String resourceKey, String resourcePath) {
        _resourceKey = resourceKey;
        _resourcePath = resourcePath;
        _dockPanel = dockPanel;
        buildMenu();
    }


    /**
     * If "<resourceKey>.menu" has no value, the menu is left empty and the user-library submenu is
     * not added either. Each listed key other than "-" needs a ".menuitem" label.
     */
    protected void buildMenu() {
        // first, enumerate the menu items for the particular menu we are building
        String itemList = this.getMenuResourceBundle().getStringForKey(_resourceKey + ITEM_DELIMITER + "menu");

        if (itemList != null) {

            // The default StringTokenizer delimiters are whitespace, so runs of spaces or line
            // breaks in the list never produce empty keys.
            StringTokenizer tokenizer = new StringTokenizer(itemList);
            // each token represents the key for a particular menu item in the resource bundle
            while (tokenizer.hasMoreTokens()) {
                // grab the next key and build our menu item
                String currentItemKey = tokenizer.nextToken();

                // Add separator if required.
                if (currentItemKey.equals(SEPARATOR_TOKEN)) {
                    // The continue skips the label and tooltip lookups, which a separator token
                    // has no entries for.
                    this.addSeparator();
                    continue;
                }
                // the label has the mnemonic in it that we will need to process as well
                String label = getLocalisedLabel(currentItemKey);
                // The placeholder is only applied when a tilde was found, as the check below
                // guards setMnemonic.
                char mnemonic = '\0';
                // Only the first tilde picks the mnemonic, and a character must follow it:
                // "Re~name" gives mnemonic 'n' and label "Rename".
                int tildePosition = label.indexOf("~");
                if (tildePosition >= 0) {
                    mnemonic = label.charAt(tildePosition + 1);
                    // The tilde is not a regex metacharacter, so every tilde is removed: "A~b~c"
                    // becomes "Abc" with mnemonic 'b'.
                    label = label.replaceAll("~", "");  // strip out the tilde
                }

                // create, initialize and add the JMenuItem
                JMenuItem item = new JMenuItem(label);
                // Mnemonics are applied on every platform except Mac, even when the label marks
                // one.
                if (!RuntimePlatform.isMac()) {
                	if (tildePosition >= 0) {
                		item.setMnemonic(mnemonic);
                	}
                }
                // The tooltip is optional; a key with no ".tooltip" entry gets no tooltip.
                String toolTip = getLocalisedTooltip(currentItemKey);
                if (toolTip != null) {
                	item.setToolTipText(toolTip);
                }

                // hook up the tree menu listeners
                if (currentItemKey.equals("OpenModel")) {
                    if (VisualModeler.LIBRARY_EDIT_MODE) {
                        item.addActionListener(new VmOpenModelActionListener(_dockPanel));
                    } else {
                        // Outside library edit mode the OpenModel entry is dropped; the null item
                        // is skipped by the check before add.
                        item = null;
                    }
                } else if (currentItemKey.equals("AddToFavorites")) {
                    item.addActionListener(new VmAddToFavoritesActionListener(_dockPanel));
                    item.setEnabled(true);
                } else if (currentItemKey.equals("RemoveFromFavorites")) {
                    item.addActionListener(new VmRemoveFromFavoritesActionListener(_dockPanel));
                } else if (currentItemKey.equals("HelpOnContext")) {
                    item.addActionListener(new VmHelpOnContextActionListener(_dockPanel));
                } else if (currentItemKey.equals("Rename")) {
                    item.addActionListener(new VmRenameSubsystem(_dockPanel));
                } else if (currentItemKey.equals("Duplicate")) {
                    item.addActionListener(new VmDuplicateSubsystem(_dockPanel));
                } else if (currentItemKey.equals("Remove")) {
                    item.addActionListener(new VmRemoveSubsystem(_dockPanel));
                } else if (currentItemKey.equals("PaletteRename")) {
                    item.addActionListener(new VmRenameUserLibSubsystem(_dockPanel));
                } else if (currentItemKey.equals("PaletteRemove")) {
                    item.addActionListener(new VmRemoveUserLibSubsystem(_dockPanel));
                } else if (currentItemKey.equals("RenameComponent")) {
                    item.addActionListener(new VmRenameComponent(_dockPanel));
                } else if (currentItemKey.equals("DeleteComponent")) {
                    item.addActionListener(new VmDeleteComponent(_dockPanel));
                } else if (currentItemKey.equals("ViewResult")) {
                    item.addActionListener(new VmViewResult(_dockPanel));
                } else if (currentItemKey.equals("ViewExtendedResult")) {
                    item.addActionListener(new VmViewExtendedResult(_dockPanel));
                } else if (currentItemKey.equals("DeleteResult")) {
                    item.addActionListener(new VmDeleteResult(_dockPanel));
                } else if (currentItemKey.equals("RenameResult")) {
                    item.addActionListener(new VmRenameResult(_dockPanel));
                } else if (currentItemKey.equals("ExportResult")) {
                    item.addActionListener(new VmExportResult(_dockPanel));
                } else if (currentItemKey.equals("ExtractParameters")) {
                    item.addActionListener(new VmExtractResultParameterSet(_dockPanel));
                } else if (currentItemKey.equals("DisableProbe")) {
                    item.addActionListener(new VmDisableProbe(_dockPanel));
                } else if (currentItemKey.equals("DeleteProbe")) {
                    item.addActionListener(new VmDeleteProbe(_dockPanel));
                } else if (currentItemKey.equals("RenameProbe")) {
                    item.addActionListener(new VmRenameProbe(_dockPanel));
                } else if (currentItemKey.equals("ReverseProbe")) {
                    item.addActionListener(new VmReverseProbe(_dockPanel));
                } else if (currentItemKey.equals("EditClass")) {
                    item.addActionListener(new VmEditClass(_dockPanel));
                } else if (currentItemKey.equals("ViewAttachment")) {
                    // ViewAttachment and ViewAttachmentWith share one listener class, with the
                    // boolean flag telling them apart.
                    item.addActionListener(new VmViewAttachment(_dockPanel, false));
                } else if (currentItemKey.equals("ViewAttachmentWith")) {
                    item.addActionListener(new VmViewAttachment(_dockPanel, true));
                } else if (currentItemKey.equals("DeleteAttachment")) {
                    item.addActionListener(new VmDeleteAttachment(_dockPanel));
                } else if (currentItemKey.equals("RenameAttachment")) {
                    item.addActionListener(new VmRenameAttachment(_dockPanel));
                } else if (currentItemKey.equals("SaveAttachmentAs")) {
                    item.addActionListener(new VmSaveAttachmentAs(_dockPanel));
                } else if (currentItemKey.equals("CreateAttachmentFromTemplate")) {
                    item.addActionListener(new VmCreateAttachmentFromTemplate(_dockPanel));
                } else if (currentItemKey.equals("AttachFile")) {
                    item.addActionListener(new VmAttachFile(_dockPanel));
                } else if (currentItemKey.equals("StoreCurrentParameterSet")) {
                	item.addActionListener(new VmStoreCurrentParameterSet(_dockPanel));
                } else if (currentItemKey.equals("DeleteParameterSet")) {
                	item.addActionListener(new VmDeleteParameterSet(_dockPanel));
                } else if (currentItemKey.equals("RenameParameterSet")) {
                	item.addActionListener(new VmRenameParameterSet(_dockPanel));
                } else if (currentItemKey.equals("UseParameterSet")) {
                	item.addActionListener(new VmUseParameterSet(_dockPanel));
                } else if (currentItemKey.equals("CompareParameterSetToCurrent")) {
                	item.addActionListener(new VmCompareParameterSetToCurrent(_dockPanel));
                } else if (currentItemKey.equals("CompareParameterSets")) {
                	item.addActionListener(new VmCompareParameterSets(_dockPanel));
                }
                if (item != null) {
                    this.add(item);
                }
            }
            
            // For the Append To Library entry in the palette, we need
            // to add in submenus
            if (_resourceKey.equals("User-Palette-Button-Popup")) {
                // This label key is not prefixed with _resourceKey, so it is shared by every menu
                // that uses this resource package.
                String addToLibrary = getMenuResourceBundle().getStringForKey("Add_To_Library"); 
                JMenu submenu = new JMenu(addToLibrary);
                // The listener captures the menu here because inside the anonymous class "this"
                // would refer to the listener.
                final VmPalettePopupMenu popupMenu = this;
                boolean submenuFound = false;
                
                // Retrieve the library names from the properties file
                Iterator iter = VmProperties.getOptions("user library");
                List keys = new ArrayList();
                if (iter != null) {
                    while (iter.hasNext()) {
                        keys.add(iter.next());
                    }
                    
                    // The keys are sorted so the submenu order does not depend on the iteration
                    // order of the options. Every option must be a String, or the array store
                    // fails.
                    String keyArray[] = (String[])keys.toArray(new String[keys.size()]);
                    Arrays.sort(keyArray);
                    
                    // For each entry in the Paths section, we add an item to the
                    // menu.  The action of the item is to append the library
                    // of the user palette button to the end of the particular
                    // library referenced by the path.
                    for (final String libraryKey : keyArray) {
                        // The item shows the library's path, while the click handler looks the
                        // library up by its key.
                        final String libraryPath = VmProperties.getProperty("user library", libraryKey);
                        JMenuItem item = new JMenuItem(libraryPath);
                        item.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent actionEvent) {
                                // The invoker is read when the item is clicked, not when the menu
                                // is built; if the popup was not opened from a VmButton, the click
                                // does nothing.
                                if (popupMenu.getInvoker() instanceof VmButton) {
                                    VmButton button = (VmButton)popupMenu.getInvoker();
                                    VmModelicaLibrary library = VmModelicaLibrary.getLibrary(libraryKey);
                                    VmCreateLibrary.append(libraryPath, library, button.getSubmodel());
                                }
                            }
                        });
                        submenu.add(item);
                        submenuFound = true;
                    }
                }
                
                // The submenu is always added, even with no entries; setEnabled below greys it out
                // when it is empty.
                this.add(submenu);
                // Only enable the menu if there are libraries to append.
                submenu.setEnabled(submenuFound);
            }
            
        }
    }


    /**
     * The label key has the form "<resourceKey>.<item>.menuitem", for example "P.Rename.menuitem".
     */
    protected String getLocalisedLabel(String key) {
        return getMenuResourceBundle().getStringForKey(_resourceKey + ITEM_DELIMITER + key + ITEM_DELIMITER + "menuitem");
    }


    /**
     * Same key scheme as the label, ending in ".tooltip"; the caller treats a null result as no
     * tooltip.
     */
    protected String getLocalisedTooltip(String key) {
        return getMenuResourceBundle().getStringForKey(_resourceKey + ITEM_DELIMITER + key + ITEM_DELIMITER + "tooltip");
    }


    /**
     * The package is loaded lazily. The first call normally comes from buildMenu during
     * construction, after _resourcePath has been set.
     */
    protected WmiResourcePackage getMenuResourceBundle() {
        if (this.menuResourceBundle == null) {
            this.menuResourceBundle = WmiResourcePackage.getResourcePackage(_resourcePath);
        }

        return this.menuResourceBundle;
    }

}
