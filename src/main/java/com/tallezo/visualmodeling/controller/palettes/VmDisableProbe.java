/*
 * Flips the active flag of the probe whose popup menu item was chosen. The probe button comes from
 * the popup's invoker. Its document is write-locked, the probe's attribute set is toggled and
 * written back, and the document is updated so views see the change. Access failures are logged,
 * and the lock is released in the finally block.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeButton;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class VmDisableProbe extends VmPaletteActionListener {

    public VmDisableProbe(VmDockPanel dockPanel) {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent e) {
        JMenuItem item = (JMenuItem) e.getSource();
        // Assumes the event source is a menu item inside a JPopupMenu opened on a VmProbeButton;
        // any other source fails the casts.
        VmProbeButton button = (VmProbeButton) ((JPopupMenu) item.getParent()).getInvoker();
        if (button != null) {
            VmProbeModel probe = button.getProbe();
            VmDocumentModel doc = (VmDocumentModel)probe.getDocument();
            // Nothing happens if the write lock is not granted, so the toggle and the update run
            // only while the lock is held.
            if (WmiModelLock.writeLock(doc, true)) {
                try {
                    WmiAttributeSet attr = probe.getAttributes();
                    if (attr instanceof VmProbeModel.ProbeAttributeSet) {
                        boolean active = ((VmProbeModel.ProbeAttributeSet)attr).isActive();
                        ((VmProbeModel.ProbeAttributeSet)attr).setActive(!active);
                        probe.setAttributes(attr);
                    }
                    // Runs even when the attributes are not a ProbeAttributeSet, in which case
                    // nothing was changed.
                    doc.update(null);
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoWriteAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoUpdateAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
            }
        }
    }
}
