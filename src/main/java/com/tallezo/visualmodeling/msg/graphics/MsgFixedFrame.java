/*
 * Draws a fixed-frame marker: a small square, a point at the origin and six slanted lines, all
 * under one child node rotated so local -z follows the gravity vector. buildGeometry builds the
 * square, fills the line array, computes the rotation and attaches this node to the scene root.
 * processData only translates this node, and setBallRadius resizes the square and lines together.
 * The gravity vector comes from the active document's canvas when that document belongs to this
 * frame's model; otherwise it falls back to -y.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.scene.Point;
import com.jme.scene.TriMesh;
import com.jme.scene.state.RenderState;
import com.jme.util.geom.BufferUtils;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.nio.FloatBuffer;

/**
 * Handles creation and rendering of the fixed frame, which is a square (for the origin) and six
 * lines, oriented by the gravity vector (the -y axis by default).
 *
 * The square will be centered at the origin and lines will move with it as it translates.
 *
 */
public class MsgFixedFrame extends MsgSimulationElement {
	private static final long serialVersionUID = 8141600649826282869L;
	/**
	 * Origin marker; setBallRadius resizes it together with the lines.
	 */
	private Square square;
    /**
     * Filled in buildGeometry before updateLines runs, because updateLines writes into existing
     * Line objects.
     */
    private Line[] lines;
	/**
	 * Checked against the active document's model to decide whether that view's gravity vector
	 * applies; release clears it.
	 */
	private VmDocumentModel docModel;

	public MsgFixedFrame(String name, VmDocumentModel docModel) {
		super(name);
		this.docModel = docModel;
	}


	@Override
	public void buildController() { }


	@Override
	public void buildGeometry(Node rootNode) {

        // Build square:
        this.square = new Square(this.name + "-square", 0.2f);

        this.square.setModelBound(new BoundingBox());
        this.square.updateModelBound();


		// Parent of the lines, square and point, so one rotation orients the whole marker while
		// this node carries only the translation set in processData.
		Node initialRotation = new Node("initialRotation");


        // Build lines:
        this.lines = new Line[6];
        for (int i = 0; i < 6; i++) {
            this.lines[i] = new Line(this.name + "-line" + i);
            initialRotation.attachChild(this.lines[i]);
        }
        // 0.2 matches the square's initial side, so the lines and square start at the same scale.
        this.updateLines(0.2f);

        this.attachChild(initialRotation);

		// Align the node so that -z is pointing in the direction of the gravity vector

		Vector3f gravity = null;

		VmDocumentView view = VisualModelerFrameWindow.getCanvasPanel().getActiveDocument();

		// Gravity is read only when the active document is this frame's own model; with no active
		// view, or a different document, the default below is used.
		if ((view == null ? null : (VmDocumentModel)view.getModel()) == this.docModel) {
			gravity = view.getCanvasInfo().getGravityVector();
		}
		if (gravity == null) {
			gravity = new Vector3f(0, -1,0);
		}

		// We want to rotate z to be opposite of the gravity vector
		Vector3f src =		new Vector3f( 0f,  0f, -1f); // this is -z
		Vector3f dest =		gravity;
		// Carries local -z onto the gravity direction; the lines all slant toward -z, so after
		// this they lean along gravity.
		Quaternion  quat = MsgGraphicsUtil.rotateVectors(src, dest);
		initialRotation.setLocalRotation(quat);// Set the rotation of this object

		{
			Vector3f [] points = new Vector3f[1];
			points[0] = new Vector3f();
			// Single 3-pixel point at the local origin, marking the frame's center inside the
			// square.
			Point point = new Point(this.name + "-square", points, null, null ,null);
			point.setPointSize(3);
			initialRotation.attachChild(this.square);
			initialRotation.attachChild(point);
		}

        if (rootNode != null) {
            rootNode.attachChild(this);
        }
	}


