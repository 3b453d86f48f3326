/*
 * Attaches probes to a visual model diagram: on a connection between two pins, on one selected
 * icon, or on a single connector pin. It also decides whether that command is enabled. The static
 * getComponents reads a model class's "state" declarations from its Modelica library into a
 * ProbeComponent array, which is cached per class. The attach paths copy those arrays, resolve
 * array dimensions against icon parameters through resolveNumeric and applyDimensions, pick a free
 * default probe name, and pass a ProbeInfo to VmEditConnectTool.createProbe. Methods that read the
 * document model take a read lock around the read and release it only if they took it themselves.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmParameterInspector;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.view.probes.DifferentiatedProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.controller.view.probes.ProbeSensor;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmStateReader;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmConnectionManager;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The command object serves the attach-probe action: doCommand and isEnabled hand off to the
 * public static methods below, which hold no per-instance state.
 */
public class VmAttachProbe extends VmEditCommand
{
    
    private static final long serialVersionUID = -861204664464230219L;

    // the key is the fully qualified classname of the model (suffixed for the own-state-only
    // variant), the value is an array of
    // the quantities that the connector has
    private final static Map _componentcache = new HashMap();
    
    /**
     * The trailing dot lets these strings act as package prefixes in startsWith, so only classes
     * inside the named package match, not a package whose name merely begins with the same
     * letters.
     */
    private final static String ANALOG_ELECTRICAL_DOMAIN = "Modelica.Electrical.Analog."; //$NON-NLS-1$
    private final static String ROTATIONAL_MECHANICS_DOMAIN = "Modelica.Mechanics.Rotational."; //$NON-NLS-1$
    
    // this array includes className, sensorModelName, pin1, pin2, outputname, quantity
    private final static int PROBE_SENSOR_ARGS = 6;
    /**
     * Filled once by the static block with one list per domain prefix, holding ProbeSensor objects
     * in PROBE_DATA order; getAvailableProbes only reads it afterwards.
     */
    private static Map/*<String, List<ProbeSensor>>*/ _classTypes = new HashMap();
    /**
     * Caps the repeated VmSyntaxTools.simplify passes in resolveNumeric, so an expression that
     * keeps producing a new Dag still stops.
     */
    private static final int MAX_SIMPLIFY_ITERATIONS = 20;
    
