/*
 * Receives update notifications from inspector list and edit-field models and sends both kinds
 * through one abstract performUpdate, so a subclass handles list and field edits with the same
 * code. Subclasses also supply the model being watched and register watchers for named parameters.
 * The getValueDag helper reads the selected value of a list proxy under the document's read lock
 * and turns plain values into name Dags.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;

public abstract class VmModelPropertyUpdateListener implements VmInspectorListModel.VmListUpdateListener,
        VmInspectorEditFieldModel.EditFieldUpdateListener {
    
    public static final String RESOURCE_DIR = "com.tallezo.visualmodeling.components.resources";
    public static final String DLG_RESOURCES = RESOURCE_DIR + ".Inspector";
    /**
     * Loaded once when the class initialises and shared by every listener instance.
     */
    protected static WmiResourcePackage _InspectorPkg = WmiResourcePackage.getResourcePackage(DLG_RESOURCES);
    protected String _propertyName;
    protected String _propertyFieldName;
    
    public String getPropertyName(){
        return _propertyName;
    }
    
    /**
     * Both overloads hand the component to performUpdate as a WmiModel, so a subclass cannot tell
     * a list update from an edit-field update unless it checks the type.
     */
    public void notifyUpdate(VmInspectorListModel component) {
        this.performUpdate(component);
    }
        
    public void notifyUpdate(VmInspectorEditFieldModel component) {
        this.performUpdate(component);
    }
    
    /**
     * Builds the dialog from the inspector resource bundle; the title and message arguments are
     * resource keys, and newName fills the message text.
     */
    public static void displayNameInUseMessage(String newName) {
        VmMessageDialog message = new VmMessageDialog(VmModelPropertyUpdateListener.DLG_RESOURCES);
        message.setTitle("Invalid_parameter_name_tile");
        message.setMessage("already_in_use", newName);
        message.setMessageType(102);
        message.setOptionType(0);
        message.showDialog();
    }
    
    protected Dag getValueDag(VmInspectorListModel source){
        Dag value = null;
        WmiMathDocumentModel doc = source.getDocument();
        // If the caller already holds the write lock, no read lock is taken, and the finally block
        // releases only a lock this method took itself; if the read lock cannot be obtained,
        // nothing is read and null is returned.
        boolean lockOwned = WmiModelLock.ownsWriteLock(doc);
        if (lockOwned || WmiModelLock.readLock(doc, true)) {
            try {
                if (source instanceof VmInspectorListProxyModel) {
                    Object rawValue = ((VmInspectorListProxyModel)source).getSelectedValue();
                    if (rawValue instanceof Dag) {
                        value = (Dag)rawValue;
                    } else if (rawValue != null) {
                        // A non-Dag value such as the String "x" becomes a name Dag built from its
                        // toString(); a null selection or a source that is not a proxy leaves the
                        // result null.
                        value = DagUtil.createNameDag(rawValue.toString());
                    }
                }
            }
            catch (WmiNoReadAccessException e) {
                // A read-access failure is logged and the method still returns null.
                WmiErrorLog.log(e);
            } finally {
                if (!lockOwned) {
                    WmiModelLock.readUnlock(doc);
                }
            }
        }
        return value;
    }
    
    public abstract WmiModel getSource();
    protected abstract void performUpdate(WmiModel model);
    public abstract void addWatcher(String parameterName, VmInspectorListProxyModel<Dag> nameModel, VmListSynchronizer.VmListSync handler);
}
