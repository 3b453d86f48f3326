package com.tallezo.visualmodeling.msg.view;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.jme.intersection.PickData;
import com.jme.intersection.TrianglePickResults;
import com.jme.math.FastMath;
import com.jme.math.Matrix3f;
import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.system.DisplaySystem;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.MsgInteractiveNode;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.components.PickFilter;
import com.tallezo.visualmodeling.msg.components.PickMode;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmSelection;

/**
 * Helpers for the 3D view: they turn component parameters (held as Dag trees) into positions,
 * rotations and initial-condition types, write changed values back, and find and mark scene nodes.
 * <p>
 * Vectors are parameters holding a list (or vector) of numbers; a number may carry a unit, which is
 * ignored. A value that is not a number (a symbol, an expression) reads as NaN, which the views take
 * as "defined parametrically". Rotations are three angles applied about the axes of a
 * {@link RotationType} in turn, each about the axis of the already rotated frame.
 */
public class MsgViewUtil {

    /** How a DOF control's value sits in its parameter: a scalar, or element i of a 2- or 3-list. */
    public static enum DagType { FLOAT, FLOAT_2_0, FLOAT_2_1, FLOAT_3_0, FLOAT_3_1, FLOAT_3_2 }

    /**
     * The initial-condition treatment of a component's translation or rotation (parameters such
     * as "MechTranTree" and "MechRotTree").
     */
    public static enum ICType { IGNORE, GUESS, ENFORCE }

    /** The axis sequence (1 = x, 2 = y, 3 = z) about which three rotation angles are applied. */
    public static class RotationType {
        /**
         * Only copies leave the class, so a sequence cannot change after construction.
         */
        private final int[] _axes;

        public RotationType(int first, int second, int third) {
            _axes = new int[] {first, second, third};
        }

        public int[] toArray() {
            return _axes.clone();
        }
    }

    /** Axis codes returned by getAnglesAndType: x, y, z and their negatives (see MsgJoint). */
    private static final int AXIS_X = 0, AXIS_Y = 1, AXIS_Z = 2, AXIS_NZ = 3, AXIS_NY = 4, AXIS_NX = 5;

    /**
     * Indexed by axis number minus one.
     */
    private static final Vector3f[] AXES = {Vector3f.UNIT_X, Vector3f.UNIT_Y, Vector3f.UNIT_Z};

    // ------------------------------------------------------------------ rotations

    /**
     * The rotation of three angles applied in turn about the axes of the sequence: angle i
     * about axis type[i] of the frame rotated by the angles before it.
     */
    public static Quaternion composeRotation(float[] angles, RotationType type) {
        // No sequence means x, y, z.
        int[] axes = type != null ? type.toArray() : new int[] {1, 2, 3};
        Quaternion result = new Quaternion();
        for (int i = 0; i < 3; i++) {
            // An axis outside 1 to 3 reads as x.
            Quaternion step = new Quaternion().fromAngleNormalAxis(angles[i], AXES[axisIndex(axes[i])]);
            // Multiplying on the right turns about the axis of the frame already rotated. Angles
            // (π/2, 0, 0) with x, y, z give a quarter turn about x.
            result = result.mult(step);
        }
        return result;
    }

    /**
     * The three angles that give the rotation q when applied about the axes of the sequence
     * (the inverse of composeRotation).
     * @param order the axis sequence, 1 = x, 2 = y, 3 = z
     */
    public static float[] quaternionToAngles(Quaternion q, int[] order) {
        Matrix3f m = q.toRotationMatrix();
        // Axis numbers 1 to 3 become matrix indices 0 to 2.
        int i = axisIndex(order[0]);
        int j = axisIndex(order[1]);
        int k = axisIndex(order[2]);
        float[] angles = new float[3];
        if (i != k) {
            // Tait-Bryan sequence, e.g. x-y-z
            float e = parity(i, j, k);
            // Clamped so rounding just past ±1 does not give NaN. The middle angle lies within
            // ±π/2; at those ends the first and third angles are not unique.
            angles[1] = FastMath.asin(clamp(e * m.get(i, k)));
            angles[0] = FastMath.atan2(-e * m.get(j, k), m.get(k, k));
            angles[2] = FastMath.atan2(-e * m.get(i, j), m.get(i, i));
        } else {
            // proper Euler sequence, e.g. z-x-z
            int n = 3 - i - j;
            // The axis left over, since the indices add up to 3: z, x, z gives y.
            float e = parity(i, j, n);
            // Here the middle angle lies within 0 to π.
            angles[1] = FastMath.acos(clamp(m.get(i, i)));
            angles[0] = FastMath.atan2(m.get(j, i), -e * m.get(n, i));
            angles[2] = FastMath.atan2(m.get(i, j), e * m.get(i, n));
        }
        return angles;
    }

