/*
 * Simulation that also carries two lists of variable names, set and read by callers. The
 * constructor only forwards to VmSimulation and fills neither list, so both stay null until their
 * setters are called.
 */
package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.KernelListener;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.util.List;

public class VmRegenerateSimulation extends VmSimulation
{
	private List<String> _originalVariableList;
	private List<String> _variableList;

	public VmRegenerateSimulation(VmDocumentModel model,
			VmMathEngine.VmEngineConnection connection, KernelListener listener)
	{
		super(model, connection, listener);
	}


	public List<String> getVariableList()
	{
		return _variableList;
	}


	public void setVariableList(List<String> variableList)
	{
		// Keeps the caller's list reference as it is given.
		_variableList = variableList;
	}


	public List<String> getOriginalVariableList()
	{
		return _originalVariableList;
	}


	public void setOriginalVariableList(List<String> originalVariableList)
	{
		_originalVariableList = originalVariableList;
	}
}
