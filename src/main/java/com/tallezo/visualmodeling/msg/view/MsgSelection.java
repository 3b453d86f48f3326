/*
 * Selection set for the view layer: add puts a view into the inherited views set, and clear ends
 * by calling the superclass clear.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.scene.Node;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.util.Set;

public class MsgSelection extends WmiAggregateSelection
{
    public MsgSelection(WmiMathDocumentView docView)
    {
        super(docView);
    }

    public void add(WmiView view)
    {
        this.views.add(view);
        
        if (view instanceof Node)
        {
        }
    }

    @Override
    public void clear()
    {
        // The raw Set cast turns the inherited collection into a Set of WmiView for the typed
        // loop; the cast is unchecked.
        for (WmiView view : (Set<WmiView>)(Set)views)
        {
            if (view instanceof Node)
            {
            }
        }

        super.clear();
    }
}
