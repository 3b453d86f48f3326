package com.tallezo.visualmodeling.controller.embeddedcomponents;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.visualmodeling.components.TreeDisplay;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Container;
import java.awt.Frame;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Non-modal, resizable dialog that shows a simulation document as a tree.
 */
public class ModelBrowserDialog extends VmDialog
{
	private static final long serialVersionUID = 8237641726579363955L;

	// The document view of the maplesim model.
	private VmDocumentView docView;

	// widget which actually displays the data.
	private TreeDisplay _treeDisplay;

	/**
	 * @param frame
	 */
	public ModelBrowserDialog(Frame frame)
	{
		super(frame);
	}

	/**
	 * @param dialog
	 */
	public ModelBrowserDialog(JDialog dialog)
	{
		super(dialog);
	}

	/**
	 * @param parent
	 * @param modal
	 */
	public ModelBrowserDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
	}

	/**
	 * @param dialog
	 * @param modal
	 */
	public ModelBrowserDialog(JDialog dialog, boolean modal)
	{
		super(dialog, modal);
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
	 */
	@Override
	protected void addComponents()
	{
		// Does nothing until a document view is set; setSimulationDocumentView triggers the
		// layout.
		if (docView != null)
		{
			Container container = this.getContentPane();
			// Cleared first so a repeated layout does not add a second scroller.
			container.removeAll();
			container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));

			final JScrollPane scroller = new JScrollPane();
			container.add(scroller);

			this.setTitle("ModelBrowserDialog.title");

			// The tree is built later on the event thread, so the dialog is first shown with an
			// empty scroller.
			SwingUtilities.invokeLater(new  Runnable() {

				public void run() {
					_treeDisplay = new TreeDisplay(docView); 

					VmDocumentModel vmDocumentModel = (VmDocumentModel) docView.getModel();

					// The tree listens to the model so later model changes reach it.
					vmDocumentModel.addModelListener(_treeDisplay);

					// mark the diagrams dirty to freshen up the tree data.
					WmiModelLock.writeLock(vmDocumentModel, true);	
					WmiModelLock.updateLock(vmDocumentModel, true);

					try {
						WmiModel wmodel;
						Iterator iter = WmiModelSearcher
						.collectDescendants(vmDocumentModel, WmiModelSearcher.matchModelTag(VmModelTag.VM_DIAGRAM_TAG))
						.iterator();
						while (iter.hasNext()) {
							wmodel = (WmiModel)iter.next();
							vmDocumentModel.markDirty(wmodel);
						}
						// mark the document itself dirty and force a full update
						vmDocumentModel.markDirty(vmDocumentModel);
						// Errors are logged only; the tree is still attached and the dialog still
						// repacked.
						vmDocumentModel.update(null);
					} catch (WmiNoUpdateAccessException e) {
						WmiErrorLog.log(e);
					} catch (WmiNoWriteAccessException e) {
						WmiErrorLog.log(e);
					} catch (WmiNoReadAccessException e) {
						WmiErrorLog.log(e);
					}
					finally
					{
						WmiModelLock.updateUnlock(vmDocumentModel);
						WmiModelLock.writeUnlock(vmDocumentModel);
					}

					// The tree is attached only after the update, so it first shows refreshed
					// data.
					scroller.setViewportView(_treeDisplay);

					// Repacked because the content size is known only once the tree exists.
					ModelBrowserDialog.this.pack();

					// make sure content is valid and then repaint.
					ModelBrowserDialog.this.invalidate();
					ModelBrowserDialog.this.validate();
					ModelBrowserDialog.this.repaint();
				}
			});
		}
	}

	/**
	 * In order to get the contents of the MapleSim document, it is necessary to
	 * pass it in as a VmDocumentView.
	 * 
	 * @param docView
	 *            The document view of the Simulation Diagram
	 */
	public void setSimulationDocumentView(VmDocumentView docView)
	{
		this.docView = docView;
		this.layoutDialog();
	}

	/**
	 * Get the Simulation document view.
	 * 
	 * @return The SimulationDocumentView of the dialog.
	 */
	public VmDocumentView getSimulationDocumentView()
	{
		return this.docView;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#cancelAction()
	 */
	@Override
	protected void cancelAction()
	{
		super.cancelAction();
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
	 */
	@Override
	protected void okAction()
	{
		super.okAction();
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
	 */
	@Override
	protected String getResourcePath()
	{
		return "com.tallezo.visualmodeling.controller.embeddedcomponents.resources.VmComponents";
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#makeModal()
	 */
	@Override
	protected boolean makeModal()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#makeResizable()
	 */
	@Override
	protected boolean makeResizable()
	{
		return true;
	}

}
