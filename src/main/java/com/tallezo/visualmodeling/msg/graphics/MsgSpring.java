package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.TriMesh;
import com.jme.scene.state.RenderState;
import com.jme.util.geom.BufferUtils;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.awt.Color;

public class MsgSpring extends MsgAbstractTwoFrame {

	// The spring is a tube swept along a helix.
	
	// The "Windings" parameter is controlled with the "windings" variable.
	// Color is controlled with the parameter "color";
	
	// Diameter is controlled with the "radius1", and
	// Thickness of the wire is controlled with the "radius2".
	private static final long serialVersionUID = 7083147783235288464L;
	private static final int POINTS_PER_WINDING = 30;
	private static final int TUBE_CIRCUMFERENCE_POINTS = 12;
	private VmSimulation _simulation;
	private int _colorIndex;
	private float len;

	MsgSpring(String name, VmSimulation sim)
	{
		super(name);
	
		_simulation = sim;
		
		
		
		// Gray as a packed RGB value, used until a color parameter is read.
		_colorIndex = 0x808080;
	}

	/**
	 * Overrides the base class behavior so that the z scale is normalized
	 * by the average spring length.
	 */
	public void processData( VmSimulation sim )
	{
		// Let the base class load the simulation data.
		super.processData(sim);
		// Without frame_a data the base class leaves scale null and there is nothing to average.
		if (scale == null)
			return;
		
		// The average is computed after the base class loads scale; scale must be non-null and
		// non-empty here. Example: z scales 2, 4 and null give len = 6 / 3 = 2, then 1 and 2.
		len = 0;
		for (Vector3f l : scale)
		{// Average of the z scale; null entries count as zero.
			if (l != null)
				len += l.z;
		}
		// An average of zero makes the normalized z values infinite or NaN.
		len /= scale.length;
		
		for (int i = 0; i < scale.length; ++i)
		{// Normalize each z scale by the average length.
			if (scale[i] != null)
				scale[i].z /= len;
		}
			
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#buildGeometry(com.jme.scene.Node)
	 */
	public void buildGeometry(Node root) {

		 float windings,  wireRadius, radius;

		windings = 6;
		
		// Only the first step is checked; an empty scale array would throw here instead.
		if (scale == null || scale[0] == null)
			// In this case there can be *no* data that can 
			// say what the spring should look like.  Thus
			// there is no reason to build it.
			return;
		
		// Default coil radius follows the normalized scale; the wire is thinner.
		radius = scale[0].z / windings;
		// Example: normalized z 1.2 with 6 windings gives radius 0.2 and wire radius 0.06;
		// parameters read below replace these.
		wireRadius = radius * 0.3f;
		
		Dag colorDag = _simulation.getVisualizationParameter(name + ".color");
		Dag windingsDag = _simulation.getVisualizationParameter(name + ".windings");
		Dag r1Dag = _simulation.getVisualizationParameter(name + ".radius1");
		Dag r2Dag = _simulation.getVisualizationParameter(name + ".radius2");
		
		if (colorDag != null) {
			int color = DagUtil.parseInt(colorDag);
			_colorIndex = color;

	        // Color is set once in here.
	    	MsgSceneUtils.setRenderStates(this, getRenderStates());
		}
	   	if (windingsDag != null)  
	   		windings = (float) DagUtil.parseFloat(windingsDag);
	  
	   	if (r1Dag != null)  
	   		radius = (float) DagUtil.parseFloat(r1Dag);
	
	   	
	   	if (r2Dag != null)  
	   		wireRadius = (float) DagUtil.parseFloat(r2Dag);

		// Example: 6 windings give 180 spine points. The tangent code below needs at least two
		// points, so windings under 1/15 fail.
		int points =  (int) (windings * POINTS_PER_WINDING);

		// Points of the helix that forms the spine of the tube:
		// r*sin(angle), r*cos(angle), with z proportional to the spring length.
		double[] hX = new double[points], hY=new double[points], hZ=new double[points];
		for (int i = 0; i < points; ++i )
		{
			double th = (Math.PI * 2) * windings * i/ (double) points;
			hX[i] = radius * Math.sin(th);
			hY[i] = radius * Math.cos(th);
			// len is the unnormalized average length from processData, so the helix height follows
			// that value.
			hZ[i] = len * i / points;
		}
	
		double[] tX, tY, tZ;
		
		tX= new double[points]; tY = new double[points]; tZ= new double[points];
		
		// The first and last tangents use one-sided differences. 
		
		tX[0] = hX[1] - hX[0];
		tY[0] = hY[1] - hY[0];
		tZ[0] = hZ[1] - hZ[0];
	
		tX[points-1] = hX[points-1] -hX[points-2];
		tY[points-1] = hY[points-1] -hY[points-2];
		tZ[points-1] = hZ[points-1] -hZ[points-2];
		
		for (int i = 1; i < points -1; ++i)
		{// Central differences for the inner points.
			tX[i] =  hX[i+1] - hX[i-1];
			tY[i] =  hY[i+1] - hY[i-1];
			tZ[i] =  hZ[i+1] - hZ[i-1];
		}

		// Reference vector used to build the normal; start with the global axis
		// that is less parallel to the first tangent.
		float refX = 1.0f, refY = 0.0f, refZ = 0.0f;
		// With helix tangents tZ is small, so only x and y are compared to pick the reference
		// axis.
		if (Math.abs(tY[0]) < Math.abs(tX[0]) )
		{
			refX = 0;
			refY = 1;
		}
	
		double[] uX = new double[points], uY = new double[points], uZ = new double[points];
		double[] bX = new double[points], bY = new double[points], bZ = new double[points];
		double tempDouble;
		
		// This sets up an orthonormal frame (tangent, normal u, binormal b) at every point.
		for ( int i = 0; i < points; ++i)
		{
			tempDouble = 1.0 / Math.sqrt(tX[i] * tX[i] + tY[i] * tY[i] + tZ[i] * tZ[i]);
			tX[i] *= tempDouble;
			tY[i] *= tempDouble;
			tZ[i] *= tempDouble;
			
			// Remove the tangent component from the reference vector and normalize it.
			tempDouble = refX * tX[i] + refY * tY[i] + refZ * tZ[i];
			
			// The reference carries over from the previous point, so the normal changes smoothly
			// along the spine instead of flipping.
			float pX = (float) (refX - tempDouble * tX[i]);
			float pY = (float) (refY - tempDouble * tY[i]);
			float pZ = (float) (refZ - tempDouble * tZ[i]);
			
			tempDouble = 1.0 / Math.sqrt(pX * pX + pY * pY + pZ * pZ);
			refX = (float) (pX * tempDouble);
			refY = (float) (pY * tempDouble);
			refZ = (float) (pZ * tempDouble);
			
			uX[i] = refX; 
			uY[i] = refY;
			uZ[i] = refZ;
			
			// Binormal is tangent cross normal, giving a right-handed frame.
			bX[i] = tY[i]*uZ[i] - tZ[i]*uY[i];
			bY[i] = tZ[i]*uX[i] - tX[i]*uZ[i];
			bZ[i] = tX[i]*uY[i] - tY[i]*uX[i];
		}

		// The angle between the first and last binormal is distributed evenly
		// along the spine.
		double twistStep = Math.acos(bX[0]*bX[points-1] + bY[0]*bY[points-1] + bZ[0]*bZ[points-1]) / points;
		double crossX = bY[0]*bZ[points-1] - bZ[0]*bY[points-1];
		double crossY = bZ[0]*bX[points-1] - bX[0]*bZ[points-1];
		double crossZ = bX[0]*bY[points-1] - bY[0]*bX[points-1];

		// The largest component of the cross product decides the sense of rotation.
		double[] ver = tX;
		double largest = Math.abs(crossX);
		double axis = crossX;
		if (largest < Math.abs(crossY))
		{
			ver = tY; 
			largest = Math.abs(crossY);
			axis = crossY;
		}
		if (largest < Math.abs(crossZ) )
		{
			ver = tZ;
			axis = crossZ;
		}
		
		// twist starts at plus or minus one step and the step sign is then made opposite, so the
		// accumulated twist counters the end-to-end binormal turn.
		double twist = ver[0] * axis > 0.0 ? twistStep : -twistStep;
		if (twist > 0.0)
		{
			twistStep *= -1.0;
		}

		/* The row circle has 12 points */
		float[][] hX2, hY2, hZ2;
		hX2 = new float[points][TUBE_CIRCUMFERENCE_POINTS];
		hY2 = new float[points][TUBE_CIRCUMFERENCE_POINTS];
		hZ2 = new float[points][TUBE_CIRCUMFERENCE_POINTS];
		
		double sA,cA;
		for (int i = 0; i < points; ++i)
		{
			// Incremented before use, so point i is rotated by the start value plus (i+1) steps.
			twist += twistStep;

			cA = Math.cos(twist); sA = Math.sin(twist);
			
			// Rotate the normal and binormal about the tangent.
			double dXp = uX[i]*cA + bX[i]*sA;
			double dYp = uY[i]*cA + bY[i]*sA;
			double dZp = uZ[i]*cA + bZ[i]*sA;
		
			bX[i] = -sA*uX[i] + cA*bX[i];
			bY[i] = -sA*uY[i] + cA*bY[i];
			bZ[i] = -sA*uZ[i] + cA*bZ[i];
			
			uX[i] = dXp;
			uY[i] = dYp;
			uZ[i] = dZp;

			// Ring of points around the spine in the normal/binormal plane.
			for (int j = 0; j < TUBE_CIRCUMFERENCE_POINTS; ++j)
			{
				double cosJ = wireRadius * Math.cos(Math.PI * 2 * j / (double) TUBE_CIRCUMFERENCE_POINTS);
				double sinJ = wireRadius * Math.sin(Math.PI * 2 * j / (double) TUBE_CIRCUMFERENCE_POINTS);

			    hX2[i][j] = (float) (hX[i] + cosJ * uX[i] + sinJ * bX[i]);
				hY2[i][j] = (float) (hY[i] + cosJ * uY[i] + sinJ * bY[i]);
				hZ2[i][j] = (float) (hZ[i] + cosJ * uZ[i] + sinJ * bZ[i]);
			}
		
		}

		TriMesh spring;
		Vector3f[] verts, norms;
		int[] indices;
		int k, l, kNext, lNext;
		
		verts = new Vector3f[points * TUBE_CIRCUMFERENCE_POINTS];
		norms = new Vector3f[verts.length];
		
		// Each gap between adjacent rings gives 12 quads, two triangles each: (points-1)*12*2*3
		// indices.
		indices = new int[(points-1)* TUBE_CIRCUMFERENCE_POINTS*2* 3];
		int vertex = 0;
		int index = 0;
		
		for (int i = 0; i < points; ++i)
		{
			for (int j = 0; j < TUBE_CIRCUMFERENCE_POINTS; ++j)
			{
				verts[vertex] = new Vector3f(hX2[i][j], hY2[i][j], hZ2[i][j]);
				
				// The normal points from the spine to the surface point.
				float nX = (float) (hX2[i][j] - hX[i]);
				float nY = (float) (hY2[i][j] - hY[i]);
				float nZ = (float) (hZ2[i][j] - hZ[i]);
				float invLength = 1.0f / (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);
				norms[vertex] = new Vector3f(invLength * nX, invLength * nY, invLength * nZ);
				
				vertex++;

				if (i != points-1)
				{			
					// Vertices are stored ring by ring, so ring i starts at i*12.
					k = j + i * TUBE_CIRCUMFERENCE_POINTS;  //k == index to source point 
					l = j + (i+1) * TUBE_CIRCUMFERENCE_POINTS; // l == index to destination point
					// The last point of a ring connects back to its first point.
					kNext = j != TUBE_CIRCUMFERENCE_POINTS - 1 ? k + 1 : i * TUBE_CIRCUMFERENCE_POINTS;
					lNext = j != TUBE_CIRCUMFERENCE_POINTS - 1 ? l + 1 : (i+1) * TUBE_CIRCUMFERENCE_POINTS;

					// Both triangles share the k to kNext and l edges; their winding sets which
					// side is front-facing.
					indices[index] = k;
					indices[index + 1] = kNext;
					indices[index + 2] = l;
					
					indices[index + 3] = l;
					indices[index + 4] = kNext;
					indices[index + 5] = lNext;
					index += 6;
				}
			}
		}
	
		spring = new TriMesh(name, 
				BufferUtils.createFloatBuffer(verts), 
				BufferUtils.createFloatBuffer(norms), 
				null,
				null,
				BufferUtils.createIntBuffer(indices));
		
		spring.setModelBound(new BoundingBox());
		spring.updateModelBound();
		this.attachChild(spring);
     	
        // Not reached when scale[0] is null, so such a spring is never added to the scene.
        root.attachChild(this);
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#getRenderStates()
	 */
	public RenderState[] getRenderStates() {
		MsgMaterials.setColor(this, new Color(_colorIndex, false));
	
		return renderStateList;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#setBallRadius(float)
	 */
	public void setBallRadius(float r) 
	{
		//No Spheres...
		
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#getVisibilityAttribute()
	 */
	public String getVisibilityAttribute() 
	{
		return "ExplictVisible";
	}

	@Override
	public void release() {
		_simulation = null;
		super.release();
	}

	public Color getColor() 
	{
		return new Color(_colorIndex, false);
	}


}
