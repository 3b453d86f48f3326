/*
 * Turns a Modelica conversion script into an XML rule set and prints it to standard output. The
 * engine parses the script file, and each class, element or modifier conversion call in it becomes
 * child elements of a Rule element for a model name. That Rule is created on first reference and
 * reused afterwards through a shared map. Modifier conversions are applied during the scan; then
 * come the fixed rewrites for retired initial-condition parameters, then element renames, then
 * class renames, so a Rule's children appear in that order. Modifier statements are re-parsed one
 * at a time through a second engine evaluation, piecewise values become nested if/elseif/else
 * elements, and a hand-written serializer prints the DOM.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.RtableDag;
import com.tallezo.client.dag.RtableData;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VmBuildModelicaUpdateScript {
    /**
     * Shared by every lPrint call in this class: inline output where possible and escaped results.
     * The static block sets both options before any use.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    /**
     * Each entry has the form "<model>.<field> = <variable>", with exactly one '=' and the retired
     * field after the last dot of the left side. removeObsoleteCustomParameters splits each entry
     * at those two positions.
     */
    private static final String[] OBSOLETE_INITIAL_CONDITIONS = {
        "Modelica.Thermal.HeatTransfer.HeatCapacitor.T0 = T",
        "Modelica.Mechanics.Translational.SlidingMass.s0 = s",
        "Modelica.Mechanics.Translational.SlidingMass.v0 = v",
        "Modelica.Mechanics.Translational.Stop.s0 = s",
        "Modelica.Mechanics.Translational.Stop.v0 = v",
        "Modelica.Mechanics.Translational.Spring.s0 = s_rel",
        "Modelica.Mechanics.Translational.Damper.s0 = s_rel",
        "Modelica.Mechanics.Translational.SpringDamper.s0 = s_rel",
        "Modelica.Mechanics.Translational.ElastoGap.s0 = s_rel",
        "Modelica.Electrical.Analog.Basic.Capacitor.v0 = v",
        "Modelica.Electrical.Analog.Basic.VariableCapacitor.v0 = v",
        "Modelica.Electrical.Analog.Basic.Inductor.i0 = i",
        "Modelica.Electrical.Analog.Basic.SaturatingInductor.i0 = i",
        "Modelica.Electrical.Analog.Basic.VariableInductor.i0 = i",
        "Modelica.Electrical.MultiPhase.Basic.Capacitor.v0 = v",
        "Modelica.Electrical.MultiPhase.Basic.VariableCapacitor.v0 = v",
        "Modelica.Electrical.MultiPhase.Basic.Inductor.i0 = i",
        "Modelica.Electrical.MultiPhase.Basic.VariableInductor.i0 = i",
        "Modelica.Electrical.MultiPhase.Basic.SaturatingInductor.i0 = i"
    };

    /**
     * Holds a single RuleSet root, created in the constructor; every Rule element is appended
     * under that root.
     */
    private Document _dom;
    /**
     * Maps a model name to its Rule element. Every caller looks here before calling createRule, so
     * each model gets at most one Rule and repeated conversions for it accumulate under it.
     */
    private Map<String, Node> _ruleMapping = new HashMap<String, Node>();

    /**
     * Static, so an unhandled conversion name is reported once per JVM, even across several
     * parseScript calls.
     */
    private static Set<String> _unsupportedNameSet = new HashSet<String>();

    private VmBuildModelicaUpdateScript() {
        //init dom document
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder;
        try {
            domBuilder = dbf.newDocumentBuilder();
            _dom = domBuilder.newDocument();
            Element ruleset = _dom.createElement("RuleSet");
            _dom.appendChild(ruleset);
        } catch (ParserConfigurationException e) {
            // If no DocumentBuilder can be configured, the exception is only logged and _dom stays
            // null.
            WmiErrorLog.log(e);
        }
    }

    /**
     * Runs the whole conversion for one script file and prints the resulting XML. Class and
     * element calls are collected during the scan and processed after it, while modifier calls
     * become elements at once; this fixes the order of children inside each Rule.
     */
    public static boolean parseScript(String scriptPath) {
        boolean valid = false;
        VmMathEngine.VmEngineConnection conn = VmMathEngine.getConnection();

        VmBuildModelicaUpdateScript buildScript = new VmBuildModelicaUpdateScript();

        ParseScriptCallback pc = new ParseScriptCallback(conn, scriptPath);
        pc.process();
        // _scriptParse is only assigned in the callback's update, so it is null when the engine
        // result was not a Dag.
        Dag scriptParse = pc.getScriptParse();

        List<Dag> classParses = new ArrayList<Dag>();
        List<Dag> elementParses = new ArrayList<Dag>();

        if (scriptParse != null) {
            int type = scriptParse.getType();

            // Only a top-level parse with type code 30 is scanned. Any other parse leaves the
            // RuleSet holding just the obsolete-parameter rules added below.
            if (type == 30) {
                int n = scriptParse.getLength();
                for (int i = 0; i < n; i++) {
                    Dag itemDag = scriptParse.getChild(i);
                    // Only items of type 18 whose first child has type 8 are dispatched, by the
                    // text of that child; other items are skipped without a message.
                    if (itemDag.getType() == 18) {
                        Dag fname = itemDag.getChild(0);

                        if (fname.getType() == 8) {
                            String name = fname.getData();

                            if (name.equals("_msim_convertClear")) {
                                //ignore this construct
                            } else if (name.equals("_msim_convertClass")) {
                                classParses.add(itemDag);
                            } else if (name.equals("_msim_convertElement")) {
                                elementParses.add(itemDag);
                            } else if (name.equals("_msim_convertModifiers")) {
                                buildScript.addModificationConversion(itemDag);
                            } else if (!_unsupportedNameSet.contains(name)) {
                                _unsupportedNameSet.add(name);
                                System.out.print("Unsupported conversion:  ");
                                System.out.println(name);
                                System.out.println();
                                System.out.println(itemDag);
                                System.out.println("------------------");
                            }

                        }
                    }
                }
            }
            conn.release();
        }

        // Runs after the modifier conversions and before the renames, so in a Rule shared with a
        // modifier conversion these elements follow the modifier ones.
        buildScript.removeObsoleteCustomParameters();

        for (Dag elementParse : elementParses) {
            buildScript.addElementConversion(elementParse);
        }

        // Class conversions run last, so each Set model element is the final child of its Rule.
        for (Dag classParse : classParses) {
            buildScript.addClassConversion(classParse);
        }

        String xmlString = buildScript.createXML();
        System.out.println(xmlString);

        return valid;
    }

    /**
     * Converts the start and fixed fields of retired initial condition parameters to use custom parameters
     * and then removes those custom parameters.
     */
    private void removeObsoleteCustomParameters() {
        // Example: "Modelica.Electrical.Analog.Basic.Capacitor.v0 = v" splits at '=' into fullname
        // ".../Capacitor.v0" and prop "v", then at the last dot into model
        // "Modelica.Electrical.Analog.Basic.Capacitor" and field "v0". This yields Set v.start
        // from '%v0%', Remove v0, and Set v.fixed.
        int n = OBSOLETE_INITIAL_CONDITIONS.length;
        for (int i = 0; i < n; i++) {
            String ic = OBSOLETE_INITIAL_CONDITIONS[i];
            int mid = ic.indexOf("=");
            String fullname = ic.substring(0, mid).trim();
            String prop = ic.substring(mid + 1).trim();

            int lastDot = fullname.lastIndexOf(".");
            String modelName = fullname.substring(0, lastDot);
            String fieldName = fullname.substring(lastDot + 1);

            Node parent = _ruleMapping.get(modelName);
            if (parent == null) {
                parent = createRule(modelName);
            }

            //set name="prop.start" value="'%fieldName%'"
            Element e0 = _dom.createElement("Set");
            e0.setAttribute("name", prop + ".start");
            e0.setAttribute("value", "'%" + fieldName + "%'");
            parent.appendChild(e0);

            //remove name="fieldName"
            Element e1 = _dom.createElement("Remove");
            e1.setAttribute("name", fieldName);
            parent.appendChild(e1);

            //set name="prop.fixed"
            Element e2 = _dom.createElement("Set");
            e2.setAttribute("name", prop + ".fixed");
            parent.appendChild(e2);

            //if ()
            Element e3 = _dom.createElement("if");
            e3.setAttribute("condition", "`" + "'%" + fieldName + "%'" + "` = ()");
            e3.setAttribute("value", "false");
            e2.appendChild(e3);

            //else
            Element e4 = _dom.createElement("else");
            e4.setAttribute("value", "true");
            e2.appendChild(e4);

        }
    }


    /**
     * Appends a new Rule for modelName under the RuleSet root and records it in _ruleMapping. A
     * second call for the same name would add another Rule and replace the mapping, which is why
     * callers check the map first.
     */
    private Node createRule(String modelName) {
        Element e = _dom.createElement("Rule");
        e.setAttribute("model", modelName);

        Element ruleset = _dom.getDocumentElement();
        ruleset.appendChild(e);

        _ruleMapping.put(modelName, e);
        return e;
    }

    /**
     * Expects an argument sequence (child 1) of exactly two names, old class then new, and appends
     * Set model="<new>" to the old class's Rule. Any other argument count only prints a message.
     */
    private void addClassConversion(Dag classParse) {
        Dag content = classParse.getChild(1);
        int n = content.getLength();
        if (n == 2) {
            Dag fromDag = content.getChild(0);
            Dag toDag = content.getChild(1);

            String fromClass = fromDag.getData();
            String toClass = toDag.getData();

            Node parent = _ruleMapping.get(fromClass);
            if (parent == null) {
                parent = createRule(fromClass);
            }

            //set model="toClass"
            Element element = _dom.createElement("Set");
            element.setAttribute("model", toClass);
            parent.appendChild(element);
        } else {
            System.out.println("unrecognized form for class conversion");
        }
    }

    /**
     * Expects three arguments: the classes (an rtable, list or single name, normalised by
     * extractList), the old field name and the new field name. It appends a Rename from/to to the
     * Rule of each class. A null class list or a null class name is skipped without a message.
     */
    private void addElementConversion(Dag elementParse) {
        Dag content = elementParse.getChild(1);
        int n = content.getLength();
        if (n == 3) {
            Dag fromDag = extractList(content.getChild(0));
            Dag props = content.getChild(1);
            Dag toDag = content.getChild(2);

            // The second argument, held in props, is the old field name; the third is the new one.
            String fromField = props.getData();
            String toField = toDag.getData();


            if (fromDag != null) {
                int m = fromDag.getLength();
                for (int i = 0; i < m; i++) {
                    Dag classDag = fromDag.getChild(i);
                    if (classDag != null) {
                        String className = classDag.getData();
                        if (className != null) {
                            Node parent = _ruleMapping.get(className);
                            if (parent == null) {
                                parent = createRule(className);
                            }

                            Element element = _dom.createElement("Rename");
                            element.setAttribute("from", fromField);
                            element.setAttribute("to", toField);
                            parent.appendChild(element);
                        }
                    }
                }
            }
        } else {
            System.out.println("unrecognized form for element conversion");
        }
    }

    /**
     * Needs at least three arguments: class list, remove list and add list, each normalised by
     * extractList; extra arguments are ignored. Every class name gets the same remove and add
     * lists through the overload below.
     */
    private void addModificationConversion(Dag modificationParse) {
        Dag content = modificationParse.getChild(1);
        int n = content.getLength();
        if (n >= 3) {
            Dag classDag = extractList(content.getChild(0));
            Dag removeDag = extractList(content.getChild(1));
            Dag addDag = extractList(content.getChild(2));

            if (classDag != null) {
                int m = classDag.getLength();
                for (int i = 0; i < m; i++) {
                    Dag child = classDag.getChild(i);
                    String className = child.getData();
                    if (className != null) {
                        addModificationConversion(className, removeDag, addDag);
                    }
                }
            } else {
                System.out.println("unable to extract classes");
            }
        } else {
            System.out.println("unrecognized form for modification conversion");
        }
    }

    /**
     * Emits elements for one class from its remove and add lists. It tries three direct forms
     * first: remove only, add only, and add equal to remove. Anything left unsuccessful goes to an
     * engine-assisted fallback.
     */
    private void addModificationConversion(String className, Dag removeDag, Dag addDag) {
        Node parent = _ruleMapping.get(className);
        if (parent == null) {
            parent = createRule(className);
        }

        boolean success = false;
        int nr = 0;
        int na = 0;

        // A list is counted only when it has type code 30; a null list or any other type counts as
        // zero entries.
        if (removeDag != null && removeDag.getType() == 30) {
            nr = removeDag.getLength();
        }

        if (addDag != null && addDag.getType() == 30) {
            na = addDag.getLength();
        }

        // A lone add entry whose text is "equation" counts as an empty add list. For example,
        // remove {x} with add {"equation"} takes the remove-only path.
        if (na == 1) {
            Dag subdag = addDag.getChild(0);
            String test = subdag.getData();
            if (test != null) {
                if (test.equals("equation")) {
                    na = 0;
                }
            }
        }



        // Case 1 needs every remove entry to be type 7 with text. Any other entry marks the call
        // unsuccessful, which sends it on to the fallback below.
        if (na == 0 && nr > 0) {
            success = true;

            for (int i = 0; i < nr; i++) {
                Dag subdag = removeDag.getChild(i);
                if (subdag.getType() == 7) {
                    String subname = subdag.getData();
                    if (subname != null) {
                        //case 1 - remove list

                        //remove name="subName"
                        Element element = _dom.createElement("Remove");
                        element.setAttribute("name", subname);
                        parent.appendChild(element);
                    } else {
                        success = false;
                    }

                } else {
                    success = false;
                }
            }
        } else if (nr == 0 && na > 0) {
            //case 2 - add list

            success = true;

            // Each type-7 entry is split at its first '=': "R = 100" gives Set name="R"
            // value="100". Entries of other types are skipped, and a type-7 entry is expected to
            // contain '='.
            for (int i = 0; i < na; i++) {
                Dag child = addDag.getChild(i);
                if (child.getType() == 7) {
                    String statement = child.getData();

                    int pos = statement.indexOf("=");
                    String name = statement.substring(0, pos).trim();
                    String value = statement.substring(pos + 1).trim();

                    Element element = _dom.createElement("Set");
                    element.setAttribute("name", name);
                    element.setAttribute("value", value);
                    parent.appendChild(element);
                }
            }
        } else if (na == nr && na > 0) {
            //case 3 - add list and remove list are identical
            boolean identical = true;
            // Example: "R = %R%" splits to name "R" and value "%R%", which match, so the field
            // keeps its value and nothing is emitted. A single mismatch leaves success false and
            // sends the call to the fallback.
            for (int i = 0; i < na; i++) {
                Dag child = addDag.getChild(i);
                if (child.getType() == 7) {
                    String statement = child.getData();

                    int pos = statement.indexOf("=");
                    String name = statement.substring(0, pos).trim();
                    String value = statement.substring(pos + 1).trim();

                    if (!value.equals("%" + name + "%")) {
                        identical = false;
                        break;
                    }

                }
            }

            if (identical) {
                success = true;
            }
        }


        // Fallback: remove names are collected, add entries are parsed by the engine into Set
        // elements, and each collected name that is not set again gets a Remove. With both lists
        // empty this path emits nothing.
        if (!success) {
            //handle cases where new elements are added based on cardinality
            Set<String> nameSet = new HashSet<String>();
            success = true;

            // Remove entries are cut at their first '=' unless it sits at position 0. For example,
            // "cardinality(p) == 0" cuts to "cardinality(p)", which matches the special case.
            LOOP1:
            for (int i = 0; i < nr; i++) {
                Dag subdag = removeDag.getChild(i);
                if (subdag.getType() == 7) {
                    String subname = subdag.getData();

                    int pos = subname.indexOf("=");
                    if (pos > 0) {
                        subname = subname.substring(0, pos).trim();
                    }

                    if (subname.startsWith("cardinality")) { //special case: the following settings depend on a cardinality condition
                        Element element = _dom.createElement("if");
                        element.setAttribute("condition", subdag.getData());
                        parent.appendChild(element);
                        // The if element, whose condition is the uncut entry text, becomes the
                        // parent of every Set and Remove that follows; remaining remove entries
                        // are not read.
                        parent = element;
                        break LOOP1;
                    }

                    nameSet.add(subname); //fields that should be removed

                }
            }


            LOOP2:
            for (int i = 0; i < na; i++) {
                Dag subdag = addDag.getChild(i);

                if (subdag.getType() == 7) {
                    String subname = subdag.getData();

                    String setname;

                    // Each add entry opens and releases its own engine connection for its parse.
                    VmMathEngine.VmEngineConnection conn = VmMathEngine.getConnection();
                    ParseExpressionCallback pe = new ParseExpressionCallback(conn, subname);
                    pe.process();
                    conn.release();

                    Dag exprParse = pe.getParsedExpression();
                    if (exprParse != null) {
                        exprParse = VmSyntaxTools.refineSyntax(exprParse);
                    }

                    if (exprParse != null) {
                        // The statement was parsed inside a wrapper model, so child 0 of the
                        // refined result is taken. Only a result of type code 20 is used, with
                        // child 0 as the Set name and child 1 as its value; any other result adds
                        // nothing.
                        exprParse = exprParse.getChild(0);
                    }


                    if (exprParse != null && exprParse.getType() == 20) {
                        Dag item1 = exprParse.getChild(0);
                        Dag value = exprParse.getChild(1);

                        setname = item1.getData();

                        //set name="sys_i" value="_si[1:n]"
                        Element element = _dom.createElement("Set");
                        element.setAttribute("name", setname);

                        // The Set is appended before its value is known, because a piecewise value
                        // becomes child elements rather than an attribute.
                        parent.appendChild(element);

                        if (containsPiecewise(value)) {
                            // addConditions turns a top-level piecewise call into if/elseif/else
                            // children of this Set.
                            addConditions(value, element);
                            // A name that is both removed and set again is dropped here so it does
                            // not also get a Remove.
                            nameSet.remove(setname);
                            continue LOOP2;
                        } else {
                            element.setAttribute("value", DagBuilder.lPrint(value, PRINT_OPTIONS));
                            nameSet.remove(setname);

                        }
                    }


                }
            }

            // success is true at this point. A Remove is appended for each remaining name in
            // HashSet order, which is unspecified, under the current parent, which may be the
            // cardinality if element.
            if (success) {
                Iterator<String> nameIter = nameSet.iterator();
                while (nameIter.hasNext()) {
                    String name = nameIter.next();
                    Element element = _dom.createElement("Remove");

                    element.setAttribute("name", name);
                    parent.appendChild(element);
                }
            }
        }

        if (!success) {
            System.out.println("unable to handle modifications for " + className);
        }
    }

    /**
     * Walks the arguments of a piecewise call in pairs: the condition at an even index, its value
     * at the next. An msim/OR condition with alternatives c1 and c2 and value v yields two
     * branches, c1→v and c2→v. Input that is not a piecewise call adds nothing.
     */
    private void addConditions(Dag dag, Node ifNode) {
        if (DagUtil.isFunctionNamed(dag, "piecewise")) {
            Dag content = dag.getChild(1);
            int m = content.getLength();
            for (int i = 0; i < m; i += 2) {
                Dag cond = content.getChild(i);
                Dag value = content.getChild(i + 1);
                if (DagUtil.isFunctionNamed(cond, "msim/OR")) {
                    Dag subContent = cond.getChild(1);
                    int n = subContent.getLength();
                    for (int j = 0; j < n; j++) {
                        addCondition(subContent.getChild(j), value, ifNode);
                    }
                } else {
                    addCondition(cond, value, ifNode);
                }
            }
        }
    }

    /**
     * The name true becomes an else element. Any other condition becomes if when ifNode has no
     * children yet and elseif afterwards, so conditions c1, c2, true under an empty Set give if,
     * elseif, else in that order.
     */
    private void addCondition(Dag cond, Dag value, Node ifNode) {
        if (DagUtil.isNameNamed(cond, "true")) {
            Element element = _dom.createElement("else");
            element.setAttribute("value", DagBuilder.lPrint(value, PRINT_OPTIONS));

            ifNode.appendChild(element);
        } else {
            String nodeName = "if";
            Node child = ifNode.getFirstChild();
            if (child != null) {
                nodeName = "elseif";
            }

            Element element = _dom.createElement(nodeName);
            element.setAttribute("condition", DagBuilder.lPrint(cond, PRINT_OPTIONS));
            element.setAttribute("value", DagBuilder.lPrint(value, PRINT_OPTIONS));

            ifNode.appendChild(element);
        }
    }

    /**
     * Depth-first search that stops at the first piecewise call in the tree; a null Dag gives
     * false.
     */
    private boolean containsPiecewise(Dag dag) {
        boolean yesno = false;

        if (dag != null) {
            if (DagUtil.isFunctionNamed(dag, "piecewise")) {
                yesno = true;
            } else {
                int n = dag.getLength();
                for (int i = 0; i < n; i++) {
                    Dag child = dag.getChild(i);
                    yesno = containsPiecewise(child);
                    if (yesno) {
                        break;
                    }

                }
            }
        }
        return yesno;
    }

    /**
     * Normalises a list argument into a list Dag, or returns null for any unrecognised shape, such
     * as a multi-dimensional rtable. Callers then print a message or skip.
     */
    private Dag extractList(Dag inputDag) {
        Dag outputDag = null;

        // A one-dimensional rtable is copied entry by entry, dims[0] entries in order, into a new
        // list Dag.
        if (inputDag instanceof RtableDag) {
            RtableData data = ((RtableDag) inputDag).getTableData();

            int[] dims = data.getDimensions();

            if (dims.length == 1) {
                int m = dims[0];

                Dag[] dagList = new Dag[m];

                for (int i = 0; i < m; i++) {
                    dagList[i] = data.getDagAt(i);
                }

                outputDag = DagUtil.createListDag(dagList);
            }
        } else if (DagUtil.isFunctionNamed(inputDag, "RTABLE")) {
            Dag subdag = inputDag.getChild(1);
            if (subdag.getLength() == 3) {
                Dag subdag2 = subdag.getChild(1);
                if (DagUtil.isFunctionNamed(subdag2, "VECTOR")) {
                    Dag subdag3 = subdag2.getChild(1);
                    if (subdag3.getLength() == 1) {
                        Dag subdag4 = subdag3.getChild(0);
                        if (subdag4.getType() == 30) {
                            outputDag = subdag4;
                        }
                    }
                }
            }
        } else if (inputDag.getType() == 8 || inputDag.getType() == 7) {
            // A lone item of type 8 or 7 is wrapped as a one-element list, so a single class name
            // is handled like a list.
            outputDag = DagUtil.createListDag(new Dag[]{inputDag});
        }

        return outputDag;
    }

    /**
     * Serialises from the RuleSet root with an empty indent; no XML declaration is written.
     */
    private String createXML() {
        StringBuffer buff = new StringBuffer();
        Element root = _dom.getDocumentElement();
        String indent = "";
        createXML(buff, root, indent);
        return buff.toString();
    }

    /**
     * Recursive: writes the tag, then attributes as name = "value". An element with no children is
     * self-closed; otherwise each child is written two spaces deeper and the closing tag goes at
     * the node's own indent. Only elements are created in this class, so node names are tag names
     * and there is no text content to write.
     */
    private void createXML(StringBuffer buff, Node e, String indent) {
        buff.append(indent);
        buff.append("<");
        buff.append(e.getNodeName());

        NamedNodeMap attributes = e.getAttributes();
        int m = attributes != null ? attributes.getLength() : 0;
        for (int i = 0; i < m; i++) {
            buff.append(" ");
            Node attr = attributes.item(i);
            buff.append(attr.getNodeName());
            buff.append(" = ");
            buff.append("\"");
            // Attribute values are escaped so that quotes, ampersands and angle brackets in a
            // condition keep the output well-formed.
            buff.append(escapeAttribute(attr.getNodeValue()));
            buff.append("\"");
        }

        NodeList childNodes = e.getChildNodes();
        int n = childNodes != null ? childNodes.getLength() : 0;
        if (n == 0) {
            buff.append("/>");
            buff.append("\n");
        } else {
            buff.append(">");
            buff.append("\n");
            String addIndent = indent + "  ";
            for (int i = 0; i < n; i++) {
                Node child = childNodes.item(i);
                createXML(buff, child, addIndent);
            }
            buff.append(indent);
            buff.append("</");
            buff.append(e.getNodeName());
            buff.append(">");
            buff.append("\n");
        }
    }

    /**
     * '&' is replaced first, so the '&' in entities added by the later replacements is not escaped
     * again. For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Takes the script path as its only argument and writes the XML to standard output. With no
     * argument it prints usage to standard error and exits with status 0.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage:\n" + "    VmBuildModelicaUpdateScript scriptFile");
            System.exit(0);
        }
        parseScript(args[0]);
    }

    /**
     * Parses one modifier statement by flattening it inside a throwaway model in the engine. The
     * constructor rewrites the text, getCommand sends it, and update stores the result for
     * getParsedExpression. It passes null where the script callback passes the connection's status
     * listener.
     */
    protected static class ParseExpressionCallback extends BlockingEvaluation {
        String _expression;
        Dag _parse;


        protected ParseExpressionCallback(VmMathEngine.VmEngineConnection connection, String expression) {
            super(connection.getKernelID(), null);
            _expression = expression;

            escapeMacros();
            addModelWrapper();
        }

        private void escapeMacros() {
            int beg = _expression.indexOf('%');


            while (beg >= 0) {
                int end = _expression.indexOf('%', beg + 1);
                if (end > 0) {
                    //escape %macro% strings;  these are echoed and confuse the reader
                    //since we intend the string in the model to be parsed literally we can safely add single quotes around the
                    //macro strings and avoid the echoing issue
                    _expression = _expression.substring(0, beg) + "'" + _expression.substring(beg, end + 1) + "'" + _expression.substring(end + 1);

                    // end + 3 skips the two inserted quotes. After "x = %R%*2" becomes "x =
                    // '%R%'*2", the closing % has moved from 6 to 7, so the search resumes at 9,
                    // just past the closing quote. An unmatched % ends the loop and is left as is.
                    beg = _expression.indexOf('%', end + 3);
                } else {
                    break;
                }

            }
        }
        private void addModelWrapper() {
            // For example, "R = 100" becomes "model Expression\nequation\nR = 100;\nend
            // Expression;", so the statement is parsed as the model's only equation.
            _expression = "model Expression\nequation\n" + _expression + ";\nend Expression;";
        }

        /**
         * One command flattens the wrapped text as a string literal, builds the interchange class
         * of the first flattened result, and ends with its equation section. Only that last
         * statement ends in ';', so it is the value returned.
         */
        protected String getCommand() {
            StringBuffer buff = new StringBuffer();

            buff.append("interface(rtablesize=infinity):");
            buff.append("parsed := MapleSim:-Modelica:-Flatten(\"");
            // Backslashes are doubled before quotes are escaped; the reverse order would double
            // the backslash added in front of each quote.
            buff.append(_expression.replace("\\", "\\\\").replace("\"", "\\\""));
            buff.append("\",is_immediate=true,process_until=MapleSim:-Modelica:-UNTIL_EVAL):");
            buff.append("inter := MapleSim:-Modelica:-Interchange:-Class(parsed[1]):");
            buff.append("inter:-equation;");

            return buff.toString();
        }

        /**
         * @see BlockingEvaluation#update()
         */
        protected void update() {
            // The pending result is preferred, with getResult as the fallback when it is null. Any
            // result that is not a Dag leaves _parse null.
            Object result = this.getPendingResult();
            Dag data = null;

            if (result instanceof Dag) {
                data = (Dag) result;
            } else if (result == null) {
                result = getResult();
                if (result instanceof Dag) {
                    data = (Dag) result;
                }
            }
            if (data != null) {
                //dispose of final level of protection
                if (data.getType() == 29 && data.getLength() == 1) {
                    data = data.getChild(0);
                }

                _parse = DagUtil.getDisplayDataFromPrintslash(data);
            }
        }

        /**
         * @see BlockingEvaluation#formatErrorResults()
         */
        protected boolean formatErrorResults() {
            return true;
        }

        protected Dag getParsedExpression() {
            return _parse;
        }
    }

    /**
     * Asks the engine to parse the script file at _scriptPath and keeps the result for
     * getScriptParse.
     */
    protected static class ParseScriptCallback extends BlockingEvaluation {

        private String _scriptPath;
        private Dag _scriptParse;

        protected ParseScriptCallback(VmMathEngine.VmEngineConnection connection, String scriptPath) {
            super(connection.getKernelID(), connection.getStatusListener());
            _scriptPath = scriptPath;
        }

        protected String getCommand() {
            // The path is placed between double quotes exactly as given.
            return "interface(rtablesize=infinity):MapleSim:-Modelica:-ParseModelicaScript(\"" + _scriptPath + "\");";
        }

        /**
         * @see BlockingEvaluation#update()
         */
        protected void update() {
            // Same unwrapping as ParseExpressionCallback.update: pending result first, then
            // getResult, one single-child type-29 level removed.
            Object result = this.getPendingResult();
            Dag data = null;

            if (result instanceof Dag) {
                data = (Dag) result;
            } else if (result == null) {
                result = getResult();
                if (result instanceof Dag) {
                    data = (Dag) result;
                }
            }
            if (data != null) {
                //dispose of final level of protection
                if (data.getType() == 29 && data.getLength() == 1) {
                    data = data.getChild(0);
                }

                this._scriptParse = DagUtil.getDisplayDataFromPrintslash(data);
            }
        }

        /**
         * @see BlockingEvaluation#formatErrorResults()
         */
        protected boolean formatErrorResults() {
            return true;
        }

        protected Dag getScriptParse() {
            return this._scriptParse;
        }
    }
}
