/*
 * Supplies the contextual menus for diagram models, looked up by model tag, plus menus contributed
 * by plugins that are chosen by what is selected. The first instance starts a low-priority
 * background loader thread. That thread idles for up to LOADER_DELAY, reads a whitespace-separated
 * menu list from resources, builds each menu and maps it to the model tags it names, then visits
 * every plugin to collect top-level plugin menus by context. getMenuForModel blocks until the
 * loader clears loaderThread. buildMenu appends plugin menus for a "diagram", "component" or
 * "connection" context. All menu state is static, and loading runs while holding loaderLock.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.maplesim.plugin.MapleSimMenuConfiguration;
import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.MapleSimPluginMenu;
import com.tallezo.maplesim.plugin.MapleSimPluginVisitor;
import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.components.WmiContextualMenu;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JMenu;

/**
 * Context manager which supplies the contextual menus for visual modeling
 * diagrams, including menus contributed by plugins.
 */
public class VmContextManager extends WmiContextManager
	implements MapleSimPluginVisitor
{
	/**
	 * Resource bundle that holds the menu definitions; the loader reads it through
	 * getContextResources, so a subclass can point the loader at another bundle.
	 */
	public final static String CONTEXT_RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";

	private static boolean WATCH_CONTEXT_MENU_LOAD = false;
	/**
	 * Idle time in milliseconds before loading starts (10 * 1000 = 10000 ms). A menu request cuts
	 * it short, because getMenuForModel calls notifyAll on the same lock.
	 */
	private static long LOADER_DELAY = 10 * 1000;

	/**
	 * Resource key whose value lists the menu names to load, separated by whitespace.
	 */
	public final static String CONTEXT_MENUS = "contextMenus";
	
	/**
	 * Set by the first constructor, so later instances share the static menus instead of starting
	 * another loader.
	 */
	private static boolean initialized = false;
	
	/**
	 * Maps each WmiModelTag to its WmiContextualMenu. If two menus name the same tag, the one
	 * loaded later replaces the earlier one.
	 */
	private static Hashtable tagToMenu = new Hashtable();
	/**
	 * Non-null while loading is in progress; the loader sets it to null when done, and that null
	 * is the completion signal getMenuForModel waits for.
	 */
	private static Thread loaderThread = null;
	private static Object loaderLock = new Object();
	
	/**
	 * Plugin menus keyed by context string, the same strings buildMenu looks up; null until a
	 * plugin contributes a top-level menu with a context.
	 */
	private static Map<String, java.util.List<MapleSimPluginMenu>> _pluginContextMenus = null;

	public VmContextManager()
	{
		if (!initialized) {
			VmContextManager.initialized = true;
			
			synchronized (VmContextManager.loaderLock) {
				VmContextManager.loaderThread = new Thread(new ContextManagerLoader());
				VmContextManager.loaderThread.setName("context manager loader");
				VmContextManager.loaderThread.setPriority(Thread.MIN_PRIORITY);
				VmContextManager.loaderThread.start();
								
				VmContextManager.loaderLock.notifyAll();
			}
		}
	}
	
	protected String getContextResources() {
		return VmContextManager.CONTEXT_RESOURCES;
	}
	
	/**
	 * Obtain a menu based on the supplied model, waiting for the loader
	 * thread to finish building the menus first.
	 */
    protected WmiContextualMenu getMenuForModel(WmiModel model) {
      // Stays null when the model or its tag is null.
      WmiContextualMenu menu = null;

      if (model != null) {
	  WmiModelTag tag = model.getTag();
	  if (tag != null) {
	      //wait for the map to be created...
	      synchronized (loaderLock) {
		  try {
		      // Each pass wakes the loader, ending its startup delay, then waits 50 ms, releasing
		      // the lock so the loader can run. An interrupt ends the wait early, and the lookup
		      // below may then find no menu yet.
		      while (loaderThread != null) {
			  loaderLock.notifyAll();
			  loaderLock.wait(50);
		      }
          } catch (InterruptedException ignored) {
          }
      }
      menu = getContextualMenu(tag);
	  }
      }
            
      return menu;
	}
	
    /**
     * Plain map lookup without waiting; returns null for a tag no loaded menu names.
     */
    WmiContextualMenu getContextualMenu(WmiModelTag tag) {
    
    	return (WmiContextualMenu)tagToMenu.get(tag);
    }
    
    /**
     * Add menu elements which are used for all context menus
     */
    protected void addCommonMenuElements(JMenu menu, boolean userMenu) 
    {
       	if (menu != null) {
    		
    		if (menu.getItemCount() > 0) {
    			// Add separator if there are menu items
    			menu.insertSeparator(0);
    		}
    		
    		// Add the common commands, in reverse order
    		insertCommonCommand(menu, "Edit.Paste");
    		// Each command is inserted at index 0, so the finished menu reads Cut, Copy, Paste,
    		// separator, then the original items.
    		insertCommonCommand(menu, "Edit.Copy");
    		insertCommonCommand(menu, "Edit.Cut");
    	}
    	
    }
    
    /**
     * A command VmMenu cannot find is logged as an error and left out; the rest of the menu is
     * still built.
     */
    private void insertCommonCommand(JMenu menu, String name) {
    	
    	WmiCommand command = VmMenu.getCommand(name);
    	if (command != null) {
    		command.createMenuItem(menu, 0);    		
    	} else {
    		
    		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmContextManager.class, "Unable to find " + name);
    	}
    	
    	
    }
    
    protected boolean buildMenu() {
    	
    	// The superclass builds the base menu first; plugin items are then appended after its
    	// items.
    	boolean result = super.buildMenu();
    	
		// If we have a selection then add any menu plugins
    	// that use that selection
    	if (contextView instanceof VmDiagramView) {
    	
    		WmiMathDocumentView documentView = contextView.getDocumentView();
    		if (documentView != null) {
    			
		    		// Stays "diagram" unless exactly one view is selected and it is an icon or a
		    		// connection.
		    		String activateOn = "diagram";
		    		
		    		WmiSelection selection = documentView.getSelection();
		    		
		    		if (selection instanceof WmiDrawingSelection) {
		    			
		    			WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
		    			
		    			// Only allow for a single selection to activate plugins
		    			if (drawingSelection.getViewCount() == 1) {
		    				
		    				G2DView firstSelectedView = drawingSelection.getFirstSelectedView();
		    				if (firstSelectedView instanceof VmIconView) {
		    					activateOn = "component";
		    				} else if (firstSelectedView instanceof VmConnectionView) {
		    					activateOn = "connection";
		    				}
		    				
		    			}
			    		
		    		}
		    		
		    		// Skipped when there is no active menu or no plugin has registered any context
		    		// menu.
		    		if (activeContextualMenu != null && _pluginContextMenus != null) {
		    			
		    			java.util.List<MapleSimPluginMenu> plugins = _pluginContextMenus.get(activateOn);
		    			if (plugins != null) {
		    				for (MapleSimPluginMenu nextPlugin : plugins) {
		    								    				
		    					activeContextualMenu.add(nextPlugin);
		    				}
		    				
		    				
		    			}
		    			
		    			
		    		}
    		}
    	}
    	
    	return result;
    }
    
    private class ContextManagerLoader implements Runnable {
    	public void run() {
    		try {
	    		// Startup delay: waits up to LOADER_DELAY, or less if a menu request notifies the
	    		// lock.
	    		synchronized(loaderLock) {
	        		loaderLock.notifyAll();
	    			loaderLock.wait(LOADER_DELAY);
	    		}
    		} catch (InterruptedException ie) {}

    		
    		// The whole build runs under the lock, so getMenuForModel's wait loop cannot get past
    		// it until loaderThread is cleared below.
    		synchronized(loaderLock) {
	    		final WmiResourcePackage resources = WmiResourcePackage.getResourcePackage(VmContextManager.this.getContextResources());
	    		
	    		final String menuList = resources.getStringForKey(VmContextManager.CONTEXT_MENUS);
	    		if (menuList != null) {
	    			// StringTokenizer splits on spaces, tabs and line breaks, so a value of "a b"
	    			// yields the two menus "a" and "b".
	    			final StringTokenizer tokenizer = new StringTokenizer(menuList);
	    			while (tokenizer.hasMoreTokens()) {
	    				final String menuName = tokenizer.nextToken();
	    				if (menuName.trim().length() > 0) {
	    					
	    					// This will load the menu, so the resource file contains all of the 
	    					// menu items as children.
	    					WmiContextualMenu menu = new WmiContextualMenu(menuName, VmContextManager.this.getContextResources());
	    					
	    					// The menu's tag string is comma-separated: "A,B" maps both tags to
	    					// this one menu, and names for which getTag returns null are skipped.
	    					String contexts = menu.getModelTagString();
	    					if (contexts != null) {
	    						
	    						String[] tagNames = contexts.split(",");
	    						for (int i = 0; i < tagNames.length; i++) {
	    							WmiModelTag tag = WmiModelTag.getTag(tagNames[i]);
	    							if (tag != null) {
	    								tagToMenu.put(tag, menu);
	    							}
	    						}
	    					}
	    						
	    						
	    				}
	    			}
	    		}
	    		
	    		// Now add the plugin menues
	    		MapleSimPluginFactory.visitAll(VmContextManager.this);
	    		// Clearing the thread reference and notifying releases every caller blocked in
	    		// getMenuForModel.
	    		loaderThread = null;
	    		loaderLock.notifyAll();
    		}
    	}
    }
    
	/**
	 * Called for each plugin by MapleSimPluginFactory.visitAll. It keeps only menus with no parent
	 * and a non-null context, appending them per context in visit order and creating the map and
	 * lists on first use.
	 */
	public void visit(final MapleSimPlugin plugin) {
		
		for (String menuName : plugin.getMenus()) {
			
			MapleSimMenuConfiguration config = plugin.getMenu(menuName);
			
			String context = config.getContext();
			if (config.getParent() == null && context != null) {
				
			    MapleSimPluginMenu newMenu = MapleSimPluginMenu.createMenu(plugin, config);
			    
			    if (VmContextManager._pluginContextMenus == null) {
			    	VmContextManager._pluginContextMenus = new HashMap<String, java.util.List<MapleSimPluginMenu>>();
			    }
			    
			    java.util.List<MapleSimPluginMenu> menus = VmContextManager._pluginContextMenus.get(context);
			    if (menus == null) {
			    	
			    	menus = new ArrayList<MapleSimPluginMenu>();
			    	VmContextManager._pluginContextMenus.put(context, menus);
			    }
			    menus.add(newMenu);
			}
		}
	}
}
