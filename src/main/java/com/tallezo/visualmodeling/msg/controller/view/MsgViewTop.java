/*
 * Declares a view command registered under the default name View.Top, inheriting its resource path
 * from MsgViewCommand; the second constructor lets the same class be registered under another
 * name.
 */
package com.tallezo.visualmodeling.msg.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

public class MsgViewTop extends MsgViewCommand {

    // serial version UID
    private static final long serialVersionUID = -1643827819219392069L;

    public MsgViewTop() {
        this("View.Top");
    }

    public MsgViewTop(String name) {
        super(name);
    }

    /**
     * @see com.tallezo.worksheet.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        System.out.println("MsgViewTop.doCommand() IMPLEMENT ME!!!");
    }

}
