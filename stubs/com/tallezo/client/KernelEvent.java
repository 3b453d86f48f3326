// Stand-in for the engine connection: one event of an evaluation (a state change or an error
// result), as delivered to a KernelListener.
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;

public class KernelEvent {

    private final KernelListener _source;
    private final int _type;
    private final String _streamName;
    private final String _text;
    private final Dag _dag;

    KernelEvent(KernelListener source, int type, String streamName, String text, Dag dag) {
        _source = source;
        _type = type;
        _streamName = streamName;
        _text = text;
        _dag = dag;
    }

    public KernelListener getSource() {
        return _source;
    }

    public int getType() {
        return _type;
    }

    public String getStreamName() {
        return _streamName;
    }

    public String getText() {
        return _text;
    }

    public Dag getDag() {
        return _dag;
    }

    public String getDotm() {
        return _dag == null ? null : DagBuilder.createDotm(_dag);
    }

    /** Sets the reply to a request of the engine; with no engine present nothing reads it. */
    public void setResponseAsDag(Dag response) {
    }

}
