package com.tallezo.visualmodeling.controller.view.probes;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.VmModelicaDagFormatter;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.util.VmUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Handles the inspection of probe data.
 * 
 *
 */
public class ProbeInfo {
    /**
     * Two formatters are kept: this one for parameter values, and the one with the true flag for
     * parameter dimension suffixes.
     */
    private final static VmModelicaDagFormatter MODELICA_FORMATTER = new VmModelicaDagFormatter(false);
    private final static String NEWLINE = System.getProperty( "line.separator" ); //$NON-NLS-1$
    private final static VmModelicaDagFormatter MODELICA_DIMENSION_FORMATTER = new VmModelicaDagFormatter(true);
    // The full list of components in this probe. These are ordered by their location in the
    // underlying block.
    private List<ProbeComponent> _all;
    private List<ProbeComponent> _probed;
    private String _pin1;
    private String _pin2;
    private boolean _reversed;
    private Dag _dims;
    
    // the classnames are transient, meaning that they only exist while the object does not need to be serialized
    private transient String _classname;
    
    
    private transient ArrayList<VmModelParameter> _pinparameter; //parameters that modify pin
    
    
    private String _stateProbeSensorBody = null;
    private boolean _isTapProbe = false;
    
    /**
     * Constructs a new ProbeInfo instance. 
     * 
     * @param pin1 the Maple string for pin1
     * @param pin2 the Maple string for pin2 or an empty list
     * @param allProbeComponents all of the available probe components that match the connected pins
     * @param probedComponents a subset of the available list which is the list of components we wish to probe
     */
    public ProbeInfo( String pin1, String pin2, List<ProbeComponent> allProbeComponents, List<ProbeComponent> probedComponents ) {
        _pin1 = pin1;
        _pin2 = pin2;
        _all = allProbeComponents;
        _probed = probedComponents;
    }
    
    public ProbeInfo copy() {
        
        // create new lists
        List<ProbeComponent> all = new ArrayList<ProbeComponent>();
        for(ProbeComponent current : _all) {
            all.add(current.copy());
        }
        
        List<ProbeComponent> probed = new ArrayList<ProbeComponent>();
        for(ProbeComponent current : _probed) {
            probed.add(current.copy());
        }
        
        ProbeInfo copy = new ProbeInfo(_pin1, _pin2, all, probed);
        copy._reversed = _reversed;
        // The dimensions Dag is shared with the copy rather than duplicated.
        copy._dims = _dims;
        copy._isTapProbe = _isTapProbe;
        
        return copy;
    }
    
    
    
    public void setDimensions(Dag dims) {
        _dims = dims;
    }
    
    public Dag getDimensions() {
        
        return _dims;
    }
    
    /**
     * Returns an array of dimensions or null if the dimensions are not resolved to integers.
     * @return dimensions array
     */
    public int[] getResolvedDimensions() {
      // The method returns null if any entry is not an int, even when earlier entries were ints.
      // It also returns null when the dimensions are missing or are not a list.
      int[] dimensions = null;

      if ((_dims != null) && (DagUtil.isList(_dims))) {
        dimensions = new int[_dims.getLength()];

        for (int i = 0; i < dimensions.length; i++) {
          if (DagUtil.isInt(_dims.getChild(i))) {
            dimensions[i] = DagUtil.parseInt(_dims.getChild(i));
          }
          else {
            return null;
          }
        }
      }

      return dimensions;
    }
    
    /**
     * Returns the probe class name which may be null.
     * 
     * @return the name of the probe class or null
     */
    public String getClassname() {
        return _classname;
    }
    
    /**
     * Sets the probe class name.
     * 
     * @param classname null or the class name for this probe info if it is being used to create a physical model
     */
    public void setClassname( String classname ) {
        _classname = classname;
    }
    
    /**
     * Returns the list of all components in this probe. These may not all be probed however.
     * 
     * @return a list of probe components
     */
    public List<ProbeComponent> getAllComponents() {
        // This call has a side effect: it may replace unnamed entries in the _all list before
        // returning it.
        resolveComponentNames();
        return _all;
    }
    
    /**
     * Returns the list of components in this probe that are marked as probe. This is a subset of the full list and all entries from this
     * list will also be in the full list.
     * 
     * @return a list of probed components
     */
    public List<ProbeComponent> getProbedComponents() {
        return _probed;
    }
    
    public void setReversed( boolean reversed ) {
        _reversed = reversed;
    }
    
    public boolean isReversed() {
        return _reversed;
    }
    
