/*
 * Turns a visual-modeling submodel into a list of key/value Dag nodes, each a two-element kind-20
 * Dag pairing a name key with a value. writeArguments is the entry point. For a submodel attribute
 * set it appends, in a fixed order, scalar attributes, parameters, constants, state variables,
 * enumerations, overrides and list attributes. It then calls writeChildren, which appends one
 * contents node built from each child's Dag. Lists of items are wrapped in kind-30 Dags before
 * being paired with their key. The static _activeMain, set through setMain, is shared by every
 * instance and decides which model receives the document's probes, so it must be set before
 * writing to have any effect.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on createDag, inherited from VmDagWriter, to turn each child and probe into a Dag;
 * writeArguments fills the argument list for one model.
 */
public class VmModelWriter extends VmDagWriter {

	// keys for important dag names
    private final static Dag CONTENTS_KEY = DagUtil.createNameDag("contents");
    private final static Dag EQUATIONS_KEY = DagUtil.createNameDag("equations");
    private final static Dag EXTENDS_KEY = DagUtil.createNameDag("extends");
    private final static Dag IMPORTS_KEY = DagUtil.createNameDag("imports");
    private final static Dag TYPE_KEY = DagUtil.createNameDag("type");
    private final static Dag PARTIAL_KEY = DagUtil.createNameDag("partial");
    private final static Dag ENCAPSULATED_KEY = DagUtil.createNameDag("encapsulated");
    private final static Dag INFO_KEY = DagUtil.createNameDag("infoclass");

    private final static Dag DESCRIPTION_KEY = DagUtil.createNameDag("description");
    private final static Dag PARAMETERS_KEY = DagUtil.createNameDag("parameters");
    private final static Dag ENUMERATION_KEY = DagUtil.createNameDag("enumeration");
    private final static Dag CONSTANTS_KEY = DagUtil.createNameDag("constants");
    private final static Dag STATE_KEY = DagUtil.createNameDag("state");

    /**
     * Keys used inside each state variable's own list; STATE_TYPE_KEY and STATE_COMMENT_KEY use
     * the same names as TYPE_KEY and DESCRIPTION_KEY.
     */
    private final static Dag STATE_NAME_KEY = DagUtil.createNameDag("name");
    private final static Dag STATE_TYPE_KEY = DagUtil.createNameDag("type");
    private final static Dag STATE_FLOW_KEY = DagUtil.createNameDag("flow");
    private final static Dag STATE_DIMS_KEY = DagUtil.createNameDag("dims");
    private final static Dag STATE_VISIBLE_KEY = DagUtil.createNameDag("visible");
    private final static Dag STATE_STREAM_KEY = DagUtil.createNameDag("stream");
    private final static Dag STATE_START_KEY = DagUtil.createNameDag("start");
    private final static Dag STATE_FIXED_KEY = DagUtil.createNameDag("fixed");
    private final static Dag STATE_DISCRETE_KEY = DagUtil.createNameDag("discrete");
    private final static Dag STATE_PROTECTED_KEY = DagUtil.createNameDag("protected");
    private final static Dag STATE_COMMENT_KEY = DagUtil.createNameDag("description");
    private final static Dag STATE_VALUE_KEY = DagUtil.createNameDag("value");
    private final static Dag STATE_DIRECTION_KEY = DagUtil.createNameDag("direction");
    private final static Dag PROBES_KEY = DagUtil.createNameDag("probes");
    private final static Dag SHARED_KEY = DagUtil.createNameDag("shared");
    private final static Dag DIAGNOSTICS_KEY = DagUtil.createNameDag("skipDiagnostics");

    private final static Dag OVERRIDES_KEY = DagUtil.createNameDag("overrides");
    /**
     * Shared value for the discrete and protected flags of a state variable; the stream flag
     * builds its own "true" name Dag instead.
     */
    private final static Dag TRUE = DagUtil.createNameDag("true");

