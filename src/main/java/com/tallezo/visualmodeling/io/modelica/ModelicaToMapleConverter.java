package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for converting the parameter values of Modelica
 * submodels and icons into the corresponding Maple inputs.
 * 
 * This class is meant to be non-destructive; DAGs are only replaced if needed.
 * 
 */
public class ModelicaToMapleConverter
{
    /**
     * Fully qualified Modelica.Math function names that are reduced to their last segment. Names
     * not listed here keep their full path.
     */
    private static final Set<String> TRUNCATE_RESOLVED_NAMES;
    
    /**
     * Shared and static, so these settings apply to every use of the converter. Changing them here
     * affects all callers.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
        TRUNCATE_RESOLVED_NAMES = new HashSet<String>();
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.sin");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.cos");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.tan");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.sinh");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.cosh");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.tanh");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.asin");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.acos");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.atan");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.asinh");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.acosh");
        TRUNCATE_RESOLVED_NAMES.add("Modelica.Math.atanh");
    }
    
    private ModelicaToMapleConverter() {
        
    }
    

    /**
     * Processes all submodel models.
     * @throws WmiNoReadAccessException 
     */
    public static void processAllSubmodels(VmDocumentModel model) throws WmiNoReadAccessException {
        int numSubmodels = model.getChildCount();
        for (int i=0; i<numSubmodels; i++) {
            WmiModel submodel = model.getChild(i);
            // Only direct children are visited. Nested submodels are reached only if they also
            // appear as direct children of the document.
            if(submodel instanceof VmSubmodel) {
                processSubmodel((VmSubmodel) submodel);
            }
        }
    }

    /**
     * Processes a submodel's parameters and constants, and each icon on its diagram.
     * @throws WmiNoReadAccessException 
     */
    public static void processSubmodel(VmSubmodel submodel) throws WmiNoReadAccessException {
        VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
        List parameters = attrs.getParameters();
        List constants = attrs.getConstants();
        VmDocumentModel document = (VmDocumentModel) submodel.getDocument();
        processParameterList(parameters);
        processParameterList(constants);
        
        VmDiagramModel diagram = submodel.getDiagramCanvas();
        if (diagram != null) {
            // Only icon children of the diagram are visited. Other diagram models are skipped, and
            // a submodel with no diagram only has its own lists processed.
            int numComponents = diagram.getChildCount();
            for (int j=0; j < numComponents; j++) {
                WmiModel model = diagram.getChild(j);
                if (model instanceof VmIconModel) {
                    processComponent(document, (VmIconModel) model);
                }
            }
        }
    }
    
    public static void processComponent(VmDocumentModel document, VmIconModel icon) throws WmiNoReadAccessException {
        VmIconModel.VmIconAttributeSet iattrs = (VmIconModel.VmIconAttributeSet) icon.getAttributesForRead();
        processParameterList(iattrs.getParameters());
    }
    
    /**
     * A null list is ignored. Each parameter's value is replaced in place on the parameter object.
     */
    public static void processParameterList(List<VmSubmodel.VmModelParameter> list) throws WmiNoReadAccessException {
        if (list != null) {
            for (VmSubmodel.VmModelParameter param : list) {
                Dag value = processParameterValue(param.getValue());
                // A Dag with no children, such as a symbol or a number, is stored back
                // unsimplified.
                if (value.getLength() > 0) {
                    // Only compound values (those with children) are simplified.
                    value = VmParameterValidator.simplify(value);
                }
                // Always written back, even when the value was not changed.
                param.setValue(value);
            }
        }
    }
    
