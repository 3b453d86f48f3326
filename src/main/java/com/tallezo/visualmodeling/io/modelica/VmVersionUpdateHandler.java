/*
 * Migrates submodels and component icons saved by an older release so that they match the current
 * library definitions, and shows a dialog asking the user to save the updated document. On first
 * use the rule tree is read with SAX from the bundled VersionUpdate.xml resource. startElement
 * peeks at a stack whose top is the current parent, appends each new rule node to it and pushes
 * the node, and endElement pops once per element. applyRules looks up the rules registered under a
 * model's name, runs them against that model while appending an indented log to the caller's
 * buffer, and then rewrites deprecated parameter types and values through the static name mapping
 * collected while parsing. Rules pass scope to one another through a VmUpdateContext, which is
 * copied before a Parameter or Set rule narrows it to a single parameter.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.connection.VmDagAdjustor;
import com.tallezo.visualmodeling.connection.VmParameterParse;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;
import com.tallezo.visualmodeling.controller.file.VmFileSaveAs;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride.InitialConditionType;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as its own SAX handler: initializeRules parses with a throwaway instance, but the parsed
 * results are stored in static maps that every caller of applyRules and printRules shares.
 */
public class VmVersionUpdateHandler extends DefaultHandler implements VmExportConstants {

    private static final boolean DEBUG_RULES = false;

    /**
     * Shared print settings for every Dag written into update logs and warnings; the static block
     * configures them once to print in line and escaped.
     */
    public static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    /**
     * Maps the qualified names of the nine rotational Init choices to integer codes, so that
     * VariableResolveUpdate can turn a condition that compares against one of these names into a
     * numeric comparison.
     */
    private static final Map<String, Integer>TYPE_ENUMERATION_MAP = new HashMap<String, Integer>();

    /**
     * Rewrites names inside parameter values through _nameMapping; applyRules runs it on every
     * parameter value before the enumeration remapping.
     */
    private static final VmDagAdjustor PARAM_VALUE_ADJUSTOR = new VmParameterValueAdjustor();

    /**
     * Old qualified model name to new model name, filled while parsing whenever a Set element with
     * a model attribute appears inside a Rule. It is consulted for parameter types in applyRules
     * and, whole or by prefix, for names inside values. Unlike _updateRules, a RuleSet element
     * does not reset it.
     */
    private static Map<String, String> _nameMapping = new HashMap<String, String>();

    /**
     * Rule lists keyed by the model attribute of each Rule element, in file order. An empty map is
     * read as not yet loaded, so if parsing fails or the file holds no Rule, the next applyRules
     * or printRules call parses the file again.
     */
    private static Map<String, List<VmUpdateRule>> _updateRules;

    /**
     * Parsing stack of open elements. The top is the parent that the next element's rule is
     * appended to, and null entries stand for the RuleSet root and for unrecognised tags so that
     * pushes and pops stay paired.
     */
    private Stack<VmUpdateRule> _ruleStack = new Stack<VmUpdateRule>();

    /**
     * Model attribute of the most recent Rule element; a nested Set model element uses it as the
     * key when it records a rename in _nameMapping.
     */
    private String _activeRuleName = null;

