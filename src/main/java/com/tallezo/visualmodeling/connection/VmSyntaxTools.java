package com.tallezo.visualmodeling.connection;

import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.client.kernelresult.KernelErrorResult.FormattedErrorMessage;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.modelica.VmModelicaDagReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelProperty;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class contains various methods for simplifying and analyzing Dag 
 * arrangements that are relevant to Modelica models.
 *
 */
public class VmSyntaxTools extends VmDagAdjustor {

	// Special variable name for pi that prints as a symbol
	private final static String SYMBOLIC_PI = "\u03c0";

	// Singleton object.
	private static VmSyntaxTools _instance = new VmSyntaxTools();

	// Flag to control whether names are substituted with values
	private static boolean _enableNameSubstitution = true;

	// Maple entity representation of positive infinity
	private final static String INFINITY_SYMBOL = "&#8734;";

	// Print options: inline where possible, escaped result
	private static final WmiLPrintOptions PRINT_OPTIONS;
	static {
		PRINT_OPTIONS = new WmiLPrintOptions();
		PRINT_OPTIONS.setInLineIfPossible(true);
		PRINT_OPTIONS.setEscapeResult(true);
	}

	/**
	 * The constructor is private to enforce the use of the singleton.
	 */
	private VmSyntaxTools() {
		// Intentionally blank
	}


	/**
	 * Prevent stray backslashes in path expressions on Windows
	 * 
	 * @param pathname - The original path expression, possibly having backslashes
	 * @return A path expression cleansed of backslashes (on Windows OS only)
	 */
	public static String normalizePathname(String pathname) {

		String path = pathname;

		// No change on Unix systems (note that the test is for Windows)
		if (RuntimePlatform.isWindows()) {
			int pos;

			// Every backslash is replaced, one at a time: "C:\a\b" becomes "C:/a/b".
			while ((pos = path.indexOf("\\")) >= 0) {
				path = path.substring(0, pos) + "/" + path.substring(pos + 1);
			}
		}

		return path;
	}


	/**
	 * Clean up the given Dag, converting Maple notation into Modelica notation.
	 * 
	 * 
	 * @param dag A Dag storing any expression
	 * @return Fixed expression
	 */
	public static Dag refineSyntax(Dag dag) {
		return _instance.update(dag);
	}




	/**
	 * Converts a node from Maple notation into Modelica notation, after its 
	 * children have been processed.
	 */
	@Override
	protected Dag postfixUpdate(Dag node) {

		// Default behavior is to return Dag unchanged
		Dag newDag = super.postfixUpdate(node);

		switch (node.getType()) {

		case 4:

			// A float with an infinite exponent becomes (signed) infinity
			Dag base = node.getChild(0);
			Dag power = node.getChild(1);
			if (DagUtil.isNameNamed(power, INFINITY_SYMBOL)) {
				// A float of the infinity symbol becomes that symbol when its mantissa is 1 and a
				// negated sum term when it is -1; other mantissas stay as they are.
				if (base.equals(DagConstants.ONE)) {
					newDag = power;
				} else if (base.equals(DagConstants.MINUS_ONE)) {
					newDag = Dag.createDag(16, new Dag[]{power, base}, null, false); 
				}
			}
			break;

		default:

			if (DagUtil.isNameNamed(node, "infinity") || DagUtil.isNameNamed(node, "infin")) {
				newDag = DagUtil.createNameDag(INFINITY_SYMBOL);
			} else if (DagUtil.isNameNamed(node, "msim/UNKNOWN")) {
				newDag = DagUtil.createNameDag("unknown");
			} else if (DagUtil.isNameNamed(node, "msim/END")) {
				newDag = DagUtil.createNameDag("end");
			} else if (node.getType() == 8) {
				String name = node.getData();
				if (name != null) {
					// The prefix "_msim_" has six characters, so "_msim_x" becomes "x".
					if (name.startsWith("_msim_")) {
						// Strip internal identifiers
						newDag = DagUtil.createNameDag(name.substring(6));
					}
				}
			} else if (node.getType() == 5) {
				newDag = DagUtil.createDoubleDag(DagUtil.parseDouble(node));
			} else {

				if (newDag.getType() == 18) {

					Dag funcName = newDag.getChild(0);
					if (funcName.getType() == 8) {

						String name = funcName.getData();
						if (name != null) {

							if (name.equals("Typesetting:-delayDotProduct")) {
								// Join the dotted names into a single identifier
								Dag identifierDag = newDag.getChild(1);
								StringBuffer sb = new StringBuffer();
								int nDots = identifierDag.getLength();
								// Any part that is not a plain name abandons the join and keeps a
								// "." function over the original parts.
								for (int ii = 0; ii < nDots; ii++) {
									if (ii > 0) {
										sb.append(".");
									}
									Dag dotDag = identifierDag.getChild(ii);
									if (dotDag.getType() == 8) {
										sb.append(dotDag.getData());
									} else {
										sb.setLength(0);
										break;
									}
								}
								// A result of length zero means the join was abandoned; so also
								// are parts whose names are all empty.
								if (sb.length() > 0) {
									newDag = DagUtil.createNameDag(sb.toString());									
								} else {
									newDag = Dag.createDag(18, new Dag[]{DagUtil.createNameDag("."), newDag.getChild(1)}, null, false);
								}
							} else if (name.equals("msim/NAME")) {
								String id = VmModelicaDagReader.extractName(newDag);
								newDag = DagUtil.createNameDag(id);
							} else if (name.equals("msim/RNAME")) {
								String id = VmModelicaDagReader.extractName(newDag);
								newDag = DagUtil.createNameDag(id);
							} else if (name.equals("msim/NAMED")) {
								newDag = newDag.getChild(1);
							} else if (name.equals("msim/STRING")) {
								String id = VmModelicaDagReader.extractName(newDag);
								newDag = DagUtil.createStringDag(id);
							} else if (name.equals("msim/PIECEWISE_UNEVAL")) {
								Dag argsDag = newDag.getChild(1);
								newDag = DagUtil.createFunctionDag("piecewise", argsDag.getChildrenAsArray());
							} else if (name.equals("msim/REDUCE")) {
								Dag argsDag = newDag.getChild(1);								
								newDag = DagUtil.createFunctionDag("reduce", argsDag.getChildrenAsArray());
							} else if (name.equals("msim/RANGE")) {
								Dag argsDag = newDag.getChild(1);								
								newDag = DagUtil.createFunctionDag("range", argsDag.getChildrenAsArray());
							} else if (name.equals("msim/IN")) {
								Dag argsDag = newDag.getChild(1);
								if (argsDag.getLength() == 2) {
									newDag = DagUtil.createFunctionDag("in", argsDag.getChildrenAsArray());
								}
							} else if (name.equals("msim/CONCAT1") || name.equals("msim/CONCAT2")) {
								Dag argsDag = newDag.getChild(1);								
								newDag = Dag.createDag(30, argsDag.getChildrenAsArray(), null, false);
							} else if (name.equals("array")) {
								Dag argsDag = newDag.getChild(1);								
								newDag = Dag.createDag(30, argsDag.getChildrenAsArray(), null, false);
							} else if (name.equals("msim/ADD")) {
								// Sum of the arguments, each with a unit coefficient
								Dag argsDag = newDag.getChild(1);								
								int nArgs = argsDag.getLength();
								// Sums and products are stored as alternating (term, coefficient)
								// or (factor, exponent) pairs; msim/ADD(a, b) becomes [a, 1, b,
								// 1].
								Dag[] termsDag = new Dag[2 * nArgs];
								for (int i=0; i<nArgs; i++) {
									termsDag[2 * i] = argsDag.getChild(i);
									termsDag[2 * i + 1] = DagConstants.ONE;
								}
								newDag = Dag.createDag(16, termsDag, null, false);
							} else if (name.equals("msim/SUB")) {
								Dag argsDag = newDag.getChild(1);
								if (argsDag.getLength() == 2) {
									// a - b becomes the pairs [a, 1, b, -1]; other argument counts
									// are left as is.
									Dag[] termsDag = new Dag[4];
									termsDag[0] = argsDag.getChild(0);
									termsDag[1] = DagConstants.ONE;
									termsDag[2] = argsDag.getChild(1);
									termsDag[3] = DagConstants.MINUS_ONE;
									newDag = Dag.createDag(16, termsDag, null, false);
								}
							} else if (name.equals("msim/MUL")) {
								Dag argsDag = newDag.getChild(1);
								int nArg2 = argsDag.getLength();
								Dag[] args = null;
								if (nArg2 > 0) {
									Dag arg0 = argsDag.getChild(0);
									if (arg0.getType() == 14) {
										// Flatten a leading product
										Dag[] args1 = arg0.getChildrenAsArray();
										int nArg1 = args1.length;
										// A leading product keeps its own (factor, exponent) pairs
										// and the rest are appended with exponent 1: (x^2)*y gives
										// [x, 2, y, 1].
										args = new Dag[2 * (nArg2 - 1) + nArg1];
										System.arraycopy(args1, 0, args, 0, nArg1);
										for (int i=1; i<nArg2; i++) {
											args[nArg1 + 2 * (i - 1)] = argsDag.getChild(i);
											// Index nArg1 + 2*i - 1 is the slot just after the
											// factor at nArg1 + 2*(i - 1).
											args[nArg1 + 2 * i - 1] = DagConstants.ONE;
										}
									} else if (arg0.equals(DagConstants.MINUS_ONE) && nArg2 == 2) {
										// Negation
										newDag = Dag.createDag(16, new Dag[]{argsDag.getChild(1), DagConstants.MINUS_ONE}, null, false);										
									} else {
										args = new Dag[2 * nArg2];
										for (int i=0; i<nArg2; i++) {
											args[2 * i] = argsDag.getChild(i);
											args[2 * i + 1] = DagConstants.ONE;
										}
									}
									if (args != null) {
										newDag = Dag.createDag(14, args, null, false);
									}
								}
							} else if (name.equals("msim/AND")) {
								newDag = createDag(24, newDag);
							} else if (name.equals("msim/OR")) {
								newDag = createDag(26, newDag);
							} else if (name.equals("msim/NOT")) {
								// Reads the original node, not newDag, unlike the branches above;
								// the two differ only if the superclass changed the node.
								Dag argsDag = node.getChild(1);
								if (argsDag.getLength() == 1) {
									newDag = Dag.createDag(25, new Dag[]{argsDag.getChild(0)}, null, false);
								}
							} else if (name.equals("Float")) {
								Dag argsDag = node.getChild(1);
								if (argsDag.getLength() == 1) {
									newDag = argsDag.getChild(0);
								} else {
									newDag = createDag(4, newDag);
								}
							} else if (name.equals("^") || name.equals("msim/POW")) {
								newDag = createDag(13, newDag);
							} else if (name.equals("+")) {
								newDag = createDag(16, newDag);
							} else if (name.equals("*")) {
								newDag = createDag(14, newDag);
							} else if (name.equals("/") || name.equals("msim/DIV")) {
								Dag[] args = DagUtil.getFunctionArguments(newDag);
								if (args.length == 2) {
									Dag num = args[0];
									Dag den = args[1];
									if (DagUtil.isInt(num) && DagUtil.isInt(den)) {
										// Two integers form an exact rational, e.g. 1/3 stays a
										// rational rather than a float; other quotients become
										// num^1 * den^-1.
										newDag = DagUtil.createRationalDag(args[0], args[1]);									
									} else {
										Dag[] terms = new Dag[4];
										terms[0] = num;
										terms[1] = DagConstants.ONE;
										terms[2] = den;
										terms[3] = DagConstants.MINUS_ONE;
										newDag = Dag.createDag(14, terms, null, false);
									}
								} else if (args.length == 1) {
									Dag num = args[0];
									if (DagUtil.isInt(num)) {
										// A single argument is a reciprocal: 4 becomes 1/4, x
										// becomes x^-1.
										newDag = DagUtil.createRationalDag(DagUtil.createIntDag(1), args[0]);	
									} else {
										Dag[] terms = new Dag[2];
										terms[0] = num;
										terms[1] = DagConstants.MINUS_ONE;
										newDag = Dag.createDag(14, terms, null, false);
									}
								}
							}
						}
					}
				}
			}
		}
		return newDag;
	}


