package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.VmDocumentView;

/**
 * Base class for MSG commands.
 */
public abstract class MsgAbstractCommand extends WmiCommand
{
    private static final long serialVersionUID = 3152187925042438906L;

    public MsgAbstractCommand(String name, boolean makesModifications, boolean affectsViewSelection, WmiResourcePackage resources)
    {
        super(name, makesModifications, affectsViewSelection, resources);
    }

    public MsgAbstractCommand(String name, boolean makesModifications, boolean affectsViewSelection)
    {
        super(name, makesModifications, affectsViewSelection);
    }

    public MsgAbstractCommand(String name, boolean makesModifications)
    {
        super(name, makesModifications);
    }

    public MsgAbstractCommand(String name)
    {
        super(name);
    }

    /**
     * Determines whether this command is enabled or disabled.
     * <p/>
     * If the given view belongs to a MSG document view, that document view is used. Otherwise
     * the active document of the canvas panel is used. The command is enabled if either
     * document view is available.
     *
     * @param view the view to use to determine the command's enabled/disabled state.
     * @return true if a MSG document view is available; false otherwise
     */
    public boolean isEnabled(WmiView view)
    {
        // Enabled when a VmDocumentView is reachable, either from the given view or from the
        // canvas panel's active document.
        VmDocumentView docView = null;

        // A null view skips straight to the canvas panel fallback.
        Object docViewObj = (view != null ? view.getDocumentView() : null);
        if (docViewObj instanceof VmDocumentView)
        {
            docView = (VmDocumentView)docViewObj;
        }

        // If we can't reference the underlying canvas, then we try using the active canvas
        if (docView == null)
        {
            MsgCanvasPanel canvas = VisualModelerFrameWindow.getCanvasPanel();
            docView = (canvas != null ? canvas.getActiveDocument() : null);
        }

        // We are _not_ going to worry about the canvas info. If we don't have canvas info yet
        // the calling action/command code is going to have to determine whether or not to perform
        // the actions, and to handle fallbacks.

        return !(docView == null);
    }

}
