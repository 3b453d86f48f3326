/*
 * Builds the handles that plugins receive for documents, subsystems, components and connections,
 * and turns model edits into plugin edit events. Each handle comes from createObject, which loads
 * the handle class by name and calls its declared constructor through reflection.
 * reportAddRemoveElements compares an old and a new element array and queues add and delete events
 * on each element's own document. reportParameterChanges compares two parameter lists by name,
 * using values printed with the shared PRINT_OPTIONS, and records the updates on an event the
 * caller passes in. Both report methods do nothing unless MapleSimPluginFactory reports at least
 * one plugin.
 */
package com.tallezo.visualmodeling.controller.tools;

import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimComponentHandle;
import com.tallezo.maplesim.plugin.element.MapleSimConnectionHandle;
import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;
import com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>VmPluginTools class.</p>
 * <p/>
 * Provides tools to support the MapleSim Plugin system. This includes creation
 * of handles on MapleSim elements, and reporting of editing events to plugins.
 * <p/>
 */

public class VmPluginTools {

    /**
     * Shared by every lPrint call in reportParameterChanges, so old and new values are printed the
     * same way and compared as text. Changing these settings changes which edits count as
     * parameter updates.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    static {
        // The static initializer runs once, when the class loads, so the options are set before
        // any report method can use them.
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    private VmPluginTools() {
        // static utility class, not instantiable
    }

    /**
     * Returns null if createObject fails (its errors go to handleException) or if it builds an
     * object of another type. documentModel is passed to the constructor without a null check.
     */
    public static MapleSimDocumentHandle createDocumentHandle(VmDocumentModel documentModel) {
        MapleSimDocumentHandle documentHandle = null;
        Object obj = createObject("com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle",
                new Class[]{VmDocumentModel.class}, new Object[]{documentModel});
        if (obj instanceof MapleSimDocumentHandle) {
            documentHandle = (MapleSimDocumentHandle) obj;
        }
        return documentHandle;
    }

