/*
 * Holds a modeling canvas's settings in one string-keyed map, alongside interaction state that is
 * not persisted: mouse function, pick and connection progress, cameras and the scene root. Values
 * can enter the map as raw strings through setPersistedValue. The typed getters (getBoolean,
 * getFloat, getInteger, getVector3f, getEnumeration) usually parse such a string on first read and
 * write the typed value back. They also store the default when a key is absent. setBallRadius
 * pushes the radius into the scene through updateRadius, which only acts once setSimRoot has been
 * called. cancelConnection clears connection state and strips the connection line, ports and HUD
 * from the scene.
 */
package com.tallezo.visualmodeling.view;

import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.MsgCanvasMouseListener;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.PickFilter;
import com.tallezo.visualmodeling.msg.components.PickMode;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.msg.graphics.MsgGraphicsUtil;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.PortView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The object used to store canvas state as persisted key/value data.
 *
 */

public class MsgCanvasInfo {
    
    /**
     * Backing store for persisted settings, keyed by the string constants below. An entry may
     * still be a raw string until a typed getter converts it in place. getPersistedMap hands out
     * this same map, not a copy.
     */
    private Map<String, Object> persistedData;
    public static final String ACTIVE_CAMERA_TYPE = "active";
    public static final String AXES_VISIBLE = "axisVisibility";
    private static final String BALL_RADIUS = "ballradius";
    public static final String EXPLICIT_GEOMETRY_VISIBLE = "userGraphics";
    public static final String FORCE_ARROWS_VISIBLE = "force";
    private static final String GRAVITY = "gravity";
    private static final String GRID_EXTENT = "gridextent";
    private static final String GRID_SPACING = "gridspacing";
    public static final String GRID_VISIBLE = "gridVisibility";
    public static final String IMPLICIT_GEOMETRY_VISIBLE = "ballStick";
    private static final String MODEL_RADIUS = "modelradius";
    public static final String PAN_TRACK = "PanTrack";
    private static final String PICK_FILTER = "pickfilter";
    private static final String PICK_MODE = "pickmode";
    private static final String PLAY_SPEED = "playspeed";
    private static final String ROT_SNAP_DELTA = "rotsnapdelta";
    private static final String ROT_SNAPPING = "rotsnapping";
    public static final String SCENE_RADIUS = "sceneradius";
    public static final String SCENE_CENTER = "scenecenter";
    public static final String TRACE_VISIBLE = "trace";
    private static final String TRANS_SNAP_DELTA = "transsnapdelta";
    private static final String TRANS_SNAPPING = "transsnapping";
    private static final String PTG_ENABLED = "ptgenabled";
    private static final String VIEW_CHANGE_ANIMATION = "viewchangeanimation";

    private static final float DEFAULT_GRID_SPACING = 1.0f;
    private static final float DEFAULT_GRID_EXTENT = 10.0f;
    private static final float DEFAULT_BALL_RADIUS = 0.1f;

    public static final boolean DEFAULT_TRANS_SNAPPING = false;
    public static final boolean DEFAULT_ROT_SNAPPING = false;
    public static final float DEFAULT_TRANS_SNAP_DELTA = 1.0f;
    public static final float DEFAULT_ROT_SNAP_DELTA = 0.3926991f;
    public static final boolean DEFAULT_VIEW_CHANGE_ANIMATION = true;

    private Node simRoot;

    /**
     * Not persisted. It starts as camera navigation, and resetMouseFunction returns it to that
     * value.
     */
    private MsgCanvasMouseListener.MouseFunction mouseFunction = MsgCanvasMouseListener.MouseFunction.MOUSE_CAMERA_NAVIGATION;
    private boolean pickInProgress = false;

    /**
     * Cameras keyed by type. The active type lives in persistedData instead, so the two can
     * disagree and getActiveCamera then returns null.
     */
    private Map<MsgCamera.CameraType, MsgCamera> cameraMap;

    private MsgAnimationController controller;

    private boolean isConnecting;
    private PortView firstConnection;

