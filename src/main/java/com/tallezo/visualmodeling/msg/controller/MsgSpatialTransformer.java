package com.tallezo.visualmodeling.msg.controller;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Spatial;
import com.tallezo.visualmodeling.msg.controller.player.AnimationUpdateListener;

/**
 * Plays recorded key frames (time, position, rotation, scale) on a set of spatials. Each object
 * gets the local translation, rotation and scale of the key frame at or before the current time,
 * or, when frames are interpolated, a blend of the two key frames around it. Listeners hear when
 * playing starts and stops and of every time step while it plays.
 */
public class MsgSpatialTransformer extends MsgController {
    private static final long serialVersionUID = 1L;

    /**
     * Parallel arrays indexed by object index. Each map is keyed by time, so floorEntry and
     * ceilingEntry find the key frames around the current time.
     */
    private final Spatial[] objects;
    private final TreeMap<Float, Vector3f>[] positions;
    private final TreeMap<Float, Quaternion>[] rotations;
    private final TreeMap<Float, Vector3f>[] scales;
    /**
     * A copy-on-write list lets a listener add or remove listeners while it is being notified.
     */
    private final List<AnimationUpdateListener> listeners = new CopyOnWriteArrayList<AnimationUpdateListener>();

    private boolean interpolateFrames;
    private boolean hasKeys = false;
    private boolean wasActive = false;
    private float curTime;

    /**
     * @param numObjects the number of spatials driven
     * @param interpolate whether the frames between key frames are interpolated
     */
    @SuppressWarnings("unchecked")
    public MsgSpatialTransformer(int numObjects, boolean interpolate) {
        objects = new Spatial[numObjects];
        // Java cannot create arrays of a generic type, hence the raw TreeMap arrays and the
        // unchecked warning.
        positions = new TreeMap[numObjects];
        rotations = new TreeMap[numObjects];
        scales = new TreeMap[numObjects];
        for (int i = 0; i < numObjects; i++) {
            positions[i] = new TreeMap<Float, Vector3f>();
            rotations[i] = new TreeMap<Float, Quaternion>();
            scales[i] = new TreeMap<Float, Vector3f>();
        }
        interpolateFrames = interpolate;
        setActive(false);
    }

    /**
     * @param spatial the spatial driven as object index
     * @param index the object index
     * @param parentIndex the index of the object it hangs from, or -1; the scene graph already
     *        holds that relation, so the poses set are local ones
     */
    public void setObject(Spatial spatial, int index, int parentIndex) {
        objects[index] = spatial;
    }

    public void setPosition(int index, float time, Vector3f position) {
        // The clone keeps later changes to the caller's vector out of the key frame. A second
        // frame at the same time replaces the first.
        positions[index].put(time, position.clone());
        addKeyTime(time);
    }

    public void setRotation(int index, float time, Quaternion rotation) {
        rotations[index].put(time, new Quaternion(rotation));
        addKeyTime(time);
    }

    public void setScale(int index, float time, Vector3f scale) {
        scales[index].put(time, scale.clone());
        addKeyTime(time);
    }

    private void addKeyTime(float time) {
        // The first key sets both ends and the current time to its time; later keys only widen the
        // range.
        if (!hasKeys) {
            hasKeys = true;
            setMinTime(time);
            setMaxTime(time);
            curTime = time;
        } else if (time < getMinTime()) {
            setMinTime(time);
        } else if (time > getMaxTime()) {
            setMaxTime(time);
        }
    }

    public void setInterpolateFrames(boolean interpolate) {
        interpolateFrames = interpolate;
    }

    public void addAnimationUpdateListener(AnimationUpdateListener listener) {
        // Each listener is kept once, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAnimationUpateListener(AnimationUpdateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setCurTime(float currentTime) {
        // The time is neither clamped nor applied here. The objects take the pose on the next
        // update, which may be update(0).
        curTime = currentTime;
    }

    @Override
    public float getCurTime() {
        return curTime;
    }

