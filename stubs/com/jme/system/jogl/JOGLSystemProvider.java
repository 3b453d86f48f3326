// Stand-in for the 3D library's JOGL system provider, which the served jME 2.0-S1 jars lack (and no
// OpenGL is present here): the renderer is not rebuilt. Its display system renders nothing, and its
// canvases are plain AWT canvases that keep what the program sets on them.
package com.jme.system.jogl;

import java.awt.Canvas;
import java.util.HashMap;

import com.jme.system.canvas.JMECanvas;
import com.jme.system.canvas.JMECanvasImplementor;
import com.jme.system.dummy.DummyDisplaySystem;
import com.jme.system.dummy.DummySystemProvider;

public class JOGLSystemProvider extends DummySystemProvider {

    public JOGLSystemProvider() {
        super(new DummyDisplaySystem() {
            @Override
            public JMECanvas createCanvas(int width, int height, String type, HashMap<String, Object> props) {
                StandInCanvas canvas = new StandInCanvas();
                canvas.setSize(width, height);
                return canvas;
            }
        });
    }

    @Override
    public String getProviderIdentifier() {
        return "JOGL";
    }

    private static class StandInCanvas extends Canvas implements JMECanvas {
        private boolean _updateInput;
        private int _targetRate;
        private boolean _drawWhenDirty;

        /**
         * The implementor is dropped, so it never gets render calls, unlike jME's GL canvases,
         * which drive it.
         */
        public void setImplementor(JMECanvasImplementor implementor) {
        }

        public boolean isUpdateInput() {
            return _updateInput;
        }

        public void setUpdateInput(boolean updateInput) {
            _updateInput = updateInput;
        }

        public void setTargetRate(int rate) {
            _targetRate = rate;
        }

        public int getTargetSyncRate() {
            return _targetRate;
        }

        public void setDrawWhenDirty(boolean drawWhenDirty) {
            _drawWhenDirty = drawWhenDirty;
        }

        public boolean isDrawWhenDirty() {
            return _drawWhenDirty;
        }

        public void makeDirty() {
        }
    }
}