	/**
	 * Create a Dag of the given type from the arguments of a function Dag. 
	 * For sums and products each argument gets a unit coefficient. 
	 * If the function has no arguments, it is returned unchanged.
	 * 
	 * @param opType The type of operator to be introduced in the result
	 * @param argsDag A function Dag whose arguments are used
	 * @return Operator expression
	 */
	private static Dag createDag(int opType, Dag argsDag) {

		Dag newDag = argsDag;

		Dag args = argsDag.getChild(1); 

		// The flag covers products (14) as well as sums (16); both store pairs, so each argument
		// gets a unit coefficient or exponent.
		boolean flattenSum = (opType == 14) || (opType == 16);
		int size = args.getLength();
		if (size > 0) {		
			if (flattenSum) {
				Dag[] termsDag = new Dag[2 * size];
				for (int i=0; i<size; i++) {
					termsDag[2 * i] = args.getChild(i);
					termsDag[2 * i + 1] = DagConstants.ONE;
				}
				newDag = Dag.createDag(opType, termsDag, null, false);
			} else {
				newDag = Dag.createDag(opType, args.getChildrenAsArray(), null, false);
			}
		}

		return newDag;
	}




	/**
	 * Take a best estimate of value of that is arrives at an approximate 
	 * numeric value for a Dag containing arithmetic operators and constants.
	 *  
	 * @param dag A Dag containing only arithmetic functions and numeric constants
	 * @return Value of expression as a double or Double.NaN if an error occurs
	 */
	public static double evalf(Dag dag) {
		return evalf(dag, true);
	}


