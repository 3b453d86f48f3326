/*
 * Provides a drawing tool with a crosshair cursor and a static factory that places a parameter
 * block in a visual-modeling document. The factory picks a submodel name not yet in use and builds
 * a 40-unit square icon centred on the given point. It then copies the parameter-block prototype
 * from its library into the document under that name and ties the icon's model and component names
 * to it. The new submodel is marked as neither a library model nor shared.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingTool;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Cursor;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class VmParameterBlockTool extends G2DDrawingTool {

    /**
     * Side length of the new icon, which is centred on the given point, so a point at (100, 60)
     * gives bounds (80, 40, 40, 40).
     */
    private static final int DIAGRAM_ICON_SIZE = 40;
    private static final String PARAMETER_BLOCK_PROTOTYPE_MODEL_NAME = "MapleSim.ParameterBlock";
    private static final String DEFAULT_BLOCK_MODEL_NAME = "Parameters";
    /**
     * Undo label read from the Edit resource bundle when the class loads.
     */
    public static final String UNDO_CREATE_PARAMETER_BLOCK = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.edit.resources.Edit").getStringForKey("Create_Parameter_Block.undo");

    protected VmParameterBlockTool(G2DDrawingContext dc) {
        super(dc);
    }

    @Override
    public Cursor createCursor() throws WmiNoReadAccessException {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void notifyToolLostFocus() throws WmiNoWriteAccessException {
    }
    
    

    /**
     * Returns null when the document is not a VmDocumentModel. Otherwise it returns the new icon,
     * which still lacks a submodel and name attributes if the library is not found or insertion
     * throws IOException.
     */
    public static VmIconModel createParameterBlock(Point2D iconPos, WmiMathDocumentModel document) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            VmIconModel newIcon = null;
            if (document instanceof VmDocumentModel) {
                    String name = DEFAULT_BLOCK_MODEL_NAME;
                    // Numbering starts at 2, so names run Parameters, Parameters2, Parameters3; if
                    // the first two are taken, the loop settles on Parameters3.
                    int num = 2;

                    VmDocumentModel vmModel = (VmDocumentModel)document;
                    // The name of the model should match the icon name if possible
                    // if not we up the counter
                    while(vmModel.getSubmodel(name) != null) {
                            name = DEFAULT_BLOCK_MODEL_NAME + (num++);
                    }
                    
                    if(name != null) {
                        vmModel.registerComponentName(name);
                        newIcon = new VmIconModel(document);
                        newIcon.setBounds2D(new Rectangle2D.Float((float)(iconPos.getX() - (DIAGRAM_ICON_SIZE * 0.5)), (float)(iconPos.getY() - (DIAGRAM_ICON_SIZE * 0.5)), DIAGRAM_ICON_SIZE, DIAGRAM_ICON_SIZE));

                        VmModelicaLibrary library = VmModelicaLibrary.findLibrary("MapleSim.ParameterBlock");
                        if (library != null) {
                            try {
                                // Copies the prototype into the document under the unique name;
                                // the name is registered again once the submodel exists.
                                VmSubmodel subModel = library.insertLibraryModel(vmModel, PARAMETER_BLOCK_PROTOTYPE_MODEL_NAME, name, false);
                                vmModel.registerComponentName(name);

                                WmiAttributeSet existingAttrs = newIcon.getAttributes();
                                // Name attributes are set only when the icon carries a
                                // VmIconAttributeSet; otherwise the icon keeps its attributes
                                // unchanged.
                                if (existingAttrs instanceof VmIconModel.VmIconAttributeSet) {
                                    VmIconModel.VmIconAttributeSet newAttributes = (VmIconModel.VmIconAttributeSet)existingAttrs;
                                    // Hang onto the model name
                                    newAttributes.setModelName(name);
                                    // The icon is tied to the model name - this should remain the same
                                    newAttributes.setComponentName(name);
                                    newIcon.setAttributes(newAttributes);
                                }
                                // Mark the submodel as not being a library model
                                subModel.addAttribute("library", false);
                                // Mark the submodel as not shared
                                subModel.addAttribute("shared", Boolean.FALSE);
                            } catch (IOException e) {
                                // The error is only logged, so the icon is still returned with its
                                // bounds set and its name already registered.
                                WmiErrorLog.log(e);
                            }
                        }
                    }
            }

            return newIcon;
    }    
    
}
