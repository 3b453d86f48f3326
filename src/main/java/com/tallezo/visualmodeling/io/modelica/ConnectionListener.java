/*
 * Gathers the outcome of one kernel evaluation for ConnectionClient's polling loop. The kernel
 * calls one process method per event. A real-math, text, plot, 3D plot or error event ends the
 * wait by setting isdone. Get and set events go to the shared SetGetHandler, and warnings are only
 * printed. Only the real-math path stores a result and only the error path stores a message.
 * Because no flag is ever reset, each instance serves a single evaluate call.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.SetGetHandler;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

class ConnectionListener implements KernelListener
{
	/**
	 * Created by ConnectionClient and passed to every listener it builds; this class only forwards
	 * get and set events to it.
	 */
	private SetGetHandler handler;
	/**
	 * This flag is written by kernel callbacks and read by the polling loop in ConnectionClient,
	 * so it is volatile.
	 */
	private volatile boolean isdone = false;
	/**
	 * Read by ConnectionClient only after isDone turns true.
	 */
	private boolean iserror;
	private String errormessage;
	/**
	 * Stays null unless a real-math event arrives.
	 */
	private Dag result;

	public ConnectionListener(SetGetHandler handler)
	{
		this.handler = handler;
	}
	public boolean processAcml(KernelEvent event)
	{
		return false;
	}
	public boolean processAcmlPlot(KernelEvent event)
	{
		return false;
	}
	public boolean processAcmlPlot3D(KernelEvent event)
	{
		return false;
	}
	public boolean processAdml(KernelEvent event)
	{
		return false;
	}
	public boolean processCallback(KernelEvent event)
	{
		return false;
	}
	public boolean processChar(KernelEvent event)
	{
		return false;
	}
	public boolean processComponentGet(KernelEvent event)
	{
		return false;
	}
	public boolean processComponentSet(KernelEvent event)
	{
		return false;
	}
	/**
	 * State changes neither finish nor fail the call, so the poller keeps waiting.
	 */
	public boolean processComputationStateChange(KernelEvent event)
	{
		return true;
	}
	public boolean processDebug(KernelEvent event)
	{
		return false;
	}
	public KernelListener getParentListener()
	{
		return null;
	}
	/**
	 * Ends the wait as a failure. ConnectionClient turns errormessage into a thrown Error.
	 */
	public boolean processError(KernelEvent event)
	{
		isdone = true;
		iserror = true;
		errormessage = event.getText();
		return true;
	}
	public boolean processGet(KernelEvent event)
	{
		handler.processGetHandler(event);
		return true;
	}
	public boolean processHelp(KernelEvent event)
	{
		return false;
	}
	public boolean processJava(KernelEvent event)
	{
		return false;
	}
	public boolean processLicense(KernelEvent event)
	{
		return true;
	}
	public boolean processMapletStatus(KernelEvent event)
	{
		return true;
	}
	/**
	 * A plot ends the wait without storing a result, so evaluate returns null.
	 */
	public boolean processPlot(KernelEvent event)
	{
		isdone = true;
		return true;
	}
	public boolean processPlot3D(KernelEvent event)
	{
		isdone = true;
		return true;
	}
	public boolean processSpreadsheet(KernelEvent event)
	{
		return false;
	}
	public boolean processSmartPlot(KernelEvent event)
	{
		return false;
	}
	public boolean processRealMath(KernelEvent event)
	{
		// The display data is pulled from the event's printslash DAG, and evaluate later returns
		// its first child.
		Dag realmathdag = event.getDag();
		this.result = DagUtil.getDisplayDataFromPrintslash(realmathdag);
		// Written after result, so the polling thread sees the result once it reads isdone as true
		// through the volatile field.
		isdone = true;
		return true;
	}
	public boolean processRedirect(KernelEvent event)
	{
		return false;
	}
	public boolean processReadLine(KernelEvent event)
	{
		return false;
	}
	public boolean processSet(KernelEvent event)
	{
		handler.processSetHandler(event);
		return true;
	}
	public boolean processStatus(KernelEvent event)
	{
		return true;
	}
	public boolean processStream(KernelEvent event)
	{
		return false;
	}
	public boolean processSystem(KernelEvent event)
	{
		return false;
	}
	/**
	 * Text ends the call after printing to standard error. No result is kept.
	 */
	public boolean processText(KernelEvent event)
	{
		System.err.println(event.getText());
		isdone = true;
		return true;
	}
	/**
	 * Warnings are printed but do not end the wait, so a later event still has to finish the call.
	 */
	public boolean processWarning(KernelEvent event)
	{
		System.err.println(event.getText());
		return true;
	}
    public boolean processWorksheet(KernelEvent event)
    {
        return false;
    }

	public boolean isDone()
	{
		return isdone;
	}
	public boolean isError()
	{
		return iserror;
	}
	public String getError()
	{
		return errormessage;
	}
	/**
	 * Null when the call ended on an error, a text event or a plot.
	 */
	public Dag getResult()
	{
		return result;
	}
	public boolean processDocumentPropertyGet(KernelEvent event)
	{
		return false;
	}
	
	public boolean processDocumentPropertySet(KernelEvent event)
	{
		return false;
	}
	public boolean processExcelExport(KernelEvent event)
	{
		return false;
	}
	public boolean processExcelFileInfo(KernelEvent event)
	{
		return false;
	}
	public boolean processExcelImport(KernelEvent event)
	{
		return false;
	}
	public boolean processImportDataAssistant(KernelEvent event)
	{
		return false;
	}
	public boolean processSecurity(KernelEvent event)
	{
		return false;
	}
	public boolean processRepository(KernelEvent event) 
	{
		return false;
	}
	public boolean processTopLevelReturn(KernelEvent event)
	{
		return false;
	}
	public boolean processRunWorksheet(KernelEvent event)
	{
        return true;
	}
	public boolean processSaveState(KernelEvent event) 
	{
		return false;
	}
}