	/**
	 * Take a best estimate of value of that is arrives at an approximate 
	 * numeric value for a Dag containing arithmetic operators and constants.
	 *  
	 * @param dag A Dag containing only arithmetic functions and numeric constants
	 * @param ignoreUnits Set to true if any units related to literals should be ignored 
	 * @return Value of expression as a double or Double.NaN if an error occurs
	 */
	public static double evalf(Dag dag, boolean ignoreUnits) {

		double val = Double.NaN;

		if (dag != null) {

			int size;

			switch (dag.getType()) {
			case 3:
				double val1 = 0.0;
				double val2 = 0.0;
				val1 = evalf(dag.getChild(0), ignoreUnits);
				val2 = evalf(dag.getChild(1), ignoreUnits);
				if (!Double.isNaN(val1) && !Double.isNaN(val2)) {
					val = val1 / val2;
				}
				break;

			case 4:
			case 5:
				val = DagUtil.parseDouble(dag, ignoreUnits);
				break;

			case 18:
				if (DagUtil.isFunctionNamed(dag, "Float")) {
					val = DagUtil.parseDouble(dag, ignoreUnits);
				} else if (DagUtil.isFunctionNamed(dag, "sqrt")) {
					// NaN from the argument carries through sqrt, sin and cos; unrecognized
					// functions give NaN.
					val = Math.sqrt(evalf(dag.getChild(1), ignoreUnits));
				} else if (DagUtil.isFunctionNamed(dag, "sin")) {
					val = Math.sin(evalf(dag.getChild(1), ignoreUnits));
				} else if (DagUtil.isFunctionNamed(dag, "cos")) {
					val = Math.cos(evalf(dag.getChild(1), ignoreUnits));
				}
				break;

			case 8:
				String name = dag.getData();
				if (name != null) {
					if (name.equals("pi") || name.equals("Pi") || name.equals(SYMBOLIC_PI)) {
						val = Math.PI;
					}
				}
				break;

			case 16:
				val = 0.0;
				size = dag.getLength();
				// Sum children are read as (term, coefficient) pairs, e.g. [x, 2, y, -1] is 2x -
				// y; any NaN part makes the total NaN.
				for (int i=0; i<size; i+=2) {
					val1 = evalf(dag.getChild(i), ignoreUnits);
					val2 = evalf(dag.getChild(i+ 1), ignoreUnits);
					if (Double.isNaN(val1) || Double.isNaN(val2)) {
						val = Double.NaN;
						break;
					}
					val += val1 * val2;
				}
				break;			

			case 14:
				val = 1.0;
				size = dag.getLength();
				for (int i=0; i<size; i+=2) {
					val1 = evalf(dag.getChild(i), ignoreUnits);
					val2 = evalf(dag.getChild(i+1), ignoreUnits);
					if (Double.isNaN(val1) || Double.isNaN(val2)) {
						val = Double.NaN;
						break;
					}
					// Product children are (base, exponent) pairs: [x, 1, y, -1] is x / y.
					val *= Math.pow(val1, val2);
				}
				break;			

			case 13:
				val1 = evalf(dag.getChild(0), ignoreUnits);
				val2 = evalf(dag.getChild(1), ignoreUnits);

				if (Double.isNaN(val1) || Double.isNaN(val2)) {
					val = Double.NaN;
					break;
				}

				val = Math.pow(val1, val2);
				break;

			case 29:
				// Single-element sequence
				if (dag.getLength() == 1) {
					val = evalf(dag.getChild(0), ignoreUnits);
				}
				break;

			// Type 1 data is parsed and negated, type 2 parsed as is; data that does not parse
			// throws NumberFormatException.
			case 1:
				val = - Double.parseDouble(dag.getData());
				break;

			case 2:
				val = Double.parseDouble(dag.getData());
				break;
			}
		}

		return val;
	}


	/**
	 * Look at the node provided and substitute any conditional expressions 
	 * and symbolic operators with values. 
	 * True and false are returned as values, instead.
	 * 
	 * @param dag The boolean expression to evaluate
	 * @param parameters Model parameters used to resolve names
	 * @return The boolean value of the expression provided
	 */
	public static boolean evalb(Dag dag, List<VmModelParameter> parameters) {

		boolean result = false;

		Dag simpleDag = simplify(dag, parameters);

		if (simpleDag != null) {
			switch (simpleDag.getType()) {
			case 8:
				String name = simpleDag.getData();
				if (name != null && name.equals("true")) {
					result = true;
				}
				break;
			case 20: 
				// Equality and inequality compare Dag structure, so 1 and 1.0 are judged
				// different.
				result = simpleDag.getChild(0).equals(simpleDag.getChild(1));
				break;
			case 21: 
				result = !simpleDag.getChild(0).equals(simpleDag.getChild(1));
				break;
			case 22: 

				Dag leftToken = simpleDag.getChild(0); 
				Dag rightToken = simpleDag.getChild(1); 
				// Ordering uses evalf without parameters; if either side is NaN, every comparison
				// is false.
				result = evalf(leftToken) <= evalf(rightToken);
				break;
			case 23: 
				leftToken = simpleDag.getChild(0); 
				rightToken = simpleDag.getChild(1); 
				result = evalf(leftToken) < evalf(rightToken);
				break;
			case 24: 

				int size = simpleDag.getLength();
				if (size > 0) {
					result = evalb(simpleDag.getChild(0), parameters);
					// And/or short-circuit; an empty and or or yields false.
					for (int i=1; i<size && result; i++) {
						result = evalb(simpleDag.getChild(i), parameters);
					}
				}
				break;
			case 26: 

				size = simpleDag.getLength();
				if (size > 0) {
					result = evalb(simpleDag.getChild(0), parameters);
					for (int i=1; i<size && !result; i++) {
						result = evalb(simpleDag.getChild(i), parameters);
					}
				}
				break;

			case 25: 

				result = !evalb(simpleDag.getChild(0), parameters);
				break;

			}
		}

		return result;
	}


	/**
	 * Interpreter that converts a Dag into a Boolean value. 
	 * If the Dag is null or not a name, the default value is used.
	 * 
	 * @param dag A Dag object representing a boolean value
	 * @param defaults The default value
	 * @return The value represented by the Dag object
	 */
	public static boolean valueOf(Dag dag, boolean defaults) {

		boolean result = defaults;

		if (dag != null) {
			if (dag.getType() == 8) {
				String name = dag.getData();
				if (name != null) {
					// Any name other than "true", ignoring case, gives false even when the default
					// is true.
					result = (name.compareToIgnoreCase("true") == 0);
				}
			}
		}

		return result;
	}

	
	/**
	 * Search for identifiers in the Dag tree that match "Modelica.Constants." and replace 
	 * these names with values. If a name is found in the list of parameters, use the
	 * value provided there.
	 * 
	 * @param expression A Dag that may refer to a Modelica parameter, either as a top-level 
	 *         object or as a child of the expression tree
	 * @param parameters - A current list of all parameters in the model
	 * @return Modified expression
	 */
	public static Dag simplify(Dag expression, List<VmModelParameter> parameters) {
		return simplify(null, null, expression, parameters);
	}


