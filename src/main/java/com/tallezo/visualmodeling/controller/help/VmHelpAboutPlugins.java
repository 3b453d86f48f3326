/*
 * Help menu command that shows an about panel for each loaded plugin and stays hidden when none
 * are loaded. The command and its dialog both act as plugin visitors. createMenuItem visits all
 * plugins, and any visit sets the shared _enabled flag, which then drives both the menu item's
 * visibility and isEnabled. The dialog visits the plugins again while building its content, adding
 * each plugin's about panel to the viewport of a fixed-size scroll pane.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.MapleSimPluginVisitor;
import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VmFrameWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * This is the command for invoking the About dialog for plugins, if there are any.
 */
public class VmHelpAboutPlugins extends VmHelpCommand implements MapleSimPluginVisitor {
    private static final long serialVersionUID = -7107276596382015221L;

    private static final String COMMAND_NAME = "Help.Plugins";
    /**
     * Static, and only ever set to true by visit, so isEnabled reports false until createMenuItem
     * has run on some instance and found a plugin.
     */
    private static boolean _enabled = false;
    
    private static class VmPluginsDialog extends WmiDialog implements MapleSimPluginVisitor {
        /**
         * Assigned in addComponents before the plugins are visited; visit relies on it being
         * non-null.
         */
        private JViewport _viewPort = null;
        
        public VmPluginsDialog(Frame parent) {
            // On Mac the dialog is created without a parent frame.
            super(RuntimePlatform.isMac() ? null : parent);
            setTitle("PLUGINS_Title");
            layoutDialog();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.mathdoc.dialog.WmiDialog#addComponents()
         */
        protected void addComponents() {
            Container parent = getContentPane();

            parent.setLayout(new BorderLayout());
            
            // Scrolls vertically only; the horizontal scrollbar is never shown, so the about
            // panels must fit the 300-pixel width.
            JScrollPane pluginDescScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            pluginDescScrollPane.setOpaque(true);
            pluginDescScrollPane.setBackground(Color.WHITE);
            _viewPort = pluginDescScrollPane.getViewport();

            // Calls visit for each plugin, which needs _viewPort assigned just above.
            MapleSimPluginFactory.visitAll(this);
            
            // Minimum, maximum and preferred sizes are all 300 by 100, so the layout can neither
            // grow nor shrink the plugin area.
            pluginDescScrollPane.setMinimumSize(new Dimension(300, 100));
            pluginDescScrollPane.setMaximumSize(new Dimension(300, 100));
            pluginDescScrollPane.setPreferredSize(new Dimension(300, 100));

            parent.add(pluginDescScrollPane, BorderLayout.CENTER);

            WmiDialogButton okButton = createOKButton();
            JPanel okPanel = new JPanel();
            okPanel.setLayout(new FlowLayout());
            okPanel.add(okButton);
            
            parent.add(okPanel, BorderLayout.SOUTH);
        }
        
        protected String getResourcePath() {
            return VmHelpCommand.RESOURCES;
        }

        /* (non-Javadoc)
		 * @see com.tallezo.maplesim.plugin.MapleSimPluginVisitor#visit(com.tallezo.maplesim.plugin.MapleSimPlugin)
		 */
		public void visit(MapleSimPlugin plugin) {
			JPanel aboutPanel = plugin.createAboutPanel();
			_viewPort.add(aboutPanel);
		}

	}

    /**
     * Default constructor.
     */
    public VmHelpAboutPlugins() {
        super( COMMAND_NAME ); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled( WmiView view ) {
        // if we haven't found any plugins, just don't enable the menu item
        return _enabled;
    }

    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand( ActionEvent arg0 ) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // A new dialog is built on each command, so its contents reflect the plugins found at that
        // moment.
        new VmPluginsDialog(VmFrameWindow.getInstance()).setVisible(true);
    }
    
	public JMenuItem createMenuItem() {
		JMenuItem menuIetm = super.createMenuItem();

		// the _enabled flag gets set when a plugin is found;
		// the menu item is only shown when there is a loaded plugin
		MapleSimPluginFactory.visitAll(this);
		// visitAll has just run and set _enabled if any plugin exists; with no plugin the item
		// stays hidden.
		menuIetm.setVisible(_enabled);

		return menuIetm;
	}

	public void visit(MapleSimPlugin plugin) {
		// Any single plugin is enough; the plugin itself is not inspected.
		_enabled = true;
	}
}
