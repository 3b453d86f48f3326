// Stand-in for the framework's listener of a drawing context (a marker type: the context keeps
// its listeners and tells each of them in its own way).
package com.tallezo.mathdoc.controller.graphics2d;

public interface G2DDrawingListener {
}
