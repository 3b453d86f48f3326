/*
 * Sets up the tools used to edit block diagrams. createToolContext installs tools in numbered
 * slots and registers a factory for each diagram model tag as a manipulator, which supplies the
 * highlighter for that kind of object. Some nested factories create diagram-specific line,
 * rectangle, oval or parameter-block models. The icon and connector factories only supply
 * highlighters and throw UnsupportedOperationException when asked to create anything. The tool
 * context consumes all key events, and localized undo labels come from the VmContext resource
 * bundle.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.controller.graphics2d.G2DLineTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectCreationTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;
import com.tallezo.pen.controller.pentool.PenEraserTool;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.visualmodeling.controller.edit.VmEditConnectTool;
import com.tallezo.visualmodeling.controller.edit.VmEditSelectTool;
import com.tallezo.visualmodeling.controller.edit.VmParameterBlockTool;
import com.tallezo.visualmodeling.controller.edit.VmToolbarProbeTool;
import com.tallezo.visualmodeling.model.VmLineModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmOvalModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;
import com.tallezo.worksheet.controller.drawing.WmiDrawingContainerTool;
import com.tallezo.worksheet.controller.drawing.WmiDrawingContext;
import com.tallezo.worksheet.controller.drawing.WmiDrawingToolContext;
import com.tallezo.worksheet.model.WmiWorksheetTag;

import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

/**
 * A context for editing block diagrams.
 */
public class VmDrawingContext extends WmiDrawingContext
{
	/**
	 * Slot numbers passed to addTool, following the slots 0 to 7 used for the basic drawing tools
	 * in createToolContext.
	 */
	public static final int CONNECT_TOOL = 9;
    public static final int PROBE_TOOL = 10;
    public static final int PARAMSET_TOOL = 11;
	private WmiResourcePackage resources;
    
	public VmDrawingContext(WmiMathDocumentView view)
	{
		super(view);
		// Bundle that mapResource reads, for example the "Create_Line" undo label.
		this.resources = WmiResourcePackage.getResourcePackage("com/tallezo/visualmodeling/components/resources/VmContext");
	}
	
	protected G2DToolContext createToolContext(WmiMathDocumentView view) {
		G2DToolContext toolContext = new VmDrawingToolContext(view);
	
		VmLineFactory lineFactory = new VmLineFactory();
		VmConnectorFactory connectorFactory = new VmConnectorFactory();
		VmRectangleFactory rectangleFactory = new VmRectangleFactory();
		VmOvalFactory ovalFactory = new VmOvalFactory();
		VmTextFactory textFactory = new VmTextFactory();
		VmProbeFactory probeFactory = new VmProbeFactory();
		VmEditSelectTool editSelectTool = createEditSelectTool();
        VmParameterBlockFactory parameterBlockFactory = new VmParameterBlockFactory();

		// Slots in use: 0 select, 2 eraser, 3 text container, 4 line, 5 rectangle, 7 oval, then 9
		// to 11 below; slots 1 and 6 are not assigned here.
		toolContext.addTool(editSelectTool, 0);
		toolContext.addTool(new PenEraserTool(this), 2);
        
		toolContext.addTool(new WmiDrawingContainerTool(this, textFactory), 3);
		toolContext.addTool(new G2DLineTool(this, lineFactory), 4);
		toolContext.addTool(new G2DObjectCreationTool(this, rectangleFactory), 5);
		toolContext.addTool(new G2DObjectCreationTool(this, ovalFactory), 7);

		// Supplies only the icon highlighter; it cannot create objects.
		IconFactory iconFactory = new IconFactory();
        
		toolContext.addTool(createEditConnectTool(), CONNECT_TOOL);
		toolContext.addTool(new VmToolbarProbeTool(this), PROBE_TOOL);
        toolContext.addTool(new G2DObjectCreationTool(this, parameterBlockFactory), PARAMSET_TOOL);
		
		// Add custom manipulators
		toolContext.addManipulator(VmModelTag.VM_ICON_TAG, iconFactory);
		toolContext.addManipulator(VmModelTag.VM_LINE_TAG, lineFactory);
		// Polygons share the line factory, and bounds and text below share the rectangle factory,
		// so each uses that factory's highlighter.
		toolContext.addManipulator(VmModelTag.VM_POLYGON_TAG, lineFactory);
		toolContext.addManipulator(VmModelTag.VM_RECTANGLE_TAG, rectangleFactory);
		toolContext.addManipulator(VmModelTag.VM_BOUNDS_TAG, rectangleFactory);

		toolContext.addManipulator(VmModelTag.VM_OVAL_TAG, ovalFactory);
		toolContext.addManipulator(VmModelTag.VM_TEXT_TAG, rectangleFactory);
		toolContext.addManipulator(VmModelTag.VM_CONNECTION_TAG, connectorFactory);
		toolContext.addManipulator(WmiWorksheetTag.DRAWING_CONTAINER, textFactory);
        toolContext.addManipulator(VmModelTag.VM_PROBE_TAG, probeFactory);
        // A second manipulator for VM_ICON_TAG, which already has iconFactory; how the two
        // registrations combine is decided by addManipulator.
        toolContext.addManipulator(VmModelTag.VM_ICON_TAG, parameterBlockFactory);
        
		// The same instance is both slot 0 and the selection tool, and setCurrentTool(0) makes it
		// the starting tool.
		toolContext.setSelectionTool(editSelectTool);
		toolContext.setCurrentTool(0);
		return toolContext;
	}