	private void updateLines(float length) {

        float halfLength = length / 2.0f;

        FloatBuffer buff = BufferUtils.createFloatBuffer( new float[] {   // line 0
            halfLength, halfLength, 0f,
            halfLength, 0f, -halfLength });
        this.lines[0].reconstruct(buff, null, null, null);
        buff = BufferUtils.createFloatBuffer( new float[] {   // line 1
            0f, halfLength, 0f,
            0f, 0f, -halfLength });
        this.lines[1].reconstruct(buff, null, null, null);
        buff = BufferUtils.createFloatBuffer( new float[] {   // line 2
            -halfLength, halfLength, 0f,
            -halfLength, 0f, -halfLength});
        this.lines[2].reconstruct(buff, null, null, null);
        buff = BufferUtils.createFloatBuffer( new float[] {   // line 3
            halfLength, 0f, 0f,
            halfLength, -halfLength, -halfLength});
        this.lines[3].reconstruct(buff, null, null, null);
        buff = BufferUtils.createFloatBuffer( new float[] {   // line 4
            0f, 0f, 0f,
            0f, -halfLength, -halfLength});
        this.lines[4].reconstruct(buff, null, null, null);
        buff = BufferUtils.createFloatBuffer( new float[] {   // line 5
            -halfLength, 0f, 0f,
            -halfLength, -halfLength, -halfLength});
        this.lines[5].reconstruct(buff, null, null, null);


        // Bounds are rebuilt after each reconstruct so they match the new segment extents.
        for (int i = 0; i < 6; i++) {
            this.lines[i].setModelBound(new BoundingBox());
            this.lines[i].updateModelBound();
        }
    }


	@Override
	public void processData(VmSimulation simulation) {
		// Only the first sample of frame_b is used, so the marker sits at that single reported
		// position.
		float[][] pos = simulation.getPosition(name + ".frame_b");
		this.setLocalTranslation(new Vector3f(pos[0][0], pos[0][1], pos[0][2]));
	}

    @Override
    public void setBallRadius(float ballRadius) {
        // Square side and line length scale together: a ballRadius of 0.4 gives 1.0, so h = 0.5 in
        // updateLines.
        this.square.setLength(ballRadius * 2.5f);
        this.square.updateModelBound();
        this.updateLines(ballRadius * 2.5f);
    }

    @Override
	public RenderState[] getRenderStates() {
		return new RenderState[0];
	}

	@Override
	public String getVisibilityAttribute() {
		return "ImpliedVisible";
	}

	@Override
	public void release() {
		this.docModel = null;
        this.lines = null;
        this.square = null;

		super.release();
	}



    /**
     * Flat quad in the z = 0 plane, centered on its node, with sides of the given length.
     */
    private static class Square extends TriMesh {

        private static final long serialVersionUID = -894296327901110905L;
        protected float length;


        public Square(String name, float length) {
            super(name);
            this.length = length;
            this.updateGeometry();
        }

        public void setLength(float length) {
            this.length = length;
            this.updateGeometry();
        }

        protected void updateGeometry() {
            // allocate vertices
            this.setVertexBuffer(BufferUtils.createVector3Buffer(this.getVertexBuffer(), 4));
            this.setVertexCount(4);
            this.getVertexBuffer().put(this.length / 2.0f).put(this.length / 2.0f).put(0.0f);
            this.getVertexBuffer().put(-this.length / 2.0f).put(this.length / 2.0f).put(0.0f);
            this.getVertexBuffer().put(this.length / 2.0f).put(-this.length / 2.0f).put(0.0f);
            this.getVertexBuffer().put(-this.length / 2.0f).put(-this.length / 2.0f).put(0.0f);

            // Normals and indices depend only on the four-vertex layout, so they are built once
            // and kept when setLength rewrites the positions.
            if (this.getNormalBuffer() == null) {
                this.setNormalBuffer(BufferUtils.createVector3Buffer(4));
                for (int i = 0; i < 4; i++) {
                    this.getNormalBuffer().put(0.0f).put(0.0f).put(-1.0f);
                }
            }

            if (this.getIndexBuffer() == null) {
                this.setIndexBuffer(BufferUtils.createIntBuffer(new int [] {
                    0, 1, 2, 3, 2, 1, 2, 1, 0, 1, 2, 3}));
            }

        }
    }
}