    private final static Dag PREFIXES_KEY = DagUtil.createNameDag("defaultComponentPrefixes");
    private final static Dag DEFAULT_COMPONENT_NAME_KEY = DagUtil.createNameDag("defaultComponentName");
    private final static Dag SHOW_PORT_LABELS_KEY = DagUtil.createNameDag("showPortLabels");
	/**
	 * The model that isMainSubsystem treats as main regardless of its position; being static, one
	 * value is shared by all writers until setMain replaces it, and null falls back to the
	 * position test.
	 */
	private static VmSubmodel _activeMain = null;

    protected void writeArguments(WmiModel model, List<Dag> arguments) throws WmiNoReadAccessException {

        // Only submodel attribute sets carry the attributes written below; any other model goes
        // straight to writeChildren and gets just a contents entry.
        WmiAttributeSet attribs = model.getAttributesForRead();
        if (attribs instanceof VmSubmodel.VmSubmodelAttributeSet) {
        	// write partial, encapsulated, infoclass, shared, skipDiagnostics and description here

        	VmSubmodel.VmSubmodelAttributeSet sas = (VmSubmodel.VmSubmodelAttributeSet)attribs;

        	// these are scalar attributes
        	writeScalarAttribute(sas,arguments,"partial",8, PARTIAL_KEY);

        	// The flag accessors gate these entries, yet each one is still written only when its
        	// attribute lookup is non-null.
        	if (sas.isEncapsulated()) {
        		writeScalarAttribute(sas,arguments,"encapsulated",8, ENCAPSULATED_KEY);
        	}

        	if (sas.isInfoOnly()) {
        		writeScalarAttribute(sas,arguments,"infoclass",8, INFO_KEY);
        	}

        	// shared is written only for non-library submodels.
        	if (!sas.isLibrary()) {
        		writeScalarAttribute(sas,arguments,"shared",8,SHARED_KEY);
        	}

        	if (sas.getSkipDiagnostics()) {
        		writeScalarAttribute(sas,arguments,"skipDiagnostics",8,DIAGNOSTICS_KEY);
			}

        	writeScalarAttribute(sas,arguments,"description",7, DESCRIPTION_KEY);

        	if (sas.getDefaultComponentName()!=null)
        		writeScalarAttribute(sas,arguments,"defaultComponentName",7, DEFAULT_COMPONENT_NAME_KEY);

        	if (sas.showPortLabels()) {
        		writeScalarAttribute(sas,arguments,"showPortLabels",8, SHOW_PORT_LABELS_KEY);
        	}

        	// The order of these calls is the order of entries in arguments: scalars, parameters,
        	// constants, state, enumeration, overrides, then extends, imports, equations and
        	// prefixes, with contents last.
        	writeParameters(sas,arguments);

        	writeConstants(sas,arguments);

        	// now for state
        	writeState(sas,arguments);

        	// enumerations
        	writeEnumeration(sas,arguments);

        	writeOverrides(sas,arguments);

        	// these are list attributes
        	writeListAttribute(sas,arguments,"extends",EXTENDS_KEY);

        	writeListAttribute(sas,arguments,"imports",IMPORTS_KEY);
        	
        	if(sas.getEquations() != null){
        		// Equation entries become string Dags, while extends and imports become name Dags.
        		writeListAttribute(sas,arguments,"equations",EQUATIONS_KEY,true);
        	}

        	String prefix = sas.getDefaultComponentPrefixes();
        	// An empty prefix string is skipped here, although writeScalarAttribute alone would
        	// write it.
        	if (prefix!=null && prefix.length()>0)
        		writeScalarAttribute(sas,arguments,"defaultComponentPrefixes",7, PREFIXES_KEY);

        }

        // Runs for every model, submodel or not, so contents is always the final entry added by
        // writeArguments.
        writeChildren(model, arguments);
    }