	/**
	 * Search for identifiers in the Dag tree that match "Modelica.Constants." and replace 
	 * these names with values. If a name is found in the list of parameters, use the
	 * value provided there.
	 * 
	 * @param definitionSpace The name of the model space to search for parameters definitions
	 * @param currentSymbol The name of the object to ignore as circularly defined
	 * @param expression A Dag that may refer to a Modelica parameter, either as a top-level 
	 *         object or as a child of the expression tree
	 * @param parameters A current list of all parameters in the model
	 * @return Modified expression
	 */
	public static Dag simplify(String definitionSpace, String currentSymbol, Dag expression, List<VmModelParameter> parameters) {

		Dag newExpression = expression;

		if (expression != null) {

			// Simplify children first, copying only when a child changes
			int size = expression.getLength();
			Dag[] childExpressions = null;

			for (int i=0; i<size; i++) {

				Dag child = expression.getChild(i);
				Dag newChild = simplify(definitionSpace, currentSymbol, child, parameters);

				// Compares by identity: a child is copied into a new array only when
				// simplification returned a different object, so an unchanged tree is returned as
				// the same instance.
				if (newChild != child) {
					if (childExpressions == null) {
						childExpressions = new Dag[size];
						for (int j=0; j<size; j++) {
							childExpressions[j] = expression.getChild(j);
						}
					}

					childExpressions[i] = newChild;
				}
			}

			if (childExpressions != null) {
				newExpression = Dag.createDag(expression.getType(), childExpressions, null, false);
			}
		}

		if (newExpression != null) {

			switch (newExpression.getType()) {

			case 8:

				String parameterName = newExpression.getData();

				if (parameterName != null && parameterName.equals("Modelica.Constants.pi")) {
					newExpression  = DagUtil.createNameDag(SYMBOLIC_PI);
				} else if (parameterName != null && parameterName.equals("Modelica.Constants.eps")) {
					newExpression  = DagUtil.createDoubleDag(1.0E-15);
				} else if (parameterName != null && parameterName.equals("Modelica.Constants.small")) {
					newExpression  = DagUtil.createDoubleDag(1.0E-60);
				} else {
					// Check for array reference in symbol 
					int index;
					// An array-indexed name such as "x[2]" becomes a 10-type node of name "x" and
					// index "2", then is simplified again so the base name can be substituted. A
					// name with no data reaches this line as null and throws.
					if (((index = parameterName.lastIndexOf("[")) > 0) && parameterName.endsWith("]")) {
						String varName = parameterName.substring(0, index);
						String arrayIndex = parameterName.substring(index + 1, parameterName.length() - 1);
						newExpression = Dag.createDag(10,
								new Dag[] { DagUtil.createNameDag(varName), 
										(DagUtil.createNameDag(arrayIndex))}, null, false);
						return simplify(definitionSpace, currentSymbol, newExpression, parameters);
					}

					if (_enableNameSubstitution) {

						if ((parameters != null) && (parameterName != null)) {									
							boolean matchedParameter = false;
							for (VmModelParameter parameter : parameters) {

								String key = parameter.getName();
								String originalKey;							

								if (key != null && definitionSpace != null) {
									int space;
									// A key such as "space.name" within the current definition
									// space matches the bare name, but the prefix is dropped only
									// when no other parameter already uses the bare name.
									if (((space = key.indexOf(".")) > 0) && definitionSpace.equals(key.substring(0, space))) {
										originalKey = key.substring(space + 1);
										if (originalKey.equals(parameterName)) {																				
											boolean usePrivate = true; // default to non-composed value
											if (usePrivate) {
												// Check for collision:
												for (VmModelParameter parameter1 : parameters) {
													String key1 = parameter1.getName();
													if (key1 != null && key1.equals(originalKey)) {
														// Do not drop local namespace here:
														usePrivate = false;
													}																												
												}
											}
											if (usePrivate) {
												key = originalKey;
											}											
										}
									}
								}

								// Prevent self-cross-referential
								if (key != null && !key.equals(currentSymbol)) {

									if (key.equals(parameterName)) {
										matchedParameter = true;
										newExpression = parameter.getValue(); 
										if (currentSymbol == null) {
											currentSymbol = key;
										}
										// A missing or empty value falls back to the parameter's
										// "start" attribute, when present.
										if (newExpression == null || newExpression.equals(DagConstants.EMPTY)) {
											Map<String, Dag> attributes = parameter.getExtraFields();
											if (attributes != null) {
												Dag attrDag = attributes.get("start");
												if (attrDag != null) {
													newExpression = attrDag;
												}
											}
										}
										break;
									} 
								}
							}

							if (!matchedParameter) {

								// Check for record field definition: rec1.val1
								int lastDot = parameterName != null? parameterName.lastIndexOf(".") : -1;

								if (lastDot > 0) {
									String localName = parameterName.substring(lastDot + 1);
									String parentName = parameterName.substring(0, lastDot);

									for (VmModelParameter parameter : parameters) {

										String key = parameter.getName();
										String originalKey = null;

										// Parameter is nested record (indirect match, given local scope)
										int keyDot = key != null? key.indexOf(".") : -1;
										if (keyDot > 0) {																
											originalKey = key.substring(keyDot + 1);	
										}

										String otherDec = keyDot > 0? key.substring(0, keyDot) : null;

										// Standard case:
										if (key != null && !key.equals(currentSymbol) && key.equals(parentName)) {
											matchedParameter = true;
											newExpression = parameter.get(localName);
											break;
										}

										// otherDec is non-null here, because originalKey is set
										// only when the key has a dot.
										if (originalKey != null && !originalKey.equals(currentSymbol) && originalKey.equals(parentName) && otherDec.equals(definitionSpace)) {
											matchedParameter = true;
											newExpression = parameter.get(localName);
											if (newExpression == null) {
												// Must be redeclared
												newExpression = resolveRedeclare(parameter, definitionSpace, localName, parameters);
											}
											break;
										}
									}

								}

							}

							// A matched name always returns either a fully simplified value or
							// EMPTY, never null.
							if (matchedParameter) {
								if (newExpression != null) {
									// All parameters must be evaluated
									newExpression = simplify(definitionSpace, currentSymbol, newExpression, parameters);
								} else {
									newExpression = DagConstants.EMPTY;
								}
							}
						}
					}
				}
				break;

			case 18:
				// Pursue arbitrary parameter substitutions
				newExpression = simplifyFunction(newExpression, parameters);
				break;
			}
		}

		return newExpression;
	}


	/**
	 * In the case of a redeclare, find the expression assigned to the local definitions of the component. 
	 * 
	 * @param record The redeclared parameter
	 * @param definitionSpace The name of the model space of the parameter
	 * @param localFieldName The field to look up
	 * @param parameters A current list of all parameters in the model
	 * @return The expression of the field, or null if not found
	 */
	private static Dag resolveRedeclare(VmModelParameter record, String definitionSpace, String localFieldName, List<VmModelParameter> parameters) {
		Dag parentExpression = null;

		Dag attr = record.get("choicesAllMatching");
		// Redeclared values are resolved only when the parameter is marked choicesAllMatching;
		// otherwise null is returned.
		if (attr != null && DagUtil.isNameNamed(attr, "true")) {

			Dag parentDag = record.getValue();
			String fileName = parentDag.getData();

			if (fileName != null) {

				VmModelicaLibrary library = VmModelicaLibrary.findLibrary(fileName);

				// A name that is not a library model is looked up among the parameters as
				// "fileName.field"; a library model is loaded into a throwaway document under a
				// write lock to read the field.
				if (library == null) {

					String localName = fileName + "." + localFieldName; 

					// Search available options (parameters)
					Iterator iterator = parameters.iterator();
					while (iterator.hasNext()) {

						VmModelParameter option = (VmModelParameter)iterator.next();
						String componentName = option.getName();

						if (localName.equals(componentName)) { 
							parentExpression = option.getValue();
							if (parentExpression != null) { 
								// All parameters must be evaluated
								parentExpression = simplify(fileName, componentName, parentExpression, parameters);
							}
							break;
						}
					}
				} else {
					
					VmDocumentModel tmpModel = new VmDocumentModel();
					// The lock is taken on a new private model; failures while loading are logged
					// and give a null result.
					WmiModelLock.writeLock(tmpModel, true);
					
					// Check library for symbol reference
					try {
						Dag parentExpr = library.insertLibraryModel(tmpModel, fileName, true).getValue(localFieldName);
						if (parentExpr != null) {
							parentExpression = parentExpr;
						}
					} catch (WmiNoReadAccessException e) {
						WmiErrorLog.log(e);
					} catch (WmiNoWriteAccessException e) {
						WmiErrorLog.log(e);
					} catch (IOException e) {
						WmiErrorLog.log(e);
					}

				}
			}
		}

		return parentExpression;
	}


