package com.tallezo.maplesim.plugin;

import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is intended for use by the client for user-provided behaviours.
 * The client must implement the abstract 'performTask' method in a derived class
 * and invoke it using either 'invokeLater' for asynchronous or 'invokeAndWait' 
 * for synchronous execution.  
 */
public abstract class MapleSimTask {
	
	// The document handle class is loaded at run time via reflection.
	private static final String DOCUMENT_HANDLE_CLASS = "com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle";

	// Static dispatch task queue
	private static List<MapleSimTask> _taskQueue = new LinkedList<MapleSimTask>();
	private static TaskDispatch _dispatch = null;
	private static boolean _shutdown = false;
	
	private MapleSimDocumentHandle _docHandle;
	private String _undoName;
	/**
	 * Set only on tasks that wait on completion; launchTask signals it under its own lock.
	 */
	private TaskCompleteMonitor _monitor = null;
	
	private class TaskCompleteMonitor {
		
		private boolean _complete = false;
		private boolean _reset = false;
		
		public void markComplete() {
			_complete = true;
		}
		
		public void markReset() {
			_reset = true;
		}
		
		public boolean isComplete() {
			return _complete;			
		}
		
		public boolean isReset() {
			return _reset;
		}
	}
	
	/**
	 * Constructor.
	 * @param handle The MapleSimDocumentHandle compound element.
	 * @param undoName The name of the undo registered to the document for this task.
	 */
	public MapleSimTask(MapleSimDocumentHandle handle, String undoName) {
		_docHandle  = handle;
		_undoName = undoName;
	}
	
	/**
	 * Launches the task and waits for its execution to be complete (synchronous execution).
	 * @return Always true.
	 */
	public boolean invokeAndWait() {
		// Launch the task directly
		launchTask();
		// The result is true even when the write lock was refused or performTask threw.
		return true;
	}
	
	/**
	 * Queues the task for execution and returns immediately (asynchronous execution).
	 */
	public void invokeLater() {
		// Queue the task with the appropriate dispatcher
		queueTask();
	}
	
	/**
	 * Queues the task for later execution.
	 */
	private void queueTask() {
		// This check is not synchronized, so two first callers on different threads could each
		// start a dispatcher.
		if (_dispatch == null) {
			_dispatch = new TaskDispatch();
			Thread t = new Thread(_dispatch, "MapleSim Task Dispatcher");
			t.start();
		}	
		synchronized (_taskQueue) {
			_taskQueue.add(this);
			_taskQueue.notifyAll();
		}
	}
	
	/**
	 * Launches the task.
	 */
	private void launchTask() {
		// Ensure we can obtain a write lock
		if (obtainWriteLock()) {
			try {
				// Obtained a write lock, launch the task
				performTask();
				// Runs only if performTask returns normally, so a failed task registers no undo.
				updateDocument(_undoName);
			} catch (Exception e) {
				MapleSimPluginFactory.handleException(e);
			} finally {
				// Ensure the lock is released
				releaseWriteLock();
			}
		}
		// The monitor is signalled even when the lock was refused, so a waiter is never left
		// blocked.
		if (_monitor != null) {
			// Mark the task as complete
			synchronized (_monitor) {
				_monitor.markComplete();
				_monitor.notifyAll();
			}
		}
	}
	
	/**
	 * Obtain a write lock on the associate component model before attempting to modify it.
	 * @return True if the write lock was granted, False otherwise.
	 */
	private boolean obtainWriteLock() {
		boolean locked = false;
		ClassLoader classLoader = MapleSimTask.class.getClassLoader();
		try {		
			// Reflection is used so that non-public methods of the handle can be called from this
			// package.
			Class<?> handleClazz = classLoader.loadClass(DOCUMENT_HANDLE_CLASS);
			Method method = handleClazz.getDeclaredMethod("obtainWriteLock");
			method.setAccessible(true);
			Object value = method.invoke(_docHandle);
			// Any failure or a non-Boolean result counts as not locked, and the task is then
			// skipped.
			if (value instanceof Boolean) {
				locked = ((Boolean)value).booleanValue();
			}
		} catch (Exception e) {
			MapleSimPluginFactory.handleException(e);
		} finally {
			// Nothing more to do, fall through
		}
		return locked;
	}
	
	/**
	 * Release the write lock on the associate component model after modifications are complete.
	 */
	private void releaseWriteLock() {
		ClassLoader classLoader = MapleSimTask.class.getClassLoader();
		try {		
			Class<?> handleClazz = classLoader.loadClass(DOCUMENT_HANDLE_CLASS);
			Method method = handleClazz.getDeclaredMethod("releaseWriteLock");
			method.setAccessible(true);
			method.invoke(_docHandle);
		} catch (Exception e) {
			MapleSimPluginFactory.handleException(e);
		} finally {
			// Nothing more to do, fall through
		}
	}
	
	/**
	 * Update the model with the undo name associated with this task and set the document
	 * change flag.
	 * @param undoName The undo name associated with the task executed.
	 */
	private void updateDocument(String undoName) {
		ClassLoader classLoader = MapleSimTask.class.getClassLoader();
		try {		
			Class<?> handleClazz = classLoader.loadClass(DOCUMENT_HANDLE_CLASS);
			Method method = handleClazz.getDeclaredMethod("updateDocument", String.class);
			method.setAccessible(true);
			method.invoke(_docHandle, undoName);
		} catch (Exception e) {
			MapleSimPluginFactory.handleException(e);
		} finally {
			// Nothing more to do, fall through;
		}
	}
	
	/**
	 * Main method to call an internal task implementation.
	 */
	protected abstract void performTask();

	/**
	 * Stop all tasks from this point on.
	 */
	public void shutdown() {
		synchronized (_taskQueue) {
			// Shared static flag: one call stops the dispatcher for every task; tasks still queued
			// are never run.
			_shutdown = true;
			_taskQueue.notifyAll();
		}
	}
	
	/**
	 * Reset the task queue from this point on.
	 */
	public void resetTaskQueue() {
		synchronized (_taskQueue)  {
			for (MapleSimTask task : _taskQueue) {
				if (task._monitor != null) {
					// Reset tasks are dropped unrun; the reset flag tells any waiter that
					// completion will never come.
					task._monitor.markReset();
				}
			}
			_taskQueue.clear();
			_taskQueue.notifyAll();			
		}
	}
    	
	private class TaskDispatch implements Runnable {

		public void run() {
			while (true) {
				MapleSimTask task = null;
				synchronized (_taskQueue) {
					// If shutdown, bail out
					if (_shutdown) break;
					
					// Pop the front task, if any available
					if (_taskQueue.size() > 0) {
						// FIFO: tasks run one at a time in the order they were queued.
						task = _taskQueue.remove(0);
						_taskQueue.notifyAll();
					}
				}
				
				// If there is a valid task, launch it
				if (task != null) task.launchTask();
				task = null;
				
				// Wait for a signal that something has changed, unless work is already pending
				synchronized (_taskQueue) {
					try {
						// Re-checked under the lock, so a task queued during the run above is not
						// missed.
						if (_taskQueue.isEmpty() && !_shutdown) {
							_taskQueue.wait();
						}
					} catch (InterruptedException e) {
						// Nothing to do, fall through
					}
				}
			}
		}	
	}
}
