/*
 * Holds one probe in a visual-modeling diagram: a bounded graphic whose settings (probe variable,
 * probe info, connection name, type, name, context, active flag) live in a ProbeAttributeSet and
 * are read and written through the attribute keys declared here. The connection it sits on is
 * cached in _connection and found lazily from the context and connection name. updateConnection
 * and the undo edit clear that cache so the next lookup searches again. Probes are ordered and
 * compared by name, ignoring case, under read locks. VmProbeEdit carries renames of the probe and
 * its probed components over to plot configurations on undo and redo.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractModel;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmPlotInspector;
import com.tallezo.visualmodeling.controller.edit.VmEditConnectTool;
import com.tallezo.visualmodeling.controller.view.VmShowProbes;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;

import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Visual Modeling probe model class
 */
public class VmProbeModel extends G2DBoundedModel implements VmScalableModel, Comparable {

    /**
     * For ConnectionCut the connection-name attribute names a connection to look up in the
     * diagram; for PortTap the same attribute holds a port name, which getPortName returns.
     */
    public enum ProbeType{
        ConnectionCut,
        PortTap;
    }

    /**
     * Each key reads or writes one field of a ProbeAttributeSet; on any other attribute set its
     * getter returns null (true for the active key) and its setter does nothing.
     */
    public static final WmiAttributeKey PROBE_VARIABLE_KEY = new VmProbeVariableKey();
    public static final WmiAttributeKey PROBE_INFO_KEY = new VmProbeInfoKey();

    public static final WmiAttributeKey CONNECTION_NAME_KEY = new VmConnectionNameKey();
    public static final WmiAttributeKey PROBE_TYPE_KEY = new VmProbeTypeKey();
    public static final WmiAttributeKey PROBE_NAME_KEY = new VmProbeNameKey();
    public static final WmiAttributeKey PROBE_CONTEXT_KEY = new VmProbeContextKey();
    public static final WmiAttributeKey PROBE_ACTIVE_KEY = new VmProbeActiveKey();


    /**
     * ProbeAttributeSet.getKeys appends these keys after the base graphic keys.
     */
    protected final static WmiAttributeKey[] KEYS = {
            PROBE_VARIABLE_KEY,
            PROBE_INFO_KEY,
            CONNECTION_NAME_KEY,
            PROBE_TYPE_KEY,
            PROBE_NAME_KEY,
            PROBE_CONTEXT_KEY,
            PROBE_ACTIVE_KEY
    };

    /**
     * Cached connection. Null means it is not resolved yet or was not found, and
     * getConnectionModel searches again on its next call.
     */
    protected VmConnectionModel _connection = null;

    /**
     * Chains with no connection, so getConnectionModel must later resolve it from the attributes.
     */
    public VmProbeModel(WmiMathDocumentModel document, GfxArray dataArray) {
        this(document, null, dataArray);

        this.pending = null;    // Don't want this probe to register as a pending model
    }

    public VmProbeModel(WmiMathDocumentModel document, VmConnectionModel mdl, GfxArray dataArray) {
        super(document, dataArray);

        _connection = mdl;

        // A refused write access is swallowed, so construction completes even without it.
        try {
            this.setParent(document);
        }
        catch (WmiNoWriteAccessException e) {
            // do nothing
        }
    }

    /**
     * Returns the cached connection when it is set. Otherwise it searches only when a context is
     * set, a diagram exists for it, and the type is ConnectionCut. A PortTap probe built without a
     * connection therefore gets null. A failed search leaves the cache null, so later calls retry
     * it.
     */
    public VmConnectionModel getConnectionModel() throws WmiNoReadAccessException {
        if (_connection == null && this.getContext() != null){
            VmDiagramModel parentDiagram = this.getDiagram();

            if (parentDiagram != null){
                ProbeAttributeSet probeAttributes = (ProbeAttributeSet) this.getAttributesForRead();
                if (probeAttributes.getType() == ProbeType.ConnectionCut) {
                    _connection = VmConnectionModel.findNamedConnection(parentDiagram, probeAttributes.getConnectionName());
                }
            }
        }
        return _connection;
    }

