package com.tallezo.visualmodeling.components.inspectors.model;

import java.util.Enumeration;
import java.util.Vector;

public class VmInspectorButtonGroup
{
    private Vector<VmInspectorButtonModel> buttons = new Vector<VmInspectorButtonModel>();
    private VmInspectorButtonModel selection;

    /**
     * Adds the button to the group.
     * 
     * @param b the button to be added
     */
    public void addButton(VmInspectorButtonModel b)
    {
        if (b == null)
            return;
        this.buttons.addElement(b);

        // Only the first pre-selected button added keeps its selection; later ones are deselected
        // so the group never has two.
        if (b.getSelected())
        {
            if (this.selection == null)
            {
                this.selection = b;
            }
            else
                b.setSelected(false);
        }
        
        // The group reference is set last, after the selection bookkeeping has been done.
        b.setButtonGroup(this);
    }
    /**
     * Removes the button from the group.
     * 
     * @param b the button to be removed
     */
    public void removeButton(VmInspectorButtonModel b)
    {
        if (b == null)
            return;
        buttons.removeElement(b);
        if (b == selection)
        {
            // Removing the selected button leaves the group with no selection and selects no other
            // button.
            selection = null;
        }

        b.setButtonGroup(null);
    }


    public void clearSelection()
    {
        if (this.selection != null)
        {
            VmInspectorButtonModel oldSelection = this.selection;
            // The selection field is cleared before the old button is notified, so a callback back
            // into the group already sees no selection.
            this.selection = null;
            oldSelection.setSelected(false);
        }
    }

    /**
     * Returns all the buttons in this group.
     * 
     * @return the button models
     */
    public Enumeration<VmInspectorButtonModel>  getButtons()
    {
        return buttons.elements();
    }


    /**
     * Returns the model of the selected button.
     * 
     * @return the selected button model
     */
    public VmInspectorButtonModel getSelection()
    {
        return selection;
    }


    /**
     * Sets the selected value for the button model.
     * Only one button in the group may be selected at a time.
     * 
     * @param b
     *            the button model
     * @param isSelected
     *            <code>true</code> if this button is to be
     *            selected, otherwise <code>false</code>
     */
    public void setSelected(VmInspectorButtonModel b, boolean isSelected)
    {
        // Deselecting through this method does nothing; only clearSelection drops the selection.
        // Null input and re-selecting the current button are also ignored.
        if (!isSelected || b == null || b == this.selection)
        {
            return;
        }

        VmInspectorButtonModel oldSelection = this.selection;
        // The new selection is recorded before any button is notified, so callbacks reentering
        // setSelected see the button as current and return early.
        this.selection = b;

        if (oldSelection != null)
        {
            oldSelection.setSelected(false);
        }
        b.setSelected(true);
    }

    /**
     * Returns whether a button model is selected.
     * 
     * @return <code>true</code> if the button is selected,
     *         otherwise returns <code>false</code>
     */
    public boolean isSelected(VmInspectorButtonModel b)
    {
        return (b == selection);
    }
}
