package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.FastMath;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.scene.TexCoords;
import com.jme.scene.TriMesh;
import com.jme.util.export.InputCapsule;
import com.jme.util.export.JMEExporter;
import com.jme.util.export.JMEImporter;
import com.jme.util.export.OutputCapsule;
import com.jme.util.geom.BufferUtils;

import java.io.IOException;

/**
 * Represents an disk section swept by a radius, where the angle of the
 * sweep can be controlled.
 */
public class MsgDiskSection extends TriMesh {

	private static final long serialVersionUID = 1L;
	/** Number of samples along the radius. */
    private int shellSamples;

    /** Number of samples around the swept angle. */
    private int radialSamples;

    /** Radius of the disk */
    private float radius;


    /**
     * Empty Constructor to be used internally only.
     */
    public MsgDiskSection() {
        super();
    }


    /**
     * Constructs a new disk section. Center of the object is the origin.
     *
     * @param name Name of the Disk Section
     * @param shellSamples Number of samples along the radius of the section
     * @param radialSamples Number of samples around the swept angle of the section
     * @param radius Desired radius of the section
     * @param angle The angle, measured from the X axis, which the sweep should extend past.
     *          A negative value sweeps clockwise, a positive value counter-clockwise.
     */
    public MsgDiskSection(String name, int shellSamples, int radialSamples, float radius, float angle) {
        super(name);
        updateGeometry(shellSamples, radialSamples, radius, angle);
    }


    public int getRadialSamples() {
        return radialSamples;
    }


    public float getRadius() {
        return radius;
    }


