/*
 * Extends the line writer's output with options for connections. It first writes the inherited
 * arguments, then adds active = false when the connection attribute set reports the connection
 * inactive. Through the addModelPins override it adds the start and end pin names and then the
 * connection name. Options are appended in the order these calls run.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultLineAttributeSet;
import com.tallezo.visualmodeling.model.VmConnectionModel;

import java.util.List;

/**
 * This class writes a Visual Modelling model for a connection.
 * Connections are specific lines, so the class inherits from
 * VmLineWriter.
 * 
 */
public class VmConnectionWriter extends VmLineWriter {

    @Override
    protected void writeArguments(WmiModel model, List<Dag> args) throws WmiNoReadAccessException {
        // The inherited line options go in first, so the connection options follow them in the
        // argument list.
        super.writeArguments(model, args);
        
        WmiAttributeSet attrs = model.getAttributesForRead();
        // An attribute set of any other type adds no active option.
        if (attrs instanceof VmConnectionModel.ConnectionAttributeSet) {
            VmConnectionModel.ConnectionAttributeSet connectionAttrs = (VmConnectionModel.ConnectionAttributeSet) attrs;
            
            // write the active argument
            if (!connectionAttrs.isActive()) {
                // Only the inactive state is written, so an active connection produces no option
                // and readers must take a missing option as active.
                Dag activeDag = DagUtil.createNameDag("active");
                Dag falseDag = DagUtil.createNameDag("false");
                
                args.add(Dag.createDag(20, new Dag[] {activeDag, falseDag}, null, false));
            }
        }
    }

    @Override
    protected void addModelPins(WmiModel model, List<Dag> args, G2DDefaultLineAttributeSet lineAttrs) throws WmiNoReadAccessException {
        // The pins stay null when the attribute set is not a connection set, and addModelPin then
        // writes nothing for them.
        String startPin = null;
        String endPin = null;
        if (lineAttrs instanceof VmConnectionModel.ConnectionAttributeSet) {
            VmConnectionModel.ConnectionAttributeSet connectionAttrs = (VmConnectionModel.ConnectionAttributeSet) lineAttrs;
            startPin = connectionAttrs.getStartPinName();
            endPin = connectionAttrs.getEndPinName();
        }
        // The start pin is always written before the end pin.
        addModelPin("start", startPin, args);
        addModelPin("end", endPin, args);

        // The name option follows the pin options and is added only for VmConnectionModel
        // instances.
        if (model instanceof VmConnectionModel) {
            setConnectionName(((VmConnectionModel) model).getConnectionName(), args);
        }
    }

    private void setConnectionName(String connectionName, List<Dag> args) {
        Dag nameKey = DagUtil.createNameDag("name");
        Dag nameValue = DagUtil.createStringDag(connectionName);
        args.add(Dag.createDag(20, new Dag[]{nameKey, nameValue}, null, false));
    }

    /**
     * Adds the option key = pinName, if the pin name is set.
     */
    private void addModelPin(String key, String pinName, List<Dag> vector) throws WmiNoReadAccessException {
        // A null pin name adds no option. Otherwise, for example, key "start" and pin "p" give the
        // option start = "p".
        if (pinName != null) {
            Dag pinKey = DagUtil.createNameDag(key);
            Dag pinValue = DagUtil.createStringDag(pinName);

            vector.add(Dag.createDag(20, new Dag[] { pinKey, pinValue }, null, false));
        }
    }

}
