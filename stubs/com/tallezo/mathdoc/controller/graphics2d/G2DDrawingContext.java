// Stand-in for the framework's drawing context of a document: owns the tool context whose tools
// edit the document's drawings.
package com.tallezo.mathdoc.controller.graphics2d;

public interface G2DDrawingContext {

    G2DToolContext getToolContext();
}
