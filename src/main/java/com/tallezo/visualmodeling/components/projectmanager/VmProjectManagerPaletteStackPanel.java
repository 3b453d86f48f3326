/*
 * Palette stack for the project manager. It restyles the scroll bars of any scroll pane the
 * superclass added, drops the search panel, and forwards active-document and active-component
 * changes to each palette in turn. Every palette in the stack is cast to VmProjectManagerPalette,
 * so adding any other palette type would fail with a ClassCastException.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmPaletteStackPanel;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JScrollPane;

/**
 * VmProjectManagerPaletteStackPanel is a VmPaletteStackPanel for the project manager palettes.
 *
 */ 
public class VmProjectManagerPaletteStackPanel extends VmPaletteStackPanel {

	private static final long serialVersionUID = 5161334861227488543L;

	public VmProjectManagerPaletteStackPanel(VmDockPanel dockPanel) {
		super(dockPanel);
		boolean foundScrollPane = false;
		int count = this.getComponentCount();
		// Scans only the direct children present right after the superclass constructor, giving
		// each JScrollPane fresh VmScrollBarUI instances for both bars.
		for (int i = 0; i < count; i++) {
			Component c = this.getComponent(i);
			if (c instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane) c;
				scrollPane.getHorizontalScrollBar().setUI(new VmScrollBarUI());
				scrollPane.getVerticalScrollBar().setUI(new VmScrollBarUI());
				foundScrollPane = true;
			}
		}		
	}

	/*
	 * We do not want the searchbox for this panel
	 */
	@Override
	protected void addSearchPanel(){
	}

	public void setActiveDocumentView(VmDocumentView view){
		Iterator paletteIterator = this.getPaletteIterator();
		while(paletteIterator.hasNext()){
			// Palettes are updated in iterator order, with the same view passed to each.
			VmProjectManagerPalette palette = (VmProjectManagerPalette)paletteIterator.next();
			palette.setActiveDocumentView(view);
		}
	}

	public void updateActiveComponent(String modelicaLabel){
		Iterator paletteIterator = this.getPaletteIterator();
		while(paletteIterator.hasNext()){
			VmProjectManagerPalette palette = (VmProjectManagerPalette)paletteIterator.next();
			palette.updateActiveComponent(modelicaLabel);
		}
	}

	@SuppressWarnings("unchecked")
	public VmProjectManagerPalette getPaletteOfType(Class type){
		VmProjectManagerPalette palette = null;
		Iterator paletteIterator = this.getPaletteIterator();
		while(paletteIterator.hasNext()){
			VmProjectManagerPalette p = (VmProjectManagerPalette)paletteIterator.next();
			// Matches the exact runtime class, so subclasses of the requested type are not found.
			// If several match, the last one wins; if none match, the result is null.
			if(p.getClass() == type){
				palette = p;
			}
		}
		return palette;
	}
}