    /**
     * A flat table read six entries at a time, in the order named in the PROBE_SENSOR_ARGS
     * comment. A null second pin marks a sensor wired to one pin only, such as PotentialSensor on
     * "p". The length must stay a multiple of six, or the static block indexes past the end of the
     * array.
     */
    private static String[] PROBE_DATA = {
        ANALOG_ELECTRICAL_DOMAIN, "CurrentSensor",  "p",       "n",       "i",  "Current",        //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        ANALOG_ELECTRICAL_DOMAIN, "PotentialSensor",  "p",     null,    "phi",  "Voltage",      //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        ROTATIONAL_MECHANICS_DOMAIN, "AccSensor",     "flange_a",  null,        "a",  "Acceleration",    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        ROTATIONAL_MECHANICS_DOMAIN, "AngleSensor",   "flange_a",  null,      "phi",  "Angle",          //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        ROTATIONAL_MECHANICS_DOMAIN, "SpeedSensor",   "flange_a",  null,        "w",  "Speed",          //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        ROTATIONAL_MECHANICS_DOMAIN, "TorqueSensor",  "flange_a",  "flange_b",  "tau",  "Torque",         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    };

    public static final boolean DEBUG_DIMENSION_RESOLUTION = false;

    /**
     * Groups the table rows by their domain prefix: the two electrical rows share one list and the
     * four rotational rows share another, each row wrapped in a ProbeSensor.
     */
    static 
    {
    	for (int i = 0; i < PROBE_DATA.length; i+= PROBE_SENSOR_ARGS)
    	{
    		String className = PROBE_DATA[i];
    		String sensorModelName = PROBE_DATA[i + 1];
    		String pin1Name = PROBE_DATA[i + 2];
    		String pin2Name = PROBE_DATA[i + 3];
    		String outputName = PROBE_DATA[i + 4];
    		String quantity = PROBE_DATA[i + 5];
    		
    		// Get-or-create: the first row of a domain creates its list, and later rows of the
    		// same domain append to it.
    		List sensorList = (List)_classTypes.get(className);
    		if (sensorList == null)
    		{
    			sensorList = new ArrayList();
    			_classTypes.put(className, sensorList);
    		}
    		
    		sensorList.add(new ProbeSensor(className, sensorModelName, pin1Name, pin2Name, outputName, quantity));
    	}
    }
    

    /**
     * Returns the quantities of each element of fromList, including the derived
     * quantities, keeping only the first quantity of each name. Where a name
     * matches an element of fromList, that element is used instead.
     */
    public static List<ProbeComponent> getQuantities(List<ProbeComponent> fromList)
    {
        // Records every name already emitted, so each name appears at most once in the result, in
        // the order first met across all expansions.
        Set matchingElems = new HashSet();
        List elems = new ArrayList();
        
        // create a map of the name of each ProbeComponent to the actual ProbeComponent.
        // this allows us to look through ProbeComponents to see if there are any dependencies.
        Map componentMap = new HashMap();
        // put overwrites, so if fromList holds two components with the same name, the later one is
        // the one substituted below.
        Iterator componentIt = fromList.iterator();
        while (componentIt.hasNext())
        {
            ProbeComponent component = (ProbeComponent)componentIt.next();
            componentMap.put(component.getName(), component);
        }

        // Example: fromList holds "phi" (quantity Angle) and "w". Expanding "phi" yields phi, a
        // derived speed "w" and a derived acceleration "a". Because "phi" and "w" are keys of
        // componentMap, the caller's own objects are emitted for them, and the derived "a" is
        // kept. Expanding the caller's "w" afterwards adds nothing, since "w" was already seen.
        Iterator fromIt = fromList.iterator();
        while (fromIt.hasNext()) 
        {
            ProbeComponent pc = (ProbeComponent) fromIt.next();
            List/*<ProbeComponent>*/ childElems = getQuantities(pc);
            Iterator elemIt = childElems.iterator();
            
            while (elemIt.hasNext())
            {
                ProbeComponent elem = (ProbeComponent)elemIt.next();
                String name = elem.getName();

                if (!matchingElems.contains(name))
                {
                    matchingElems.add(name);
                    
                    // Prefers the caller's own component over a derived one of the same name, so a
                    // quantity the model declares directly is not replaced by a computed
                    // derivative.
                    if (componentMap.containsKey(name))
                        elems.add(componentMap.get(name));
                    else
                        elems.add(elem);
                }
            }
        }
        return elems;
    }

    /**
     * Expands one component into itself plus its derived time derivatives, chosen by quantity. Any
     * quantity not handled below yields just the component itself.
     */
    public static List<ProbeComponent> getQuantities(ProbeComponent pc) 
    {
        List elems = new ArrayList();
        // An orientation is not listed itself. A new three-element angular velocity component
        // named "R.w" stands in for it, and recursing on that adds its derived angular
        // acceleration, giving two entries.
        if (pc.getQuantity().equals("Transformation"))
        {
            // if we have an orientation component, add its angular velocity instead.
            ProbeComponent angularVelocity = new ProbeComponent("AngularVelocity", "m/s", "R.w", false);
            angularVelocity.setDisplayName("w");
            angularVelocity.setDimensions(new int[] { 3 });
            elems.addAll(getQuantities(angularVelocity));
        }
        else if (!pc.getQuantity().equals("unknown"))
        {
            elems.add(pc);
            if (pc.getQuantity().equals("Angle"))
            {
                // The acceleration is built from the speed component, not from pc, so it is the
                // second derivative of the angle. Both derived components share pc's dimensions.
                ProbeComponent speed = new DifferentiatedProbeComponent("Speed", "m/s", "w", false, pc);
                speed.setDimensions(pc.getDimensions());
                elems.add(speed);
                ProbeComponent acceleration = new DifferentiatedProbeComponent("Acceleration", "m/s^2", "a", false, speed);
                acceleration.setDimensions(pc.getDimensions());
                elems.add(acceleration);
            }
            else if (pc.getQuantity().equals("AngularVelocity"))
            {
                ProbeComponent angularAcceleration = new DifferentiatedProbeComponent("AngularAcceleration", "m/s^2", "aa", false, pc);
                angularAcceleration.setDimensions(pc.getDimensions());
                elems.add(angularAcceleration);
            }
            else if (pc.getQuantity().equals("Length"))
            {
                // Same two-level chain as for Angle, but the speed is named "v" rather than "w".
                ProbeComponent speed = new DifferentiatedProbeComponent("Speed", "m/s", "v", false, pc);
                speed.setDimensions(pc.getDimensions());
                elems.add(speed);
                // Acceleration is the 2nd level derivative of length
                ProbeComponent acceleration = new DifferentiatedProbeComponent("Acceleration", "m/s^2", "a", false, speed);
                acceleration.setDimensions(pc.getDimensions());
                elems.add(acceleration);
            }
        }
        return elems;
    }
    
    /**
     * The full variant: besides the class's own state, it includes the state of components placed
     * in its diagram.
     */
    public static ProbeComponent[] getComponents(String className)
    {
    	return getComponents(className, false);
    }
    
    /**
     * Results are cached per className and per value of onlyThisComponent, so each variant
     * is cached separately. An empty
     * array is cached too, for unknown libraries and for IOExceptions, so failures are not
     * retried.
     */
    public static ProbeComponent[] getComponents(String className, boolean onlyThisComponent)
    {
    	// check the cache
    	String cacheKey = onlyThisComponent ? className + "#own" : className; //$NON-NLS-1$
    	// A cached empty array is still non-null, so a class that produced nothing is answered
    	// from the cache without another library lookup.
    	ProbeComponent[] cached = (ProbeComponent[])_componentcache.get(cacheKey);
        if (cached != null)
        	return cached;


        // When no library holds the class, stateList stays null and an empty array is cached for
        // this key.
        VmModelicaLibrary library = VmModelicaLibrary.findLibrary(className);
        java.util.List stateList = null;

        if (library != null)
        {
        	try 
            {
	            Dag modelDag = library.getModel(className);
	
	            // only connectors and models are searched for state
	            if (DagUtil.isFunctionNamed(modelDag, "connector") || DagUtil.isFunctionNamed(modelDag, "model"))  //$NON-NLS-1$//$NON-NLS-2$
	            {
	                // The arguments of the connector or model declaration; extractState scans them
	                // for "state", and extractChildConnectors scans them for "contents".
	                Dag[] children = DagUtil.getFunctionArguments(modelDag);
	
	                // get the list of stuff in the connector/model
	
	                stateList = new ArrayList();
	                extractState(children, stateList);
	                // The own-state variant stops here, so the result for className + "#own" never
	                // includes the state of components in its diagram.
	                if (!onlyThisComponent)
	                	extractChildConnectors(children, stateList);
	            }
            }
	        catch (IOException e)
	        {
	            WmiErrorLog.log(e);
	        }
        }
        
        // stateList is null when there is no library or the declaration is neither a connector nor
        // a model, giving a zero-length array.
        int arrayLength = (stateList != null)? stateList.size(): 0;
        ProbeComponent[] probeComponentArray = new ProbeComponent[arrayLength];
        for(int i = 0; i < probeComponentArray.length; i++)
        {
        	probeComponentArray[i] = (ProbeComponent) stateList.get(i);
        }

        // Entries are never removed, so later changes to a library class are not seen until the
        // process restarts.
        _componentcache.put(cacheKey, probeComponentArray);
        return probeComponentArray;
    }

    /**
     * Reads the "state" entries of a connector or model and adds a ProbeComponent
     * with the name, quantity, unit, flow and dimensions of each entry to stateList.
     * Entries whose type is a connector add the state of that connector instead.
     */
    private static void extractState( Dag[] eqList, List stateList )
            throws IOException
    {
        // Only equations whose left side is the name "state" are read, and their right side must
        // be a list. Any other argument of the declaration is skipped.
        for (int i=0; i < eqList.length; i++)
        {
            if (DagUtil.isEquation(eqList[i]) 
            		&& DagUtil.isNameNamed(eqList[i].getChild(0), "state"))  //$NON-NLS-1$
            {
                Dag list = eqList[i].getChild(1);

                if (DagUtil.isList(list))
                {
                    for (int j = 0; j < list.getLength(); j++)
                    {
                        String name = null;
                        String type = null;
                        String quantity = null;
                        String unit = null;
                        boolean isEnumeration = false;
                        boolean isFlow = false;

                        Dag stateChild = list.getChild(j);
                        
                        // The dimensions are taken from the whole entry before its fields are
                        // parsed, because both the connector branch and the array handling below
                        // need them.
                        Dag dims = VmStateReader.extractDimensions(stateChild);


                        // Reads the name, type and flow fields of the entry. flow counts as true
                        // only when its data is exactly "true". A field that appears twice keeps
                        // its last value.
                        if (DagUtil.isList(stateChild) )
                        {
                            for (int k = 0; k < stateChild.getLength(); k++)
                            {
                                if (DagUtil.isEquation(stateChild.getChild(k)))
                                {
                                    Dag eq = stateChild.getChild(k);
                                    if (DagUtil.isNameNamed(eq.getChild(0), "name"))  //$NON-NLS-1$
                                        name = eq.getChild(1).getData();
                                    else if (DagUtil.isNameNamed(eq.getChild(0), "type"))  //$NON-NLS-1$
                                        type = eq.getChild(1).getData();
                                    else if (DagUtil.isNameNamed(eq.getChild(0), "flow"))  //$NON-NLS-1$
                                        isFlow = eq.getChild(1).getData().equals("true"); //$NON-NLS-1$
                                }
                            }
                        }
                        
                        // Saved before the built-in-type check below may blank name, so the
                        // component still records its declared name as its outer name.
                        String outerName = name;

                        // The quantity and unit are looked up on the declaration of the entry's
                        // type, found through the library that holds that type.
                        VmModelicaLibrary library = VmModelicaLibrary.findLibrary(type);
                        if (library != null)
                        {
                            Dag typeDag = library.getModel(type);

                            if (typeDag != null)
                            {
                                // A "type" declaration carries quantity and unit as entries in its
                                // "parameters" list. Each parameter is a list of name/value
                                // equations.
                                if (DagUtil.isFunctionNamed(typeDag, "type") )  //$NON-NLS-1$
                                {
                                    // look for the parameters with the names 'quantity' and 'unit'
                                    Dag[] typeChildren = DagUtil.getFunctionArguments(typeDag);
                                    for (int k = 0; k < typeChildren.length; k++)
                                    {
                                        if (DagUtil.isEquation(typeChildren[k]) 
                                        		&& DagUtil.isNameNamed(typeChildren[k].getChild(0), "parameters"))  //$NON-NLS-1$
                                        {
                                            Dag parameters = typeChildren[k].getChild(1);
                                            // now search through the parameters for the
                                            // quantity parameter
                                            if (DagUtil.isList(parameters))
                                            {
                                                for (int l = 0; l < parameters.getLength(); l++)
                                                {
                                                    Dag param = parameters.getChild(l);
                                                    String paramName = null;
                                                    String paramValue = null;

                                                    if (DagUtil.isList(param))
                                                    {
                                                        for (int m = 0; m < param.getLength(); m++)
                                                        {
                                                            Dag child = param.getChild(m);
                                                            if (DagUtil.isEquation(child))
                                                            {
                                                                if (DagUtil.isNameNamed(child.getChild(0),
                                                                        "name"))  //$NON-NLS-1$
                                                                    paramName = child.getChild(1).getData();
                                                                else if (DagUtil.isNameNamed(child.getChild(0),
                                                                        "value"))  //$NON-NLS-1$
                                                                    paramValue = child.getChild(1).getData();
                                                            }
                                                        }
                                                    }

                                                    // check to see if the param name is 'quantity'
                                                    if (paramName != null && paramName.equals("quantity"))  //$NON-NLS-1$
                                                        quantity = paramValue;

                                                    // A parameter named "quantity" or "unit" overwrites
                                                    // any earlier one, so if either appears twice the
                                                    // last value wins.
                                                    if (paramName != null && paramName.equals("unit"))  //$NON-NLS-1$
                                                    	unit = paramValue;
                                                }
                                            }

                                        }

                                    }    

                                }
                                else if (DagUtil.isFunctionNamed(typeDag, "record"))
                                {
                                    // Only this one record type gets a quantity. getQuantities
                                    // later turns it into an angular velocity with its derivative.
                                    if (type.equals("Modelica.Mechanics.MultiBody.Frames.Orientation"))
                                        quantity = "Transformation";
                                }
                                else if ( DagUtil.isFunctionNamed(typeDag, "connector") )  //$NON-NLS-1$
                                {
                                    // This list describes the connector's internal state.
                                    List connectorStateList = new ArrayList();
                                    // For a connector-typed field, the connector's own state is
                                    // read recursively from the second child of its declaration.
                                    // Those entries are added to stateList in place of the field's
                                    // own quantity.
                                    Dag connectionList = typeDag.getChild(1);
                                    // we've identified that this field is an connector
                                    // we now need to find the contents, to add to our stateList
                                    extractState(connectionList.getChildrenAsArray(), connectorStateList);
                                    
                                    // When the field is declared as an array with a non-numeric
                                    // size, each inner component is tagged as OUTER, with the
                                    // field's dimensions and the field's name as outer name. This
                                    // lets a single-component probe later pass those dimensions
                                    // on, through setProbeDimensions.
                                    if (dims != null && !DagUtil.isNumber(dims))
                                    {
                                        // generate the list of states for this connector component
                                        for(Iterator it = connectorStateList.iterator(); it.hasNext();)
                                        {
                                            ProbeComponent state = (ProbeComponent) it.next();
                                            state.setDimensions(dims);
                                            state.setOuterName(name);
                                            state.setDimensionType(ProbeComponent.DimensionType.OUTER);
                                        }
                                    }
                                    // Type is then cleared, so quantity stays null.
                                    // getQuantityName turns null into "unknown", and getQuantities
                                    // later drops the field's own component. Only the connector's
                                    // inner state remains useful.
                                    stateList.addAll(connectorStateList);
                                    
                                    // clear out type so it doesn't get added
                                    type = null;
                                }
                                else if (DagUtil.isFunctionNamed(typeDag, "enumeration")) //$NON-NLS-1$
                                {
                                    // Only marks the entry. The name-blanking check below uses it
                                    // for enumerations whose name is missing or "value".
                                    isEnumeration = true;
                                }
                                else
                                {
                                    // this type is something we don't care about
                                    type = null;
                                }
                                
                            }
                        }

                        // if there were not units/quantities defined,
                        // just set based on the type
                        if ((quantity == null || quantity.length() == 0) 
                                && type != null)
                            quantity = getQuantityByType(type);
                        
                        // An empty string is used when no unit was found, so a component's unit is
                        // never null.
                        if (unit == null)
                            unit = "";  //$NON-NLS-1$

                        // Example: an entry of type Modelica.SIunits.Voltage with no quantity
                        // parameter gets quantity "Voltage" from the type's last segment. An entry
                        // with quantity "ElectricCurrent" becomes "Current".
                        quantity = getQuantityName(quantity);

                        // Entries of a built-in scalar type, and enumeration entries called
                        // "value" or left unnamed, get an empty name. outerName still keeps the
                        // declared name.
                        if (type != null 
                        	 && (type.equals("RealType") //$NON-NLS-1$
                        			|| type.equals("BooleanType") //$NON-NLS-1$
                        			|| type.equals("IntegerType") //$NON-NLS-1$
                        			|| type.equals("StringType") //$NON-NLS-1$
                        			|| (isEnumeration && (name == null || name.equals("value"))))) //$NON-NLS-1$
                            name = ""; //$NON-NLS-1$
                        
                        // Every entry builds a probe, but the check at the end of the loop keeps
                        // only entries with no dimensions or a one-entry dimension list.
                        ProbeComponent probe = new ProbeComponent(quantity, unit, name, isFlow, outerName);
                        
                        // if this is an array, get the different dimensions
                        if (dims != null && DagUtil.isList(dims))
                        {
                            // Example: dimensions [3] become the int array {3}. Dimensions [n]
                            // hold a non-integer Dag, so the Dag itself is stored and the
                            // component is marked UNRESOLVED, to be resolved later against icon
                            // parameters.
                            boolean canSetDimensions = true;
                            int[] dimensions = new int[dims.getLength()];
                            for (int k = 0; k < dimensions.length; k++)
                            {
                                Dag dim = dims.getChild(k);
                                if (!DagUtil.isInt(dim))
                                {
                                    canSetDimensions = false;
                                    break;
                                }
                                
                                dimensions[k] = DagUtil.parseInt(dim);
                            }

                            if (canSetDimensions)
                                probe.setDimensions(dimensions); 
                            else
                            {
                                probe.setDimensions(dims);
                                probe.setDimensionType(ProbeComponent.DimensionType.UNRESOLVED);
                            }
                        }
                        
                        // TODO: we're ignoring elements with dimensions
                        // that are not of length 1, we should
                        // try to store them, or prompt for index
                        if (dims == null || dims.getLength() == 1)
                            stateList.add( probe );
                    }
                }
            }
        }
    }
    
    /**
     * Looks through the "graphics" of the "diagram" in the "contents" of a model
     * for "component" entries, and adds a copy of the quantities of each
     * component's class to stateList.
     */
    private static void extractChildConnectors(Dag[] children, List stateList) throws IOException
    {
    	// find equation with "contents" on the LHS
    	Dag contents = null;
    	// Only the first "contents" equation is used. If there is none, this method adds nothing.
    	for (int i = 0, size = children.length; i < size; i++)
    	{
    		if (DagUtil.isEquation(children[i]) 
            		&& DagUtil.isNameNamed(children[i].getChild(0), "contents"))  //$NON-NLS-1$
            {
    			contents = children[i].getChild(1);
    			break;
            }
    	}
    	
    	// now find the element with "diagram" on the LHS
    	Dag diagram = null;
    	if (contents != null)
    	{
    		for (int i = 0, size = contents.getLength(); i < size; i++)
        	{
        		Dag element = contents.getChild(i);
        		// Only elements of type 18 are examined, and their first child's data is compared
        		// with "diagram". Other elements are skipped.
        		if (element.getType() != 18)
        			continue;
        		
        		String elementData = element.getChild(0).getData();
        		if (elementData == null || !elementData.equals("diagram"))
        			continue;
        		
        		diagram = element.getChild(1);
        		break;
        	}
    	}
    	
    	// now we need to go find the equation for the "graphics" field
    	Dag graphics = null;
    	if (diagram != null)
    	{
    		// Inside the diagram, the first equation whose left side is "graphics" holds the
    		// placed elements.
    		for (int i = 0, size = diagram.getLength(); i < size; i++)
    		{
    			Dag eq = diagram.getChild(i);
    			if (DagUtil.isEquation(eq) 
                		&& DagUtil.isNameNamed(eq.getChild(0), "graphics"))  //$NON-NLS-1$
                {
    				graphics = eq.getChild(1);
    				break;
                }
    		}
    	}
    		
        // now that we've found the graphics piece, we iterate through the graphic entries
    	// looking for "component" elements
    	if (graphics != null)
    	{
    		// Each "component" element of the graphics describes one placed component. Its data is
    		// scanned for "class", "component" and "dims" equations, and a repeated key keeps its
    		// last value.
    		for (int i = 0, size = graphics.getLength(); i < size; i++)
    		{
    			Dag element = graphics.getChild(i);
        		if (element.getType() != 18)
        			continue;
        		
        		String elementData = element.getChild(0).getData();
        		if (elementData == null || !elementData.equals("component"))
        			continue;
        		
        		Dag componentData = element.getChild(1);

        		// inside here we can iterate through "class", "component" and "dims"
        		String className = null;
        		String component = null;
        		Dag dims = null;
        		for (int j = 0, length = componentData.getLength(); j < length; j++)
        		{
        			Dag data = componentData.getChild(j);
        			if (!DagUtil.isEquation(data))
        				continue;
        			
        			Dag key = data.getChild(0);
        			Dag value = data.getChild(1);
        			String keyData = key.getData();
        			if (keyData != null && keyData.equals("class"))
        				className = value.getData();
        			else if (keyData != null && keyData.equals("component"))
        				component = value.getData();
        			else if (keyData != null && keyData.equals("dims"))
        				dims = value;
        		}
        		
        		
 
        		// Entries missing either the class or the component name are skipped. "dims" is
        		// optional and may stay null.
        		if (className != null && component != null)
        		{
        			// The full variant is requested, so nested diagrams are read recursively. Each
        			// class is read once, and later requests are served from the cache.
        			ProbeComponent[] results = getComponents(className);
        			if (results != null)
        			{
        				for (int a = 0; a < results.length; a++)
        				{
        					ProbeComponent cached = results[a];
        					// we have to copy the results because multiple children
        					// will use the same modelclass, while the component and outercomponent
        					// are different
        					String quantity = cached.getQuantity();
        					String unit = cached.getUnit();
        					String name = cached.getName();
        					boolean isFlow = cached.isFlow();
        					String outercomponent = component;
        					// Example: component "sub.pin" gives outer name "pin", while the full
        					// "sub.pin" is kept as the component name. A name without a dot is
        					// used whole.
        					int index = outercomponent.lastIndexOf('.');
        					if (index > 0)
        						outercomponent = outercomponent.substring(index + 1);
        					// A new component is built, so the shared cached array for className
        					// is never changed by setting outer name, component name or
        					// dimensions.
        					ProbeComponent copy = new ProbeComponent(quantity, unit, name, isFlow);
        					copy.setOuterName(outercomponent);
        					copy.setComponentName(component);
        					copy.setDimensions(dims);
        					stateList.add(copy);
        				}
        				
        			}
        		}
    		}
    	}
    }

    /**
     * A name without a dot, such as "RealType", is returned unchanged, and getQuantityName then
     * maps it to "Real".
     */
    public static String getQuantityByType(String quantity)
    {
        // if this is a type, like
        // Modelica.SIunits.Voltage or Modelica.SIunits.TemperatureDifference
        // the quantity should contain the postfix of the type, so
        // Voltage or TemperatureDifference.
        int index = quantity.lastIndexOf(".");
        if (index != -1)
            quantity = quantity.substring(index + 1);

        return quantity;
    }


    /**
     * Maps null to "unknown", which getQuantities(ProbeComponent) drops, and renames a few types
     * to display names. Any other string is returned as given.
     */
    public static String getQuantityName(String quantity)
    {
        // there are some special cases
        if (quantity == null)
            return "unknown";
        
        if (quantity.equals("ElectricPotential"))
            quantity = "Voltage";
        else if (quantity.equals("ElectricCurrent"))
            quantity = "Current";
        else if (quantity.equals("RealType"))
            quantity = "Real";
        else if (quantity.equals("BooleanType"))
            quantity = "Boolean";
        else if (quantity.equals("IntegerType"))
            quantity = "Integer";
        else if (quantity.equals("StringType"))
            quantity = "String";
        
        return quantity;
    }

    /**
     * Keeps each element of comp1 that equals some element of comp2, using ProbeComponent.equals,
     * in comp1's order. The returned objects are comp1's own, not copies, and a duplicate in comp1
     * is kept each time it appears.
     */
    public static List<ProbeComponent> intersect(ProbeComponent[] comp1, ProbeComponent[] comp2)
    {
        List/*<ProbeComponent>*/ results = new ArrayList();

        for (int i = 0; i < comp1.length; i++)
        {
            ProbeComponent pc = comp1[i];

            for (int j = 0; j < comp2.length; j++)
            {
                
                if (pc.equals(comp2[j]))
                {
                    results.add(pc);
                    break;
                }
            }
        }
        return results;
    }
    
    /**
     * Returns the sensor list whose domain prefix starts className, or null when none matches. The
     * two prefixes in PROBE_DATA do not overlap, so at most one can match.
     */
    public static List<ProbeSensor> getAvailableProbes(String className)
    {
    	List sensors = null;
    	
    	for (Iterator it = _classTypes.keySet().iterator(); it.hasNext(); )
    	{
    		String prefix = (String)it.next();
    		if (className.startsWith(prefix))
    			sensors = (List)_classTypes.get(prefix);
    	}
    	
    	return sensors;
    }
    
    /**
     * Picks the first sensor in the matching domain list whose getSensorClassName() is a prefix of
     * className, or returns null.
     */
    public static ProbeSensor getProbeSensor(String className)
    {
    	ProbeSensor probe = null;
    	
    	List probeList = VmAttachProbe.getAvailableProbes(className);
    	if (probeList != null)
    	{
    		for (Iterator it = probeList.iterator(); it.hasNext(); )
    		{
    			ProbeSensor sensor = (ProbeSensor)it.next();
    			if (className.startsWith(sensor.getSensorClassName()))
    			{
    				probe = sensor;
    				break;
    			}	
    		}
    	}
    	
    	return probe;
    }
    
    /**
     * Set by the first VmAttachProbe constructed. Until then getCommandResource returns null.
     */
    private static WmiCommand instance = null;
	private static String getCommandResource(int idx) 
	{
		String result = null;
		if (instance != null) 
		{
			result = instance.getResource(idx);
		}
		return result;
	}


    /**
     * Attaches a probe to a selected icon, using only the icon class's own state, not the state of
     * components inside it.
     */
    public static void attachProbe(VmIconView iconView) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	String modelName = iconView.getModelName();
    	VmDocumentModel documentModel = (VmDocumentModel)((VmIconModel)iconView.getModel()).getDocument();
        // Only this class's own state is used, without child connectors. The cached array is
        // shared, so each component is copied before its dimensions are changed.
        ProbeComponent[] components = VmAttachProbe.getComponents(modelName, true);
        // Holds the array components unchanged, or copies whose dimensions were resolved, so the
        // cached array itself is never changed.
        List probeComponentList = new ArrayList(components.length);
        // pull out the parameters from the IconModel, that may be used in dimensions
        List params = null;
        WmiModel iconModel = iconView.getModel();
        // The icon's parameters are read only from a VmIconAttributeSet. With any other attribute
        // set, params stays null for resolveNumeric.
        WmiAttributeSet atts = (iconModel != null)? iconModel.getAttributesForRead(): null;
        if (atts instanceof VmIconModel.VmIconAttributeSet)
        {
        	params = ((VmIconModel.VmIconAttributeSet)atts).getParameters();
        }
        
        for (int i = 0; i < components.length; i++)
        {
        	ProbeComponent component = components[i];
        	// first check to see if the dimensions can be used to resolve a number
        	Dag dimensions = VmAttachProbe.resolveNumeric(null, component.getUnresolvedDimension(), params);
        	if ((dimensions != null) && (dimensions.getType() == 30))
        	{
        		int length = dimensions.getLength();
        		int[] realDims = new int[length];
                for (int j = 0; j < length; j++)
                {
                    Dag dimensionDag = dimensions.getChild(j);
                    if (!DagUtil.isInt(dimensionDag))
                    {
                        continue;
                    }
                    realDims[j] = DagUtil.parseInt(dimensionDag);
                }
        		
        		component = component.copy();
        		component.setDimensions(realDims);
        		component.setDimensionType(ProbeComponent.DimensionType.INNER);
        	}
    		probeComponentList.add(component);
        }

        // Two independent copies are made: iconPcs is stored in the ProbeInfo, and pcs only
        // decides whether a probe is created.
        List iconPcs = VmAttachProbe.copy(probeComponentList);
        
        List pcs = VmAttachProbe.copy(iconPcs);
        if (pcs != null && pcs.size() > 0)
        {
            // find the next valid default name
            String probeName = documentModel.getNextDefaultProbeName();
            // With a null probe, the verifier checks the name against every probe in the document.
            VmAttachProbe.NameVerifier v = VmAttachProbe.getDefaultVerifier(documentModel, null);
                            
            // Takes successive default names until the verifier reports one that no probe uses.
            while (!v.isValid(probeName)) 
            {
                probeName = documentModel.getNextDefaultProbeName();
            }
           
            ProbeInfo info = new ProbeInfo(iconView.getComponentName(), "", iconPcs, new ArrayList()); //$NON-NLS-1$
            setProbeDimensions(info, iconPcs);
            VmProbeModel probeModel = VmEditConnectTool.createProbe(probeName, iconView, info);

        	// The dock panel may be absent. The probe is still created, and only the inspector
        	// step is skipped.
        	VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        	if (dockPanel != null)
        	{
        		dockPanel.getProbeInspector().populateInspector(probeModel);
        		dockPanel.showInspector("Probe");
        	}
        }

        // update the document immediately
        try
        {
            // The document update runs even when the icon had no state and no probe was created.
            documentModel.update(null);
        } catch (WmiNoUpdateAccessException e)
        {
            WmiErrorLog.log(e);
        }        
    }
    
