package com.tallezo.visualmodeling.msg.controller.player;

/**
 * Callbacks from a running animation; implementers should expect animationUpdate many times
 * between one started and one stopped call.
 */
public interface AnimationUpdateListener {

    /**
     * 
     * @param curTime the time index at which the update occurred
     */
    public void animationUpdate(float curTime);
    
    /**
     * Receives a notification that the animation has finished its progress 
     * through time.
     */
    public void animationStopped();
    
    /**
     * Receives a notification that the animation has started its progress
     * through time.
     */
    public void animationStarted();
}