    /**
     * Get the display name for the given model.  For a submodel, this is its
     * type attribute, if set; otherwise it is "model".
     *
     * @param model model to get name from
     * @return display name for the model
     * @throws WmiNoReadAccessException
     */
    public String getName(WmiModel model) throws WmiNoReadAccessException {
        String name = "model";

        WmiAttributeSet attribs = model.getAttributesForRead();
        if (attribs instanceof VmSubmodel.VmSubmodelAttributeSet) {
            Object type = ((VmSubmodel.VmSubmodelAttributeSet)attribs).getAttribute("type");
            if (type != null) {
                // Any non-null type object is rendered through toString, so a non-String type
                // still yields a name.
                name = type.toString();
            }
        }

        return name;
    }

    /**
     * Appends one key/value pair whose value Dag is created with the caller's type code from
     * attr.toString(); callers pass 8 for partial, encapsulated, infoclass, shared,
     * skipDiagnostics and showPortLabels, and 7 for description, defaultComponentName and
     * defaultComponentPrefixes. A null attribute adds nothing.
     */
    protected void writeScalarAttribute(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> arguments,String attrName,int type,Dag key) {

    	Object attr = attribs.getAttribute(attrName);

    	if (attr!=null) {

    		Dag[] entry = new Dag[2];
    		entry[0]=key;
    		entry[1] = Dag.createDag(type, null, attr.toString(), false);
    		arguments.add(Dag.createDag(20, entry, null, false));
    	}
    }

    /**
     * Defaults to name Dags for the list elements.
     */
    protected void writeListAttribute(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> arguments,String attrName,Dag key) {
    	writeListAttribute(attribs,arguments,attrName,key,false);
    }

    protected void writeListAttribute(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> arguments,String attrName,Dag key, boolean isString) {

        // The attribute must be a List or null; any other type throws ClassCastException here.
        List _extends = (List)attribs.getAttribute(attrName);
        // Null and empty lists add no entry at all.
        if (_extends!=null && _extends.size()>0) {

        	Dag[] names = new Dag[_extends.size()];
        	for (int counter = 0; counter < _extends.size(); counter++) {
        		// Each element is written through toString; for example extends = [A, B] becomes a
        		// kind-30 Dag of two name Dags paired with EXTENDS_KEY.
        		String name = _extends.get(counter).toString();
        		if(isString){
        			names[counter] = DagUtil.createStringDag(name);
        		}else{
        			names[counter] = DagUtil.createNameDag(name);        			
        		}
        	}


        	Dag extendlist = Dag.createDag(30, names, null, false);
        	arguments.add(Dag.createDag(20, new Dag[]{key, extendlist}, null, false));

        }


    }

    /**
     * Writes the list of VmModelStateVariables as a DAG that's attached as
     * the value of "state".
     */
    private void writeState(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> nodes) {

    	// A non-null list always yields a state entry, even when it is empty.
    	List stateInfo = attribs.getState();

    	if (stateInfo!=null) {

    		// state is a list
    		int vectorSize = stateInfo.size();

    		Dag[] global_content = new Dag[vectorSize];

    		for (int counter = 0; counter < vectorSize; counter++) {

    			// Every element must be a VmModelStateVariable; the cast fails otherwise.
    			VmSubmodel.VmModelStateVariable state = (VmSubmodel.VmModelStateVariable)stateInfo.get(counter);

    			global_content[counter] = writeState(state);
    		}

    		Dag global = Dag.createDag(30, global_content, null, false);
    		global = Dag.createDag(20, new Dag[]{ STATE_KEY, global }, null,false);

    		nodes.add(global);
    	}

    }