    /**
     * Read a rotation sequence from three numbers; anything that is not a sequence of axes 1 to 3
     * with no axis twice in a row gives the sequence 1, 2, 3.
     */
    public static RotationType parseRotType(float[] data) {
        if (data != null && data.length >= 3) {
            // Rounded so values such as 2.0000001 count; NaN rounds to 0 and falls back to the
            // default. 3, 1, 3 is taken; 1, 1, 2 is not.
            int a = Math.round(data[0]), b = Math.round(data[1]), c = Math.round(data[2]);
            if (inAxisRange(a) && inAxisRange(b) && inAxisRange(c) && a != b && b != c) {
                return new RotationType(a, b, c);
            }
        }
        return new RotationType(1, 2, 3);
    }

    /**
     * The rotation of a rigid body frame or fixed frame view from its "InitAng" and "RotType"
     * parameters: the identity without "InitAng", null when an angle is not a number.
     */
    public static Quaternion getRotationForRBFOrFF(MsgConstructView view) throws WmiNoReadAccessException {
        // The view's model must be a VmIconModel.
        VmIconModel model = (VmIconModel) view.getModel();
        float[] angles = null;
        RotationType type = null;
        for (VmSubmodel.VmModelParameter param : model.getParameters()) {
            // If a parameter appears twice, the last one wins.
            if ("InitAng".equals(param.getName())) {
                angles = getParamTriple(param);
            } else if ("RotType".equals(param.getName())) {
                type = parseRotType(getDagTriple(param.getValue()));
            }
        }
        if (angles == null) {
            return new Quaternion();
        }
        // Null, not the identity, tells the caller an angle is defined parametrically.
        if (Float.isNaN(angles[0]) || Float.isNaN(angles[1]) || Float.isNaN(angles[2])) {
            return null;
        }
        return composeRotation(angles, type);
    }

    /**
     * The initial position and rotation of a body from its parameters "InitPos", "InitAng" and
     * "RotType" and its initial-condition types "MechTranTree" and "MechRotTree". Values that are
     * not numbers are NaN in the position and the angles (the rotation is then the identity).
     */
    public static MsgMassPosition getPositionFromParams(MsgConstructView view) throws WmiNoReadAccessException {
        VmIconModel model = (VmIconModel) view.getModel();
        Vector3f position = new Vector3f();
        // Without "InitAng" the angles stay 0 and the rotation is the identity. Without "InitPos"
        // the position stays at the origin.
        float[] angles = new float[3];
        RotationType type = new RotationType(1, 2, 3);
        for (VmSubmodel.VmModelParameter param : model.getParameters()) {
            if ("InitPos".equals(param.getName())) {
                getLengthVectorFromParameter(param, position);
            } else if ("InitAng".equals(param.getName())) {
                angles = getParamTriple(param);
            } else if ("RotType".equals(param.getName())) {
                type = parseRotType(getDagTriple(param.getValue()));
            }
        }
        // The NaN angles still go into the result, so views can tell the rotation is parametric.
        Quaternion rotation = Float.isNaN(angles[0]) || Float.isNaN(angles[1]) || Float.isNaN(angles[2])
                ? new Quaternion() : composeRotation(angles, type);
        return new MsgMassPosition(position, rotation, getICType(model, "MechTranTree"),
                getICType(model, "MechRotTree"), angles, type);
    }