	/**
	 * Process functional notation to resolve scalars, arrays and matrices to 
	 * their base expression. This is not possible unless the relevant functions 
	 * take numeric input.
	 * 
	 * @param functionDag Function definition whose components are to be simplified
	 * @param parameters Model parameter list (used if component is a parameter name)
	 * @return Simplified arrangement
	 */
	private static Dag simplifyFunction(Dag functionDag, List<VmModelParameter> parameters) {

		Dag newExpression = functionDag;

		Dag nameDag = functionDag.getChild(0);
		Dag argsDag = functionDag.getChild(1);

		if (nameDag.getType() == 8) {

			String functionName = nameDag.getData();
			if (functionName != null) {

				if (functionName.equals("integer")) {

					if (argsDag.getLength() == 1) {
						double val = evalf(argsDag.getChild(0));
						if (!Double.isNaN(val)) {
							// The cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
							newExpression = DagUtil.createIntDag((int)val);
						}
					}

				} else if (functionName.equals("size")) {

					if (argsDag.getLength() == 2) {
						Dag matDag = argsDag.getChild(0);
						Dag rowCol = argsDag.getChild(1);
						double val = evalf(rowCol);
						if (!Double.isNaN(val)) {
							int size = (int)val;
							// size(m, 1) is the number of rows and size(m, 2) is the length of the
							// first row; other dimensions, or non-list input, are left unchanged.
							if (size == 1) {
								if (matDag.getType() == 30) {
									newExpression = DagUtil.createIntDag(matDag.getLength());									
								}
							} else if (size == 2) {
								if (matDag.getType() == 30 && (matDag.getLength() > 0)) {
									Dag rowDag = matDag.getChild(0);
									if (rowDag.getType() == 30) {
										newExpression = DagUtil.createIntDag(rowDag.getLength());
									}
								}									
							}
						}
					}

				} else if (functionName.equals("zeros") || functionName.equals("ones") || functionName.equals("fill")) {

					Dag numDag = DagConstants.ZERO;

					int nArgs = argsDag.getLength();
					int offsetArgs = 0;
					if (functionName.equals("ones")) {
						numDag = DagConstants.ONE;
					} else if (functionName.equals("fill")) {
						// The first argument of fill is the fill value
						numDag = argsDag.getChild(0);
						nArgs--;
						offsetArgs++;
					}

					if (nArgs == 1) {
						double nRows = evalf(argsDag.getChild(offsetArgs));
						if (!Double.isNaN(nRows)) {
							int N = (int)nRows;
							if (N >= 0) {
								Dag[] dag = new Dag[N];
								Arrays.fill(dag, numDag);
								newExpression = Dag.createDag(30, dag, null, false);
							}
						}
					} else if (nArgs == 2) {
						Dag rowDag = argsDag.getChild(offsetArgs);
						Dag colDag = argsDag.getChild(offsetArgs + 1);

						double nRows = evalf(rowDag);
						double nCols = evalf(colDag);

						if (!Double.isNaN(nRows) && !Double.isNaN(nCols)) {	
							int R = (int)nRows;
							// Row and column counts are truncated to int; a negative count makes
							// the array allocation throw, unlike the one-argument case, which
							// checks N >= 0.
							Dag[] row = new Dag[(int)nCols];
							// Every row shares the same fill value Dag, and every matrix row is
							// the same row Dag instance.
							Arrays.fill(row, numDag);
							Dag rowMat = Dag.createDag(30, row, null, false);
							Dag[] dag = new Dag[R];
							Arrays.fill(dag, rowMat);
							newExpression = Dag.createDag(30, dag, null, false);
						}
					}

				} else if (functionName.equals("range")) {

					if (argsDag.getLength() >= 2) {
						Dag startDag = argsDag.getChild(0);
						Dag stopDag = argsDag.getChild(1);	
						Dag stepDag = (argsDag.getLength() > 2)? argsDag.getChild(2) : null;

						double start = evalf(startDag);
						double stop  = evalf(stopDag);
						double step  = (stepDag != null)? evalf(stepDag) : 1.0;

						if (!Double.isNaN(start) && !Double.isNaN(stop) && !Double.isNaN(step)) {
							newExpression = createRange(start, stop, step);								
						}
					}

				} else if (functionName.equals("in")) {

					if (argsDag.getLength() == 2) {
						Dag inRange = argsDag.getChild(1);
						if (inRange.getType() == 35) {
							Dag arg1 = inRange.getChild(0);
							Dag arg2 = inRange.getChild(1);
							if (DagUtil.isNumber(arg1) && DagUtil.isNumber(arg2)) {
								// Only an "in" over a numeric 35-type range is rewritten, as a
								// 20-type node built from the same two arguments.
								newExpression = Dag.createDag(20, argsDag.getChildrenAsArray(), null, false);
							}
						}
					}

				} else if (functionName.equals("reduce")) {

					if (argsDag.getLength() == 3) {					
						Dag forDag = argsDag.getChild(0);
						Dag reduceDag = argsDag.getChild(1);
						Dag nullList  = argsDag.getChild(2);
						// Only the form with an empty list as the third argument is expanded;
						// anything else is left as is.
						if (nullList.getType() == 30 && nullList.getLength() == 0) {
							Dag varName = null;
							Dag listDag = null;
							if (forDag.getType() == 20) {
								varName = forDag.getChild(0);
								listDag = forDag.getChild(1);
							} else {
								// Could be a loop expression: in(var, list)
								if (DagUtil.isFunctionNamed(forDag, "in")) {
									Dag forArgs = forDag.getChild(1);
									if (forArgs.getLength() == 2) {
										varName = forArgs.getChild(0);
										listDag = forArgs.getChild(1);
									}
								}
							}
							if (varName != null && listDag != null) {						
								if (listDag.getType() == 30) {
									int n = listDag.getLength();
									Dag[] terms = new Dag[n];
									// One parameter object is reused and its value reset on each
									// iteration; each term is simplified immediately, before the
									// value changes again.
									VmModelParameter parameter = new VmModelParameter(varName.getData(), "Real", DagConstants.ZERO, ""); // Default numeric value
									List<VmModelParameter> list = new ArrayList<VmModelParameter>();
									list.add(parameter);
									// Each list element is bound in turn to the loop variable and
									// the body simplified against that single-entry list, so other
									// model parameters are not visible inside the body.
									for (int i=0; i<n; i++) {
										parameter.setValue(listDag.getChild(i));
										terms[i] = simplify(null, null, reduceDag, list); 
									}
									newExpression = Dag.createDag(30, terms, null, false);
								} else {
									Dag min = null, max = null;
									if (listDag.getType() == 35) {
										min = listDag.getChild(0);
										max = listDag.getChild(1);								
									} else if (DagUtil.isFunctionNamed(listDag, "range")){
										Dag listArgs = listDag.getChild(1);
										if (listArgs.getLength() >= 2) {
											min = listArgs.getChild(0);
											max = listArgs.getChild(1);	
										}
									}
									if (min != null && max != null) {
										double doubleMin = evalf(min); 
										double dobuleMax   = evalf(max);	
										if (!Double.isNaN(doubleMin) && !Double.isNaN(dobuleMax)) {
											int iMin = (int)doubleMin;
											int iMax = (int)dobuleMax;
											// Bounds are truncated to int and the range is
											// inclusive; e.g. 1..3 gives n = 3. If max < min - 1,
											// n is negative and the array allocation throws.
											int n = iMax - iMin + 1;
											Dag[] terms = new Dag[n];
											VmModelParameter parameter = new VmModelParameter(varName.getData(), "Real", DagConstants.ZERO, ""); // Default numeric value
											List<VmModelParameter> list = new ArrayList<VmModelParameter>();
											list.add(parameter);
											for (int i=0; i<n; i++) {
												parameter.setValue(DagUtil.createIntDag(iMin + i));
												terms[i] = simplify(null, null, reduceDag, list); 
											}
											newExpression = Dag.createDag(30, terms, null, false);									
										}
									}									
								}
							}
						}
					}

				} else if (functionName.equals("piecewise")) {

					int size = argsDag.getLength();
					// Arguments are taken as (condition, value) pairs; the first true condition
					// selects its value. With no true condition, or an odd trailing argument, the
					// function is left unevaluated. Conditions are judged without model
					// parameters.
					for (int i=0; i<size; i+=2) {
						Dag testDag = argsDag.getChild(i);
						boolean flag = evalb(testDag, null);
						if (flag) {
							newExpression = argsDag.getChild(i + 1);
							break;
						}
					}

				} else if (functionName.equals("Modelica.Utilities.Strings.substring")) {

					if (argsDag.getLength() == 3) {
						Dag stringDag = argsDag.getChild(0);
						Dag from = argsDag.getChild(1);
						Dag to = argsDag.getChild(2);

						if (stringDag.getType() == 7) {
							String text = stringDag.getData();

							int start = -1;
							int end = -1;

							try {
								start = DagUtil.parseInt(from);
								end = DagUtil.parseInt(to);
							} catch (NumberFormatException nfe) {
								// Use defaults: -1, -1
							}

							// Modelica indices are 1-based and inclusive: substring("abcdef", 2,
							// 4) gives "bcd". If either index fails to parse, both stay -1 and
							// nothing changes. Strings whose length equals end are also left
							// unchanged.
							if ((text.length() > end) && (start > 0) && (end > 0)) {
								newExpression = DagUtil.createStringDag(text.substring(start - 1, end));									
							}
						}
					}
				} else if (functionName.equals("Float")) {
					// Evaluate to a float value
					double val = evalf(functionDag);
					if (!Double.isNaN(val)) {
						// The value is narrowed to float precision.
						newExpression = DagUtil.createFloatDag((float)val);
					}
				}
			}
		}

		return newExpression;
	}

	
	/**
	 * Locate symbols in the Dag and replace with defined expression
	 * found in attributes of symbol 
	 * 
	 * @param name Name that is not to be replaced
	 * @param expression Expression possibly referencing parameters
	 * @param nameValues Definitions of expressions
	 * @return Expression with names replaced
	 */
	public static Dag expandParameters(String name, Dag expression, Map<String, Dag> nameValues) {

		Dag newExpression = expression;

		if (DagUtil.isName(expression)) {
			String key = expression.getData();
			if (nameValues.containsKey(key) && !name.equals(key)) {
				newExpression = nameValues.get(key);
			} 
		} else {
			int size = expression.getLength();
			if (size > 0) {
				// Process children
				Dag[] children = null;
				for (int i=0; i<size; i++) {
					Dag child = expression.getChild(i);
					Dag newChild = expandParameters(name, child, nameValues);
					// Null or EMPTY replacements are ignored, so the original child stays in
					// place.
					if ((newChild != child) && (newChild != null) && !newChild.equals(DagConstants.EMPTY)) {
						// Process substitution:
						if (children == null) {
							children = new Dag[size];
							System.arraycopy(expression.getChildrenAsArray(), 0, children, 0, size);
						}
						children[i] = newChild;
					} 
				}
				if (children != null) {
					// The children are set in place, so the caller's Dag is changed; only a
					// top-level name returns a new object. A null name throws here when the key is
					// present.
					expression.setChildren(children);
				}
			}
		}

		return newExpression;
	}

	
	/**
	 * Create list Dag to represent a range of numbers
	 * 
	 * @param start Starting value
	 * @param stop Stopping value
	 * @param step Increment value
	 * @return List object that contains quantized values in range
	 */
	private static Dag createRange(double start, double stop, double step) {

		List<Double> terms = new ArrayList<Double>();
		// Values accumulate by repeated addition, so floating error can drop or keep the last
		// point; e.g. start 0, stop 1, step 0.1 may give ten or eleven values. A step of zero or
		// less with start <= stop never ends.
		for (double val = start; val <= stop; val += step) {
			terms.add(val);
		}

		int size = terms.size();
		Dag[] termsDag = new Dag[size];
		for (int i=0; i<size; i++) {
			double num = terms.get(i);
			// Whole numbers become integer Dags: range(1, 3) gives [1, 2, 3]; range(0, 1, 0.5)
			// gives [0, 0.5, 1].
			if ((num - (int)num) == 0.0) {
				termsDag[i] = DagUtil.createIntDag((int)num);
			} else {
				termsDag[i] = DagUtil.createDoubleDag(num);
			}
			
		}

		return DagUtil.createListDag(termsDag);
	}


