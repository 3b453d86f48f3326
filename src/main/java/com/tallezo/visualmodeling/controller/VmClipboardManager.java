package com.tallezo.visualmodeling.controller;

import com.jme.math.Vector3f;
import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteButtonDnDManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.controller.edit.VmPinTool;
import com.tallezo.visualmodeling.controller.file.VmFileOpen;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

public class VmClipboardManager extends WmiClipboardManager
{
	/**
	 * Gap between tiled drop positions; getTiledPoint adds 40 to each step, e.g. a column step of
	 * 40 + 20 = 60 and a row step of 40 + 40 = 80.
	 */
	private final static Point TILE_SPACING = new Point(20, 40);
	private final static Point TILE_START_POINT = new Point(35, 50);
	
	/**
	 * Static, so at most one drop marker exists across all documents at any time.
	 */
	private static VmDropMarker _marker = null;
	private VmTransferFactory _transferFactory = null;
	private static Vector3f dropPoint3D = null;
	

	/**
	 * Creates an <code>VmClipboardManager</code> object for a given
	 * <code>WmiMathDocumentView</code>. The <code>VmClipboardManager</code>
	 * is primarily resposible for copies, cuts, and pastes. Additionally, it
	 * manages drag and drop operations for all of these actions.
	 * 
	 * @param view the document view for with the <code>VmClipboardManager</code>
	 * will be operating
	 */
	public VmClipboardManager(WmiMathDocumentView view)
	{
		super(view);
	}

