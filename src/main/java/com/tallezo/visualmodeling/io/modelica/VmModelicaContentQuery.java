/*
 * Lists the names of Modelica classes found below a root by sending an enumeration command to the
 * math engine. getContents borrows an engine connection and builds a ClassEnumerationCallback with
 * the class-kind set chosen by ExtractMode. It runs the callback with process(), releases the
 * connection and returns the iterator that update stored. update converts each element of the
 * returned list into Modelica text with MapleToModelica.printModelica.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.dag.Dag;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.model.embeddedcomponents.VmModelicaPropertyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 *  A helper class to list the Modelica classes that exist in the repository below a given root.
 *
 */
public class VmModelicaContentQuery {

    /**
     * ExtractAll takes the default branch of the constructor's switch.
     */
    public enum ExtractMode { ExtractAll, SkipPackges, PackagesOnly}

    /**
     * Returns null when the engine result was not a list, so callers must check for null before
     * iterating.
     */
    public static Iterator<String> getContents(String rootName, ExtractMode mode) {
        VmMathEngine.VmEngineConnection connection = VmMathEngine.getConnection();
        ClassEnumerationCallback callback = new ClassEnumerationCallback(connection, rootName, mode);
        callback.process();
        connection.release();
        return callback.getResults();
    }

    public static void main(String[] args) {
        // With more than one argument the usage line is printed, but the query still runs on the
        // first argument; with no arguments it only prints usage.
        if (args.length != 1)
        {
          System.out.println("Usage: ModelicaContentQuery rootName");
          if (args.length == 0)
          {
              return;
          }
        }
        Iterator<String> contents = getContents(args[0], ExtractMode.SkipPackges);
        if (contents != null)
        {
            while (contents.hasNext())
            {
                String item = contents.next();
                System.out.println(item);
            }
        }
    }


    /**
     * Runs the engine command that enumerates the Modelica classes of the desired kinds below the root.
     * The result is expected as a list of class names.
     */
    static protected class ClassEnumerationCallback extends BlockingEvaluation {

        private String _rootName;
        private Iterator<String> _results;
        private String _types;

        protected ClassEnumerationCallback(VmMathEngine.VmEngineConnection connection, String rootName, ExtractMode mode) {
            // The kernel ID is read from the connection when the callback is built.
            super(connection.getKernelID(), null);
            _rootName = rootName;

            // Set of class kinds to request from the engine
            switch(mode)
            {
                case SkipPackges:
                    // Eight kinds are listed here, which is every kind in the ExtractAll set
                    // except msim/PACKAGE; the discrete kind is in neither set.
                    _types = "{`msim/BLOCK`,`msim/CLASS`,`msim/CONNECTOR`,`msim/ENUMERATION`,`msim/MODEL`,`msim/RECORD`,`msim/TYPE`,`msim/FUNCTION`}";
                    break;
                case PackagesOnly:
                    _types = "{`msim/PACKAGE`}";
                    break;
                default:
                    _types = "{`msim/BLOCK`,`msim/PACKAGE`,`msim/CLASS`,`msim/CONNECTOR`,`msim/ENUMERATION`,`msim/MODEL`,`msim/RECORD`,`msim/TYPE`,`msim/FUNCTION`}";
                    break;
            }
        }


        protected String getCommand() {

            StringBuilder sb = new StringBuilder();

            sb.append(VmModelicaPropertyManager.commandSetupPrefix());
            sb.append("MapleSim:-Modelica:-EnumerateClasses(");
            // The root is passed as a double-quoted string argument and the kind set as a literal
            // list.
            sb.append("root=\"" + _rootName + "\", ");
            sb.append("desired = " + _types);
            sb.append(");");
                    
            return sb.toString();
        }

        /**
         * Set up an iterator on the returned list here.
         */
        protected void update() {

            // The pending result is tried first, and getResult is consulted only when it is null.
            // A non-null pending result that is not a Dag leaves _results unset.
            Object result = getPendingResult();
            Dag dag = null;
            if (result instanceof Dag) {
                dag = (Dag) result;
            } else if (result == null) {
                result = getResult();
                if (result instanceof Dag) {
                    dag = (Dag) result;
                }
            }
            if (dag != null) {
                // unwrap a single-element expression sequence (type 29)
                if (dag.getType() == 29 && dag.getLength() == 1)
                {
                    dag = dag.getChild(0);
                }
                // list (type 30)
                if (dag.getType() == 30) {
                    List<String> symbols = new ArrayList<String>();
                    
                    // Names are added in the engine's list order, and the iterator returns them in
                    // that order.
                    for (int count = 0, length = dag.getLength(); count < length; count++) {
                        Dag child = dag.getChild(count);
                        String name = MapleToModelica.printModelica(child);
                        symbols.add(name);
                    }
                    _results = symbols.iterator();
                }
            }
        }

        /**
         * Null until update has processed a list result.
         */
        protected Iterator<String> getResults()
        {
            return _results;
        }
    }
}