    // ------------------------------------------------------------------ axes

    /**
     * The direction named by an axis value: a selector name such as "...UnitVector.posX",
     * "negZ", "x", "-y", or a vector such as "[0, 0, 1]" or "<1,0,0>". The zero vector when the
     * text names no direction.
     */
    public static Vector3f getVectorFromString(String text) {
        if (text == null) {
            return new Vector3f();
        }
        String name = text.trim();
        // A vector such as "<0.5,0,1>" has a dot too. Its suffix matches no axis name, and the
        // whole text is parsed below.
        int dot = name.lastIndexOf('.');
        // A fixed locale, so case folds the same under every default locale.
        String last = (dot >= 0 ? name.substring(dot + 1) : name).toLowerCase(Locale.ENGLISH);
        float sign = 1f;
        if (last.startsWith("pos") || last.startsWith("+")) {
            // "posX" and "+x" both become "x"; "negZ" and "-z" become "z" with sign -1.
            last = last.substring(last.startsWith("+") ? 1 : 3);
        } else if (last.startsWith("neg") || last.startsWith("-")) {
            sign = -1f;
            last = last.substring(last.startsWith("-") ? 1 : 3);
        }
        if (last.equals("x")) {
            return new Vector3f(sign, 0f, 0f);
        } else if (last.equals("y")) {
            return new Vector3f(0f, sign, 0f);
        } else if (last.equals("z")) {
            return new Vector3f(0f, 0f, sign);
        }
        // Brackets become spaces, then commas, semicolons or blanks split the text: "[0, 0, 1]"
        // and "1 0 0" both give three parts. Any other count gives the zero vector.
        String[] parts = name.replaceAll("[\\[\\]<>(){}]", " ").trim().split("\\s*[,;]\\s*|\\s+");
        if (parts.length == 3) {
            try {
                return new Vector3f(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
            } catch (NumberFormatException e) {
                // not a vector
            }
        }
        return new Vector3f();
    }

    /**
     * The unit vector of an axis value (see getVectorFromString).
     */
    public static Vector3f getUnitVector(String axis) {
        Vector3f v = getVectorFromString(axis);
        // The zero vector stays zero rather than being divided by its length.
        return v.length() > 0f ? v.normalizeLocal() : v;
    }

    /**
     * Fill in the angles (as for new Quaternion(angles)) that turn the z axis, along which a DOF
     * control is built, onto the axis, and return the axis code: 0, 1, 2 for x, y, z, 5, 4, 3
     * for -x, -y, -z, and -1 for another direction.
     */
    public static int getAnglesAndType(String axis, float[] angles) {
        Vector3f v = getUnitVector(axis);
        int code = -1;
        for (int i = 0; i < 3; i++) {
            float c = v.dot(AXES[i]);
            // About 0.8° of tolerance, since acos(0.9999) is about 0.0141 radians.
            if (c > 0.9999f) {
                code = new int[] {AXIS_X, AXIS_Y, AXIS_Z}[i];
            } else if (c < -0.9999f) {
                code = new int[] {AXIS_NX, AXIS_NY, AXIS_NZ}[i];
            }
        }
        // For the zero vector the angles are left as they are and the code is -1.
        if (v.length() > 0f) {
            Vector3f turnAxis = Vector3f.UNIT_Z.cross(v);
            float angle = Vector3f.UNIT_Z.angleBetween(v);
            Quaternion q = new Quaternion();
            // The cross product vanishes along ±z. +z needs no turn, so the angles become 0; -z
            // needs a half turn about y.
            if (turnAxis.length() > FastMath.FLT_EPSILON) {
                // v is already unit length, as angleBetween needs.
                q.fromAngleNormalAxis(angle, turnAxis.normalizeLocal());
            } else if (v.z < 0f) {
                q.fromAngleNormalAxis(FastMath.PI, Vector3f.UNIT_Y);
            }
            // angles must hold three entries.
            q.toAngles(angles);
        }
        return code;
    }

    // ------------------------------------------------------------------ reading parameters

    /**
     * The numbers of a vector value: a list, an expression sequence, a Vector or a table; NaN for
     * entries that are not numbers and for entries missing out of three.
     */
    public static float[] getDagTriple(Dag dag) {
        Dag[] entries = entries(dag);
        // Missing entries stay NaN and entries past three are ignored: [1, 2] gives (1, 2, NaN).
        float[] result = new float[] {Float.NaN, Float.NaN, Float.NaN};
        for (int i = 0; i < 3 && i < entries.length; i++) {
            result[i] = (float) DagUtil.parseDouble(entries[i], true);
        }
        return result;
    }

    /** The three numbers of a parameter's vector value (see getDagTriple). */
    public static float[] getParamTriple(VmSubmodel.VmModelParameter param) {
        return getDagTriple(param.getValue());
    }

    /** Set result to the three numbers of a parameter's vector value (see getDagTriple). */
    public static void getLengthVectorFromParameter(VmSubmodel.VmModelParameter param, Vector3f result) {
        float[] values = getParamTriple(param);
        result.set(values[0], values[1], values[2]);
    }

    /** The number of a parameter's value, its unit ignored; NaN if it is not a number. */
    public static float parseNumberWithUnits(VmSubmodel.VmModelParameter param) {
        return safeParseFloatEvalf(param.getValue());
    }

    /** The number of a value, its unit ignored; NaN (and no exception) if it is not a number. */
    public static float safeParseFloatEvalf(Dag dag) {
        try {
            // Any runtime failure while reading the value gives NaN.
            return (float) DagUtil.parseDouble(dag, true);
        } catch (RuntimeException e) {
            return Float.NaN;
        }
    }

    /** The number of a parameter of the model (see parseNumberWithUnits); NaN if it has none. */
    public static float getModelFloatParameter(WmiModel model, String name) {
        return readParameter(model, name, 1)[0];
    }

    /** The first two numbers of a vector parameter of the model (see getDagTriple). */
    public static Vector2f getModel2FloatParameter(WmiModel model, String name) {
        float[] values = readParameter(model, name, 3);
        return new Vector2f(values[0], values[1]);
    }

    /** The three numbers of a vector parameter of the model (see getDagTriple). */
    public static Vector3f getModel3FloatParameter(WmiModel model, String name) {
        float[] values = readParameter(model, name, 3);
        return new Vector3f(values[0], values[1], values[2]);
    }

    /** Read a scalar (size 1) or vector parameter under a read lock; NaN for what is missing. */
    private static float[] readParameter(WmiModel model, String name, int size) {
        // Also NaN when the lock is not granted, the parameter is missing or reading is denied
        // (the last is logged).
        float[] values = new float[] {Float.NaN, Float.NaN, Float.NaN};
        if (WmiModelLock.readLock(model, true)) {
            try {
                VmSubmodel.VmModelParameter param = findParameter(model, name);
                if (param != null) {
                    // Any size but 1 reads three numbers; the two-number reader uses the first
                    // two.
                    values = size == 1 ? new float[] {parseNumberWithUnits(param)} : getParamTriple(param);
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                // In finally, so the lock is released even when reading throws; only reached when
                // the lock was granted.
                WmiModelLock.readUnlock(model);
            }
        }
        return values;
    }

    /**
     * The initial-condition type held by a parameter of the model: a name or string ending in
     * "ignore", "guess" or "enforce", an integer 0, 1 or 2, or true (enforce) and false (ignore).
     * IGNORE when the model has no such parameter.
     */
    public static ICType getICType(WmiModel model, String name) throws WmiNoReadAccessException {
        VmSubmodel.VmModelParameter param = findParameter(model, name);
        Dag value = param != null ? DagUtil.unwrapExpSeq(param.getValue()) : null;
        if (value == null) {
            return ICType.IGNORE;
        }
        if (DagUtil.isInt(value)) {
            int index = DagUtil.parseInt(value);
            // Integers are the ordinals, so the order of ICType is part of the stored form: 0
            // ignore, 1 guess, 2 enforce. Other integers read as IGNORE.
            return index >= 0 && index < ICType.values().length ? ICType.values()[index] : ICType.IGNORE;
        }
        String text = value.getData();
        if (text != null) {
            text = text.toLowerCase(Locale.ENGLISH);
            // endsWith lets qualified names such as "...ICType.enforce" match. "false" and any
            // other text read as IGNORE.
            if (text.endsWith("enforce") || text.equals("true")) {
                return ICType.ENFORCE;
            } else if (text.endsWith("guess")) {
                return ICType.GUESS;
            }
        }
        return ICType.IGNORE;
    }

    // ------------------------------------------------------------------ writing parameters

    /**
     * Set the initial-condition type parameter of the model, in the form its present value has
     * (see getICType); a new parameter holds the name ignore, guess or enforce.
     */
    public static void updateICType(WmiModel model, String name, ICType type)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel.VmModelParameter param = findParameter(model, name);
        Dag old = param != null ? DagUtil.unwrapExpSeq(param.getValue()) : null;
        // Gives "ignore", "guess" or "enforce", the words getICType looks for.
        String word = type.name().toLowerCase(Locale.ENGLISH);
        Dag value;
        // The new value keeps the form of the old one, so its kind does not change.
        if (old != null && DagUtil.isInt(old)) {
            value = DagUtil.createIntDag(type.ordinal());
        } else if (old != null && (DagUtil.isNameNamed(old, "true") || DagUtil.isNameNamed(old, "false"))) {
            // A boolean holds only two states: GUESS is written as true and reads back as ENFORCE.
            value = DagUtil.createNameDag(type == ICType.IGNORE ? "false" : "true");
        } else if (old != null && DagUtil.isText(old) && old.getData() != null) {
            String text = old.getData();
            int dot = text.lastIndexOf('.');
            // The qualifier is kept: "ICType.guess" set to ENFORCE becomes "ICType.enforce".
            String prefix = dot >= 0 ? text.substring(0, dot + 1) : "";
            value = DagUtil.isString(old) ? DagUtil.createStringDag(prefix + word) : DagUtil.createNameDag(prefix + word);
        } else {
            value = DagUtil.createNameDag(word);
        }
        updateModelParameter(model, value, name);
    }

    /**
     * Replace the value of the model's parameter of that name (adding the parameter if the model
     * has none). Only component (icon) models have parameters; others are left as they are.
     */
    public static void updateModelParameter(WmiModel model, Dag value, String name)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (!(model instanceof VmIconModel)) {
            return;
        }
        VmIconModel icon = (VmIconModel) model;
        // A new list is built and set as a whole, and the listed parameter objects are not
        // changed. Only the first parameter of that name is replaced.
        List<VmSubmodel.VmModelParameter> params = new ArrayList<VmSubmodel.VmModelParameter>();
        boolean found = false;
        List<VmSubmodel.VmModelParameter> current = icon.getParameters();
        if (current != null) {
            for (VmSubmodel.VmModelParameter param : current) {
                if (!found && name.equals(param.getName())) {
                    VmSubmodel.VmModelParameter copy = param.createCopy();
                    copy.setValue(value);
                    params.add(copy);
                    found = true;
                } else {
                    params.add(param);
                }
            }
        }
        if (!found) {
            params.add(new VmSubmodel.VmModelParameter(name, "", value, null));
        }
        icon.setParameters(params);
    }

