package com.tallezo.visualmodeling.examples;

import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.controller.embeddedcomponents.MapleSimECModelBrowserCommand;
import com.tallezo.visualmodeling.controller.embeddedcomponents.MapleSimLaunchModelerCommand;
import com.tallezo.visualmodeling.io.MapleSimECImporter;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.view.embeddedcomponents.MapleSimECView;
import com.tallezo.worksheet.application.WmiWorksheet;
import com.tallezo.worksheet.application.WmiWorksheetGeometryManager;
import com.tallezo.worksheet.controller.WmiWorksheetViewFactory;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentModel;
import com.tallezo.worksheet.view.WmiWorksheetView;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Example host of the MapleSim embedded component: does the worksheet's part. It starts the
 * worksheet, reads one component into a worksheet through MapleSimECImporter, shows the
 * worksheet (and so the component's MapleSimECView) in a window with the component selected,
 * and offers the component's two commands in a menu. Argument: a model file (.msim).
 */
public class EmbeddedComponentHost {

    /**
     * Everything runs on the event thread. A missing argument raises inside the try, so its stack
     * trace is printed instead of being thrown.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    show(args[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void show(String fileName) throws Exception {
        // The worksheet application is initialized before any worksheet model or view is created.
        WmiWorksheet.getInstance().initialize(new WmiWorksheetGeometryManager());
        WmiWorksheetViewFactory factory = new WmiWorksheetViewFactory();
        // The mapping must exist before the view is built, so that the component's tag gets a
        // MapleSimECView.
        factory.addViewMapping(VmModelTag.VM_EMBEDDED_COMPONENT_TAG, MapleSimECView::new);
        WmiWorksheetModel worksheet = new WmiWorksheetModel();
        WmiWorksheetView worksheetView = new WmiWorksheetView(worksheet, factory);

        // The importer only creates the component. It is set up and appended under the worksheet's
        // write lock, released in finally.
        WmiEmbeddedComponentModel component = (WmiEmbeddedComponentModel) new MapleSimECImporter().createModel(worksheet);
        WmiModelLock.writeLock(worksheet, true);
        try {
            component.setProperty("filename", fileName);
            // The component is 700 x 500 px. The 760 x 600 frame leaves room for the menu bar and
            // the scroll pane.
            component.setProperty("pixelwidth", 700);
            component.setProperty("pixelheight", 500);
            worksheet.appendChild(component);
            worksheet.update(null);
        } finally {
            WmiModelLock.writeUnlock(worksheet);
        }
        WmiAggregateSelection selection = new WmiAggregateSelection(worksheetView);
        // The component's view is selected at offset 0, and its worksheet is made the active
        // document view before the menu commands are offered.
        selection.add(WmiViewUtil.modelToView(worksheetView, component, 0));
        worksheetView.setSelection(selection);
        WmiMathDocumentView.setActiveDocumentView(worksheetView);

        final JFrame frame = new JFrame(fileName);
        JMenu menu = new JMenu("Component");
        new MapleSimLaunchModelerCommand().createMenuItem(menu, -1);
        new MapleSimECModelBrowserCommand().createMenuItem(menu, -1);
        frame.setJMenuBar(new JMenuBar());
        frame.getJMenuBar().add(menu);
        frame.getContentPane().add(new JScrollPane(worksheetView));
        // Closing this window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(760, 600);
        // Registers this frame with the worksheet application as one of its windows.
        WmiWorksheet.getInstance().addWindow(() -> frame);
        frame.setVisible(true);
    }
}
