package com.tallezo.visualmodeling.msg.controller.player;

import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.util.Timer;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.controller.MsgController;
import com.tallezo.visualmodeling.msg.controller.MsgSpatialTransformer;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for control of the MSG searching/playback commands.
 * For example, the "Play Faster" command will be implemented by the Play Speed
 * Multiplier, which its the running Transformer(s) play speed.
 */
public class MsgAnimationController implements AnimationUpdateListener {
    
    /**
     * This enumeration outlines the current direction that this MSG is playing.
     */
    public enum Direction { 
        Forwards,
        Backwards
    }
    
    private float startTime;
    private float endTime;
    private float curTime;
    private float curSpeed;
    
    private boolean isStopped = true;
    private boolean isInterpolating = false;
    
    private MsgCanvasInfo info;
    
    private Direction currDir = Direction.Forwards;
    
    // The following integer is used to apply a power of 2 to speed up or slow down the
    // animation controllers (If it is at 0, do nothing, if it moves +1 then it 
    // multiplies it by 2^1, etc.)
    private int multiplierPower = 0;
    
    private List<AnimationUpdateListener> listeners = new ArrayList<AnimationUpdateListener>();
    private List<MsgController> transformers  = new ArrayList<MsgController>();

    public MsgAnimationController(MsgCanvasInfo info) {
        this.info = info;
    }
    
    public void stop() {
        
        // Deactivates the transformers only; isStopped changes when a transformer reports
        // animationStopped back.
        for (MsgController trans : transformers) {
            trans.setActive(false);
            trans.update(0F);
        }
    }  
    
    public void play() {
        
        Timer.getTimer().reset();
        boolean isRestart = false;
        
        // Exact float equality: playing again from the end in the current direction wraps to the
        // opposite end and counts as a restart.
        if (currDir == Direction.Forwards && curTime == endTime) {
            curTime = startTime;
            isRestart = true;
        } else if (currDir == Direction.Backwards && curTime == startTime) {
            curTime = endTime;
            isRestart = true;
        }
        
        MsgController trans;
        for (int i = 0; i < transformers.size(); i++) {
            trans = transformers.get(i);
            // Only a restart pushes the time to the transformers; otherwise each resumes from its
            // own current time.
            if (isRestart) {
                trans.setCurTime(curTime);
            }
            trans.setActive(true);
            // A zero-length update applies the new active state and time without advancing the
            // animation.
            trans.update(0F);
        }
    }  
    