    public int getShellSamples() {
        return shellSamples;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.jme.scene.TriMesh#read(com.jme.util.export.JMEImporter)
     */
    @Override
    public void read(JMEImporter e) throws IOException {
        // The sweep angle is not stored, and read does not call updateGeometry; it only restores
        // the counts and radius. The keys and defaults must match write.
        super.read(e);
        InputCapsule capsule = e.getCapsule(this);
        shellSamples = capsule.readInt("shellSamples", 0);
        radialSamples = capsule.readInt("radialSamples", 0);
        radius = capsule.readFloat("radius", 0f);
    }


    /**
     * <code>updateGeometry</code> re-generates the disk section details,
     * using shellSamples, radialSamples, radius and angle.
     *
     * @param shellSamples the number of sampling points along the radius.
     * @param radialSamples the number of sampling points around the swept angle.
     * @param radius the radius of the disk.
     * @param angle the angle to sweep the radius towards.
     */
    public void updateGeometry(int shellSamples, int radialSamples, float radius, float angle) {
        this.shellSamples = shellSamples;
        this.radialSamples = radialSamples;
        this.radius = radius;

        final float shell_start;
        final float shell_end;

        // A negative angle sweeps the wedge ending at 2*PI. For example, -PI/2 gives a start of
        // 3*PI/2 and an end of 2*PI. A positive angle sweeps from 0 up to the angle modulo 2*PI.
        if ( angle < 0 ) {
            shell_start = FastMath.TWO_PI + (angle % FastMath.TWO_PI);
            shell_end = FastMath.TWO_PI;
        }
        else {
            shell_start = 0;
            shell_end = (angle % FastMath.TWO_PI);
        }

        // radialStep is the number of vertices on one spoke, excluding the shared centre.
        // shellStep is the number of gaps between spokes. Both must be at least 1, so both sample
        // counts must be at least 2, or the reciprocals below divide by zero.
        int shellStep = radialSamples - 1;
        int radialStep = shellSamples - 1;

        // allocate vertices
        setVertexCount(1 + (radialSamples * radialStep));
        setVertexBuffer(BufferUtils.createVector3Buffer(getVertexCount()));
        setNormalBuffer(BufferUtils.createVector3Buffer(getVertexCount()));
        getTextureCoords().set(0, new TexCoords(BufferUtils.createVector3Buffer(getVertexCount())));

        // allocate connectivity
        setTriangleQuantity((radialSamples - 1) * (2 * radialStep - 1));
        setIndexBuffer(BufferUtils.createIntBuffer(3 * getTriangleCount()));

        // generate verrtices

        // shared center vertex...
        getVertexBuffer().put(0f).put(0f).put(0f);

        // all normals point along +z...
        for ( int vertex = 0; vertex < getVertexCount(); vertex++ ) {
            getNormalBuffer().put(0f).put(0f).put(1f);
        }

        // shared center texture...
        getTextureCoords().get(0).coords.put(0.5f).put(0.5f);


        // generate all other vertices
        final float fShellStep = 1.0f / radialStep;
        final float fRadialStep = 1.0f / shellStep;

        final Vector3f normal = new Vector3f();
        final Vector2f texCoord = new Vector2f();
        for ( int shellPos = 0; shellPos < radialSamples; shellPos++) {

            final float fShellPos = shellPos * fRadialStep;

            // The first spoke lies exactly at shell_start and the last exactly at shell_end.
            final float shell = shell_start + ((shell_end - shell_start) * fShellPos);
            final float cosine = FastMath.cos(shell);
            final float sine = FastMath.sin(shell);
            final Vector3f shellRadial = new Vector3f(cosine, sine, 0f);

            for ( int radialPos = 1; radialPos < shellSamples; radialPos++ ) {
                // normal is reused as a scratch vector for a point on the unit disk. Its distance
                // from the centre is radialPos / (shellSamples - 1), which reaches 1 on the outer
                // rim.
                normal.set(shellRadial).multLocal(fShellStep * radialPos);

                // Spoke shellPos occupies indices shellPos * radialStep + 1 through shellPos *
                // radialStep + radialStep; index 0 is the centre.
                int index = radialPos + (shellPos * radialStep);
                // texture coord...
                texCoord.x = 0.5f * (1.0f + normal.x);
                texCoord.y = 0.5f * (1.0f + normal.y);
                BufferUtils.setInBuffer(texCoord, getTextureCoords().get(0).coords, index);


                // vertex...
                normal.multLocal(radius);
                BufferUtils.setInBuffer(normal, getVertexBuffer(), index);
            }
        }

        // generate connectivity

        int index = 0;
        int i0 = 0;
        int i1 = 1;
        int i2;
        int iStart;
        int minusRadial;
        int plusRadial;

        for (int radialPos = 1; radialPos < radialSamples; radialPos++) {
            getIndexBuffer().put(0);
            // The centre triangle joins the innermost vertices of spokes i0 and i1.
            getIndexBuffer().put(1 + (radialStep * i0));
            getIndexBuffer().put(1 + (radialStep * i1));
            index += 3;

            // Each ring quad between the two spokes is split into two triangles.
            for (int shellPos = 1; shellPos < radialStep; shellPos++, index += 6) {
                iStart = shellPos + (radialStep * i0);
                minusRadial = iStart;
                plusRadial = shellPos + (radialStep * i1);
                i2 = plusRadial + 1;

                getIndexBuffer().put(minusRadial);
                getIndexBuffer().put(minusRadial + 1);
                getIndexBuffer().put(i2);

                getIndexBuffer().put(minusRadial);
                getIndexBuffer().put(i2);
                getIndexBuffer().put(plusRadial);
            }

            // Moves on to the next pair of adjacent spokes.
            i0 = i1++;
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.jme.scene.TriMesh#write(com.jme.util.export.JMEExporter)
     */
    @Override
    public void write(JMEExporter e) throws IOException {
        super.write(e);
        OutputCapsule capsule = e.getCapsule(this);
        // The keys and defaults must stay in step with read.
        capsule.write(shellSamples, "shellSamples", 0);
        capsule.write(radialSamples, "radialSamples", 0);
        capsule.write(radius, "radius", 0f);
    }


}
