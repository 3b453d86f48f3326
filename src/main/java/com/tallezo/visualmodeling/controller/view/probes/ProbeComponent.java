package com.tallezo.visualmodeling.controller.view.probes;

import com.tallezo.client.dag.Dag;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single component in a probe. Handles equality testing.
 * 
 *
 */
public class ProbeComponent {
    /**
     * quantity, unit, name and flow must be non-null for equals to work. These four fields are the
     * whole identity used by equals.
     */
    private String _quantity;
    private String _unit;
    private String _name;
    private String _display;
    private boolean _flow;
    // either an individual int for single index based or two elements for matrix based
    private int[] _dims;
    private boolean[] _probed;
    private DimensionType _dimType = DimensionType.UNRESOLVED;
    
    private String _componentName;
    private Dag _unresolvedDimension;
    private String _outername;
	
    public static enum DimensionType{INNER, OUTER, UNRESOLVED};
    
    /**
     * Creates a new probe component.
     * 
     * @param quantity a string representing the quantity of the component
     * @param unit the unit of this component
     * @param name the name of this component
     * @param isFlow a boolean indicating if this variable represents flow or potential
     */
    public ProbeComponent(String quantity, String unit, String name, boolean isFlow) {
        
        _quantity = quantity;
        _unit = unit;
        _name = name;
        _flow = isFlow;
        // The display name defaults to the raw name. The constructor keeps it as given, while
        // setDisplayName strips quotes.
        _display = _name;
    }
    
    public ProbeComponent(String quantity, String unit, String name, boolean isFlow, String display) {
        _quantity = quantity;
        _unit = unit;
        _name = name;
        _flow = isFlow;
        _display = display;
    }
    
    /**
     * Makes a deep copy of the dimensions and the probed flags. The component name is not carried
     * over to the copy.
     */
    public ProbeComponent copy() {
        
        ProbeComponent copy = new ProbeComponent( _quantity, _unit, _name, _flow);
        copy.setDisplayName(_display);
        copyDimensions(copy);
        copy.setDimensionType(_dimType);
        copy._outername = this._outername;
        
        copyProbed(copy);
        
        return copy;
    }

    /**
     * Copy function to copy the dimension information from another object. 
     * Subclasses should override this and the copy function but call this function to copy the data source information.
     * 
     * @param copy the object to copy into
     */
    protected void copyDimensions( ProbeComponent copy ) {
    
        // copy the dimensions
        int[] dims = null;
        if(_dims != null) {
            dims = new int[_dims.length];
            System.arraycopy(_dims, 0, dims, 0, _dims.length);
        }
        
        Dag unresolvedDim = null;
        if(_unresolvedDimension != null) {
            unresolvedDim = _unresolvedDimension.copy();
        }
        
        copy._dims = dims;
        copy._unresolvedDimension = unresolvedDim;
    }
    
    /**
     * Copy function to copy the probed information from another object. 
     * Subclasses should override this and the copy function but call this function to copy the data source information.
     * 
     * @param copy the object to copy into
     */
    protected void copyProbed( ProbeComponent copy ) {
    
        // copy the probed array if necessary
        if(_probed != null) {
            copy._probed = new boolean[_probed.length];
            for (int i = 0; i < _probed.length; i++) {
                copy._probed[i] = _probed[i];
            }
        }
    }
    
    /**
     * Sets the dimensions on this component.
     * 
     * @param dims an array of ints for the dimensions or null if this component is scalar
     */
    public void setDimensions(int[] dims) {
        
        _dims = dims;
    }
    
    /**
     * Gets the dimensions on this component.
     * 
     * @return a list of the dimensions or null
     */
    public int[] getDimensions() {
        
        return _dims;
    }
    
    public DimensionType getDimensionType() {
        return _dimType;
    }
    
    public void setDimensionType(DimensionType value) {
        _dimType = value;
    }
    
    /**
     * Tests equality against another probe component.
     */
    public boolean equals( Object right ) {
        if( !( right instanceof ProbeComponent ) ){
            return false;
        }
        
        ProbeComponent comp = (ProbeComponent)right;
        
        return (_quantity.equals( comp._quantity ) &&
        	_unit.equals( comp._unit ) &&
        	_name.equals( comp._name ) &&
        	_flow == comp._flow );
    }
    
    /**
     * Returns the quantity of this component.
     * 
     * @return a string describing the quantity of this component
     */
    public String getQuantity() {
        
        return _quantity;
    }
    
    /**
     * Returns the unit for this component.
     */
    public String getUnit() {
        
        return _unit;
    }
    
    /**
     * Returns the name of this component.
     * 
     * @return a string containing the name of this component
     */
    public String getName() {
        
        return _name;
    }

