/*
 * Abstract scene-graph controller whose subclasses expose a settable current time and a release
 * step.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.jme.scene.Controller;

public abstract class MsgController extends Controller
{
    public abstract void setCurTime(float currentTime);
    
    public abstract float getCurTime();
    
    public abstract void release();
}