    /**
     * Overridable hook so a subclass can supply its own connect tool for the CONNECT_TOOL slot.
     */
    protected VmEditConnectTool createEditConnectTool() {
        return new VmEditConnectTool(this);
    }
    
    /**
     * Overridable hook; its result is used for both slot 0 and the selection tool.
     */
    protected VmEditSelectTool createEditSelectTool() {
        return new VmEditSelectTool(this);
    }
    
    /**
     * Inherits the icon highlighter from IconFactory but can create models, handing creation at
     * the clicked point to VmParameterBlockTool.
     */
    protected class VmParameterBlockFactory extends IconFactory {
        
        protected VmParameterBlockFactory() {
            super();
        }
        
        public G2DModel createObject(Point2D p,
            WmiMathDocumentModel model,
            WmiAttributeSet proxy) throws WmiNoReadAccessException,
            WmiNoWriteAccessException 
        {
            return VmParameterBlockTool.createParameterBlock(p, model);
        }
    
        public String getLocalizedUndoString() {
            return VmParameterBlockTool.UNDO_CREATE_PARAMETER_BLOCK;
        }    
    }
    
    private class VmDrawingToolContext extends WmiDrawingToolContext
	{
		public VmDrawingToolContext(WmiMathDocumentView documentView) {
			super(documentView);
		}
		
		/**
		 * Consuming every key event means keystrokes in the diagram reach no later handler.
		 */
		protected void processKeyEvent(KeyEvent e) {
			// Consume the event so that keystrokes are ignored
			e.consume();
		}
	}
    
    /**
     * Highlight-only factory: the creation and undo-label methods throw
     * UnsupportedOperationException.
     */
    private class IconFactory implements G2DObjectFactory {
		public G2DViewHighlighter createHighlighter(G2DMutableView referenceView, G2DCanvasView canvasView) {
			return new VmIconHighlighter(referenceView, canvasView);
		}

		public G2DModel createObject(Point2D point, WmiMathDocumentModel model, WmiAttributeSet proxy) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			throw new UnsupportedOperationException();
			
		}

		public String getLocalizedUndoString() {
			throw new UnsupportedOperationException();
		}
    }
    
    /**
     * Keeps the oval model creation from VmOvalFactory and only replaces the highlighter with a
     * probe highlighter.
     */
    protected class VmProbeFactory extends VmOvalFactory {

        protected VmProbeFactory() {
        }
        
        public G2DViewHighlighter createHighlighter(G2DMutableView view, G2DCanvasView canvasView) {
            return new VmProbeHighlighter(view, canvasView);
        }
    }
			
	/**
	 * Highlight-only factory for connections; the creation and undo-label methods throw
	 * UnsupportedOperationException.
	 */
	protected class VmConnectorFactory implements G2DObjectFactory{

        public G2DViewHighlighter createHighlighter(
            G2DMutableView referenceView, G2DCanvasView canvasView) 
        {
            return new VmConnectionHighlighter(referenceView, canvasView);
        }

        public G2DModel createObject(Point2D point,
            WmiMathDocumentModel model,
            WmiAttributeSet proxy) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
            throw new UnsupportedOperationException();
        }

        public String getLocalizedUndoString() {
            throw new UnsupportedOperationException();
        }
	}

	protected class VmLineFactory extends LineFactory
	{
		protected VmLineFactory() {
		}
		
        /**
         * Create a new line model carrying the supplied attributes
         */
        public G2DModel createObject(Point2D p,
            WmiMathDocumentModel model,
            WmiAttributeSet proxy) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
            
            // Built with a null second argument, then given the tool's attributes through
            // setAttributes(proxy).
            VmLineModel lineModel = new VmLineModel(model, null);
            lineModel.setAttributes(proxy);
            return lineModel;
        }
        
        public String getLocalizedUndoString() {
            // Undo label read under "Create_Line" from the VmContext bundle; the result is
            // whatever getStringForKey returns for that key.
            return mapResource("Create_Line");
        }
    }
	
	private String mapResource(String resource) {
		return resources.getStringForKey(resource);
	}
	
	protected class VmRectangleFactory extends RectangleFactory {
        protected VmRectangleFactory() {
        }
        
        /**
         * Overrides the model-creation hook so rectangles drawn here become VmRectangleModel
         * instances.
         */
        protected G2DModel createModel(WmiMathDocumentModel model, GfxArray array) {
            return new VmRectangleModel(model, array);
        }
	}
	
	protected class VmOvalFactory extends OvalFactory {
	    
	    protected VmOvalFactory() {
	    }

	    protected G2DModel createModel(WmiMathDocumentModel model, GfxArray array) {
	        return new VmOvalModel(model, array);
	    }
	}
    
    protected class VmTextFactory extends WmiDrawingContext.TextFactory {
        protected VmTextFactory() {
        }

        protected WmiFontAttributeSet createTextAttributes() {
        	WmiFontAttributeSet fas = new WmiFontAttributeSet();
        	// Only CJK locales get an explicit size of 16; otherwise the attribute set keeps its
        	// defaults.
        	if (RuntimeLocale.usesCJKFont()) {
        		fas.setSize(16);
        	}
        	return fas;
        }
    }
}