    /**
     * Sizes the member array by counting first: three fixed members (name, type, flow) plus one
     * for each optional part that is non-null or true. It then fills the array through index, so
     * the counting and filling conditions must stay in step. For example, a state with only a
     * comment and a start value gets 3+2=5 members in the order name, type, flow, start,
     * description.
     */
    private Dag writeState(VmSubmodel.VmModelStateVariable state) {

		int arguments = 3;

		String comment = state.getComment();
		if (comment!=null) arguments++;

		Dag dims = state.getDimensions();
		if (dims!=null) arguments++;

		Dag start = state.getStartValue();
		if (start!=null) arguments++;

		Dag fixed = state.getFixed();
		if (fixed!=null) arguments++;

		Dag value = state.getValue();
		if (value!=null) arguments++;

		String direction = state.getDirection();
		if (direction!=null) arguments++;

		Dag discrete = null;
		if (state.isDiscrete()) {
			discrete = TRUE;
			arguments++;
		}

		Dag proteccted = null;
		if (state.isProtected()) {
			proteccted = TRUE;
			arguments++;
		}

		Dag visibility = state.getVisibility();
		if (visibility!=null) arguments++;

		boolean stream = state.isStream();
		if (stream) arguments++;

		Dag[] members = new Dag[arguments];

		int index = 0;

		// name
		Dag[] name_arg = new Dag[2];
		name_arg[0] = STATE_NAME_KEY;
		name_arg[1] = DagUtil.createNameDag(state.getName());
		members[index++] = Dag.createDag(20, name_arg, null, false);

		// type
		Dag[] type_arg = new Dag[2];
		type_arg[0] = STATE_TYPE_KEY;
		type_arg[1] = DagUtil.createNameDag(state.getType());
		members[index++] = Dag.createDag(20, type_arg, null, false);

		// flow
		Dag[] flow_arg = new Dag[2];
		flow_arg[0] = STATE_FLOW_KEY;
		// flow is always written, as a name Dag of "true" or "false".
		flow_arg[1] = DagUtil.createNameDag(state.isFlow()?"true":"false");
		members[index++] = Dag.createDag(20, flow_arg, null, false);

		// start
		if (start!=null) {
			Dag[] start_arg = new Dag[2];
			start_arg[0] = STATE_START_KEY;
			start_arg[1] = start;
			members[index++] = Dag.createDag(20, start_arg, null, false);
		}

		// fixed
		if (fixed!=null) {
			Dag[] fixed_arg = new Dag[2];
			fixed_arg[0] = STATE_FIXED_KEY;
			fixed_arg[1] = fixed;
			members[index++] = Dag.createDag(20, fixed_arg, null, false);
		}

		// discrete
		if (discrete!=null) {
			Dag[] discrete_arg = new Dag[2];
			discrete_arg[0] = STATE_DISCRETE_KEY;
			discrete_arg[1] = discrete;
			members[index++] = Dag.createDag(20, discrete_arg, null, false);
		}


		// proteccted
		if (proteccted!=null) {
			Dag[] fixed_arg = new Dag[2];
			fixed_arg[0] = STATE_PROTECTED_KEY;
			fixed_arg[1] = proteccted;
			members[index++] = Dag.createDag(20, fixed_arg, null, false);
		}

		// value
		if (value!=null) {
			Dag[] value_arg = new Dag[2];
			value_arg[0] = STATE_VALUE_KEY;
			value_arg[1] = value;
			members[index++] = Dag.createDag(20, value_arg, null, false);
		}

		// direction
		if (direction!=null) {
			Dag[] dir_arg = new Dag[2];
			dir_arg[0] = STATE_DIRECTION_KEY;
			dir_arg[1] = DagUtil.createNameDag(direction);
			members[index++] = Dag.createDag(20, dir_arg, null, false);
		}

		// comment
		if (comment!=null) {
			Dag[] comment_arg = new Dag[2];
			comment_arg[0] = STATE_COMMENT_KEY;
			// The comment is written as a string Dag under the key "description".
			comment_arg[1] = DagUtil.createStringDag(comment);
			members[index++] = Dag.createDag(20, comment_arg, null, false);
		}

		// dimensions
		if (dims!=null) {
			Dag[] dims_arg = new Dag[2];
			dims_arg[0] = STATE_DIMS_KEY;
			dims_arg[1] = dims;
			members[index++] = Dag.createDag(20, dims_arg, null, false);
		}

		// visibility
		if (visibility!=null) {
			Dag[] vis_arg = new Dag[2];
			vis_arg[0] = STATE_VISIBLE_KEY;
			vis_arg[1] = visibility;
			members[index++] = Dag.createDag(20, vis_arg, null, false);
		}

		// stream
		if (stream) {
			Dag[] stm_arg = new Dag[2];
			stm_arg[0] = STATE_STREAM_KEY;
			stm_arg[1] = DagUtil.createNameDag("true");
			members[index++] = Dag.createDag(20, stm_arg, null, false);
		}

		return Dag.createDag(30, members, null, false);
	}

