/*
 * Prints the active layer of a visual-model document. `createBook` builds a separate `VmPrintView`
 * over the same model and, under a read lock, copies the on-screen view's active model index and
 * layer. It lays out that layer's canvas and wraps it in one `VmPrinterPage` sized to the canvas.
 * `doCommand` shows the print dialog on that book, names the job and prints, recording whether the
 * dialog was cancelled. `VmPrinterPage` scales its views down to fit the imageable area and draws
 * them twice, the second time with the render context's active layer set to 2.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

public class VmFilePrint extends VmFileCommand
{
	

	
	private static final long serialVersionUID = -4547594085394761046L;
	
	/**
	 * The printer job created by the most recent run of this command.
	 */
	private PrinterJob printerJob;
	
	/**
	 * Set by each run of `doCommand`: true when the print dialog was dismissed, false when it was
	 * accepted and printing was attempted.
	 */
	protected boolean printDialogCancelled = false;
	
	/**
	 * Construct a print command with the default name
	 */
	public VmFilePrint()
	{
		super("File.Print");
	}
	
	/**
	 * Construct a print command with the provided name
	 * 
	 * @param newName
	 * 			  String naming the command
	 */
	protected VmFilePrint(String newName){
		super(newName);
	}
	
	@Override
	public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// clear any existing printer job
		VmDocumentView view = (VmDocumentView) this.getDocumentView(evt);
		// Each run makes a new job, so `getPrinterJob` returns only the job from the latest run.
		printerJob = PrinterJob.getPrinterJob();
		
		PageFormat page = printerJob.defaultPage();

		Book book = createBook(view, page);
		
		// The book is attached before the dialog opens, so the dialog works with the pages already
		// built.
		printerJob.setPageable(book);
		if (printerJob.printDialog())
		{
			printDialogCancelled = false;
			
			String jobName;
			// Saved documents print under their save path; when the path is null, the name from
			// `getJobName` is used.
			String lastPath = ((VmDocumentModel)view.getModel()).getSavePath();
			if (lastPath == null) {
				jobName = getJobName();
			} else {
				jobName = lastPath;
			}
			printerJob.setJobName(jobName);
			
			try {				
				printerJob.print();
			} catch (Exception e) {
				// printing errors are only dumped, not reported
				e.printStackTrace();
			}
		}
		else
		{
			printDialogCancelled = true;
		}
	}
	
	/**
	 * Fallback job name for documents without a save path; subclasses can override it.
	 */
	protected String getJobName()
	{
		return "MapleSim document";
	}
	
	protected PrinterJob getPrinterJob()
	{
		return printerJob;
	}
	
	/**
	 * The returned book stays empty when the read lock is not obtained, when the active layer is
	 * 2, or when the layer child is missing or is not a `VmCanvasView`. Every appended page uses
	 * `pf`.
	 */
	protected Book createBook(VmDocumentView docview, PageFormat pf)
	{
		Book book = new Book();
		// get the printable substance
		VmDocumentModel model = (VmDocumentModel) docview.getModel();
		WmiViewFactory factory = docview.getViewFactory();
		VmDocumentView view;

		int activeLayer = 0;
		
		// Layout and layer changes below act on this new view, not on `docview`; `pf` supplies its
		// minimum size.
		view = new VmPrintView(model, factory, pf);
		
		if (WmiModelLock.readLock(model, false))
		{
			try
			{
				int activeModelIndex = docview.getActiveModelIndex();
				view.setActiveModel(activeModelIndex);

				// Runs after `setActiveModel` so the children fetched by `getChild` reflect the
				// selected model.
				view.updateView();
				
				activeLayer = docview.getActiveLayer();
				try {
					view.setActiveLayer(activeLayer);
				} catch (WmiNoWriteAccessException e)
				{
					// A failure to set the layer is only logged; the code goes on using the layer
					// index read from `docview`.
					WmiErrorLog.log(e);
				}
				if(activeLayer == 2){
					WmiView sysView = view.getChild(activeModelIndex);
					if(sysView instanceof WmiCompositeView){
						((WmiCompositeView)sysView).getChild(activeLayer);
					}
				}else{
					VmPrinterPage planePage = new VmPrinterPage(view);
					WmiPositionedView planeView = (WmiPositionedView) view.getChild(activeModelIndex);
					// Guards the `getChild` call, so a layer index past the child count adds no
					// page.
					if(planeView instanceof WmiCompositeView && 
							((WmiCompositeView)planeView).getChildCount() > activeLayer){
						WmiView layerView = ((WmiCompositeView)planeView).getChild(activeLayer);
	
						if(layerView instanceof VmCanvasView){
							
							// mark the layout as invalid before laying out again
							layerView.invalidate(1);
							((VmCanvasView)layerView).layoutView();
							
							// The page takes the canvas size after layout, and `print` scales
							// against these values.
							planePage.setHeight(((VmCanvasView)layerView).getHeight());
							planePage.setWidth(((VmCanvasView)layerView).getWidth());
							planePage.addView((VmCanvasView)layerView);
							book.append(planePage, pf);
						}
					}
				}
	
				
			}
			catch (WmiNoReadAccessException e)
			{
				// this should never happen since we have a lock
				WmiErrorLog.log(e);
			}
			finally
			{
				// Runs in `finally`, so the lock is released even when reading fails.
				WmiModelLock.readUnlock(model);
			}
		}
		return book;
	}
	
	/**
	 * Enabled only when the current view belongs to a `VmDocumentView` whose active layer is not
	 * 2; a null view disables the menu.
	 */
	public boolean isEnabled(WmiView currentView)
	{
		boolean enableMenu = false;
		WmiMathDocumentView view = null;
		if(currentView != null)
			view = currentView.getDocumentView();

		if (view instanceof VmDocumentView){
			enableMenu = ((VmDocumentView)view).getActiveLayer() != 2;
		}
		
		return enableMenu;
	}
	
	/**
	 * A "page" that knows how to draw all the visual components associated with it
	 *
	 */
	public static class VmPrinterPage implements Printable
	{
		// list of views to draw on the page
		private List<WmiPositionedView> views;
		// need a parent view to hang it all off
		private WmiMathDocumentView _document;
		
		private int width;
		private int height;
		
		/**
		 * Width and height start at 0 and are meant to be set before printing, since `print`
		 * divides by them.
		 */
		public VmPrinterPage(WmiMathDocumentView document)
		{
			views = new ArrayList<WmiPositionedView>();
			this._document = document;
			this.width = 0;
			this.height = 0;
		}
		
		public List<WmiPositionedView> getViews() {
			return views;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
		
		public WmiMathDocumentView getDocumentView(){
			return this._document;
		}
		
		public int print(Graphics graphics, PageFormat pageFormat,
				int pageIndex) throws PrinterException {
			
			// Saved so that the graphics transform can be restored exactly once drawing ends.
			AffineTransform originalTransform = ((Graphics2D)graphics).getTransform();

			if (!isValidPageIndex(pageIndex))
			{
				return Printable.NO_SUCH_PAGE;
			}
			
			// The smaller ratio keeps both sides on the page; for example, a 468x648 imageable
			// area and a 936x648 canvas give min(0.5, 1.0) = 0.5. With a zero size, the double
			// division yields infinity, so no scaling is applied.
			double scaleToFit = Math.min(pageFormat.getImageableWidth() / width, pageFormat.getImageableHeight() / height);
			
			graphics.translate((int)pageFormat.getImageableX(), (int)pageFormat.getImageableY());
			
			// Only shrinks; a canvas smaller than the page is drawn at its natural size.
			if(scaleToFit < 1){
				((Graphics2D)graphics).scale(scaleToFit, scaleToFit);				
			}
			
			if (!views.isEmpty())
			{
				// The first view's document view receives the translated and scaled transform, so
				// drawing code can read the page transform through `getOriginalTransform`.
				WmiPositionedView transformView = views.get(0);
				if(transformView.getDocumentView() instanceof VmPrintView){
					((VmPrintView)transformView.getDocumentView()).setOriginalTransform(((Graphics2D)graphics).getTransform());
				}
			}
			// get our rendering hints
			WmiRenderContext context = new WmiRenderContext(_document);
			// The clip is in canvas coordinates; the scale set above maps it onto the page.
			Rectangle clipRect = new Rectangle(width, height);
			
			for (WmiPositionedView view : views)
			{
				view.draw(graphics, context, clipRect);
			}
			// The second pass uses the same views and clip, with the context's active layer set to
			// 2.
			context.setActiveLayer(2);

			for (WmiPositionedView view : views)
			{
				view.draw(graphics, context, clipRect);
			}

			if(scaleToFit < 1)
				((Graphics2D)graphics).scale(1 / scaleToFit, 1 / scaleToFit);				

			// Undoes the translation; `setTransform` below then restores the saved transform
			// exactly, regardless of rounding in these inverse steps.
			graphics.translate(-(int)pageFormat.getImageableX(), -(int)pageFormat.getImageableY());

			// reset transform
			((Graphics2D)graphics).setTransform(originalTransform);
			
			return Printable.PAGE_EXISTS;
		}
		
		protected boolean isValidPageIndex(int pageIndex){
			boolean status = true;
			
			// Indices from 0 to `views.size()-1` are pages; with the single view added by
			// `createBook`, only page 0 exists.
			if(pageIndex> views.size()-1)
				status = false;
			
			return status;
		}
		
		public void addView(WmiPositionedView view){
			views.add(view);
		}

		public void setHeight(int height) {
			this.height = height;
			
		}

		public void setWidth(int width) {
			this.width = width;
		}
	}
	
	public static class VmPrintView extends VmDocumentView{
		private static final long serialVersionUID = -9137622516635008835L;
		/**
		 * Its imageable size is returned as the view's minimum width and height.
		 */
		private PageFormat page;
		private AffineTransform originalTransform;
		
		public VmPrintView(VmDocumentModel model, WmiViewFactory factory, PageFormat pf){
			super(model, factory, false);
			this.page = pf;
		}
		
		public VmPrintView(VmDocumentModel model){
			super(model, false);
			this.page = null;
		}

		public boolean isPrintView(){
			return true;
		}
		
		public double getMinimumWidth(){
			return page.getImageableWidth();
		}
		
		public double getMinimumHeight(){
			return page.getImageableHeight();
		}

		public AffineTransform getOriginalTransform() {
			return originalTransform;
		}

		/**
		 * Set by `VmPrinterPage.print` each time a page is drawn, after the page translation and
		 * scaling are applied.
		 */
		public void setOriginalTransform(AffineTransform originalTransform) {
			this.originalTransform = originalTransform;
		}
		
	}
}
