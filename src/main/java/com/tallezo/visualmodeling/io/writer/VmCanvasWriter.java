package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class writes an advanced Visual Modelling canvas.  Canvas
 * classes have content, so their children are written out too.
 * 
 */
public class VmCanvasWriter extends VmBoundsWriter {
    /**
     * The children are written under the option name "graphics", not "contents".
     */
    private static final Dag CONTENTS_KEY = DagUtil.createNameDag("graphics");
    
    @Override
    protected void writeArguments(WmiModel model, List<Dag> args) throws WmiNoReadAccessException {
        // Bounds are added before the children, so the bounds option always precedes the graphics
        // option in the argument list.
        super.writeArguments(model, args);
        
        writeChildren(model, args);
    }

    /**
     * Adds a graphics option holding the dags of all children of the model.
     */
    protected void writeChildren(WmiModel model, List<Dag> args) throws WmiNoReadAccessException {
        // Precondition: the model must be a composite; any other model makes this cast throw
        // ClassCastException.
        WmiCompositeModel container = (WmiCompositeModel) model;
        List<Dag> childDags = new ArrayList<Dag>();

        // Create a dag for each child that has a writer
        for (int i = 0; i < container.getChildCount(); i++) {
            WmiModel child = container.getChild(i);

            // Children whose tag has no writer give null and are dropped, so the list can be
            // shorter than the child count.
            Dag childDag = createDag(child);

            if (childDag != null) {
                childDags.add(childDag);
            }
        }

        Dag[] tmpChild = new Dag[childDags.size()];
        childDags.toArray(tmpChild);
        // With no child, or no child that has a writer, an empty list is still written, so the
        // graphics option is always present.
        Dag contents = Dag.createDag(30, tmpChild, null, false);

        Dag option = Dag.createDag(20, new Dag[] { CONTENTS_KEY, contents }, null, false);
        args.add(option);
    }

}
