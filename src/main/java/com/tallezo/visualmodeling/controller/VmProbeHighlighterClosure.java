/*
 * Declares a package-private class with no fields or methods.
 */
package com.tallezo.visualmodeling.controller;

class VmProbeHighlighterClosure {
}
