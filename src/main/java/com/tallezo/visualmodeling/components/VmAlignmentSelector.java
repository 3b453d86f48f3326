/*
 * Supplies an alignment selector bound to a fixed command name and resource bundle, which looks up
 * command proxies first in the context toolbar's shared proxy map and falls back to the parent
 * class's lookup.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.graphics2d.G2DAlignmentSelector;

import java.util.Map;

public class VmAlignmentSelector extends G2DAlignmentSelector {
    private static final long serialVersionUID = -2541682532217009859L;
    public final static String RESOURCES = "com.tallezo.visualmodeling.controller.resources.VmController"; //$NON-NLS-1$
    private final static String COMMAND = "VmContextToolBar.Alignment"; //$NON-NLS-1$


    /**
     * Creates a new alignment selector
     */
    public VmAlignmentSelector() {
        super(VmAlignmentSelector.COMMAND);
    }

    protected String getResourcePath() {
        return VmAlignmentSelector.RESOURCES;
    }

    /**
     * Returns null without trying the fallback when the toolbar map is null; a key missing from
     * the map falls through to G2DAlignmentSelector.getCommandProxy.
     */
    protected WmiCommand getNonStaticCommandProxy(String command) {
        Map commandProxyMap = VmContextToolBar.getCommandProxyMap();
        WmiCommand commandProxy = null;
        if (commandProxyMap != null) {
            commandProxy = (WmiCommand) commandProxyMap.get(command);
            if (commandProxy == null) {
                commandProxy = G2DAlignmentSelector.getCommandProxy(command);
            }
        }
        return commandProxy;
    }
}
