/*
 * Watches kernel results for a simulation, pulls the table id out of the first "%id" equation it
 * finds, and then, on the Swing event thread, asks the kernel for that table's dimensions with a
 * blocking RTABLE_QUERY. The two upper bounds become the point and variable counts, and the
 * simulation is then told that data is ready. The time, position and rotation accessors fetch the
 * whole table lazily with one 'retrieve' query into a float[point][column] array and slice it.
 * They rely on _nPoints and _nVars having been set by that earlier dimension step.
 */
package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.RtableDag;
import com.tallezo.client.dag.RtableDagData;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmMathEngine.VmEngineConnection;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import javax.swing.SwingUtilities;

/**
 * This is the listener which processes the result of the computation to
 * extract a table from the kernel ready for visualization
 */
public class VmVisualizationDataListener extends KernelAdapter {
	static private final int TIME_COLUMN = 0;
	static private final int POSITION_SIZE = 3;
	/**
	 * Rotation takes 3*3 = 9 values per row.
	 */
	static private final int ROTATION_SIZE = 3*POSITION_SIZE;
	//	the underlying listener that would normally be attached to the kernel connection
	private KernelListener _parent;
	private VmSimulation _simulation;
    private int _nPoints;
	private int _nVars;
	private long _tableID;
	private float[][] _tableValues;
	
	public VmVisualizationDataListener(VmSimulation simulation,
			KernelListener parent, VmDocumentModel doc) {
		super();
		_simulation = simulation;
		_parent = parent;
	}
	
	public KernelListener getParentListener() {
		return _parent;
	}	
	
	public long getTableID() {
		return _tableID;
	}

	/**
	 * @see com.tallezo.client.KernelAdapter#processRealMath(KernelEvent)
	 */
	public boolean processRealMath(KernelEvent kernelEvent)	{
		Dag 	dag = kernelEvent.getDag();
		dag	= DagUtil.getSemanticDataFromPrintslash(dag);
		
		long id = extractID(dag);
		// While no id is stored yet (0), any result is accepted, even -1. After that, a result
		// without an id keeps the current id and cached values.
		if (_tableID == 0 || id != -1) {
			_tableID = id;
			// Clearing the cache makes the next accessor fetch values for the new table.
			_tableValues = null;

			// extract the data
			if (_tableID != -1) {
				// Deferred to the event thread; the blocking dimension query runs there, not in
				// this kernel callback.
				SwingUtilities.invokeLater(new DataLoader(_tableID));
			}
		}
		return true;
	}

	/**
	 * extract the table ID from the first "%id" equation found in the dag
	 * @param dag
	 * @return the table ID, or -1 if none found
	 */
	private long extractID(Dag dag) {
		long result = -1;
		
		// A type-20 node is read as left = right, and only a left side named "%id" yields an id.
		// Its children are not searched further. Other nodes are searched depth-first, and the
		// first match wins.
		if (dag.getType() == 20) {
			Dag left = dag.getChild(0);
			Dag right = dag.getChild(1);
			if (DagUtil.isNameNamed(left, "%id")) {
				result = DagUtil.parseLong(right);
			}
		} else {
			int len = dag.getLength();
			for (int ii = 0; ii < len; ++ii) {
				result = extractID(dag.getChild(ii));
				if (result != -1) {
					break;
				}
			}
		}
		
		return result;
	}
	
	public float[][] getXYZ(int column) {
		if (_tableValues == null) {
			getValues();
		}
		float[][] result = new float[_tableValues.length][POSITION_SIZE];
		// Column is 1-based, so column 2 copies array indexes 1 to 3 of each row.
		if (column + POSITION_SIZE - 1 > _tableValues[0].length) {
			WmiConsoleLog.logMessage(this, "request for XYZ which was not requested");
		} else {
			for (int ii = 0; ii < _nPoints; ii++) {
				System.arraycopy(_tableValues[ii], column - 1, result[ii], 0, POSITION_SIZE);
			}
		}
		return result;
	}
	
