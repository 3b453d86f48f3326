package com.tallezo.visualmodeling.model;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Diagram canvas of a submodel; its children are icons, connections and other canvas models,
 * looked up by name rather than by index.
 */
public class VmDiagramModel extends VmCanvasModel
{
    /**
     * Shared instance returned by getDefaultSize, so callers must not modify it.
     */
    private static final Rectangle2D DEFAULT_DIAGRAM_BOUNDS = new Rectangle2D.Float(0, 0, 500, 500);

    public VmDiagramModel(WmiMathDocumentModel document)
    {
        super(document);
    }

    public WmiModelTag getTag()
    {
        return VmModelTag.VM_DIAGRAM_TAG;
    }

    public Rectangle2D getDefaultSize()
    {
        return DEFAULT_DIAGRAM_BOUNDS;
    }

    /**
     * Get the model for the icon with the given name. This is a read operation
     * for the caller.
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException
     */
    public VmIconModel getIcon(String iconName) throws WmiNoReadAccessException
    {
        // chop off the beginning of the name if it begins with "Modelica."
        int idx = iconName.lastIndexOf("."); //$NON-NLS-1$
        // Only the part after the last dot is compared, so "Modelica.Foo.Bar" and "Bar" name the
        // same icon; a name whose only dot is at index 0 is left whole.
        if (idx > 0)
            iconName = iconName.substring(idx + 1);

        VmIconModel iconModel = null;

        // search for the icon
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            WmiModel child = this.getChild(i);
            if (child instanceof VmIconModel)
            {
                VmIconModel curIconModel = (VmIconModel)child;
                String componentName = curIconModel.getComponentName();
                // Component names are cut the same way, so two icons with equal last segments are
                // not told apart and the first child in order wins.
                idx = componentName.lastIndexOf("."); //$NON-NLS-1$
                if (idx > 0)
                    componentName = componentName.substring(idx + 1);
                
                if (iconName.equals(componentName))
                {
                    iconModel = curIconModel;
                    break;
                }
            }
        }

