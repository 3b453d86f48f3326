/*
 * Declares one callback that receives the button model given as newly selected.
 */
package com.tallezo.visualmodeling.components.inspectors.model;

public interface ButtonGroupListener
{
    public void activeButtonUpdate(VmInspectorButtonModel selectedButton);

}