    public boolean hasFlow() {
        for(ProbeComponent comp : _probed) {
            if(comp.isFlow()) return true;
        }
        
        return false;
    }
    
    public void markAsTapProbe() {
        _isTapProbe = true;
    }
    
    
    public String getSensorBody( String prefix ) {
        StringBuffer stateProbeBodyBuffer = new StringBuffer();
        // Explicit body text set through setStateProbeSensorBody overrides the generated body. Its
        // lines are re-prefixed and blank lines are dropped.
        if( _stateProbeSensorBody != null ){
            StringTokenizer tok = new StringTokenizer( _stateProbeSensorBody, NEWLINE );
            while( tok.hasMoreTokens() ){
                String current = tok.nextToken();
                if( current.length() > 0 ){
                    stateProbeBodyBuffer.append( prefix );
                    stateProbeBodyBuffer.append( current );
                    stateProbeBodyBuffer.append( NEWLINE );
                }
            }
        }
        else{
            getSensorBody( stateProbeBodyBuffer, prefix );
        }
	    return stateProbeBodyBuffer.toString();
    }
    
    
    
    public void setStateProbeSensorBody( String stateProbeSensorBody ) {
        _stateProbeSensorBody = stateProbeSensorBody;
    }
    
    private String sanitizeConnectorClassName(String connectorClass) {
        String result = connectorClass;
        boolean isModelica22 = VmModelicaLibrary.CURRENT_MODELICA_VERSION.equals("Modelica 2.2.1");
        // Input and output connectors are mapped to the type they carry: the Signal class on
        // Modelica 2.2.1, or the primitive type otherwise. Any other class passes through
        // unchanged.
        if( result.equals("Modelica.Blocks.Interfaces.RealInput")||result.equals("Modelica.Blocks.Interfaces.RealOutput")) {
            // if this is Modelica 2.2, it must be compiled with Modelica.Blocks.Interfaces.RealSignal
            result = isModelica22?"Modelica.Blocks.Interfaces.RealSignal" : "Real";
        }
        
        if( result.equals("Modelica.Blocks.Interfaces.IntegerInput")||result.equals("Modelica.Blocks.Interfaces.IntegerOutput")) {
            // if this is Modelica 2.2, it must be compiled with Modelica.Blocks.Interfaces.IntegerSignal
            result = isModelica22?"Modelica.Blocks.Interfaces.IntegerSignal" : "Integer";
        }
        
        if( result.equals("Modelica.Blocks.Interfaces.BooleanInput")||result.equals("Modelica.Blocks.Interfaces.BooleanOutput")) {
            // if this is Modelica 2.2, it must be compiled with Modelica.Blocks.Interfaces.BooleanSignal
            result = isModelica22?"Modelica.Blocks.Interfaces.BooleanSignal" : "Boolean";
        }
        return result;
    }
    