	/**
	 * Screen Dag to detect if an internal reference forms a loop, in that it 
	 * points to a parent or self node.
	 * 
	 * @param dag The Dag to inspect
	 * @return True if self-referential
	 */
	public static boolean hasCyclicReference(Dag dag) {

		Set<Integer> previousArrays = new HashSet<Integer>();

		return hasCyclicReference(dag, previousArrays);
	}



	/**
	 * Screen Dag to detect if an internal reference forms a loop, in that it 
	 * points to a parent or self node. 
	 * 
	 * @param dag The Dag to inspect
	 * @param previousArrays Identity hash codes of the ancestors of the Dag
	 * @return True if self-referential
	 */
	private static boolean hasCyclicReference(Dag dag, Set<Integer> previousArrays) {

		boolean cycle = false;

		int size = dag.getLength();
		for (int i=0; (i<size) && !cycle; i++) {

			Dag arr = dag.getChild(i);		


			// Ancestors are tracked by identity hash, not equals(), so structurally equal but
			// distinct subtrees do not count as a cycle.
			int hashCode = System.identityHashCode(arr);
			if (previousArrays.contains(hashCode)) {
				cycle = true;
				break;
			}

			// Each branch gets its own copy of the ancestor set, so a node shared by two siblings
			// (a diamond) is not reported as a cycle; only a node reached again from its own
			// descendants is.
			Set<Integer> historyArrays = new HashSet<Integer>();
			historyArrays.addAll(previousArrays);
			historyArrays.add(hashCode);

			cycle = hasCyclicReference(arr, historyArrays);
		}

		return cycle;
	}