    /**
     * Writes each enumeration as a pair whose key is created with type code 8 from getKey and
     * whose value uses code 7 from getDislayValue; a null or empty list adds nothing.
     */
    private void writeEnumeration(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> nodes) {

    	List<VmSubmodel.VmValueEnumeration> enumerations = attribs.getEnumerations();

    	if (enumerations!=null) {

    		int enumCount = enumerations.size();
    		if (enumCount>0) {

    			Dag[] enums = new Dag[enumCount];

    			for (int counter=0;counter<enumCount; counter++) {

    				VmSubmodel.VmValueEnumeration enumNode = enumerations.get(counter);

    				Dag key = Dag.createDag(8, null, enumNode.getKey(), false);
    				Dag value = Dag.createDag(7, null, enumNode.getDislayValue(), false);
    				enums[counter] = Dag.createDag(20, new Dag[]{key,value}, null, false);
    			}

    			Dag enumsDag = Dag.createDag(30, enums, null, false);
    			enumsDag = Dag.createDag(20, new Dag[]{ENUMERATION_KEY, enumsDag}, null, false);

    			nodes.add(enumsDag);
    		}
    	}

    }

    /**
     * Check to see if parameters were added and if so construct a parameters
     * list and add it to the node list.
     */
    public void writeParameters(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> nodes) {

        List<VmSubmodel.VmModelParameter> parameters = attribs.getParameters();

        if (parameters != null && parameters.size() > 0) {

            int paramCount = parameters.size();

            Dag[] paramArray = new Dag[paramCount];

            for (int counter = 0; counter < paramCount; counter++) {

                VmSubmodel.VmModelParameter p = parameters.get(counter);
				// Each parameter is converted by the static writeParameter, which also serves
				// constants and the static overload.
				paramArray[counter] = writeParameter(p);
            }

            Dag paramsDags = Dag.createDag(30, paramArray, null, false);

            nodes.add(Dag.createDag(20, new Dag[]{PARAMETERS_KEY, paramsDags}, null, false));
        }

    }

    /**
     * Converts constants with the same per-parameter layout as parameters, but under
     * CONSTANTS_KEY; a non-null empty list still adds a constants entry holding an empty list.
     */
    private void writeConstants(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> nodes) {

        List<VmSubmodel.VmModelParameter> constants = attribs.getConstants();

        if (constants!=null) {

            int constantCount = constants.size();

            Dag[] constantArray = new Dag[constantCount];

            for (int counter = 0; counter < constantCount; counter++) {

                VmSubmodel.VmModelParameter p = constants.get(counter);

                constantArray[counter] = writeParameter(p);
            }

            Dag constantsDag = Dag.createDag(30, constantArray, null, false);

            nodes.add(Dag.createDag(20, new Dag[]{CONSTANTS_KEY, constantsDag}, null, false));
        }
    }


    /**
     * Static counterpart of the instance writeParameters; it produces the same parameters entry
     * from a bare list, so callers need no writer or attribute set.
     */
    public static void writeParameters(List<VmSubmodel.VmModelParameter> params, List<Dag> nodes) {

    	if (params!=null) {

    		int paramCount = params.size();
    		if (params.size() > 0) {

    			Dag[] paramArray = new Dag[paramCount];

    			for (int counter = 0; counter < paramCount; counter++) {

    				VmSubmodel.VmModelParameter p = params.get(counter);
    				paramArray[counter] = writeParameter(p);
    			}

    			Dag paramsDags = Dag.createDag(30, paramArray, null, false);

    			nodes.add(Dag.createDag(20, new Dag[]{PARAMETERS_KEY, paramsDags}, null, false));
    		}
    	}
    }

