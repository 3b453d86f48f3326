package com.tallezo.visualmodeling.components;

import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiImpliedSemantics;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.util.MathMLEntityMap;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.controller.view.docfolder.DocumentMonitor;

import java.awt.Cursor;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Base class for the application frame window. It holds the kernel proxy
 * and the connection state, and provides other common support for the GUI
 * components (that may refer to this class).
 */
public abstract class VmFrameWindow extends JFrame {
	private static final long serialVersionUID = 1786560013481566901L;
	
	/** The instance of this class is in some cases referenced statically through this field. */
	protected static VmFrameWindow _wndInstance = null;

	/** The kernel proxy through which commands are entered */
	protected static KernelProxy kernelProxy = KernelProxy.getInstance();

	/** The lock */
	protected static Object connectionLock = new Object();
	
	/** Indicates if the frame is connected to the kernel or not */
	protected static boolean connected = false;

	/** The collection of all document monitors that should be instructed to stop, when app is closing */ 
	private static Collection<DocumentMonitor> monitorThreadsToFinish;
	
	/** true if last command evaluation had error */
	private boolean _evalerror;

	/**
	 * Returns null until a subclass sets _wndInstance.
	 */
	public static VmFrameWindow getInstance() {
		return _wndInstance;
	}
	
	/**
	 * @return the model tray pane of this window (or the derived instance)
	 */
	public VmModelTray getModelTray() {
		// The base class has no model tray; subclasses that have one override this.
		return null;
	}
	
	/**
	 * 
	 * @return a title string of the Math Window.
	 */
	public abstract String getWindowTitle();

