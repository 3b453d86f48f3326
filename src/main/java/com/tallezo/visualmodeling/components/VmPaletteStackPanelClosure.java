/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.tallezo.visualmodeling.components;

class VmPaletteStackPanelClosure {
}