    private boolean isConstruct; // if FALSE, information is from a playback
    /**
     * Float.MIN_VALUE is the smallest positive float, so any realistic radius such as the default
     * 0.1 differs from it. The first updateRadius with a scene root therefore always applies.
     */
    private float lastBallRadius = Float.MIN_VALUE;
    
    /**
     * isConstruct false marks the info as coming from a playback. The animation controller is left
     * null and is built lazily by getAnimationController.
     */
    public MsgCanvasInfo(boolean isConstruct) {
        this.persistedData = new HashMap<String, Object>();
        this.cameraMap = new HashMap<MsgCamera.CameraType, MsgCamera>();
        this.controller = null;
        this.isConnecting = false;
        this.firstConnection = null;
        this.isConstruct = isConstruct;
    }
    
    public boolean isConstruct(){
        return this.isConstruct;
    }
    
    public boolean isPlayback(){
        return !this.isConstruct;
    }

    public Vector3f getGravityVector() {
        Vector3f gravityVector;
        if(this.persistedData.containsKey(GRAVITY)) {
            Object gravity = this.persistedData.get(GRAVITY);
            if(gravity instanceof Vector3f){
                // The getter hands back a clone so callers cannot change the stored vector by
                // editing the result.
                gravityVector = ((Vector3f) gravity).clone();
            } else { //The value from persistedData is a String, which must be converted to a Vector3f.
                gravityVector = stringToVector3f((String)gravity);
                // The parsed vector replaces the string in the map, so later reads skip parsing;
                // the clone on the next line keeps the cached instance private.
                this.persistedData.put(GRAVITY, gravityVector);
                gravityVector = gravityVector.clone();
            }
        } else {
            // default to -Y (gravity) if no other values are set
            gravityVector = new Vector3f(0f, -1f, 0f);
            // The (0, -1, 0) default is written into the map, so persisting the map afterwards
            // includes gravity.
            this.persistedData.put(GRAVITY, gravityVector);
            gravityVector = gravityVector.clone();
        }
        
        return gravityVector;
    }

    public void setGravityVector(Vector3f gravityVector) {
        if (gravityVector == null) {
            // A null argument falls back to (0, -1, 0), the same vector the getter uses when
            // nothing is stored.
            gravityVector = Vector3f.UNIT_Y.mult(-1);
        }

        this.persistedData.put(GRAVITY, gravityVector.clone());
    }

    public Node getSimRoot() {
        return simRoot;
    }

    public void setSimRoot(Node simRoot) {
        this.simRoot = simRoot;
    }

    public boolean isPanTrack() {
        return this.getBoolean(PAN_TRACK, false);
    }

    public void setPanTrack(boolean value) {
        this.persistedData.put(PAN_TRACK, value);
    }

    
    public float getSceneRadius() {
        return this.getFloat(SCENE_RADIUS, 5.0f);
    }

    public Vector3f getSceneCenter(){
        return this.getVector3f(SCENE_CENTER, MsgSceneUtils.DEFAULT_SCENE_CENTER);
    }
    /**
     * @return Returns the entire model radius value.
     */
    public float getModelRadius() {
        return this.getFloat(MODEL_RADIUS, 10.0f);
    }
    
    /**
     * @return the playSpeed
     */
    public float getPlaySpeed() {
        return this.getFloat(PLAY_SPEED, 1);
    }

    /**
     * @param playSpeed
     *            the playSpeed to set
     */
    public void setPlaySpeed(float playSpeed) {
        // NaN, infinite or zero speeds become 1; for example setPlaySpeed(0f) stores 1.0. Negative
        // speeds are stored unchanged.
        if (Float.isNaN(playSpeed) || Float.isInfinite(playSpeed) || playSpeed == 0) {
            playSpeed = 1.f;
        }
        this.persistedData.put(PLAY_SPEED, playSpeed);
    }

    /**
     * @return the pickFilter
     */
    public PickFilter getPickFilter() {
        // A stored string is turned into the constant by name via getEnumeration. With nothing
        // stored, PICK_FILTER_ANYTHING is returned and written into the map.
        return (PickFilter)this.getEnumeration(PickFilter.class, PICK_FILTER, PickFilter.PICK_FILTER_ANYTHING);
    }