    /**
     * Sets the name of this component.
     * 
     * @param string a <code>String</code> with the new value
     */
    public void setName(String string) {

        _name = string;
    }
    
    /**
     * @return a boolean flag indicating if this represents flow or potential
     */
    public boolean isFlow() {
        
        return _flow;
    }
    
    /**
     * Returns a list of the names for this component. This may be more than one if the component is a record.
     * 
     * @return a list of strings representing the names (subcomponents or array values)
     */
    public List<String> getNames() {
        
        List<String> list = new ArrayList<String>();
        
        // if there are any given the name, add it here
        list.add(getDisplayName());
        
        return list;
    }
    
    /**
     * Returns the equations necessary for this probe component.
     * 
     * @param reversed a boolean flag indicating of the direction of the probe was reversed
     * @param incFlows a boolean flag; when true no equations are generated
     * @return a list of strings representing Modelica equations
     */
    public List<String> getEquations( boolean reversed, boolean incFlows ) {
        
        List<String> equations = new ArrayList<String>();

        if(!incFlows) {

            int[] dims = getDimensions();
            // A scalar equation is written when the component has no dimensions or no outer name.
            // An example is "x = p1.v;", where the name is prefixed with "." only if it is
            // non-empty.
            if(dims == null||dims.length == 0||_outername == null) {
                // calculate the first of the dimensions
                String name = getName();
                if(name.length()>0) {
                    name = "."+name;
                }
    
                // calculate the equation for flow or potential
                StringBuffer buffer = new StringBuffer(  );
                VmSimulationGraph.printName( getDisplayName(), buffer );
    
                // A flow read through a reversed probe is negated, because the flow sign depends
                // on pin direction. Potentials are never negated.
                if( reversed && isFlow() ){
                    equations.add( new String( buffer.toString() + " = -p1"+name+";" ) ); 
                }
                else{
                    equations.add( new String( buffer.toString() + " = p1"+name+";" ) ); 
                }
            } else {
                String name = getName();
                if(name.length()>0) {
                    name = "."+name;
                }
                
                // calculate the equation for the vector
                StringBuffer buffer = new StringBuffer(  );
                VmSimulationGraph.printName( getDisplayName(), buffer );
                
                // One equation is written per element of the first dimension, using Modelica's
                // 1-based indices. For dims {3} this gives x[1]..x[3] = p1.outer[1..3].name. Any
                // further dimensions are ignored.
                for (int i = 0; i < dims[0]; i++) {
                    if( reversed && isFlow() ){
                        equations.add( new String( buffer.toString() + "[" + (i+1) + "]" + " = -p1." + _outername + "[" + (i+1) + "]" + name + ";" ) ); 
                    }
                    else{
                        equations.add( new String( buffer.toString() + "[" + (i+1) + "]" + " = p1." + _outername + "[" + (i+1) + "]" + name + ";" ) ); 
                    }
                }                
            }
        }
        
        return equations;
    }

    /**
     * @return HUMAN-READABLE-ONLY user friendly name
     */
    public String getDisplayName() {
        return _display;
    }
    
    public void setDisplayName( String display ) {
        // Both double and single quotes are removed from the display name. A null argument throws
        // here.
        _display = display.replaceAll( "[\"\']", "" );
    }


    /**
     * Sets an index in this component as being probed or not.
     * 
     * @param index the index of this component to mark as probed
     * @param isProbed a boolean flag indicating if this index will be probed. If true, the index is included in the create simulation otherwise the value is discarded.
     */
    public void setProbed( int index, boolean isProbed ) {
        
        // setup the probed array if necessary
        if(_probed == null) _probed = new boolean[_dims[0]];
        
        _probed[index] = isProbed;
    }

    /**
     * Tests if an element is probed.
     * 
     * @param index the index of this component to check
     * @return a boolean flag indicating if this index will be probed. If true, the index is included in the create simulation otherwise the value is discarded.
     */
    public boolean isProbed( int index ) {
        // setup the probed array if necessary
        if(_probed == null) _probed = new boolean[_dims[0]];

        return _probed[index];
    }

    public void setComponentName( String componentName ) {
        _componentName = componentName;
    }

    public String getComponentName() {
        return _componentName;
    }

    public void setDimensions( Dag dims ) {
        _unresolvedDimension = dims;
    }
    
    public Dag getUnresolvedDimension(){
        return _unresolvedDimension;
    }

    public void setOuterName( String outerParamName ){
        // Set the name that will be used in the getEquation method
        _outername = outerParamName;
    }
    
    public String getOuterName(){
        return _outername;
    }

}
