package com.tallezo.visualmodeling.msg.io;

import com.jme.app.SimpleGame;
import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Geometry;
import com.jme.scene.TriMesh;
import com.jme.util.geom.BufferUtils;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.WmiConsoleLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads an STL file in either ASCII or binary form into a jME TriMesh. Each triangle gets three
 * unshared vertices, and every vertex carries the face normal.
 */
public class StlImporter {

    public static final String ASCII = "ascii";
    public static final String FACET_NORMAL = "facet normal";
    public static final String VERTEX = "vertex";
    public static final String OUTER_LOOP = "outer loop";
    public static final String END_LOOP = "endloop";
    public static final String END_FACET = "endfacet";

    /**
     * Load the Stl file given by f into a TriMesh.
     *
     * @param f	The Stl file to be loaded.
     * @param name	The name of the resulting mesh.
     * @throws IOException
     */
    public static TriMesh loadStl(File f, String name) throws IOException {
        InputStream stream = new FileInputStream(f);
        try {
            return loadStl(stream, name);
        } finally {
            stream.close();
        }
    }

    /**
     * Returns null when neither format yields a mesh. The caller owns the stream, which is not
     * closed here.
     */
    public static TriMesh loadStl(InputStream stream, String name) throws IOException {
        // buffered so that mark/reset is supported for any source stream
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));

        //I determine whether the file is binary or not by looking for the "solid"
        //keyword, required by ascii, but completely optional for binary.
        TriMesh triMesh = null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            sb.append((char) in.readUnsignedByte());
        }

        // The mark is set after the 5 "solid" bytes have already been read, so a reset resumes at
        // byte 5. importBinary therefore skips 75 bytes instead of 80 to reach the triangle count.
        in.mark(Integer.MAX_VALUE);
        if ("solid".equals(sb.toString())) {
            triMesh = importAscii(in, name);
        }

        // A file that starts with "solid" but gives no usable ASCII facets falls back to the
        // binary parser, since binary headers may also begin with "solid".
        if (triMesh == null) {
            in.reset();
            triMesh = importBinary(in, name);
        }

        if (triMesh == null) {
            WmiConsoleLog.logMessage(StlImporter.class, "error importing stl");
        }

        return triMesh;
    }

    /**
     * Load the given inputstream as ASCII STL. This can only be called once
     * ASCII verification has been completed.
     *
     * @param in
     * @param name
     * @return
     * @throws IOException
     */
    private static TriMesh importAscii(DataInputStream in, String name) throws IOException {
        Vector<Vector3f> normals = new Vector<Vector3f>();
        Vector<Vector3f> points = new Vector<Vector3f>();

        //slurp in data
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer sb = new StringBuffer();

        // read until end of stream
        int c;
        while ((c = reader.read()) != -1) {
            sb.append((char) c);
        }

        String data = sb.toString();

        StringTokenizer tok = new StringTokenizer(data, "\r\n");
        while (tok.hasMoreTokens()) {
            String line = tok.nextToken().trim();

            // Each normal is added three times so that there is one normal per vertex. This keeps
            // the normal and vertex counts equal, which the check below depends on.
            if (line.startsWith(FACET_NORMAL)) {
                line = line.substring(FACET_NORMAL.length()).trim();

                Vector3f normal = getVector(line);
                normals.add(normal);
                normals.add(new Vector3f(normal));
                normals.add(new Vector3f(normal));

                //should be outer loop
                tok.nextToken().trim();

                //here there should be three vertices
                for (int i = 0; i < 3; i++) {
                    line = tok.nextToken().trim();
                    if (line.startsWith(VERTEX)) {
                        line = line.substring(VERTEX.length()).trim();
                        points.add(getVector(line));
                    }
                }

                //shoud be endloop and endfacet
                tok.nextToken().trim();
                tok.nextToken().trim();
            }
        }

        Vector3f[] vertices = new Vector3f[points.size()];
        points.toArray(vertices);

        Vector3f[] vertexNormals = new Vector3f[normals.size()];
        normals.toArray(vertexNormals);

        IntBuffer index = BufferUtils.createIntBuffer(normals.size());
        for (int i = 0; i < normals.size(); i++) {
            index.put(i);
        }

        // Returns null, leading to the binary fallback, when there are no vertices or the counts
        // differ, for example because a vertex line was missing.
        if (vertices.length != 0 && vertices.length == vertexNormals.length) {
            FloatBuffer positions = BufferUtils.createFloatBuffer(vertices);
            FloatBuffer normalBuffer = BufferUtils.createFloatBuffer(vertexNormals);

            return new TriMesh(name, positions, normalBuffer, null, null, index);
        }

        return null;
    }

    /**
     * Get the vector represented as space delimited floats contained in line.
     *
     * @param line
     * @return
     */
    private static Vector3f getVector(String line) {
        // Returns null when the line has fewer than three parseable floats. The line is printed
        // for diagnosis.
        String[] floats = line.split("\\s+");

        Vector3f ret = null;

        try {

            ret = new Vector3f(
                    Float.valueOf(floats[0]).floatValue(),
                    Float.valueOf(floats[1]).floatValue(),
                    Float.valueOf(floats[2]).floatValue());
        } catch (Throwable t) {
            System.out.println(line);
        }

        return ret;
    }

    /**
     * Parse the inputstream as binary STL.
     *
     * @param in
     * @param name
     * @throws IOException
     */
    private static TriMesh importBinary(DataInputStream in, String name) throws IOException {
        int i1;

        // skip header
        for (i1 = 0; i1 < 75; i1++) {
            in.readUnsignedByte();
        }

        int trianglesUNumber = parseInt(in);
        // Rejects negative counts, and counts where triangles times 3 vertices would overflow an
        // int index.
        if (trianglesUNumber < 0 || trianglesUNumber > Integer.MAX_VALUE / 3) {
            throw new IOException("invalid triangle count: " + trianglesUNumber);
        }

        // read in triangles; storage grows with the data actually read
        Vector<Vector3f> pointList = new Vector<Vector3f>();
        Vector<Vector3f> normalList = new Vector<Vector3f>();

        // Each record is 50 bytes: a normal (12), three vertices (36) and an attribute word (2). A
        // truncated file throws EOFException from readUnsignedByte.
        for (i1 = 0; i1 < trianglesUNumber; i1++) {
            // skip the stored facet normal, it is recomputed below
            parseFloat(in);
            parseFloat(in);
            parseFloat(in);

            Vector3f[] tri = new Vector3f[3];
            for (int j = 0; j < 3; j++) {
                float x = parseFloat(in);
                float y = parseFloat(in);
                float z = parseFloat(in);

                tri[j] = new Vector3f(x, y, z);
            }

            //calc normals
            float ax = tri[1].x - tri[0].x;
            float ay = tri[1].y - tri[0].y;
            float az = tri[1].z - tri[0].z;

            float bx = tri[2].x - tri[0].x;
            float by = tri[2].y - tri[0].y;
            float bz = tri[2].z - tri[0].z;

            // The cross product of edges (v1-v0) and (v2-v0) gives the face normal, so
            // counter-clockwise winding points outward. A degenerate triangle gets a zero normal
            // rather than NaN.
            float nx = (ay * bz) - (by * az);
            float ny = (bx * az) - (ax * bz);
            float nz = (ax * by) - (bx * ay);

            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);

            if (length > 0.0) {
                nx /= length;
                ny /= length;
                nz /= length;
            } else {
                nx = ny = nz = 0f;
            }

            Vector3f normal = new Vector3f(nx, ny, nz);
            for (int j = 0; j < 3; j++) {
                pointList.add(tri[j]);
                normalList.add(normal);
            }


            // Skips the 2-byte attribute count. read() returns -1 at end of stream instead of
            // throwing.
            in.read();
            in.read();
        }

        Vector3f[] points = pointList.toArray(new Vector3f[pointList.size()]);
        Vector3f[] normals = normalList.toArray(new Vector3f[normalList.size()]);
        int[] indices = new int[points.length];
        for (int k = 0; k < indices.length; k++) {
            indices[k] = k;
        }

        FloatBuffer positionBuffer = BufferUtils.createFloatBuffer(points);
        FloatBuffer normalBuffer = BufferUtils.createFloatBuffer(normals);
        return new TriMesh(name, positionBuffer, normalBuffer, null, null, BufferUtils.createIntBuffer(indices));
    }

    /**
     * parse out a float from an input stream
     *
     * @param stream
     * @return
     * @throws IOException
     */
    private static float parseFloat(DataInputStream stream) throws IOException {
        int i;

        i = parseInt(stream);

        return (Float.intBitsToFloat(i));
    }

    /**
     * parse out an int from an input stream
     *
     * @param stream
     * @return
     * @throws IOException
     */
    private static int parseInt(DataInputStream stream) throws IOException {
        int b1, b2, b3, b4;

        b1 = stream.readUnsignedByte();

        b2 = stream.readUnsignedByte();

        b3 = stream.readUnsignedByte();

        b4 = stream.readUnsignedByte();

        // Little-endian: bytes 01 00 00 00 give 1. Overflow into the sign bit gives negative
        // values, which are rejected for the count.
        return (b4 * 256 * 256 * 256) + (b3 * 256 * 256) + (b2 * 256) + b1;
    }

    /**
     * Manual viewer that loads a fixed path and shows the mesh in a jME SimpleGame.
     */
    public static void main(String[] args) {
        File f = new File("c:\\cube.stla");
        try {
            TriMesh mesh = loadStl(f, "test");
            mesh.setSolidColor(ColorRGBA.lightGray);
            TestGame game = new TestGame(mesh);
            game.start();
        } catch (IOException e) {
            WmiErrorLog.log(e);
        }
    }

    private static class TestGame extends SimpleGame {

        private Geometry displayGeo;

        private TestGame(Geometry displayGeo) {
            this.displayGeo = displayGeo;
        }

        protected void simpleInitGame() {
            display.setTitle("A Simple Test");
            displayGeo.setModelBound(new BoundingBox());
            displayGeo.updateModelBound();
            rootNode.attachChild(displayGeo);
        }
    }
}
