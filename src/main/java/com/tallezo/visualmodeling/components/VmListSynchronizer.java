/*
 * Maps parameter names to list models and each model to one sync operation. When a parameter is
 * reported updated, each model registered for it is synchronized in registration order. After
 * that, every completion listener is notified. A flag turns away calls that arrive while a run is
 * already in progress.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmListSynchronizer {

    /**
     * Parameter name to its models in registration order, with no duplicates per name.
     */
    private Map<String, List<VmInspectorListProxyModel<Dag>>> _paramMap = new HashMap<String, List<VmInspectorListProxyModel<Dag>>>();
    /**
     * Holds one operation per model across all parameters, so a later registration of the same
     * model replaces its earlier operation everywhere.
     */
    private Map<VmInspectorListProxyModel<Dag>, VmListSync> _listMap = new HashMap<VmInspectorListProxyModel<Dag>, VmListSync>();
    private List<VmSyncCompleteListener> _syncCompleteListeners = new ArrayList<VmSyncCompleteListener>();
    /**
     * Fixed at construction and passed unchanged to every synchronize call.
     */
    private boolean _autoUpdate;
    /**
     * True when idle; cleared for the length of one notification run.
     */
    private boolean _armed = true;

    public VmListSynchronizer(boolean autoUpdate) {
        _autoUpdate = autoUpdate;
    }

    /**
     * Tell the synchronizer that the subject variable <parameterName> has
     * been updated, so the sync operations registered for it can execute.
     * Calls made while a synchronization is already running are ignored.
     *
     * @param parameterName The name of the variable whose watched models
     * should be synchronized.
     */
    public void updateCompleteNotify(final String parameterName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // A synchronize call or listener that calls back into this method finds the flag cleared,
        // and the nested call does nothing.
        if (_armed) {
            _armed = false;
            // An unknown parameter name gives null, and then only the completion listeners run.
            List<VmInspectorListProxyModel<Dag>> models = _paramMap.get(parameterName);

            // iterate over the models registered for this parameter
            if (models != null) {
                for (VmInspectorListProxyModel<Dag> model : models) {
                    // Registering the same model under names "a" and "b" with different operations
                    // leaves the later one, so an update of "a" runs it too.
                    VmListSync op = _listMap.get(model);
                     if (op != null) {
                        op.synchronize(model, _autoUpdate);
                     }
                }
            }

            // Listeners are called after every update call, including when no models matched the
            // name.
            for (VmSyncCompleteListener listener : _syncCompleteListeners) {
                listener.syncCompleteNotify();
            }

            // Re-arms the guard only after all models and listeners have been processed.
            _armed = true;
        }
    }

    public void addWatcher(VmSyncCompleteListener listener) {
        _syncCompleteListeners.add(listener);
    }

    /**
     * Registers a model under a parameter name, creating that name's list on first use.
     */
    public void addWatcher(final String parameterName, final VmInspectorListProxyModel<Dag> model, final VmListSync op) {

        List<VmInspectorListProxyModel<Dag>> models = _paramMap.get(parameterName);
        if (models == null) {
            models = new ArrayList<VmInspectorListProxyModel<Dag>>();
            _paramMap.put(parameterName, models);
        }

        // Keeps each model at most once per name, so a repeated registration does not synchronize
        // it twice per update.
        if (!models.contains(model)) {
            models.add(model);
        }
        // Always overwrites, so the most recent operation given for this model is the one used.
        _listMap.put(model, op);
    }

    /**
     * The operation that brings one model up to date, given the synchronizer's auto-update
     * setting.
     */
    public interface VmListSync {
        public void synchronize(final VmInspectorListProxyModel<Dag> model, boolean autoUpdate);
    }

    /**
     * Notified once at the end of each accepted update call.
     */
    public interface VmSyncCompleteListener {
        public void syncCompleteNotify();
    }
}