        // Null when no icon matches.
        return iconModel;
    }

    @Override
    protected VmCanvasModel getImportCanvas(VmSubmodel submodel)
    {
        return submodel.getDiagramCanvas();
    }
    
    /**
     * Returns true if inserting a submodel into this model will not
     * cause a cycle in the model hierarchy.
     * 
     * @param submodelName The name of the submodel  
     * @throws WmiNoReadAccessException
     */
    public boolean enableComponentInsert(String submodelName) throws WmiNoReadAccessException
    {
        boolean enable = true;
        
        // Assumes the document is a VmDocumentModel; any other document gives a
        // ClassCastException.
        VmDocumentModel document = (VmDocumentModel)this.getDocument();
        VmSubmodel submodel = document.getSubmodel(submodelName);
        // An unknown submodel name never blocks insertion.
        if (submodel != null)
        {
            VmDiagramModel canvas = submodel.getDiagramCanvas();
            WmiCompositeModel parent = this.getParent();
            String parentName = null;
            if (parent instanceof VmSubmodel)
            {
                parentName = ((VmSubmodel)parent).getModelName();
            }
            
            // don't allow submodels to insert themselves
            if (parentName == null || parentName.equals(submodelName) || canvas.references(parentName))
            {
                enable = false;
            }
        }
        
        return enable;
    }
    
    /**
     * Recursively look through the
     * diagram's components and returns
     * true if this diagram refers to the named diagram
     * 
     * @param diagramName The diagram name
     * @return True if the diagram is referenced
     * @throws WmiNoReadAccessException
     */
    public boolean references(String diagramName) throws WmiNoReadAccessException
    {
        // Depth-first over icons that carry a model name; stops at the first direct or nested hit.
        boolean references = false;
        
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            WmiModel model = this.getChild(i);
            if (model instanceof VmIconModel)
            {
                VmIconModel iconModel = (VmIconModel)model;
                String submodelName = iconModel.getModelName();
                if (submodelName != null)
                {
                    if (submodelName.equals(diagramName))
                    {
                        references = true;
                        break;
                    }
                    else
                    {
                        // recurse to account for all possible component placements
                        VmDocumentModel document = (VmDocumentModel)this.getDocument();
                        VmSubmodel submodel = (document != null) ? document.getSubmodel(submodelName) : null;
                    
                        if (submodel != null)
                        {
                            // Recursion has no visited set, so it ends only if the submodel
                            // hierarchy itself has no cycle, which enableComponentInsert is there
                            // to preserve.
                            references = submodel.getDiagramCanvas().references(diagramName);
                            if (references)
                                break;
                        }
                    }
                }
            }
        }
        
        return references;
    }

    /**
     * Used during validation; returns false if any of the connection
     * endpoints in this diagram are invalid.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public boolean testConnections()
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean allValid = true;

        int count = this.getChildCount();
        // Every connection is validated even after one fails, so each one gets its own
        // validateEndpoints call.
        for (int i = 0; i < count; i++)
        {
            WmiModel model = this.getChild(i);
            if (model instanceof VmConnectionModel)
            {
                if (!((VmConnectionModel)model).validateEndpoints())
                    allValid = false;
            }
        }
        
        return allValid;
    }

    /**
     * Creates a name for a component. The name is based on the
     * specified type name and will be modified, if necessary, to ensure
     * uniqueness within this scope.
     * @param typeName The base type name.
     * @param forceNumericSuffix If <code>true</code>, a number will always
     * be appended to the name.
     * @return The name to use for the component.
     * @throws WmiNoReadAccessException 
     */
    public String createComponentName(String typeName, boolean forceNumericSuffix) throws WmiNoReadAccessException
    {
        String componentName = null;
        
        // get all the reserved names within this model
        Set names = this.getReservedNames();

        // try the simple type name first, to see if it is unique
        if (forceNumericSuffix || names.contains(typeName))
        {
            int suffix = 1;
            // Suffixes are tried from 1 upward until an unused one is found, e.g. with "R" and
            // "R1" taken the result is "R2". The loop ends because the reserved set is finite.
            while (componentName == null)
            {
                String name = typeName + suffix;
                if (!names.contains(name))
                    componentName = name;
                
                suffix++;
            }
        }
        else
        {
            componentName = typeName;
        }

        return componentName;
    }
    
    /**
     * Get the reserved names within this diagram. This includes the names
     * of all components, parameters, constants and states.
     * @throws WmiNoReadAccessException 
     */
    public Set<String> getReservedNames() throws WmiNoReadAccessException
    {
        // Parameters, constants, states and component names share one namespace, so a component
        // cannot take a parameter's name.
        Set names = new HashSet();
        
        // get the read access to the attribute set of this
        // model's parent, which is the VmSubmodel.
        WmiModel submodel = (WmiModel)this.getParent();
        WmiAttributeSet set = submodel.getAttributesForRead();
        
        if (set instanceof VmSubmodel.VmSubmodelAttributeSet)
        {
            VmSubmodel.VmSubmodelAttributeSet attrSet = (VmSubmodel.VmSubmodelAttributeSet)set;
            this.reserveNames(names, attrSet.getParameters());
            this.reserveNames(names, attrSet.getConstants());
            this.reserveNames(names, attrSet.getState());
        }
        
        // reserve all existing component names
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            WmiModel model = this.getChild(i);
            if (model instanceof VmIconModel)
            {
                VmIconModel iconModel = (VmIconModel)model;
                names.add(iconModel.getComponentName());
            }
        }
        
        return names;
    }
    
    /**
     * Add names of property list to the supplied set.
     * @param set The set of reserved names.
     * @param list The properties.
     */
    private void reserveNames(Set<String> set, List<? extends VmSubmodel.VmModelProperty> list)
    {
        // A null property list adds nothing.
        if (list != null)
        {
            for (VmSubmodel.VmModelProperty property : list)
            {
                set.add(property.getName());
            }
        }
    }
    
    /**
     * Makes sure this connection has a name that is unique within the
     * scope of this canvas. If the connection does not have a unique 
     * name it will get assigned, the specified name plus an index (name1, name2, etc)
     * @param connection The connection to rename
     * @param conx_pfx The base name for the connection
     * @param nameSet A set of names to avoid
     * @return The assigned connection name
     * @throws WmiNoReadAccessException 
     */
    public String assignConnectionName(VmConnectionModel connection, String conx_pfx, Set<String> nameSet) throws WmiNoReadAccessException
    {
        int idx = 1;
        // Numbering always starts at 1, so the bare prefix is never used, e.g. "connection1",
        // "connection2".
        String connectionName = conx_pfx + Integer.toString(idx);
            
        // A candidate must be free both in this canvas and in nameSet. nameSet holds names handed
        // out earlier in the same batch that are not yet children.
        while ((nameSet != null && nameSet.contains(connectionName)) || this.findConnection(connectionName) != null)
        {
            idx++;
            connectionName = conx_pfx + Integer.toString(idx);
        }
            
        connection.setConnectionName(connectionName);
        // Recording the name lets later calls in the same batch skip it; with a null set, names
        // chosen before insertion could repeat.
        if (nameSet != null)
            nameSet.add(connectionName); // keeps name unique within our set
        
        return connectionName;
    }
    public String assignConnectionName(VmConnectionModel connection, Set<String> nameSet) throws WmiNoReadAccessException
    {
        return assignConnectionName(connection, "connection", nameSet);
    }
    
    /**
     * Update the models of this composite model to be of a specific length.
     * We override this so that we can make sure connections have connection names
     * @param children An array of models
     * @param start Where to begin the replacement
     * @param count Number of items to replace
     * @throws WmiNoWriteAccessException 
     * @throws WmiModelIndexOutOfBoundsException 
     */
    public void replaceChildren(WmiModel[] children, int start, int count) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // Connections are renamed before they are handed to the superclass, so names are already
        // unique when they become children.
        if (children != null)
        {
            // Keep track of duplicate connection names as we add
            HashSet conxNames = new HashSet();

            // Check for and rename any connections that have null or duplicate names
            for (WmiModel child: children)
            {
                if (child instanceof VmConnectionModel)
                {
                    VmConnectionModel conx = (VmConnectionModel)child;
                    String connectionName = conx.getConnectionName();
    
                    try
                    {
                        // Only a null name or a clash with an existing child triggers renaming.
                        // Two incoming connections with the same new name are not checked against
                        // each other, only against names assigned here.
                        if (connectionName == null || this.findConnection(connectionName) != null)
                            this.assignConnectionName(conx, conxNames);
                    }
                    catch (WmiNoReadAccessException rae)
                    {
                        // A read failure leaves that connection's name unchanged and insertion
                        // goes on.
                        WmiErrorLog.log(rae);
                    }
                }
            }
        }
        
        super.replaceChildren(children, start, count);
    }
    
    /**
     * Finds a component model based on the component name
     * 
     * @param componentName
     * @return The icon model representing the component
     */
    public VmIconModel findComponent(String componentName) throws WmiNoReadAccessException
    {
        VmIconModel model = null;

        // remove any array access
        int idx = componentName.lastIndexOf("["); //$NON-NLS-1$
        // Strips a trailing subscript, e.g. "r1[2]" becomes "r1". A "[" at index 0 is kept.
        if (idx > 0)
            componentName = componentName.substring(0, idx);
        
        // if we see a ".", it might be a connection to a sub-component
        idx = componentName.lastIndexOf("."); //$NON-NLS-1$

        // A dotted path such as "a.b.c" resolves "a.b" first, then looks up "c" inside the diagram
        // of that component's submodel.
        if (idx > 0)
        {
            String parentName = componentName.substring(0,idx);
            
            // get parent diagram
            model = findComponent(parentName);
            if (model != null)
            {
                String subName = componentName.substring(idx + 1);
                String diagramName = model.getModelName();
                
                VmSubmodel submodel = ((VmDocumentModel)this.getDocument()).getSubmodel(diagramName);
                if (submodel != null)
                {
                    VmDiagramModel diagram = submodel.getDiagramCanvas();
                    // Assumes the nested lookup returns an icon model.
                    model = diagram.findComponent(subName);
                }
                else
                {
                    model = null;
                }
            }
        }
        
        // If the path lookup fails, the whole name is matched here against this canvas's own
        // icons.
        if (model == null)
        {
            String nameEndsWith = "." + componentName; //$NON-NLS-1$
            String nameEquals = componentName;

            // search for a match
            int count = this.getChildCount();
            for (int i = 0; i < count; i++)
            {
                WmiModel child = this.getChild(i);
                if (child instanceof VmIconModel)
                {
                    VmIconModel iconModel = (VmIconModel)child;
                    String curComponentName = iconModel.getComponentName();
                    
                    if (curComponentName != null)
                    {
                        // Matches an exact name or a suffix after a dot, so "b" finds a component
                        // named "x.b". The first child in order wins.
                        if (curComponentName.equals(nameEquals) || curComponentName.endsWith(nameEndsWith))
                        {
                            model = iconModel;
                            break;
                        }
                    }
                }
            }
        }

        return model;
    }

    /**
     * Finds the connection connection model with the specified name
     */
    public VmConnectionModel findConnection(String connectionName) throws WmiNoReadAccessException
    {
        VmConnectionModel connectionModel = null;
        
        // A subscripted name such as "c1[3]" is looked up as "c1".
        int idx = connectionName.lastIndexOf("["); //$NON-NLS-1$
        if (idx > 0)
            connectionName = connectionName.substring(0, idx);
        
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            WmiModel child = this.getChild(i);
            if (child instanceof VmConnectionModel)
            {
                VmConnectionModel curConnectionModel = (VmConnectionModel)child;
                String curConnectionName = curConnectionModel.getConnectionName();
    
                if (curConnectionName != null && curConnectionName.equals(connectionName))
                {
                    connectionModel = curConnectionModel;
                    break;
                }
            }
        }
        
        return connectionModel;
    }
    
    /**
     * Find all components associated with input connections to the specified component pin
     * 
     * @param componentName
     * @return List of connected components
     */
    public List<VmIconModel> findInputs(String componentName) throws WmiNoReadAccessException
    {
        List inputs = new ArrayList();
        
        int idx = componentName.lastIndexOf("["); //$NON-NLS-1$
        if (idx > 0)
            componentName = componentName.substring(0, idx);
        
        // search for a match
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            WmiModel child = this.getChild(i);
            if (child instanceof VmConnectionModel)
            {
                VmConnectionModel connection = (VmConnectionModel)child;
                // Assumes every connection has a non-null end pin name. The null check that
                // follows comes after indexOf and would not stop a NullPointerException.
                String endPinName = connection.getEndPinName();
                
                // Only the component part of the pin is kept, e.g. "r1.p" becomes "r1". This uses
                // the first dot, unlike findComponent.
                idx = endPinName.indexOf("."); //$NON-NLS-1$
                if (idx > -1)
                    endPinName = endPinName.substring(0,idx);
                
                if (endPinName != null && endPinName.equals(componentName))
                {
                    String startPinName = connection.getStartPinName();
                    
                    idx = startPinName.indexOf("."); //$NON-NLS-1$
                    if (idx > -1)
                        startPinName = startPinName.substring(0,idx);
                    
                    // May add null when the start component cannot be found.
                    inputs.add(this.findComponent(startPinName));
                }
            }
        }
        
        return inputs;
    }

    /**
     * Find all connections associated with the specified component pin
     * 
     * @param componentName
     * @return List of connected components
     */
    public List<VmConnectionModel> findInputConnections(VmDiagramModel diagram, String componentName) throws WmiNoReadAccessException
    {
        return findConnections(diagram, componentName, true);
    }

    /**
     * Find all connections associated with the specified component pin
     * 
     * @param componentName
     * @return List of connected components
     */
    public List<VmConnectionModel> findOutputConnections(VmDiagramModel diagram, String componentName) throws WmiNoReadAccessException
    {
        return findConnections(diagram, componentName, false);
    }

    /**
     * Find all connections associated with the specified component pin
     * 
     * @param componentName
     * @param forInputs If true, look for end pin matches
     *                  If false, look for start pin matches
     * 
     * @return List of connected components
     */
    private List<VmConnectionModel> findConnections(VmDiagramModel diagram, String componentName, boolean forInputs) throws WmiNoReadAccessException
    {
        List<VmConnectionModel> connections = new ArrayList();
        
        // remove array syntax
        int idx = componentName.lastIndexOf("["); //$NON-NLS-1$
        if (idx > 0)
            componentName = componentName.substring(0, idx);
        
        // search for a match
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            WmiModel child = this.getChild(i);
            if (child instanceof VmConnectionModel)
            {
                VmConnectionModel connection = (VmConnectionModel)child;
                
                if (forInputs)
                {
                    String endPinName = connection.getEndPinName();
                    
                    // As in findInputs, the pin name is cut at the first dot and must not be null.
                    idx = endPinName.indexOf("."); //$NON-NLS-1$
                    if (idx > -1)
                        endPinName = endPinName.substring(0,idx);
                    
                    // A connection counts only when its endpoint still resolves to a component and
                    // its name equals the requested one.
                    VmIconModel componentModel = this.findComponent(endPinName);
                    if (componentModel != null && endPinName.equals(componentName))
                        connections.add(connection);
                }
                else
                {
                    String startPinName = connection.getStartPinName();
                    
                    idx = startPinName.indexOf("."); //$NON-NLS-1$
                    if (idx > -1)
                        startPinName = startPinName.substring(0,idx);
                    
                    if (this.findComponent(startPinName) != null && startPinName.equals(componentName))
                        connections.add(connection);
                }
            }
        }
        
        return connections;
    }
    
    /**
     * Find all components associated with output connections to the specified component pin
     * 
     * @param componentName
     * @return List of connected components
     */
    public List<VmIconModel> findOutputs(String componentName) throws WmiNoReadAccessException
    {
        List outputs = new ArrayList();
        
        // remove array syntax
        int idx = componentName.lastIndexOf("["); //$NON-NLS-1$
        if (idx > 0)
            componentName = componentName.substring(0, idx);
        
        // search for a match
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            WmiModel child = this.getChild(i);
            if (child instanceof VmConnectionModel)
            {
                VmConnectionModel connection = (VmConnectionModel)child;
                String startPinName = connection.getStartPinName();
                
                // Assumes a non-null start pin name, for the same reason as in findInputs.
                idx = startPinName.indexOf("."); //$NON-NLS-1$
                if (idx > -1)
                    startPinName = startPinName.substring(0,idx);
                
                if (startPinName != null && startPinName.equals(componentName))
                {
                    String endPinName = connection.getEndPinName();
                    
                    idx = endPinName.indexOf("."); //$NON-NLS-1$
                    if (idx > -1)
                        endPinName = endPinName.substring(0,idx);
                    
                    // May add null for an end component that cannot be found.
                    outputs.add(this.findComponent(endPinName));
                }
            }
        }
        
        return outputs;
    }
    
    /**
     * Overrides equals without overriding hashCode.
     */
    public boolean equals(Object other)
    {
        if (other instanceof VmDiagramModel)
        {
            VmDiagramModel otherDiagram = (VmDiagramModel)other;
            WmiMathDocumentModel document = this.getDocument();
            WmiModelLock.readLock(document, true);

            try
            {
                int childCount = this.getChildCount();
                int otherChildCount = otherDiagram.getChildCount();
                int idx = 0;
    
                // account for the canvas bounds model, which is present for diagrams only
                if ((childCount > 0) && (otherChildCount > 0))
                {
                    WmiModel child = otherDiagram.getChild(0);
                    if (!(child instanceof VmCanvasBoundsModel))
                        idx = 1;
                }
    
                // Counts must differ by exactly the skipped child.
                if (childCount == otherChildCount + idx)
                {
                    for (int i = idx; i < childCount; i++)
                    {
                        WmiModel child = this.getChild(i);
                        if (child.equals(otherDiagram.getChild(i - idx)))
                            continue;
                        else
                            return false;
                    }
    
                    return true;
                }

                return false;
            }
            catch (WmiNoReadAccessException e)
            {
                // After a logged read failure the method falls through to the final return and
                // reports the diagrams as equal.
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.readUnlock(document);
            }
        }
    
        // Reached after a read failure, which reports equal; any other object is never equal.
        return other instanceof VmDiagramModel;
    }
   
    /**
     * Removes orphaned connections and reports added or removed elements
     * before updating this model.
     * @throws WmiNoUpdateAccessException
     */
    public void update(String context) throws WmiNoUpdateAccessException
    {
        // remove all broken connections, which do not have any endpoint bindings
        try
        {
            // Orphans are removed before pending is compared, so connections without endpoints are
            // never reported to plugins as kept elements.
            this.removeOrphanedConnections();
        }
        catch (WmiNoReadAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e)
        {
            WmiErrorLog.log(e);
        }
        
        // pending holds the new state during an update; nothing is compared when it is this model
        // itself.
        if ((this.pending != this) && (this.pending instanceof VmDiagramModel))
        {
            VmDiagramModel pendingDiagram = (VmDiagramModel) this.pending;

            if (MapleSimPluginFactory.getPluginCount() > 0)
            {
                // Same children array means no structural change to report.
                if (this.children != pendingDiagram.children)
                {
                    try
                    {
                        VmPluginTools.reportAddRemoveElements(this.children, pendingDiagram.children);
                    }
                    catch (WmiNoReadAccessException e)
                    {
                        WmiErrorLog.log(e);
                    }
                }
            }
            
            // Initiate diagnostics testing for models being updated and that lost elements        
            if(pendingDiagram.length < this.length)
            {
                WmiMathDocumentModel doc = this.getDocument();
                if(doc instanceof VmDocumentModel)
                {
                    VmDocumentModel vmDoc = (VmDocumentModel) doc;
                    try
                    {
                        VmDiagnosticsTest.runDiagnostics(vmDoc);
                    }
                    catch (WmiNoReadAccessException e)
                    {
                        WmiErrorLog.log(e);
                    }
                }
            }
        }
        
        // The superclass update runs last, after the old and new children have been compared.
        super.update(context);
    }
    
    /**
     * Removes connections that have neither a start nor an end pin, along with
     * any probes attached to them.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void removeOrphanedConnections()
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Iterates backwards so that removeChild(i) does not shift the indices still to be
        // visited.
        for (int i = this.getChildCount() - 1; i >= 0; i--)
        {
            WmiModel model = this.getChild(i);
            if (model instanceof VmConnectionModel)
            {
                VmConnectionModel connection = (VmConnectionModel)model;
                String startKey = connection.getStartPinName();
                String endKey = connection.getEndPinName();
                if ((startKey == null) && (endKey == null))
                {
                    try
                    {
                        this.removeChild(i);

                        // Matching probes are collected first and removed afterwards, so the
                        // document's probe iterator is not changed while it is being walked.
                        List probesToBeDeleted = null;
                        VmDocumentModel doc = (VmDocumentModel) this.getDocument();
                        Iterator probes = doc.getProbes();
                        while (probes.hasNext())
                        {
                            VmProbeModel probe = (VmProbeModel) probes.next();
                            if (connection == probe.getConnectionModel())
                            {
                                if (probesToBeDeleted == null)
                                {
                                    probesToBeDeleted = new ArrayList();
                                }
                                
                                probesToBeDeleted.add(probe);
                            }
                        }

                        if (probesToBeDeleted != null)
                        {
                            // Removal runs in reverse order of collection.
                            for (int probeIdx = probesToBeDeleted.size() - 1; probeIdx >= 0; probeIdx--)
                            {
                                VmProbeModel probe = (VmProbeModel) probesToBeDeleted.get(probeIdx);
                                doc.removeProbe(probe.getContext(), probe);
                            }
                        }
                    }
                    catch (WmiModelIndexOutOfBoundsException e)
                    {
                        WmiErrorLog.log(e);
                    }
                }
            }
        }
    }
    

    /**
     * Create an undoable edit for this model.
     */
    public WmiUndoableEdit createUndoableEdit()
    {
        return new WmiDiagramUndoableEdit(this);
    }

    /**
     * Computes a simple hash code for this model based on the structure
     * of the canvas contents. This is represented as a bitwise XOR of the
     * contained icons' hash codes so that they have no order dependence.
     */
    public int structuralHashCode()
    {
        // Icons in any order give the same result, e.g. icons with hashes 5 and 3 give 5^3=6
        // either way. Two equal icon hashes cancel out to 0, and non-icon children do not count.
        int hashCode = 0;

        WmiModelLock.readLock(this, true);
        try
        {
            int count = this.getChildCount();
            for (int i = 0; i < count; i++)
            {
                WmiModel model = this.getChild(i);
                if (model instanceof VmIconModel)
                {
                    int iconHashCode = ((VmIconModel)model).structuralHashCode();
                    hashCode ^= iconHashCode;
                }
            }
        }
        catch (WmiNoReadAccessException e)
        {
            // On a read failure the partial XOR computed so far is returned.
            WmiErrorLog.log(e);
        }
        finally
        {
            WmiModelLock.readUnlock(this);
        }
        
        return hashCode;
    }

    /**
     * Compares the contents of one canvas with this one to determine whether
     * or not they have the same number and types of models. Unlike equals(),
     * this does not compare the details of the models.
     * @param other
     * @throws WmiNoReadAccessException
     */
    public boolean structurallyEquivalent(VmDiagramModel other)
        throws WmiNoReadAccessException
    {
        boolean same = true;

        int count = this.getChildCount();
        // Children are compared position by position, so the same icons in a different order are
        // not equivalent.
        if (count == other.getChildCount())
        {
            for (int i = 0; i < count; i++)
            {
                WmiModel m1 = this.getChild(i);
                WmiModel m2 = other.getChild(i);

                // Icons that differ only in detail still count as equivalent if
                // VmIconModel.structurallyEquivalent says so; any other mismatch fails.
                if (!m1.equals(m2))
                {
                    if ((m1 instanceof VmIconModel) && (m2 instanceof VmIconModel))
                    {
                        VmIconModel i1 = (VmIconModel)m1;
                        VmIconModel i2 = (VmIconModel)m2;
                        same = i1.structurallyEquivalent(i2);
                    }
                    else
                    {
                        same = false;
                    }
                }
                
                if (!same)
                {
                    // icons don't match
                    break;
                }
            }
        }
        else
        {
            // models have different number of model children
            same = false;
        }
        
        return same;
    }
    

    /**
     * Wraps undo and redo so that, when plugins are loaded, the children added or removed by the
     * edit are reported to them.
     */
    private class WmiDiagramUndoableEdit extends VmAbstractBoundedCompositeModel.UndoableBoundsEdit
    {
        private WmiDiagramUndoableEdit(VmDiagramModel diagram)
        {
            super(diagram);
        }

        public void redo() throws WmiNoUpdateAccessException
        {
            boolean pluginsUsed = MapleSimPluginFactory.getPluginCount() > 0;
            WmiModel[] oldChildren = null;

            if (pluginsUsed)
            {
                // The current children are copied before super.redo() replaces or modifies the
                // array. The array stays all null when there are no children.
                oldChildren = new WmiModel[VmDiagramModel.this.length];
                if (VmDiagramModel.this.children != null)
                {
                    System.arraycopy(VmDiagramModel.this.children, 0, oldChildren, 0, VmDiagramModel.this.length);
                }
            }

            super.redo();

            if (pluginsUsed)
            {
                try
                {
                    VmPluginTools.reportAddRemoveElements(oldChildren, VmDiagramModel.this.children);
                }
                catch (WmiNoReadAccessException e)
                {
                    WmiErrorLog.log(e);
                }
            }
        }

        public void undo() throws WmiNoUpdateAccessException
        {
            boolean pluginsUsed = MapleSimPluginFactory.getPluginCount() > 0;
            WmiModel[] oldChildren = null;

            if (pluginsUsed)
            {
                // Same snapshot as redo, taken before super.undo().
                oldChildren = new WmiModel[VmDiagramModel.this.length];
                if (VmDiagramModel.this.children != null)
                {
                    System.arraycopy(VmDiagramModel.this.children, 0, oldChildren, 0, VmDiagramModel.this.length);
                }
            }

            super.undo();

            if (pluginsUsed)
            {
                try
                {
                    VmPluginTools.reportAddRemoveElements(oldChildren, VmDiagramModel.this.children);
                }
                catch (WmiNoReadAccessException e)
                {
                    WmiErrorLog.log(e);
                }
            }
        }
    }
}
