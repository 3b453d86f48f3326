/*
 * Deletes the component selected in the model tree palette from the diagram that contains it. It
 * walks from the dock panel given at construction to the palette stack, the model tree palette,
 * the tree selection, the node's user object and finally its icon model and owning document,
 * stopping silently at the first missing link. The removal runs under write and update locks on
 * that document, is committed with a named update, and then moves the tree selection to the parent
 * node. Only after a fully successful delete is the active document's selection cleared.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmModelTreePalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Deletes the selected component.
 * 
 *
 */
public class VmDeleteComponent extends VmPaletteActionListener
{
	/**
	* Constructs a VmDeleteComponent action listener for the specified dock panel.
	* @param aDockPanel The dock panel containing all palettes
	*/
	public VmDeleteComponent(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	/**
	 * Handles the invocation of this action.
	 * @param e The ActionEvent used to initiate the invocation.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Uses the dock panel passed to the constructor rather than the one looked up from the
		// frame.
		VmProjectManagerPaletteStackPanel paletteStack = _dockPanel.getProjectPaletteStackPanel();
		
		if(paletteStack != null)
		{
			VmModelTreePalette treePal =
					(VmModelTreePalette) paletteStack.getPaletteOfType(VmModelTreePalette.class);
			
			if(treePal != null)
			{
				JTree jt = treePal.getTreeComponent();
			
				if(jt != null)
				{
					// Null when nothing is selected in the tree, which ends the action.
					TreePath selectionPath = jt.getSelectionPath();
					boolean success = false;
					
					if (selectionPath != null)
					{
						// The cast relies on every tree node being a DefaultMutableTreeNode whose
						// user object is a VmModelTreeUserObject.
						DefaultMutableTreeNode node =
								(DefaultMutableTreeNode)selectionPath.getLastPathComponent();
		
						if (node != null)
						{
							VmModelTreePalette.VmModelTreeUserObject modelObj =
									(VmModelTreePalette.VmModelTreeUserObject)node.getUserObject();
							
							if(modelObj != null)
							{
								VmIconModel model = modelObj.getIcon();
								VmDocumentModel doc;
								
								if(model != null)
								{
									// The document comes from the icon rather than from the active
									// view, so the locks and the update apply to the model that
									// owns the component.
									doc = (VmDocumentModel) model.getDocument();

									// get write and update locks
									boolean writeLocked = WmiModelLock.writeLock(doc, true);
									// The update lock is requested only after the write lock
									// succeeds; if it then fails, the else branch below releases
									// the write lock alone.
									if ( writeLocked &&
									     WmiModelLock.updateLock(doc, true))
									{

										try 
										{
											((VmDiagramModel)model.getParent()).removeChild(model);
											// Commits the removal under a localized name; a
											// missing update access is caught below and only
											// logged.
											doc.update(_resources.getStringForKey("Delete_Component"));
											// The removed node's path is stale, so the tree is
											// moved to its parent.
											treePal.navigateToComponent(selectionPath.getParentPath());
											// Set only after removal, update and navigation have
											// all completed.
											success = true;
										} 
										catch (WmiNoReadAccessException e1) 
										{
											// Each failure is only logged; success stays false, so
											// the view selection is kept.
											WmiErrorLog.log(e1);
										} 
										catch (WmiNoWriteAccessException e1) 
										{
											WmiErrorLog.log(e1);
										} 
										catch (WmiModelIndexOutOfBoundsException e1) 
										{
											WmiErrorLog.log(e1);
										} catch (WmiNoUpdateAccessException e1) {
											WmiErrorLog.log(e1);
										} finally
										{
											// release write and update locks
											WmiModelLock.updateUnlock(doc);
											// Released in the reverse order of acquisition.
											WmiModelLock.writeUnlock(doc);
										}
									}
									else if (writeLocked)
									{
										WmiModelLock.writeUnlock(doc);
									}
									
									if (success)
									{
										WmiMathDocumentView document = VisualModelerFrameWindow.getActiveDocument();
										
										if(document != null)
										{
											// Clears the view selection so that nothing remains
											// selected after the component is gone.
											document.setSelection(null);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
