package com.tallezo.visualmodeling.msg.controller;

import com.jme.math.Vector3f;
import com.jme.scene.Line;
import com.jme.util.geom.BufferUtils;

import java.nio.FloatBuffer;

/**
 * Controls the rendering of traces
 *
 * 
 */
public class MsgTraceController extends MsgController
{
    private static final long serialVersionUID = 8939330811789838674L;
    /**
     * Only fadeIndex is given an explicit initial value; currentIndex starts at the default zero.
     */
    protected int currentIndex, fadeIndex = 0;

    protected float curTime;
    protected float[] times;
    protected Vector3f[] points;
    protected Line trace;
    protected float timeToFade;

    /**
     * Creates a trace controller over the given points and their times.
     */
    public MsgTraceController( Line trace, float[] time, Vector3f[] points, float timeToFade )
    {
        // set the default values for the contoller.
        this.timeToFade = timeToFade; //how much time this stays on the screen before being cleared
        this.trace = trace;
        this.times = time;
        setActive(false); //to start it is inactive
        this.points = points;
        

        //set the min and max time:
        setMaxTime(time[time.length - 1]);
        setMinTime(time[0]);
    }

    /**
     * Updates the time and rebuilds the trace line from the points
     * between the fade index and the current index.
     */
    public void update( float time )
    {
        // get the min and max time for the duration of the controller.
        float minTime = getMinTime();
        float maxTime = getMaxTime();

        // increase or decrease the curTime by multiplying speed
        // with the frame tpf
        curTime += time * getSpeed();

        //---------------------------------------------
        // IF THE CURTIME > MAXTIME OR < MINTIME THEN...
        //---------------------------------------------
        if ( getSpeed() > 0 )
        { // going forward
            if ( curTime >= maxTime )
            {
                
                //-------------------------------------------
                // start at the beginning once you pass the max and keep going.
                //-------------------------------------------
                if ( getRepeatType() == RT_WRAP ) 
                {
                    curTime = minTime + (curTime - maxTime);
                }
                
                //-------------------------------------------
                // CLAMP --> keep it until the max timer defined by the user.
                //-------------------------------------------
                else if ( getRepeatType() == RT_CLAMP ) 
                {
                    curTime = maxTime;
                }
                
                //-------------------------------------------
                // mirrored repeat: reverse direction at the end.
                //-------------------------------------------
                else if ( getRepeatType() == RT_CYCLE ) 
                {
                    // This mirrors the overshoot back from the end and reverses the speed, so 10.5
                    // becomes 9.5 and the trace then runs backward.
                    curTime = maxTime - (curTime - maxTime);
                    setSpeed(-getSpeed());
                }
            }
            else if ( curTime <= minTime ) 
            {
                curTime = minTime;
            }
            
        }
        else if ( getSpeed() < 0 )
        { // going backwards
            if ( curTime <= minTime )
            {
                //-------------------------------------------
                // start at the end once you pass the min and keep going.
                //-------------------------------------------
                if ( getRepeatType() == RT_WRAP )
                {
                    curTime = maxTime - (minTime - curTime);
                }
                
                //-------------------------------------------
                // CLAMP --> keep it until the min timer defined by the user.
                //-------------------------------------------
               else if ( getRepeatType() == RT_CLAMP ) 
               {
                   curTime = minTime;
               }
           
               //-------------------------------------------
               // mirrored repeat: reverse direction at the start.
               //-------------------------------------------
               else if ( getRepeatType() == RT_CYCLE ) 
               {
                   curTime = minTime + (minTime - curTime);
                   setSpeed(-getSpeed());
               }
                
                
            }
            else if ( curTime >= maxTime )
            {
                curTime = maxTime;
            }
        }

        //---------------------------------------------
        // SO NOW THAT WE HAVE THE TIME, ESTABLISH THE INDICES FOR WHERE WE ARE ON THE LINE.
        //---------------------------------------------
        updateIndex();
        // The points from fadeIndex to currentIndex inclusive make up the visible part of the
        // trace.
        Vector3f[] pts = new Vector3f[currentIndex + 1 - fadeIndex];
        System.arraycopy(points, fadeIndex, pts, 0, currentIndex + 1 - fadeIndex);

        FloatBuffer vtx = BufferUtils.createFloatBuffer(pts);
        trace.reconstruct(vtx, null, null, null);

        //---------------------------------------------
        // Conditionals to check other timer events that would affect the controller.
        //---------------------------------------------
        if ( getRepeatType() == RT_CLAMP )
        {
            if ( getSpeed() < 0 )
            {
                if ( curTime == minTime ) // end of the backward tour
                    setActive(false);
            }
            else
            {
                if ( curTime == maxTime ) // end of the forward tour
                    setActive(false);
            }
        }

    }

    /**
     * Update the current and fadeIndex depending on the curTime.
     * During forward this algorithm executes little to no work
     * since it assumes we are still pretty close to the index
     */
    private void updateIndex()
    {
        // Steps currentIndex until times[currentIndex] <= curTime <= times[currentIndex + 1]. Each
        // step costs one interval, so small frame steps do little work. There is no bounds check,
        // so curTime must stay within the times range and there must be at least two times.
        while (true)
        {
            if ( curTime < times[currentIndex] )
                currentIndex--;
            else if ( curTime > times[currentIndex + 1] )
                currentIndex++;
            else
                break;
        }

        // A fade time of zero disables fading and keeps the whole trace from the first point.
        if ( timeToFade != 0 )
        {
            float fadeTime = curTime - timeToFade;

            while (true)
            {
                if ( fadeTime < times[fadeIndex] )
                {
                    // When the fade time falls before the first sample, fadeIndex stays at 0 and
                    // every point up to the current one stays visible.
                    if ( fadeIndex == 0 )
                        break;
                    fadeIndex--;
                }
                else if ( fadeTime > times[fadeIndex + 1] )
                    fadeIndex++;
                else
                    break;
            }

            // Keeps at least two points, and so one line segment, when both indices land in the
            // same interval.
            if ( fadeIndex == currentIndex && fadeIndex != 0 )
                fadeIndex--;
        }
        else
        {
            fadeIndex = 0;
        }
    }

    public float getCurTime()
    {
        return curTime;
    }

    /**
     * Cancels the references to the points, times, and trace line.
     */
    public void release()
    {
        points = null;
        times = null;
        trace = null;
    }
    
    /**
     * Sets the current time value.
     */
    public void setCurTime(float curTime)
    {
        this.curTime = curTime;
    }
}
