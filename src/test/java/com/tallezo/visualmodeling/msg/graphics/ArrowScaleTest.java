package com.tallezo.visualmodeling.msg.graphics;

import static org.junit.Assert.assertEquals;

import com.tallezo.visualmodeling.connection.simulation.VmSimulation;

import org.junit.Test;

/**
 * Force and torque arrows read from a simulation whose model gives no scale visualization
 * parameter: the arrow length is the magnitude itself.
 */
public class ArrowScaleTest {

    /** A force of (3, 4, 0) with no scale parameter gives an arrow of y scale 5. */
    @Test
    public void forceArrowWithoutScaleParameter() {
        MsgForceArrow arrow = new MsgForceArrow("F");
        arrow.processData(simulation());
        assertEquals(5f, arrow.scale[0].y, 1e-6f);
    }

    /** A torque of (3, 4, 0) with no scale parameter gives a cylinder of z scale 5. */
    @Test
    public void torqueWithoutScaleParameter() {
        MsgTorque torque = new MsgTorque("T", null);
        torque.processData(simulation());
        assertEquals(5f, torque.scale[0].z, 1e-6f);
    }

    // A simulation of one time step in which every port reads (3, 4, 0) and no visualization
    // parameter is set.
    private static VmSimulation simulation() {
        return new VmSimulation(null, null, null) {
            public float[] getTime() {
                return new float[] {0f};
            }

            public float[][] getPosition(String portName) {
                return new float[][] {{3f, 4f, 0f}};
            }
        };
    }
}
