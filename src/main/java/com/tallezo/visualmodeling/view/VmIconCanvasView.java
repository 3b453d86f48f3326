package com.tallezo.visualmodeling.view;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.edit.routing.Direction;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Class implementation of an icon canvas view. The icon canvas view determines the icon display
 * of a visual model component.
 */
public class VmIconCanvasView extends VmCanvasView
{
    private static final int LABEL_POINT_SIZE = 40;
    private static final Font LABEL_FONT = new Font("Dialog", Font.PLAIN, LABEL_POINT_SIZE);

    // Repeat list of connectors needed for fast rendering
    // Set as member variables to hold data explicitly as an optimization to avoid calling
    // collectAndTransformConnectors more than once on the same models
    private List<VmRenderable> _connectors = null;
    private Rectangle2D _diagramBounds = null;
    private AffineTransform _diagramToIconTx = null;
    private boolean _showPortLabels = false;


    /**
     * Constructor of the <CODE>VmIconCanvasView</CODE>.
     *
     * @param model The model that owns this view.
     * @param documentView The document view that owns the model.
     */
    public VmIconCanvasView(WmiModel model, WmiMathDocumentView documentView)
    {
        super(model, documentView);
    }

    /**
     * Updates the layout of this view and collects the connectors shown on the icon, using the
     * "final" parameters of the enclosing submodel.
     *
     * @throws WmiNoReadAccessException
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        super.layoutView();
        _connectors = new ArrayList<VmRenderable>();
        WmiModel model = getModel();
        WmiCompositeModel submodel = model.getParent();
        List<VmModelParameter> parameters = null;
        // When the parent is not a VmSubmodel, the transform and bounds keep their earlier values
        // and the parameter list stays null, so no parameters count as final.
        if (submodel instanceof VmSubmodel)
        {
            // This icon view is being used as an icon in a submodel icon
            Rectangle2D.Float submodelBounds = ((VmSubmodel)submodel).getDiagramCanvas().getBounds2D();
            G2DSpatialState xform = VmModelFactory.getTransform(submodelBounds, ((VmCanvasModel)model).getBounds2D());
            _diagramBounds = submodelBounds;
            _diagramToIconTx = xform.getTransform();
            VmSubmodelAttributeSet atts = (VmSubmodelAttributeSet)((VmSubmodel)submodel).getAttributesForRead();
            parameters = atts.getParameters();
            // Port labels are shown only for non-library submodels that ask for them.
            _showPortLabels = !atts.isLibrary() && atts.showPortLabels();
        }
        // Collect the "final" parameters and store them in a separate list
        List<VmModelParameter> finalParams = new ArrayList<VmModelParameter>();
        if (parameters != null)
        {
            for (VmModelParameter parameter : parameters)
            {
                // A parameter counts as final only when its "final" entry is the name true.
                if (DagUtil.isNameNamed(parameter.get("final"), "true"))
                {
                    finalParams.add(parameter);
                }
            }
        }
        collectAndTransformConnectors(_connectors, finalParams);
    }

    /**
     * Adds the renderable objects that make up this component, including its connectors, to the
     * given list.
     *
     * @param results                   the list to which all renderable objects are added.
     * @param effectiveInputParameters  If this field is not null, the connectors are collected again
     *                                  using these parameters.  If this field is null, the connectors
     *                                  collected during layout are used.
     */
    public void collectContents(List<VmRenderable> results, List<VmModelParameter> effectiveInputParameters)
    {
        super.collectContents(results, effectiveInputParameters);
        List<VmRenderable> connectors = _connectors;
        // Only re-render connectors if outer model's input parameters are initialized
        if (effectiveInputParameters != null)
        {
            connectors = new ArrayList<VmRenderable>();
            WmiModel model = getModel();
            // A caller that already holds the write lock can read without taking the read lock; in
            // that case this method must not release a lock it did not take.
            boolean hasOwnership = WmiModelLock.ownsWriteLock(model);
            // If the read lock cannot be taken, the new empty list is used and no connectors are
            // added.
            if (hasOwnership ||
                WmiModelLock.readLock(model, true))
            {
                // TODO: OPTIMIZE RE-RENDERING CONNECTORS (FOR INCLUDE LINKS) ON EVERY DIAGRAM RENDER CALL
                try
                {
                    collectAndTransformConnectors(connectors, effectiveInputParameters);
                }
                catch (WmiNoReadAccessException e)
                {
                    WmiErrorLog.log(e);
                }
                finally
                {
                    if (!hasOwnership)
                    {
                        WmiModelLock.readUnlock(model);
                    }
                }
            }
        }
        if (connectors != null)
        {
            for (VmRenderable connector : connectors)
            {
                results.add(connector.createRenderable());
            }
        }
    }

