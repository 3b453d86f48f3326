/*
 * Lets a scene node supply the handler that receives canvas mouse events routed to it.
 */
package com.tallezo.visualmodeling.components;

import javax.swing.event.MouseInputAdapter;

public interface MsgInteractiveNode {

    public MouseInputAdapter getMouseHandler();
}