    static {
        // Codes follow declaration order, from NoInit as 1 to InitialAngleSpeedAcceleration as 9.
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.NoInit", Integer.valueOf(1));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.SteadyState", Integer.valueOf(2));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.InitialState", Integer.valueOf(3));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.InitialAngle", Integer.valueOf(4));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.InitialSpeed", Integer.valueOf(5));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.InitialAcceleration", Integer.valueOf(6));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.InitialAngleAcceleration", Integer.valueOf(7));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.InitialSpeedAcceleration", Integer.valueOf(8));
        TYPE_ENUMERATION_MAP.put("Modelica.Mechanics.Rotational.Types.Init.InitialAngleSpeedAcceleration", Integer.valueOf(9));

        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);

        // Starts empty so that the first applyRules or printRules call triggers initializeRules.
        _updateRules = new HashMap<String, List<VmUpdateRule>>();
    }


    /**
     * Runs the update rules registered for the model's name, then repairs the type and value of
     * each parameter, logging every change to buff as an indented line. The parameter repair runs
     * even when no rule matches the name. Read and write access exceptions from the model and rule
     * calls propagate to the caller.
     */
    public static void applyRules(WmiModel model, StringBuffer buff, VmMapleSimVersionInfo info) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Only submodels and icons supply a name; for any other model the name stays null, and the
        // lookup below then finds rules only if some Rule element had no model attribute, because
        // the HashMap accepts a null key.
        String modelName = null;
        if (model instanceof VmSubmodel) {
            modelName = ((VmSubmodel)model).getModelName();
        } else if (model instanceof VmIconModel) {
            modelName = ((VmIconModel)model).getModelName();
        }
    	
        // The file is parsed lazily on first use, which also fills _nameMapping before the type
        // replacement below reads it.
        if (_updateRules.isEmpty()) {
            initializeRules();
        }

        List updateRules = _updateRules.get(modelName);
        if (updateRules != null) {
            // A fresh context per call carries the model name and version info; nested rules add
            // the parameter scope on copies of it.
            VmUpdateContext context = new VmUpdateContext(modelName, info);
            // Rules sharing a model name run in the order their Rule elements appeared in the
            // file; their boolean results are not used here.
            for (VmUpdateRule rule:(List<VmUpdateRule>)updateRules) {
                rule.apply(model, buff, context);
            }
        }

        // Parameters are changed on the objects held by this attribute set, which is written back
        // once after the loop, so all parameter changes are committed together.
        WmiAttributeSet attSet = model.getAttributes();
        List parameterList = null;
        if (attSet instanceof VmSubmodel.VmSubmodelAttributeSet) {
            parameterList = ((VmSubmodel.VmSubmodelAttributeSet)attSet).getParameters();
        } else if (attSet instanceof VmIconModel.VmIconAttributeSet) {
            parameterList = ((VmIconModel.VmIconAttributeSet)attSet).getParameters();
        }

        // replace any deprecated type declarations
        if (parameterList != null) {
            boolean setAttributes = false;
            for (VmModelParameter param:(List<VmModelParameter>)parameterList) {
                String type = param.getType();
                // resolve a possible type replacement
                String k = _nameMapping.get(type);
                if (k != null) {
                    param.setType(k);
                    setAttributes = true;
                    buff.append("    change type for ").append(param.getName()).append(" from ").append(type).append(" to ").append(k).append(NEWLINE);
                    // The enumeration check further down uses the new type name.
                    type = k;
                }

                Dag value = param.getValue();
                String enumValue = null;
                // Only a value whose Dag has type code 8 is captured, and its data string is kept
                // before the adjustor may replace the Dag.
                if (value != null && value.getType() == 8) {
                    // capture this enumerated value, `enumValue`, for later processing
                    enumValue = value.getData();
                }
                // Names in the value are renamed through _nameMapping, either as a whole or by the
                // part before their last dot.
                Dag newValue = PARAM_VALUE_ADJUSTOR.update(value);
                // For an enumeration type, a dotted value is mapped to the integer of its constant
                // in its own library, and then back to the constant with that integer in the new
                // type, which replaces whatever the adjustor produced. Example: Lib.Old.b, whose
                // constant b is 2, becomes T.c when the library of type T has a constant c equal
                // to 2.
                if (isEnumeratedType(type) && enumValue != null) {
                    int enumIndex = enumToInt(model, enumValue);
                    if (enumIndex >= 0) {
                        String name = intToEnum(model, type, enumIndex);
                        if (name != null) {
                            newValue = DagUtil.createNameDag(name);
                        }
                    }
                }

                // Identity comparison: any Dag the adjustor or the enumeration step returns other
                // than the original instance counts as a change and is logged.
                if (newValue != value) {
                    setAttributes = true;
                    param.setValue(newValue);
                    buff.append("    set ").append(param.getName()).append(" = ").append(DagBuilder.lPrint(newValue, PRINT_OPTIONS)).append(NEWLINE);
                }
            }
            // Written back only when some parameter changed, so an unchanged model gets no
            // attribute update.
            if (setAttributes) {
                model.setAttributes(attSet);
            }
        }
    }


    /**
     * True when the library that owns the type defines it as a call named enumeration; no library
     * found, or an IOException while loading the definition, yields false.
     */
    private static boolean isEnumeratedType(String type) {
        boolean result = false;

        VmModelicaLibrary def = VmModelicaLibrary.findLibrary(type);
        if (def != null) {
        	try {
	            Dag modelicaType = def.getModel(type);
	            if (DagUtil.isFunctionNamed(modelicaType, "enumeration")) {
	            	result = true;
	            }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Splits a value such as Pkg.Sub.x at its last dot into the library Pkg.Sub and the constant
     * x, loads that library model into the document, and parses the constant's value as an
     * integer. Returns -1 when there is no usable dot, the library cannot be found or loaded, or
     * the value is not an integer.
     */
    private static int enumToInt(WmiModel model, String enumValue) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        int result = -1;

        String libraryName = null;
        String name = null;
        int index = enumValue.lastIndexOf(".");
        // A value without a dot, or whose only dot is its first character, leaves libraryName null
        // and the result -1.
        if (index > 0) {
            libraryName = enumValue.substring(0, index);
            name = enumValue.substring(index+1);
        }
        if (libraryName != null) {
            VmModelicaLibrary libDef = VmModelicaLibrary.findLibrary(libraryName);
            VmSubmodel library = null;
            if (libDef != null) {
                try {
                    // Loads the library definition into the model's own document, so the model
                    // must belong to a VmDocumentModel for this cast to succeed.
                    library = libDef.insertLibraryModel((VmDocumentModel)model.getDocument(), libraryName, false);
                } catch (IOException ioe) {
                    // Logged and then handled like an unknown library, leaving the result at -1.
                    WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmVersionUpdateHandler.class, "Unable to load "+libraryName);
                }

            }

            if (library != null) {
                VmModelParameter parameter = library.getConstant(name);
                Dag value = parameter.getValue();
                try {
                    // A non-integer constant is logged as a warning and keeps -1, which applyRules
                    // treats as no remapping.
                    result = DagUtil.parseInt(value);
                } catch (NumberFormatException nfe) {
                    WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmVersionUpdateHandler.class,
                    		"unexpected value for "+enumValue+":\nExpected integer constant but received "+DagBuilder.lPrint(value, PRINT_OPTIONS));
                }
            }
        }

        return result;
    }

    /**
     * Returns "libraryName.constantName" for the first constant whose integer value equals enumIndex,
     * or null if none matches.
     */
    private static String intToEnum(WmiModel model, String libraryName, int enumIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        String name = null;

        // The library is loaded the same way as in enumToInt; a missing or failed library leaves
        // name null, so applyRules keeps the value the adjustor produced.
        VmSubmodel library = null;
        VmModelicaLibrary libDef = VmModelicaLibrary.findLibrary(libraryName);
        if (libDef != null) {
            try {
                library = libDef.insertLibraryModel((VmDocumentModel)model.getDocument(), libraryName, false);
            } catch (IOException ioe) {
                WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmVersionUpdateHandler.class, "Unable to load "+libraryName);
            }

        }

        if (library != null) {
            List enums = ((VmSubmodel.VmSubmodelAttributeSet)library.getAttributesForRead()).getConstants();
            if (enums != null) {
	            for (VmModelParameter parameter:(List<VmModelParameter>)enums) {
	                Dag value = parameter.getValue();
	                // values are integers, not enumeration instances
	                if (value.getType() == 2) {
	                    // Stays -1 when parsing fails; applyRules only calls this with an
	                    // enumIndex of 0 or more, so a failed parse never matches.
	                    int enumValue = -1;
	                    try {
	                        enumValue = DagUtil.parseInt(value);
	                    } catch (NumberFormatException nfe) {
	                        // the enum values may not properly be integers,
	                        // in which case we  shouldn't expect a match
	                    }
	                    if (enumValue == enumIndex) {
	                        return libraryName+"."+parameter.getName();
	                    }
	                }
	            }
            }
        }

        return name;
    }



    /**
     * Builds a text summary of the rules registered for modelName by concatenating each rule's
     * printSummary output, loading the rule file first if needed; a name with no rules gives an
     * empty string.
     */
    public static String printRules(String modelName) {
    	StringBuffer buffer = new StringBuffer();
    	if (_updateRules.isEmpty()) {
    		initializeRules();
    	}
    	
    	List rules = _updateRules.get(modelName);
    	if (rules != null) {
			for (VmUpdateRule rule : (List<VmUpdateRule>) rules) {
				rule.printSummary(buffer);
			}
    	}
    	
    	return buffer.toString();
    }


    /**
     * Parses the rule resource with a new handler instance, whose RuleSet element replaces
     * _updateRules with the newly parsed map. Parser configuration, parse and I/O exceptions are
     * printed and not rethrown, so after a failure the map holds whatever rules were read before
     * it, possibly none.
     */
    private static void initializeRules() {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        SAXParser parser = null;
        try {
            parser = parserFactory.newSAXParser();
            VmVersionUpdateHandler handler = new VmVersionUpdateHandler();
            parser.parse(ResourceLoader.getResourceAsStream("com/tallezo/visualmodeling/io/modelica/resources/VersionUpdate.xml"), handler);
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Recoverable parse errors are logged, and because this override does not rethrow, parsing
     * continues.
     */
    public void error(SAXParseException exception) throws SAXException {
        WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmVersionUpdateHandler.class, exception.getMessage());
    }

    /**
     * Logged only; this override does not throw, so whether parsing stops after a fatal error is
     * left to the parser.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmVersionUpdateHandler.class, exception.getMessage());
    }


    /**
     * Turns each element into a rule node: it peeks at the stack for the parent, appends the new
     * rule to the parent's _updates and pushes it, so nested elements become children in document
     * order. Every branch pushes exactly one entry, null for RuleSet and for unrecognised tags,
     * which keeps the unconditional pop in endElement balanced.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes att) throws SAXException {
        if (qName.equals("RuleSet")) {
            // A RuleSet element starts a fresh map, so a parse that runs again does not duplicate
            // rules.
            _updateRules = new HashMap<String, List<VmUpdateRule>>();
            _ruleStack.push(null);
        } else if (qName.equals("Rule")) {
            // Several Rule elements may name the same model; they accumulate in one list and all
            // of them run for that model.
            String modelName = att.getValue("model");
            List<VmUpdateRule> list = _updateRules.get(modelName);
            if (list == null) {
                list = new ArrayList<VmUpdateRule>();
                _updateRules.put(modelName, list);
            }
            VmModelUpdateRule rule = new VmModelUpdateRule(modelName);
            list.add(rule);
            _ruleStack.push(rule);
            // Remembered so that a nested Set model element can record its rename under this key.
            _activeRuleName = modelName;
        } else if (qName.equals("Parameter")) {
            // A Parameter element scopes its children to one named parameter; at apply time they
            // run only if the model has a parameter of that name.
            String name = att.getValue("name");
            VmUpdateRule rule = _ruleStack.peek();
            VmUpdateRule newRule = new VmParameterUpdateRule(name);
            rule.append(newRule);
            _ruleStack.push(newRule);

        } else if (qName.equals("if") || qName.equals("elseif")) {
            String condition = att.getValue("condition");
            String value = att.getValue("value");
            VmUpdateRule rule = _ruleStack.peek();
            // The if flag lets applyUpdates tell a new chain from its continuation, so that later
            // elseif and else siblings are skipped once an earlier branch applied.
            boolean startingConditional = qName.equals("if");
            String info = (startingConditional ? "if " : "else if ");
            VmConditionalUpdateRule newRule = new VmConditionalUpdateRule(info, condition, value, startingConditional);
            rule.append(newRule);
            _ruleStack.push(newRule);
        } else if (qName.equals("else")) {
            // An else has no condition, so it takes the unconditional path in
            // VmConditionalUpdateRule.apply and assigns its value to the scoped parameter.
            String value = att.getValue("value");
            VmUpdateRule rule = _ruleStack.peek();
            VmUpdateRule newRule = new VmConditionalUpdateRule("else ", null, value, false);
            rule.append(newRule);
            _ruleStack.push(newRule);
        } else if (qName.equals("Set")) {
            String modelName = att.getValue("model");
            VmUpdateRule rule = _ruleStack.peek();
            VmUpdateRule newRule = null;
            // A Set with a model attribute becomes a type change for icons and also records old
            // name to new name in _nameMapping under the enclosing Rule's model, which applyRules
            // and the value adjustor use later.
            if (modelName != null) {
                newRule = new VmUpdateModelNameRule(modelName);
                if (_activeRuleName != null) {
                    _nameMapping.put(_activeRuleName, modelName);
                }
            } else {
                // Without a model attribute, name and value form a parameter assignment; a Set
                // with a name but no value instead scopes its nested conditionals to that
                // parameter.
                String name = att.getValue("name");
                String value = att.getValue("value");
                newRule = new VmSetUpdateRule(name, value);
            }
            if (newRule != null) {
                rule.append(newRule);
                _ruleStack.push(newRule);
            }
        } else if (qName.equals("Reset")) {
            // Reset clears one parameter, and it needs the parameter list that an enclosing
            // Parameter element places in the context.
            String parameterName = att.getValue("parameter");
            VmUpdateRule rule = _ruleStack.peek();
            VmUpdateRule newRule = new VmResetUpdateRule(parameterName);
            rule.append(newRule);
            _ruleStack.push(newRule);
        } else if (qName.equals("Rename")) {
            // Rename carries an old and a new name, applied to a parameter or to a pin depending
            // on what the icon holds.
            String fromName = att.getValue("from");
            String toName = att.getValue("to");
            VmUpdateRule rule = _ruleStack.peek();
            VmUpdateRule newRule = new VmRenameUpdateRule(fromName, toName);
            rule.append(newRule);
            _ruleStack.push(newRule);
        } else if (qName.equals("Remove")) {
            String name = att.getValue("name");
            VmUpdateRule rule = _ruleStack.peek();
            VmUpdateRule newRule = new VmParameterRemoveRule(name);
            rule.append(newRule);
            _ruleStack.push(newRule);
        } else {
            // Unknown tags are logged and a null placeholder is pushed so that the matching
            // endElement still has an entry to pop.
            WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmVersionUpdateHandler.class, "Unexpected tag: "+qName);
            _ruleStack.push(null);
        }
    }




    /**
     * Pops once per element whatever its name, relying on startElement having pushed exactly once
     * for it.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        _ruleStack.pop();
    }


    /**
     * Only parses the rule file; problems show up through the console log and printed stack
     * traces.
     */
    public static void main(String[] args) {
        VmVersionUpdateHandler.initializeRules();
    }


    /**
     * Removes each occurrence of the word annotation together with its parenthesised argument, and
     * when the annotation starts a statement also the text up to the next semicolon. Example: in
     * Real x; annotation(a(b)); y the keyword follows a semicolon and a space, so everything
     * through the next semicolon is removed, giving Real x;  y. In Real x(s=1) annotation(b); the
     * preceding character is a closing parenthesis, so only annotation(b) goes and the semicolon
     * stays.
     */
    public static String removeAnnotations(String text) {
        int index = text.indexOf("annotation");
        int length;

        // Each pass removes one occurrence and searches again from the start of the shortened
        // text, so the loop ends only when no occurrence is left.
        while (index >= 0) {
            int start = index;
            int openCount = 0;
            length = text.length();
            // openCount returns to zero at the parenthesis that closes the first opening one, and
            // the loop leaves index on that closing parenthesis.
            while (++index < length) {
                char ch = text.charAt(index);
                if (ch == '(') {
                    openCount++;
                } else if (ch == ')') {
                    openCount--;
                    if (openCount == 0) {
                        break;
                    }
                }
            }

            boolean matchedSemicolonRule = true;
            // Walks backwards over whitespace and control characters, that is code 32 or below;
            // reaching a semicolon or the start of the text counts as starting a statement.
            for (int k = start-1; k >= 0; k--) {
                char ch = text.charAt(k);
                if (ch == ';') {
                    break;
                } else if (ch > 32) {
                    matchedSemicolonRule = false;
                    break;
                }
            }

            // annotations that aren't nested annotations
            // should be terminated by a semicolon
            if (matchedSemicolonRule) {
                int semicolon = text.indexOf(';', index);
                if (semicolon >= 0) {
                    index = semicolon;
                }
            }

            // Cuts from the keyword through index inclusive, which is either the closing
            // parenthesis or the semicolon found above.
            text = text.substring(0, start)+text.substring(index+1);
            index = text.indexOf("annotation");
        }

        return text;
    }
    
    
    /**
     * Shows the dialog later on the Swing event thread through invokeLater; when no frame window
     * instance exists, nothing is shown.
     */
    public static void displayPendingUpdateMessage(String path, String updateVersion, VmDocumentModel docModel) {
		VisualModelerFrameWindow parent = VisualModelerFrameWindow.getInstance();
		if (parent != null) {
			SwingUtilities.invokeLater(new VmModelUpdateDialog(parent, path, updateVersion, docModel));
		}
    }
	
	/** 
	 * Prompts a user when a model is about to be display, notifying them that it will be updated if they save the file.
	 */
	public static class VmModelUpdateDialog extends VmMessageDialog implements Runnable {
		
		private static final long serialVersionUID = -3631521839428478742L;

		/**
		 * Resource bundle base name, passed to the dialog superclass and also used through
		 * _resources for the two message paragraphs.
		 */
		private static final String RESOURCES = "com.tallezo.visualmodeling.io.modelica.resources.Version";
		private static final WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
		
		/**
		 * Width bounds passed to applyTextSizeConstraint for both message labels.
		 */
		private static final int MIN_VERSION_DIALOG_WIDTH = 350;
		private static final int MAX_VERSION_DIALOG_WIDTH = 400;		
		/**
		 * Vertical gap between the two paragraphs; it is zero on Mac.
		 */
		private static final int PARAGRAPH_LINESPACE_HEIGHT = RuntimePlatform.isMac() ? 0 : 15;
		
		// document to save from the save button
		private VmDocumentModel _docModel = null;
		
		// the continue/save buttons
		private WmiDialogButton _continueButton = null;
		private WmiDialogButton _saveButton = null;
		
		/**
		 * The title is the localized title plus the bare file name. For dir/model only model is
		 * kept; a path whose only separator is its first or last character is shown whole, as is a
		 * path without a separator.
		 */
		public VmModelUpdateDialog(VmFrameWindow parent, String fileName, String version, VmDocumentModel docModel) {
			super(RESOURCES, parent);
			_docModel = docModel;
			
			// Compute title
			String name = fileName;
			if (fileName != null && fileName.length() > 0) {
				int index = fileName.lastIndexOf(File.separator);
				if (index > 0 && index < fileName.length() - 1) {
					name = fileName.substring(index + 1);
				}
			}
			String title = mapResourceKey("Version_Update_Title");
			setTitle(title + ": " + name);
			
			// The option and message types are handed to the superclass; 103 is passed through as
			// given.
			setOptionType(JOptionPane.YES_NO_OPTION);
			setMessageType(103);
			setMessage("SAVE_UPDATED_MODEL_MESSAGE");
		}

		@Override
		protected JComponent createMessage() {
			// The two resource paragraphs are stacked vertically, each wrapped by addHTMLMarkup
			// and held within the width bounds.
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			
			// Create first label
			StringBuffer buf = new StringBuffer(_resources.getStringForKey("FIRST_SAVE_UPDATED_MODEL_MESSAGE"));
			addHTMLMarkup(buf);
			JLabel firstMessageLabel = new JLabel(buf.toString());
			applyTextSizeConstraint(firstMessageLabel, MIN_VERSION_DIALOG_WIDTH, MAX_VERSION_DIALOG_WIDTH);
			
			// Get the current font.
			Font f = null;
			// The first paragraph is bold on platforms other than Mac, except in the Japanese
			// locale.
			if (!RuntimePlatform.isMac() && !RuntimeLocale.isJapanese()) {
				f = firstMessageLabel.getFont();
				firstMessageLabel.setFont(f.deriveFont(Font.BOLD, f.getSize2D()));
			}
			firstMessageLabel.setVerticalAlignment(JLabel.TOP);
			panel.add(firstMessageLabel);
			
			panel.add(Box.createVerticalStrut(PARAGRAPH_LINESPACE_HEIGHT));
			
			// Create second label
			buf = new StringBuffer(_resources.getStringForKey("SECOND_SAVE_UPDATED_MODEL_MESSAGE"));
			addHTMLMarkup(buf);		
			
			JLabel secondMessageLabel = new JLabel(buf.toString());
			applyTextSizeConstraint(secondMessageLabel, MIN_VERSION_DIALOG_WIDTH, MAX_VERSION_DIALOG_WIDTH);
			
			// Get the current font.
			f = null;
			// The second paragraph is two points smaller on Mac, except in the Japanese locale.
			if (RuntimePlatform.isMac() && !RuntimeLocale.isJapanese()) {
				f = secondMessageLabel.getFont();
				secondMessageLabel.setFont(f.deriveFont(Font.PLAIN, f.getSize2D() - 2f));
			}
			secondMessageLabel.setVerticalAlignment(JLabel.TOP);
			panel.add(secondMessageLabel);
			return panel;
		}

		/**
		 * Creates the continue and save buttons, ordered for the platform.
		 */
		protected Component[] initializeButtons() {
			Component[] components = new Component[2];
			
			// Continue only disposes the dialog; nothing is saved.
			_continueButton = createButton("CONTINUE_BUTTON_LABEL");
			_continueButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					VmModelUpdateDialog.this.dispose();
					
				}
			});
			
			_saveButton = createButton("SAVE_BUTTON_LABEL");
			// Save disposes the dialog first, then looks up the File.SaveAs command and, if it is
			// a VmFileSaveAs, saves _docModel while holding a read lock that the finally block
			// releases even when saving throws.
			_saveButton.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent e) {
					VmModelUpdateDialog.this.dispose();
					WmiCommand command = WmiCommandProxy.getCommandProxy("File.SaveAs").getInstance();
					// A command of any other type is ignored, so the click then only closes the
					// dialog.
					if (command instanceof VmFileSaveAs) {
						WmiModelLock.readLock(_docModel, true);
						try {
							VmFileSaveAs fileSaveAs = (VmFileSaveAs)command;
							fileSaveAs.saveDocument(_docModel);
						} catch(WmiNoReadAccessException ex) {
							ex.printStackTrace();
						} finally {
							WmiModelLock.readUnlock(_docModel);
						}
					}
				}
			});
			
			// Button order depends on the platform: Continue comes first on Mac, Save first
			// elsewhere.
			if (RuntimePlatform.isMac()) {
				components[0] = _continueButton;
				components[1] = _saveButton;
			} else {
				components[0] = _saveButton;
				components[1] = _continueButton;
			}
			return components;
		}
		
		/**
		 * Called through invokeLater from displayPendingUpdateMessage, so the dialog is made
		 * visible on the event thread.
		 */
		public void run() {
			setVisible(true);
		}
		
		protected boolean makeModal() {
			return true;
		}

		protected boolean makeResizable() {
			return false;
		}		
		
		protected String getResourcePath() {
			return RESOURCES;
		}	    
	}
	
    /**
     * Renames names in a Dag through _nameMapping: a match on the whole name wins; otherwise the
     * part before the last dot is looked up and the last segment is put back. Example: with A.B
     * mapped to C.D, A.B becomes C.D and A.B.x becomes C.D.x. Nodes with other type codes are
     * returned unchanged.
     */
    private static class VmParameterValueAdjustor extends VmDagAdjustor {

        protected Dag prefixUpdate(Dag dag) {
            Dag result = dag;
            if (dag != null) {

                if (dag.getType() == 8) {
                    String name = dag.getData();
                    if (name != null) {
                        // lookup fully qualified names
                        String fullyQualifiedUpdate = _nameMapping.get(name);
                        if (fullyQualifiedUpdate != null) {
                            result = DagUtil.createNameDag(fullyQualifiedUpdate);
                        } else {
                            int index = name.lastIndexOf(".");
                            // index > 0 excludes names without a dot and names whose only dot
                            // comes first.
                            if (index > 0) {
                                String prefix = name.substring(0, index);
                                String prefixUpdate = _nameMapping.get(prefix);
                                if (prefixUpdate != null) {
                                    result = DagUtil.createNameDag(prefixUpdate+"."+name.substring(index+1));
                                }
                            }
                        }
                    }
                }

            }
            return result;
        }

    }

    /**
     * Scope passed down the rule tree: applyRules sets the model name and version info, and
     * Parameter and Set rules set the parameter name or list on copies, so sibling rules keep the
     * outer scope.
     */
    private static class VmUpdateContext {

        private String _modelName;
        private String _parameterName;
        private List<VmModelParameter> _parameterList;
        private VmMapleSimVersionInfo _versionInfo;
        
        public VmUpdateContext() {
        }
        
        public VmUpdateContext(String modelName, VmMapleSimVersionInfo info) {
            _modelName = modelName;
            _versionInfo = info;
        }
        
        /**
         * Shallow copy: the parameter list reference is shared, so changes to list elements made
         * through a copy are seen through every context.
         */
        public VmUpdateContext createCopy() {
            VmUpdateContext copy = new VmUpdateContext();
            copy._modelName = _modelName;
            copy._parameterName = _parameterName;
            copy._parameterList = _parameterList;
            copy._versionInfo = _versionInfo;
            return copy;
        }
        
    }
    
    /**
     * Renames either a parameter or a pin of an icon; any other model returns false. If the icon
     * has a value for the old name the parameter itself is renamed, otherwise the name is treated
     * as a pin and the connections and probes that refer to it are updated.
     */
    private static class VmRenameUpdateRule extends VmUpdateRule {

        String _oldName;
        String _newName;

        public VmRenameUpdateRule(String fromName, String toName) {
            _oldName = fromName;
            _newName = toName;
        }
        
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean modified = false;
            
            if (model instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel)model;
                
                // Renaming the parameter logs the change but leaves modified false; only the
                // connection and probe branches report an update.
                if (icon.getParameterValue(_oldName) != null) {
                    // rename this parameter
                    List parameterList = icon.getParameters();
                    if (parameterList != null) {
                        for (VmModelParameter p:(List<VmModelParameter>)parameterList) {
                            if (_oldName.equals(p.getName())) {
                                p.setName(_newName);
                                reportRename(buff, _oldName, _newName);
                                // Only the first parameter with the old name is renamed.
                                break;
                            }
                        }
                    }
                    
                } else {
                    // this is a reference to a definition in the template
                    String iconName = icon.getComponentName();
                    // The component name is reduced to its last dotted segment to form pin names;
                    // e.g. component a.b.motor with old name flange gives motor.flange.
                    int index = iconName.lastIndexOf(".");
                    if (index > 0) {
                        iconName = iconName.substring(index+1);
                    }
                    String compoundOldName = iconName+"."+_oldName;
                    String compoundNewName = iconName+"."+_newName;

                
                    // replace references to the old pin name in the connections
                    // of the diagram containing this icon
                    VmDiagramModel diagram = (VmDiagramModel)icon.getParent();
                    // Both ends of every connection in the icon's diagram are checked
                    // independently, and each match is renamed and logged separately.
                    if (diagram != null) {
                        int numberOfChildren = diagram.getChildCount();
                        for (int i=0; i<numberOfChildren; i++) {
                            WmiModel child = diagram.getChild(i);
                            
                            if (child instanceof VmConnectionModel) {
                                VmConnectionModel connection = (VmConnectionModel)child;
                                String startPinName = connection.getStartPinName();
                                String endPinName = connection.getEndPinName();
                                
                                if (startPinName != null && startPinName.equals(compoundOldName)) {
                                    connection.setStartPinName(compoundNewName);
                                    reportRename(buff, compoundOldName, compoundNewName);
                                    modified = true;
                                }
                                if (endPinName != null && endPinName.equals(compoundOldName)) {
                                    connection.setEndPinName(compoundNewName);
                                    reportRename(buff, compoundOldName, compoundNewName);
                                    modified = true;
                                }

                            }
                        }
                        
                    }
                    
                    // check to see if this component is attached to a probe
                    VmDocumentModel documentModel = (VmDocumentModel)icon.getDocument();
                    // Every probe in the document is examined; a probe on the old pin is renamed
                    // only when the diagram of Main for that probe's context is this icon's
                    // diagram, so pins of the same name in other diagrams are left alone.
                    Iterator probeIt = documentModel.getProbes();
                    while (probeIt.hasNext()) {
                        VmProbeModel probe = (VmProbeModel)probeIt.next();
                        String connection = probe.getPortName();
                        
                        if (connection != null && compoundOldName.equals(connection)) {
                            if (diagram == documentModel.getDiagram(documentModel.getSubmodel("Main"), probe.getContext())) {
                                VmProbeModel.ProbeAttributeSet attSet = (VmProbeModel.ProbeAttributeSet)probe.getAttributes();
                                attSet.setConnectionName(compoundNewName);
                                // Both the connection name and the pin in the probe info are
                                // updated before the attribute set is written back.
                                attSet.getProbeInfo().setPin1(compoundNewName);
                                reportRename(buff, compoundOldName, compoundNewName);
                                modified = true;
                                probe.setAttributes(attSet);
                            }
                        } else if (connection != null && connection.equals(iconName)) {
                            // this could be a component probe
                            ProbeInfo probeInfo = probe.getProbeInfo();
                            if (probeInfo != null) {
                                List probes = probeInfo.getAllComponents();
                                if (probes != null) {
                                    for (Iterator pi = probes.iterator(); pi.hasNext();) {
                                        ProbeComponent comp = (ProbeComponent)pi.next();
                                        if (_oldName.equals(comp.getName())) {
                                            comp.setName(_newName);
                                            if (_oldName.equals(comp.getDisplayName())) {
                                                comp.setDisplayName(_newName);
                                            }
                                            
                                            // now check probed components
                                            List probedComps = probeInfo.getProbedComponents();
                                            if (probedComps != null) {
                                                for (Iterator it = probedComps.iterator(); it.hasNext();) {
                                                    ProbeComponent pc = (ProbeComponent)it.next();
                                                    if (_oldName.equals(pc.getName())) {
                                                        pc.setName(_newName);
                                                        if (_oldName.equals(pc.getDisplayName())) {
                                                            pc.setDisplayName(_newName);
                                                        }
                                                    }
                                                }
                                            }
                                            
                                            reportRename(buff, compoundOldName, compoundNewName);
                                            modified = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            return modified;
        }
        
        private void reportRename(StringBuffer buff, String from, String to) {
            buff.append("    renamed ").append(from).append(" to ").append(to).append(NEWLINE);
        }
        
        public void printSummary(StringBuffer buff) {
            buff.append("Rename ").append(_oldName).append(" to ").append(_newName).append(NEWLINE);
        }
        
    }

    /**
     * A Set with a name and value assigns that value on icons; a Set with a name only scopes its
     * nested conditionals to that parameter, so each branch supplies the value.
     */
    private static class VmSetUpdateRule extends VmUpdateRule {

        private String _name;
        private String _value;
        
        public VmSetUpdateRule(String name, String value) {
            _name = name;
            _value = value;
        }
        
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean updated = false;

            // With no value, the nested if, elseif and else rules run with _parameterName set and
            // assign their own values to it.
            if (_value == null) {
                // apply conditional
                VmUpdateContext newContext = context.createCopy();
                newContext._parameterName = _name;
                
                updated = applyUpdates(model, buff, newContext);

            } else {
                updated = applyUpdate(model, _name, _value, buff);
            }
            return updated;
        }
        
        /**
         * Substitutes macros, parses the value and writes it to the icon: dotted names such as
         * x.start or x.fixed go to the overrides, plain names to the parameters, which are added
         * if missing. Any model that is not an icon is left unchanged and false is returned.
         */
        private static boolean applyUpdate(WmiModel model, String name, String value, StringBuffer buff) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean applied = false;

            if (model instanceof VmIconModel) {
                VmIconModel iconModel = (VmIconModel)model;

                // this value could contain text macros like:  (([%npi%]*[%thetaSample%])*([%Ap%]*(10^[%trs%]))) \"Drive and Pump\"
                // where the actual value for npi needs to be retrieved from the model
                String xVal = performMacroReplacement(value, iconModel);
                // A null result from macro replacement, meaning some macro had no value, or an
                // empty list written as () or '()' becomes EMPTY; anything else is parsed as text.
                Dag valDag = (xVal == null || xVal.equals("()") || xVal.equals("\'()\'") ? DagConstants.EMPTY : VmParameterParse.parseText(xVal));
                String valStr = DagBuilder.lPrint(valDag, PRINT_OPTIONS);

                // x.fixed adds no override of its own; it sets the initial condition type of the
                // matching x.start override: Enforce when the value is the name true, Guess
                // otherwise, and Ignore when that start override has no value or an EMPTY one.
                if (name.indexOf(".") >= 0) {
                    // we have a ".fixed" or ".start", which should be
                    // updated in the icon overrides
                    VmIconAttributeSet attSet = (VmIconAttributeSet)iconModel.getAttributes();
                    List overrides = attSet.getOverrides();
                    if (overrides == null) {
                        overrides = new ArrayList();
                        // A missing override list is created and stored in the attribute set
                        // before use.
                        attSet.setOverrides(overrides);
                    }
                    if (name.endsWith(".fixed")) {
                        // we also need to exercise the start value
                        if (overrides != null) {
                            int index = name.lastIndexOf(".");
                            String correspondingStartName = name.substring(0, index)+".start";
                            for (VmModelOverride over:(List<VmModelOverride>)overrides) {
                                if (correspondingStartName.equals(over.getKey())) {
                                    VmModelOverride.InitialConditionType type = 
                                    	DagUtil.isNameNamed(valDag, "true") ? InitialConditionType.Enforce : InitialConditionType.Guess;
                                    Dag overValue = over.getValue();
                                    if (overValue == null || overValue.equals(DagConstants.EMPTY)) {
                                        type = InitialConditionType.Ignore;
                                    }
                                    over.setInitialConditionType(type);
                                }
                            }
                        }
                    } else {
                        // Any other dotted name appends a new override even when one with that key
                        // already exists; a .start override starts as Guess.
                        VmModelOverride over = new VmModelOverride(name, valDag);
                        overrides.add(over);
                        if (name.endsWith(".start")) {
                            over.setInitialConditionType(InitialConditionType.Guess);
                        }
                    }
                    iconModel.setAttributes(attSet);
                } else {
                    VmIconAttributeSet attSet = (VmIconAttributeSet)iconModel.getAttributes();
                    List parameterList = attSet.getParameters();
                    if (parameterList == null) {
                        parameterList = new ArrayList();
                        attSet.setParameters(parameterList);
                    }
                    
                    boolean parameterFound = false;
                    for (VmModelParameter parameter:(List<VmModelParameter>)parameterList) {
                        // Every parameter with this name is set, not only the first; if none
                        // exists, a new parameter is appended.
                        if (name.equals(parameter.getName())) {
                            parameterFound = true;
                            parameter.setValue(valDag);
                        }
                    }
                    if (!parameterFound) {
                    	// add a new parameter
                        parameterList.add(new VmModelParameter(name, null, valDag, ""));
                    }
                    iconModel.setAttributes(attSet);
                }
                
                buff.append("    set ").append(name).append(" = ");
                // An empty printout is logged as null so that the log line never ends in an empty
                // right-hand side.
                if (valStr.equals("")) {
                    valStr = "null";
                }
                buff.append(valStr).append(NEWLINE);
                applied = true;
            }
            
            return applied;
        }
        
        /**
         * Replaces each %name% with the icon's value for name wrapped in parentheses, also
         * removing any quote or backquote characters hugging the markers. Example: with npi = 2,
         * [%npi%]*3 becomes [(2)]*3, and '%k%' with k = v becomes (v). Returns null when a name
         * has no value; a lone % with no closing one ends the scan and leaves the text as it is.
         */
        private static String performMacroReplacement(String value, VmIconModel model) throws WmiNoReadAccessException {

            String xVal = value;

            // quick check to ensure there are possible macros in the string
            int index = (xVal != null ? xVal.indexOf("%") : -1);
            while (index >= 0) {
                // look for marked text
                int start = index;
                // The closing marker is searched after the opening one, so the text between them
                // is taken as the parameter name.
                int end = xVal.indexOf("%", index+1);

                if (end > 0) {
                    String name = xVal.substring(start+1, end);
                    String val = model.getParameterValue(name, true);

                    if (val != null) {

                        // we might have a situation where the name is embedded in a string, which produces extra `'` characters
                        String name2 = "("+val+")";

                        // once we find the end of the name, continue scanning back to the start until optional leading quotes are found
                        while (start > 0 && (xVal.charAt(start-1) == '\'' || xVal.charAt(start-1) == '`')) {
                            start--;
                        }
                        // do the same for optional trailing quotes
                        while (end < (xVal.length()-1) && (xVal.charAt(end+1) == '\'' || xVal.charAt(end+1) == '`')) {
                            end++;
                        }

                        String l = xVal.substring(0, start);
                        String r = xVal.substring(end+1);
                        xVal = l+name2+r;

                    } else {
                        // bail out if we encounter a name that cannot be evaluated
                        xVal = null;
                        break;
                    }
                } else {
                    break;
                }
                // The search starts again from the beginning of the rewritten text, because the
                // replacement changes every later position.
                index = (xVal != null ? xVal.indexOf("%") : -1);
            }

            return xVal;
        }

        public void printSummary(StringBuffer buff) {
            buff.append("Set ");
            if (_name != null) {
                buff.append(" name = ").append(_name);
            }
            if (_value != null) {
                buff.append(" value = ").append(_value);
            }
            buff.append(NEWLINE);
        }
    }

    /**
     * Changes an icon's model name under a write lock that the finally block releases; access
     * exceptions are logged instead of thrown, and the rule then returns false.
     */
    private static class VmUpdateModelNameRule extends VmUpdateRule {

        private String _name;
        
        public VmUpdateModelNameRule(String name) {
            _name = name;
        }
        
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) {
            boolean updated = false;
            
            if (model instanceof VmIconModel) {
                WmiModelLock.writeLock(model, true);
                try {
                    ((VmIconModel)model).setModelName(_name);
                    buff.append("    set type = ").append(_name).append(VmExportConstants.NEWLINE);
                    updated = true;
                } catch(WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch(WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }

            return updated;
        }

        public void printSummary(StringBuffer buff) {
            buff.append("Update name to ").append(_name).append(NEWLINE);
        }

    }

    /**
     * Clears a parameter to EMPTY only when the context carries both a parameter name and a
     * parameter list, which is the case inside a Parameter scope; otherwise it does nothing. A
     * parameter that is already null or EMPTY is left alone and not logged.
     */
    private static class VmResetUpdateRule extends VmUpdateRule {

        private String _name;

        public VmResetUpdateRule(String name) {
            _name = name;
        }
        
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) {
            boolean updated = false;

            if (context._parameterName != null) {
                List parameterList = context._parameterList;
                if (parameterList != null) {
                    VmModelParameter parameter = find(_name, parameterList);
                    if (parameter != null) {
                        Dag value = parameter.getValue();
                        if (value != null && !value.equals(DagConstants.EMPTY)) {
                            buff.append("  reset ").append(_name).append(NEWLINE);
                            // The parameter object in the shared list is changed directly; this
                            // rule makes no setAttributes call of its own.
                            parameter.setValue(DagConstants.EMPTY);
                            updated = true;
                        }
                    }
                }
            }
            
            return updated;
        }

        public void printSummary(StringBuffer buff) {
            buff.append("Reset ").append(_name).append(NEWLINE);
        }
        
    }

    /**
     * One branch of an if, elseif or else chain: its condition decides whether it applies, and
     * applying it either assigns _value to the scoped parameter or runs its nested rules.
     */
    private static class VmConditionalUpdateRule extends VmUpdateRule {

        /**
         * The condition pipeline first unwraps '%name%' names, then simplifies with the icon's
         * parameters, then turns rotational Init names into their integer codes.
         */
        private static final VmDagAdjustor NAME_REPLACEMENT = new VariableReplacementUpdate();
        private static final VmDagAdjustor NAME_RESOLVE = new VariableResolveUpdate();
        private boolean _startingConditional;
        private String _condition;
        private String _value;

        public VmConditionalUpdateRule(String prefix, String condition, String value, boolean startingConditional) {
            _condition = condition;
            _value = value;
            _startingConditional = startingConditional;
        }
        
        /**
         * An else branch has a null condition, so it always assigns its value and reports true; a
         * conditional branch reports true when its condition held and it had a scoped parameter to
         * assign, or when a nested rule changed the model.
         */
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean updated = false;
            // evaluate the condition
            
            if (_condition != null) {
                Dag condDag = VmParameterParse.parseText(_condition);
                if (condDag != null) {
                    boolean result = false;
                    if (DagUtil.isFunctionNamed(condDag, "hasParameter")) {
                        // this is a special case because hasParameter gets a string value
                        // for the parameter, rather than a Modelica variable refrence.
                        // To execute this function, we need to evaluate the context of its evaluation
                        Dag args = condDag.getChild(1);
                        // Only the single-argument form is handled; the result is true when the
                        // icon holds a non-empty value for the named parameter.
                        if (args.getLength() == 1) {
                            String paramName = args.getChild(0).getData();
                            if (paramName != null && model instanceof VmIconModel) {
                                String value = ((VmIconModel)model).getParameterValue(paramName);
                                result = (value != null && value.length() > 0);
                            }
                        }
                    } else if (condDag.getType() == 20) {
                        Dag left = condDag.getChild(0);
                        Dag right = condDag.getChild(1);
                        
                        List parameters = null;
                        if (model instanceof VmIconModel) {
                            parameters = ((VmIconModel)model).getParameters();
                        }
                        
                        Dag leftEval = eval(model, left, parameters);
                        Dag rightEval = eval(model, right, parameters);
                        
                        condDag = DagUtil.createEquationDag(leftEval, rightEval);
                        
                        result = VmSyntaxTools.evalb(condDag, parameters);
                    }

                    // The returned flag is what applyUpdates uses to decide whether the remaining
                    // elseif and else branches are skipped.
                    if (result) {
                        // apply the update
                        if (context._parameterName != null) {
                            VmSetUpdateRule.applyUpdate(model, context._parameterName, _value, buff);
                            updated = true;
                        } else {
                            for (VmUpdateRule update:_updates) {
                                updated |= update.apply(model, buff, context);
                            }
                        }
                    }
                }
            } else {
                // its unconditional
                VmSetUpdateRule.applyUpdate(model, context._parameterName, _value, buff);
                updated = true;
            }
            return updated;
        }
        
        public void printSummary(StringBuffer buff) {
        }

        public boolean isStartingConditional() {
            return _startingConditional;
        }

        /**
         * Example: a side written '%n%' becomes the name n, passes through VmSyntaxTools.simplify
         * with the icon's parameters, and a remaining
         * Modelica.Mechanics.Rotational.Types.Init.InitialSpeed becomes 5. A remaining cardinality
         * call is replaced by a counted integer.
         */
        private Dag eval(WmiModel model, Dag dag, List<VmModelParameter> parameters) throws WmiNoReadAccessException {
            Dag result = null;
            Dag replacement = NAME_REPLACEMENT.update(dag);
            Dag simplified = VmSyntaxTools.simplify(replacement, parameters);
            result = NAME_RESOLVE.update(simplified);
            if (DagUtil.isFunctionNamed(result, "cardinality")) {
                result = resolveCardinaily(model, result);
            }
            return result;
        }

        /**
         * Counts the connection ends in the icon's diagram that equal comp.pin, where comp is the
         * last segment of the component name and pin is the call's only argument; e.g.
         * cardinality(flange) on motor with two connections touching motor.flange gives 2. A model
         * that is not an icon, a call without exactly one argument, or a missing parent gives 0.
         */
        private Dag resolveCardinaily(WmiModel model, Dag dag) throws WmiNoReadAccessException {
            int cardinality = 0;
            if (model instanceof VmIconModel) {
                String name = ((VmIconModel)model).getComponentName();
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    name = name.substring(index+1);
                }
                String iconInst = null;
                Dag iconDag = dag.getChild(1);
                if (iconDag.getLength() == 1) {
                    iconInst = iconDag.getChild(0).getData();
                }
                
                if (iconInst != null) {
                    name = name+"."+iconInst;

                    WmiCompositeModel diagram = model.getParent();
                    int childCount = (diagram != null ? diagram.getChildCount() : 0);
                    for (int i=0; i<childCount; i++) {
                        WmiModel child = diagram.getChild(i);
                        if (child instanceof VmConnectionModel) {
                            VmConnectionModel connection = (VmConnectionModel)child;
                            String startName = connection.getStartPinName();
                            String endName = connection.getEndPinName();
                            if (name.equals(startName)) {
                                cardinality++;
                            }
                            if (name.equals(endName)) {
                                cardinality++;
                            }
                        }
                    }
                }
            }
            return DagUtil.createIntDag(cardinality);
        }
    
        /**
         * Replaces names listed in TYPE_ENUMERATION_MAP with their integer codes; every other node
         * is returned unchanged.
         */
        private static class VariableResolveUpdate extends VmDagAdjustor {

            protected Dag prefixUpdate(Dag dag) {
                Dag result = dag;
                if (dag != null) {
                    if (dag.getType() == 8) {
                        String name = dag.getData();
                        Integer k = TYPE_ENUMERATION_MAP.get(name);
                        if (k != null) {
                            result = DagUtil.createIntDag(k);
                        }
                        
                    }
                }

                return result;
            }
            
        }
        
        /**
         * Unwraps names written as '%name%' into plain names so they are treated as parameter
         * references during simplification.
         */
        private static class VariableReplacementUpdate extends VmDagAdjustor {
            
            protected Dag prefixUpdate(Dag dag) {
                Dag result = dag;
                if (dag.getType() == 8) {
                    String name = dag.getData();
                    if (name.startsWith("'%") && name.endsWith("%'") && name.length() > 1) {
                        result = DagUtil.createNameDag(name.substring(2, name.length()-2));
                    }
                }

                return result;
            }
        }
    
    }
    

    private static class VmParameterRemoveRule extends VmUpdateRule {

        private String _name;
        
        public VmParameterRemoveRule(String name) {
            _name = name;
        }
        
        /**
         * Returns true after logging, so any enclosing rule reports the model as updated.
         */
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            buff.append("    removed ").append(_name).append(VmExportConstants.NEWLINE);
            
            return true;
        }
        
        public void printSummary(StringBuffer buff) {
            buff.append("Remove ").append(_name).append(NEWLINE);
        }
    }

    /**
     * Runs its nested rules only when the model has a parameter of this name, handing them a
     * context copy scoped to that parameter and to the model's parameter list.
     */
    private static class VmParameterUpdateRule extends VmUpdateRule {

        private String _name;
        
        public VmParameterUpdateRule(String name) {
            _name = name;
        }
        
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean updated = false;
            
            List parameters = getParameters(model);
            
            if (parameters != null) {
                boolean parameterFound = false;
                for (VmModelParameter parameter:(List<VmModelParameter>)parameters) {
                    String parameterName = parameter.getName();
                    if (_name.equals(parameterName)) {
                        parameterFound = true;
                        break;
                    }
                }
                
                if (parameterFound) {
                    VmUpdateContext newContext = context.createCopy();
                    newContext._parameterName = _name;
                    newContext._parameterList = parameters;

                    updated = applyUpdates(model, buff, newContext);
                }
            }
            
            return updated;
        }
        
        /**
         * Reads the list through getAttributesForRead for submodels and icons; any other model
         * gives null, and apply then returns false.
         */
        protected List<VmModelParameter> getParameters(WmiModel model) throws WmiNoReadAccessException {
            List result = null;
            if (model instanceof VmSubmodel) {
                result = ((VmSubmodel.VmSubmodelAttributeSet)((VmSubmodel)model).getAttributesForRead()).getParameters();
            } else if (model instanceof VmIconModel) {
                result = ((VmIconModel.VmIconAttributeSet)((VmIconModel)model).getAttributesForRead()).getParameters();
            }

            return result;
        }

        public void printSummary(StringBuffer buff) {
            buff.append("Update to parameter ").append(_name).append(NEWLINE);
        }
    }


    /**
     * Root node of one Rule element: logs a heading line, then runs each nested rule in order.
     */
    private static class VmModelUpdateRule extends VmUpdateRule {
        private String _model;
        
        public VmModelUpdateRule(String model) {
            _model = model;
        }
        
        public String getModel() {
            return _model;
        }
        
        public boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean updated = false;
            
            // For an icon the heading names its component; otherwise it names the rule's model
            // attribute.
            String iconName = _model;
            String submodelName = null;
            if (model instanceof VmIconModel) {
                iconName = ((VmIconModel)model).getComponentName();

                // The model's grandparent, when it is a submodel, adds its name to the heading;
                // e.g. updated motor in Drive. The heading is logged even when no nested rule
                // changes anything.
                WmiModel parent = model.getParent();
                if (parent != null) {
                    parent = parent.getParent();
                }
                if (parent instanceof VmSubmodel) {
                    submodelName = ((VmSubmodel)parent).getModelName();
                }

            }

            buff.append("updated ").append(iconName);
            if (submodelName != null) {
                buff.append(" in ").append(submodelName);
            }
            buff.append(NEWLINE);

            for (VmUpdateRule rule:_updates) {
                updated |= rule.apply(model, buff, context);
            }
            
            return updated;
        }
        
        public void printSummary(StringBuffer buff) {
            for (VmUpdateRule rule:_updates) {
                rule.printSummary(buff);
            }
        }
    }



    /**
     * Base of the rule tree; each node keeps its children in _updates in the order startElement
     * appended them.
     */
    private static abstract class VmUpdateRule {

        protected List<VmUpdateRule> _updates = new ArrayList<VmUpdateRule>();

        public abstract boolean apply(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException;

        public abstract void printSummary(StringBuffer buff);

        void append(VmUpdateRule rule) {
            _updates.add(rule);
        }

        /**
         * Applies the nested rules in order and tells whether any of them changed the model.
         */
        protected boolean applyUpdates(WmiModel model, StringBuffer buff, VmUpdateContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            boolean updated = false;
            // continuingConditional records that the previous sibling was a conditional, and
            // conditionalResult whether it applied. Example: if-false, elseif-true, else runs the
            // if, runs the elseif and skips the else; if-true skips both later branches.
            boolean continuingConditional = false;
            boolean conditionalResult = false;
            for (VmUpdateRule rule:_updates) {
                if (rule instanceof VmConditionalUpdateRule) {
                    // A new if always evaluates, starting a new chain even directly after another
                    // conditional.
                    if (continuingConditional && conditionalResult) {
                        if (!((VmConditionalUpdateRule)rule).isStartingConditional()) {
                            // skip the remaining branches of a conditional that already matched
                            continue;
                        }
                    }
                    
                    continuingConditional = true;
                    conditionalResult = rule.apply(model, buff, context);
                    updated |= conditionalResult;
                } else {
                    // non conditional statement
                    continuingConditional = false;
                    updated |= rule.apply(model, buff, context);
                }
            }
            return updated;
        }
        
        /**
         * Linear search by name that returns the first match, or null for a null list or when
         * nothing matches.
         */
        protected VmModelParameter find(String name, List<VmModelParameter> parameterList) {
            VmModelParameter result = null;
            if (parameterList != null) {
                for (VmModelParameter p:parameterList) {
                    if (name.equals(p.getName())) {
                        result = p;
                        break;
                    }
                }
            }
            return result;
        }


    }


}
