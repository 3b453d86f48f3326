/*
 * Runs the Simulate toolbar command as a toggle: with no simulation running, doCommand starts a
 * VmSimulationThread for the chosen document and switches the button to its stop icon; with one
 * running, it aborts it and ends the task. The running thread, the start and stop icons and the
 * engine connection are static, so at most one simulation is tracked across all instances.
 * notifySimulationComplete clears the thread, restores the start icon and wakes callers blocked in
 * waitForSimulationTermination. compilerSupported probes the engine once and caches the answer.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.KernelListener;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmResultsManagement;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmMathEngine.VmEngineConnection;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.controller.VmCompileEnableListener;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSimulationOptions;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Supports the "File.Simulate" command.
 */
public class VmSimulateCommand extends WmiCommand {
	
	/**
	 * Resource bundle name; initializeIcons also derives the icon directory from it.
	 */
	public static final String RESOURCES = "com.tallezo.visualmodeling.controller.file.resources.File";
	public static final String COMMAND_NAME = "File.Simulate"; 
	/**
	 * Probe sent to the engine; VmCompileEnableListener judges the outcome.
	 */
	private static final String COMPILER_TEST_COMMAND = 
		"`dsolve/numeric/ToExternal`:-HotLink([[\"f\",[x::double],double,proc(x) x^2; end proc]],\"default\");";
	/**
	 * Milliseconds per wait; with RETRY_ATTEMPTS this caps the compiler probe at about 100 × 50 =
	 * 5000 ms.
	 */
	private static final int RETRY_DELAY = 100;
	private static final int RETRY_ATTEMPTS = 50;
	private static final long serialVersionUID = -3001512925496308568L;
	
	/**
	 * Starts as null, so the compiler probe below runs on first use and caches its answer.
	 */
	private static Boolean _supportsCompiler = null;
	/**
	 * Set from outside through setSimulationConnection; stopSimulation interrupts the kernel
	 * through it when it is non-null.
	 */
	private static VmEngineConnection _activeSimulationConnection = null;
	/**
	 * Loaded once by the first createButton call of the instance named COMMAND_NAME and then
	 * shared by every instance.
	 */
	private static Icon _startSimulationIcon;
	private static Icon _stopSimulationIcon;
	/**
	 * Created once per instance; other instances reach the main instance's button through
	 * updateIcon.
	 */
	protected AbstractButton _button;
	
	/**
	 * Non-null exactly while a simulation is tracked; set in doCommand and cleared in
	 * notifySimulationComplete.
	 */
	private static VmSimulationThread currentSimulation = null;
	/**
	 * Monitor on which waitForSimulationTermination sleeps and notifySimulationComplete calls
	 * notifyAll.
	 */
	private final static Object simulationMonitor = new Object();
	
	
	/**
	 * Returns the cached probe result, running the probe on first use; a null cache counts as
	 * unsupported.
	 */
	public static boolean compilerSupported() {
		if (_supportsCompiler == null) {
			VisualModelerFrameWindow.getInstance().evaluationInfoUpdate(DagUtil.createNameDag(VisualModelerFrameWindow.INFO_DLG_RESOURCE_PKG.getStringForKey("Test_Compiler")));
			VmCompileEnableListener listener = new VmCompileEnableListener();
			// The listener is registered for kernel shutdown only for the probe and removed once
			// it ends.
			VmMathEngine.addKernelShutdownListener(listener);
			// Holding the listener's monitor is required for wait; each timed wait releases it so
			// the listener can be updated.
			synchronized(listener) {
				int i=0;
				VmMathEngine.sendCommand(COMPILER_TEST_COMMAND, listener);
				while (!listener.isEvaluationComplete()) {
					try {
						listener.wait(RETRY_DELAY);
						// Counts finished timed waits; an interrupt is logged and the loop
						// continues without counting it.
						if (++i == RETRY_ATTEMPTS) {
							// Just assume compilation not supported
							_supportsCompiler = false;
							break;
						}
					} catch (InterruptedException e) {
						WmiErrorLog.log(e);
					}
				}
				// If the test did not complete, the cache keeps its value; a null left here makes
				// the next call probe again.
				if (listener.testCompleted()) {
					_supportsCompiler = listener.isCompilerSupported();
				}
			}
			VmMathEngine.removeKernelShutdownListener(listener);
		}
		return (_supportsCompiler != null && _supportsCompiler.booleanValue());
	}
	