    /**
     * Attaches a probe to a connection, keeping only state that both end pins share.
     */
    public static void attachProbe(VmConnectionView cView) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmDiagramView parent = (VmDiagramView) cView.getParentView();
        VmConnectionModel connectionModel = (VmConnectionModel) cView.getModel();
        VmDocumentModel documentModel = (VmDocumentModel) connectionModel.getDocument();
        String pin1 = connectionModel.getStartPinName();
        String pin2 = connectionModel.getEndPinName();
        
        // Each pin's class is the model class of the icon that owns the pin's connector. That icon
        // is found through getConnectorModel, including the array-name fallback there.
        String clazzName1 = getClassName(parent, pin1);
        String clazzName2 = getClassName(parent, pin2);
        ProbeComponent[] comp1 = getComponents(clazzName1);
        ProbeComponent[] comp2 = getComponents(clazzName2);
        
        // set up the dimensions based on the icon instance
        comp1 = applyDimensions(comp1, parent, pin1);
        // applyDimensions returns either the input array or a new array with changed copies. The
        // cached arrays from getComponents stay as they were.
        comp2 = applyDimensions(comp2, parent, pin2);
        
        // only the components that apply to both pins
        List pcs = intersect(comp1, comp2);
        
        // The expanded quantities only decide whether anything is worth probing. The ProbeInfo
        // receives copies of the intersected components, without derived ones.
        List quantities = VmAttachProbe.getQuantities(pcs);
        List iconPcs = VmAttachProbe.copy(pcs);
        List quantityPcs = VmAttachProbe.copy(quantities);