	public float[][] getRotation(int column) {
		if (_tableValues == null) {
			getValues();
		}
		float[][] result = new float[_tableValues.length][ROTATION_SIZE];
		if (column + POSITION_SIZE + ROTATION_SIZE - 1 > _tableValues[0].length) {
			WmiConsoleLog.logMessage(this, "request for rotation which was not requested");
		} else {
			for (int ii = 0; ii < _nPoints; ii++) {
				// Rotation values start right after the three position values: for column 2,
				// indexes 4 to 12 are copied.
				System.arraycopy(_tableValues[ii], column + POSITION_SIZE - 1, result[ii], 0, ROTATION_SIZE);
			}
		}
		return result;
	}
	
	private void getValues() {
		VmEngineConnection connection = _simulation.getConnection(); 
		// Starts at table column 1 and spans _nVars columns, so one query returns every variable
		// for every point.
		ValueExtraction query = new ValueExtraction(_parent, connection, _tableID,	1,	_nPoints,	_nVars);
		query.process();
		_tableValues = query.getData();
	}
	
	public float[] getTime() {
		if (_tableValues == null) {
			getValues();
		}
		float[] result = new float[_tableValues.length];
		if (_tableValues[0].length == 0) {
			WmiConsoleLog.logMessage(this, "empty data - no time");
		} else {
			for (int ii = 0; ii < _nPoints; ii++) {
				// Time is read from index 0 of each row, the TIME_COLUMN position.
				result[ii] = _tableValues[ii][0];
			}
		}
		return result;
	}

	public VmSimulation getSimulation() {
		return _simulation;
	}
	
	public class DataLoader implements Runnable {
		/**
		 * Holds the id captured when the loader was queued, so a later change to the outer field
		 * does not affect this run.
		 */
		long _tableID;
		public DataLoader(long tableID) {
			super();
			_tableID = tableID;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			extractData(_tableID);

		}
		
		private void extractData(long id) {
			// The dimension query goes through the default kernel listener, not the parent
			// listener kept by this object.
			VmKernelAdapter kernelListener = VmMathEngine.getDefaultKernelListener();
			DimensionExtraction queryEvaluation = new DimensionExtraction(kernelListener, _simulation.getConnection(), id);
			queryEvaluation.process();
			// Only two-dimensional tables are used; the upper bounds of the rows and columns
			// become the counts, and the lower bounds are ignored.
			if (queryEvaluation.getDimensions() == 2) {
				_nPoints = queryEvaluation.getMaximum(0);
			    _nVars = queryEvaluation.getMaximum(1);
				_simulation.dataReadyNotify();
			}
		}
	}
	
	protected class DimensionExtraction extends BlockingEvaluation {
		private long _tableID;
		private int[] _low;
		private int[] _high;
		
		protected DimensionExtraction(KernelListener tableDataListener, VmEngineConnection kernelConnection, long tableID) {
			super(kernelConnection.getKernelID(), kernelConnection.wrapListener(tableDataListener));
			_tableID = tableID;
		}
		
		protected String getCommand() {
		    // For table id 42 this sends "RTABLE_QUERY(42,'dims');".
		    return "RTABLE_QUERY("+_tableID+",'dims');";
		}
		
		protected void update() {
			Object retval = getResult();
		
		    if (retval instanceof Dag) {
		        Dag result = ((Dag)retval);
		        // Each child of the type-29 result describes one dimension. A type-35 child gives
		        // low and high from its two children, and any other child is parsed as a single
		        // index used for both bounds.
		        if (result.getType() == 29) {
		        	int dimensions = result.getLength();
		        	_low = new int[dimensions];
		        	_high = new int[dimensions];
		        	
		        	if (dimensions > 0) {
		        		Dag indexList;
		        		for (int ii = 0; ii < dimensions; ++ii) {
		        			indexList = result.getChild(ii);
		        			// Now, lets make sure we have a range...
		        			if (indexList.getType() == 35) {
		        				_low[ii] = DagUtil.parseInt(indexList.getChild(0));
		        				_high[ii] = DagUtil.parseInt(indexList.getChild(1));
		        			} else {
		        				_low[ii] = DagUtil.parseInt(indexList);
		        				_high[ii] = _low[ii];
		        			}
		        		}
		        	}
		   		}
		    }
		}
		
