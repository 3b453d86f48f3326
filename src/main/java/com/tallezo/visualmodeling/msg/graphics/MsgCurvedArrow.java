/*
 * Builds a triangle mesh of a tube bent through a half circle in the XY plane, ending in a widened
 * head that tapers to a point. The vertices are rings of RADIAL_SAMPLES points stored one after
 * another: first LOOP_SAMPLES tube rings, then loopHeight head rings. The last loop stitches each
 * ring to the next. The radius setters only store a value, and the mesh changes only when
 * createGeometry runs.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.FastMath;
import com.jme.math.Vector3f;
import com.jme.scene.TriMesh;
import com.jme.util.geom.BufferUtils;

public class MsgCurvedArrow extends TriMesh
{
    private static final long serialVersionUID = 4487310996892573157L;

    private static final int LOOP_SAMPLES = 30;
    private static final int RADIAL_SAMPLES = 30;

    private float loopRadius;
    private float arrowRadius;

    public MsgCurvedArrow(String name, float loopRadius, float arrowRadius)
    {
        super(name);
        this.loopRadius = loopRadius;
        this.arrowRadius = arrowRadius;
        createGeometry();
    }

    public void setLoopRadius(final float loopRadius)
    {
        this.loopRadius = loopRadius;
    }

    public void setArrowRadius(final float arrowRadius)
    {
        this.arrowRadius = arrowRadius;
    }

    public void createGeometry()
    {
        final int loopHeight = 15;
        // Create space for our information.
        setVertexCount((LOOP_SAMPLES + loopHeight) * RADIAL_SAMPLES);

        setVertexBuffer(BufferUtils.createVector3Buffer(getVertexBuffer(), getVertexCount()));
        setNormalBuffer(BufferUtils.createVector3Buffer(getNormalBuffer(), getVertexCount()));

        // Each of the 44 gaps between consecutive rings holds 30 quads of two triangles, which
        // makes 2640 triangles and 7920 indices.
        setTriangleQuantity(
            2 * (LOOP_SAMPLES + loopHeight - 1) * RADIAL_SAMPLES);
        setIndexBuffer(BufferUtils.createIntBuffer(getIndexBuffer(), 3 * getTriangleCount()));

        for (int i = 0; i < LOOP_SAMPLES; i++) {
            // Angles step from 0 to PI in 29 steps, so the ring centres move from (0, loopRadius)
            // through (loopRadius, 0) to (0, -loopRadius).
            float angle = FastMath.PI * i / (LOOP_SAMPLES - 1);
            Vector3f sectionCenter =
                new Vector3f(FastMath.sin(angle) * loopRadius, FastMath.cos(angle) * loopRadius, 0.0f);

            for (int j = 0; j < RADIAL_SAMPLES; j++) {
                float radialAngle = FastMath.TWO_PI * j / RADIAL_SAMPLES;
                // Each ring lies in the plane spanned by the outward direction (sin angle, cos
                // angle, 0) and Z.
                Vector3f radialPoint = new Vector3f(
                    FastMath.sin(angle) * loopRadius + FastMath.sin(angle) * FastMath.cos(radialAngle) * arrowRadius,
                    FastMath.cos(angle) * loopRadius + FastMath.cos(angle) * FastMath.cos(radialAngle) * arrowRadius,
                    FastMath.sin(radialAngle) * arrowRadius);

                // Normals are unit-length directions from the ring centre towards the vertex.
                Vector3f normal = new Vector3f(FastMath.sin(angle) * FastMath.cos(radialAngle),
                    FastMath.cos(angle) * FastMath.cos(radialAngle), FastMath.sin(radialAngle));

                getVertexBuffer().put(radialPoint.x).put(radialPoint.y).put(radialPoint.z);
                getNormalBuffer().put(normal.x).put(normal.y).put(normal.z);
            }
        }

        // Arrow head: the tube widens and then tapers to a point.
        for (int i = 0; i < loopHeight; i++) {
            // The head keeps the tube's angular step, so its first ring sits where the last tube
            // ring is.
            float angle = FastMath.PI + (FastMath.PI * i) / (LOOP_SAMPLES - 1);
            // With loopHeight 15, the radius falls from 1.75*14/15, about 1.63 times arrowRadius,
            // to 0 at the last ring. This forms the step out and the point.
            float currentRadius = (arrowRadius * 1.75f * (loopHeight - i - 1)) / loopHeight;
            Vector3f sectionCenter =
                new Vector3f(FastMath.sin(angle) * loopRadius, FastMath.cos(angle) * loopRadius, 0.0f);

            for (int j = 0; j < RADIAL_SAMPLES; j++) {
                float radialAngle = FastMath.TWO_PI * j / RADIAL_SAMPLES;
                Vector3f radialPoint =
                    new Vector3f(FastMath.sin(angle) * loopRadius + FastMath.sin(angle) * FastMath.cos(radialAngle) *
                        currentRadius,
                        FastMath.cos(angle) * loopRadius + FastMath.cos(angle) * FastMath.cos(radialAngle) *
                            currentRadius,
                        FastMath.sin(radialAngle) * currentRadius);

                Vector3f normal = new Vector3f(FastMath.sin(angle) * FastMath.cos(radialAngle),
                    FastMath.cos(angle) * FastMath.cos(radialAngle), FastMath.sin(radialAngle));

                getVertexBuffer().put(radialPoint.x).put(radialPoint.y).put(radialPoint.z);
                getNormalBuffer().put(normal.x).put(normal.y).put(normal.z);
            }
        }

        for (int i = 0; i < (LOOP_SAMPLES + loopHeight) - 1; i++) {
            for (int j = 0; j < RADIAL_SAMPLES; j++) {
                int v = (i * RADIAL_SAMPLES) + j;

                // The last vertex of a ring links back to the first, which closes the tube.
                int jp = (j < (RADIAL_SAMPLES - 1)) ? (j + 1) : 0;

                int v1 = (i * RADIAL_SAMPLES) + jp;
                int v2 = (i * RADIAL_SAMPLES) + j + RADIAL_SAMPLES;
                int v3 = (i * RADIAL_SAMPLES) + jp + RADIAL_SAMPLES;

                // The triangles are (v, v1, v2) and (v3, v2, v1), where v and v1 are on ring i and
                // v2 and v3 are on ring i+1.
                getIndexBuffer().put(v).put(v1).put(v2).put(v3).put(v2).put(v1);
            }
        }
    }
}
