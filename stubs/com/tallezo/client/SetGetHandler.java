// Stand-in for the engine connection: answers the engine's requests to read or set an
// interface property of a connection.
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;

public class SetGetHandler {

    private final KernelConnectionListener _owner;

    public SetGetHandler(KernelConnectionListener owner) {
        _owner = owner;
    }

    private KernelInterfaceProperties getProperties() {
        KernelConnection connection = _owner.getConnection();
        if (connection == null) {
            return null;
        }
        if (connection.getInterfaceProperties() == null) {
            connection.setInterfaceProperties(new KernelInterfaceProperties(connection));
        }
        return connection.getInterfaceProperties();
    }

    public void processGetHandler(KernelEvent event) {
        KernelInterfaceProperties properties = getProperties();
        if (properties != null) {
            properties.createGetReply(event.getDag(), event);
        } else {
            event.setResponseAsDag(DagConstants.EMPTY);
        }
    }

    /** A request of the form [name, value] or name = value. */
    public void processSetHandler(KernelEvent event) {
        KernelInterfaceProperties properties = getProperties();
        Dag request = DagUtil.unwrapExpSeq(event.getDag());
        if (properties != null && request != null && request.getLength() == 2) {
            Dag value = request.getChild(1);
            properties.setValue(KernelInterfaceProperties.propertyName(request.getChild(0)),
                    DagUtil.isText(value) ? value.getData() : DagBuilder.lPrint(value));
        }
        event.setResponseAsDag(DagConstants.EMPTY);
    }
}