    /**
     * Adds an animationUpdate listener in the form of an AnimationUpdateListener to the current list
     * of listeners waiting for an animation update.
     */
    public void addAnimationUpdateListener(AnimationUpdateListener listener) {
        
        // Registering this controller with itself would make animationUpdate call itself
        // endlessly.
        if (listener == this) return;
        
        synchronized (listeners) {
            // Duplicates are skipped so a listener is notified once per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
    
    /** 
     * Removes an animation update listener in the list of listeners and removes the pointer to that listener.
     */
    public void removeAnimationUpateListener(AnimationUpdateListener listener) {
        if (listener == this) return;
        
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     * 
     * @return The currently defined direction for the animationController
     */
    public Direction getCurrentDirection() {
        return currDir;
    }
    
    public void setDirection(Direction direction) {
        
        // The speed is read before the direction changes so its sign can be compared with the new
        // direction.
        float oldSpeed = curSpeed;
        
        currDir = direction;
        
        // Flips the sign only when it disagrees with the new direction; a speed of zero is never
        // flipped.
        if (currDir == Direction.Forwards && oldSpeed < 0) {
            setSpeed(oldSpeed * -1);
        } else if (currDir == Direction.Backwards && curSpeed > 0) {
            setSpeed(oldSpeed * -1);
        }
    }
    
    private void setSpeed(float speed) {
        
        curSpeed = speed;
        
        // Update all of the transformers, so that their default behaviors coincide with the speed
        // that the animationController believes that it to be.
        for (MsgController trans : transformers) {
            trans.setSpeed(curSpeed);
        }
    }
    
    /**
     * 
     * @return The parameter time index at which to start the animation.
     */
    public float getStartTime() {
        return startTime;
    }

    /**
     * 
     * @return The paramter time index at which to end the animation.
     */
    public float getEndTime() {
        return endTime;
    }

    /**
     * 
     * @return The current time index of the controller.
     */
    public float getTimeIndex() {
        return curTime;
    }
    
    /**
     * Sets the animation's current time to the start time
     */
    public void toStart() {
        setTimeIndex(startTime);
    } 
    
    /**
     * Sets the animation's current time to the end time.
     */
    public void toEnd() {
        setTimeIndex(endTime);
    }
    
    /**
     * Changes the time parameter t of the parametric equations to the specified time.
     * The value is clamped to the range between the start and end times.
     * 
     * @param timeIndex The new paramter value for the time index
     */
    public void setTimeIndex(float timeIndex) {        
        
        // Clamped to [startTime, endTime]; e.g. with 0..10, a request of 12 becomes 10 and -3
        // becomes 0.
        curTime = timeIndex;
        if ( curTime > endTime ) {
            curTime = endTime;
        } else if ( curTime < startTime) {
            curTime = startTime;
        }
        
        // Update all of the transformers, so that their default behaviors coincide with the time
        // that the animationController believes that it to be.
        for (MsgController trans : transformers) {
            trans.setCurTime(curTime);
            trans.update(0F);
        }
        
        // if we were playing, then we should have received an update already from the 
        // transformer, which means that this is a redundant call to repaint()
        if (!isPlaying()) {
            VisualModelerFrameWindow.getCanvasPanel().updateCanvas();	                       
        }
    }
    
    public boolean isPlaying() {
        return !isStopped;
    }
    
    /**
     * 
     * @return whether the animation controller should interpolate frames.
     */
    public boolean isInterpolating() {
        return isInterpolating;
    }
    
    public void setInterpolating( boolean doInterpolate ) {
        // Returns early when unchanged so the transformers are not walked again.
        if ( doInterpolate == isInterpolating ) return;
        
        isInterpolating = doInterpolate;
        
        updateTransformers();
    }
    
    private void updateTransformers() {
        for (MsgController control : transformers) {
            // Only spatial transformers support frame interpolation; other controllers are left as
            // they are.
            if (control instanceof MsgSpatialTransformer) {
                ((MsgSpatialTransformer)control).setInterpolateFrames(isInterpolating);
            }
        }
    }
 
    /**
     * Copies the list under its lock so callbacks run unlocked and may add or remove listeners
     * without upsetting the loop.
     */
    private AnimationUpdateListener[] getListeners() {
        
        AnimationUpdateListener[] lstns = null;
        
        synchronized(listeners) {
            lstns = new AnimationUpdateListener[listeners.size()];
            listeners.toArray(lstns);
        }
        
        return lstns;
    }
    
    /**
     * Function dispatches animationUpdate calls to listeners.
     */
    public void animationUpdate(float timeIndex) {
        
        // Mirrors the transformer's time so getTimeIndex follows playback.
        curTime = timeIndex;
        
        AnimationUpdateListener[] lstns = getListeners();
        
        for (AnimationUpdateListener listener : lstns) {
            listener.animationUpdate(timeIndex);
        }
    }

    /**
     * Dispatches an animation stopped call to listeners.
     */
    public void animationStopped() {        
        // Playing state is driven by these callbacks from the synced transformer, not by play() or
        // stop().
        isStopped = true;
        
        AnimationUpdateListener[] lstns = getListeners();
        
        for (AnimationUpdateListener listener : lstns) {
            listener.animationStopped();
        }
    }
    
    /**
     * Dispatches an animation started call to listeners.
     */
    public void animationStarted() {
        isStopped = false;
        
        AnimationUpdateListener[] lstns = getListeners();
        
        for (AnimationUpdateListener listener : lstns) {
            listener.animationStarted();
        }
    }
    
    public void playFaster() {
        multiplierPower++;
        updateSpeed();
    }
    
    // This major function is responsible for determining how fast the animationControllers should be running. 
    // It is directly responsible for how fast the utilization of the playFaster() and playSlower commands.
    private void updateSpeed() {
        // 2^(power) where power is how much the users wants to speed it up. This is because we want slowing down
        // to be 1 divide by this and speeding up to be times this.
        
        float speed = (float)Math.pow(2,(double)multiplierPower);
        
        // Backwards play is a negative speed, keeping the sign consistent with setDirection.
        if (currDir == Direction.Backwards) {
            speed *= -1;
        }
        
        setSpeed(speed * info.getPlaySpeed());
    }
    
    public void playSlower() {
        multiplierPower--;
        updateSpeed();
    }
    
    public int getSpeedScalePower() {
        return multiplierPower;
    }
    
    /**
     * Called at the beginning of the application when the Animation Controller needs to be configured.
     * Typically, you'd store all of the transformers in the process of control, as well as assign listeners that are waiting
     * for update calls.
     */
    public void init() {
        MsgController controller = null;
        Node node = info.getSimRoot();
        
        if (transformers == null) {
        	transformers = new ArrayList<MsgController>();
        }
        // Rebuilds the list from the scene graph, so calling init again drops controllers no
        // longer present.
        transformers.clear();
        
        findAllControllers(node, transformers);
        
        // pick a controller to arbitrarily use to sync the graphics
        int ii = 0;
        // Picks the first spatial transformer found in tree order as the source of time range and
        // update callbacks.
        while( !(controller instanceof MsgSpatialTransformer ) && ii < transformers.size() ) {
            controller = transformers.get(ii++);
        }
        
        // With no spatial transformer, times and speed keep their previous values and no updates
        // arrive here.
        if( controller instanceof MsgSpatialTransformer ) {	    
            MsgSpatialTransformer trans = (MsgSpatialTransformer)controller;
            trans.addAnimationUpdateListener(this);
            startTime = trans.getMinTime();
            endTime = trans.getMaxTime();
            curTime = trans.getCurTime();
            curSpeed = trans.getSpeed();
            isStopped = true;
        }   
        
        // Speed is recomputed from multiplierPower and direction, replacing the speed just read
        // from the transformer.
        updateSpeed();        
        updateTransformers();
    }
    
    private void findAllControllers(Spatial spatial, List<MsgController> controllers) {
    	if (spatial != null) {
    		if (spatial.getControllerCount() > 0) {
    			// Only the first controller on each spatial is considered; later ones are ignored.
    			if (spatial.getController(0) instanceof MsgController) {
    				controllers.add((MsgController) spatial.getController(0));
    			}
    		}
    		
    		// Recurses depth first through all children of a node.
    		if (spatial instanceof Node) {
    			List<Spatial> children = ((Node) spatial).getChildren();
    			
	            if(children != null) {
	            	for (Spatial child : children) {
	            		findAllControllers(child, controllers);
	            	}
	            }
	        } 
    	}       
    }
     
    /**
     * Does a disconnection/disambiguation of this class from all JME structures.
     */
    public void release() {
        // After release the controller cannot be used; listener registration and the other methods
        // rely on these fields.
        info = null;
        listeners = null;
        if (transformers != null) {
        	for (MsgController controller : transformers) {
        		// Unhooks this from the synced transformer so it no longer calls back into a
        		// released controller.
        		if (controller instanceof MsgSpatialTransformer) {
        			// remove the pointer to this object.
        			((MsgSpatialTransformer) controller).removeAnimationUpateListener(this);
        		}
        	}
        	transformers.clear();
        	transformers = null;
        }
    }
}
