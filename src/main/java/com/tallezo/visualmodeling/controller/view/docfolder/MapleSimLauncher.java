/*
 * Opens MapleSim attachments inside the running application through its file-open routine; the
 * attachment argument is not used.
 */
package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.visualmodeling.controller.file.VmFileOpen;
import com.tallezo.visualmodeling.model.VmAttachment;

import java.io.File;

/**
 * Launcher used to start MapleSim.
 *
 */

public class MapleSimLauncher extends ExternalLauncher {

    @Override
	public void launch(File file, VmAttachment attachment)
    {
        launch(file, attachment, false);
    }

    @Override
	public void launch(File file, VmAttachment attachment, boolean wait)
    {
        // The wait flag is ignored, and this thread is never started.
        VmFileOpen.openFile(file.getAbsolutePath());
    }

}
