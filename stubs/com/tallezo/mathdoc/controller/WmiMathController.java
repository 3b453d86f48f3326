// Stand-in for the framework's controller of math views: math is edited like text.
package com.tallezo.mathdoc.controller;

public class WmiMathController extends WmiTextController {

    public WmiMathController() {
    }
}
