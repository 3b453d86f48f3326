package com.tallezo.visualmodeling.msg.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Joint views of the 3D construct view, made as the program makes them (a component added to the
 * model, whose update gives the construct view a view for it): where forward solving puts
 * frame_b, what the change check says, and which port a pick ray hits.
 */
public class JointViewSolveTest {

    private static final Dag GUESS = DagUtil.createNameDag("guess");

    private static final MsgPosition TURNED_A = new MsgPosition(new Vector3f(1, 2, 3), new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_Z));

    /** frame_b turns by InitAng about the axis as seen in frame_a, wherever frame_a points. */
    @Test
    public void revoluteTurnsAboutItsAxisInFrameA() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                assertSolvedInFrameA(joint);
            }
        }, "DFP.Mech.Joints.Revolute", "RotAxis", axis("posX"), "InitAng", DagUtil.createFloatDag(0.5f), "MechRotTree", GUESS);
    }

    /** A revolute joint whose axis is not given as text, with InitAng as applied at layout. */
    @Test
    public void revoluteChangeCheckWithoutTextAxis() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                assertFalse(joint.modelChangedSinceLayout());
            }
        }, "DFP.Mech.Joints.Revolute", "RotAxis", DagUtil.createIntDag(1), "InitAng", DagUtil.createFloatDag(0f));
    }

    /** A free motion joint with a numeric InitPos: a ray through frame_b picks it, at InitPos. */
    @Test
    public void freeMotionPortTranslationIsInitPos() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                Ray ray = new Ray(new Vector3f(2, 0, 10), new Vector3f(0, 0, -1));
                assertEquals(new Vector3f(2, 0, 0), joint.getPortTranslation(ray));
            }
        }, "DFP.Mech.Joints.FreeMotion", "InitPos", triple(2, 0, 0), "InitAng", triple(0, 0, 0));
    }

    /** A universal joint made with a parametric angle, then given numeric angles (first of 0, as applied before). */
    @Test
    public void universalChangeCheckAfterParametricAngle() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                MsgViewUtil.updateModelParameter(joint.getModel(), triple(0, 0, 0), "InitAng");
                assertTrue(joint.modelChangedSinceLayout());
                MsgViewUtil.updateModelParameter(joint.getModel(), triple(0.5f, -0.3f, 0), "InitAng");
                assertSolvedInFrameA(joint);
            }
        }, "DFP.Mech.Joints.Universal", "RotAxis1", axis("posX"), "RotAxis2", axis("posY"),
                "InitAng", DagUtil.createListDag(new Dag[] {DagUtil.createNameDag("phi"), DagUtil.createIntDag(0), DagUtil.createIntDag(0)}),
                "MechRotTree", GUESS);
    }

    /** A planar joint whose axes are given by their integer codes (1 = x, 2 = y), made with a parametric angle. */
    @Test
    public void planarWithIntegerAxisCodes() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                MsgViewUtil.updateModelParameter(joint.getModel(), DagUtil.createFloatDag(0.5f), "InitAng");
                assertTrue(joint.modelChangedSinceLayout());
                assertEquals(new Vector3f(1, 2, 0), joint.forwardSolveB(new MsgPosition()).getV());
                assertSolvedInFrameA(joint);
            }
        }, "DFP.Mech.Joints.Planar", "TranAxis1", DagUtil.createIntDag(1), "TranAxis2", DagUtil.createIntDag(2),
                "InitPos", triple(1, 2, 0), "InitAng", DagUtil.createNameDag("phi"), "MechTranTree", GUESS, "MechRotTree", GUESS);
    }

    /** A prescribed rotation joint between cached frames: each frame solved from the other is that frame. */
    @Test
    public void prescribedRotationSolvesEachFrameFromTheOther() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                MsgPosition a = new MsgPosition(new Vector3f(1, 2, 3), new Quaternion());
                MsgPosition b = new MsgPosition(new Vector3f(1, 2, 5), new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_Z));
                cacheFrames(joint, a, b);
                assertEquals(b, joint.forwardSolveB(a));
                assertEquals(a, joint.forwardSolveA(b));
            }
        }, "DFP.Mech.Joints.PrescribedRotation");
    }

    /** A prismatic joint with a symbolic InitPos on a turned frame_a: frame_b is placed, and picked, at its cached place. */
    @Test
    public void parametricPrismaticOnATurnedFrameA() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                cacheFrames(joint, TURNED_A, new MsgPosition(new Vector3f(1, 4, 3), TURNED_A.getQ().clone()));
                joint.layoutView();
                assertEquals(0f, joint.forwardSolveB(TURNED_A).getV().distance(new Vector3f(1, 4, 3)), 1e-5f);
                Ray ray = new Ray(new Vector3f(1, 4, 10), new Vector3f(0, 0, -1));
                assertEquals(0f, joint.getPortTranslation(ray).distance(new Vector3f(2, 0, 0)), 1e-5f);
            }
        }, "DFP.Mech.Joints.Prismatic", "InitPos", DagUtil.createNameDag("s"));
    }

    /** A rigid body frame with a symbolic InitPos on a turned frame_a places frame_b at its cached place. */
    @Test
    public void parametricRigidBodyFrameOnATurnedFrameA() throws Throwable {
        withJoint(new Check() {
            public void run(MsgJointView joint) throws Exception {
                cacheFrames(joint, TURNED_A, new MsgPosition(new Vector3f(1, 4, 3), TURNED_A.getQ().clone()));
                assertEquals(0f, joint.forwardSolveB(TURNED_A).getV().distance(new Vector3f(1, 4, 3)), 1e-5f);
            }
        }, "DFP.Mech.Bodies.RigidBodyFrame", "InitPos", DagUtil.createNameDag("s"));
    }

    /**
     * A prismatic joint at the origin whose frame_b is wired to the frame_a of a body fixed at x = 3:
     * the joint is solved from its own frame_a to the body, so its InitPos becomes 3.
     */
    @Test
    public void newConnectionAtFrameBSolvesTheJointFromItsFrameA() throws Throwable {
        RunningProgram.start();
        final WmiMathDocumentView doc = WmiMathDocumentView.getActiveDocumentView();
        final List<String> initPos = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel model = (VmDocumentModel) doc.getModel();
                WmiModelLock.writeLock(model, true);
                try {
                    VmIconModel joint = icon(model, "DFP.Mech.Joints.Prismatic", "Slider", "TranAxis", axis("posX"),
                            "InitPos", DagUtil.createFloatDag(0f), "MechTranTree", GUESS);
                    icon(model, "DFP.Mech.Bodies.RigidBody", "Block", "InitPos", triple(3, 0, 0), "InitAng", triple(0, 0, 0),
                            "MechTranTree", DagUtil.createNameDag("enforce"), "MechRotTree", DagUtil.createNameDag("enforce"));
                    model.update(null);
                    // the icons here are made without their ports, so the wire's ends are not looked up among them
                    VmConnectionModel.enableEndPointValidation(false);
                    VmConnectionModel wire = new VmConnectionModel(model, null);
                    wire.setStartPinName("Slider.frame_b");
                    wire.setEndPinName("Block.frame_a");
                    ((VmSubmodel) model.getChild(0)).getDiagramCanvas().appendChild(wire);
                    model.update(null);
                    for (VmSubmodel.VmModelParameter p : joint.getParameters()) {
                        if ("InitPos".equals(p.getName())) {
                            initPos.add(String.valueOf(MsgViewUtil.safeParseFloatEvalf(p.getValue())));
                        }
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    VmConnectionModel.enableEndPointValidation(true);
                    WmiModelLock.writeUnlock(model);
                }
            }
        });
        assertEquals("[3.0]", initPos.toString());
    }

    private static VmIconModel icon(VmDocumentModel model, String modelName, String name, Object... parameters) throws Exception {
        VmIconModel icon = new VmIconModel(model);
        VmIconModel.VmIconAttributeSet attributes = new VmIconModel.VmIconAttributeSet();
        attributes.setModelName(modelName);
        attributes.setComponentName(name);
        List<VmSubmodel.VmModelParameter> list = new ArrayList<VmSubmodel.VmModelParameter>();
        for (int i = 0; i < parameters.length; i += 2) {
            list.add(new VmSubmodel.VmModelParameter((String) parameters[i], null, (Dag) parameters[i + 1], null));
        }
        attributes.setParameters(list);
        icon.setAttributes(attributes);
        ((VmSubmodel) model.getChild(0)).getDiagramCanvas().appendChild(icon);
        return icon;
    }

    private static void cacheFrames(MsgJointView joint, MsgPosition a, MsgPosition b) throws Exception {
        joint.updateMultibodyParam(a, ".frame_a");
        joint.updateMultibodyParam(b, ".frame_b");
        joint.updateCachedOffset();
    }

    /**
     * frame_b from a turned and moved frame_a has the turn the joint gives from the identity,
     * after frame_a's own; solving frame_a back from it gives frame_a again.
     */
    private static void assertSolvedInFrameA(MsgJointView joint) throws Exception {
        Quaternion qa = new Quaternion().fromAngleAxis(FastMath.HALF_PI, new Vector3f(1, 1, 0).normalizeLocal());
        MsgPosition a = new MsgPosition(new Vector3f(1, 2, 3), qa);
        MsgPosition b = joint.forwardSolveB(a);
        Quaternion expected = qa.mult(joint.forwardSolveB(new MsgPosition()).getQ());
        assertTrue(b + " turned from " + expected, Math.abs(Math.abs(expected.dot(b.getQ())) - 1) < 1e-5f);
        MsgPosition back = joint.forwardSolveA(b);
        assertTrue(back + " is not " + a, Math.abs(Math.abs(qa.dot(back.getQ())) - 1) < 1e-5f && back.getV().distance(a.getV()) < 1e-5f);
    }

    private static Dag axis(String name) {
        return DagUtil.createNameDag("DFP.Mech.Selectors.UnitVector." + name);
    }

    private static Dag triple(float x, float y, float z) {
        return DagUtil.createListDag(new Dag[] {DagUtil.createFloatDag(x), DagUtil.createFloatDag(y), DagUtil.createFloatDag(z)});
    }

    interface Check {
        void run(MsgJointView joint) throws Exception;
    }

    /**
     * Adds a component of the model with the parameters (name, value, ...) to the active document,
     * updates it, and runs the check on the component's 3D view with the document locked.
     */
    static void withJoint(final Check check, final String modelName, final Object... parameters) throws Throwable {
        RunningProgram.start();
        final WmiMathDocumentView doc = WmiMathDocumentView.getActiveDocumentView();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel model = (VmDocumentModel) doc.getModel();
                WmiModelLock.writeLock(model, true);
                try {
                    VmIconModel icon = icon(model, modelName, modelName.substring(modelName.lastIndexOf('.') + 1), parameters);
                    model.update(null);
                    MsgJointView view = null;
                    for (WmiModelObserver o = model.getObserver(); o != null; o = o.getNextObserver()) {
                        if (o instanceof MsgConstructDocView) {
                            MsgPartAssemblyView assembly = ((MsgConstructDocView) o).getRootPAView();
                            for (int i = 0; i < assembly.getChildCount(); i++) {
                                if (assembly.getChild(i).getModel() == icon) {
                                    view = (MsgJointView) assembly.getChild(i);
                                }
                            }
                        }
                    }
                    check.run(view);
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }
        });
    }
}