		public int getDimensions() {
			// Stays 0 until update has seen a type-29 result, which is how callers detect a failed
			// query.
			return (_low==null? 0 : _low.length);
		}
		
		public int getMinimum(int index) {
			return _low[index];
		}
		
		public int getMaximum(int index) {
			return _high[index];
		}

	}	
	
	protected class ValueExtraction extends BlockingEvaluation {
		private long _tableID;
		private int _index;
		private int _nPoints;
		private int _nColumns;
		private float[][] _data;
		
		protected ValueExtraction(KernelListener tableDataListener, VmEngineConnection kernelConnection, long tableID, int index, int numPoints, int numColumns) {
		    super(kernelConnection.getKernelID(), tableDataListener);
		    _tableID = tableID;
		    // When either count is not positive, _data stays null.
		    if (numPoints > 0 && numColumns > 0) {
			    _data = new float[numPoints][];
			    for (int ii = 0; ii < numPoints; ii++) {
			    	_data[ii] = new float[numColumns];
			    }
		    } else {
		    	WmiConsoleLog.logMessage(this, "negative columns passed to ctr");
		    }
		    _nPoints = numPoints;
		    _nColumns = numColumns;
		    _index = index;
		}
		
		/**
		 * Retrieves rows 1.._nPoints of the columns _index.._index+_nColumns-1.
		 */
		protected String getCommand() {
			// With id 42, 100 points, index 1 and 13 columns the command is
			// "RTABLE_QUERY(42,'retrieve', 1..100,1..13);".
			StringBuffer cmd = new StringBuffer();
			cmd.append("RTABLE_QUERY(");
			cmd.append(_tableID);
			cmd.append(",'retrieve'");
			cmd.append(", 1..");
			cmd.append(_nPoints);
			cmd.append(",");
			cmd.append(_index);
			cmd.append("..");
			cmd.append(_index+_nColumns-1);
			cmd.append(");");
		    return cmd.toString();
		}
		
		protected void update() {
			Object retval = getResult();
		
		    if (retval instanceof Dag) {
		        Dag result = ((Dag)retval);
		        result = DagUtil.getDisplayDataFromPrintslash(result);
		        // A type-29 wrapper is unwrapped to its first child before the table check.
		        if (result.getType() == 29) { 
		        	result = result.getChild(0);
		        }
		        if (result.getType() == 38) { 
		        	RtableDagData table = (RtableDagData) ((RtableDag)result).getTableData();
		        	int count = 0;
		        	// The table data is read column by column, so entry count = column*_nPoints +
		        	// point. With 100 points, entry 100 is point 0 of column 1.
		        	for (int column = 0; column < _nColumns; column++) {
			        	for (int point = 0; point < _nPoints; point++) {
			        		try {
			        			_data[point][column] = table.getFloatAt(count++); // column first
			        		} catch (Exception ex) { 
			        			// values that cannot be read are stored as NaN
			        			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, this, "exeptions are being used for control flow");
			        			// A value that cannot be read as a float becomes NaN, so one bad
			        			// cell does not stop the rest from loading.
			        			_data[point][column] = Float.NaN;
			        		} 
			        	}
		        	}
		        }
		   	}
		}
		
		public float[][] getData() {
			// The rows are zero-filled when the result was not a type-38 table, and the array is
			// null when the constructor counts were not positive.
			return _data;
		}
	}
}
