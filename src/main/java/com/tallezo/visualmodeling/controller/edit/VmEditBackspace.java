package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.edit.WmiBackspace;
import com.tallezo.mathdoc.view.WmiView;

/**
 * @invisible
 *
 */
public class VmEditBackspace extends WmiBackspace
{
    private static final long serialVersionUID = 4090406393423000378L;

    /**
     * Overriding the backspace command, so that backspace is only enabled
     * where delete operations are enabled.
     */
    public boolean isEnabled(WmiView view)
    {
	// Both the base check and the delete-operation check must pass.
	boolean enabled = super.isEnabled(view);

	if (enabled)
	{
	    enabled = VmEditDelete.enableDeleteOperations(view); 
	}

	return enabled;
    }
}