	/**
	 * {@inheritDoc}
	 */
	public DragSource createDragSource()
	{
		// no drag source is provided
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled()
	{
		// Always false, so the inherited clipboard handling is turned off for this view.
		return false;
	}
	
	/**
	 * Release the current drop marker. The drop marker is usually released when
	 * the drag either terminates or moves to another <code>DropTarget</code>.
	 */	
	public static void releaseDropMarker()
	{
		if (_marker != null)
		{
			_marker.release();
			_marker = null;
		}
	}

	/**
	 * Returns the location (canvas coordinates) of the drop marker. If no marker
	 * has been created, this will return <code>null</code>.
	 */
	public static Point getDropMarkerPosition()
	{
		Point markerPoint = null;

		if (_marker != null)
		{
			Rectangle bound = _marker.getBounds();
			// Returns the marker centre, e.g. bounds (10, 20, 30, 40) give (25, 40).
			markerPoint = new Point(bound.x + (bound.width / 2), bound.y + (bound.height / 2));
		}
		return markerPoint;
	}
		
	/**
	 * Creates a <code>VmTransferFactory</code> to manager all of the
	 * transfers.
	 */
	protected Transferable createTransferable(final WmiSelection selection, final WmiPositionMarker docMarker,
			boolean hotspotDrag)
	{
		if (_transferFactory == null)
		{
			_transferFactory = new VmTransferFactory();
		}
		// Transfers are built from the whole document view; the selection and marker arguments are
		// not used.
		return _transferFactory.createTransferable(this.docView);
	}
	
	public static void setDropPoint3D(Vector3f dropPoint3D) {
		VmClipboardManager.dropPoint3D = dropPoint3D;
	}

	public static Vector3f getDropPoint3D() {
		return dropPoint3D;
	}
	
	/**
	 * Pastes a given <code>Transferable</code> into the document.
	 */
	public boolean paste(Transferable transferable)
	{
		boolean pasted = false;

		if (_transferFactory == null)
		{
			_transferFactory = new VmTransferFactory();
		}
		if (this.docView != null)
		{
			if (transferable.isDataFlavorSupported(WmiPaletteButtonDnDManager.PALETTE_BUTTON_FLAVOR))
			{
				// drag came from a button palette
				final WmiPaletteButtonDnDManager dndManager = (WmiPaletteButtonDnDManager)VisualModelerFrameWindow
						.getPaletteManager().getDndManager();
				pasted = dndManager.handleButtonDrop(this.docView);
			}
			else if (transferable.isDataFlavorSupported(VmTransferFactory.NATIVE_FLAVOR))
			{
				// drag came from another VisualModeler doc 
				pasted = _transferFactory.pasteNative(transferable);
			}
			else if (_transferFactory.supportsTextAnnotationTransfer())
			{
				pasted = _transferFactory.pasteNative(transferable);
			}
		}
		return pasted;
	}

	/**
	 * Moves the drop marker to the drag location, converted to canvas
	 * coordinates.
	 */
	protected boolean processDragOver(DropTargetDragEvent dtde)
	{
		Point p = dtde.getLocation();

				
		// take dnd location in view coordintates and
		// convert it to canvas coordinates, before we do anything with it.
		if (!(this.docView instanceof VmDocumentView))
		{
			// Only VmDocumentView provides zoom and grid information, so other views reject the
			// drag.
			return false;
		}
		
		VmDocumentView docView = (VmDocumentView)this.docView;
		// get the affine transform from the current zoom factor
		int scale = docView.getZoomFactor();
		if (scale != 100)
		{
			// View uses an AffineTransform to scale the drawing of the view.
			// It does *not* alter the model, so all of the model values
			// are presumed to be at 100%. Because view values may be scaled,
			// we need to take this into account here. If this point is not
			// transformed correctly, operations and placements that
			// reference this point may not be accurate.
			float ratio = scale * 0.01f; // scale 
			AffineTransform at = AffineTransform.getScaleInstance(ratio, ratio);
			Point2D newP = null;
			try
			{
				// Zoom is applied only in the view, so the point is divided by the ratio to get
				// model coordinates, e.g. (150, 300) at 150% gives (100, 200).
				newP = at.inverseTransform(p, null);
			}
			catch (NoninvertibleTransformException ex)
			{
				
				WmiErrorLog.log(ex);
			}
			if (newP != null)
			{
				p.x = (int)newP.getX();
				p.y = (int)newP.getY();
			}
		}
		
		G2DAbstractCanvasView.GridProperties gp = docView.getGridProperties();
		if (VmPinTool.isSnapToGridEnabled(docView) && gp != null)
		{
			// Snapping is done after unzooming so the point lands on the model grid rather than on
			// the zoomed view grid.
			gp.snapToGrid(p);
		}		

		boolean pasteRelativeToIcon = false;
		VmIconView overlappingIcon = VmPaletteButtonDnDManager.getIcon(this.docView, p);
		if (overlappingIcon != null)
		{
			// Dropping over an existing icon snaps to its centre, and the marker is told the paste
			// is relative to that icon.
			Rectangle2D iconBounds = overlappingIcon.getBounds2D();
			p.x = (int)iconBounds.getCenterX();
			p.y = (int)iconBounds.getCenterY();  
			pasteRelativeToIcon = true;
		}
		
		// The marker is sized only when it is created, so later drag-over events keep the size
		// from the first one.
		if (_marker == null)
		{
			/*
			 * When the drop marker is created, it determines the size based on the
			 * bounds of the drag button.  We need the position and size of the 
			 * actual icon when dragged onto the canvas and resized.
			 */
			Dimension markerDimensions = null;
			AbstractButton dragButton = VmPaletteButtonDnDManager.getDragButton();
			if (dragButton instanceof VmButton)
			{
				String modelName = ((VmButton)dragButton).getModelName();
				VmDocumentModel docModel = (VmDocumentModel)this.docView.getModel();
				// Lock
				WmiModelLock.readLock(docModel, true);
				try
				{
					// if we have a sub-model, use it to size the marker
					VmSubmodel subModel = docModel.getSubmodel(modelName);
					if (subModel != null)					
					{
						Rectangle2D subModelSize = subModel.getIconCanvas().getBounds2D();
						// Scale the dimensions
						markerDimensions = new Dimension((int) ((0.2 * subModelSize.getWidth()) + 0.5), (int) ((0.2 * subModelSize.getHeight()) + 0.5));  
					}
				}
				catch (WmiNoReadAccessException ex)
				{
					WmiErrorLog.log(ex);
				} 
				finally
				{
					// unlock
					WmiModelLock.readUnlock(docModel);
				}
				
				if (markerDimensions == null)
				{
					// use the library icon size if there is no sub-model
					markerDimensions = VmModelicaLibrary.getIconDimensions(modelName);
				}
			}
			
			// Check to see if we have a marker dimension, use appropriately
			_marker = (markerDimensions != null) ? createDropMarker(markerDimensions.height, markerDimensions.width) : createDropMarker();
		}
		_marker.move(this.docView, p, pasteRelativeToIcon);
		// Always false, whatever has been done with the marker.
		return false;
	}
	
	/**
	 * Scans rows from TILE_START_POINT until a point with no icon is found; the loop ends only
	 * when such a point exists.
	 */
	private Point getTiledPoint()
	{
		// now for the 3D scenario, we do things a bit differently
		//
		// the drop point starts at a default position and is moved
		// along until it no longer overlaps an icon
		Point tilePoint = TILE_START_POINT;
		// The 20 pixel margin keeps tiled positions from reaching the right edge of the canvas
		// panel.
		int maxX = VisualModelerFrameWindow.getCanvasPanel().getWidth() - 20;
		
		while (true)
		{
			// increment by TILE_SPACING and check again
			VmIconView icon = VmPaletteButtonDnDManager.getIcon(this.docView, tilePoint);
			if (icon == null)
			{
				// the point is empty, just drop down here
				break;
			}
			
			// A copy is made so the shared TILE_START_POINT constant is never changed.
			Point tmp = new Point(tilePoint);
			tmp.translate(40 + TILE_SPACING.x, 0);

			if (tmp.x > maxX)
			{
				// we have run off the right hand edge, so move tilePoint to be the next row 
				tmp.move(TILE_START_POINT.x,  tmp.y + 40 + TILE_SPACING.y);
			}
			tilePoint = tmp;
		}
		
		return tilePoint;
	}
		
	public void handle3DDrag(DropTargetDragEvent dtde)
	{
		if (_marker == null)
		{
			_marker = createDropMarker();
		}

		Point tilePoint = getTiledPoint();
		_marker.move(this.docView, tilePoint, false);
	}
	
	public void handle3DDrop(DropTargetDropEvent dtde)
	{
		releaseDropMarker();		
	}

	/**
	 * Create the <code>DropMarker</code> to indicate a drag location, and
	 * to provide visual feedback to a drag operation for paste.
	 */
	protected VmDropMarker createDropMarker()
	{
		return new VmDropMarker();
	}//createDropMarker()

	/**
	 * Create the <code>DropMarker</code> to indicate a drag location, and
	 * to provide visual feedback to a drag operation for paste, using scalar 
	 * parameters to define the size of the marker.
	 */
	protected VmDropMarker createDropMarker(int height, int width)
	{
		return new VmDropMarker(height, width);
	}//createDropMarker()
	
	
	
	/**
	 * Handle a drop operation for a file list. In Java, file lists are class File
	 * objects.
	 * 
	 * @param dtde the event for the file list drop. This method is responsible
	 *        for notifying the event that the drop is complete, as in a normal
	 *        <code>drop</code> operation.
	 */
	protected void handleFileListDrop(DropTargetDropEvent dtde)
	{
		if (this.isFileListDropEnabled())
		{
			// Get the transferable as a file list
			List fileList = extractFileList(dtde.getTransferable());
			
			if (fileList != null)
			{
				// We have a list of files. Now, we use invokeLater() to queue them
				// to be opened.
				SwingUtilities.invokeLater(this.createFileOpener(fileList));
			}
		}
		// The drop is reported complete and the marker released even when file list drops are
		// disabled or nothing was extracted.
		dtde.dropComplete(true);
		releaseDropMarker();
	}
	
	/**
	 * Indicates whether or not we are currently accepting file list drops. This
	 * is a controlled to allow for easy enablement and disablement of this method.
	 * It defaults to <code>true</code>.
	 * 
	 * @return <code>true</code> if file list dropping is enabled,
	 *         <code>false</code> if it is disabled
	 */
	protected boolean isFileListDropEnabled()
	{
		return true;
	}
	
	/**
	 * Creates a <code>Runnable</code> object that can be passed to
	 * <code>SwingUtilities.invokeLater()</code> to open a list of files.
	 * 
	 * @param fileList a list of file names
	 * @return a <code>Runnable</code> that can be queued for running by
	 *         <code>invokeLater()</code>
	 */
	protected Runnable createFileOpener(List<?> fileList)
	{
		return new FileOpener(fileList);
	}
	
	/**
	 * A runnable to open a list of files. It is used with <code>invokeLater</code>
	 * when a file list is dropped on the view. The method
	 * <code>createFileOpener()</code> is used to invoke this class.
	 */
	protected class FileOpener implements Runnable
	{
		
		/**
		 * Only File entries are kept; any other element of the dropped list is skipped.
		 */
		private List<File> _fileList = null;
		
		private FileOpener(List<?> fileList)
		{
			_fileList = new ArrayList<File>();
			for(Object fileName : fileList)
			{
				if (fileName instanceof File)
				{
					_fileList.add((File) fileName);
				}
			}
		}
		
		public void run()
		{
			if (_fileList != null && !_fileList.isEmpty())
			{
				// Note that the file name is not actually the File Name, but
				// the absolute file path.
				String pathName = _fileList.get(0).getAbsolutePath();
				// Opens one file per event and requeues itself, so the event queue keeps running
				// between files.
				doOpen(pathName);
				_fileList.remove(0);
				if (!_fileList.isEmpty())
				{
					// There are more files to open. Requeue this.
					SwingUtilities.invokeLater(this);
				}
			}
		}
		
		/**
		 * This does the actual document open.
		 * 
		 * @param fileName - the absolute path to the file to open
		 */
		protected void doOpen(String fileName)
		{
			VmFileOpen.openFile(fileName);
		}
		}
}
