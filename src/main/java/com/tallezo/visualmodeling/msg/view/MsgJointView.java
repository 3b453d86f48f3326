package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.msg.graphics.MsgJoint;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class MsgJointView extends MsgConstructView {
    // when an entity is parameterized the vectors are dependent on each other. Want to know
    // if the vectors are recomputed to conserve the formula p=C (this holds the coefficient)
    protected MsgPosition parametricDelta = new MsgPosition();

    public MsgJointView(WmiModel model, WmiMathDocumentView view) throws WmiNoReadAccessException {
        super(model, view);
        init();
    }

    /**
     * getParameters must run before updateGeometry because the geometry reads the fields it fills.
     */
    protected void init() throws WmiNoReadAccessException {
        MsgJoint joint = (MsgJoint) node;

        getParameters();

        // update the geometric representation
        updateGeometry();

        // initialize the state of the node
        joint.setSelected(false);
        // A new joint starts with the node and all its parts unselected before render states are
        // applied.
        joint.unselectAll();

        // update the render states to the defaults required for the new state of the object
        MsgSceneUtils.msgUpdateRenderStates(joint);
    }

    /**
     * Selecting the node also selects or clears every part, then render states are reapplied so
     * the change shows.
     */
    protected void updateSelectedState(boolean b) {
        node.setSelected(b);
        if (b) {
            ((MsgJoint) node).selectAll();
        } else {
            ((MsgJoint) node).unselectAll();
        }
        node.updateRenderState();
    }

    public abstract boolean modelChangedSinceLayout() throws WmiNoReadAccessException;

    public abstract void inverseSolve(MsgPosition aPos, MsgPosition bPos) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    public abstract MsgPosition forwardSolveA(MsgPosition bPos) throws WmiNoReadAccessException;
    public abstract MsgPosition forwardSolveB(MsgPosition aPos) throws WmiNoReadAccessException;


    /**
     * Extracts the necessary parameters for generating the geometry representation of the joint
     * from the model.
     */
    protected abstract void getParameters()  throws WmiNoReadAccessException;

    /**
     * Updates the geometry of this object according to the paramters stored in fields.  The method
     * getParameters() should be called before trying to update the geometry since the geometry
     * update depends on up-to-date values in these fields.
     *
     * @return true if the draw extents of the object have changed.
     */
    protected abstract boolean updateGeometry()  throws WmiNoReadAccessException;


    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();

        getParameters();

        // layout geometry that may depend solely on the drawing
        boolean shapeChanged = updateGeometry();

        MsgPosition aPos = getCachedPosition();

        //check to see if the layout has changed at all
        boolean positionChanged = false;
        // Position or rotation differing from the last layout triggers a bounds refresh below; the
        // last values are stored before cloning so the node never shares them.
        positionChanged |= !aPos.getV().equals(lastPosition) || !aPos.getQ().equals(lastRotation);
        lastPosition = aPos.getV();
        lastRotation = aPos.getQ();

        node.setLocalTranslation(lastPosition.clone());
        node.setLocalRotation(lastRotation.clone());

        // update the render states to the defaults required for the new state of the object
        MsgSceneUtils.msgUpdateRenderStates(node);
        node.updateRenderState();


        // World vectors and model bound are refreshed only on change, since attached wires read
        // them to draw at the right place.
        if (positionChanged || shapeChanged) {
            // something in the drawing has changed force the node to update its position and geometry,
            // so the wires will get draw correctly
            node.updateWorldVectors();
            node.updateModelBound();
        }
    }

    /**
     * The parametric and the text portion are inherently tied to each other.  When the value
     * of text box changes the other locations have to change too.  This is the difference in
     * the parametric portions of the text boxes.
     * @throws WmiNoReadAccessException
     */
    public void updateCachedOffset() throws WmiNoReadAccessException {
        // The delta is frame_b minus frame_a, keeping the spacing between the two ends for
        // parametric recomputation.
        MsgPosition pos1 = getCachedPositionAsPosition(".frame_a");
        parametricDelta = getCachedPositionAsPosition(".frame_b").subtract(pos1);
    }

    /**
     * The cached offset turned into frame_a's axes, in which the node, standing at frame_a, places
     * its ports.
     */
    protected Vector3f getParametricOffsetInFrameA() {
        return node.getLocalRotation().inverse().mult(parametricDelta.getV());
    }

    /**
     * Returns what port the view represents.
     *
     * @param point the intersection of the mouse to the object
     * @param ray the ray casted from the mouse
     */
    protected String[] getJointPort(Vector3f point, Ray ray) {
        String[] portAPortB = new String[2];
        Vector3f translationA = new Vector3f(0, 0, 0);
        // get the origin name of our model
        String modelName = getName();

        // we want the ray to intersect with port_b and port_a and do some comparison
        MsgViewUtil.updatePortPosition(translationA, this.getNode());

        MsgViewUtil.updatePortPosition(point, this.getNode());

        // distanceA and distanceB will be positive values
        float distanceA = ray.distanceSquared(translationA);
        float distanceB = ray.distanceSquared(point);

        // Near-equal squared distances, within 0.0001, return both ports; otherwise a one-element
        // array names only the closer end.
        if (Math.abs(distanceA - distanceB) < 0.0001F) {
            portAPortB[0] = modelName + ".frame_a";
            portAPortB[1] = modelName + ".frame_b";
        } else if (distanceA > distanceB) {
            portAPortB[0] = modelName + ".frame_b";
            // The array is shrunk to one entry so callers can tell a single-port hit from an
            // ambiguous one by length.
            portAPortB = new String[]{portAPortB[0]};
        } else {
            portAPortB[0] = modelName + ".frame_a";
            portAPortB = new String[]{portAPortB[0]};
        }

        return portAPortB;
    }

    /**
     * Returns the connection state for a port.  The port represents one end of the joint.
     *
     * @param portName the port that represents the connection to the path.
     * @return the state of the connected path.
     * @throws WmiNoReadAccessException
     */
    public MsgPathToGroundUtil.ConnectedState getConnectedState(String portName) throws WmiNoReadAccessException {
        // The other end is frame_b when portName names the first port, otherwise the first port,
        // so passing any unknown name treats it as the second end.
        String otherEnd = (getFirstPort().equals(portName)) ? getSecondPort() : getFirstPort();
        MsgPartAssemblyView assemblyView = (MsgPartAssemblyView) getParentView();

        // we might already be connected to ground if we have both ports connected to a single entity
        Set connected = assemblyView.getConnected(getName() + portName);
        HashSet alreadySeen = new HashSet();
        MsgPathToGroundUtil.ConnectedState foundState = MsgPathToGroundUtil.ConnectedState.IGNORE;


        // now we iterate to see if I attach to a component, that had an earlier attachment
        while (!connected.isEmpty()) {
            PortView view = (PortView) connected.iterator().next();
            connected.remove(view);

            // if we came from a body that is referenced in this list, ignore it
            MsgConstructView workingView = view.getView();

            if (!alreadySeen.contains(workingView)) {
                alreadySeen.add(workingView);

                if (MsgPathToGroundUtil.isGround(workingView)) {
                    return MsgPathToGroundUtil.ConnectedState.GROUND;
                }

                // this is looping back on ourself, test if it's looping to the correct end
                if (workingView == this) {
                    if (view.getPort().endsWith(otherEnd)) {
                        return MsgPathToGroundUtil.ConnectedState.LOOP;
                    }
                } else {
                    // a rigid body guess takes priority over a flexible beam guess
                    if (workingView instanceof MsgRigidBodyView && (foundState == MsgPathToGroundUtil.ConnectedState.IGNORE)) {
                        if (MsgViewUtil.getPositionFromParams(workingView).getIcEnforced() == MsgViewUtil.ICType.GUESS) {
                            foundState = MsgPathToGroundUtil.ConnectedState.RB_GUESS;
                        }
                    } else if (workingView instanceof MsgFlexibleBeamView && (foundState == MsgPathToGroundUtil.ConnectedState.RB_GUESS || foundState == MsgPathToGroundUtil.ConnectedState.IGNORE)) {
                        if (MsgViewUtil.getPositionFromParams(workingView).getIcEnforced() == MsgViewUtil.ICType.GUESS) {
                            foundState = MsgPathToGroundUtil.ConnectedState.FB_GUESS;
                        }
                    }

                    // iterate through all the points in this most recent component
                    // and connect all of the components that they are connected to.
                    String[] localFrames = workingView.getPortNames();
                    for (int row = 0; row < localFrames.length; row++) {
                        connected.addAll(((MsgPartAssemblyView)view.getView().getParentView()).getConnected(localFrames[row]));
                    }
                }
            }
        }

        return foundState;
    }

    public String getSecondPort() {
        return ".frame_b";
    }
}