    /**
     * @param pickFilter
     *            the pickFilter to set
     */
    public void setPickFilter(PickFilter pickFilter) {
        this.persistedData.put(PICK_FILTER, pickFilter);
    }

    /**
     * @return the pickMode
     */
    public PickMode getPickMode() {
        return (PickMode)this.getEnumeration(PickMode.class, PICK_MODE, PickMode.PICK_MODE_LEAF_NODE);
    }

    /**
     * @param pickMode
     *            the pickMode to set
     */
    public void setPickMode(PickMode pickMode) {
        this.persistedData.put(PICK_MODE, pickMode);
    }

    public MsgCanvasMouseListener.MouseFunction getMouseFunction() {
        return mouseFunction;
    }


    public void setMouseFunction(MsgCanvasMouseListener.MouseFunction mouseFunction) {
        this.mouseFunction = mouseFunction;
    }

    public boolean isPickInProgress() {
        return pickInProgress;
    }

    public void setPickInProgress(boolean pickInProgress) {
        this.pickInProgress = pickInProgress;
    }

    /**
     * Sets the mouse function back to camera navigation.
     *
     */
    public void resetMouseFunction() {
        this.mouseFunction = MsgCanvasMouseListener.MouseFunction.MOUSE_CAMERA_NAVIGATION;
    }

    /**
     * Returns the camera of the given type.
     *
     * @return the camera
     */
    public MsgCamera getCamera(MsgCamera.CameraType cameraType) {
        return this.cameraMap.get(cameraType);
    }

    /**
     * Adds a camera to the map of available cameras.
     *
     * @param camera
     *            the camera to be added
     */
    public void addCamera(MsgCamera.CameraType cameraType, MsgCamera camera) {
        this.cameraMap.put(cameraType, camera);
    }

    public MsgCamera getActiveCamera() {
        // Looks up the persisted active type in cameraMap. The result is null if no camera was
        // added for that type.
        return this.cameraMap.get(this.getActiveCameraType());
    }

    /**
     * Returns the currently-selected camera type.
     *
     * @return the camera type
     */
    public MsgCamera.CameraType getActiveCameraType() {
        return (MsgCamera.CameraType)this.getEnumeration(MsgCamera.CameraType.class, ACTIVE_CAMERA_TYPE, MsgCamera.CameraType.PERSPECTIVE_VIEW);
    }

    /**
     * Returns the collection of available cameras.
     *
     * @return the collection of available cameras
     */
    public Collection<MsgCamera> getCameras() {
        // Returns the HashMap's live values view, so it reflects later addCamera calls.
        return this.cameraMap.values();
    }

    /**
     * Sets the currently-selected camera.
     *
     * @param cameraType
     *            the camera type
     */
    public void setActiveCamera(MsgCamera.CameraType cameraType) {
        // Stores only the type. The camera itself must be registered with addCamera for
        // getActiveCamera to find it.
        this.persistedData.put(ACTIVE_CAMERA_TYPE, cameraType);
    }

    /**
     * @return the controller
     */
    public MsgAnimationController getAnimationController() {
        if (controller == null) {
            // Built once, on first request, with this info object. Later calls return the same
            // controller.
            controller = new MsgAnimationController(this);
        }
        return controller;
    }

    /**
     * @return Returns the grid visibility.
     */
    public boolean getGridVisibilty() {
        return this.getBoolean(GRID_VISIBLE, true);
    }

    /**
     * @param gridVisibile
     *            The grid visibility to set.
     */
    public void setGridVisibility(boolean gridVisibile) {
        this.persistedData.put(GRID_VISIBLE, gridVisibile);
    }

    /**
     * @return Returns the axes visibility.
     */
    public boolean getAxesVisibility() {
        return this.getBoolean(AXES_VISIBLE, true);
    }

    /**
     * @param axesVisibile
     *            The axes visibility to set.
     */
    public void setAxesVisibility(boolean axesVisibile) {
        this.persistedData.put(AXES_VISIBLE, axesVisibile);
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean isConnecting) {
        this.isConnecting = isConnecting;

        // Entering or leaving connect mode clears the active document's selection and repaints it.
        WmiMathDocumentView view = VisualModelerFrameWindow.getActiveDocument();
        view.setSelection(null);
        view.repaint();
    }

