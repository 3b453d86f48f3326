package com.tallezo.visualmodeling.io.simulink;

import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the mapping from imported diagram blocks to Modelica components (an XML rule set) and
 * applies it to the icons and connections of an imported block-diagram model. The rules of a
 * block are keyed by its block type, which the import stores as the icon's model name; connections use the
 * rules of "Connection".
 */
public class VmSimulinkHandler extends DefaultHandler {

    public static final String NEWLINE = VmExportConstants.NEWLINE;
    public static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    private static final String RULES_RESOURCE = "com/tallezo/visualmodeling/io/simulink/resources/SimulinkMapping.xml";
    private static final String CONNECTION_KEY = "Connection";

    /**
     * Filled on the first applyRules call and shared by all instances. If the resource is missing
     * or fails to parse, this is left as an empty map, not null, so loading is never retried.
     */
    private static Map<String, List<VmSimulinkRule>> _rules = null;

    /**
     * Models the rules were already applied to; a rule may apply the rules of its neighbours
     * first, and these must not be applied again.
     */
    private static Set<WmiModel> _processed = Collections.newSetFromMap(new WeakHashMap<WmiModel, Boolean>());

    /**
     * Holds one entry per open element, with null for RuleSet and for unknown tags, so that each
     * endElement pop matches a push.
     */
    private Stack<VmSimulinkRule> _ruleStack = new Stack<VmSimulinkRule>();
    /**
     * The block type of the most recent Rule. It is not cleared when the Rule ends. A Set with a
     * model attribute uses it.
     */
    private String _activeRuleName = null;

    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    /**
     * Applies the rules for the model (an icon or a connection) once, describing each change in
     * the buffer.
     */
    public static void applyRules(WmiModel target, StringBuffer buffer) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The processed set holds models weakly, so entries vanish once a model is no longer
        // referenced elsewhere.
        if (target == null || _processed.contains(target)) {
            return;
        }
        String key = null;
        if (target instanceof VmIconModel) {
            // Icons are keyed by their model name, which for imported blocks is the block type.
            key = ((VmIconModel) target).getModelName();
        } else if (target instanceof VmConnectionModel) {
            key = CONNECTION_KEY;
        }
        if (key == null) {
            return;
        }
        if (_rules == null) {
            initializeRules();
        }
        // When there are no rules for the key, the target is not marked as processed, so a later
        // call looks it up again.
        List<VmSimulinkRule> rules = _rules.get(key);
        if (rules != null) {
            // Marked before any rule runs, so a rule that applies its neighbours' rules cannot
            // come back into this target.
            _processed.add(target);
            // Each call starts a fresh context for this key, and the rules then run in the order
            // they appear in the mapping file.
            VmSimulinkContext context = new VmSimulinkContext(key);
            for (VmSimulinkRule rule : rules) {
                rule.apply(target, buffer, context);
            }
        }
    }

    private static void initializeRules() {
        // Created before parsing so that startElement can fill it. A failed load still leaves the
        // map set, which stops later calls from retrying.
        _rules = new HashMap<String, List<VmSimulinkRule>>();
        InputStream stream = ResourceLoader.getResourceAsStream(RULES_RESOURCE);
        if (stream == null) {
            WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmSimulinkHandler.class, "No Simulink mapping found: " + RULES_RESOURCE);
            return;
        }
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            // The handler is a new instance, but the rules it reads go into the static map.
            parser.parse(stream, new VmSimulinkHandler());
        } catch (ParserConfigurationException e) {
            WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmSimulinkHandler.class, e.getMessage());
        } catch (SAXException e) {
            WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmSimulinkHandler.class, e.getMessage());
        } catch (IOException e) {
            WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmSimulinkHandler.class, e.getMessage());
        }
    }

    /**
     * Recoverable parse errors are logged, and parsing continues.
     */
    public void error(SAXParseException exception) throws SAXException {
        WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmSimulinkHandler.class, exception.getMessage());
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmSimulinkHandler.class, exception.getMessage());
    }

    /**
     * Rules nest: each element's rule is appended to the rule of the enclosing element. A "Rule"
     * starts the rules of one block type.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes att) throws SAXException {
        VmSimulinkRule newRule = null;
        if (qName.equals("RuleSet")) {
            // The null marks the RuleSet level, so Rules directly under it are not appended to any
            // parent rule.
            _ruleStack.push(null);
            return;
        } else if (qName.equals("Rule")) {
            String blockType = att.getValue("model");
            // Rules with the same model attribute add to one list. A missing attribute gives a
            // null key, which HashMap accepts.
            List<VmSimulinkRule> list = _rules.get(blockType);
            if (list == null) {
                list = new ArrayList<VmSimulinkRule>();
                _rules.put(blockType, list);
            }
            VmSimulinkRule rule = new VmSimulinkRule.VmModelUpdateRule(blockType);
            list.add(rule);
            _ruleStack.push(rule);
            _activeRuleName = blockType;
            return;
        } else if (qName.equals("Set")) {
            String model = att.getValue("model");
            if (model != null) {
                newRule = new VmSimulinkRule.VmUpdateModelNameRule(_activeRuleName, model);
            } else {
                newRule = new VmSimulinkRule.VmSetUpdateRule(att.getValue("name"), att.getValue("value"));
            }
        } else if (qName.equals("Rename")) {
            newRule = new VmSimulinkRule.VmParameterRenameRule(att.getValue("from"), att.getValue("to"));
        } else if (qName.equals("PortMap")) {
            newRule = new VmSimulinkRule.VmPortMappingRule(att.getValue("component"), att.getValue("constant"),
                    att.getValue("port"), att.getValue("replacement"));
        } else if (qName.equals("Add")) {
            newRule = new VmSimulinkRule.VmAddRule();
        } else if (qName.equals("Inport")) {
            newRule = new VmSimulinkRule.VmInportRule();
        } else if (qName.equals("Outport")) {
            newRule = new VmSimulinkRule.VmOutportRule();
        } else if (qName.equals("Probe")) {
            newRule = new VmSimulinkRule.VmProbeRule();
        } else if (qName.equals("Connection")) {
            newRule = new VmSimulinkRule.VmConnectionRule();
        } else {
            // The unknown tag pushes null, so rules nested inside it find no parent and are
            // dropped.
            WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmSimulinkHandler.class, "Unexpected tag: " + qName);
        }
        VmSimulinkRule parent = _ruleStack.isEmpty() ? null : _ruleStack.peek();
        if (parent != null && newRule != null) {
            parent.append(newRule);
        }
        // Pushed even when null so that the stack stays balanced with endElement.
        _ruleStack.push(newRule);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (!_ruleStack.isEmpty()) {
            _ruleStack.pop();
        }
    }

    /**
     * The values rules are processed with: the block type the rules belong to, and the parameter
     * a group of updates is for.
     */
    public static class VmSimulinkContext {
        public String _modelName;
        public String _parameterName;

        public VmSimulinkContext(String modelName) {
            _modelName = modelName;
        }

        /**
         * Copies both fields, so changing the copy leaves this context as it was.
         */
        public VmSimulinkContext createCopy() {
            VmSimulinkContext copy = new VmSimulinkContext(_modelName);
            copy._parameterName = _parameterName;
            return copy;
        }
    }
}
