package com.tallezo.visualmodeling.controller;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;

/**
 * We examines evaluation result from the Maple kernel, to determine
 * if is supports the compiler.
 */
public class VmCompileEnableListener extends VmKernelAdapter implements VmFrameWindow.VmKernelShutdownListener
{

	private boolean _evaluationComplete = false;
	private boolean _supportCompilation = false;
	private boolean _success = true;

	synchronized public void updateNotify()
	{
		_evaluationComplete = true;
		this.notifyAll();
	}

	public boolean processRealMath(KernelEvent event)
	{
		// Any real math result means the compiler test evaluated, so compilation is reported as
		// supported.
		_supportCompilation = true;
		updateNotify();
		return true;
	}

	public boolean processError(KernelEvent event)
	{
		_supportCompilation = false;
		// Report the error text when the debugging property is set.
		// Note, this is only triggered for debugging, and is not automatically
		// done.
		String val = System.getProperty("show.compiler.test.error");
		if (val != null)
		{
			// Error text is shown only when the show.compiler.test.error system property parses as
			// true.
			boolean checkCompileError = Boolean.valueOf(val).booleanValue();
			if (checkCompileError)
			{
				KernelErrorResult error = KernelErrorResult.parseErrorMessage(event);
				String msg = error.getText();
				VisualModelerFrameWindow.getInstance().evaluationInfoUpdate(DagUtil.createStringDag(msg));
			}
		}
		updateNotify();
		return true;
	}

	public boolean evaluationComplete()
	{
		return _evaluationComplete;
	}

	public boolean isCompilerSupported()
	{
		return _supportCompilation;
	}


	/**
	 * Has this test been completed, successfully.
	 */
	public boolean testCompleted()
	{
		// Stays true unless the kernel shuts down before the test finishes.
		return _success;
	}


	public boolean processComputationStateChange(KernelEvent event)
	{
		return true;
	}


	/**
	 * Called when the Maple kernel shuts down. The evaluation is marked as
	 * complete, but the test as unsuccessful.
	 */
	public void notifyKernelShutdown()
	{
		// Shutdown wakes up any waiters, so they do not block forever on a kernel that will never
		// reply.
		_evaluationComplete = true;
		_success = false;
		updateNotify();

	}

	public boolean isEvaluationComplete()
	{
		return _evaluationComplete;
	}

	public void setEvaluationComplete(boolean complete)
	{
		_evaluationComplete = complete;
	}


	public boolean isCompilationSupported()
	{
		return _supportCompilation;
	}

	public void setCompilationSupport(boolean supportCompilation)
	{
		_supportCompilation = supportCompilation;
	}

	public boolean isSuccess()
	{
		return _success;
	}


}