    public PortView getFirstConnection() {
        return firstConnection;
    }

    public void setFirstConnection(PortView firstConnection) {
        this.firstConnection = firstConnection;
    }

    public boolean isExplicitGeometryVisible(){
        return this.getBoolean(EXPLICIT_GEOMETRY_VISIBLE, true);
    }

    public void setExplicitGeometryVisible(boolean visible){
        this.persistedData.put(EXPLICIT_GEOMETRY_VISIBLE, visible);
    }

    public boolean isImplicitGeometryVisible(){
        return this.getBoolean(IMPLICIT_GEOMETRY_VISIBLE, true);
    }

    public void setImplicitGeometryVisible(boolean visible){
        this.persistedData.put(IMPLICIT_GEOMETRY_VISIBLE, visible);
    }

    public boolean isForceArrowsVisible(){
        return this.getBoolean(FORCE_ARROWS_VISIBLE, true);
    }

    public void setForceArrowsVisible(boolean visible){
        this.persistedData.put(FORCE_ARROWS_VISIBLE, visible);
    }

    public boolean isTraceVisible(){
        return this.getBoolean(TRACE_VISIBLE, true);
    }

    public void setTraceVisible(boolean visible){
        this.persistedData.put(TRACE_VISIBLE, new Boolean(visible));
    }
    
    public void cancelConnection() {
        // Connection state is reset even when there is no scene root. The scene cleanup below runs
        // only when simRoot is set.
        this.isConnecting = false;
        this.firstConnection = null;
        if (simRoot != null) {
            Node sceneRoot = simRoot.getParent();
            if (sceneRoot != null) {
                // The connection line is looked up by name in the "sceneElements" child of
                // simRoot's parent, not under simRoot itself.
                Node sceneElements = (Node) sceneRoot.getChild("sceneElements");
                if (sceneElements != null) {
                    Spatial connectLine = sceneElements.getChild("connection line");
                    if(connectLine != null){
                        connectLine.removeFromParent();
                    }
                }
            }
            removeAllPorts(simRoot);
            VisualModelerFrameWindow.getCanvasPanel().removeHUD();
        }
    }

    /**
     * Removes all ports below the given node.
     */
    public void removeAllPorts(Node simRoot) {
        // Ports are collected first and detached after the loop, because removing them during the
        // loop would change the children list being iterated. A child named "port" is not searched
        // further. Other nodes are recursed into, and each level removes its own ports.
        ArrayList<Spatial> portList = new ArrayList<Spatial>();
        if (simRoot.getChildren() != null) {
            for (Spatial currentSpatial : simRoot.getChildren()) {
                if ("port".equals(currentSpatial.getName())) {
                    portList.add(currentSpatial);
                } else if (currentSpatial instanceof Node) {
                    //recurse
                    removeAllPorts((Node) currentSpatial);
                }
            }
        }
        for (Spatial port : portList) {
            port.removeFromParent();
        }
    }
    
    public float getBallRadius() {
        return this.getFloat(BALL_RADIUS, DEFAULT_BALL_RADIUS);
    }

    public void setBallRadius(float radius) {
        // Only checked when assertions are enabled; otherwise a zero or negative radius is stored.
        assert radius > 0;
        this.persistedData.put(BALL_RADIUS, new Float(radius));

        // find balls and set their new radii
        this.updateRadius();
    }

    public void updateRadius(){
        this.updateRadius(false);
    }

    /**
     * Re-applies the radius to the scene only when it differs from lastBallRadius, or when
     * isSCMode forces it. For example, calling setBallRadius(0.2f) twice reaches setBallRadii
     * once. Without a simRoot nothing happens and lastBallRadius stays unchanged, so the first
     * call after a root is set still applies.
     */
    public void updateRadius(boolean isSCMode){
        if(this.simRoot != null){
            float radius = this.getBallRadius();
            if(radius != this.lastBallRadius || isSCMode){
                this.lastBallRadius = radius;
                MsgGraphicsUtil.setBallRadii(this.simRoot, radius);
            }
        }
    }

