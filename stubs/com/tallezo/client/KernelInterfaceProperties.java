// Stand-in for the engine connection: the interface properties that an engine may ask for
// (such as the current directory), and the reply to such a request.
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;

import java.util.HashMap;
import java.util.Map;

public class KernelInterfaceProperties {

    private final KernelConnection _connection;
    private final Map<String, Object> _values = new HashMap<String, Object>();

    public KernelInterfaceProperties(KernelConnection connection) {
        _connection = connection;
        _values.put("currentdir", System.getProperty("user.dir"));
    }

    public Object getValue(String name) {
        return _values.get(name);
    }

    void setValue(String name, Object value) {
        _values.put(name, value);
    }

    /** Answers a request naming a property (as a name, a string or the first argument). */
    public void createGetReply(Dag request, KernelEvent event) {
        Object value = getValue(propertyName(request));
        event.setResponseAsDag(value == null ? DagConstants.EMPTY : DagUtil.createStringDag(value.toString()));
    }

    static String propertyName(Dag request) {
        Dag name = DagUtil.unwrapExpSeq(request);
        if (DagUtil.isList(name) && name.getLength() > 0) {
            name = name.getChild(0);
        }
        return name == null ? null : DagUtil.isText(name) ? name.getData() : DagBuilder.lPrint(name);
    }
}