    public static void updateModelFloatParameter(WmiModel model, float value, String name)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel.VmModelParameter param = findParameter(model, name);
        // The old value's unit, if any, is kept.
        updateModelParameter(model, number(param != null ? param.getValue() : null, value), name);
    }

    public static void updateModel2FloatParameter(WmiModel model, Vector2f value, String name)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Each entry keeps the unit of the old entry at the same position.
        updateModelParameter(model, numberList(model, name, new float[] {value.x, value.y}), name);
    }

    public static void updateModel3FloatParameter(WmiModel model, Vector3f value, String name)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        updateModelParameter(model, numberList(model, name, new float[] {value.x, value.y, value.z}), name);
    }

    /** Add delta to the three numbers of the parameter (missing or non-numeric ones count as 0). */
    public static void relativeUpdateModel3FloatParameter(WmiModel model, Vector3f delta, String name)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Vector3f value = getModel3FloatParameter(model, name);
        // Non-numeric entries count as 0, so the sum replaces them: (NaN, 2, 3) plus (1, 1, 1)
        // gives (1, 3, 4).
        value.set(Float.isNaN(value.x) ? 0f : value.x, Float.isNaN(value.y) ? 0f : value.y, Float.isNaN(value.z) ? 0f : value.z);
        updateModel3FloatParameter(model, value.addLocal(delta), name);
    }

    // ------------------------------------------------------------------ views and ports

    /**
     * The view and port (".frame_b" ...) that the port of a view is connected to in its assembly;
     * a body is preferred to another visualization. Null when the port is not connected.
     */
    public static PortView retrieveAttachedViewAndPort(MsgConstructView view, String port) throws WmiNoReadAccessException {
        if (!(view.getParentView() instanceof MsgPartAssemblyView)) {
            return null;
        }
        MsgPartAssemblyView assembly = (MsgPartAssemblyView) view.getParentView();
        PortView found = null;
        // Connections are looked up by view name plus port, e.g. "body1" and ".frame_a".
        for (PortView connected : assembly.getConnected(view.getName() + port, false)) {
            MsgConstructView other = connected.getView();
            if (other == null || other == view) {
                continue;
            }
            // The first connection is taken. It is replaced only when it is a visualization and a
            // later one is not.
            if (found == null || (found.getView().isVisualization() && !other.isVisualization())) {
                String name = connected.getPort();
                int dot = name.lastIndexOf('.');
                // The port keeps its last dotted part, dot included: "body2.frame_b" gives
                // ".frame_b", and "frame_b" becomes ".frame_b".
                found = new PortView(dot >= 0 ? name.substring(dot) : "." + name, other);
            }
        }
        return found;
    }

    /**
     * The one 3D view selected in a document (the active document if the given view has no
     * selection of its own), or null when none or several are.
     */
    public static MsgConstructView getUniqueSelectedView(WmiMathDocumentView docView) {
        WmiSelection selection = docView != null ? docView.getSelection() : null;
        if (!(selection instanceof VmSelection)) {
            VmDocumentView active = VisualModelerFrameWindow.getActiveDocument();
            selection = active != null ? active.getSelection() : null;
        }
        if (!(selection instanceof VmSelection)) {
            return null;
        }
        MsgConstructView unique = null;
        for (WmiView view : (VmSelection) selection) {
            // The same view listed again counts once; a second, different view gives null.
            if (view instanceof MsgConstructView && view != unique) {
                if (unique != null) {
                    return null;
                }
                unique = (MsgConstructView) view;
            }
        }
        return unique;
    }

    /** Move a point given in a node's coordinates to world coordinates, in place. */
    public static void updatePortPosition(Vector3f point, Spatial node) {
        // Refreshed first, so the conversion uses the node's current transform.
        node.updateWorldVectors();
        node.localToWorld(point, point);
    }

    // ------------------------------------------------------------------ scene

    /**
     * The ray from the eye through a screen position (pixels, y up) of a camera (the renderer's
     * camera if none is given).
     */
    public static Ray getMouseRay(Vector2f screenPos, MsgCamera camera) {
        Camera cam = camera != null ? camera.getCamera() : null;
        if (cam == null) {
            cam = DisplaySystem.getDisplaySystem().getRenderer().getCamera();
        }
        // Depth 0 is the near plane and 1 the far plane; the ray runs from the near point towards
        // the far one.
        Vector3f near = cam.getWorldCoordinates(screenPos, 0f);
        Vector3f far = cam.getWorldCoordinates(screenPos, 1f);
        return new Ray(near, far.subtractLocal(near).normalizeLocal());
    }

    /**
     * The scale that makes a unit-sized object at a world position appear as 1/fit of the height
     * of the renderer camera's view (so it keeps its size on the screen).
     */
    public static float getScaleForScreenSpace(Vector3f worldPos, float fit) {
        Camera cam = DisplaySystem.getDisplaySystem().getRenderer().getCamera();
        if (cam == null || fit <= 0f) {
            return 1f;
        }
        float frustumHeight = Math.abs(cam.getFrustumTop() - cam.getFrustumBottom());
        float viewHeight = frustumHeight;
        // In perspective the visible height grows with depth: near 1, frustum height 0.8 and depth
        // 10 give 8, and fit 16 then gives scale 0.5. In parallel projection the frustum height
        // holds at every depth.
        if (!cam.isParallelProjection() && cam.getFrustumNear() > 0f) {
            // Depth along the view direction, not straight-line distance.
            float depth = worldPos.subtract(cam.getLocation()).dot(cam.getDirection());
            viewHeight = Math.abs(depth) * frustumHeight / cam.getFrustumNear();
        }
        // An object in the eye's plane gives height 0 and scale 1.
        return viewHeight > 0f ? viewHeight / fit : 1f;
    }

    /**
     * The nodes hit by a ray through the scene, nearest first. With the leaf pick mode a hit is
     * the node holding the geometry hit, with the top mode the outermost 3D node above it; the
     * "movable things" filter keeps only nodes (or nodes below ones) that handle the mouse.
     */
    public static List<Node> findNodeUnderCursor(Vector2f point, MsgCanvasInfo info, Ray ray) {
        List<Node> result = new ArrayList<Node>();
        MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
        Node root = panel != null ? panel.getSceneRoot() : null;
        if (root == null && info != null) {
            root = info.getSimRoot();
        }
        if (root == null || ray == null) {
            return result;
        }
        PickMode mode = info != null ? info.getPickMode() : PickMode.PICK_MODE_LEAF_NODE;
        PickFilter filter = info != null ? info.getPickFilter() : PickFilter.PICK_FILTER_ANYTHING;
        TrianglePickResults picks = new TrianglePickResults();
        // Sorts the picks by distance, which the nearest-first order rests on.
        picks.setCheckDistance(true);
        root.findPick(ray, picks);
        // A node hit on several triangles or meshes appears once, at its nearest place.
        Set<Node> hits = new LinkedHashSet<Node>();
        for (int i = 0; i < picks.getNumber(); i++) {
            PickData pick = picks.getPickData(i);
            Spatial target = pick.getTargetMesh();
            // A hit geometry stands for its parent node; one with no parent is skipped.
            Node node = target instanceof Node ? (Node) target : target.getParent();
            if (node == null) {
                continue;
            }
            // Tested on the node hit before it is moved up. handlesMouse looks at every ancestor,
            // including those above the root.
            if (filter == PickFilter.PICK_FILTER_ONLY_MOVABLE_THINGS && !handlesMouse(node)) {
                continue;
            }
            if (mode == PickMode.PICK_MODE_TOP_NODE) {
                // Stops below the root. The last 3D node met on the way up, the outermost, wins;
                // without one, the node hit stays.
                for (Node up = node; up != null && up != root; up = up.getParent()) {
                    if (up instanceof MsgNode) {
                        node = up;
                    }
                }
            }
            hits.add(node);
        }
        result.addAll(hits);
        return result;
    }

    private static boolean handlesMouse(Node node) {
        for (Node up = node; up != null; up = up.getParent()) {
            if (up instanceof MsgInteractiveNode && ((MsgInteractiveNode) up).getMouseHandler() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mark the components (simulation elements) below a node selected or not; each marks its own
     * subtree in turn. Controls such as DOF handles keep their own state.
     */
    public static void setSubGraphSelectedState(Spatial spatial, boolean isRoot, boolean selected) {
        // The root itself is never marked, and the walk stops at the first simulation element on
        // each path. Simulation elements must be MsgNodes, or the cast fails.
        if (!isRoot && spatial instanceof MsgSimulationElement) {
            ((MsgNode) spatial).setSelected(selected);
        } else if (spatial instanceof Node && ((Node) spatial).getChildren() != null) {
            for (Spatial child : ((Node) spatial).getChildren()) {
                setSubGraphSelectedState(child, false, selected);
            }
        }
    }

    /**
     * Mark the components (simulation elements) below a node connected or not; each marks its own
     * subtree in turn.
     */
    public static void setSubGraphConnectedState(Spatial spatial, boolean isRoot, boolean connected) {
        if (!isRoot && spatial instanceof MsgSimulationElement) {
            ((MsgNode) spatial).setConnected(connected);
        } else if (spatial instanceof Node && ((Node) spatial).getChildren() != null) {
            for (Spatial child : ((Node) spatial).getChildren()) {
                setSubGraphConnectedState(child, false, connected);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private static int axisIndex(int axis) {
        // Anything outside 1 to 3 counts as x.
        return inAxisRange(axis) ? axis - 1 : 0;
    }

    private static boolean inAxisRange(int axis) {
        return axis >= 1 && axis <= 3;
    }

    /** +1 for an even permutation of 0, 1, 2, -1 for an odd one. */
    private static float parity(int i, int j, int k) {
        // j following i cyclically (0 1 2, 1 2 0, 2 0 1) is even: i 0 and j 1 give +1, i 0 and j 2
        // give -1. k is not read; it is taken to be the remaining index.
        return ((j - i + 3) % 3 == 1) ? 1f : -1f;
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }

    private static VmSubmodel.VmModelParameter findParameter(WmiModel model, String name) throws WmiNoReadAccessException {
        if (model instanceof VmIconModel) {
            List<VmSubmodel.VmModelParameter> params = ((VmIconModel) model).getParameters();
            if (params != null) {
                for (VmSubmodel.VmModelParameter param : params) {
                    if (name.equals(param.getName())) {
                        return param;
                    }
                }
            }
        }
        return null;
    }

    private static Dag[] entries(Dag dag) {
        Dag value = DagUtil.unwrapExpSeq(dag);
        if (value == null) {
            return new Dag[0];
        }
        if (DagUtil.isList(value) || DagUtil.isExpSeq(value)) {
            return value.getChildrenAsArray();
        }
        if (value.getType() == 38 && value.getLength() == 3 && DagUtil.isList(value.getChild(2))) {
            return value.getChild(2).getChildrenAsArray();
        }
        if (DagUtil.isFunction(value)) {
            Dag[] args = DagUtil.getFunctionArguments(value);
            // A call with one argument is opened, so a vector constructor around a list gives the
            // list's entries. With several arguments, the arguments are the entries.
            return args.length == 1 ? entries(args[0]) : args;
        }
        // Anything else is a single entry.
        return new Dag[] {value};
    }

    /** A number, with the unit of the value it replaces when that value carried one. */
    private static Dag number(Dag old, float value) {
        Dag number = DagUtil.createFloatDag(value);
        Dag previous = DagUtil.unwrapExpSeq(old);
        // WithUnits(old, unit) becomes WithUnits(value, unit). Anything else, or no old value,
        // gives a plain number.
        if (DagUtil.isFunctionNamed(previous, "WithUnits")) {
            Dag[] args = DagUtil.getFunctionArguments(previous);
            if (args.length > 1) {
                return DagUtil.createFunctionDag("WithUnits", new Dag[] {number, args[1]});
            }
        }
        return number;
    }

    private static Dag numberList(WmiModel model, String name, float[] values) throws WmiNoReadAccessException {
        VmSubmodel.VmModelParameter param = findParameter(model, name);
        Dag[] old = param != null ? entries(param.getValue()) : new Dag[0];
        Dag[] children = new Dag[values.length];
        for (int i = 0; i < values.length; i++) {
            // Positions past the old entries get plain numbers.
            children[i] = number(i < old.length ? old[i] : null, values[i]);
        }
        return DagUtil.createListDag(children);
    }
}
