/*
 * Holds the string constants used for Modelica data exchanged with the engine. Engine-side names
 * for class kinds and functions all start with the "msim/" prefix, while attribute keys such as
 * "kind" and "ident" are plain words. VmModelicaContentQuery writes the same kind names as
 * literals in its class-kind sets.
 */
package com.tallezo.visualmodeling.io.modelica;

public interface VmModelicaConstants {
    
    // Modelica kernel prefix
    public static final String MODELICA_PREFIX = "msim/";
    
    // Modelica prefixes
    public static final String MODELICA_PACKAGE_KIND = "msim/PACKAGE";
    /**
     * The class-kind values here are the same strings that VmModelicaContentQuery lists in its
     * requested kind sets, so changing one requires changing the other.
     */
    public static final String MODELICA_BLOCK_KIND = "msim/BLOCK";
    public static final String MODELICA_CONNECTOR_KIND = "msim/CONNECTOR";
    public static final String MODELICA_MODEL_KIND = "msim/MODEL";
    public static final String MODELICA_CLASS_KIND = "msim/CLASS";
    public static final String MODELICA_RECORD_KIND = "msim/RECORD";
    public static final String MODELICA_TYPE_KIND = "msim/TYPE";
    public static final String MODELICA_FUNCTION_KIND = "msim/FUNCTION";
    public static final String MODELICA_ENUMERATION_KIND = "msim/ENUMERATION";
    public static final String MODELICA_NAME_FUNC = "msim/NAME";
    public static final String MODELICA_NAMED_FUNC = "msim/NAMED";
    public static final String MODELICA_STRING_FUNC = "msim/STRING";
    public static final String MODELICA_DISCRETE_KIND = "msim/DISCRETE";
    public static final String MODELICA_RESOLVED_NAME_FUNC = "msim/RNAME";

    /**
     * Attribute keys carry no prefix, unlike the engine symbol names above.
     */
    public static final String MODELICA_KIND = "kind";
    public static final String MODELICA_TYPE = "type";
    public static final String MODELICA_NAME = "ident";
    public static final String MODELICA_IMPORTS_KEY = "import";
    /**
     * MODELICA_EQUATION_KEY and MODELICA_EQUATION share the value "equation", so comparing strings
     * cannot tell them apart.
     */
    public static final String MODELICA_EQUATION_KEY = "equation";
    public static final String MODELICA_IMPORTS_NAME = "msim/IMPORT";
    public static final String MODELICA_EXTENDS_KEY = "extends";
    public static final String MODELICA_EXTENDS_NAME = "msim/EXTENDS";
    public static final String MODELICA_COMMENT  = "comment";
    public static final String MODELICA_DIRECTION = "direction";
    public static final String MODELICA_PARTIAL = "partial";
    public static final String MODELICA_ENCAPSULATED = "encapsulated";
    public static final String MODELICA_ELEMENTS = "elements";
    public static final String MODELICA_EQUATION = "equation";
    public static final String MODELICA_ANNOTATION = "annotation";
    public static final String MODELICA_DIMENSIONS = "dimensions";
    public static final String MODELICA_MODIFICATION = "modification";
    public static final String MODELICA_FINAL = "final";
    public static final String MODELICA_REDECLARE = "redeclare";
    public static final String MODELICA_PROTECTED = "protected";
    public static final String MODELICA_PARAMETER_NAME = "msim/PARAMETER";
    public static final String MODELICA_CONSTANT_NAME = "msim/CONSTANT";
    /**
     * This constant is equal to MODELICA_FUNCTION_KIND, and MODELICA_STRING_NAME is equal to
     * MODELICA_STRING_FUNC.
     */
    public static final String MODELICA_FUNCTION_NAME = "msim/FUNCTION";
    public static final String MODELICA_CONNECT_NAME = "msim/CONNECT";
    public static final String MODELICA_STRING_NAME = "msim/STRING";
    public static final String MODELICA_CONCAT1_NAME = "msim/CONCAT1";
    public static final String MODELICA_CONCAT2_NAME = "msim/CONCAT2";
    public static final String MODELICA_CONCAT1_UNEVAL_NAME = "msim/CONCAT1_UNEVAL";
    public static final String MODELICA_CONCAT2_UNEVAL_NAME = "msim/CONCAT2_UNEVAL";
}
