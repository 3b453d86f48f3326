package com.tallezo.visualmodeling.msg.components;

import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3D grid for reference.  Can easily be attached to a camera
 */
public class MsgGrid extends Node
{
    /**
     * Grids are scene nodes. Each one draws only through the camera it was built for, unless
     * manual visibility is switched on.
     */
    private static final long serialVersionUID = 1L;

    GridType type = GridType.XY;

    protected float gridBound;
    protected float gridSpacing;
    protected Vector3f minExtents = new Vector3f();
    protected Vector3f maxExtents = new Vector3f();   
    protected Vector3f gravity = new Vector3f(0,-1,0);

    protected boolean useManualVisibility = false;
    protected boolean manualVisibility = false;
    
    protected MsgCamera msgCamera = null;
    
    public static final String XY = "XY";
    public static final String XZ = "XZ";
    public static final String YZ = "YZ";
    
    /**
     * Creates a new grid for the given camera.
     * 
     * @param msgCamera - camera the grid belongs to
     * @param minimum - minimum extents of the grid
     * @param maximum - maximum extents of the grid
     * @param spacing - distance between grid lines
     * @param gravity - gravity vector
     */
     public MsgGrid(MsgCamera msgCamera, Vector3f minimum, Vector3f maximum, float spacing, Vector3f gravity)
     {
        super("");
        this.msgCamera = msgCamera;
        
        // name our grid for easy lookup
        if (msgCamera != null)
        {
            String cameraName = msgCamera.getName();
            if (cameraName != null)
                setName(cameraName + "_iGrid");            
        }

        gridSpacing = spacing;
        if (minimum != null)
            minExtents.set(minimum);
        if (maximum != null)
            maxExtents.set(maximum);
        if (gravity != null)
            this.gravity = gravity.clone();   
        // This must run after the extents and spacing are copied, because every line position is
        // computed from minExtents, maxExtents and gridSpacing.
        makePseudoInfiniteGrid(msgCamera);

        // make sure the grid is behind everything
        Renderer r = DisplaySystem.getDisplaySystem().getRenderer();
        if (r != null)
        {
            // With depth writes off, the grid never hides geometry drawn after it.
            // LessThanOrEqualTo still lets nearer objects cover it.
            ZBufferState zstate = r.createZBufferState();
            zstate.setWritable(false);
            zstate.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);
            zstate.setEnabled(true);
            setRenderState(zstate);
            updateRenderState();            
        }
        
