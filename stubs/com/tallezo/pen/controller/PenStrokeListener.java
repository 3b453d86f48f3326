// Stand-in for the framework's pen stroke listener: told of each ink stroke drawn on a canvas.
package com.tallezo.pen.controller;

public interface PenStrokeListener {
}
