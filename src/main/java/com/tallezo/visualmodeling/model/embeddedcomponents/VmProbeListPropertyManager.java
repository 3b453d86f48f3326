package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages access to the ProbeList property of an {@link MapleSimECModel}.
 * 
 */
public class VmProbeListPropertyManager implements WmiPropertyManager {

    private MapleSimECModel _model;

    /**
     * Constructor.
     * 
     * @param model model to managed probe list property for
     */
    public VmProbeListPropertyManager(MapleSimECModel model) {
        _model = model;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
     */
    public boolean setProperty(Object value) throws WmiBadPropertyValueException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }

    /**
     * Gets a list of probes defined in the model.  Each probe is a list:
     * [probe name, [start connection name, end connection name], probed components, context]
     * where probed components is a list of component names being measured
     * and context is either empty string or the subsystem the probe is defined in.
     * 
     * If the probe is a port element tap, then it is of the form:
     * [probe name, port element name, probed components (list), context]
     * 
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {
        Dag dag = null;
        VmDocumentModel docModel = this._model.getSimulationModel();
         
        // A missing document gives null; an existing document with no probes gives an empty list,
        // not null.
        if (docModel != null) {
            WmiModelLock.readLock(docModel, true);
            try {
                List probes = new ArrayList();
                Iterator iter = docModel.getProbes();
                while (iter.hasNext()) {
                    VmProbeModel probe = (VmProbeModel)iter.next();
                    ProbeInfo info = probe.getProbeInfo();
                    
                    //may be null, but should not be if this then set up correctly
                    if (info == null) {
                        continue;
                    }
                    
                    List probeList = new ArrayList();
                    
                    //probe name
                    String probeName = probe.getProbeName();
                    probeList.add(DagUtil.createStringDag(probeName));
                    
                    //probed components
                    List components = (info == null ? null : info.getProbedComponents());
                    Dag probedComponentsList[] = new Dag[2];
                    
                    //get connection info or port element name
                    VmConnectionModel connection = probe.getConnectionModel();
                    String endPin = "";
                    String startPin = "";
    
                    WmiAttributeSet attributes = probe.getAttributesForRead();
                    // Port taps contribute one port element name in the second slot; all other
                    // probes contribute a two-element [start, end] pin list there.
                    if (VmProbeModel.ProbeType.PortTap.toString().equals(attributes.getAttribute(VmProbeModel.PROBE_TYPE_KEY))) {
                        //get name of port element being probed
                        Dag portElementName = DagUtil.createStringDag(info.getPin1());
                        probeList.add(portElementName);
                    } else {
                        //get name of connections between probed components (or "" if not connected)
                        if (connection != null) {
                            startPin = connection.getStartPinName();
                            endPin = connection.getEndPinName();
                        }
                        
                        Dag startPinName = DagUtil.createStringDag(startPin);
                        Dag endPinName = DagUtil.createStringDag(endPin);

                        //check if should flip connection
                        if (info.isReversed()) {
                            probedComponentsList[0] = endPinName;
                            probedComponentsList[1] = startPinName;
                        } else {
                            probedComponentsList[0] = startPinName;
                            probedComponentsList[1] = endPinName;
                        }
                        probeList.add(DagUtil.createListDag(probedComponentsList));
                    }
                    
                    
                    //get names of components being probed
                    Dag componentNamesList[] = new Dag[components.size()];
                    int index = 0;
                    Iterator entries = components.iterator();
                    
                    while (entries.hasNext()) {
                        ProbeComponent info2 = (ProbeComponent)entries.next();
                        String name = info2.getName();
                        Dag componentName = DagUtil.createStringDag(name);
                        componentNamesList[index++] = componentName;
                    }
                    probeList.add(DagUtil.createListDag(componentNamesList));
                    
                    //get context where probe lives
                    String context = probe.getContext();
                    // A null context becomes "" so the fourth slot always holds a string.
                    if (context == null) {
                        context = "";
                    }
                    probeList.add(DagUtil.createStringDag(context));
                    
                    Dag probeListDag[] = new Dag[probeList.size()];
                    probeList.toArray(probeListDag);
                    probes.add(DagUtil.createListDag(probeListDag));
                }
                
                Dag listDag[] = new Dag[probes.size()];
                probes.toArray(listDag);
                dag = DagUtil.createListDag(listDag);
                
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        }
        
        return dag;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }
}