	public static void setSimulationConnection(VmEngineConnection connection) {
		_activeSimulationConnection = connection;
	}

	public static VmEngineConnection getSimulationConnection() {
		return _activeSimulationConnection;
	}	

	private static void initializeIcons(int iConIndex, int height) {
		// For the RESOURCES value this turns the dots into slashes, adds a leading slash and drops
		// the last segment, giving "/com/tallezo/visualmodeling/controller/file/resources".
		String searchDir = '/' + RESOURCES.replace('.', '/');
		int pos;
		if ((pos = searchDir.lastIndexOf('/')) > 0) {
			searchDir = searchDir.substring(0, pos);
		}
		WmiResourcePackage resources = WmiResourcePackage.getResourcePackage(RESOURCES);
		// start out with the resources for the start icon
		String iconKey = resources.getStringForKey(COMMAND_NAME + ".icon");
		String resourceString = WmiToolBarButton.getIconName(iconKey, iConIndex, height, true, false);
		_startSimulationIcon = WmiToolBarButton.getImageIcon(searchDir, resourceString, height);
		
		// now get the stop icon
		resourceString = WmiToolBarButton.getIconName("stop"+iconKey, iConIndex, height, true, false);
		_stopSimulationIcon = WmiToolBarButton.getImageIcon(searchDir, resourceString, height);
	}

	public static boolean simulationInProgress() {
		return currentSimulation != null;
	}
	
	public static VmDocumentView getSimulatingDocument(){
		VmDocumentView doc = null;
		if (currentSimulation != null){
			doc = currentSimulation.getDocumentView();
		}
		return doc;
	}
	
