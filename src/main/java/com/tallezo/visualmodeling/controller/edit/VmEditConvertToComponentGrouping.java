package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.controller.VmTransferFactory;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.io.IOException;

/**
 * Command to create clones of any top level Component Groupings, and their child groupings.
 * 
 * Used when a Component Grouping (or a Sub-Grouping) is converted to "not shared".
 */
public class VmEditConvertToComponentGrouping extends VmEditConvertCommand
{

	private static final long serialVersionUID = 4907126488315009765L;

	private static final boolean ENABLE_DEBUG_REPORTS = false;
	
	public VmEditConvertToComponentGrouping()
	{
		super("Edit.ConvertGrouping");
	}

	
	/**
	 * For shared submodels: the command is offered only for shared groupings, and doCommand
	 * leaves the result not shared.
	 */
	protected boolean sharedState()
	{
		return true;
	}
	
	
	/**
	 * Recursively clone/modify any child submodels
	 * of the passed in submodel (that are not themselves shared components
	 * or library elements).
	 * <p>
	 * The passed in model is itself NOT cloned. It is assumed to have already been cloned.
	 *
	 * <p>
	 * This method recurses, so if we have:
	 * <pre>
	 *  Root 
	 *   Main
	 *    Grouping A
	 *     Grouping B
	 *      Grouping C
	 * </pre>
	 * and we are acting on <code>Grouping A</code>, we clone <code>B</code>,
	 * then recurse to <code>B' </code> and clone <code>C</code>.
	 * 
	 *  
	 * @param submodel The VmSubmodel to search for child submodels
	 * 
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	protected void cloneChildGroupings(VmSubmodel submodel)
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Goes through the icons of the given submodel's diagram. Each child that is neither
		// shared nor a library element gets a clone, and the icon is pointed at that clone. The
		// clone is then processed the same way.
		VmDiagramModel diagramModel = submodel.getDiagramCanvas();
		VmDocumentModel documentModel = (VmDocumentModel)diagramModel.getDocument();
		int count = diagramModel.getChildCount();
		for (int i = 0; i < count; i++) {
			WmiModel child = diagramModel.getChild(i);
			if (child instanceof VmIconModel) {
				VmIconModel iconModel = (VmIconModel)child;
				// This assumes every icon names a submodel in the document; getSubmodel returning
				// null would fail on the next line.
				VmSubmodel childSubmodel = documentModel.getSubmodel(iconModel.getModelName());
				WmiAttributeSet attributeSet = childSubmodel.getAttributesForRead();
				if (attributeSet instanceof VmSubmodel.VmSubmodelAttributeSet) {
					VmSubmodel.VmSubmodelAttributeSet vmAttributeSet = (VmSubmodel.VmSubmodelAttributeSet)attributeSet;
					
					// not a shared model or library element
					if (!vmAttributeSet.isLibrary() && !vmAttributeSet.isShared()) {
						// createClone returns null when reading the Dag fails, and the next line
						// would then throw.
						VmSubmodel clonedSubmodel = this.createClone(childSubmodel);
						iconModel.setModelName(clonedSubmodel.getModelName());
						
						// now recurse to clone any models under this submodel
						this.cloneChildGroupings(clonedSubmodel);
					}
				}
			}
		}
	}

	
	/**
	 * Clone the passed in submodel and, for its icons, any child submodels that are
	 * neither shared nor library elements, so that they all represent unique submodels
	 * 
	 * @param sourceModel The VmSubmodel to clone
	 * 
	 * @return The resulting VmSubmodel, or null if loading the clone fails
	 * 
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	private VmSubmodel createClone(VmSubmodel sourceModel) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		VmDocumentModel documentModel = (VmDocumentModel)sourceModel.getDocument();
		
		// The clone is made by writing the source to a Dag and reading it into a new submodel.
		// Because of this round trip, the copy shares no model objects with the source.
		VmSubmodel resultModel = new VmSubmodel(documentModel);

		// clone by writing the submodel to a Dag and reading it back
		Dag dag = VmDagWriter.createDag(sourceModel);
		try {
			VmDagReader.loadModel(dag, resultModel);
			
			// fix the name so it is correct and unique
			String sourceName = sourceModel.getModelName();
			// The clone gets a replacement name created by VmTransferFactory for this document.
			String newName = VmTransferFactory.generateReplacementName(documentModel, sourceModel, sourceName);
			resultModel.setModelName(newName);

			// add the new submodel to the document
			documentModel.appendChild(resultModel);
			
			// now recurse through the child icons and update them
			VmDiagramModel diagramClone = resultModel.getDiagramCanvas();
			
			int count = diagramClone.getChildCount();
			for (int i = 0; i < count; i++) {
				WmiModel model = diagramClone.getChild(i);
				if (model instanceof VmIconModel) {
					VmIconModel iconModel = (VmIconModel)model;
					VmSubmodel sourceChild = documentModel.getSubmodel(iconModel.getModelName());
					
					// Shared and library children stay linked to the original submodel; only
					// private groupings are copied. A name with no submodel is left as it is.
					if (sourceChild != null && !sourceChild.isLibrary() && !sourceChild.isShared()) {
						// this is a target icon
						VmSubmodel newChild = createClone(sourceChild);
						// If the recursive clone fails it returns null, and this line would throw.
						iconModel.setModelName(newChild.getModelName());
					}
				}
			}
		}
		catch (IOException e) {
			WmiErrorLog.log(e);
			resultModel = null;
		}
		
		return resultModel;
	}

	
	protected VmSubmodel updateSubmodel(VmSubmodel sourceModel) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		VmSubmodel resultModel = null;
		
		// avoid all the calculations if we don't have to
		if (this.referenceCount(sourceModel) == 1) {
			// there is only one reference to this submodel, so it is
			// used as it is
			resultModel = sourceModel;
		}
		else {
			// we have more than one instance of the submodel in the document
			// so we have to create a clone and activate it
	
			// walk down the diagram along the active component path until we
			// reach the submodel icon
			VmNavigationToolbar navigationToolbar = VisualModelerFrameWindow.getNavigationToolbar();
			String componentPath = navigationToolbar.getActiveComponentPath();
			
			VmDocumentView activeDocument = navigationToolbar.getActiveDocument();
			
			WmiSelection selection = activeDocument.getSelection();
			boolean activateClone = true;
			if (selection instanceof WmiDrawingSelection) {
				G2DView selectedView = ((WmiDrawingSelection)selection).getFirstSelectedView();
				if (selectedView instanceof VmIconView && sourceModel.getModelName().equals(((VmIconView)selectedView).getModelName())) {
					// we have a selected icon view, add it to the current path
					// and set the flag (so we don't activate the cloned model/view)
					activateClone = false;
					// The selected icon's component name is added to the end of the dotted
					// component path. If the path is empty, the name becomes the whole path.
					if (componentPath.length() == 0) {
						componentPath = ((VmIconView)selectedView).getComponentName();
					}
					else {
						componentPath += '.' + ((VmIconView)selectedView).getComponentName();
					}
				}
			}
			
			// descend down the model tree to find the correct submodel that has
			// the correct icon model
			// (the path has component names, not model names for ease of reading)
			VmDocumentModel documentModel = (VmDocumentModel)activeDocument.getModel();
			VmSubmodel currentModel = documentModel.getSubmodel("Main");
			int separatorIndex = componentPath.indexOf(".");
			VmIconModel iconModel = null;
			// Walks down from "Main" one dotted segment at a time, following each named component
			// into its submodel. Example: "A.B.C" goes through A, then B, and the loop ends with
			// "C" left for the lookup below.
			while (separatorIndex > 0) {
				String namePart = componentPath.substring(0, separatorIndex);
				
				iconModel = currentModel.getDiagramCanvas().findComponent(namePart);
				if (iconModel != null) {
					currentModel = iconModel.getSubmodel();
					componentPath = componentPath.substring(separatorIndex + 1);
					separatorIndex = componentPath.indexOf(".");
				}
				else {
					// component not found, stop descending
					currentModel = null;
					break;
				}
			}
			
			if (currentModel != null) {
				iconModel = currentModel.getDiagramCanvas().findComponent(componentPath);
			}
			
			// Only the icon at the end of the path is pointed at the clone. Other icons that use
			// the same source keep the original.
			if (iconModel != null) {
				// clone the source model
				resultModel = this.createClone(sourceModel);
				
				// reset the target icon
				// first the clone
				iconModel.setModelName(resultModel.getModelName());
				// then new component name (based on submodel)
				iconModel.setComponentName(documentModel.createComponentName("copy of " + sourceModel.getModelName()));
				
				// activate and navigate into the new grouping (if required)
				if (activateClone) {
					int submodelIndex = documentModel.indexOf(resultModel);
					if (submodelIndex >= 0) {
						// The cloned grouping is only opened when it was reached from the active
						// path. When an icon was selected, the current view stays as it is.
						activeDocument.setActiveModel(submodelIndex);
					}
				}
			}
		}
		
		return resultModel;
	}


	/**
	 * Count how many references a submodel has in its document
	 * 
	 * @param submodel The VmSubmodel to count
	 * 
	 * @return An int with the number of references
	 * 
	 * @throws WmiNoReadAccessException
	 */
	protected int referenceCount(VmSubmodel submodel) throws WmiNoReadAccessException
	{
		// Counts the icons on every submodel's diagram whose model name equals this submodel's
		// name. For example, two icons in Main and one inside a grouping give 3.
		int count = 0;
		
		VmDocumentModel documentModel = (VmDocumentModel)submodel.getDocument();
		String submodelName = submodel.getModelName();
		
		int submodelCount = documentModel.getChildCount();
		for (int i = 0; i < submodelCount; i++) {
			WmiModel model = documentModel.getChild(i);
			if (model instanceof VmSubmodel) {
				VmDiagramModel diagramModel = ((VmSubmodel)model).getDiagramCanvas();
				int iconCount = diagramModel.getChildCount();
				for (int j = 0; j < iconCount; j++) {
					WmiModel model2 = diagramModel.getChild(j);
					if (model2 instanceof VmIconModel &&
							((VmIconModel)model2).getModelName().equals(submodelName)) {
						count++;
					}
				}
			}
		}
		
		return count;
	}

}
