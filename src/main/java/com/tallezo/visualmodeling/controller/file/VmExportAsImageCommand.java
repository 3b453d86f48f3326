package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImageIO;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.util.Slashifier;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

/**
 * Command to export a document in a particular image format.
 * 
 */
public class VmExportAsImageCommand extends VmFileSave 
{
    private static final long serialVersionUID = 7640985204332111131L;

	private VmSaveFilter [] saveFilters = null;
	private static boolean nativeGifFormatAvailable = false;
	private FileFilter defaultFileFilter;

    static {
    	// Checked once per class load; it decides which GIF writer export uses.
    	nativeGifFormatAvailable = ( ImageIO.getImageWritersBySuffix("gif").hasNext() );
    }
	
	public VmExportAsImageCommand()
	{
		super("File.ExportAsImage.2D");
	}
	
	@Override
	protected String getSaveLocationPropertyName()
	{
		return "imageExportDir";
	}
    
    @Override
    public void doCommand(ActionEvent e)throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Sources that are not views inside a VmDocumentView are ignored without any message.
        Object source = e.getSource();
        if (source instanceof WmiView) {
            WmiView view = (WmiView) source;
            WmiMathDocumentView documentView = view.getDocumentView();
            if (documentView instanceof VmDocumentView) {
                VmDocumentView vmDocumentView = (VmDocumentView) documentView;
                String filename = getSaveFilename();
                // A null filename produces no export.
                if (filename != null) {
                    export(vmDocumentView, filename);
                }
            }
        }
    }
	
	@Override
	protected FileFilter getDefaultFileFilter()
	{
		return defaultFileFilter;
	}
	
	@Override
	protected FileFilter [] getChoosableFileFilters()
	{
		// The filter list is built only once from the "Image_Formats" resource and reused on later
		// calls.
		if (saveFilters == null)
		{
			// We'll be populating the file filter with a set of 
			// choices.
			String formatsString = getResource("Image_Formats");
			// Each format is separated by a space in the resource.
			if (formatsString != null)
			{
				StringTokenizer imageFormats = new StringTokenizer(formatsString, " ");
				
				// We'll create a array of save filters.
				int size = imageFormats.countTokens();
				saveFilters = new VmSaveFilter[size];
				
				// We'll be looping through here getting the descriptions
				// for the various filters.
				for (int i = 0; i < size; i++)
				{
					// A format with no "_Description" resource falls back to its own name followed
					// by the generic phrase.
					String desc = "";
					String format = imageFormats.nextToken();
					desc = getResource(format + "_Description");
					if(desc == null)
					{
						// We couldn't find a description for this particular 
						// filter.  We'll build a generic one.
						// We'll use the filter extension as the title and 
						// append a generic phrase onto it.
						// First we need the resource.
						desc = getResource("Generic_Format_Description");
						desc = format + " " + desc;      
					}
					saveFilters[i] = new VmSaveFilter(format, desc);
				}
			}
		}

		// Try to load the default format from user preferences
		defaultFileFilter = null;
		String fileExtension = VmProperties.getProperty("file", "imageExportFormat");
		for (int i = 0; i < saveFilters.length; i++) {
			String ext = saveFilters[i].getExtension();
			if (fileExtension != null && fileExtension.equalsIgnoreCase(ext)) {
				defaultFileFilter = saveFilters[i];
			}
		}

		return saveFilters;
	}
	
	// Minimum border around the bounds.
	private static final int INSET = 20;
	protected void export(VmDocumentView docView, String filename)throws WmiNoReadAccessException
	{
		VmDiagramView view = null;
		Rectangle2D bounds;
		Rectangle clip;
		
		// First, we need to figure out if we're working with a Diagram,
		// which is expected to be the first child.
		WmiModel srcModel = docView.getActiveModel();
		// Only the first child of the active model is checked; if it is not a VmDiagramModel the
		// command does nothing.
		WmiModel childModel = srcModel.getChild(0);
		if (childModel instanceof VmDiagramModel)
		{
			// Iterate over the views until we find one that is a VmDiagramView.
			WmiModelObserver childObserver = ((VmDiagramModel)childModel).getObserver();
			// Several observers can be attached to the diagram model, so walk the chain to the
			// first VmDiagramView; if none is found, nothing is exported and no error is shown.
			while ((!(childObserver instanceof VmDiagramView)) && (childObserver != null))
			{
				childObserver = childObserver.getNextObserver();
			}
			
			if (childObserver != null)
			{
				view = (VmDiagramView)childObserver;
				// Now we'll compute the minimum bounds, padded by one
				// pixel on each side.
				bounds = getMinimumBounds(view);
				// Pad by one pixel on each side so antialiased edges are not cut off; bounds of
				// (30,40,140,80) become (29,39,142,82), and the image is sized from these padded
				// values.
				bounds.setRect(bounds.getX() - 1, bounds.getY() - 1, bounds.getWidth() + 2, bounds.getHeight() + 2);
				clip = new Rectangle((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());

				BufferedImage bufferedImage = new BufferedImage((int)bounds.getWidth(), (int)bounds.getHeight(), BufferedImage.TYPE_INT_RGB);
				
				// Now we'll create a graphics context for the buffered image.
				Graphics2D g2D = bufferedImage.createGraphics();
				g2D.setColor(docView.getBackground());
				// TYPE_INT_RGB starts out black, so paint the document background before drawing.
				g2D.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
				
				WmiRenderContext rc = new WmiRenderContext(docView);
				// Editor layer
				rc.setActiveLayer(1);
				// We'll be painting to a virtual form, not the screen.
				rc.setScreenDraw(false);
				rc.drawStringsWithGlyphVectors(false);
				// Shift drawing so the bounds origin lands at pixel (0,0) of the image.
				g2D.translate(-bounds.getX(), -bounds.getY());
				view.draw(g2D, rc, clip);

				// Selection layer
				rc.setActiveLayer(2);
				// The selection layer is drawn after the editor layer so it paints on top.
				view.draw(g2D, rc, clip);
				
				g2D.dispose();
				
				String fileFormat = getFileExtension();
                // The filter the user picked in the chooser overrides the PNG default.
                FileFilter fileFilter = getFileChooser().getFileFilter();
                if (fileFilter instanceof VmSaveFilter) {
                    VmSaveFilter ssf = (VmSaveFilter) fileFilter;
                    fileFormat = ssf.getExtension();
                }
                
                boolean failed = false;
				// GIF goes through WmiImageIO.exportToGIF only when the JRE has no GIF writer;
				// otherwise every format, GIF included, uses exportToFormat.
				if(!nativeGifFormatAvailable && "gif".equalsIgnoreCase(fileFormat)){
					// the J2SE gif writer is not available, so we use our own
					failed = !WmiImageIO.exportToGIF(bufferedImage, filename);
				} else {
					failed = !WmiImageIO.exportToFormat(bufferedImage, filename, fileFormat);
				}
                if (failed) {
                	// Without a frame window there is nowhere to show a dialog, so the failure is
                	// only logged.
                	VisualModelerFrameWindow frameWindow = VisualModelerFrameWindow.getInstance();
                	if (frameWindow != null) {
                		WmiMessageDialog dialog = 
                			new WmiMessageDialog("com.tallezo.visualmodeling.controller.file.resources.File", frameWindow);
                		// Error message type
                		dialog.setMessageType(64);
                        dialog.setTitle("MapleSim_Title");
                		dialog.setMessage("COULD_NOT_SAVE", Slashifier.slashify(filename));
                		dialog.show();
                	} else {
                    	WmiErrorLog.log(new Exception("unable to write file " + Slashifier.slashify(filename)));
                	}
                } else {
                    // Only a successful export is remembered; getChoosableFileFilters uses this to
                    // preselect the filter next time.
                    VmProperties.setProperty("file", "imageExportFormat", fileFormat);
                }
			}
		}
	}
	
	private Rectangle2D getMinimumBounds(VmDiagramView view)
	{
		Rectangle2D minimumBounds = new Rectangle2D.Float();
		int childCount = view.getChildCount();
		Rectangle2D printBounds;
		double minX, minY, maxX, maxY;
		double childMinX, childMinY, childMaxX, childMaxY;
		double width, height;
		
		// With no children this returns the empty rectangle at the origin, and export then pads it
		// to a 2x2 image.
		for (int i = 0; i < childCount; i++)
		{
			printBounds = ((G2DView)view.getChild(i)).getPrintBounds();
			// Later iterations read back the union of the children so far, before any inset is
			// added.
			minX = minimumBounds.getX();
			minY = minimumBounds.getY();
			maxX = minX + minimumBounds.getWidth();
			maxY = minY + minimumBounds.getHeight();
			
			childMinX = printBounds.getX();
			childMinY = printBounds.getY();
			childMaxX = childMinX + printBounds.getWidth();
			childMaxY = childMinY + printBounds.getHeight();
			
			// We use the child min x, y for the minimum bounds (first
			// iteration) or if they're smaller than the current min,
			// x,y.  Likewise, we use the max bounds if they're larger.
			minX = (i == 0) ? childMinX : Math.min(minX, childMinX);
			minY = (i == 0) ? childMinY : Math.min(minY, childMinY);
			width = Math.max(maxX, childMaxX) - minX;
			height = Math.max(maxY, childMaxY) - minY;
			
			minimumBounds.setRect(minX, minY, width, height);
		}
		
		if (childCount > 0)
		{
			// Add a buffer around the bounding rect.  This actually slightly
			// offsets the image - it's not real problem.
			// Add twice the inset to the size so that the rectangle is inset evenly on all sides
			minimumBounds.setRect(Math.max(0, minimumBounds.getX() - INSET), Math.max(0, minimumBounds.getY() - INSET),
					Math.min(minimumBounds.getWidth() + 2*INSET, view.getWidth()), Math.min(minimumBounds.getHeight() + 2*INSET, view.getHeight()));
		}
		
		return minimumBounds;
	}
	
	@Override
	protected String getFileExtension(){
		return "PNG";
	}
	
	@Override
	protected String getFormatDescription(){
		return "PNG Image Files";
	}

	/**
	 *  This command is only enabled for views inside a VmDocumentView.
	 */
	@Override
	public boolean isEnabled(WmiView view)
	{
		if (view == null)
			return false;
		WmiMathDocumentView docView = view.getDocumentView();
		// A view with no document view is disabled.
		if ((docView != null) && (docView instanceof VmDocumentView)) 
			return true;
		else
			return false;
	}
}