    /**
     * With a null model name, the view's active submodel is used; otherwise the submodel is
     * looked up by name. The lookup runs under a read lock that is always released. If read access
     * fails, the error is logged and null is passed on, which gives a null handle.
     */
    public static MapleSimSubsystemHandle createSubsystemHandle(VmDocumentView documentView, String modelName) {
        VmSubmodel model = null;
        WmiModel docModel = documentView.getModel();
        WmiModelLock.readLock(docModel, true);
        try {
            if (modelName == null) {
                model = documentView.getActiveModel();
            } else {
                // Assumes the view model's document is a VmDocumentModel. If it is not, the cast
                // throws ClassCastException, which the catch below does not handle.
                VmDocumentModel documentModel = (VmDocumentModel) docModel.getDocument();
                model = documentModel.getSubmodel(modelName);
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(docModel);
        }
        // Runs after the lock is released. A model left null by a failed lookup reaches the
        // overload below and gives a null handle.
        return createSubsystemHandle(model);
    }

    /**
     * Unlike the component and connection factories, this one checks for null first and returns
     * null without using reflection at all.
     */
    public static MapleSimSubsystemHandle createSubsystemHandle(VmSubmodel submodel) {
        MapleSimSubsystemHandle modelHandle = null;
        if (submodel != null) {
            Object obj = createObject("com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle",
                    new Class[]{VmSubmodel.class}, new Object[]{submodel});
            if (obj instanceof MapleSimSubsystemHandle) {
                modelHandle = (MapleSimSubsystemHandle) obj;
            }
        }
        return modelHandle;
    }

    public static MapleSimComponentHandle createComponentHandle(VmIconModel iconModel) {
        MapleSimComponentHandle componentHandle = null;
        Object obj = createObject("com.tallezo.maplesim.plugin.element.MapleSimComponentHandle",
                new Class[]{VmIconModel.class}, new Object[]{iconModel});
        if (obj instanceof MapleSimComponentHandle) {
            componentHandle = (MapleSimComponentHandle) obj;
        }
        return componentHandle;
    }

    public static MapleSimConnectionHandle createConnectionHandle(VmConnectionModel connectionModel) {
        MapleSimConnectionHandle connectionHandle = null;
        Object obj = createObject("com.tallezo.maplesim.plugin.element.MapleSimConnectionHandle",
                new Class[]{VmConnectionModel.class}, new Object[]{connectionModel});
        if (obj instanceof MapleSimConnectionHandle) {
            connectionHandle = (MapleSimConnectionHandle) obj;
        }
        return connectionHandle;
    }

    /**
     * The class is loaded through MapleSimPlugin's class loader. getDeclaredConstructor needs the
     * exact parameter types and also finds non-public constructors, which setAccessible then lets
     * the code call. An exception thrown by the constructor itself arrives wrapped in
     * InvocationTargetException. On any caught failure instance stays null. Callers test the
     * result with instanceof, which is false for null, so they return null.
     */
    private static Object createObject(String className, Class<?>[] paramTypes, Object[] args) {
        Object instance = null;
        try {
            Class<?> cls = MapleSimPlugin.class.getClassLoader().loadClass(className);
            Constructor<?> constructor = cls.getDeclaredConstructor(paramTypes);
            constructor.setAccessible(true);
            instance = constructor.newInstance(args);
        } catch (ClassNotFoundException e) {
            MapleSimPluginFactory.handleException(e);
        } catch (SecurityException e) {
            MapleSimPluginFactory.handleException(e);
        } catch (NoSuchMethodException e) {
            MapleSimPluginFactory.handleException(e);
        } catch (IllegalArgumentException e) {
            MapleSimPluginFactory.handleException(e);
        } catch (InstantiationException e) {
            MapleSimPluginFactory.handleException(e);
        } catch (IllegalAccessException e) {
            MapleSimPluginFactory.handleException(e);
        } catch (InvocationTargetException e) {
            MapleSimPluginFactory.handleException(e);
        }
        return instance;
    }

    public static void reportAddRemoveElements(WmiModel[] oldElements, WmiModel[] newElements) throws WmiNoReadAccessException {
        if (MapleSimPluginFactory.getPluginCount() > 0) {
            int len = oldElements != null ? oldElements.length : 0;
            // A small old array gets a capacity of 10, and larger ones get three times their
            // length. For example, 2 old elements give 10 and 5 give 15.
            int cap = len <= 3 ? 10 : len * 3; // appropriate heuristic for removal list
            Set<WmiModel> removeElements = new HashSet<WmiModel>(cap);
            for (int i = 0; i < len; i++) {
                WmiModel model = oldElements[i];
                // Only icons, connections and submodels are tracked, and all other models are
                // ignored. Submodels pass this filter, but neither loop builds an event for them,
                // so they never produce a notification.
                if ((model instanceof VmIconModel) || (model instanceof VmConnectionModel) || (model instanceof VmSubmodel)) {
                    removeElements.add(model);
                }
            }
            len = newElements != null ? newElements.length : 0;
            for (int i = 0; i < len; i++) {
                WmiModel model = newElements[i];
                if ((model instanceof VmIconModel) || (model instanceof VmConnectionModel) || (model instanceof VmSubmodel)) {
                    // An element found in both arrays is unchanged. The else branch takes it out
                    // of the set, so the final loop sends no delete event for it. Example: old {A,
                    // B} and new {B, C} give an add event for C and a delete event for A only.
                    if (!removeElements.contains(model)) {
                        // The document comes from each element, so a single call can queue
                        // notifications on more than one document.
                        VmDocumentModel documentModel = (VmDocumentModel) model.getDocument();
                        MapleSimEditEvent event = null;
                        if (model instanceof VmIconModel) {
                            MapleSimComponentHandle componentHandle = createComponentHandle((VmIconModel) model);
                            event = new MapleSimEditEvent(componentHandle, MapleSimEditEvent.EventType.AddComponent);
                        } else if (model instanceof VmConnectionModel) {
                            VmConnectionModel connectionModel = (VmConnectionModel) model;
                            String startPin = connectionModel.getStartPinName();
                            String endPin = connectionModel.getEndPinName();
                            // The pin check applies only to additions. The delete loop below has
                            // no such check, so a connection removed with a missing pin still gets
                            // a DeleteConnection event.
                            if (startPin != null && endPin != null) { // skip partial connections
                                MapleSimConnectionHandle connectionHandle = createConnectionHandle(connectionModel);
                                event = new MapleSimEditEvent(connectionHandle, MapleSimEditEvent.EventType.AddConnection);
                            }
                        }
                        if (event != null) {
                            documentModel.addPendingEditNotification(event);
                        }
                    } else {
                        removeElements.remove(model);
                    }
                }
            }
            // Whatever is left in the set appeared only in the old array, so each icon or
            // connection here is reported as deleted.
            for (WmiModel model : removeElements) {
                MapleSimEditEvent event = null;
                VmDocumentModel documentModel = (VmDocumentModel) model.getDocument();
                if (model instanceof VmIconModel) {
                    MapleSimComponentHandle componentHandle = createComponentHandle((VmIconModel) model);
                    event = new MapleSimEditEvent(componentHandle, MapleSimEditEvent.EventType.DeleteComponent);
                } else if (model instanceof VmConnectionModel) {
                    MapleSimConnectionHandle connectionHandle = createConnectionHandle((VmConnectionModel) model);
                    event = new MapleSimEditEvent(connectionHandle, MapleSimEditEvent.EventType.DeleteConnection);
                }
                if (event != null) {
                    documentModel.addPendingEditNotification(event);
                }
            }
        }
    }

    /**
     * Diffs by parameter name and records each change on the given event as (name, old value, new
     * value). A null old value means the parameter was added, and a null new value means it was
     * removed.
     */
    public static void reportParameterChanges(MapleSimEditEvent event, List<VmSubmodel.VmModelParameter> oldList, List<VmSubmodel.VmModelParameter> newList)
    {
        if (MapleSimPluginFactory.getPluginCount() > 0) {
            int len = oldList != null ? oldList.size() : 0;
            int cap = len <= 3 ? 10 : len * 3; // appropriate heuristic for removal list
            Map<String, String> removeParams = new HashMap<String, String>(cap);
            if (len > 0) {
                for (VmSubmodel.VmModelParameter oldParam : oldList) {
                    // Keyed by name, so if the old list repeats a name, the value printed last for
                    // it is kept.
                    removeParams.put(oldParam.getName(), DagBuilder.lPrint(oldParam.getValue(), PRINT_OPTIONS));
                }
            }
            len = newList != null ? newList.size() : 0;
            if (len > 0) {
                for (VmSubmodel.VmModelParameter newParam : newList) {
                    String key = newParam.getName();
                    String newValue = DagBuilder.lPrint(newParam.getValue(), PRINT_OPTIONS);
                    String oldValue = removeParams.get(key);
                    // The name is missing from the old values, so this is an addition, or the
                    // printed text differs, so this is a change. Equal text produces no update.
                    if (oldValue == null || !oldValue.equals(newValue)) {
                        event.addParameterUpdate(key, oldValue, newValue);
                    }
                    // Taking matched names out of the map leaves only names that are absent from
                    // the new list. The final loop reports those as removals.
                    if (oldValue != null) {
                        removeParams.remove(key);
                    }
                }
            }
            // Example: old {k=x, m=y} and new {k=x, n=z} give no update for k, (n, null, z) and
            // (m, y, null).
            for (String name : removeParams.keySet()) {
                event.addParameterUpdate(name, removeParams.get(name), null); // assume parameters are removed if nothing in the new list
            }
        }
    }
}
