/*
 * Prints the current document's plots as a single page. doCommand takes the document view from the
 * event, asks createBook for a Book holding one page built from a second view of the same model,
 * shows the system print dialog and prints only if the user confirms. getJobName, createBook and
 * createPrinterPage are protected steps that a subclass can replace to change the job name, the
 * page content or the page type.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

/**
* @exclude
 */
public class VmPrintPlot extends VmFileCommand {

	private static final long serialVersionUID = -1212176005532655408L;
	
	public static final String COMMAND_NAME = "File.PrintPlot";
	
	protected VmPrintPlot(String command) {
		super(command);
	}
	
	public VmPrintPlot() {
		super(COMMAND_NAME);
	}
	
	public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		WmiMathDocumentView printView = getDocumentView(evt);
		
		PrinterJob printJob = PrinterJob.getPrinterJob();

		// create a Book and append our page to it
		Book book = createBook(printView, printJob.defaultPage());
		// The Book fixes the page count and format before the dialog opens, so the dialog sees
		// exactly one page in the printer's default format.
		printJob.setPageable(book);
		
		boolean doPrint = printJob.printDialog();
		// printDialog returns false when the user cancels, and then nothing is sent to the
		// printer.
		if (doPrint) {
			printJob.setJobName(getJobName());
			// Print failures are written to standard error and not rethrown, so the command still
			// returns normally.
			try {
				printJob.print();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected String getJobName() {
		return "MapleSim plots";
	}

	protected Book createBook(WmiMathDocumentView source, PageFormat pageFormat) {
		Book book = new Book();
		WmiMathDocumentModel sourceModel = (WmiMathDocumentModel) source.getModel();
		WmiViewFactory factory = source.getViewFactory();
		
		// A separate view over the same model and factory is laid out for print, leaving the
		// on-screen view's layout as it was.
		WmiMathDocumentView pageViewModel = new WmiMathDocumentView(sourceModel, factory);
		
		 // updateView runs only if the write lock is obtained; otherwise the copy is laid out
		 // without that update. The finally block releases the lock even when updateView throws.
		 if (WmiModelLock.writeLock(sourceModel, false)) {
			 try{
				 pageViewModel.updateView();
			 }
			 catch (WmiNoReadAccessException e){
				 WmiErrorLog.log(e);
			 }
			 finally {
				 WmiModelLock.writeUnlock(sourceModel);
			 }
		 }
		
		pageViewModel.layoutView();
		
		VmFilePrint.VmPrinterPage vpage = createPrinterPage(pageViewModel);
		vpage.addView(pageViewModel);
		// The page takes the laid-out view's size, so layoutView must run before these calls.
		vpage.setHeight(pageViewModel.getHeight());
		vpage.setWidth(pageViewModel.getWidth());
		
		book.append(vpage, pageFormat);
		
		return book;
	}
	
	protected VmFilePrint.VmPrinterPage createPrinterPage(WmiMathDocumentView pageViewModel){
		return new VmFilePrint.VmPrinterPage(pageViewModel);	
	}
	
	public boolean isEnabled(WmiView v) {
		return true;
	}
}