    /**
     * Looks the diagram up under the document's "Main" submodel using this probe's context, and
     * returns null when there is no "Main". The document must be a VmDocumentModel or the cast
     * fails.
     */
    public VmDiagramModel getDiagram() throws WmiNoReadAccessException{
        VmDocumentModel document = (VmDocumentModel)this.getDocument();
        VmSubmodel main = document.getSubmodel("Main");
        if (main != null) {
            return document.getDiagram(main, this.getContext());
        }
        return null;
    }

    /**
     * Gives a name only for PortTap probes, and null for connection cuts.
     */
    public String getPortName() throws WmiNoReadAccessException{
        ProbeAttributeSet probeAttributes = (ProbeAttributeSet) this.getAttributesForRead();
        if (probeAttributes.getType() == ProbeType.PortTap){
            return probeAttributes.getConnectionName();
        }
        return null;
    }

    /**
     * Changes the context on the set returned by getAttributes and stores it back with
     * setAttributes, so the change goes through the model's attribute update. _connection is not
     * cleared; call updateConnection to re-resolve it.
     */
    public void setContext(String vmContext) throws WmiNoReadAccessException, WmiNoWriteAccessException{
        WmiAttributeSet attributes = this.getAttributes();
        ((ProbeAttributeSet)attributes).setContext(vmContext);
        this.setAttributes(attributes);
    }

    @Override
    public void setDataArray(GfxArray dataArray) throws WmiNoWriteAccessException {

        // A mutable array is committed with commitToArray first, so only the committed form is
        // handed to the base class.
        if (dataArray instanceof GfxMutableArray){
            dataArray = ((GfxMutableArray)dataArray).commitToArray();
        }

        super.setDataArray(dataArray);
    }

    public String getContext() throws WmiNoReadAccessException{
        ProbeAttributeSet probeAttributes= (ProbeAttributeSet)this.getAttributesForRead();
        return probeAttributes.getContext();
    }

    /**
     * Forces a fresh lookup. The cache stays null when there is no context or no match.
     */
    public void updateConnection() throws WmiNoReadAccessException {
        _connection = null;
        this.getConnectionModel();  // calls find, which will set _connection
    }

    public WmiModelTag getTag() {
        return VmModelTag.VM_PROBE_TAG;
    }

    /**
     * Makes the base class build ProbeAttributeSet instances, which the casts in this class depend
     * on.
     */
    protected WmiAttributeSet createCompatibleAttributeSet(){
        return new ProbeAttributeSet();
    }

    public String getProbeName() throws WmiNoReadAccessException{
        // Goes through PROBE_NAME_KEY, which yields null for a non-probe attribute set.
        return (String) this.getAttributesForRead().getAttribute(PROBE_NAME_KEY);
    }

    public void setProbeName(String newName) throws WmiNoWriteAccessException{
        this.addAttribute(PROBE_NAME_KEY, newName);
    }

