// Stand-in for the framework's controller of drawing canvases: hands the canvas input to the
// current tool of the drawing context.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.controller.WmiController;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class G2DDrawingController implements WmiController {

    private final G2DDrawingContext _context;
    private final Forwarder _forwarder = new Forwarder();

    public G2DDrawingController(G2DDrawingContext context) {
        _context = context;
    }

    private G2DDrawingTool currentTool() {
        G2DToolContext tools = _context != null ? _context.getToolContext() : null;
        return tools != null ? tools.getCurrentTool() : null;
    }

    public KeyListener getKeyListener() {
        return _forwarder;
    }

    public MouseListener getMouseListener() {
        return _forwarder;
    }

    public MouseMotionListener getMouseMotionListener() {
        return _forwarder;
    }

    public MouseWheelListener getMouseWheelListener() {
        return _forwarder;
    }

    private class Forwarder implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

        private MouseListener mouse() {
            G2DDrawingTool tool = currentTool();
            return tool != null ? tool.getMouseListener() : null;
        }

        private MouseMotionListener motion() {
            G2DDrawingTool tool = currentTool();
            return tool != null ? tool.getMouseMotionListener() : null;
        }

        private KeyListener keys() {
            G2DDrawingTool tool = currentTool();
            return tool != null ? tool.getKeyListener() : null;
        }

        public void mouseClicked(MouseEvent e) {
            MouseListener l = mouse();
            if (l != null) {
                l.mouseClicked(e);
            }
        }

        public void mousePressed(MouseEvent e) {
            MouseListener l = mouse();
            if (l != null) {
                l.mousePressed(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            MouseListener l = mouse();
            if (l != null) {
                l.mouseReleased(e);
            }
        }

        public void mouseEntered(MouseEvent e) {
            MouseListener l = mouse();
            if (l != null) {
                l.mouseEntered(e);
            }
        }

        public void mouseExited(MouseEvent e) {
            MouseListener l = mouse();
            if (l != null) {
                l.mouseExited(e);
            }
        }

        public void mouseDragged(MouseEvent e) {
            MouseMotionListener l = motion();
            if (l != null) {
                l.mouseDragged(e);
            }
        }

        public void mouseMoved(MouseEvent e) {
            MouseMotionListener l = motion();
            if (l != null) {
                l.mouseMoved(e);
            }
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            G2DDrawingTool tool = currentTool();
            MouseWheelListener l = tool != null ? tool.getMouseWheelListener() : null;
            if (l != null) {
                l.mouseWheelMoved(e);
            }
        }

        public void keyPressed(KeyEvent e) {
            KeyListener l = keys();
            if (l != null) {
                l.keyPressed(e);
            }
        }

        public void keyReleased(KeyEvent e) {
            KeyListener l = keys();
            if (l != null) {
                l.keyReleased(e);
            }
        }

        public void keyTyped(KeyEvent e) {
            KeyListener l = keys();
            if (l != null) {
                l.keyTyped(e);
            }
        }
    }
}