    /**
     * Generates the body of a sensor block that declares the two pins, the probed variables
     * and the equations relating the probed variables to the pins.
     * 
     * @param buffer the buffer the body is appended to
     * @param prefix the already tabbed prefix
     */
    public void getSensorBody( StringBuffer buffer, String prefix ) {

        // Pin a is declared as p1 but derives from _pin2, and pin b is declared as p2 but derives
        // from _pin1.
        String pina = sanitizeConnectorClassName(_pin2);
        String pinb = sanitizeConnectorClassName(_pin1);
        
        // An empty _pin2 means there is a single pin. In that case both declarations use the probe
        // class name, but only if a class name is set.
        if(_pin2.length() == 0&&_classname != null) {

            // a single probe: use the class name for both pins
            pinb = pina = sanitizeConnectorClassName(_classname);
        }        
        
        pina = VmModelicaNameFormatter.formatName( pina );
        pinb = VmModelicaNameFormatter.formatName( pinb );
        
        // this boolean is relied upon before connector arrays are first taken into account.
        boolean isFrameProbe = pina.startsWith("Modelica.Mechanics.MultiBody.Interfaces.Frame");

        int[] dims = getResolvedDimensions();
        if (dims != null) {
            // An array suffix is added only when the name has none yet. For dims {4} this gives
            // "Type[4]".
            if (pina.indexOf("[")<0) {
                pina += "[" + dims[0]+"]";
            }
            
            if (pinb.indexOf("[")<0) {
                pinb += "[" + dims[0]+"]";
            }
        }        
        

        String parameters = "";
        // Builds a modifier list such as "(a=1,b[2]={1,2})". It is appended to both pin
        // declarations, so the two pins are always declared with identical parameters.
        if (_pinparameter != null) {
        	StringBuffer pmarray = new StringBuffer("(");
        	int i = 0;
        	for (VmModelParameter vmparam : _pinparameter) {
        		if (i++ != 0) {
        			pmarray.append(",");
        		}

        		pmarray.append(VmModelicaNameFormatter.formatName(vmparam.getName()));
                
                // Add Dimension Information if it exists in the parameter
                Dag dims2 = vmparam.getDimensions();
                if( dims2 != null ){
                    MODELICA_DIMENSION_FORMATTER.print( dims2, pmarray );
                }

                pmarray.append("=");
                
        		Dag value = vmparam.getValue();
                value = VmSyntaxTools.refineSyntax( value );
                MODELICA_FORMATTER.print( value, pmarray );
        	}
        	pmarray.append(")");
        	parameters = pmarray.toString();
        }
        
        
        VmUtils.appendAll( buffer, prefix, "  ",
                 pina, " p1"+parameters+";", NEWLINE );

        // A tap frame probe declares only p1. Because of that, the connect between pins is also
        // skipped for frame probes further down.
        if (!(_isTapProbe&&isFrameProbe)) {
            VmUtils.appendAll( buffer, prefix, "  ",
                    pinb, " p2"+parameters+";", NEWLINE );
            }
        
        // track the names we're writing out so we don't write out any duplicates
        Set<String> names = new HashSet<String>();

        // map of the unique name to the array indices so the variable has correct sizing (optional)
        Map<String, String> unique = new HashMap<String,String>();
        
        Map<String, String> quantities = new HashMap<String,String>();
        
        // add all the probed names to the list
        for( ProbeComponent component : _probed ) {

            // see if this variable has inner/outer dimensioning
            int[] dims2 = component.getDimensions();
            
            List<String> list = component.getNames();
            for(String display : list) {
                // only add arrays if this type has arrays
                if(dims2 != null) {
                    // Only the first dimension sizes the declaration. If the same display name
                    // appears again, its suffix is overwritten by the later entry.
                    unique.put( display, "["+dims2[0]+"]" );
                }
                
                // Because this is a set, a name shared by several components is declared only
                // once. HashSet also means the declaration order is not stable between runs.
                names.add( display );
                
                String quantity = component.getQuantity();
                if(quantity.equals( "Boolean" )||quantity.equals( "Integer" )||quantity.equals( "String" )){
                    quantities.put(display, quantity);    
                } else if(quantity.equals( "Logic" )){
                    quantities.put(display, "Modelica.Electrical.Digital.Interfaces.Logic");
                }
            }
        }
        
        // now write out each of the names recorded above
        for (String name : names) {            
            String quantity = quantities.get( name );
            // make everything real if we don't recognize the type
            quantity = quantity == null?"Real":quantity;
            VmUtils.appendAll( buffer, prefix, "  ", quantity + " " );

            String display = VmModelicaNameFormatter.formatName( name );

            buffer.append( display );
            
            String suffix = unique.get( name );
            if(suffix != null) {
                buffer.append( suffix );
            }
            
            buffer.append( ";" );
            buffer.append( NEWLINE );
        }
  
        VmUtils.appendAll( buffer, prefix, "equation", NEWLINE );

        // connect the two pins
        if (!isFrameProbe) {
            VmUtils.appendAll( buffer, prefix, "  ", "connect(p1,p2);", NEWLINE );
        }
        

        // write out all the equations we need to relate the inputs to the values
        Set<String> equations = new HashSet<String>();
        for( ProbeComponent component : _probed ) {
            // false is passed here so equations are always generated. A true value would make
            // getEquations return an empty list.
            List<String> list = component.getEquations(_reversed, false);
            
            for(String e : list) {
                equations.add( e );
            }
        }


            
        
        for (String e : equations ) {
            buffer.append( prefix+"  "+e+NEWLINE );
        }
        
        // A tap frame probe must not load the frame. The force p1.f[1..3] and torque p1.t[1..3]
        // are therefore each constrained to zero.
        if (isFrameProbe&&_isTapProbe) {
            
            String f = prefix+"  "+"p1.f";
            String t = prefix+"  "+"p1.t";
            for (int i=1; i <= 3; i++) {
                appendZeroConstraint(buffer, f, i);
                appendZeroConstraint(buffer, t, i);
            }
        }
    }
    
    private static void appendZeroConstraint(StringBuffer buffer, String prefix, int i) {
        buffer.append(prefix+"["+i+"] = 0;" + NEWLINE);
    }