    public boolean isTransSnapping() {
        return this.getBoolean(TRANS_SNAPPING, DEFAULT_TRANS_SNAPPING);
    }

    public void setTransSnapping(boolean snapping) {
        this.persistedData.put(TRANS_SNAPPING, snapping);
    }

    public boolean isRotSnapping() {
        return this.getBoolean(ROT_SNAPPING, DEFAULT_ROT_SNAPPING);
    }

    public void setRotSnapping(boolean snapping) {
        this.persistedData.put(ROT_SNAPPING, snapping);
    }

    public float getTransSnapDelta() {
        return this.getFloat(TRANS_SNAP_DELTA, DEFAULT_TRANS_SNAP_DELTA);
    }

    public void setTransSnapDelta(float delta) {
        this.persistedData.put(TRANS_SNAP_DELTA, delta);
    }

    public float getRotSnapDelta() {
        return this.getFloat(ROT_SNAP_DELTA, DEFAULT_ROT_SNAP_DELTA);
    }

    public void setRotSnapDelta(float delta) {
        this.persistedData.put(ROT_SNAP_DELTA, delta);
    }

    
    public float getGridSpacing() {
        return this.getFloat(GRID_SPACING, DEFAULT_GRID_SPACING);
    }
    
    public void setGridSpacing(float spacing){
        assert spacing > 0;
        this.persistedData.put(GRID_SPACING, new Float(spacing));
    }

    public float getGridExtents() {
        return this.getFloat(GRID_EXTENT, DEFAULT_GRID_EXTENT);
    }

    public void setGridExtent(float extent) {
        assert extent > 0;
        this.persistedData.put(GRID_EXTENT, new Float(extent));
    }

    public boolean isViewChangeAnimation() {
        return this.getBoolean(VIEW_CHANGE_ANIMATION, DEFAULT_VIEW_CHANGE_ANIMATION);
    }

    public void setViewChangeAnimation(boolean animate) {
        this.persistedData.put(VIEW_CHANGE_ANIMATION, animate);
    }
    
    
    /**
     * A stored Integer is returned as is. A string is parsed and cached as an Integer: "42" yields
     * 42, while "abc" stores and returns the default. Any other object type returns the default
     * and leaves the map unchanged.
     */
    private int getInteger(String key, int defaultValue){

        int value = defaultValue;
        if (this.persistedData.containsKey(key)) {
            Object obj = this.persistedData.get(key);
            if (obj instanceof Integer) {
                value = (Integer) obj;
            } else if (obj instanceof String) {
                try {
                    value = Integer.parseInt((String) obj);
                    this.persistedData.put(key, new Integer(value));
                } catch (NumberFormatException e) {
                    this.persistedData.put(key, defaultValue);
                    return defaultValue;
                }
            }
        } else {
            this.persistedData.put(key, defaultValue);
        }
        
        return value;
        
    }

    /**
     * Same scheme as getInteger: "2.5" yields 2.5f and is cached as a Float. An unparsable string
     * is replaced by the default. A non-Float object, such as a Double, returns the default
     * without touching the map.
     */
    private float getFloat(String key, float defaultValue){
        float value = defaultValue;
        if (this.persistedData.containsKey(key)) {
            Object obj = this.persistedData.get(key);
            if (obj instanceof Float) {
                value = (Float) obj;
            } else if (obj instanceof String) {
                try {
                    value = Float.parseFloat((String) obj);
                    this.persistedData.put(key, new Float(value));
                } catch (NumberFormatException e) {
                    this.persistedData.put(key, defaultValue);
                    return defaultValue;
                }
            }
        } else {
            this.persistedData.put(key, defaultValue);
        }
        return value;
    }
    
