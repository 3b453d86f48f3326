package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class VmInspectorToggleButtonModel extends VmInspectorButtonModel
{

    public VmInspectorToggleButtonModel(WmiMathDocumentModel model, String text)
    {
        super(model, text);

    }


    public WmiModelTag getTag()
    {
        return VmInspectorTag.VM_TOGGLE_BUTTON_TAG;
    }


    public ButtonType getType()
    {
        return ButtonType.Toggle;
    }


    /**
     * Ignored when the pressed state is unchanged or the button is disabled.
     */
    public void setPressed(final boolean pressed)
    {
        if(pressed == getPressed() || !getEnabled())
        {
            return;
        }

        final boolean wasSelected = getSelected();

        // releasing an armed button toggles its selection
        if(!pressed && getArmed())
        {
            setSelected(!getSelected());
        }

        // Selection is toggled before the PRESSED bit changes, so listeners see the new selection
        // by the time the state change fires.
        if(pressed)
        {
            this.state |= PRESSED;
        }
        else
        {
            this.state &= (~PRESSED);
        }

        fireStateChange();

        // An action fires when the button is released while armed, unless the toggle already fired one.
        if(!getPressed())
        {
            if(getArmed() && wasSelected == getSelected())
            {
                fireActionPerformed();
            }
        }
    }


    public void setSelected(boolean selected)
    {
        VmInspectorButtonGroup group = getButtonGroup();
        if(group != null)
        {
            // the group decides the resulting selection state
            group.setSelected(this, selected);
            // The group may refuse the request, so the result is read back from it.
            selected = group.isSelected(this);
        }

        if(selected == getSelected())
        {
            return;
        }

        if(selected)
        {
            this.state |= SELECTED;
        }
        else
        {
            this.state &= ~SELECTED;
        }
        fireStateChange();

        // Any real selection change fires an action; setPressed then fires no second action
        // for a release that toggles.
        fireActionPerformed();
    }

}
