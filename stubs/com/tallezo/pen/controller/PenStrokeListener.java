// Stand-in for the framework's pen stroke listener: told of each ink stroke drawn on a canvas.
package com.tallezo.pen.controller;

import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;

public interface PenStrokeListener {

    void strokeCompleted(G2DCanvasView canvas, G2DModel stroke);
}
