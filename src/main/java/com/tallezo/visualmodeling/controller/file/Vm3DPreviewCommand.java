package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.KernelListener;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSimulationOptions;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a variant of the traditional Vm simulate command, except
 * everything is hard-coded to provide a bare minimum of...
 * simulation information, so that the Engine may generate the
 * 3D model for display. This is the equivalent of zero-time
 * simulation.
 */
public class Vm3DPreviewCommand
	extends VmSimulateCommand 
{
	private static final long serialVersionUID = 4202693195199190713L;
	public static final String RESOURCES = "com.tallezo.visualmodeling.controller.file.resources.File";

	public static final String COMMAND_NAME = "File.3DPreview";

	/**
	 * Weak references let closed windows' commands be collected; dead entries are pruned in
	 * enablePreviewCommand.
	 */
	private static Set<WeakReference<Vm3DPreviewCommand>> _commandInstances =
			new HashSet<WeakReference<Vm3DPreviewCommand>>();

    public Vm3DPreviewCommand() {
		super(COMMAND_NAME);
		Vm3DPreviewCommand._commandInstances.add(
			new WeakReference<Vm3DPreviewCommand>(this));
    }

    public Vm3DPreviewCommand(String name) {
    	super(name);
		Vm3DPreviewCommand._commandInstances.add(
			new WeakReference<Vm3DPreviewCommand>(this));
    }

	/**
	 * Enables all preview commands in the application.
	 * @param enable : a flag indicating whether the command
	 *             should be enabled or disabled
	 */
	public void enablePreviewCommand(boolean enable) {
		// Iteration and removal lock the set, but the constructors add to it without that lock.
		synchronized(Vm3DPreviewCommand._commandInstances) {
			Iterator<WeakReference<Vm3DPreviewCommand>> it = Vm3DPreviewCommand._commandInstances.iterator();
			while (it.hasNext()) {
				WeakReference<Vm3DPreviewCommand> cr = it.next();
				Vm3DPreviewCommand c = cr.get();
				
				if (c != null) {
					c.setEnabled(enable);
				} else {
					it.remove();
				}
			}
		}
	}

	@Override
	protected boolean testTime(double time) {
		// Zero is accepted, unlike a normal run, since the preview simulates at time zero.
		return (time >= 0.0 && !Double.isNaN(time) && !Double.isInfinite(time));
	}

	@Override
	protected void updateOptions(VmSimulationOptions options) {
		options.setCompile(false);
		// A single point at time zero is enough to compute initial conditions for the 3D model.
		options.setNumPoints(1);
		options.setSimulationTime(0.0);
		options.setSolver("rkf45_dae");


        // Needed to get DAE solvers to work with initial conditions in MapleSim.
        options.setAnimation(true);
	}

	@Override
	protected int prepPlotWindows(VisualModelerFrameWindow vmWnd) {
		// We don't plot or save data on preview.
		return 0;
	}

	@Override
	protected String get2DPlotCommand(VmSimulation simulation) {
		// No 2D plot command for a preview.
		return null;
	}

	@Override
	protected void persistResult(VmDocumentModel model, 
			VmSimulation obj,
			int plotCnt) {

		// Nothing is kept from a preview, so the engine connection is simply released.
		VmMathEngine.VmEngineConnection conn = obj.getConnection();
		if (conn != null) {
			conn.release();
		}
	}

	@Override
	protected String getEmptyMessageKey() {
		return "Preview_Empty";
	}

	@Override
	public boolean isPreviewCommand() {
		return true;
	}

	@Override
	protected VmSimulation createSimulationObject(VmDocumentModel model,
			VmMathEngine.VmEngineConnection connection, KernelListener listener) 
	{
		return new VmSimulationPreview(model, connection, listener);
	}

	/**
	 * Override the VmSimulation to customize the 3D model
	 * initialization call.
	 *
	 */
	private static class VmSimulationPreview
		extends VmSimulation 
	{
		public VmSimulationPreview(VmDocumentModel model,
				VmMathEngine.VmEngineConnection connection,
				KernelListener listener) 
		{
			super(model, connection, listener);
		}

		@Override
		protected void createDataRecordAssignment(VmSimulationOptions options,
				String filename, String refName,
				StringBuffer simStr) 
		{
			simStr.append("__MapleSimDataRecord := ");
			simStr.append('\"');
			// Backslashes would act as escapes inside the quoted string, so Windows paths are
			// converted to forward slashes, for example "C:\a\b" becomes "C:/a/b".
			if (filename.indexOf('\\') > -1) {
				filename = filename.replace('\\', '/');
			}
			simStr.append(filename);
			simStr.append("\", \"");
			simStr.append(refName);
			simStr.append("\"");
			simStr.append(';');
		}
		
		@Override
		protected void addTimeStep(StringBuffer simCmd, VmSimulationOptions options) {
			// There is no time-step
		}

		@Override
		protected void start3DVizCommand(StringBuffer simCmd) {
			// call the method to get the initial conditions.  We don't serialize anything here.
			simCmd.append("__Test := MapleSim:-GetInitialConditions(__MapleSimDataRecord, expressions=[");
		}
		
		@Override
		protected void end3DVizCommand(StringBuffer simCmd) {
			// evaluate the initial conditions as the command result
			simCmd.append(NEWLINE);
			// The same initial-condition result is returned twice in the array handed back as the
			// command result.
			simCmd.append("eval(Array([__Test, __Test]));");
			simCmd.append(NEWLINE);
		}
	}
}
