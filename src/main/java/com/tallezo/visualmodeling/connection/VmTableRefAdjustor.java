package com.tallezo.visualmodeling.connection;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

/**
 * Flattens name[index] into one name and, unless turned off, applies Modelica name formatting to
 * every name.
 */
public class VmTableRefAdjustor extends VmDagAdjustor {

    @Override
    protected Dag postfixUpdate(Dag in) {
        // we check if we have x[1] --> x1 or x_1
        Dag val = in;
        boolean isArrayAccess = false;
        if (in.getType() == 10) {
            // we should have the first arg name and the second with the index
            Dag name = in.getChild(0);
            if (name.getType() == 8) {
                Dag index = in.getChild(1);
                if (index.getType() == 29) {
                    // Only a single-element index is unwrapped; multi-index access keeps the
                    // sequence node, whose data is then used as it is.
                    if (index.getLength() == 1) {
                        // unwrap a single element sequence
                        index = index.getChild(0);
                    }
                }
                if (index.getType() == 8) {
                    // a name index is always separated by an underscore
                    isArrayAccess = true;
                } else {
                    // separate the index with an underscore if the name ends in a digit
                    String varName = name.getData();
                    if (varName != null && varName.length() > 0) {
                        // Example: x[1] becomes "x1", but x2[1] becomes "x2_1" so it cannot be
                        // confused with x21.
                        isArrayAccess = Character.isDigit(varName.charAt(varName.length() - 1));
                    }
                }

                if (isArrayAccess) {
                    val = DagUtil.createNameDag(name.getData() + "_" + index.getData());
                } else {
                    val = DagUtil.createNameDag(name.getData() + index.getData());
                }
            }
        }
        // Modelica needs names formatted in a certain way as well

        if (applyNameFormatting() && val.getType() == 8) {
            String name = val.getData();
            // A name consisting of "." is the dot operator and must not be quoted.
            if (name != null && !name.equals(".")) { // make sure we don't touch this . operator
                String formattedName = VmModelicaNameFormatter.formatName(name);
                if (!name.equals(formattedName)) {
                    val = DagUtil.createNameDag(formattedName);
                }
            }
        }
        return val;
    }

    /**
     * Subclasses return false to keep names unformatted.
     */
    protected boolean applyNameFormatting() {
        return true;
    }

}