	/**
	 * This should be called after the user enters some command or function in the worksheet
	 * that is about to be evaluated
	 */
	public void beginCommandEvaluation() {
		// Set the cursor to the wait cursor
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		});
	}

	/**
	 * This should be called after completion of the most recently entered command from the worksheet.
	 */
	public void endCommandEvaluation() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setCursor(Cursor.getDefaultCursor());
			}
		});
	}
	
	
	public void evaluationInfoUpdate(Dag report) {
		// Nothing to do in this base class
	}

	/**
	 * Sets a flag that marks error state of last evaluated command.
	 * 
	 * @param val a boolean value indicating error state of last evaluated command.
	 */
	public void setEvaluationError(boolean val) {
		_evalerror = val;
	}

	/** 
	 * 
	 * @return true if error state of last evaluated command was indicated by 'setEvaluationError(boolean)'
	 * call, and false otherwise.
	 */
	public boolean isEvaluationError() {
		return _evalerror;
	}

	public void parseMath(WmiMathWrapperModel mathModel, KernelAdapter caller, VmMathEngine.VmEngineConnection engineConnection) {
		this.parseMath(mathModel, caller, false, engineConnection);
	}
	
	/**
	 * Sends the given math model to the kernel to be parsed with
	 * <code>Typesetting:-Parse</code>.
	 * 
	 * @param mathModel The math model that is to be parsed
	 * @param caller The kernel adapter object to handle the parsing
	 * @param markEntities If <code>true</code>, unicode characters that have
	 *        a MathML entity name are replaced with that name before parsing
	 * @param engineConnection The connection the parse command is sent through
	 */
	public void parseMath(WmiMathWrapperModel mathModel, KernelAdapter caller, boolean markEntities, VmMathEngine.VmEngineConnection engineConnection) {
		// Grab the dag out of the math model
		Dag dag = null;
		WmiMathDocumentModel document = mathModel.getDocument();
		// If the read lock cannot be taken, dag stays null and nothing is sent.
		boolean hasLock = WmiModelLock.readLock(document, true);

		if (hasLock) {
			try {
				WmiMathModel mathContent = (WmiMathModel) mathModel.getChild(0);
				// Only child 0 of the wrapper is read; it is assumed to be a WmiMathModel.
				dag = WmiImpliedSemantics.getDag(mathContent, false, false, true);

				if (markEntities) {
					// Work out any unicode entities, so that they are flagged
					// with their MathML name
					dag = this.markEntities(dag);
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.readUnlock(document);
			}
		}

		// If we have successfully found the dag above, then convert it
		// into LPRINT and send it to the server
		if (dag != null) {

			// Transform the dag into LPRINT form, and send it to the kernel for parsing
			WmiLPrintOptions printOptions = new WmiLPrintOptions();
			// The result is escaped and kept inline so it can be embedded as the argument of the
			// Parse command below.
			printOptions.setEscapeResult(true);
			printOptions.setInLineIfPossible(true);
			String dagStr = DagBuilder.lPrint(dag, printOptions);
            engineConnection.sendCommand("Typesetting:-Parse(" + dagStr + ");", caller);
		}
	}

	/**
	 * Walks the given dag, and looks for any STRING dags, and replaces any
	 * UNICODE characters that have an entity reference, with that entity
	 * reference (for use by MathML)
	 * 
	 * @param dag The dag that needs to be walked
	 * 
	 * @return The parsed dag.  If no changes were made, this could be the
	 *         same instance as the original dag
	 */
	public Dag markEntities(Dag dag) {
		Dag parsedDag = dag;

		// Check whether this is a string dag
		if (dag.getType() == 7) {

			// Get the data
			String data = dag.getData();
			if (data != null) {
				int length = data.length();
				StringBuffer newData = null;

				// Walk the string, looking for characters that have
				// entities
				for (int i = 0; i < length; i++) {
					char c = data.charAt(i);
					String entity = MathMLEntityMap.getMathMLName(c);

					// Only characters above ASCII count; the entity name uminus0 is excluded
					// because it cannot be mapped.
					boolean isUnicode = ((c > 127) && !(entity != null && entity
							.equals("uminus0"))); // uminus0 cannot be mapped
					// correctly

					if ((entity != null) && isUnicode) {
						// On the first match, the unchanged prefix is copied once; later
						// characters are appended only after that.
						if (newData == null) {
							newData = new StringBuffer();
							// For example, data "a" followed by a mapped character at index 1
							// gives "a" plus the entity name in braces.
							if (i > 0) {
								// Get the part of the string that got us here
								newData.append(data.substring(0, i));
							}
						}

						// Add the markup around the entity
						newData.append("{");
						newData.append(entity);
						newData.append("}");
					} else {
						// See if we need to copy over the old data
						if (newData != null) {
							newData.append(c);
						}
					}
				}

				if (newData != null) {
					// We made some changes, so create a new string dag
					parsedDag = DagUtil.createStringDag(newData.toString());
				}
			}
		} else {
			// Not a string, so search the children for markup
			int length = dag.getLength();
			Dag[] newChildren = null;
			for (int i = 0; i < length; i++) {
				Dag child = dag.getChild(i);
				Dag newChild = this.markEntities(child);
				// Children are copied only when one changes, so an unchanged subtree returns the
				// same dag instance.
				if (newChild != child) {
					// Something changed, so make a copy of the children
					// so that we can replace the right hand side
					if (newChildren == null) {
						newChildren = new Dag[length];
						System.arraycopy(dag.getChildrenAsArray(), 0,
								newChildren, 0, length);
					}

					// Add this new child
					newChildren[i] = newChild;
				}
			}

			if (newChildren != null) {
				// We made some changes, so create a new dag
				parsedDag = Dag.createDag(dag.getType(), newChildren, null,
						false);
			}
		}

		return parsedDag;
	}

	/**
	 * @return the default kernel listener of the math engine
	 */
	public KernelListener getKernelListener() {
		return VmMathEngine.getDefaultKernelListener();		
	}

	public static void markConnected(){
        // The unsynchronized check skips locking once connected; the flag is only ever set to true
        // here, never reset.
        if (!connected){
			synchronized (connectionLock){
				connected = true;
                // Wakes any thread waiting on connectionLock for the connection.
                connectionLock.notifyAll();
			}
		}
	}

	public static boolean isConnected(){
		synchronized (connectionLock){
			return connected;
		}
	}
	
	/**
	 * Adds a new document monitor into a set of monitors that should be instructed to stop, when app is closing
	 */
	public static void addDocumentMonitorToStop(DocumentMonitor monitor){
		// The list is created on first use and is not synchronized.
		if( monitorThreadsToFinish == null ) monitorThreadsToFinish = new LinkedList<DocumentMonitor>();
		monitorThreadsToFinish.add(monitor);
	}
	
	/**
	 * Instructs all document monitor threads in the monitorThreadsToFinish to stop
	 */
	public static void stopDocumentMonitorThreads(){
		// Does nothing if no monitor was ever registered.
		if( monitorThreadsToFinish != null )
			for( final DocumentMonitor it : monitorThreadsToFinish )
					it.finish();
	}
	
	public interface VmKernelShutdownListener {
	 	
	 	public void notifyKernelShutdown();
	 }
}
