// Stand-in for the engine connection: the registry of connections and the sender of commands.
// No math engine is present: every command is answered at once, through the usual callbacks,
// with an error result; the licence check command is always refused.
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KernelProxy {

    static final int STATE_EVENT = 0;
    static final int ERROR_EVENT = 1;

    static final String NO_ENGINE_MESSAGE = "Error, no math engine is present: the command was not evaluated";
    static final String NO_CONNECTION_MESSAGE = "Error, no engine connection with this id";
    static final String LICENCE_REFUSED_MESSAGE = "Error, licence check refused: no licence service is present";

    private static final String LICENCE_CHECK = "AppendFeatureInterface";

    private static KernelProxy _instance;

    private final Map<Integer, KernelConnection> _connections = new HashMap<Integer, KernelConnection>();
    private int _nextID = 0;

    public static synchronized KernelProxy getInstance() {
        if (_instance == null) {
            _instance = new KernelProxy();
        }
        return _instance;
    }

    public synchronized int getNextConnectionID(boolean reserve) {
        return reserve ? _nextID++ : _nextID;
    }

    public void createKernelConnection(KernelConnectionListener owner) {
        KernelConnection connection = new KernelConnection(owner.getKernelID(), owner);
        synchronized (this) {
            _connections.put(connection.getKernelID(), connection);
        }
        owner.setConnection(connection);
        owner.processConnection(new KernelConnectionEvent(connection));
    }

    public synchronized KernelConnection getKernelConnection(int kernelID) {
        return _connections.get(kernelID);
    }

    public synchronized boolean isKernelConnectionValid(int kernelID) {
        return _connections.containsKey(kernelID);
    }

    public void evaluate(int kernelID, KernelListener listener, String command) {
        evaluate(kernelID, listener, command, MapleNumbers.MRF_MapleEvaluateTextToDotm);
    }

    /** The form of the command (a MapleNumbers code) makes no difference: nothing evaluates it. */
    public void evaluate(int kernelID, KernelListener listener, String command, int format) {
        String message;
        if (!isKernelConnectionValid(kernelID)) {
            message = NO_CONNECTION_MESSAGE;
        } else if (command != null && command.contains(LICENCE_CHECK)) {
            message = LICENCE_REFUSED_MESSAGE;
        } else {
            message = NO_ENGINE_MESSAGE;
        }
        answer(listener, message);
    }

    public void internalEvaluate(int kernelID, KernelListener listener, String command) {
        evaluate(kernelID, listener, command);
    }

    public void shutdownConnection(int kernelID) {
        KernelConnection connection;
        synchronized (this) {
            connection = _connections.remove(kernelID);
        }
        if (connection != null) {
            connection.getOwner().processDisconnection(new KernelConnectionEvent(connection));
        }
    }

    public void shutdownKernelListener(KernelConnectionListener owner) {
        owner.setConnection(null);
    }

    public void shutdownProxy() {
        List<Integer> kernelIDs;
        synchronized (this) {
            kernelIDs = new ArrayList<Integer>(_connections.keySet());
        }
        for (Integer kernelID : kernelIDs) {
            shutdownConnection(kernelID);
        }
    }

    /** Sends the events of an evaluation that ends in an error: start, error, end. */
    private static void answer(KernelListener listener, String message) {
        Dag error = DagUtil.createStringDag(message);
        dispatch(listener, new KernelEvent(listener, STATE_EVENT, "EVALSTART", null, null));
        dispatch(listener, new KernelEvent(listener, ERROR_EVENT, null, message, error));
        dispatch(listener, new KernelEvent(listener, STATE_EVENT, "EVALEND", null, null));
    }

    /** Offers the event to the listener, then to its parents until one has handled it. */
    private static void dispatch(KernelListener listener, KernelEvent event) {
        for (KernelListener current = listener; current != null; current = current.getParentListener()) {
            boolean handled = event.getType() == ERROR_EVENT ? current.processError(event)
                    : current.processComputationStateChange(event);
            if (handled) {
                break;
            }
        }
    }
}
