/*
 * Collects a submodel's equations as strings from a non-empty type 30 sequence and stores them as
 * the equations attribute. An empty sequence, another value type or another parent sets nothing.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class creates the equations attribute for VmSubmodel entities
 * 
 */
public class VmEquationsReader extends VmDagReader {

    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmSubmodel) {
            List equations = null;
            int length = data.getLength();
            if (length > 0 && data.getType() == 30) {
                equations = new ArrayList();
                // For example, a sequence holding one list of three equations yields three
                // entries, not one.
                if (length == 1 && DagUtil.isList(data.getChild(0))) {
                    // the equations are wrapped in a single nested list
                    data = data.getChild(0);
                    length = data.getLength();
                }
                for (int i=0; i<length; i++) {
                    Dag child = data.getChild(i);
                    if (DagUtil.isEquation(child)) {
                        String lhs = child.getChild(0).getData();
                        String rhs = child.getChild(1).getData();
                        // Each side is put in double quotes around '=', so lhs x and rhs y give
                        // "x"="y". Quotes already inside either side are kept as they are.
                        equations.add("\""+lhs+"\"=\""+rhs+"\"");
                    } else {
                        // A child that is not an equation adds its own text, and is skipped when
                        // that text is null.
                        String equation = child.getData();
                        if (equation != null) {
                            equations.add(equation);
                        }
                    }
                }
            }

            // The list is stored even when empty, which happens when every child of a non-empty
            // sequence had null data.
            if (equations != null) {
                parent.addAttribute("equations", equations);
            }
        }
        return parent;
    }
}
