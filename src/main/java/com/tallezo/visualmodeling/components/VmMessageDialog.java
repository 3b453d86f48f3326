package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.dialog.WmiMessageDialog;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Message dialog for this application. The frame-parented form sets a fixed title; the
 * dialog-parented form keeps the superclass's default title.
 */
public class VmMessageDialog extends WmiMessageDialog 
{
    private static final long serialVersionUID = -5360646016536068972L;

    public VmMessageDialog(String message) 
    {
        // With no parent given, the shared frame window instance is the owner.
        this( message, VmFrameWindow.getInstance() );
    }


    public VmMessageDialog(String message, JFrame parent) 
    {
        super( message, parent );
        this.setTitle( "MapleSim" );
    }


    public VmMessageDialog(String message, JDialog parent) 
    {
        super(message, parent);
    }
}