    /**
     * Function for rendering the connectors of the view into the given collection of <CODE>VmRenderable</CODE>
     * in accordance with the given model parameters.
     */
    public void collectConnectors(List<VmRenderable> connectors,
                                  List<VmModelParameter> parameters) throws WmiNoReadAccessException
    {
        WmiCompositeView vmParentView = getParentView();
        if (vmParentView != null)
        {
            // Connectors come from the diagram views that are siblings of this icon canvas under
            // the same parent view.
            for (int iChild = 0, childCount = vmParentView.getChildCount(); iChild < childCount; iChild++)
            {
                WmiView childView = vmParentView.getChild(iChild);
                if (childView instanceof VmDiagramView)
                {
                    VmDiagramView diagramView = (VmDiagramView)childView;
                    diagramView.collectConnectors(connectors, parameters);
                }
            }
        }
    }

    /**
     * Collects the connectors, snaps them to the nearest edge of the diagram and moves them onto
     * the icon, adding port labels when these are shown.
     */
    public void collectAndTransformConnectors(List<VmRenderable> connectors,
                                              List<VmModelParameter> parameters) throws WmiNoReadAccessException
    {
        collectConnectors(connectors, parameters);
        // Without a diagram-to-icon transform, set only when the parent is a VmSubmodel,
        // connectors are collected but left unsnapped and unlabelled.
        if (connectors != null && _diagramToIconTx != null)
        {
            List<VmRenderable> labels = _showPortLabels ? new ArrayList<VmRenderable>() : null;
            // "Snap to edge" of icon rect, then transform to the icon
            for (VmRenderable connector : connectors)
            {
                Shape shape = connector.getShape();
                Rectangle2D bounds = shape.getBounds2D();
                // Distances are measured from the connector's centre to each side of the enclosing
                // diagram's bounds; the smallest one picks the side the port snaps to.
                double distFromLeftEdge = bounds.getCenterX() - _diagramBounds.getMinX();
                double distFromRightEdge = _diagramBounds.getMaxX() - bounds.getCenterX();
                double distFromTopEdge = bounds.getCenterY() - _diagramBounds.getMinY();
                double distFromBottomEdge = _diagramBounds.getMaxY() - bounds.getCenterY();
                double shortestHWDist = Math.min(distFromLeftEdge, distFromRightEdge);
                double shortestVWDist = Math.min(distFromTopEdge, distFromBottomEdge);
                double tx = 0;
                double ty = 0;
                Direction portDirection = Direction.NONE;
                // Ties go to the vertical branch: a centre equally far from a side and from the
                // top or bottom edge snaps north or south, and a left/right tie snaps east.
                if (shortestHWDist < shortestVWDist)
                {
                    if (distFromLeftEdge < distFromRightEdge)
                    {
                        tx = -distFromLeftEdge;
                        portDirection = Direction.WEST;
                    }
                    else
                    {
                        tx = distFromRightEdge;
                        portDirection = Direction.EAST;
                    }
                }
                else
                {
                    if (distFromTopEdge < distFromBottomEdge)
                    {
                        ty = -distFromTopEdge;
                        portDirection = Direction.NORTH;
                    }
                    else
                    {
                        ty = distFromBottomEdge;
                        portDirection = Direction.SOUTH;
                    }
                }
                // The centre is first pushed onto the chosen diagram edge and only then mapped
                // through the diagram-to-icon transform, so the port lands on the icon's matching
                // edge rather than scaled inside it.
                Point2D centre = new Point2D.Double(bounds.getCenterX() + tx, bounds.getCenterY() + ty);
                Point2D centreOnIcon = _diagramToIconTx.transform(centre, null);
                // Only a translation is applied, so the connector keeps its diagram size while its
                // centre moves to the mapped point. For example, a centre at (0, 50) that maps to
                // (10, 20) is shifted by (10, -30).
                AffineTransform iconSnap = AffineTransform.getTranslateInstance(
                        centreOnIcon.getX() - centre.getX(),
                        centreOnIcon.getY() - centre.getY());
                connector.transform(iconSnap);

                if (labels != null)
                {
                    String labelText = null;
                    if (connector instanceof VmIconView.VmConnectorPlaceholder)
                    {
                        labelText = ((VmIconView.VmConnectorPlaceholder)connector).getConnectorName();
                        // Only the text after the last dot is shown. A leading dot (dotPos 0) or
                        // no dot at all leaves the whole name as the label.
                        int dotPos = labelText.lastIndexOf(".");
                        if (dotPos > 0)
                        {
                            labelText = labelText.substring(dotPos+1);
                        }
                    }
                    if (labelText != null)
                    {
                        WmiMathDocumentView documentView = getDocumentView();
                        // Figure out label size
                        WmiTextLayout layout = WmiTextLayout.createTextLayout(labelText, LABEL_FONT, documentView);
                        int x = (int)Math.round(centreOnIcon.getX());
                        // The y value starts at the text's top, one baseline above the port
                        // centre; each case below then offsets it to sit beside the port on the
                        // side facing into the icon.
                        int y = (int)Math.round(centreOnIcon.getY()) - layout.getBaseline();
                        int height = layout.getHeight();
                        int width = layout.getWidth();
                        switch (portDirection)
                        {
                            case NORTH:
                                x -= width/2;
                                y += layout.getBaseline();
                                break;

                            case SOUTH:
                                x -= width/2;
                                y -= (int)(bounds.getHeight()/2);
                                break;

                            case EAST:
                                // East ports put the label to the left of the port: its full
                                // width, half the connector width and a 5 unit gap. West ports
                                // mirror this to the right.
                                x -= width + (int)(bounds.getWidth()/2) + 5;
                                y += (int)(bounds.getHeight()/2);
                                break;

                            case WEST:
                                x += (int)(bounds.getWidth()/2) + 5;
                                y += (int)(bounds.getHeight()/2);
                                break;
                        }

                        // Row 0 holds x values and row 1 holds y values; column 0 is the label
                        // origin and column 1 its width and height.
                        float[][] labelData = new float[2][2];
                        labelData[0][0] = (float)x;
                        labelData[1][0] = (float)y;
                        labelData[0][1] = (float)width;
                        labelData[1][1] = (float)height;

                        WmiMathDocumentModel document = (WmiMathDocumentModel)documentView.getModel();
                        GfxMutableArray array = GfxArrayFactory.createSingleStructureArray(labelData, true);

                        WmiDrawingContainerModel drawingModel = new WmiDrawingContainerModel(document);
                        try
                        {
                            drawingModel.setDataArray(array);
                            // The label box is drawn with no outline.
                            drawingModel.addAttribute(G2DAttributeKeys.OUTLINE_KEY, null);
                            WmiTextModel textModel = new WmiTextModel(document, labelText);
                            textModel.addAttribute("foreground", Color.BLACK);
                            textModel.addAttribute("family", "Dialog");
                            // The text size matches LABEL_FONT, so the laid-out text fits the
                            // width and height measured above.
                            textModel.addAttribute("size", LABEL_POINT_SIZE);

                            WmiParagraphModel paragraph = new WmiParagraphModel(document);
                            drawingModel.appendChild(paragraph);
                            paragraph.appendChild(textModel);
                        }
                        catch (WmiNoWriteAccessException e)
                        {
                            // On failure the error is logged and the drawing model is still laid
                            // out and collected, possibly without its text.
                            WmiErrorLog.log(e);
                        }

                        // Create the paragraph view.
                        VmParagraphView paragraphView = new VmParagraphView(drawingModel, documentView);

                        // Initialize the view.
                        paragraphView.updateView();
                        paragraphView.layoutView();

                        // Collect the renderable.
                        paragraphView.collectContents(labels, null);
                    }
                }
            }
            // Labels are appended after the loop so the loop above never sees them as connectors
            // to snap.
            if (labels != null && labels.size() > 0)
            {
                connectors.addAll(labels);
            }
        }
    }

    /**
     * Renders the icon into <CODE>g2d</CODE> using the specified render context.
     *
     * @param g       The graphics device (should be Graphics2D) to render into.
     * @param context Additional rendering information to properly render the model.
     * @param invalidRegion
     */
    public void draw(Graphics g, WmiRenderContext context, Rectangle invalidRegion)
    {
        super.draw(g, context, invalidRegion);
        
        Graphics2D g2d = (Graphics2D)g;
        // Uses the connectors gathered by layoutView, so layoutView must have run before this is
        // drawn.
        for (VmRenderable connector : _connectors)
        {
            connector.draw(g2d, null);
        }
    }
}
