/*
 * Finds the scope for inspector field navigation and flattens its fields into visiting order.
 * getNavigationRoot walks up from a view to the nearest inspector document view, or to the nearest
 * view whose model is a parameter table model. extractOrderedFieldList then walks that root's
 * children depth first, descending into groups, and returns the fields in the order they are
 * stepped through. Each call builds a fresh list, so callers index into a snapshot of the view
 * tree as it stood at that moment.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorListView;
import com.tallezo.visualmodeling.model.VmParameterTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * These are a set of utility tools that are used to help linked-list type 
 * navigation to work for inspector editing
 */

public class VmNavigationTools
{

	/**
	 * The view itself is tested first, so a root passed in is returned as is. A null input, or a
	 * parent chain with no matching view, gives null.
	 */
	public static WmiCompositeView getNavigationRoot(WmiView view)
	{
		WmiCompositeView rootView = null;
		if (view != null)
		{
			do
			{
				if (view instanceof VmInspectorDocumentView)
				{
					rootView = (VmInspectorDocumentView) view;
					break;
				}
				else if (view.getModel() instanceof VmParameterTableModel)
				{
					rootView = (WmiCompositeView)view;
					break;
				}
				view = view.getParentView();
			}
			while (view != null);
		}
		return rootView;
	}

	public static List<WmiPositionedView> extractOrderedFieldList(WmiCompositeView rootView)
	{
		ArrayList<WmiPositionedView> orderedFieldList = new ArrayList<WmiPositionedView>();
		extractOrderedFieldList(rootView, orderedFieldList);
		return orderedFieldList;
	}

	/**
	 * Children are visited in index order. List views are added without conditions because they
	 * are tested before the general edit-field case, while other edit fields are added only when
	 * both editable and enabled. Children of any other type, and everything below them, are
	 * skipped.
	 */
	private static void extractOrderedFieldList(WmiCompositeView rootView, List<WmiPositionedView> orderedList)
	{
		int childCount = rootView.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			WmiView currentChildView = rootView.getChild(i);
			if (currentChildView instanceof VmInspectorGroupView)
			{
				extractOrderedFieldList((VmInspectorGroupView)currentChildView, orderedList);
			}
			else if (currentChildView instanceof VmInspectorListView)
			{
				orderedList.add((VmInspectorListView)currentChildView);
			}
			else if (currentChildView instanceof VmInspectorEditFieldView)
			{
				VmInspectorEditFieldView wPositionedView = (VmInspectorEditFieldView)currentChildView;
				if (wPositionedView.isEditable() && wPositionedView.isEnabled() )
				{
					orderedList.add((VmInspectorEditFieldView)currentChildView);
				}
			}
		}
	}
}