	/**
	 * Replace dotted names (submodel.field) with the values defined in the 
	 * corresponding submodel. Integer valued submodels are left unchanged.
	 * 
	 * @param mainModel Document model used to look up submodels
	 * @param dag Source dag whose symbols are to be replaced
	 * @return Modified dag with values substituted
	 * @throws WmiNoReadAccessException If Submodel lock cannot be claimed for read access
	 */
	public static Dag substituteResolvedNames(VmDocumentModel mainModel, Dag dag) throws WmiNoReadAccessException {
		
		Dag newDag = dag;

		if (dag != null) {

			// Process children first, copying only when a child changes
			int size = dag.getLength();
			Dag[] childExpressions = null;

			for (int i=0; i<size; i++) {

				Dag child = dag.getChild(i);
				Dag newChild = substituteResolvedNames(mainModel, child);

				if (newChild != child) {
					if (childExpressions == null) {
						childExpressions = new Dag[size];
						for (int j=0; j<size; j++) {
							childExpressions[j] = dag.getChild(j);
						}
					}

					childExpressions[i] = newChild;
				}
			}

			if (childExpressions != null) {				
				newDag = Dag.createDag(dag.getType(), childExpressions, null, false);
			}

			if (newDag.getType() == 8) {				
				String dotTerm = newDag.getData();
				if (dotTerm != null) {	
					String separator = ".";
					int index = dotTerm.lastIndexOf(separator);
					if (index > 0) {					
						VmSubmodel model = mainModel.getSubmodel(dotTerm.substring(0, index));
						// Names whose submodel is missing or integer-valued stay symbolic.
						if (model == null || isIntegerValued(model)) {
							// Postpone Integer substitution (values are not continuous)
							return newDag;
						}
						Dag value = model.getValue(dotTerm.substring(index + separator.length()));
						if (value != null) {
							newDag = value;
						}
					}
				}
			}
		}

		return newDag;
	}


	/**
	 * Test integrality of component 
	 * 
	 * @param model Model whose symbol resolution is to be tested
	 * @return True if the component has Integer evaluation
	 * @throws WmiNoReadAccessException If Submodel lock cannot be claimed for read access
	 */
	private static boolean isIntegerValued(VmSubmodel model) throws WmiNoReadAccessException {

		boolean integer = false;

		// Case for state variable
		VmModelStateVariable state = model.getState("value");
		if (state != null) {			
			String type = state.getType();
			if (type != null) {
				if (type.equals("IntegerType")) {
					return true;
				}
			}

		} else {
			WmiAttributeSet attrSet = model.getAttributesForRead();
			if (attrSet instanceof VmSubmodelAttributeSet) {
				List<VmModelParameter> constants = ((VmSubmodelAttributeSet) attrSet).getConstants(); 
				if (constants != null) {
					integer = true;
					Iterator i = constants.iterator();
					while (i.hasNext()) {
						VmModelParameter pcd = (VmModelParameter)i.next();
						// Untyped constants are accepted
						String type = pcd.getType();
						// A submodel counts as integer-valued only if all its constants are
						// untyped or Integer-typed; an empty constant list also counts.
						if (type == null || type.startsWith("Integer")) {
							continue;
						}
						return false;
					}
				}
			}
		}

		return integer;

	}


	/**
	 * Markup the given Dag with names, prefixing any names that occur in the 
	 * twoLevelImplicitDecs with the supplied prefix.
	 * 
	 * @param namespace Namespace to prepend reference names with
	 * @param dag Dag expression to pre-process
	 * @param twoLevelImplicitDecs - List of symbol names to look for
	 * @return Properly scoped Dag object
	 */
	@SuppressWarnings("unchecked")
	public static Dag applyNameScoping(String namespace, Dag dag, List<String> twoLevelImplicitDecs) {

		if (dag == null) {
			return null;
		}

		Dag newDag = dag;

		if (DagUtil.isName(dag)) {

			String localName = dag.getData();
			if (localName != null) {
				if (twoLevelImplicitDecs.contains(localName)) {
					newDag = DagUtil.createNameDag(namespace + "." + localName);					
				}
			}
		} else {
			int size = dag.getLength();
			if (size > 0) {				
				Dag[] children = null;
				for (int i=0; i<size; i++) {
					Dag child = dag.getChild(i);
					Dag newChild = applyNameScoping(namespace, child, twoLevelImplicitDecs);
					if (newChild != child) {
						if (children == null) {
							children = new Dag[size];
							System.arraycopy(dag.getChildrenAsArray(), 0, children, 0, size);
						}
						children[i] = newChild;
					} 
				}
				if (children != null) {
					// Like expandParameters, this changes the input Dag in place; only a bare
					// top-level name is replaced by a new object.
					dag.setChildren(children);
				}
			}	
		}

		return newDag;
	}








	/**
	 * Evaluate an expression in the Maple kernel and wait for the result.
	 * 
	 * @param inputExpr Expression to evaluate
	 * @return Expression after being passed through the kernel, or null on error
	 */
	public static Dag mapleEval(Dag inputExpr) {

		VmMathEngine.VmEngineConnection connection = VmMathEngine.getConnection();

		MapleEvaluationListener listener = new MapleEvaluationListener();

		// Function names get a "$" prefix before kernel evaluation and lose it afterwards, so
		// named functions are carried through unevaluated.
		Dag expression = inertizeFunctions(inputExpr, true);

		boolean containsFloats = containsFloats(expression);

		// Expressions with floats are evaluated numerically as text, with both pi spellings
		// substituted by Pi; other expressions are sent as a Dag unchanged.
		if (containsFloats) {
			// Evaluate numerically, with pi mapped to Maple's Pi
			String commandString = "evalf(subs({`&pi;`=Pi,`Modelica.Constants.pi`=Pi},"
					+ DagBuilder.lPrint(expression, PRINT_OPTIONS)
					+ "));";
			connection.sendCommand(commandString, listener);
		} else {
			connection.sendCommand(expression, listener);
		}

		// The connection is released before waiting; the result arrives through the listener, not
		// through the connection.
		connection.release();

		// Holding the listener's monitor here pairs with the synchronized blocks in the listener,
		// so a notifyAll() sent before this point is not lost: the flag is already true and the
		// loop exits at once.
		synchronized(listener) {
			// Loop until a completion flag is set; wait() can wake spuriously, and an interrupt is
			// swallowed so the caller always blocks until the kernel reports EVALEND or an error.
			while (!listener.isComputationComplete()) {
				try {
					listener.wait();
				} catch (InterruptedException e1) {
					// Keep waiting for the result
				}
			}

			// The result may be null when the kernel reported an error, since processError
			// completes the wait without storing a result.
			Dag outputExpr = listener.getResult();
			if (outputExpr != null) {
				outputExpr = inertizeFunctions(outputExpr, false);
			}
			return outputExpr;
		}	
	}

	
	/**
	 * Test whether the expression contains floating point values
	 * 
	 * @param dag Top-level source expression
	 * @return True if a floating point value is found
	 */
	private static boolean containsFloats(Dag dag) {

		boolean contains = false;

		if (DagUtil.isFunctionNamed(dag, "Float")) {
			contains = true;			
		} else if (dag.getType() == 4 || dag.getType() == 5) {
			contains = true;
		} else {
			int size = dag.getLength();
			for (int i=0; i<size; i++) {
				if (containsFloats(dag.getChild(i))) {
					return true;
				}
			}
		}

		return contains;
	}


