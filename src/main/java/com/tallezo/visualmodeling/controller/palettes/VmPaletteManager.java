package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteManager;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.view.VmDocumentView;

/**
 *  Provides a PaletteManager for the Math Doc's Visual Modeling Palettes
 */

public class VmPaletteManager extends WmiPaletteManager {

    private VmDocumentView _docView;

   private VmPaletteButtonDnDManager _dndManager = null;
    
    /**
     * Each palette manager creates and owns its own drag and drop manager.
     */
    public VmPaletteManager() {
        _dndManager = new VmPaletteButtonDnDManager();
    }

    public String getPalettePath() {
        return "com/tallezo/visualmodeling/components/resources/";
    }
    
    public VmDocumentView getActiveDocumentView() {
        return _docView;
    }
    
    public void setActiveDocumentView(VmDocumentView docView) {
        _docView = docView;
    }
    
    /**
     *  Installs the drag gesture listener on the given button.
     */
    public void listenTo(VmButton button) {
        // A null button is ignored.
        if (button != null) {
            _dndManager.installDragGestureListener(button);
        }
    }
  
    /**
     * Get the PaletteButtonDnd Manager that this palette manager uses.
     * 
     * @return the drag and drop manager
     */
    public com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager getDndManager() {
        return _dndManager;
    }
}
