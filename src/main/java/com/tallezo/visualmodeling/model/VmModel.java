package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class extends the <code>VmAbstractBoundedCompositeModel</code> to
 * notify registered listeners whenever the model is updated.
 */
public abstract class VmModel extends VmAbstractBoundedCompositeModel 
{

    /**
     * Guarded by its own lock, so listeners can be added or removed while a notification runs on
     * another thread.
     */
    private HashSet<ModelUpdateListener> _updateListeners = new HashSet<ModelUpdateListener>();

    public VmModel(WmiMathDocumentModel model)
    {
        super(model);
    }

    public void addModelUpdateListener(ModelUpdateListener listener)
    {
        synchronized (_updateListeners) {
            _updateListeners.add(listener);
        }
    }
    
    public void removeModelUpdateListener(ModelUpdateListener listener)
    {
        synchronized (_updateListeners) {
            _updateListeners.remove(listener);
        }
    }
    
    /**
     * This method is to be used by model classes that support
     * notification of being updated. This allows the listener
     * of this model to react to the update.
     */
    protected void notifyUpdateListeners()
    {
        // Listeners are called while the lock is held; iteration runs over a copy so a listener
        // may add or remove listeners.
        synchronized (_updateListeners) {
            Iterator<ModelUpdateListener> it = new HashSet<ModelUpdateListener>(_updateListeners).iterator();
            while (it.hasNext()) {
                ModelUpdateListener listener = it.next();
                if (listener != null) {
                    listener.modelUpdated(this);
                }
            }
        }
    }

    public void update(String param)
    throws WmiNoUpdateAccessException
    {
        // Listeners are only told after the update in the superclass has finished.
        super.update(param);
        notifyUpdateListeners();
    }
    
    /**
     * This is the listener that is notified that a model has been updated.
     */
    public interface ModelUpdateListener {
        public void modelUpdated(VmModel model);
    }

}
