package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.model.VmAttachment;

import java.io.File;

/**
 * Launcher for external application.  Used to launch attachments.
 *
 */
public abstract class ExternalLauncher extends Thread {

    private static final String RESOURCES =
                      "com.tallezo.visualmodeling.controller.view.resources.View";

    protected static WmiResourcePackage _resources =
                  WmiResourcePackage.getResourcePackage(RESOURCES);

    /**
     * Each launcher is a Thread, so one that calls start can be launched only once.
     */
    public ExternalLauncher()
    {
        super();
        setName("External Launcher");
    }

    /**
     * The extension is matched first and exactly (case-sensitive, no leading dot), so mw and msim
     * get their own launchers on every OS. Systems other than Windows and Mac OS X fall back to
     * GenericLauncher. Never returns null, and a null ext throws.
     */
    public static ExternalLauncher getLauncher(String ext)
    {
        ExternalLauncher launcher = null;
        if (ext.equals("mw")) {
            launcher = new MapleLauncher();
        }
        else if (ext.equals("msim")) {
            launcher = new MapleSimLauncher();
        }
        else if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            launcher = new GenericWindowsLauncher();
        }
        else if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
            launcher = new MacLauncher();
        }
        else {
            launcher = new GenericLauncher();
        }
        return launcher;
    }

    /**
     * Base method for launching the external application.
     *
     * @param file The non-project temporary which was exported from the project
     * @param attachment VmAttachment
     */
    public abstract void launch(File file, VmAttachment attachment);

    /**
     * Base method for launching the external application.
     *
     * @param file The non-project temporary which was exported from the project
     * @param attachment VmAttachment
     * @param wait True to wait until external application is finished.
     */
    public abstract void launch(File file, VmAttachment attachment, boolean wait);

}
