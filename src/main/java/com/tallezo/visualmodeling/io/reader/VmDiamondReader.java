/*
 * Creates a diamond shape under a composite parent and returns it in place of the parent, so that
 * loadModel applies any nested tags of the diamond entry to the new shape rather than to its
 * container.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmDiamondModel;

import java.io.IOException;

public class VmDiamondReader extends VmDagReader{

    @Override
    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof WmiCompositeModel) {
            // The data argument is not read; the diamond starts empty and is appended as the
            // container's last child.
            VmDiamondModel diamondModel = new VmDiamondModel(parent.getDocument(), null);
            ((WmiCompositeModel)parent).appendChild(diamondModel);
            return diamondModel;
        } else {
            // loadModel does not catch this, so the whole load stops here instead of recording an
            // error through addError.
            throw new IOException("Cannot insert an diamond into a non-composite model");
        }
    }
}