        // Unlike the null checks above, this dereferences msgCamera without a guard, so a null
        // camera ends construction with a NullPointerException after the grid has been built and
        // named.
        msgCamera.setGrid(this);
        useManualVisibility = false;
        manualVisibility = false;
    }

     /**
      * Generate a pseudo infinite grid
      * @param msgCamera camera to make the grid for
      */
    private void makePseudoInfiniteGrid(MsgCamera msgCamera)
    {
        if (msgCamera == null) return;
        
        // Only the sign of the dominant component matters. The X component is tested first, then
        // Y, then Z, so a tilted normal such as (0.1, 0.9, 0) still yields YZ.
        Vector3f normal = msgCamera.getGridPlane().getNormal();
        
        // need to support non axis aligned directions
        if (normal.getX() > 0)
            type = GridType.YZ;
        else if (normal.getX() < 0)
            type = GridType.YZ;
        else if (normal.getY() > 0)
            type = GridType.XZ;
        else if (normal.getY() < 0)
            type = GridType.XZ;
        else if (normal.getZ() > 0)
            type = GridType.XY;
        else
            type = GridType.XY;  // also, allow -z axis, but still treat as XY
        
        ColorRGBA bcolor = ColorRGBA.lightGray.clone();
        ColorRGBA axisColor = ColorRGBA.black.clone();
        
        // get origin lines
        List<Vector3f> pts = new ArrayList<Vector3f>();
        // The two black axis lines lying in the chosen plane are built here. For XY they run along
        // X and along Y, from min to max extent, with each pair of points forming one segment.
        if (type == GridType.XY || type == GridType.XZ)
        {
           pts.add(new Vector3f(minExtents.x,0,0));
           pts.add(new Vector3f(maxExtents.x,0,0));            
        }
        if (type == GridType.YZ || type == GridType.XY)
        {
           pts.add(new Vector3f(0,minExtents.y,0));
           pts.add(new Vector3f(0,maxExtents.y,0));            
        }
        if (type == GridType.XZ || type == GridType.YZ)
        {
           pts.add(new Vector3f(0,0,minExtents.z));
           pts.add(new Vector3f(0,0,maxExtents.z));            
        }
        addLines(axisColor,pts.toArray(new Vector3f[] {}));
        
        // make the grid
        int numSegs = 0;
        List<Vector3f> lineVerts = new ArrayList<Vector3f>();
        if (type == GridType.XY || type == GridType.XZ)
        {
            float minx = minExtents.x;
            float maxx = maxExtents.x;
            if (type == GridType.XY)
            {
                // do the y axis lines on the xy plane (these will be parallel to the x axis)
                float y = MsgSceneUtils.snap(minExtents.y,gridSpacing);
                if (y > minExtents.y)
                    y -= gridSpacing;
                // A spacing of zero or less never advances y, so this loop would never end.
                // gridSpacing must be positive.
                while (y <= maxExtents.y)
                {
                    // make sure it is in range
                    if (y >= minExtents.y)
                    {
                        // Any line within half a spacing of zero is skipped because the black axis
                        // line already sits there. The check uses a band rather than y == 0 so
                        // that float drift from repeated addition cannot slip past it.
                        if (y >= -gridSpacing/2 && y <= gridSpacing/2) {
                            (y) = y + gridSpacing;
                            continue; // don't put over axis
                        }

                        lineVerts.add(new Vector3f(minx,y,0));
                        lineVerts.add(new Vector3f(maxx,y,0));
                        // numSegs counts vertex pairs. It only guards against passing an empty
                        // array to addLines below.
                        numSegs += 1;
                    }
                    (y) = y + gridSpacing;
                }
            }
            else
            {
                // do the z axis lines on the xz plane (these will be parallel to the x axis)
                float z = MsgSceneUtils.snap(minExtents.z,gridSpacing);
                if (z > minExtents.z)
                    z -= gridSpacing;
                while (z <= maxExtents.z)
                {
                    // make sure it is in range
                    if (z >= minExtents.z)
                    {
                        if (z >= -gridSpacing/2 && z <= gridSpacing/2) {
                            (z) = z + gridSpacing;
                            continue; // don't put over axis
                        }

                        lineVerts.add(new Vector3f(minx,0,z));
                        lineVerts.add(new Vector3f(maxx,0,z));
                        numSegs += 1;
                    }
                    (z) = z + gridSpacing;
                }            
            }
        }
        // The same stepping pattern is used for the perpendicular set of lines in each plane. Each
        // block covers one of the two plane types that includes this pair of axes.
        if (type == GridType.XY || type == GridType.YZ)
        {
            float miny = minExtents.y;
            float maxy = maxExtents.y;
            if (type == GridType.XY)
            {
                // do the x axis lines on the xy plane (these will be parallel to the y axis)
                float x = MsgSceneUtils.snap(minExtents.x,gridSpacing);
                if (x > minExtents.x)
                    x -= gridSpacing;
                while (x <= maxExtents.x)
                {
                    // make sure it is in range
                    if (x >= minExtents.x)
                    {
                        if (x >= -gridSpacing/2 && x <= gridSpacing/2) {
                            (x) = x + gridSpacing;
                            continue; // don't put over axis
                        }

                        lineVerts.add(new Vector3f(x,miny,0));
                        lineVerts.add(new Vector3f(x,maxy,0));            
                        numSegs += 1;
                    }
                    (x) = x + gridSpacing;
                }
            }
            else
            {
                // do the z axis lines on the yz plane (these will be parallel to the y axis)
                float z = MsgSceneUtils.snap(minExtents.z,gridSpacing);
                if (z > minExtents.z)
                    z -= gridSpacing;
                while (z <= maxExtents.z)
                {
                    // make sure it is in range
                    if (z >= minExtents.z)
                    {
                        if (z >= -gridSpacing/2 && z <= gridSpacing/2) {
                            (z) = z + gridSpacing;
                            continue; // don't put over axis
                        }

                        lineVerts.add(new Vector3f(0,miny,z));
                        lineVerts.add(new Vector3f(0,maxy,z));            
                        numSegs += 1;
                    }
                    (z) = z + gridSpacing;
                }
            }
        }
        if (type == GridType.XZ || type == GridType.YZ)
        {
            float minz = minExtents.z;
            float maxz = maxExtents.z;
            if (type == GridType.XZ)
            {
                // do the x axis lines on the xz plane (these will be parallel to the z axis)
                float x = MsgSceneUtils.snap(minExtents.x,gridSpacing);
                if (x > minExtents.x)
                    x -= gridSpacing;
                while (x <= maxExtents.x)
                {
                    // make sure it is in range
                    if (x >= minExtents.x)
                    {
                        if (x >= -gridSpacing/2 && x <= gridSpacing/2) {
                            (x) = x + gridSpacing;
                            continue; // don't put over axis
                        }

                        lineVerts.add(new Vector3f(x,0,minz));
                        lineVerts.add(new Vector3f(x,0,maxz));            
                        numSegs += 1;
                    }
                    (x) = x + gridSpacing;
                }
            }
            else
            {
                // do the y axis lines on the yz plane (these will be parallel to the z axis)
                float y = MsgSceneUtils.snap(minExtents.y,gridSpacing);
                if (y > minExtents.y)
                    y -= gridSpacing;
                while (y <= maxExtents.y)
                {
                    // make sure it is in range
                    if (y >= minExtents.y)
                    {
                        if (y >= -gridSpacing/2 && y <= gridSpacing/2) {
                            (y) = y + gridSpacing;
                            continue; // don't put over axis
                        }

                        lineVerts.add(new Vector3f(0,y,minz));
                        lineVerts.add(new Vector3f(0,y,maxz));            
                        numSegs += 1;
                    }
                    (y) = y + gridSpacing;
                }
            }
        }
        // do not use 0 length line buffers
        if (numSegs > 0)
            addLines(bcolor,lineVerts.toArray(new Vector3f[] {}));    
        
        // The bounding box is refit to the axis and grid lines attached above.
        setModelBound(new BoundingBox());
        updateModelBound();    
    }
    
    /**
     * Adds a line set of vertex pairs.
     * 
     * @param color
     * @param points
     */
    private void addLines(ColorRGBA color, Vector3f[] points)
    {
        // In Segments mode, each consecutive pair of points is one separate segment, so points
        // must hold an even count.
        Line line = new Line("", points, null, null, null);
        line.setMode(Line.Mode.Segments);
        line.getDefaultColor().set(color);
        attachChild(line);
    }

    public void setGravity(Vector3f gravity)
    {
        // This stores the caller's vector without the clone the constructor makes, so later
        // changes the caller makes to that vector show through.
        this.gravity = gravity;
    }
    
    @Override
    public void draw(Renderer r)
    {
        // In automatic mode the grid draws only when the renderer's current camera is this grid's
        // own jME camera. With several viewports, each one therefore shows only its own grid.
        Camera cgrid = useManualVisibility ? null : (msgCamera != null ? msgCamera.getCamera() : null);
        Camera rcam = r.getCamera();
        if (useManualVisibility)
        {
            // In manual mode the camera match is ignored entirely, and only the manualVisibility
            // flag decides whether the grid draws.
            if (!manualVisibility)
                return;
            // else fall through            
        }
        else
        {
            if (cgrid != rcam)
                return;
        }

        // must be visible for this camera
        super.draw(r);
    }
    
    /**
     * Tell all grids to use automatic visibility.
     * 
     * @param canvasPanel
     */
    public static void resetAutoGridDisplay(MsgCanvasPanel canvasPanel)
    {
        if (canvasPanel == null)
            return;            
        Node scene = canvasPanel.getBuilder().getSceneElements();
        if (scene == null)
            return;

        List<Spatial> elements = scene.getChildren();
        // Only direct children of the scene are checked, so a grid attached deeper in the scene
        // graph keeps its manual settings.
        for (Spatial element : elements)
        {
            if (element instanceof MsgGrid)
            {
                MsgGrid grid = (MsgGrid)element;
                grid.setUseManualVisibility(false);
                grid.setManualVisibility(false);
            }                                    
        }        
    }
    
    /**
     * Make the grid display (or not).
     * 
     * @param canvasPanel
     * @param msgCamera - camera whose grid is shown or hidden
     * @param display - true to draw
     */
    public static void setGridDisplay(MsgCanvasPanel canvasPanel, MsgCamera msgCamera, boolean display)
    {
        if (msgCamera == null)
            return;
        if (canvasPanel == null)
            return;            
        // The scene is fetched only to bail out when none exists. The grid itself comes from the
        // camera, not from the scene.
        Node scene = canvasPanel.getBuilder().getSceneElements();
        if (scene == null)
            return;
        
        MsgGrid grid = msgCamera.getGrid();
        if (grid != null)
        {
            grid.setUseManualVisibility(true);
            grid.setManualVisibility(display);
        }
    }


	/**
	 * @return the gridBound
	 */
	protected float getGridBound() {
		return gridBound;
	}

	/**
	 * @param gridBound the gridBound to set
	 */
	protected void setGridBound(float gridBound) {
		this.gridBound = gridBound;
	}

	/**
	 * @return the gridSpacing
	 */
	protected float getGridSpacing() {
		return gridSpacing;
	}

	/**
	 * @param gridSpacing the gridSpacing to set
	 */
	protected void setGridSpacing(float gridSpacing) {
		this.gridSpacing = gridSpacing;
	}

	/**
	 * @param type the type to set
	 */
	protected void setType(GridType type) {
		this.type = type;
	}
	
	public void setUseManualVisibility(boolean useManualVisibility)
	{
	    this.useManualVisibility = useManualVisibility;
	}

	public void setManualVisibility(boolean manualVisibility)
	{
	    this.manualVisibility = manualVisibility;
	}
	
	public MsgCamera getMsgCamera()
	{
	    return msgCamera;
	}
	
	public static enum GridType 
	{
		XY,
		XZ,
		YZ
	}


}
