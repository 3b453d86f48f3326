package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.dialog.WmiSpringUtilities;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelMatchCondition;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Command that resizes the matrix inside an inspector edit field, keeping existing cells where
 * they fit and filling new ones with zero.
 */
public class VmEditMatrixDimensions extends WmiCommand {
	
	private static final String RESOURCES =
			"com.tallezo.visualmodeling.components.inspectors.controller.resources.Controller";
	
	private static final long serialVersionUID = -4281287724213197249L;

	public VmEditMatrixDimensions() {
		super("edit.matrix");
	}
	
	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		VmFrameWindow frameWindow = VmFrameWindow.getInstance();
		Object source = e.getSource();
		
		if (source instanceof WmiView) {

			WmiView view = (WmiView) source;
			WmiMathDocumentView docView = view.getDocumentView();
			WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();

			WmiPositionMarker marker = docView.getPositionMarker();
			if (marker != null) {
				
				// Only create the dialog if we're in an edit field
				VmInspectorEditFieldModel editFieldModel = (VmInspectorEditFieldModel) WmiModelSearcher.findFirstAncestor
						(((WmiView) marker.getView()).getModel(),
								WmiModelSearcher.matchModelTag(VmInspectorTag.VM_EDIT_FIELD_TAG));
				
				if (editFieldModel != null) {
					
					// Counts are taken before the dialog opens, because the dialog writes its
					// result into this same Dimension object.
					Dimension originalDim = getMatrixDimensions(editFieldModel);
					int originalRows = originalDim.height;
					int originalCols = originalDim.width;
					
					// Create a new dialog
					VmMatrixDimensionDialog dialog =
							new VmMatrixDimensionDialog(frameWindow, originalDim);
					
					// Get the new dimensions, set them, and (if the user selects 
					// OK) the matrix.
					dialog.setVisible(true);
					// This is the same object passed to the dialog; a zero width or height means
					// cancel, a closed window or unparsable input.
					Dimension newDim = dialog.getDimension();

					// Arbitrary; this is the value we set in the dialog, if the width 
					// or height is not greater than zero, we assume that the cancel 
					// button or the 'X' was pressed.
					if (newDim.width > 0 && newDim.height > 0) {
						
						WmiFontAttributeSet attrs = new WmiFontAttributeSet();
						
						// The list is row-major, so the original cell at (row, col) sits at row *
						// originalCols + col; for a 2x3 matrix, cell (1,2) is index 5.
						List<WmiModel> originalCells = readMatrix(editFieldModel);
						
						WmiMathWrapperModel wrapper = new WmiMathWrapperModel(doc);
						WmiInlineMathModel inline = new WmiInlineMathModel(doc);
						wrapper.appendChild(inline);
						
						WmiMathOperatorModel openGroup = new WmiMathOperatorModel(doc, "[", "[", attrs);
						inline.appendChild(openGroup);
						
						// Rows are built from scratch, so shrinking drops any cells beyond the new
						// bounds and growing pads with zeros.
						WmiMathTableModel matrix = new WmiMathTableModel(doc);
						inline.appendChild(matrix);
						
						WmiMathOperatorModel closeGroup = new WmiMathOperatorModel(doc, "]", "]", attrs);
						inline.appendChild(closeGroup);
						
						// Add the rows and the columns of the new matrix.
						for (int row = 0; row < newDim.height; row++) {
							
							// Create the row
							WmiMathTableModel.WmiMathTableRowModel rowModel = new WmiMathTableModel.WmiMathTableRowModel(doc);
							matrix.appendChild(rowModel);
							
							for (int col = 0; col < newDim.width; col++) {
								
								// This cell existed before.  Copy what was there.
								if (row < originalRows && col < originalCols) {
									// Copy the original cell into the new matrix.
									rowModel.appendChild(originalCells.get(row * originalCols + col));
								} else {
									// Add a zero to the cell.
									WmiNumericModel zeroModel = new WmiNumericModel(doc, "0", attrs);
									WmiMathTableModel.WmiMathTableDataModel celModel = new WmiMathTableModel.WmiMathTableDataModel(doc);
									celModel.appendChild(zeroModel);
									rowModel.appendChild(celModel);
								}
							}
						}
						
						// Finally replace the original children with the new matrix.
						int numChildren = editFieldModel.getChildCount();
						try {
							// Replaces every child of the edit field with the single wrapper, so
							// nothing else that was in the field survives.
							editFieldModel.replaceChildren(new WmiModel[] {wrapper}, 0, numChildren);
						} catch (WmiModelIndexOutOfBoundsException e1) {
							WmiErrorLog.log(e1);
						}
						try {
							// The update runs even if the replace failed, so the document stays in
							// step with whatever the model now holds.
							doc.update(null);
						} catch (WmiNoUpdateAccessException e1) {
							WmiErrorLog.log(e1);
						}
					}
					
				}
			}
		}
	}

	protected String getResourcePath() {
		return RESOURCES;
	}
	
	/**
	 * Enabled when the caret is inside a table cell, or inside an edit field that holds one. A
	 * read lock is taken here unless a write lock is already held.
	 */
	public boolean isEnabled(WmiView view) {
		if (view == null) {
			return false;
		}
		
		WmiMathDocumentView docView = view.getDocumentView();
		if (docView == null) {
			return false;
		}

		WmiPositionMarker marker = docView.getPositionMarker();
		if (marker == null) {
			return false;
		}
		
		WmiView markerView = marker.getView();
		if (markerView == null) {
			return false;
		}
		
		WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();
		// When the write lock is owned, no read lock is taken here, yet readUnlock still runs in
		// the finally block.
		if (!WmiModelLock.ownsWriteLock(doc) &&
			!WmiModelLock.readLock(doc, true)) {
			return false;
		}
		
		boolean retVal = false;
		
		try {
			
			WmiModel markerModel = markerView.getModel();
			
			WmiModelMatchCondition matchCell =
					WmiModelSearcher.matchModelTag(WmiModelTag.MATH_TABLE_CELL);
			WmiModelMatchCondition matchEditField =
					WmiModelSearcher.matchModelTag(VmInspectorTag.VM_EDIT_FIELD_TAG);
			
			// Only makes sense if we're inside a cell of the table
			retVal = WmiModelSearcher.findFirstAncestor(markerModel, matchCell) != null;
			if (!retVal) {
				
				// but there is a special case.  If the position marker is inside an edit field
				// that contains a matrix, then we also want to enable this menu item.  Search to
				// see if the position marker is inside an edit field
				WmiCompositeModel editFieldModel = WmiModelSearcher.findFirstAncestor
						(markerModel, matchEditField);
				if (editFieldModel != null) {
					// Only enable it if the edit field contains a matrix
					retVal = (WmiModelSearcher.findFirstDescendantForward(editFieldModel, matchCell) != null);
				}
			}
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(doc);
		}
		
		return retVal;
	}
	
	/**
	 * Width is total cells divided by rows; 6 cells in 2 rows gives 3 columns. A model with no
	 * rows divides by zero, and uneven rows round the width down.
	 */
	private Dimension getMatrixDimensions(WmiModel matrixModel) throws WmiNoReadAccessException {

		// Get the number of rows and columns in the matrix
		// The total number of cells is divided by the number of rows,
		// which is found by searching for rows
		Dimension dims = new Dimension(0, 0);
		int numCells = 0;
		int numRows = 0;
		
		WmiModelMatchCondition matchCell =
				WmiModelSearcher.matchModelTag(WmiModelTag.MATH_TABLE_CELL);
		WmiModelMatchCondition matchRow =
				WmiModelSearcher.matchModelTag(WmiModelTag.MATH_TABLE_ROW);
		
		// What we're doing:
		// 1) Count number of cells (total)
		// 2) Count number of rows
		// 3) Total # of cells / number of rows in the table = number of cells per row

		// Count the total number of cells; start with the first one and search onwards...
		for (WmiModel currentCell =
				WmiModelSearcher.findFirstDescendantForward(matrixModel, matchCell);
				currentCell != null;
				currentCell = WmiModelSearcher.findNextDescendantForwards(matrixModel, currentCell, matchCell)) {

			numCells++;
		}
		
		// Now count the rows in the table
		for (WmiModel currentRow =
					WmiModelSearcher.findFirstDescendantForward(matrixModel, matchRow);
					currentRow != null;
					currentRow = WmiModelSearcher.findNextDescendantForwards(matrixModel, currentRow, matchRow)) {

				numRows++;
		}
		
		// Total cells / Number of rows in the table == Number of columns in each row
		dims.width = numCells / numRows;
		dims.height = numRows;
		
		return dims;
	}
	
	/**
	 * Returns a <code>java.util.List</code> of the cell <code>WmiModel</code>s
	 * of the matrix.
	 * 
	 * @param matrixModel - The matrix model to search
	 * @return - A <code>java.util.List</code> of <code>WmiModel</code>s, in
	 * row major order, one for each cell in the matrix
	 * @throws WmiNoReadAccessException - Requires a read lock
	 */
	public List<WmiModel> readMatrix(WmiModel matrixModel) throws WmiNoReadAccessException {
		
		ArrayList<WmiModel> list = new ArrayList<WmiModel>();
		
		WmiModelMatchCondition matchCell =
				WmiModelSearcher.matchModelTag(WmiModelTag.MATH_TABLE_CELL);
		
		// We'll search simply for cells, and dump the result row-major style into
		// the list.  Start with the first one and search onwards...
		for(WmiModel currentCell = WmiModelSearcher.findFirstDescendantForward(matrixModel, matchCell); currentCell != null; currentCell = WmiModelSearcher.findNextDescendantForwards(matrixModel, currentCell, matchCell)) {
			// Cells are returned in forward search order, which matches row-major order only for a
			// simple, non-nested table.
			list.add(currentCell);
		}
		
		return list;
	}
	
	/*
	 * Modal pop-up that allows the user to edit the size of a matrix
	 */
	private static class VmMatrixDimensionDialog extends VmDialog {

		private static final long serialVersionUID = 6188071550856986443L;

		// Constants for layout(pixel distances)
		private static final int X_OFFSET = 8;
		private static final int Y_OFFSET = 4;
		private static final int X_PAD = 4;
		private static final int Y_PAD = 4;
		
		private Dimension _size;
		private JTextField _rowField;
		private JTextField _colField;
		
		/**
		 * @param frame <code>Frame</code> that this dialog is relative to.
		 */
		public VmMatrixDimensionDialog(Frame frame, Dimension dim) {
			super(frame);
			
			setTitle("matrix_dimension_title");
			
			// Do this first because addComponents needs to know what the initial dimensions are
			_size= dim;
			
			// call layoutDialog so that after construction the dialog is ready to go.
			layoutDialog();
		}
		
		public String getResourcePath() {
			return RESOURCES;
		}
		
		protected void addComponents() {

			setLayout(new BorderLayout());
			
			JPanel gridPanel = new JPanel();
			gridPanel.setLayout(new SpringLayout());

			WmiDialogLabel rowLabel = new WmiDialogLabel(mapResourceKey("rows_label"));
			// Four columns wide; the typed text is not range-checked, so a negative count still
			// passes here.
			_rowField = new JTextField(4);
			
			WmiDialogLabel colLabel = new WmiDialogLabel(mapResourceKey("cols_label"));
			_colField = new JTextField(4);

			gridPanel.add(rowLabel);
			gridPanel.add(_rowField);
			gridPanel.add(colLabel);
			gridPanel.add(_colField);
			
			_rowField.setText(Integer.toString(_size.height));
			_colField.setText(Integer.toString(_size.width));
			
			_rowField.addFocusListener(new DimensionFieldFocusListener());
			_colField.addFocusListener(new DimensionFieldFocusListener());
			
			// Use this util to layout the numbers of the dialog grid
			WmiSpringUtilities.makeCompactGrid(gridPanel, 2, 2, X_OFFSET, Y_OFFSET, X_PAD, Y_PAD);
			add(gridPanel, BorderLayout.CENTER);
			
			// Add our buttons to the view.
			add(createDefaultButtonsPanel(), BorderLayout.SOUTH);
			
			// We changed our size in the layout of gridPanel()
			pack();
		}
		
		@Override
		protected void okAction() {
			
			String newColText = _colField.getText();
			String newRowText = _rowField.getText();
			
			try {
				
				// If the row text fails after the column text parsed, both values are set to zero
				// in the catch below.
				_size.width = Integer.parseInt(newColText);
				_size.height = Integer.parseInt(newRowText);
				
			} catch (NumberFormatException e) {
				// Beep on failure.  No sense giving up a handle to the user.
				Toolkit.getDefaultToolkit().beep();
				// Zero tells doCommand to leave the matrix unchanged, the same as cancel.
				_size.width = _size.height = 0;
			}
			
			super.okAction();
		}
		
		@Override
		protected void cancelAction() {

			// Send a message back to the caller that we're canceled by setting
			// a 'flag' in the dimension
			_size.width = _size.height = 0;
			
			super.cancelAction();
		}
		
		/*
		 * Returns the newly created dimension.  Size is measured in cells, not in points.
		 */
		public Dimension getDimension() {
			return _size;
		}
		
		/**
		 * Selects all the text on focus, so typing replaces the old count.
		 */
		private static class DimensionFieldFocusListener implements FocusListener {

			public void focusGained(FocusEvent e) {
				Component c = e.getComponent();
				if (c instanceof JTextField) {
					((JTextField) c).selectAll();
				}
			}

			public void focusLost(FocusEvent e) {
			}
		}
	}
}
