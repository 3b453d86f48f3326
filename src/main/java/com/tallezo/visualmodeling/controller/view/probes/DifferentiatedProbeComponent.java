package com.tallezo.visualmodeling.controller.view.probes;

import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;

import java.util.List;

/** 
 * A probe component that is based on another probe component but implements some differentiation function.
 * 
 *
 */
public class DifferentiatedProbeComponent extends ProbeComponent {

    /**
     * The underlying probe component.
     */
    private ProbeComponent _base;
    
    /**
     * Returns the base component. This is the item that gets differentiated.
     * 
     * @return a probe component
     */
    public ProbeComponent getBase() {
        
        return _base;
    }
    
    /*
     * (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.view.probes.ProbeComponent#copy()
     */
    public ProbeComponent copy() {
        
        // The base is copied in depth, so the copy never shares its base with the original.
        ProbeComponent copiedBase = _base.copy();
        DifferentiatedProbeComponent copy = new DifferentiatedProbeComponent( getQuantity(), getUnit(), getName(), isFlow(), copiedBase);
        copy.setDisplayName(getDisplayName());
        
        // The dimensions array is passed by reference here, so the copy shares it with the
        // original. ProbeComponent.copy allocates a new array instead.
        copy.setDimensions(getDimensions());
        
        copyProbed(copy);
        
        return copy;
    }
    
    /**
     * Creates a differentiated probe as a copy of the base probe and setting a new name, unit, etc.
     * 
     * @param quantity a string representing the quantity of the component
     * @param unit the unit of this component
     * @param name the name of this component
     * @param isFlow a boolean indicating if this variable represents flow or potential
     * @param base the base probe to copy from
     */
    public DifferentiatedProbeComponent(String quantity, String unit, String name, boolean isFlow, ProbeComponent base) {

        super( quantity, unit, name, isFlow);
        _base = base;
    }

    /*
     * (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.view.probes.ProbeComponent#equals(java.lang.Object)
     */
    public boolean equals( Object right ) {

        // Equality requires that both the bases and the component's own fields match. A plain
        // ProbeComponent is never equal to a DifferentiatedProbeComponent, although the reverse
        // check in ProbeComponent.equals can return true.
        if (!(right instanceof DifferentiatedProbeComponent)) return false;
        
        DifferentiatedProbeComponent diffRight = (DifferentiatedProbeComponent)right;
        return _base.equals(diffRight._base) && super.equals(right);
    }
    
    /*
     * (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.view.probes.ProbeComponent#getEquations(boolean, boolean)
     */
    public List<String> getEquations( boolean reversed, boolean incFlows ) {

        // The base's equations come first, so the base variable is defined. This component then
        // appends "name = der( baseName );" to that same list.
        List<String> equations = _base.getEquations(reversed, incFlows);

        // calculate the equation for the vector of the derivative
        StringBuffer buffer = new StringBuffer();
        VmSimulationGraph.printName( getDisplayName(), buffer );
        StringBuffer derived = new StringBuffer();
        VmSimulationGraph.printName( _base.getDisplayName(), derived );
        equations.add( new String( buffer.toString() + " = der( " + derived.toString() + " );" ) ); 
       
        return equations;
    }
    
    /*
     * (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.view.probes.ProbeComponent#getNames()
     */
    public List<String> getNames() {
        
        // Names are returned as the base's names followed by this component's display name. The
        // returned list is the one built by the base.
        List<String> names = _base.getNames();
        names.addAll(super.getNames());
        
        return names;
    }
}
