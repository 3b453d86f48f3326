// Stand-in for the worksheet's database window (the help window's base): a frame with a tool
// panel above the view it shows, a menu bar, title and icon from its resource bundle, and the
// navigators of its help database.
package com.tallezo.worksheet.databaseworksheet;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.application.WmiWorksheet;
import com.tallezo.worksheet.application.WmiWorksheetGeometryManager;
import com.tallezo.worksheet.components.WmiWorksheetWindow;
import com.tallezo.worksheet.help.WmiHelpNavigatorTab;
import com.tallezo.worksheet.help.WmiHelpToolBarManager;
import com.tallezo.worksheet.help.database.WmiHelpDatabase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class WmiDatabaseWorksheetFrameWindow extends JFrame implements WmiWorksheetWindow {

    private static final long serialVersionUID = 1L;

    protected WmiHelpDatabase m_helpDb;
    protected WmiHelpNavigatorTab[] m_navigators;
    protected JPanel toolPanel;
    protected WmiHelpToolBarManager toolbarMgr;

    private final WmiDatabaseWorksheetView _view;
    private final List<String> _history = new ArrayList<String>();

    public WmiDatabaseWorksheetFrameWindow(Rectangle bounds, WmiDatabaseWorksheetView view, boolean register) {
        this(bounds, view, WmiHelpDatabase.getInstance(), register);
    }

    /**
     * @param register whether the window is registered with the worksheet (so that
     *        WmiWorksheet.getWindowForView finds it)
     */
    public WmiDatabaseWorksheetFrameWindow(Rectangle bounds, WmiDatabaseWorksheetView view, WmiHelpDatabase helpDatabase,
            boolean register) {
        _view = view;
        m_helpDb = helpDatabase;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initializeNavigators();
        JMenuBar menuBar = getDatabaseWindowMenuBar();
        if (menuBar != null) {
            setJMenuBar(menuBar);
        }
        if (bounds == null) {
            WmiWorksheetGeometryManager geometry = WmiWorksheet.getInstance().getGeometryManager();
            bounds = (geometry != null ? geometry : new WmiWorksheetGeometryManager()).getDefaultWindowBounds();
        }
        createContents(bounds);
        WmiResourcePackage resources = WmiResourcePackage.getResourcePackage(getResourcesPath());
        setTitle(WmiDialog.mapResource(resources, getTitleKey()));
        String iconPath = getIconKey() != null ? WmiDialog.mapResource(resources, getIconKey()) : null;
        Image icon = WmiComponentUtil.getImage(iconPath);
        if (icon != null) {
            setIconImage(icon);
        }
        if (register) {
            WmiWorksheet.getInstance().addWindow(this);
            addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    WmiWorksheet.getInstance().removeWindow(WmiDatabaseWorksheetFrameWindow.this);
                }
            });
        }
    }

    /** The menu bar of the window, or null for none. */
    protected JMenuBar getDatabaseWindowMenuBar() {
        return null;
    }

    /** The bundle holding the window's title and icon. */
    protected String getResourcesPath() {
        return null;
    }

    protected String getTitleKey() {
        return "";
    }

    protected String getIconKey() {
        return null;
    }

    /** Sets m_navigators, the navigators of the help database; none by default. */
    protected void initializeNavigators() {
        m_navigators = new WmiHelpNavigatorTab[0];
    }

    /** Lays out the tool panel above the view and sets the bounds. */
    protected void createContents(Rectangle bounds) {
        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        toolPanel = new JPanel();
        content.add(toolPanel, BorderLayout.NORTH);
        if (_view instanceof Component) {
            content.add((Component) _view, BorderLayout.CENTER);
        }
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /** Starts the history of the topics shown afresh. */
    protected void initializeHistory() {
        _history.clear();
    }

    public JFrame getFrameWindow() {
        return this;
    }

    public WmiView getActiveView() {
        return _view instanceof WmiView ? (WmiView) _view : null;
    }
}