	/**
	 * Prefix function names with "$" (or remove that prefix), so that 
	 * functions are not evaluated by name during kernel evaluation.
	 * 
	 * @param inputExpr Source Dag expression
	 * @param inert True to add the prefix, false to remove it
	 * @return Processed Dag containing inerted function expressions
	 */
	private static Dag inertizeFunctions(Dag inputExpr, boolean inert) {

		Dag outputExpr = inputExpr;

		if (outputExpr.getType() == 18) {

			Dag nameExpr = outputExpr.getChild(0);

			if (nameExpr.getType() == 8) {

				String mapleFunctionName = nameExpr.getData();
				if (inert) {
					mapleFunctionName = "$" + mapleFunctionName;
				} else {
					// Removal strips only one leading "$".
					if (mapleFunctionName.startsWith("$")) {
						mapleFunctionName = mapleFunctionName.substring(1);
					}
				}

				outputExpr = Dag.createDag(18, new Dag[]{DagUtil.createNameDag(mapleFunctionName), outputExpr.getChild(1)}, null, false);
			}
		} else {

			int size = inputExpr.getLength();

			Dag[] childExpressions = null;

			for (int i=0; i<size; i++) {
				Dag child = inputExpr.getChild(i);
				Dag newChild = inertizeFunctions(child, inert);
				if (newChild != child) {
					if (childExpressions == null) {
						childExpressions = new Dag[size];
						System.arraycopy(inputExpr.getChildrenAsArray(), 0, childExpressions, 0, size);
					}
					childExpressions[i] = newChild;
				} 
			}

			if (childExpressions != null) {
				outputExpr = Dag.createDag(inputExpr.getType(), childExpressions, null, false);
			}
		}

		return outputExpr;
	}	


	/**
	 * Verify that constant is dimensionless (no units). 
	 * 
	 * @param root Document model for retrieving Submodels
	 * @param dag Top-level Dag to search
	 * @param symbolPath Symbol path to treat as current level
	 * @param parameterName Name of a property to skip once
	 * @return True if symbol names in expression are dimensionless
	 * @throws WmiNoReadAccessException If Submodel lock cannot be claimed for read access
	 */
	public static boolean isUnitless(VmDocumentModel root, Dag dag, String symbolPath, String parameterName) throws WmiNoReadAccessException {
		// A null parameterName means no property is skipped.
		boolean unitsExpected = (parameterName != null? true : false);

		boolean unitless = true;

		if (dag != null) {
			if (dag.getType() == 8) {

				String name = dag.getData();
				if (name != null) {					

					Stack<VmSubmodel> path = getModelPath(root, symbolPath);

					// Submodels are popped deepest first, so the innermost scope that defines the
					// name decides.
					while (!path.isEmpty()) {

						VmSubmodel model = path.pop();
						VmModelProperty property = resolveProperty(model, name);

						if (property != null) {
							// The property named parameterName is skipped once; after the first
							// submodel checked, skipping stops, so it applies only at the deepest
							// level.
							if (unitsExpected && parameterName.equals(property.getName())) {
								unitsExpected = false;
								continue;
							}
							String dataType = property.getType();
							if (dataType != null) {

								VmSubmodel parentModel = root.getSubmodel(dataType);
								if (parentModel != null) {
									VmModelParameter definition = parentModel.getParameter("unit");
									if (definition != null) {

										String unit = null;

										Dag unitsdag = definition.getValue(); 
										if (unitsdag != null) {
											unit = unitsdag.getData();
										}
										// A non-empty unit on the property's type submodel marks
										// the expression dimensional.
										if (unit != null && unit.length() > 0) {
											unitless = false;
										}
									} 
								} 
							}
							// The first matching property decides
							break;
						}
						unitsExpected = false;
					}
				}
			} else {
				int size = dag.getLength();
				for (int i=0; i<size; i++) {
					unitless = isUnitless(root, dag.getChild(i), symbolPath, parameterName);
					if (!unitless) {
						break;
					}
				}
			}
		}

		return unitless;
	}


	/**
	 * Find the parameter or constant associated with symbol name.
	 * 
	 * @param model Context of lookup
	 * @param name Symbol name
	 * @return The property found, or null
	 * @throws WmiNoReadAccessException If Submodel lock cannot be claimed for read access
	 */
	private static VmModelProperty resolveProperty(VmSubmodel model, String name) throws WmiNoReadAccessException {

		VmModelProperty property = model.getParameter(name);

		if (property == null) {
			// Search alternative scopes:
			property = model.getConstant(name);
		}

		return property;
	}


	/**
	 * Decompose symbolic path and decompose path into linear sequence of Submodels.
	 * 
	 * @param rootDocument VmDocumentModel for accessing Main node
	 * @param symbolPath A cursor for tracking dot-structured path
	 * 
	 * @return Linear sequence of Submodels represented by the path
	 * @throws WmiNoReadAccessException If Submodel lock cannot be claimed for read access
	 */
	private static Stack <VmSubmodel> getModelPath(VmDocumentModel rootDocument, String symbolPath) throws WmiNoReadAccessException {
		
		Stack <VmSubmodel> path = new Stack<VmSubmodel>();

		VmSubmodel parent = rootDocument.getSubmodel("Main");

		if (parent != null) {

			path.push(parent);

			String separator = ".";
			int index = symbolPath.indexOf(separator);

			// Each dot-separated prefix is resolved as an icon on the current canvas; an unknown
			// prefix stops the walk and no leaf is added, leaving only the levels found so far.
			while (index > 0) {

				String prefix = symbolPath.substring(0, index);
				VmIconModel icon = parent.getDiagramCanvas().getIcon(prefix);

				if (icon == null) {
					parent = null;
					break;
				}

				parent = rootDocument.getSubmodel(icon.getModelName());
				symbolPath = symbolPath.substring(index + separator.length());

				if (parent != null) {
					path.push(parent);
				}

				// Look for next level
				index = symbolPath.indexOf(separator);
			}
			if (parent != null) {
				VmIconModel icon = parent.getDiagramCanvas().getIcon(symbolPath);
				if (icon != null) {
					VmSubmodel leaf = rootDocument.getSubmodel(icon.getModelName());
					if (leaf != null) {
						path.push(leaf);
					}
				}
			}
		}

		return path;
	}


	/**
	 * Listener that collects the result of a kernel evaluation.
	 */
	private static class MapleEvaluationListener extends KernelAdapter {

		private boolean _computationComplete = false;
		private Dag _result = null;

		@Override
		public boolean processRealMath(KernelEvent event) {
			// The result is stored without setting the completion flag; only EVALEND or an error
			// ends the wait, so the last real-math event received before then wins.
			synchronized (this) {
				Dag dag = event.getDag();
				_result = dag;
			}
			return true;
		}


		@Override
		public boolean processError(KernelEvent event) {
			synchronized (this) {
				FormattedErrorMessage errorMsg = KernelErrorResult.parseErrorMessage(event);
				WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmSyntaxTools.class, errorMsg.getText());
				_computationComplete = true;
				notifyAll();
			}
			return true;
		}

		public boolean processComputationStateChange(KernelEvent event) {
			String streamName = event.getStreamName();
			if ("EVALEND".equals(streamName)) {
				// The actual computation is now completed
				synchronized (this) {
					_computationComplete = true;
					notifyAll();
				}
			}
			// Returns false for every stream name, including EVALEND.
			return false;
		}

		public Dag getResult() {
			return _result;			
		}

		public boolean isComputationComplete() {
			return _computationComplete;
		}
	}
}