    public Vector3f getVector3f(String key, Vector3f defaultValue){
        // Copies the default first, so the map never holds the caller's instance, such as the
        // shared MsgSceneUtils.DEFAULT_SCENE_CENTER.
        Vector3f value = new Vector3f(defaultValue);
        if(this.persistedData.containsKey(key)){
            Object obj = this.persistedData.get(key);
            if(obj instanceof Vector3f){
                value = ((Vector3f) obj).clone();
            }else{
                // Any stored value that is not a Vector3f is cast to String and parsed with
                // stringToVector3f. The parsed vector then replaces it in the map.
                Vector3f extractedVec = stringToVector3f((String)obj);
                this.persistedData.put(key, extractedVec);
                value = extractedVec.clone();
            }
        }else{
            this.persistedData.put(key, value);
            value = value.clone();
        }
        return value;
    }
    
    private boolean getBoolean(String key, boolean defaultValue){
        
        boolean value = defaultValue;
        if (this.persistedData.containsKey(key)) {
            Object obj = this.persistedData.get(key);
            if (obj instanceof Boolean) {
                value = (Boolean) obj;
            } else if (obj instanceof String) {
                // Boolean.parseBoolean yields true only for "true" in any case. Any other string,
                // such as "yes", becomes false and is stored as false.
                value = Boolean.parseBoolean((String) obj);
                this.persistedData.put(key, new Boolean(value));
            }
        } else {
            this.persistedData.put(key, defaultValue);
        }
        return value;
    }
    
    //Converts a stored string to the enum constant through reflection on valueOf.
    public Enum<?> getEnumeration(Class<? extends Enum<?>> clazz, String key, Enum<?> defaultValue){
        assert clazz.isEnum();
        @SuppressWarnings("rawtypes") Enum value = defaultValue;
        //First, make sure we actually have this value stored.
        if(this.persistedData.containsKey(key)){
            Object obj = this.persistedData.get(key);
            if(clazz.isInstance(obj)){
                value = (Enum) obj;
            } else if (obj instanceof String) {
                Method valueOf;
                try{
                    valueOf = clazz.getMethod("valueOf", String.class);
                    // Unlike the other getters, a successful conversion is not written back, so
                    // the map keeps the string and each read converts it again. An unknown name
                    // makes valueOf throw, which arrives here wrapped in
                    // InvocationTargetException. The default is then returned while the string
                    // stays stored.
                    value = (Enum) (valueOf.invoke(null, (String) obj));
                } catch (NoSuchMethodException ex) {
                    this.persistedData.put(key, defaultValue);
                    return defaultValue;
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    //Do nothing for either exception: we will return the default value below
                }
            }
        } else {
            this.persistedData.put(key, defaultValue);
        }
        return value;
    }
    
    public Map<String, Object> getPersistedMap(){
        // Callers get the live map, so their edits change this object's settings directly.
        return this.persistedData;
    }
    
    public void setPersistedValue(String key, String value){
        // Stores the raw string. The matching typed getter converts it on its next read.
        this.persistedData.put(key, (Object) value);
    }
    
    /**
     * Parses text shaped like "[X=1.0, Y=2.0, Z=3.0]": X is taken between "X=" and ", Y", Y
     * between "Y=" and ", Z", and Z between "Z=" and "]". That example gives (1, 2, 3). If a part
     * is absent, group(1) throws IllegalStateException. A non-numeric part makes parseFloat throw
     * NumberFormatException.
     */
    public static Vector3f stringToVector3f(String str){
        String pattern = "X=(.*), Y";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(str);
        matcher.find();
        final float x = Float.parseFloat(matcher.group(1));
        pattern = "Y=(.*), Z";
        p = Pattern.compile(pattern);
        matcher = p.matcher(str);
        matcher.find();
        final float y = Float.parseFloat(matcher.group(1));
        pattern = "Z=(.*)\\]";
        p = Pattern.compile(pattern);
        matcher = p.matcher(str);
        matcher.find();
        final float z = Float.parseFloat(matcher.group(1));
        
        return new Vector3f(x, y, z);
    }

    public boolean isPTGEnabled() {
        return this.getBoolean(PTG_ENABLED, true);
    }

    public void setPTGEnabled(boolean isEnabled) {
        this.persistedData.put(PTG_ENABLED, isEnabled);
    }
    
}