    /**
     * Counts entries before filling: name and value always, type and comment only when non-empty,
     * plus one per extra field. For example, a parameter with a type, no comment and two extra
     * fields gets 2+1+2=5 entries: name, type, value, then the two extras.
     */
    private static Dag writeParameter(VmSubmodel.VmModelParameter p) {

    	Map<String,Dag> extraFields = p.getExtraFields();

    	int arguments = (extraFields==null)?2:2+extraFields.size();
    	boolean type = false;
    	boolean comment = false;

    	String paramType = p.getType();
    	if (paramType!=null && paramType.length()>0) {
    		type = true;
    		arguments++;
    	}

    	String comm = p.getComment();
    	if (comm!=null && comm.length()>0) {
    		comment = true;
    		arguments++;
    	}

    	Dag[] entries = new Dag[arguments];

    	int counter = 0;

    	Dag name = DagUtil.createNameDag(p.getName());
    	entries[counter++] = createEquation("name",name);

    	if (type)
    		entries[counter++] = createEquation("type",DagUtil.createNameDag(p.getType()));

    	entries[counter++] = createEquation("value",p.getValue());

    	if (comment)
    		entries[counter++] = createEquation("comment",DagUtil.createStringDag(p.getComment()));

    	if (extraFields!=null) {
        	// Extra fields follow in the map's own iteration order, so their position depends on
        	// the Map returned by getExtraFields.
        	Iterator<String> keys = extraFields.keySet().iterator();
        	while (keys.hasNext()) {
        		String key = keys.next();
        		entries[counter++] = createEquation(key,extraFields.get(key));
        	}
    	}

    	return Dag.createDag(30, entries, null, false);
    }

    private void writeOverrides(VmSubmodel.VmSubmodelAttributeSet attribs, List<Dag> nodes) throws WmiNoReadAccessException {

        List<VmSubmodel.VmModelOverride> overrides = attribs.getOverrides();

        writeOverrides(overrides,nodes);

    }

    /**
     * Adds nothing for a null or empty list; otherwise it adds one overrides entry holding the
     * writeOverride results in list order.
     */
    public static void writeOverrides(List<VmSubmodel.VmModelOverride> overrides, List<Dag> nodes) throws WmiNoReadAccessException {

        if (overrides != null && overrides.size() > 0) {

            int overrideCount = overrides.size();

            Dag[] overrideArray = new Dag[overrideCount];

            for (int counter = 0; counter < overrideCount; counter++) {

                VmSubmodel.VmModelOverride o = overrides.get(counter);

                overrideArray[counter] = writeOverride(o);
            }

            Dag overrideDags = Dag.createDag(30, overrideArray, null, false);

            nodes.add(Dag.createDag(20, new Dag[]{OVERRIDES_KEY, overrideDags}, null, false));
        }
    }

    /**
     * Builds a variable-length list: name always, then type, value and units when non-null, and
     * initialCondition unless the type is NA, written as a name Dag of the enum's toString.
     * Collecting into an ArrayList avoids the count-then-fill pattern of writeParameter.
     */
    public static Dag writeOverride(VmSubmodel.VmModelOverride o) {

        List<Dag> children = new ArrayList<Dag>();

        children.add(createEquation("name",DagUtil.createNameDag(o.getKey())));

        String type = o.getType();
        if (type!=null)
        	children.add(createEquation("type",DagUtil.createNameDag(type)));

        Dag val = o.getValue();
        if (val!=null)
        	children.add(createEquation("value",val));

        val = o.getUnits();
        if (val!=null)
        	children.add(createEquation("units",val));

        VmSubmodel.VmModelOverride.InitialConditionType ic = o.getInitialConditionType();
        if (ic!=VmSubmodel.VmModelOverride.InitialConditionType.NA)
        	children.add(createEquation("initialCondition",DagUtil.createNameDag(ic.toString())));

        Dag[] array = new Dag[children.size()];
        children.toArray(array);

        return Dag.createDag(30, array, null, false);
    }