    public static Dag processParameterValue(Dag value) {
        Dag ret = value;
        // value could be a constant, variable, or it could be a function.
        // type 8 is a name (symbol) DAG
        if (value.getType() == 8) {
            // these are either
            //  * modelica constants, or
            //  * constant objects with the "msim/" prefix

            // both are handled as a symbol DAG
            String fullname = value.getData();
            // Only the exact full name is mapped. Any other Modelica.Constants name falls through
            // unchanged, unless it starts with "msim/".
            if (fullname.equals("Modelica.Constants.pi")) {
                ret = DagUtil.createNameDag("&pi;");
            } else {
                // Drops the package path, leaving just the last segment, so "Modelica.Math.sinh"
                // becomes "sinh".
                if (TRUNCATE_RESOLVED_NAMES.contains(fullname)) {
                    String name = fullname.substring(fullname.lastIndexOf(".")+1);
                    ret = DagUtil.createNameDag(name);
                } else if (fullname != null && fullname.startsWith("msim/")) {
                    String tmp = fullname.substring("msim/".length());
                    tmp = tmp.toLowerCase();
                    ret = DagUtil.createNameDag(tmp);
                }
            }
            
        } else {
            // not a symbol or constant, it should be a function, unless we're
            //  processing custom data structures (Modelica Records).
            Dag[] newValue = null;
            int numChildren = value.getLength();
            
            for (int i = 0; i < numChildren; i++) {
                Dag child = value.getChild(i);
                Dag checkedChild = processParameterValue(child);
                
                if (checkedChild != child) {
                    // need to initialize the replacement array
                    if (newValue == null) {
                        // The first changed child starts a full copy of the original children.
                        // Later unchanged slots keep their originals, and each changed slot is
                        // then overwritten.
                        newValue = new Dag[numChildren];
                        System.arraycopy(value.getChildrenAsArray(), 0, newValue, 0, numChildren);
                    }
                    newValue[i] = checkedChild;
                 }
            }
            
            if (newValue != null) {
                // Built only when some child changed, so an unchanged subtree keeps its original
                // Dag. The callers' reference test (checkedChild != child) then stops copying
                // higher up.
                value = Dag.createDag(value.getType(), newValue, value.getData(), false);
                ret = value;
            }

            // type 18 is a function call DAG
            if (value.getType() == 18) {
                // this is potentially a custom data structure...
                    Dag functionDag = value.getChild(0);
                    Dag argList = value.getChild(1);
                    String functionName = functionDag.getData();
                    // A call whose function node carries no name data is left as is.
                    if (functionName != null) {
                        ret = processFunctionDag(functionName, argList);
                        if (ret == null) {
                            ret = value;
                        }
                    }
            }
        }
        
        return ret;
    }

    /**
     * Returns null for any name not handled here, or for div, sub or pow without exactly two
     * arguments. The caller then falls back to the unconverted call Dag.
     */
    private static Dag processFunctionDag(String functionName, Dag argList) {
        // Converts the builtin Modelica operator calls mul, add, div, sub, pow,
        // and, or into the corresponding Maple operator DAGs.
        // this function might return null, in that case, just return the existing function
        // call dag.
        Dag newValue = null;
        if (functionName.equals("mul")) {
            // for multiplication, we're going to assume that intermediate rounding doesn't
            // occur and convert this to a product (type 14).
            int numparams = argList.getLength();
            // A product or sum Dag stores pairs of (operand, exponent or coefficient). So n
            // arguments need 2n slots, each with ONE; mul(a, b, c) gives [a, 1, b, 1, c, 1].
            Dag[] params = new Dag[2 * numparams];
            
            for (int i = 0; i < numparams; i++) {
                params[2 * i] = argList.getChild(i);
                params[2 * i + 1] = DagConstants.ONE;
             }
            newValue = Dag.createDag(14, params, null, false);

        } else if (functionName.equals("add")) {
            // for addition, we're going to assume that intermediate rounding doesn't
            // occur and convert this to a sum (type 16).
            int numparams = argList.getLength();
            Dag[] params = new Dag[2 * numparams];
            
            for (int i = 0; i < numparams; i++) {
                params[2 * i] = argList.getChild(i);
                params[2 * i + 1] = DagConstants.ONE;
             }
            newValue = Dag.createDag(16, params, null, false);

        } else if (functionName.equals("div") || functionName.equals("sub")) {
            // same as above, treat `div` like an operator, not a funciton
            int numparams = argList.getLength();
            // Only binary calls are rewritten. For any other argument count newValue stays null,
            // and the caller keeps the original call Dag.
            if (numparams == 2) {
                Dag[] params = new Dag[2 * numparams];
                
                for (int i = 0; i < numparams; i++) {
                    // just put values at even indeces, operators at odd
                    params[2 * i] = argList.getChild(i);
                }
                // inject operators: DIV(a, b) => PROD(a^1, b^-1),
                // SUB(a, b) => SUM(a*1, b*-1)
                params[1] = DagConstants.ONE;
                params[3] = DagConstants.MINUS_ONE;
                int operator = functionName.equals("div") ? 14 : 16;
                newValue = Dag.createDag(operator, params, null, false);
            }

        } else if (functionName.equals("pow")) {
            int numparams = argList.getLength();
            if (numparams == 2) {
                // A power Dag holds base and exponent directly, with no paired multipliers, so it
                // has two slots and not 2n.
                Dag[] params = new Dag[numparams];
                
                for (int i = 0; i < numparams; i++) {
                    params[i] = argList.getChild(i);
                }
                // type 13 is a power DAG
                newValue = Dag.createDag(13, params, null, false);
            }
            
        } else if (functionName.equals("and")) {
            // type 24 is a logical and DAG
            newValue = Dag.createDag(24, argList.getChildrenAsArray(), null, false);

        } else if (functionName.equals("or")) {
            // type 26 is a logical or DAG
            newValue = Dag.createDag(26, argList.getChildrenAsArray(), null, false);
        }
        

        return newValue;
    }


}
