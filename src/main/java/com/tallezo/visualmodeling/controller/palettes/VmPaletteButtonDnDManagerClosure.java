package com.tallezo.visualmodeling.controller.palettes;

/**
 *  Helper class belonging to VmPaletteButtonDnDManager.
 */
class VmPaletteButtonDnDManagerClosure {}