    /**
     * Pairs a name Dag built from the key string with the given value in a kind-20 Dag, the same
     * shape that writeScalarAttribute and the list writers build by hand.
     */
    private static Dag createEquation(String name,Dag value) {

    	Dag[] entry = new Dag[2];
        entry[0] = DagUtil.createNameDag(name);
        entry[1] = value;
        return Dag.createDag(20, entry, null, false);

    }

    /**
     * Our children, whether they are components or connections, are all combined
     * into a single contents tree.  If we (that is, the model we're writing) have
     * no children write it out an empty contents node, otherwise write out the
     * entire contents tree.
     */
    protected void writeChildren(WmiModel model, List<Dag> nodes) throws WmiNoReadAccessException {

        // The model must be a WmiCompositeModel; the cast throws otherwise.
        WmiCompositeModel compositeModel = (WmiCompositeModel) model;

        // build all of the sub nodes in here
        List<Dag> subnodes = new ArrayList<Dag>();

        // now to create a subnode list
        for (int counter = 0; counter < compositeModel.getChildCount(); counter++) {
            // createDag may return null for a child; such children are skipped, so nodeValues
            // holds only built Dags.
            Dag temp = createDag(compositeModel.getChild(counter));

			// only add DAGs that were actually built to our subnode list.
			 if (temp != null) {
			 	subnodes.add(temp);
			 }
        }

        Dag[] nodeValues = new Dag[subnodes.size()];
        subnodes.toArray(nodeValues);

		// only the main subsystem can have probes
		if (isMainSubsystem(model)) {

			// Probes come from the document, which must be a VmDocumentModel; they are first
			// collected into a list so the array can be sized.
			Iterator<? extends WmiModel> probes = ((VmDocumentModel)model.getDocument()).getProbes();
			if (probes!=null && probes.hasNext()) {

				List<WmiModel> plist = new ArrayList<WmiModel>();
				while (probes.hasNext()) {
					plist.add(probes.next());
				}

				int probeCount = plist.size();

				Dag[] diagList = new Dag[probeCount];
				for (int counter=0;counter<probeCount;counter++) {

					WmiModel probe = plist.get(counter);

					diagList[counter] = this.createDag(probe);
				}

				Dag probeDag = Dag.createDag(30,diagList,null,false);

				 // now add probe dag to the array
				Dag probeData = Dag.createDag(20,new Dag[]{PROBES_KEY,probeDag}, null, false);

				// The probes entry is appended after all children, so it is the last element of
				// the contents list.
				Dag[] newNodes = new Dag[nodeValues.length+1];

				System.arraycopy(nodeValues, 0, newNodes, 0, nodeValues.length);
				newNodes[nodeValues.length] = probeData;

				nodeValues = newNodes;
			}
		}

		// now generate the dag for contents
		Dag contentList = Dag.createDag(30, nodeValues, null, false);
		// Exactly one contents entry is added, holding an empty list when there are no children
		// and no probes.
		Dag contentValue = Dag.createDag(20, new Dag[]{CONTENTS_KEY, contentList }, null, false);

        nodes.add(contentValue);
    }

	/**
	 * This method will determine if this model is the top level subsystem:
	 * either the active main subsystem, or the first submodel among its
	 * parent's children.
	 */
	private boolean isMainSubsystem(WmiModel model) throws WmiNoReadAccessException {

		boolean ismain = false;

		if (_activeMain!=null && _activeMain==model) {
			ismain = true;
		}
		else {

			int counter = 0;
			WmiModel child = null;

			WmiCompositeModel parent = model.getParent();

			if (parent!=null) child = parent.getChild(counter);

			// Scans the parent's children from index 0 until the first VmSubmodel or a null child;
			// the model is main only if it is that first submodel. A model with no parent is main
			// only when it is _activeMain.
			while(child!=null && !(child instanceof VmSubmodel)) {
				child = parent.getChild(++counter);
			}

			ismain = (child==model);
		}

		return ismain;
	}

	/**
	 * Replaces the main-model setting shared by all writers; passing null falls back to the
	 * position test.
	 */
	public static void setMain(VmSubmodel model) {
		_activeMain = model;
	}
}