    /**
     * Returns the reference to the first pin of the sensor with the name passed in.
     * 
     * @param prefix the name of the sensor
     * @return a string referring to the first pin of the sensor
     */
    public String getPin1( String prefix ) {
        return prefix+".p1";
    }
    
    public String getPin2( String prefix ) {
        return prefix+".p2";
    }
    

    /**
     * Returns the Modelica expression for the first pin. This is usually of the form fromBlock.outpin.
     * 
     * @return a string location of pin1 in the connected block
     */
    public String getPin1() {
        return _pin1;
    }
    
    /**
     * Returns the Modelica expression for the second pin or an empty list if there is only a single pin.
     * 
     * @return a string location of pin2 in the connected block
     */
    public String getPin2() {
        return _pin2;
    }
    
    /**
     * Sets the list of variables for this probe. Replaces whatever was previously set.
     * 
     * @param all new list of all variables for this probe
     */
    public void setAllComponents(List<ProbeComponent> all) {
        
        _all = all;
    }
    
    /**
     * Sets the list of probed variables for this probe. Replaces whatever was previously set.
     * 
     * @param probed new list of all probed variables for this probe
     */
    public void setProbedComponents(List<ProbeComponent> probed) {
        
        _probed = probed;
    }
    
    /**
     * Sets the reference for pin 1 in this probe
     * 
     * @param pin1
     */
    public void setPin1(String pin1) {
        
        _pin1 = pin1;
    }
    
    /**
     * Sets the reference for pin 2 in this probe
     * 
     * @param pin2
     */
    public void setPin2(String pin2) {
        _pin2 = pin2;
    }
    
    /**
     * Standalone entry point that prints sample output from VmUtils.appendAll. It is not used by
     * sensor generation.
     */
    public static void main (String []args) {
    	StringBuffer buffer = new StringBuffer();
    	String s = "one " + "two";
    	System.out.println(s);
    	VmUtils.appendAll(buffer,"one ", Math.exp(-1), " two ", '2', " Math.Pi "+Math.PI);
    	System.out.println(buffer);
    }

	public void addPinParameter(VmModelParameter parameter) {
		// Parameters are de-duplicated by name, so the first parameter added under a given name is
		// the one kept.
		if (_pinparameter == null) {
			_pinparameter = new ArrayList<VmModelParameter>();
		}
		// if it already exists, don't add it.
		for (VmModelParameter probeParam:_pinparameter){
			if (probeParam.getName().equals(parameter.getName())){
				return;
			}
		}
		_pinparameter.add(parameter);
	}

    /**
     * If two of the fields in the parent are connected, the parent's _all field might be missing
     * the name of one of the fields (the one with more than one field inside of it).
     * 
     * So, if the lists are the same size, replace the unnamed entry in the _all field with a copy
     * of the same entry from _probed.
     * 
     * If not the same size, the name data was lost and we will not be able to recover it. 
     */
    private void resolveComponentNames(){

        ProbeComponent nameLess = null;
        int unnamed = 0;
        for( int i = 0; i < _all.size(); ++i ) {
            ProbeComponent all = _all.get( i );
            
            String all_name = all.getName();
            // A null name is not treated as unnamed. A blank or whitespace-only name is.
            if(all_name != null && all_name.trim().equals( "" ) ) {
                // When the lists have equal size they are assumed to line up by index, so the
                // probed entry at the same position replaces the unnamed one.
                if( _all.size() == _probed.size() ){
                    _all.set( i, _probed.get( i ).copy() );
                }
                else{
                    ++unnamed;
                    nameLess = all;
                }
            }
        }
        
        // If there is only one unnamed component in all, we can take a guess at what it is.
        if( unnamed == 1 ){
            for( ProbeComponent probe : _probed ){
                // Is this probe already in the all list? If not, it is likely the
                // unnamed component
                if( findComponentInList( _all, probe.getDisplayName()) == null ){
                    // Add a copy of the probe to all
                    int allIdx = _all.indexOf( nameLess );
                    _all.set( allIdx, probe.copy() );
                    
                    return;
                }
            }
        }
    }
    
    
    /**
     * search for a probe component with a particular name, return it if
     * found.  If not found, return null.
     * @param components list of components
     * @param name display name of the probe component
     * @return the probe component found or null
     */
    private ProbeComponent findComponentInList( List<ProbeComponent> components, String name ){
        // Matching is by display name only, and the first match wins. A component with a null
        // display name throws here.
        ProbeComponent found = null;
        for( ProbeComponent probe : components ){
            if( probe.getDisplayName().equals( name )){
                found = probe;
                break;
            }
        }
        
        return found;
    }

}