    public void setProbeVariable(String vmProbe) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.addAttribute(PROBE_VARIABLE_KEY, vmProbe);
    }

    public void setProbeInfo(ProbeInfo probeInfo) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.addAttribute(PROBE_INFO_KEY, probeInfo);
    }

    /**
     * Null when no probe info is stored or the attributes are not a ProbeAttributeSet.
     */
    public ProbeInfo getProbeInfo() throws WmiNoReadAccessException{
        ProbeInfo probeInfo = null;
        WmiAttributeSet attributes = this.getAttributesForRead();
        if (attributes instanceof ProbeAttributeSet) {
            probeInfo = ((ProbeAttributeSet) attributes).getProbeInfo();
        }
        return probeInfo;
    }


    public String getProbeVariable() throws WmiNoReadAccessException {
        String vmProbe = null;
        WmiAttributeSet attributes = this.getAttributesForRead();
        if (attributes instanceof ProbeAttributeSet) {
            vmProbe = ((ProbeAttributeSet) attributes).getProbeVariable();
        }
        return vmProbe;
    }

    @Override
    public WmiUndoableEdit createUndoableEdit() {
        // The edit records name changes so undo and redo can rename plot configurations.
        return new VmProbeEdit(this);
    }

    public boolean equals(Object o) {
        // Equal only when the base equality holds, the argument is a probe, and compareTo gives 0.
        // With base equality, "Probe1" equals "probe1", and so does any pair where a name is null.
        boolean result = super.equals(o);
        if (result) {
            if (o instanceof VmProbeModel) {
                result = this.compareTo(o) == 0;
            }
            else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Orders probes by name, ignoring case. The result is 0 if either name is null, if either read
     * lock cannot be taken, or if a read fails. A non-probe argument throws ClassCastException.
     * Each lock that was taken is released, even if only the first lock succeeded.
     */
    public int compareTo(Object o) {
        int result = 0;
        if (!(o instanceof VmProbeModel)) {
            throw new ClassCastException();
        }

        VmProbeModel probeModel = (VmProbeModel) o;
        if (probeModel != null) {
            boolean thisLocked = WmiModelLock.readLock(this, true);
            // The second lock is tried only when the first succeeded, because of the short-circuit
            // and.
            if (thisLocked && WmiModelLock.readLock(probeModel, true)) {
                try {
                    if ((this.getProbeName() != null) && (probeModel.getProbeName() != null)) {
                        // Each name is read again here under both locks; for example "alpha"
                        // against "Beta" gives a negative result.
                        result = this.getProbeName().compareToIgnoreCase(probeModel.getProbeName());
                    }
                }
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    WmiModelLock.readUnlock(this);
                    WmiModelLock.readUnlock(probeModel);
                }
            }
            else if (thisLocked) {
                WmiModelLock.readUnlock(this);
            }
        }

        return result;
    }

    /**
     * Rejects blank names, and throws NullPointerException on null. The trimmed name is then
     * compared, case-sensitively, with every other probe in the document. For example, with
     * another probe named "P1", " P1 " is rejected but "p1" passes. The loop does not stop at the
     * first clash.
     */
    public boolean isValidName(String newProbeName) throws WmiNoReadAccessException {
        boolean valid = !newProbeName.trim().equals("");
        if (valid) {
            VmDocumentModel document = (VmDocumentModel) this.getDocument();
            Iterator probes = document.getProbes();
            while (probes.hasNext()) {
                VmProbeModel probeModel = (VmProbeModel) probes.next();
                if (probeModel != this) {
                    if (newProbeName.trim().equals(probeModel.getProbeName())) {
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Every probe shares the single global show-probes setting.
     */
    public boolean isVisible() throws WmiNoReadAccessException{
        return VmShowProbes.showProbes();
    }

    public void applyTransform(AffineTransform transform) throws WmiNoReadAccessException, WmiNoWriteAccessException{
        VmModelFactory.transformBoundedModel(transform, this);
    }

    /**
     * Returns null after logging if cloning fails. The copy becomes its own pending model and
     * shares the original's connection reference.
     */
    public VmScalableModel createCopy() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmProbeModel probe = null;
        try {
            probe = (VmProbeModel) this.clone();
            probe.pending = probe;
            if (_connection != null){
                probe._connection = _connection;
            }
            // The copy gets the committed form of the original's data array for write, set through
            // setDataArray.
            GfxArray arrayCommit = getDataArrayForWrite();
            GfxArray arrayCopy = arrayCommit.commitToArray();
            probe.setDataArray(arrayCopy);

            // The copy must not keep any of the original's observers
            WmiModelObserver observer = probe.getObserver();
            // Releases one observer at a time until getObserver returns null.
            while (observer != null) {
                probe.releaseObserver(observer);
                observer = probe.getObserver();
            }

        }
        catch (CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }

        return probe;
    }

    @Override
    protected void createPendingModel() throws WmiNoWriteAccessException {
        // After the base pending model is created, both the document and this probe are marked
        // dirty.
        super.createPendingModel();

        WmiMathDocumentModel document = this.getDocument();
        document.markDirty(document);
        document.markDirty(this);
    }

    public static class VmProbeVariableKey extends WmiStringAttributeKey {
        public VmProbeVariableKey() {
            super("probeVariable", "");
        }

        public String getStringValue(WmiAttributeSet set) {
            if (set instanceof ProbeAttributeSet) {
                return ((ProbeAttributeSet)set).getProbeVariable();
            }
            return null;
        }

        public void setStringValue(WmiAttributeSet set, String vmProbe) {
            if (set instanceof ProbeAttributeSet) {
                ((ProbeAttributeSet)set).setProbeVariable(vmProbe);
            }
        }
    }
    public static class VmProbeInfoKey extends WmiUntypedAttributeKey {
        public VmProbeInfoKey() {
            super("probeInfo", null);
        }

        public Object getValue(WmiAttributeSet set) {
            if (set instanceof ProbeAttributeSet) {
                return ((ProbeAttributeSet)set).getProbeInfo();
            }
            return null;
        }

        public void setValue(WmiAttributeSet set, Object probeInfo) {
            if (set instanceof ProbeAttributeSet) {
                ((ProbeAttributeSet)set).setProbeInfo((ProbeInfo)probeInfo);
            }
        }
    }

    public static class VmConnectionNameKey extends WmiStringAttributeKey {
        public VmConnectionNameKey() {
            super("connectionName", "");
        }

        public String getStringValue(WmiAttributeSet set) {
            if (set instanceof ProbeAttributeSet) {
                return ((ProbeAttributeSet)set).getConnectionName();
            }
            return null;
        }

        public void setStringValue(WmiAttributeSet set, String connectionName) {
            if (set instanceof ProbeAttributeSet) {
                ((ProbeAttributeSet)set).setConnectionName(connectionName);
            }
        }
    }

    /**
     * Stored as the enum constant's name. valueOf throws IllegalArgumentException for an unknown
     * name such as "portTap" and NullPointerException for null.
     */
    public static class VmProbeTypeKey extends WmiStringAttributeKey {
        public VmProbeTypeKey() {
            super("type", null);
        }

        public String getStringValue(WmiAttributeSet set) {
            if (set instanceof ProbeAttributeSet) {
                return ((ProbeAttributeSet)set)._type.toString();
            }
            return null;
        }

        public void setStringValue(WmiAttributeSet set, String type) {
            if (set instanceof ProbeAttributeSet) {
                ProbeType ptype = ProbeType.valueOf(type);
                ((ProbeAttributeSet)set).setType(ptype);
            }
        }
    }

    public static class VmProbeNameKey extends WmiStringAttributeKey {
        public VmProbeNameKey() {
            super("probename", "");
        }

        public String getStringValue(WmiAttributeSet set) {
            if (set instanceof ProbeAttributeSet) {
                return ((ProbeAttributeSet)set).getProbeName();
            }
            return null;
        }

        public void setStringValue(WmiAttributeSet set, String name) {
            if (set instanceof ProbeAttributeSet) {
                ((ProbeAttributeSet)set).setProbeName(name);
            }
        }
    }

    public static class VmProbeContextKey extends WmiStringAttributeKey {
        public VmProbeContextKey() {
            super("probecontext", "");
        }

        public String getStringValue(WmiAttributeSet set) {
            if (set instanceof ProbeAttributeSet) {
                return ((ProbeAttributeSet)set).getContext();
            }
            return null;
        }

        public void setStringValue(WmiAttributeSet set, String context) {
            if (set instanceof ProbeAttributeSet) {
                ((ProbeAttributeSet)set).setContext(context);
            }
        }
    }


    /**
     * Defaults to true, and a non-probe attribute set also reports true.
     */
    public static class VmProbeActiveKey extends WmiBooleanAttributeKey {
        public VmProbeActiveKey() {
            super("active", true);
        }

        public boolean getBooleanValue(WmiAttributeSet set) {
            boolean active = true;
            if (set instanceof ProbeAttributeSet) {
                active = ((ProbeAttributeSet)set).isActive();
            }
            return active;
        }

        public void setBooleanValue(WmiAttributeSet set, boolean active) {
            if (set instanceof ProbeAttributeSet) {
                ((ProbeAttributeSet)set).setActive(active);
            }
        }
    }

    /**
     * A new set starts active, typed ConnectionCut, with the probe fill and outline from the
     * connect tool. The remaining fields start null.
     */
    public static class ProbeAttributeSet extends G2DDefaultAttributeSet {

        private String _probeVariable;
        private String _connectionName;
        private String _probeName;
        private String _probeContext;
        private boolean _active = true;

        private ProbeInfo _probeinfo;

        private ProbeType _type = ProbeType.ConnectionCut;

        public ProbeAttributeSet() {
            this.setFill(VmEditConnectTool.PROBE_FILL);
            this.setOutline(VmEditConnectTool.PROBE_OUTLINE);
        }

        /**
         * Static, so every probe set shares them; keys is built once on the first getKeys call.
         */
        private static WmiAttributeKey[] keys = null;
        private static HashMap<String, WmiAttributeKey> keyMap;

        protected void setKeyMap(HashMap<String, WmiAttributeKey> keyMap) {
            ProbeAttributeSet.keyMap = keyMap;
        }

        protected HashMap<String, WmiAttributeKey> getKeyMap() {
            return keyMap;
        }

        public void setProbeVariable(String vmProbe) {
            _probeVariable = vmProbe;
        }

        public String getProbeVariable() {
            return _probeVariable;
        }

        public void setProbeInfo(ProbeInfo probeInfo) {
            _probeinfo = probeInfo;
        }

        public ProbeInfo getProbeInfo() {
            return _probeinfo;
        }

        public void setConnectionName(String connectionName) {
            _connectionName = connectionName;
        }

        public String getConnectionName() {
            return _connectionName;
        }

        public void setType(ProbeType type) {
            _type = type;
        }

        public ProbeType getType() {
            return _type;
        }

        public void setContext(String vmContext) {
            _probeContext = vmContext;
        }

        public String getContext() {
            return _probeContext;
        }

        public boolean isActive() {
            return _active;
        }

        public void setActive(boolean active) {
            _active = active;
        }

        /**
         * Copies the probe fields from a probe source, giving the probe info its own copy through
         * ProbeInfo.copy, then lets the base class merge the graphic attributes.
         */
        public void addAttributes(WmiAttributeSet source) {
            if (source instanceof ProbeAttributeSet) {

                ProbeAttributeSet probeAttrs = (ProbeAttributeSet)source;
                this.setProbeVariable(probeAttrs.getProbeVariable());
                this.setConnectionName(((ProbeAttributeSet)source).getConnectionName());

                ProbeInfo probeInfo = ((ProbeAttributeSet) source).getProbeInfo();
                if (probeInfo != null) {
                    probeInfo = probeInfo.copy();
                }
                this.setProbeInfo(probeInfo);

                this.setType(((ProbeAttributeSet)source).getType());

                this.setContext(((ProbeAttributeSet)source).getContext());

                this.setActive(((ProbeAttributeSet)source).isActive());

            }
            super.addAttributes(source);
        }

        public WmiAttributeKey[] getKeys() {
            if (keys == null) {
                // KEYS is appended after the inherited keys.
                keys = createExtendedKeySet(super.getKeys(), KEYS);
            }
            return keys;
        }

        public WmiAttributeSet copyAttributes() {
            // The base copy must already be a ProbeAttributeSet for this cast. Probe info is
            // copied through ProbeInfo.copy only when present.
            ProbeAttributeSet copy = (ProbeAttributeSet) super.copyAttributes();
            copy.setConnectionName(this._connectionName);
            copy.setProbeVariable(this._probeVariable);
            copy.setType(this._type);
            copy.setContext(this._probeContext);
            copy.setActive(this._active);
            if (this._probeinfo != null){
                copy.setProbeInfo(this._probeinfo.copy());
            }
            return copy;
        }

        public void setProbeName(String name) {
            this._probeName = name;
        }

        public String getProbeName() {
            return this._probeName;
        }
    }

    /**
     * Icon whose visibility follows the global show-probes setting, like the probe itself.
     */
    public static class ProbeIconModel extends VmIconModel {
        public ProbeIconModel(WmiMathDocumentModel document) {
            super(document);
        }

        public boolean isVisible() {
            return VmShowProbes.showProbes();
        }
    }

    /**
     * Records the probe name and each probed component's display name before and after an
     * attribute update. Redo renames plot configurations from old to new names and undo renames
     * them back. Both then clear the connection cache and recompute bounds.
     */
    protected static class VmProbeEdit extends G2DAbstractModel.G2DModelEdit {

        /**
         * The edited probe; updateCache resets its connection and bounds.
         */
        private VmProbeModel _probe = null;
        private String oldProbeName, newProbeName;
        private Map<ProbeComponent, String> oldComponentNames, newComponentNames;

        protected VmProbeEdit(VmProbeModel model) {
            super(model);
            _probe = model;
        }

        /**
         * Needs setPreupdateProperties and setPostupdateProperties to have run, or the name maps
         * are null. A probe renamed "p1" to "p2" calls updatePlotConfig("p1", "p2"). Components
         * are paired by equals, and a component found in only one map is skipped.
         */
        public void redo() throws WmiNoUpdateAccessException {
            super.redo();
            updatePlotConfig(oldProbeName, newProbeName);

            Set oldKeys = oldComponentNames.keySet();
            Set newKeys = newComponentNames.keySet();
            for (ProbeComponent component : (Set<ProbeComponent>)oldKeys){
                for (ProbeComponent newComponent : (Set<ProbeComponent>)newKeys){
                    if (newComponent.equals(component)){
                        String newName = newComponentNames.get(newComponent);
                        updatePlotConfig(oldComponentNames.get(component), newName);
                        break;
                    }
                }
            }
            updateCache();
        }

        public void undo() throws WmiNoUpdateAccessException {
            super.undo();
            // Same pairing as redo, with each rename reversed.
            updatePlotConfig(newProbeName, oldProbeName);

            Set oldKeys = oldComponentNames.keySet();
            Set newKeys = newComponentNames.keySet();

            for (ProbeComponent component : (Set<ProbeComponent>)oldKeys){
                for (ProbeComponent newComponent : (Set<ProbeComponent>)newKeys){
                    if (newComponent.equals(component)){
                        updatePlotConfig(newComponentNames.get(newComponent), oldComponentNames.get(component));
                        break;
                    }
                }
            }

            updateCache();
        }

        /**
         * Does nothing for a null name, an unchanged name, or when there is no dock panel or plot
         * inspector.
         */
        private void updatePlotConfig(String from, String to){

            if (from == null || to == null || from.equals(to)){
                return;
            }

            VmDockPanel mainPanel = VisualModelerFrameWindow.getDockPanel();
            if (mainPanel == null) {
                return;
            }

            VmPlotInspector plotInspector = mainPanel.getPlotInspector();
            if (plotInspector != null){
                plotInspector.updatePlotConfigs(from, to);
            }
        }

        private void updateCache() {
            // The undone or redone attributes may name another connection, so the cache is cleared
            // and the next getConnectionModel searches again.
            _probe._connection = null;
            try {
                // Bounds are recomputed from the current data array; a read failure is logged and
                // the old bounds stay.
                _probe.updateBounds(_probe.getDataArrayForRead());
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }

        protected void setPostupdateProperties(WmiCompositeModel model, WmiAttributeSet set) {
            // Each call rebuilds the map. A non-probe set leaves it empty and keeps newProbeName
            // unchanged.
            this.newComponentNames = new HashMap<ProbeComponent, String>();
            if (set instanceof ProbeAttributeSet) {
                this.newProbeName = ((ProbeAttributeSet) set).getProbeName();
                ProbeInfo probeInfo = ((ProbeAttributeSet)set)._probeinfo;
                if (probeInfo != null) {
                    for (ProbeComponent pc : probeInfo.getProbedComponents()) {
                        this.newComponentNames.put(pc, pc.getDisplayName());
                    }
                }
            }
            super.setPostupdateProperties(model, set);
        }

        protected void setPreupdateProperties(WmiCompositeModel model, WmiAttributeSet set) {
            // Captured before the update, as the "from" side of redo and the "to" side of undo.
            this.oldComponentNames = new HashMap<ProbeComponent, String>();

            if (set instanceof ProbeAttributeSet) {
                this.oldProbeName = ((ProbeAttributeSet) set).getProbeName();
                ProbeInfo probeInfo = ((ProbeAttributeSet)set)._probeinfo;
                if (probeInfo != null) {
                    for (ProbeComponent pc : probeInfo.getProbedComponents()) {
                        this.oldComponentNames.put(pc, pc.getDisplayName());
                    }
                }
            }
            super.setPreupdateProperties(model, set);
        }
    }

}