    @Override
    public void release() {
        listeners.clear();
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
            positions[i].clear();
            rotations[i].clear();
            scales[i].clear();
        }
    }

    /**
     * Advances the time by the frame time times the speed while active (clamping, wrapping or
     * reversing at the ends by the repeat type), then poses the objects at the current time.
     */
    @Override
    public void update(float time) {
        boolean active = isActive();
        if (active && !wasActive) {
            for (AnimationUpdateListener listener : listeners) {
                listener.animationStarted();
            }
        }
        if (active && hasKeys) {
            float minTime = getMinTime();
            float maxTime = getMaxTime();
            // A negative speed plays backwards.
            curTime += time * getSpeed();
            if (curTime > maxTime || curTime < minTime) {
                boolean pastEnd = curTime > maxTime;
                switch (getRepeatType()) {
                    case RT_WRAP:
                        // Wraps once: with range 0 to 10, 10.5 becomes 0.5 and -0.3 becomes 9.7.
                        curTime = pastEnd ? minTime + (curTime - maxTime) : maxTime - (minTime - curTime);
                        break;
                    case RT_CYCLE:
                        // Reflects off the end and reverses: 10.5 becomes 9.5 and the speed
                        // changes sign.
                        curTime = pastEnd ? maxTime - (curTime - maxTime) : minTime + (minTime - curTime);
                        setSpeed(-getSpeed());
                        break;
                    default:
                        curTime = pastEnd ? maxTime : minTime;
                        break;
                }
                // A step longer than the range can still land outside after one wrap or
                // reflection, e.g. 25 wraps to 15 with range 0 to 10. The clamp brings it back
                // into the range.
                curTime = Math.max(minTime, Math.min(maxTime, curTime));
            }
            // Clamped playback stops on reaching the end it moves towards, also when it lands
            // there exactly. With zero speed it never stops.
            if (getRepeatType() == RT_CLAMP
                    && ((getSpeed() > 0 && curTime == maxTime) || (getSpeed() < 0 && curTime == minTime))) {
                setActive(false);
            }
        }
        // Poses even while inactive, so setCurTime followed by update(0) shows that time.
        applyFrame();
        // Uses the state from the start of the step, so the step that stops playback still reports
        // its time.
        if (active) {
            for (AnimationUpdateListener listener : listeners) {
                listener.animationUpdate(curTime);
            }
        }
        // Stop is reported once, on the update where playback turns off. This includes an outside
        // setActive(false) made between updates.
        if (wasActive || active) {
            if (!isActive()) {
                for (AnimationUpdateListener listener : listeners) {
                    listener.animationStopped();
                }
            }
        }
        wasActive = isActive();
    }

    private void applyFrame() {
        for (int i = 0; i < objects.length; i++) {
            Spatial spatial = objects[i];
            if (spatial == null) {
                continue;
            }
            Vector3f position = vectorAt(positions[i]);
            if (position != null) {
                spatial.setLocalTranslation(position);
            }
            Quaternion rotation = rotationAt(rotations[i]);
            if (rotation != null) {
                spatial.setLocalRotation(rotation);
            }
            Vector3f scale = vectorAt(scales[i]);
            if (scale != null) {
                spatial.setLocalScale(scale);
            }
        }
    }

    private float blend(float before, float after) {
        // The fraction of the way from before to after: keys 2 and 4 at time 3 give 0.5. When the
        // time sits on a key, both entries are that key and the fraction is 0.
        return after > before ? (curTime - before) / (after - before) : 0f;
    }

    private Vector3f vectorAt(TreeMap<Float, Vector3f> keys) {
        Map.Entry<Float, Vector3f> before = keys.floorEntry(curTime);
        Map.Entry<Float, Vector3f> after = keys.ceilingEntry(curTime);
        // Before the first key the first key holds, and past the last key the last one holds;
        // there is no extrapolation. The result is null only when the channel has no keys, and the
        // spatial then keeps its value.
        if (before == null) {
            // A new vector every time, so the stored key frame is never handed to the spatial.
            return after == null ? null : after.getValue().clone();
        }
        if (!interpolateFrames || after == null) {
            return before.getValue().clone();
        }
        Vector3f result = new Vector3f();
        result.interpolate(before.getValue(), after.getValue(), blend(before.getKey(), after.getKey()));
        return result;
    }

    private Quaternion rotationAt(TreeMap<Float, Quaternion> keys) {
        Map.Entry<Float, Quaternion> before = keys.floorEntry(curTime);
        Map.Entry<Float, Quaternion> after = keys.ceilingEntry(curTime);
        if (before == null) {
            return after == null ? null : new Quaternion(after.getValue());
        }
        if (!interpolateFrames || after == null) {
            return new Quaternion(before.getValue());
        }
        return new Quaternion().slerp(before.getValue(), after.getValue(), blend(before.getKey(), after.getKey()));
    }
}