	/**
	 * Blocks until notifySimulationComplete clears the thread; the loop re-checks after each
	 * wake-up and keeps waiting after a logged interrupt.
	 */
	public static void waitForSimulationTermination() {
		synchronized (simulationMonitor){
			while (VmSimulateCommand.simulationInProgress()){			
				try {
					simulationMonitor.wait();
				} catch (InterruptedException e) {
					WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmSimulateCommand.class, e.getLocalizedMessage());
				}
			}
		}
	}
	
	public VmSimulateCommand(){
		super(COMMAND_NAME);
	}
	
	public VmSimulateCommand(String name){
		super(name);
	}
	
	/**
	 * Later calls return the cached button and ignore their arguments.
	 */
	public AbstractButton createButton(int iconIndex, int height) {
		if (_button == null) {
			_button = super.createButton(iconIndex, height);

			// Only the instance with the exact command name drops the text and shows icons; icons
			// use the first call's index and height.
			if (COMMAND_NAME.equals(getName()) && _button != null) {
				// Remove the text and show the start icon
				_button.setText(null);
				if (_startSimulationIcon == null || _stopSimulationIcon == null) {
					initializeIcons(iconIndex, height);
				}
				_button.setIcon(_startSimulationIcon);			
			}
		}
		return _button;
	}
	
	public int getType() {
		return 3;
	}
	
	/**
	 * Updates the icon for the Simulate button.
	 * @param showStart flag indicating whether to show the
	 * "start simulation" tooltip and icon
	 */
	public void updateIcon(boolean showStart) {
		AbstractButton button = null;
		WmiCommand simCommand = null;
		if (COMMAND_NAME.equals(getName())) {
			button = _button; 
			simCommand = this;
		} else {
			// Other instances find the registered main command by name; the cast assumes it is a
			// VmSimulateCommand.
			simCommand = WmiCommand.getCommandInstance(COMMAND_NAME);
			if (simCommand != null) {
				button = ((VmSimulateCommand)simCommand)._button;
			}
		}
		if (button != null && simCommand != null) {
			// Picks the start tooltip key when showStart is true, otherwise the stop tooltip key.
			String tooltipText = simCommand.getResource(showStart ? COMMAND_NAME + ".tooltip" : "STOP_SIMULATION_TOOLTIP");
			button.setToolTipText(tooltipText);
			
			Icon icon = showStart ? _startSimulationIcon : _stopSimulationIcon;
			// Icons stay null until the main instance's createButton has run; then only the
			// tooltip changes.
			if (icon != null) {
				button.setIcon(icon);
			}
		}
	}
	
	/**
	 * Stops a currently-ongoing simulation, if there is one.
	 * This method does not wait for the simulation thread
	 * to stop.
	 */
	protected void stopSimulation() {
		VmConsolePanel consolePanel = VisualModelerFrameWindow.getConsolePanel();
		// The cancel message stays empty when no console panel exists.
		String cancelMessagePrefix = "";
		if (consolePanel != null) {
			cancelMessagePrefix = consolePanel.mapResourceKey("SIMULATION_CANCELLED_MESSAGE");
		}
		
		VisualModelerFrameWindow.stopProgressBar();
		if (_activeSimulationConnection != null) {
			// interrupt the simulation
			_activeSimulationConnection.interruptKernel();
		}	
		
		VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
		if (window != null) {			
			window.evaluationInfoUpdate(DagUtil.createStringDag(cancelMessagePrefix));
			window.endCommandEvaluation();
		}			
	}	
	
	/**
	 * Determine whether or not this is a preview command.
	 * 
	 * @return false
	 */
	public boolean isPreviewCommand() {
		return false;
	}

	
	protected VmSimulation createSimulationObject(VmDocumentModel model, VmEngineConnection c, KernelListener listener) {
		return new VmSimulation(model, c, listener);
	}
	
	/**
	 * Starts a simulation, or cancels the one in progress.
	 */
	public void doCommand(ActionEvent evt) 
		throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		// A non-null thread means this click cancels: abort the thread, stop progress and engine,
		// then end the task.
		if (currentSimulation != null) {
			// Cancel the simulation that's currently being performed.
			currentSimulation.abortSimulation();
			stopSimulation();
			VisualModelerFrameWindow.endTask(false);
		} else {			
			VisualModelerFrameWindow.showConsole();
			VmInspectorEditFieldView.resetActiveDocument();
			
			// Figure out which document we're simulating
			VmDocumentView source = null;
			// The event's source is used when it is a document view; otherwise the active document
			// is simulated.
			if (evt.getSource() instanceof VmDocumentView) {
				source = (VmDocumentView)evt.getSource();
			} else {
				source = VisualModelerFrameWindow.getActiveDocument();
			}
			
			// Assigned before start so simulationInProgress reports true as soon as this returns.
			currentSimulation = new VmSimulationThread(source, this);
			currentSimulation.start();
			
			updateIcon(false);
			
			// While we're simulating, disable the preview command.
			enablePreviewCommand(false);
		}
	}
	
	protected void enablePreviewCommand(boolean enabled){
		// Looks up the preview command by name; the cast assumes a Vm3DPreviewCommand is
		// registered there.
		WmiCommand previewCommand = WmiCommand.getCommandInstance("File.3DPreview");
		if (previewCommand != null){
			((Vm3DPreviewCommand)previewCommand).enablePreviewCommand(enabled);
		}
	}
	
	/**
	 * Run any cleanup tasks that need to be performed when the simulation terminates.
	 */
	public void notifySimulationComplete(){
		// Cleared before notifyAll so woken waiters see no simulation in progress when they
		// re-check.
		currentSimulation = null;
		
		updateIcon(true);
		synchronized(simulationMonitor){
			simulationMonitor.notifyAll();
		}
	}
	
	protected String getEmptyMessageKey() {
		return "Simulation_Empty";
	}
	
	protected String getResourcePath(){
		return VmSimulateCommand.RESOURCES;
	}

	/**
	 * Enabled only while some document is active.
	 */
	public boolean isEnabled(WmiView v) {
		return VisualModelerFrameWindow.getActiveDocument() != null;
	}

	@Override
	public boolean isSelected() {
		// Reports selected while idle and unselected during a simulation.
		return currentSimulation == null;
	}

	/**
	 * Protected steps a subclass can replace; updateOptions does nothing by default.
	 */
	protected void persistResult(VmDocumentModel model, VmSimulation simulation, int numCompleted) {
		VmResultsManagement.persistResult(model, simulation, numCompleted);
	}

	protected int prepPlotWindows(VisualModelerFrameWindow frameWindow) {
		return frameWindow.prep2DPlotWindows();
		
	}
	
	protected String get2DPlotCommand(VmSimulation currentSimulation) {
		return currentSimulation.get2DPlotCommand();
	}
	
	protected void updateOptions(VmSimulationOptions options) {
		
	}

	protected boolean testTime(double tStart) {
		// Accepts only positive finite start times: 2.5 passes, while 0, NaN and positive infinity
		// fail.
		return tStart > 0 && !Double.isNaN(tStart) && !Double.isInfinite(tStart);
	}
}
