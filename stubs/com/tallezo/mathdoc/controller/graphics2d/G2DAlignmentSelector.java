// Stand-in for the framework's alignment selector: a tool bar command whose button opens a menu
// of the alignment commands listed in its bundle under "name.commands".
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JPopupMenu;

public abstract class G2DAlignmentSelector extends WmiCommand {

    private static final long serialVersionUID = 1L;

    protected G2DAlignmentSelector(String name) {
        super(name);
    }

    /**
     * The command used for an entry of the menu.
     */
    protected WmiCommand getNonStaticCommandProxy(String command) {
        return getCommandProxy(command);
    }

    public boolean mapEventSourceToDocument() {
        return false;
    }

    public boolean isEnabled(WmiView view) {
        return view != null;
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Object source = e.getSource();
        Component invoker = null;
        if (source instanceof List && !((List<?>) source).isEmpty() && ((List<?>) source).get(0) instanceof Component) {
            invoker = (Component) ((List<?>) source).get(0);
        } else if (source instanceof Component) {
            invoker = (Component) source;
        }
        String commands = getResource(getName() + ".commands");
        if (invoker == null || commands == null) {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        StringTokenizer tokens = new StringTokenizer(commands);
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextToken();
            if (name.equals("-")) {
                popup.addSeparator();
                continue;
            }
            WmiCommand command = getNonStaticCommandProxy(name);
            if (command != null) {
                popup.add(command.createMenuItem());
            }
        }
        popup.show(invoker, 0, invoker.getHeight());
    }
}
