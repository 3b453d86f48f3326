/*
 * Message dialog built from a resource path and a frame or dialog parent. The one-argument form
 * uses VmFrameWindow.getInstance() as parent, and only frame-parented dialogs get a fixed window
 * title.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.dialog.WmiMessageDialog;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class VmMessageDialog extends WmiMessageDialog 
{
    private static final long serialVersionUID = -5360646016536068972L;

    public VmMessageDialog(String resourcePath) 
    {
        this( resourcePath, VmFrameWindow.getInstance() );
    }


    public VmMessageDialog(String resourcePath, JFrame parent) 
    {
        super( resourcePath, parent );
        this.setTitle( "MapleSim" );
    }


    public VmMessageDialog(String resourcePath, JDialog parent) 
    {
        super(resourcePath, parent);
    }
}