        // if we have some quantities, lets find some
        // names
        if (quantityPcs != null && quantityPcs.size() > 0)
        {
            // find the next valid default name
            String probeName = documentModel.getNextDefaultProbeName();
            VmAttachProbe.NameVerifier v = VmAttachProbe.getDefaultVerifier(documentModel, null);
                            
            while (!v.isValid(probeName)) 
            {
                probeName = documentModel.getNextDefaultProbeName();
            }
           
            // Unlike the icon and pin paths, the ProbeInfo here receives the two pin class names,
            // and no document update follows.
            ProbeInfo info = new ProbeInfo(clazzName1, clazzName2, iconPcs, new ArrayList()); //$NON-NLS-1$
            setProbeDimensions(info, iconPcs);
            VmProbeModel probeModel = VmEditConnectTool.createProbe(probeName, cView, info);

        	VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        	if (dockPanel != null)
        	{
        		dockPanel.getProbeInspector().populateInspector(probeModel);
        		dockPanel.showInspector("Probe");
        	}
        	
        }
    }
    
    /**
     * Makes a deep copy of each ProbeComponent in the list.
     */
    private static List copy(List pcs)
    {
        // A new list of copies, so later changes made through the ProbeInfo cannot reach cached
        // arrays. An empty input gives an empty list.
        List list = new ArrayList();
        
        Iterator it = pcs.iterator();
        while (it.hasNext())
        {
            ProbeComponent pc = (ProbeComponent)it.next();
            list.add(pc.copy());
        }
        
        return list;
    }
    
    /**
     * Finds the selection and based on the type of the selection choses to attach
     * a connector probe between two ports or a probe from one port.
     */
    public static void attachProbe(WmiDrawingSelection sel) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// Only the first selected view counts. A selection headed by anything other than a
    	// connection or an icon does nothing.
    	G2DView view = sel.getFirstSelectedView();
		if (view instanceof VmConnectionView)
		{
			attachProbe(((VmConnectionView)sel.getFirstSelectedView()));			
		}
		else if (view instanceof VmIconView)
		{
			attachProbe((VmIconView)view);
		}
    }
    
    /**
     * Using the VmConnectorPlaceholder attaches a probe to the connector that this PlaceHolder
     * is being shown on.
     */
    public static void attachProbe(VmIconView.VmConnectorPlaceholder placeholder) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// setup for figuring out the dimension stuff
		String connectorName = placeholder.getConnectorName();

    	// Attaches a probe to the connector pin shown by the placeholder, using the full state of
    	// the source icon's class.
    	VmIconView iconView = placeholder.getSourceIcon();
        VmDocumentView documentView = (VmDocumentView) placeholder.getDocumentView();
        VmDiagramModel diagramModel = documentView.getActiveModel().getDiagramCanvas();
        // The diagram view is found by mapping position 0 of the active diagram canvas to its
        // view. applyDimensions needs it to look up the connector by name.
        VmDiagramView diagramView = (VmDiagramView)WmiViewUtil.modelToView(
        		documentView, new WmiModelPosition(diagramModel, 0));
        String modelName = ((VmIconModel)iconView.getModel()).getModelName();
        ProbeComponent[] connectorComponents = VmAttachProbe.getComponents(modelName);
        connectorComponents = applyDimensions(connectorComponents, diagramView, connectorName);
        
        // remove the flow variables from the components
        List connectors = new ArrayList();
        // Flow components are left out, so only non-flow quantities of the pin are probed.
        for (int i = 0; i < connectorComponents.length; i++) 
        {
            if (!connectorComponents[i].isFlow())
            {
                connectors.add(connectorComponents[i]);
            }
        }
        
        VmAttachProbe.copy(VmAttachProbe.getQuantities(connectors));
        List iconPcs = VmAttachProbe.copy(connectors);

        VmDocumentModel vdm = (VmDocumentModel) documentView.getModel();
        // find the next valid default name
        String probeName = vdm.getNextDefaultProbeName();
        VmAttachProbe.NameVerifier v = VmAttachProbe.getDefaultVerifier(vdm, null);
                        
        while (!v.isValid(probeName)) 
        {
            probeName = vdm.getNextDefaultProbeName();
        }
       
        ProbeInfo info = new ProbeInfo(connectorName, "", iconPcs, new ArrayList()); //$NON-NLS-1$
        setProbeDimensions(info, iconPcs);
        // Resource 5 of the first constructed command is passed to the document update below, and
        // is null if no command has been constructed.
        String description = getCommandResource(5);
        VmProbeModel probeModel = VmEditConnectTool.createProbe(probeName, placeholder, info);
        
        // mark the probe as a port tap probe
        if (probeModel != null)
        {
            // The extra attribute marks this probe as a port tap, as opposed to the connection and
            // icon probes created by the other overloads.
            probeModel.addAttribute(VmProbeModel.PROBE_TYPE_KEY, VmProbeModel.ProbeType.PortTap);
        }
        
        try
        {
            vdm.update(description);
        }
        catch (WmiNoUpdateAccessException e)
        {
            WmiErrorLog.log(e);
        }
    	
    	VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
    	if (dockPanel != null)
    	{
    		dockPanel.getProbeInspector().populateInspector(probeModel);
    		dockPanel.showInspector("Probe");
    	}
    	
    }
    

    /**
     * Helpful method that returns the IconModel that is referenced by the connectorName
     */
	private static VmIconModel getConnectorModel(VmDiagramView diagramView, String connectorName)
	{
    	// Finds the connector published under connectorName in the diagram and returns the model
    	// of the icon it belongs to, or null when none is found.
    	VmIconModel iconModel = null;
    	VmConnectionManager.VmConnectionPublisher connectorView = diagramView.getConnector(connectorName);
    	
    	// handle the case where the connectorName is an array
    	if (connectorView == null && connectorName != null && connectorName.indexOf("[") > 0)
    	{
    		// Example: when "bus[2]" is not found, "bus" is tried. The check is > 0, so a name
    		// that starts with "[" gets no fallback.
    		int index = connectorName.indexOf("[");
    		connectorName = connectorName.substring(0, index);
    		connectorView = diagramView.getConnector(connectorName);	
    	}
    	
    	if (connectorView != null)
    	{
    		iconModel = (VmIconModel)connectorView.getSourceIcon().getModel();
    	}
    	return iconModel;
    }
    
    /**
     * Example: one OUTER component with dimensions {4} gives the ProbeInfo a type-30 Dag holding
     * the int Dag 4. Two or more components, or a component of another dimension type, leave the
     * info's dimensions unset.
     */
    private static void setProbeDimensions(ProbeInfo info, List probes)
    {
        // if this probe only has one component, and the component is declared
        // using outer declarations (such as some_var[10] instead of input/output some_var[10];)
        // we need to store this value and reuse it when we map this probe to a block
        if (probes.size() == 1)
        {
        	ProbeComponent pc = (ProbeComponent)probes.get(0);
        	if (pc.getDimensionType() == ProbeComponent.DimensionType.OUTER)
        	{
        		int[] dimensions = pc.getDimensions();
        		if (dimensions != null)
        		{
        			int length = dimensions.length;
        			Dag[] dags = new Dag[length];
        			for (int i = 0; i < length; i++)
        				dags[i] = DagUtil.createIntDag(dimensions[i]);
        			info.setDimensions(Dag.createDag(30, dags, null, false));
        		}
        	}
        }
    }
    

    
    /**
     * Sets up the dimensions of the ProbeComponents based on the 'dimensions' attribute
     * on the actual instance of the particular model, resolved with the parameters
     * of the containing icon or of the connector.
     */
    private static ProbeComponent[] applyDimensions(ProbeComponent[] components, VmDiagramView parent, String connectorName) throws WmiNoReadAccessException
    {
        // find the connector declaration and hopefully grab its dimensions field
    	ProbeComponent[] results = components;
    	// The document view is needed by VmParameterInspector to build full parameter lists for
    	// the icons below.
    	VmDocumentView docView = (VmDocumentView)parent.getDocumentView();
    	Dag dimensions = null;
    	VmIconModel connectorModel = getConnectorModel(parent, connectorName);
    	List params = null;
    	VmIconModel parameterContainer = null;
    	if (connectorModel != null)
    	{
    		dimensions = ((VmIconModel.VmIconAttributeSet)connectorModel.getAttributesForRead()).getDimensions();
    		// use the parameters of the containing icon if there is one,
    		// otherwise those of the connector
    		int index = connectorName.lastIndexOf(".");
    		VmIconModel containerModel = null;
    		// Example: for connector "motor.flange", the icon "motor" supplies the parameters. If
    		// it is not found, or the name has no dot, the connector's own icon supplies them.
    		if (index > 0)
    		{
    			String containerName = connectorName.substring(0, index);
    			VmDiagramModel diagramModel = (VmDiagramModel)parent.getModel();
    			containerModel = diagramModel.getIcon(containerName);
    			if (containerModel != null)
    			{
    				params = VmParameterInspector.generateFullParamList(docView, containerModel);
    				parameterContainer = containerModel;
    			}
    		}
    		
    		if (params == null)
    		{
    			params = VmParameterInspector.generateFullParamList(docView, connectorModel);
    			parameterContainer = connectorModel;
    		}
    	}

    	// The connector's own array size is applied as OUTER dimensions only when it is symbolic
    	// and the connector name has no index. A name such as "bus[2]" already picks one element,
    	// so this step is skipped for it.
    	if (dimensions != null && !(DagUtil.isNumber(dimensions)) && connectorName.indexOf("[") < 0)
    	{
	        Dag resolvedDims = resolveNumeric(parameterContainer, dimensions, params);
	        // Only a single-dimension result is applied. For example, a resolved [3] is applied,
	        // while [2,3] leaves the components as they were.
	        if (resolvedDims != null && resolvedDims.getLength() == 1)
	        {
		        results = applyDimensions(components, resolvedDims);
	        }
    	}
        
        // for each component that has a variable dimension use these dimensions
        // check to see if we can do a simple reassignment
        if (components != null)
        {
        	// Copy-on-write: the array is cloned only when the first component actually changes.
        	// Untouched results, which may be the cached array, are never written.
        	ProbeComponent[] copy = null;
	        for (int i = 0, size = results.length; i < size; i++)
	        {
	        	ProbeComponent component = results[i];
	        	Dag unresolved = component.getUnresolvedDimension();
	        	if (unresolved != null)
	        	{
	        		Dag resolved = resolveNumeric(parameterContainer, unresolved, params);
	        		if (resolved != null)
	        		{
	        			// If the container's parameters leave a symbol unresolved, the connector
	        			// icon's own parameters are tried once before giving up.
	        			int[] dims = toIntArray(resolved);
	        			if (dims == null)
	        			{
	                        // retry with the parameters of the connector itself
			        		resolved = resolveNumeric(parameterContainer, unresolved, connectorModel.getParameters());
			        		if (resolved != null)
			        			dims = toIntArray(resolved);
	        			}
	
	        			if (dims != null)
	        			{
	        				if (copy == null)
			            	{
			            		copy = new ProbeComponent[size];
			            		System.arraycopy(results, 0, copy, 0, size);
			            	}
	        				copy[i] = component.copy();
	        				copy[i].setDimensions(dims);
	        		        copy[i].setDimensionType(ProbeComponent.DimensionType.INNER);
	        			}
	        		}
	        	}
	        }
	        
	        if (copy != null)
	        	results = copy;
        }
        
        return results;
    }

    /**
     * Takes the connector name and looks up the placeholder that the connection is associated with.  
     * The icon model of its source icon is searched for the dimensions attribute, which is
     * resolved with the parameters of the named component in the diagram.
     */
    public static Dag resolveDimensions(VmDiagramView parent, String connectionName) throws WmiNoReadAccessException
    {
    	// Returns null unless the connection is a connector placeholder. It returns the source
    	// icon's raw dimensions when they cannot be resolved further.
    	Dag simple = null;
    	
    	// first check the connector Name
    	VmConnectionManager.VmConnectionPublisher connection = parent.getConnector(connectionName);
 
    	if (connection instanceof VmIconView.VmConnectorPlaceholder)
    	{
    		VmIconView.VmConnectorPlaceholder placeholder = (VmIconView.VmConnectorPlaceholder)connection;
    		VmDiagramModel parentModel = (VmDiagramModel)parent.getModel();
		
    		WmiAttributeSet set = ((VmIconModel)placeholder.getSourceIcon().getModel()).getAttributesForRead();
	        if (set instanceof VmIconModel.VmIconAttributeSet)
	        {
	            simple = ((VmIconModel.VmIconAttributeSet) set).getDimensions();
	            // Only a one-entry dimension list of type 30 is resolved. Any other value is
	            // returned as read.
	            if (simple != null && (simple.getType() == 30) && (simple.getLength() == 1))
	            {
	        		VmIconModel iconModel = null;
	        		// Example: "motor.flange" looks up component "motor" first, using the first
	        		// dot, and falls back to the whole name when that finds nothing.
	        		int index = connectionName.indexOf(".");
	        		if (index > 0)
	        		{
	        			iconModel = parentModel.findComponent(connectionName.substring(0, index));
	        		}
	        		if (iconModel == null)
	        		{
	        			iconModel = parentModel.findComponent(connectionName);
	        		}
	            	
	            	if (iconModel != null)
	            	{
		            	set = iconModel.getAttributesForRead();
			            if (set instanceof VmIconModel.VmIconAttributeSet)
			            {
			            	List params = ((VmIconModel.VmIconAttributeSet) set).getParameters();
	            			// The parameters of the found component replace symbols in the
	            			// dimension. No parent icon is passed, so no component name qualifies
	            			// the simplification.
	            			simple = resolveNumeric(null, simple, params);
			            }
		            }
	            }            
	        }
    	}

    	return simple;
    }
    
    /**
     * Method takes the dimension dag and does a substitution using the composite Model's values
     * or defaults that might be inherent in the composite model.
     *
     */
    public static Dag resolveNumeric(VmIconModel parent, Dag expression, List<VmSubmodel.VmModelParameter> params) throws WmiNoReadAccessException
    {
    	// The icon's component name, when given, is passed to every simplify call. A null parent
    	// simplifies with no component name.
    	String modelName = null;
    	if (parent != null)
    		modelName = parent.getComponentName();
    	Dag result = expression;
    	int i = 0;
    	
		// attempt to substitute using values from the composite model
		// this is done by using the SyntaxTools.simplify()
		Dag substitution = VmSyntaxTools.simplify(modelName, null, result, params);
		// Repeats until simplify returns the very same object, by reference, or the iteration cap
		// is reached. That allows at most 21 simplify calls in total.
		while (substitution != result)
		{
			result = substitution;
			substitution = VmSyntaxTools.simplify(modelName, null, result, params);
			i = i + 1;
			if (i == MAX_SIMPLIFY_ITERATIONS)
				break;
		}
		
		// convert the values that evaluate to whole numbers to int
		if (substitution != null && substitution.getType() == 30)
		{
			// Each entry of a type-30 result is replaced by an int Dag when it evaluates to a
			// whole number. Entries of type 1 or 2 are kept as they are.
			int length = substitution.getLength();
			Dag[] dags = new Dag[length];
			for (int j = 0; j < length; j++)
			{
				Dag converted = substitution.getChild(j);
				switch (converted.getType())
				{
					case 1: // fall through
					case 2: 
						break;
					
					default:
						// Example: an entry that evaluates to 4.0 becomes the int Dag 4, while one
						// that evaluates to 2.5 is kept unchanged.
						double value = VmSyntaxTools.evalf(converted); 
						int intValue = (int)value;
						if (value == (double)intValue)
							converted = DagUtil.createIntDag(intValue);
						break;
					
				}
				dags[j] = converted;
			}
			// A new list Dag is built even when no entry changed, so callers get a new list Dag
			// whenever the result has type 30.
			substitution = DagUtil.createListDag(dags);
		}
		
		return substitution;
    }
    
    
    /**
     * Applies connector-level dimensions to every component, always on copies. A null or
     * non-type-30 resolvedDims returns the input array unchanged.
     */
    private static ProbeComponent[] applyDimensions(ProbeComponent[] components, Dag resolvedDims)
    {
        ProbeComponent[] results = components;
        if (components != null)
        {
	        int size = components.length;
	        if (resolvedDims != null && (resolvedDims.getType() == 30))
	        {
	        	// dims is null when any entry is not a number. In that case the Dag itself is
	        	// stored on each copy instead of an int array.
	        	int[] dims = toIntArray(resolvedDims);
        		boolean isNumber = (dims != null);
        		
	        	results = new ProbeComponent[size];
	            // keep the dimensions on the actual component type, if we don't
	            // have an unresolved dimension, and set the type to OUTER
	            for (int i = 0; i < size; i++)
	            {
	            	
	            	ProbeComponent component = components[i];
	            	ProbeComponent copy = component.copy();
	            	Dag unresolved = copy.getUnresolvedDimension();
	            	// A component with its own unresolved dimension gets a single zero dimension
	            	// and keeps its dimension type. All others become OUTER with the connector's
	            	// dimensions.
	            	if (unresolved != null)
	            	{
	            		// the component's own dimension is unresolved, so store
	            		// a list with a single zero dimension
	            		Dag resolution = DagUtil.createListDag(new Dag[] {DagConstants.ZERO});
	            		copy.setDimensions(resolution);
	                	results[i] = copy;
	            	}
	            	else
	            	{
	            		copy.setDimensionType(ProbeComponent.DimensionType.OUTER);
		            	if (isNumber)
		            		copy.setDimensions(dims);
		            	else
		            		copy.setDimensions(resolvedDims);
		            	results[i] = copy;
	            	}
	            }
	        }
        }
        return results;
    }
    
    /**
     * Returns one int per entry of a type-30 list when every entry is a number. It returns null
     * otherwise, including for a null or non-type-30 Dag, and an empty list gives an empty array.
     */
    private static int[] toIntArray(Dag dims)
    {
    	int[] result = null;
    	boolean isNumber = false;
    	if ((dims != null) && (dims.getType() == 30))
    	{
    		isNumber = true;
    		int length = dims.getLength();
    		result = new int[length];
    		for (int i = 0; i < length; i++)
    		{
    			Dag dim = dims.getChild(i);
    			if (!DagUtil.isNumber(dim))
    			{
    				isNumber = false;
    				break;
    			}
    			result[i] = DagUtil.parseInt(dim);
    		}
    	}
    	
    	return (isNumber)?result: null;
    }
    
    /**
     * Returns the class name of the model of the icon that owns the
     * connector referenced by pinName, or null if there is none.
     */
    private static String getClassName(VmDiagramView view,
            String pinName) throws WmiNoReadAccessException
    {                     
        // Null when no connector of that name, or of its unindexed base name, exists in the
        // diagram.
        VmIconModel connectorModel = getConnectorModel(view, pinName);
        return (connectorModel != null)? connectorModel.getModelName(): null;
    }

    public VmAttachProbe()
    {
    	// The command's default name. Other names create further instances that share the same
    	// static state.
    	this("Edit.AttachProbe");
    }
    
    public VmAttachProbe(String commandName)
    {
        super(commandName);
        // Only the first constructed instance is kept, and getCommandResource reads resources from
        // it.
        if (instance == null) 
        {
            instance = this;
        }
    }

    /**
     * A pin under the mouse takes precedence. Otherwise the current drawing selection is used, and
     * an event from a non-view source does nothing.
     */
    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	if (event.getSource() instanceof WmiView)
    	{
    		VmDocumentView documentView = (VmDocumentView)((WmiView)event.getSource()).getDocumentView();
    		VmIconView.VmConnectorPlaceholder placeholder = VmEditConnectTool.getPinUnderMouse();
    		if (placeholder != null)
    		{
    			attachProbe(placeholder);
    		}
    		else
    		{
    			WmiSelection selection = documentView.getSelection();
    			if (selection instanceof WmiDrawingSelection)
    			{
    				WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
    				attachProbe(drawingSelection);
    			}
    		}
    	}
    }
    
    public boolean isEnabled(WmiView sourceView)
    {
        return VmAttachProbe.enableProbeAttachment(sourceView);
    }
    
    /**
     * Enabled for a connection, a pin under the mouse, or a single icon whose submodel declares
     * state. It is then narrowed: the document view must be a VmDocumentView, the target must not
     * sit inside a library submodel, and a frame connection may hold only one probe.
     */
    public static boolean enableProbeAttachment(WmiView sourceView)
    {
        boolean enabled;
        
        // A null source view leaves documentView null, which later forces the result to false.
        WmiMathDocumentView documentView = (sourceView != null)? sourceView.getDocumentView(): null;
        // is this a connector (in case of context menu)
        enabled = (sourceView instanceof VmConnectionView) || (getConnection(documentView) != null) || (VmEditConnectTool.getPinUnderMouse() != null);

        // if not then check whether an icon with state is selected
        if (!enabled && documentView != null)
        {
	        WmiSelection selection = documentView.getSelection();
	        if (selection instanceof WmiDrawingSelection)
	        {
	        	WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
	        	// Only a single-icon selection is checked for state. Selecting several views
	        	// leaves the command disabled unless an earlier check enabled it.
	        	if (drawingSelection.getViewCount() == 1)
	        	{
		        	G2DView view = drawingSelection.getFirstSelectedView();
		            if (view instanceof VmIconView)
		            {
		                String modelName = ((VmIconView)view).getModelName();
		                VmDocumentModel documentModel = (VmDocumentModel)documentView.getModel();
		                // The read lock is taken only when this thread does not already hold the
		                // write lock, and the finally block releases it only in that case.
		                boolean ownsLock = WmiModelLock.ownsWriteLock(documentModel);
		                // locked for read
		                if (!ownsLock)
		            		WmiModelLock.readLock(documentModel, true);
		                try
		                {
			                VmSubmodel submodel = documentModel.getSubmodel(modelName);
			                if (submodel != null)
			                {
				                WmiAttributeSet attrSet = submodel.getAttributesForRead();
				                if (attrSet instanceof VmSubmodel.VmSubmodelAttributeSet)
				                {
				                    // The icon qualifies only when its submodel's state list is
				                    // non-empty. A missing submodel leaves the command disabled.
				                    List list = ((VmSubmodel.VmSubmodelAttributeSet) attrSet).getState();
				                    enabled = (list != null && list.size() > 0);
				                }
			                }
		                }
		                catch (WmiNoReadAccessException e)
		                {
		                	WmiErrorLog.log(e);
		                }
		                finally
		                {
			                if (!ownsLock)
		                		WmiModelLock.readUnlock(documentModel);
		                }
		            }
	        	}
	        }
        }
        
        // lastly check that the command applies to a VmDocumentView
        if (!(documentView instanceof VmDocumentView)) enabled = false;

        if (enabled)
        {
        	// find the model of the connection or the selected view
        	WmiModel context = null;
        	WmiView contextView = null;
        	// The context model comes from the source connection, then a single selected
        	// connection, then the first selected view. A pin under the mouse alone may leave
        	// context null, which skips the checks below.
        	if (sourceView instanceof VmConnectionView)
        		contextView = sourceView;
        	else
        		contextView = getConnection(documentView);
        	
        	if (contextView != null)
        		context = contextView.getModel();
        	
        	if (context == null)
        	{
        		WmiSelection selection = documentView.getSelection();
        		if (selection instanceof WmiDrawingSelection)
        		{
        			WmiDrawingSelection dwgSelection = (WmiDrawingSelection)selection;
        			WmiView view = dwgSelection.getFirstSelectedView();
        			if (view != null)
        				context = view.getModel();
        		}
        	}
        	
        	// ensure that the model is not inside a library submodel
        	if (context != null)
        	{
         		WmiMathDocumentModel documentModel = context.getDocument();
                boolean ownsLock = WmiModelLock.ownsWriteLock(documentModel);
                // locked for read
                if (!ownsLock)
            		WmiModelLock.readLock(documentModel, true);
        		try
        		{
        			// The nearest layered ancestor decides. If its attributes mark it as a library
        			// submodel, the command is disabled.
        			WmiModel layeredModel = WmiModelSearcher.findFirstAncestor(context, WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG));
        			if (layeredModel != null)
        			{
        				WmiAttributeSet attrs = layeredModel.getAttributesForRead();
        				if (attrs instanceof VmSubmodel.VmSubmodelAttributeSet)
        				{
        					enabled = !((VmSubmodel.VmSubmodelAttributeSet)attrs).isLibrary();
        				}
        			}
        		}
        		catch (WmiNoReadAccessException e)
        		{
        			WmiErrorLog.log(e);
        		}
        		finally
        		{
        			if (!ownsLock)
        				WmiModelLock.readUnlock(documentModel);
        		}
        	}
        	
        	// a connection between frame connectors may only have one probe
        	if (enabled && (context instanceof VmConnectionModel))
        	{
        		// A connection whose start pin belongs to a DFP or MultiBody Frame class is
        		// disabled once any probe in the current diagram context already refers to this
        		// exact connection object.
        		VmConnectionModel connectionModel = (VmConnectionModel)context;
        		VmDocumentModel documentModel = (VmDocumentModel)documentView.getModel();
                boolean ownsLock = WmiModelLock.ownsWriteLock(documentModel);
                // locked for read
                if (!ownsLock)
            		WmiModelLock.readLock(documentModel, true);
        		try
        		{
        			String startName = connectionModel.getStartPinName();
        			// The start pin's class is resolved in the connection's parent model,
        			// recursing into submodels for dotted pin names.
        			String className = getClassName(context.getParent(), startName);
        			if (className != null && (className.startsWith("DFP") || className.startsWith("Modelica.Mechanics.MultiBody.Interfaces.Frame")))
        			{
        		        Iterator it = documentModel.getProbes(((VmDocumentView)documentView).getDiagramContext());
        		        
        		        if (it != null)
        		        {
	        		        while (it.hasNext())
	        		        {
	        		        	VmProbeModel probe = (VmProbeModel)it.next();
	        		        	if (probe.getConnectionModel() == context)
	        		        	{
	        		                enabled = false;
	        		        		break;
	        		        	}
	        		        }
        		        }
        			}
        		}
        		catch (WmiNoReadAccessException e)
        		{
        			WmiErrorLog.log(e);
        		}
        		finally
        		{
        			if (!ownsLock)
        				WmiModelLock.readUnlock(documentModel);
        		}
        	}
        }
        
        return enabled;
    }
    
    /**
     * Searches the icons among model's children, in child order. It returns the model name of the
     * first icon whose component name, or the last segment of it, equals name, and null when
     * nothing matches.
     */
    private static String getClassName(WmiCompositeModel model, String name) throws WmiNoReadAccessException
    {
    	String className = null;
    	if (name != null)
    	{
    		VmDocumentModel documentModel = (VmDocumentModel)model.getDocument();
	    	int index = name.lastIndexOf(".");
	    	// Example: for "motor.flange", the remainder is "motor". When an icon named "motor" is
	    	// found, its submodel's diagram canvas is searched for "flange".
	    	String remainder = (index > 0)? name.substring(0, index): null;
	    	for (int i = 0, size = model.getChildCount(); i < size; i++)
	    	{
	    		WmiModel child = model.getChild(i);
	    		if (child instanceof VmIconModel)
	    		{
	    			VmIconModel iconModel = (VmIconModel)child;
	    			String componentName = iconModel.getComponentName();
	    			int lastDot = componentName.lastIndexOf(".");
	    			if (lastDot > 0 && name.equals(componentName.substring(lastDot + 1)))
	    				return iconModel.getModelName();
	    			else if (name.equals(componentName))
	    				return iconModel.getModelName();
	    			else if (remainder != null && remainder.equals(componentName))
	    			{
	    				VmSubmodel submodel = documentModel.getSubmodel(iconModel.getModelName());
	    				if (submodel != null)
	    				{
	    					VmDiagramModel canvas = submodel.getDiagramCanvas();
	    					return getClassName(canvas, name.substring(index + 1));
	    				}
	    			}
	    		}
	    	}
    	}
    	return className;
    }

    /**
     * Returns the connection only when exactly one view is selected and it is a connection view.
     * Otherwise it returns null.
     */
    private static VmConnectionView getConnection(WmiMathDocumentView view)
    {
    	VmConnectionView connectionView = null;
      	if (view != null)
       	{
	   		WmiSelection selection = view.getSelection();
	   		if (selection instanceof WmiDrawingSelection)
	   		{
	   			WmiDrawingSelection dwgSelection = (WmiDrawingSelection)selection;
	   			if (dwgSelection.getViewCount() == 1)
	   			{
	   				G2DView selectedView = dwgSelection.getFirstSelectedView();
	   				if (selectedView instanceof VmConnectionView)
	   				{
	   					connectionView = (VmConnectionView)selectedView;
	   				}
	   			}
	   		}
        }
       	return connectionView;
    }
    
    
    
    /**
     * Lets callers decide whether a candidate probe name may be used, for example in the
     * default-name loops above.
     */
    public static interface NameVerifier
    {
        public boolean isValid(String name);
    }
    
    public static VmAttachProbe.NameVerifier getDefaultVerifier(VmDocumentModel vdm, VmProbeModel probe)
    {
        return new VmAttachProbe.DefaultVerifier(vdm, probe);
    }
    
    /**
     * Accepts a name only when the document reports it unused by every probe other than the one
     * given, and rejects it when the read cannot be done.
     */
    public static class DefaultVerifier implements VmAttachProbe.NameVerifier
    {
        
        private VmDocumentModel docModel = null;
        private VmProbeModel probe = null;
        
        public DefaultVerifier(VmDocumentModel model, VmProbeModel probe)
        {
            if (model == null)
                throw new NullPointerException("VmDocument Cannot be null");
            
            this.docModel = model;
            this.probe = probe; // this is used to ignore a specific probe when comparing names
        }
        
        public boolean isValid(String str)
        {
            boolean valid = false;
            // hasLock is checked first so that a caller already holding a lock is not asked to
            // lock again. The unlock in finally happens only if this method took the lock.
            boolean alreadyHasLock = WmiModelLock.hasLock(docModel, 0);
            if (alreadyHasLock || WmiModelLock.readLock(docModel, true))
            {
                try
                {
                    // Stays false when the read lock could not be taken or the read failed, so an
                    // unreadable document rejects every name.
                    valid = !docModel.probeNameInUse(str, probe);
                }
                catch (WmiNoReadAccessException e)
                {
                    WmiErrorLog.log(e);
                }
                finally
                {
                    if (!alreadyHasLock)
                        WmiModelLock.readUnlock(docModel);
                }
            }
            
            return valid;
        }
    }
    
}
