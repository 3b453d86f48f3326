/*
 * Renders a library model's icon or diagram canvas into a BufferedImage that is scaled and centred
 * into a requested size, optionally with connector name labels around it. The static entry points
 * create one exporter of each kind on first use. Each export builds a throwaway document view and
 * inserts the model under one write lock, deriving a scale-and-translate transform from the canvas
 * bounds. Under a second lock it lays out the view, collects renderables and draws them onto a
 * white image. When labels are requested, they are aligned around an assumed midpoint, pushed
 * apart until they stop overlapping (at most 20 passes), long leads are pulled back, and the image
 * grows to fit them.
 */
package com.tallezo.visualmodeling.io;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView.VmConnectorPlaceholder;
import com.tallezo.visualmodeling.view.VmRenderable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class VmBitmapExporter
{
	private static final Font LABEL_FONT = new Font("Arial", Font.PLAIN, 12);

	/**
	 * Horizontal gap between a connector and its label text; the thin value (5) is used for
	 * vertical gaps and leader ends, the thick value (2*10+5 = 25) pads the top and left of the
	 * grown image.
	 */
	private static final int LABEL_BORDER_PADDING = 10;
	private static final int LABEL_BORDER_THIN_PADDING = LABEL_BORDER_PADDING/2;
	private static final int LABEL_BORDER_THICK_PADDING = 2*LABEL_BORDER_PADDING + LABEL_BORDER_THIN_PADDING;
	private static final int HORIZONTAL_LINE_LEAD_LENGTH = 75;
	private static final int VERTICAL_LINE_LEAD_LENGTH = 75;
	/**
	 * Serves both as each coordinate of the assumed icon midpoint (200,200) and as the farthest
	 * distance from it that contractLabels pulls a long lead back to.
	 */
	private static final int MAX_LEAD_LENGTH = 200;

	// Amount to move labels apart when resolving collisions
	private static final double COLLISION_EXPAND_FACTOR = 0.2;

	/**
	 * Created on first use and reused for every later call of the matching factory method.
	 */
	private static IconBitmapExporter _iconExporter = null;
	private static DiagramBitmapExporter _diagramExpoerter = null;
	
	/**
	 * Passes no parameter list, so createBitmap keeps only the model's parameters flagged final,
	 * and draws no labels.
	 */
	public static BufferedImage createIconBitmap(VmModelicaLibrary library, String modelName, Dimension destinationSize)
	{
		return VmBitmapExporter.createIconBitmap(library, modelName, destinationSize, null, false);
	}

	public static BufferedImage createIconBitmap(VmModelicaLibrary library, String modelName, Dimension destinationSize, List<VmModelParameter> parameters, boolean showLabels)
	{
		if (_iconExporter == null) {
			_iconExporter = new IconBitmapExporter();
		}
		return _iconExporter.createBitmap(library, modelName, destinationSize, parameters, showLabels);
	}
	
	public static BufferedImage createDiagramBitmap(VmModelicaLibrary library, String modelName, Dimension destinationSize)
	{
		if (_diagramExpoerter == null) {
			_diagramExpoerter = new DiagramBitmapExporter();
		}
		return _diagramExpoerter.createBitmap(library, modelName, destinationSize);
	}
	
	/**
	 * Each renderable is handed tx before it is drawn, and labels keep that transform. A null list
	 * gives a plain white image of the given size.
	 */
	public static BufferedImage drawViewToImage(List<VmRenderable> renderables, AffineTransform tx, int width, int height)
	throws WmiNoReadAccessException
	{
		// TYPE_INT_RGB has no alpha channel, so the whole image is filled white first to give a
		// defined background.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		Rectangle imageBounds = new Rectangle(image.getWidth(), image.getHeight());
		
		g2d.setPaint(Color.WHITE);
		g2d.setClip(imageBounds);
		g2d.fill(imageBounds);
		
		if (renderables != null) {
			for (VmRenderable r : renderables) {
				r.transform(tx);
				r.draw(g2d, null);
			}
		}
		
		g2d.dispose();
		return image;
	}
	
	/**
	 * Draws a positioned view at its own width and height. The background is the document view's
	 * colour 0, or white when the view has no document.
	 */
	public static BufferedImage drawViewToImage(WmiPositionedView view)
	throws WmiNoReadAccessException
	{
		BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		Rectangle imageBounds = new Rectangle(image.getWidth(), image.getHeight());
		WmiMathDocumentView docView = view.getDocumentView();

		g2d.setPaint((docView != null) ? docView.getColor(0) : Color.WHITE);
		g2d.setClip(imageBounds);
		g2d.fill(imageBounds);
		
		WmiRenderContext rc = new WmiRenderContext(view.getDocumentView());
		// Configures an off-screen render in which strings are not drawn with glyph vectors.
		rc.setScreenDraw(false);
		rc.drawStringsWithGlyphVectors(false);
		view.draw(g2d, rc, imageBounds);
		g2d.dispose();
		return image;
	}

	/**
	 * Blank white image, used by createBitmap when no canvas view could be found.
	 */
	public static BufferedImage createImage(int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		Rectangle imageBounds = new Rectangle(image.getWidth(), image.getHeight());

		g2d.setPaint(Color.WHITE);
		g2d.setClip(imageBounds);
		g2d.fill(imageBounds);
		g2d.dispose();
		return image;
	}

	/**
	 * Text label for one connector. The anchor stays at the connector location while the origin,
	 * where the text is placed, can be moved by explode; once moved, a light gray leader line
	 * joins the two.
	 */
	private static class LabelRenderable extends VmRenderable
	{
		private enum Alignment
		{
			LEFT, RIGHT, TOP, BOTTOM
		}

		/**
		 * Shared by every label; the render context has no document view.
		 */
		private static G2DGraphicsState GSTATE = new G2DGraphicsState();
		private static WmiRenderContext CONTEXT = new WmiRenderContext((WmiMathDocumentView) null);
		private WmiTextLayout _layout;
		private String _content;
		private Point2D _origin;
		private Point2D _anchor;
		private boolean _exploded = false;
		/**
		 * Null until transform is first called; while null, draw uses canvas coordinates
		 * unchanged.
		 */
		private AffineTransform _tx = null;
		private Alignment _alignment = Alignment.LEFT;

		public LabelRenderable(Point2D origin, String content, WmiTextLayout layout)
		{
			super(null, GSTATE);
			this._layout = layout;
			this._content = content;
			this._origin = new Point2D.Double(origin.getX(), origin.getY());
			this._anchor = new Point2D.Double(origin.getX(), origin.getY());
		}

		/**
		 * Maps both origin and anchor through _tx and draws the text at the aligned baseline
		 * point. The leader line is drawn only after explode, and the caller's colour is restored
		 * afterwards.
		 */
		public void draw(Graphics2D g2d)
		{
			Point2D origin = _origin;
			Point2D anchor = _anchor;
			
			if (_tx != null) {
				origin = _tx.transform(_origin, null);
				anchor = _tx.transform(anchor, null);
			}
			
			Color oldColor = g2d.getColor();
			Point p = getAlignedPosition(origin);

			if (_exploded) {
				Point pt2 = getConnectorEndPoint(origin);
				g2d.setColor(Color.LIGHT_GRAY);
				g2d.drawLine((int)anchor.getX(), (int)anchor.getY(), pt2.x, pt2.y);
			}

			g2d.setColor(Color.BLACK);
			_layout.draw(g2d, CONTEXT, p.x, p.y);
			g2d.setColor(oldColor);
		}

		/**
		 * getAlignedPosition gives the baseline start of the text, so subtracting the baseline
		 * moves up to the top edge.
		 */
		public Point topLeftCorner(Point2D anchor)
		{
			Point p = getAlignedPosition(anchor);
			p.setLocation(p.x, p.y - _layout.getBaseline());
			return p;
		}

		/**
		 * Right edge is the baseline x plus the width, and the bottom edge is the baseline y plus
		 * the part of the height below the baseline.
		 */
		public Point bottomRightCorner(Point2D anchor)
		{
			Point p = getAlignedPosition(anchor);
			p.setLocation(p.x + _layout.getWidth(), p.y + _layout.getHeight() - _layout.getBaseline());
			return p;
		}

		/**
		 * Returns the baseline start point that WmiTextLayout.draw expects. For example, with
		 * width 40, height 14 and anchor (100,50), TOP gives (80,69), so the text sits below the
		 * anchor, while BOTTOM gives y = 50 - (14 - 5) = 41, so it sits above. LEFT and RIGHT
		 * lower the baseline by half its value and offset the text horizontally by 10.
		 */
		public Point getAlignedPosition(Point2D anchor)
		{
			int x = (int)anchor.getX();
			int y = (int)anchor.getY();

			switch (_alignment)
			{
			case LEFT:
				x += LABEL_BORDER_PADDING;
				y += _layout.getBaseline()/2;
				break;
			case RIGHT:
				x -= _layout.getWidth() + LABEL_BORDER_PADDING;
				y += _layout.getBaseline()/2;
				break;
			case TOP:
				x -= _layout.getWidth()/2;
				y += _layout.getHeight() + LABEL_BORDER_THIN_PADDING;
				break;
			case BOTTOM:
				x -= _layout.getWidth()/2;
				y -= (_layout.getHeight() - LABEL_BORDER_THIN_PADDING);
				break;
			}

			return new Point(x, y);
		}

		/**
		 * The leader line ends 5 pixels toward the text for LEFT and RIGHT. TOP and BOTTOM fall
		 * through the switch and return the point unchanged.
		 */
		public Point getConnectorEndPoint(Point2D anchor)
		{
			int x = (int)anchor.getX();
			int y = (int)anchor.getY();

			switch (_alignment)
			{
			case LEFT:
				x += LABEL_BORDER_THIN_PADDING;
				break;
			case RIGHT:
				x -= LABEL_BORDER_THIN_PADDING;
				break;
			}

			return new Point(x, y);
		}

		/**
		 * Moves only the origin, so repeated calls accumulate. The anchor stays fixed, which is
		 * what lets draw show a leader back to the connector.
		 */
		public void explode(double dx, double dy)
		{
			_origin.setLocation(_origin.getX() + dx, _origin.getY() + dy);
			_exploded = true;
		}

		/**
		 * The axis with the larger offset from the midpoint decides the side, and ties go to
		 * top/bottom. For example, origin (20,210) with midpoint (200,200) gives dx=-180 and
		 * dy=10, so the label is RIGHT aligned and its text lies to the left of the connector,
		 * away from the icon.
		 */
		public void autoAlign(Point2D midPoint)
		{
			double dx = _origin.getX() - midPoint.getX();
			double dy = _origin.getY() - midPoint.getY();

			if (Math.abs(dx) > Math.abs(dy)) {
				// left/right
				if (dx < 0) {
					_alignment = Alignment.RIGHT;
				} else {
					_alignment = Alignment.LEFT;
				}
			} else {
				// top/bottom
				if (dy < 0) {
					_alignment = Alignment.BOTTOM;
				} else {
					_alignment = Alignment.TOP;
				}
			}
		}

		/**
		 * Uses the transform passed in rather than _tx, giving the label's text rectangle in image
		 * coordinates; its top is the baseline y minus the baseline.
		 */
		public Rectangle getBounds(AffineTransform tx)
		{
			Point anchor = getAlignedPosition(tx.transform(_origin, null));
			int x = anchor.x;
			int y = anchor.y - _layout.getBaseline();
			int width = _layout.getWidth();
			int height = _layout.getHeight(); 
			return new Rectangle(x, y, width, height);
		}

		/**
		 * The first call stores the given transform object itself, and later calls concatenate
		 * into that same object in place.
		 */
		public void transform(AffineTransform tx)
		{
			if (_tx == null) {
				_tx = tx;
			} else {
				_tx.concatenate(tx);
			}
		}
		
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("[");
			buffer.append(Math.round(_origin.getX()));
			buffer.append(",");
			buffer.append(Math.round(_origin.getY()));
			buffer.append("] ");
			buffer.append(_content);
			return buffer.toString();
		}
	}

	/**
	 * Renders a model's diagram canvas with layer 0 active.
	 */
	private static class DiagramBitmapExporter extends BitmapExporter
	{
		private DiagramBitmapExporter()
		{
			// nothing to do 
		}
		
		protected VmCanvasModel getCanvas(VmSubmodel submodel)
		{
			return submodel.getDiagramCanvas();
		}

		protected void setPerspective(VmDocumentView documentView) throws WmiNoReadAccessException, WmiNoWriteAccessException
		{
			documentView.setActiveLayer(0);
		}

	}

	/**
	 * Renders a model's icon canvas with layer 1 active.
	 */
	private static class IconBitmapExporter extends BitmapExporter
	{
		private IconBitmapExporter()
		{
			// nothing to do here
		}
		
		protected VmCanvasModel getCanvas(VmSubmodel submodel)
		{
			return submodel.getIconCanvas();
		}

		protected void setPerspective(VmDocumentView documentView) throws WmiNoReadAccessException, WmiNoWriteAccessException
		{
			documentView.setActiveLayer(1);
		}
	}

	/**
	 * Shared export sequence; subclasses choose only which canvas of the submodel to render and
	 * which view layer to activate.
	 */
	private static abstract class BitmapExporter
	{
		public BufferedImage createBitmap(VmModelicaLibrary library, String modelName, Dimension destinationSize)
		{
			return createBitmap(library, modelName, destinationSize, null, false);
		}

		public BufferedImage createBitmap(VmModelicaLibrary library, String modelName, Dimension destinationSize, List<VmModelParameter> parameters, boolean showLabels)
		{
			BufferedImage bitmap = null;
			// A new document view and model are created for every call, so nothing from an earlier
			// export is reused.
			VmDocumentView documentView = new VmDocumentView();
			VmDocumentModel documentModel = (VmDocumentModel)documentView.getModel();
			documentModel.autoremoveUnusedSubsystems(false);

			WmiModelLock.writeLock(documentModel, true);
			VmCanvasModel canvas = null;
			VmCanvasView view = null;
			AffineTransform tx = null;

			try {
				VmSubmodel library_component = library.insertLibraryModel(documentModel, modelName, false);
				if (library_component != null) {
					// With no caller-supplied list, keep only parameters whose "final" entry is
					// named true. If the model has no parameters, the list stays null.
					if (parameters == null) {
						VmSubmodelAttributeSet attrs = (VmSubmodelAttributeSet)library_component.getAttributesForRead();
						List<VmModelParameter> modelParameters = attrs.getParameters();
						if (modelParameters != null) {
							parameters = new ArrayList<VmModelParameter>();
							for (VmModelParameter parameter : modelParameters) {
								if (DagUtil.isNameNamed(parameter.get("final"), "true")) {
									parameters.add(parameter);
								}
							}
						}
					}
					canvas = getCanvas(library_component);

					Rectangle2D bounds = canvas.getBounds2D();
					double w = bounds.getWidth();
					double h = bounds.getHeight();
					double dx = bounds.getMinX();
					double dy = bounds.getMinY();
					// Spans from the coordinate origin to the canvas's far corner, so a canvas
					// offset from the origin counts its offset as well as its size.
					Dimension actualSize = new Dimension((int)(w + dx), (int)(h + dy));

					// Determine scaling
					G2DSpatialState state = new G2DSpatialState();
					float scaleX = ((float)destinationSize.width/(float)actualSize.width);
					float scaleY = ((float)destinationSize.height/(float)actualSize.height);
					// Uses the smaller factor so the whole canvas fits. For example, bounds
					// (0,0,200,100) into 100x100 give scales 0.5 and 1.0, hence 0.5. The
					// translation is then (0.5*(100-100), 0.5*(100-50)) = (0,25), centring
					// vertically.
					float scale = (scaleX < scaleY) ? scaleX : scaleY;
					state.setScale(scale, scale);
					// Center icon/diagram within the destination size
					state.setTranslation((float)(0.5*(destinationSize.width - scale*(w + 2*dx))), (float)(0.5*(destinationSize.height - scale*(h + 2*dy))));
					tx = state.getTransform();
				}
				// Each checked failure below is only logged. canvas and tx then stay null unless
				// set before it, and the second phase falls back to a blank image.
				documentModel.update(null);
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoUpdateAccessException e) {
				WmiErrorLog.log(e);
			} catch (IOException e) {
				WmiErrorLog.log(e);
			}
			finally {
				// The first lock is always released, even after an exception, before the second
				// lock is taken for layout and drawing.
				WmiModelLock.writeUnlock(documentModel);
			}
			
			WmiModelLock.writeLock(documentModel, true);

			try {
				if (canvas != null) {
					// Layer choice is skipped when insertion failed, since there is nothing to
					// show.
					setPerspective(documentView);
				}

				documentView.layoutView();
				
				if (canvas != null) {
					// Finds the view built for the canvas model; without it a blank
					// destination-sized image is returned below.
					view = (VmCanvasView)WmiViewUtil.modelToView(documentView, new WmiModelPosition(canvas, 0));
				}
				if (view != null) {
					ArrayList<VmRenderable> renderables = new ArrayList<VmRenderable>();
					view.collectContents(renderables, parameters);
					
					int w = destinationSize.width;
					int h = destinationSize.height;
					
					// Only display connector names when requested
					if (showLabels) {
						// Returned rectangle is in image pixels and covers the destination area
						// plus all labels, so its x and y may be negative.
						Rectangle bounds = addPortLabels(modelName, view, renderables, tx, destinationSize);
						
						// Generate a bitmap that is sized to fit all of the ports and labels
						int x = bounds.x;
						int y = bounds.y;
						w = bounds.width;
						h = bounds.height;
						
						// displace all the renderables based on x/y
						if (x != 0 || y != 0) {
							try {
								Point2D origin = tx.createInverse().deltaTransform(new Point2D.Float(x, y), null);
								int dx = (int)-origin.getX();
								int dy = (int)-origin.getY();
								if (dx < 0) {
									dx = 0;
								}
								if (dy < 0) {
									dy = 0;
								}
								tx.translate(dx, dy);
							}
							catch (NoninvertibleTransformException nte) {
								WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmBitmapExporter.class, nte.getMessage());
							}
						}
					}
					
					// Draws the shapes and labels onto an image that is either the destination
					// size or the grown label bounds.
					bitmap = drawViewToImage(renderables, tx, w, h);
				} else {
					bitmap = createImage(destinationSize.width, destinationSize.height);
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.writeUnlock(documentModel);
			}
			return bitmap;
		}

		/**
		 * Starts from the destination rectangle at (0,0), adds one label per connector
		 * placeholder, separates them, and then widens the extent to take in each label plus
		 * padding.
		 */
		private Rectangle addPortLabels(String modelName, VmCanvasView view, List<VmRenderable> renderables, AffineTransform tx, Dimension size)
		{
			List<LabelRenderable> labels = new ArrayList<LabelRenderable>();
			double minx = 0;
			double miny = 0;
			double maxw = size.getWidth();
			double maxh = size.getHeight();
			
			// Estimate the midpoint of the shape, using hard-coded exemptions 
			// only for troubling icons like the "fixed" icons
			Point2D midPoint = getMidpoint(modelName); 
					
			// Instantiate new labels for each connector placeholder
			for (VmRenderable renderable : renderables) {
				if (renderable instanceof VmConnectorPlaceholder) {
					VmConnectorPlaceholder connector = (VmConnectorPlaceholder)renderable;
					Point2D location = connector.getLocation();
					String name = connector.getConnectorName(); 
					
					// Only the last component of the connector name should be displayed
					int index = name.lastIndexOf(".");
					if (index >= 0) {
						name = name.substring(index+1);
					}
					
					WmiTextLayout layout = WmiTextLayout.createTextLayout(name, LABEL_FONT, view.getDocumentView());
					LabelRenderable label = new LabelRenderable(location, name, layout);
					label.autoAlign(midPoint);
					labels.add(label);
				}
			}
			
			// Resolve any pairwise collisions among labels
			resolveCollisions(labels, tx, midPoint);
			// Labels go after the icon shapes, so drawViewToImage paints them on top.
			renderables.addAll(labels);
			
			// Determine the final bounds of the modified bitmap
			for (LabelRenderable label : labels) {
				Point2D anchor = label._origin;
				if (tx != null) {
					anchor = tx.transform(anchor, null);
				}
				Point tl = label.topLeftCorner(anchor);
				Point br = label.bottomRightCorner(anchor);
				
				// The left and top edges get 25 pixels of padding and the right and bottom edges
				// get 10. For example, a label whose top-left x is -12 moves minx to -37.
				if (tl.x - LABEL_BORDER_THICK_PADDING < minx) {
					minx = tl.x - LABEL_BORDER_THICK_PADDING;
				}
				if (br.x + LABEL_BORDER_PADDING > maxw) {
					maxw = br.x + LABEL_BORDER_PADDING;
				}
				if (tl.y - LABEL_BORDER_THICK_PADDING < miny) {
					miny = tl.y - LABEL_BORDER_THICK_PADDING;
				}
				if (br.y + LABEL_BORDER_PADDING > maxh) {
					maxh = br.y + LABEL_BORDER_PADDING;
				}
			}
			
			return new Rectangle((int)minx, (int)miny, (int)(maxw - minx), (int)(maxh - miny));
		}
		
		/**
		 * Assumes every icon spans 2*MAX_LEAD_LENGTH, so its centre is (200,200). The two listed
		 * models move the centre down by 200/4 = 50.
		 */
		public Point2D getMidpoint(String modelName)
		{
			double x = MAX_LEAD_LENGTH;
			double y = MAX_LEAD_LENGTH;
			
			// Special cases for icons that don't fit the usual pattern
			// Note that the icon size is always assumed to be 2xMAX_LEAD_LENGTH
			if (modelName.equals("Modelica.Mechanics.Rotational.Components.Fixed") ||
					modelName.equals("Modelica.Mechanics.Translational.Components.Fixed")) {
				y += MAX_LEAD_LENGTH/4;
			}
			return new Point2D.Double(x, y);
		}

		/**
		 * Each pass checks every label, and any collision pushes all labels outward. The loop
		 * stops after a pass without collisions or after 20 passes, and contraction runs only if
		 * some pass pushed.
		 */
		public void resolveCollisions(List<LabelRenderable> labels, AffineTransform tx, Point2D midPoint)
		{
			boolean collision = false;
			int maxIterations = 20;
			int i = 0;
			
			do {
				boolean adjustment = false;
				for (LabelRenderable label : labels) {
					adjustment |= resolveCollisions(label, labels, tx, midPoint);
				}
				if (adjustment) {
					collision = true;
				} else {
					break;
				}
			} while (++i != maxIterations);
			
			if (collision) {
				contractLabels(labels, tx, midPoint);
			}
		}
		
		/**
		 * The other label's rectangle is widened by 5 on each side. Each hit is unioned into
		 * bounds1, so later checks test the grown area and chained overlaps are caught too.
		 */
		public List<LabelRenderable> getCollisions(LabelRenderable label, List<LabelRenderable> labels, AffineTransform tx)
		{
			List<LabelRenderable> collisions = new ArrayList<LabelRenderable>();
			Rectangle bounds1 = label.getBounds(tx);
			
			for (LabelRenderable label2 : labels) {
				if (label2 != label) {
					Rectangle bounds2 = label2.getBounds(tx);
					
					// Add a small amount of horizontal padding to each label for 
					// improved readability
					bounds2.setBounds(bounds2.x - LABEL_BORDER_THIN_PADDING, 
							bounds2.y, 
							bounds2.width + 2*LABEL_BORDER_THIN_PADDING, 
							bounds2.height);
					
					if (bounds1.intersects(bounds2)) {
						collisions.add(label2);
						SwingUtilities.computeUnion(bounds2.x, bounds2.y, bounds2.width, bounds2.height, bounds1);
					}
				}
			}
			
			return collisions;
		}
		
		/**
		 * One overlap moves every label in the list, itself included, 20% further from the
		 * midpoint. For example, an offset of 100 becomes 120, then 144 on the next push, and
		 * several pushes can happen within one pass.
		 */
		public boolean resolveCollisions(LabelRenderable label, List<LabelRenderable> neighbors, 
				AffineTransform tx, Point2D midPoint)
		{
			// If the label collides with any other, push every label away from the midpoint
			boolean adjustment = false;
			List<LabelRenderable> collisions = getCollisions(label, neighbors, tx);
			
			if (collisions.size() > 0) {
				adjustment = true;
				
				for (LabelRenderable c : neighbors) {
					Point2D pt = c._origin;
					double dx = pt.getX() - midPoint.getX();
					double dy = pt.getY() - midPoint.getY();
					c.explode(COLLISION_EXPAND_FACTOR*dx, COLLISION_EXPAND_FACTOR*dy);
				}
			}
			
			return adjustment;
		}
		
		/**
		 * A label more than 200 from the midpoint on either axis, whose offset on one axis exceeds
		 * 1.5 times the other, is pulled back on that axis to exactly 200. For example, dx=-260
		 * and dy=40 gives a delta of -200+260 = 60. The other labels copy the delta of their
		 * nearest contracted label.
		 */
		private void contractLabels(List<LabelRenderable> labels, AffineTransform tx, Point2D midPoint)
		{
			Map<LabelRenderable, Point2D> adjustments = new HashMap<LabelRenderable, Point2D>();
			List<LabelRenderable> contracted = new ArrayList<LabelRenderable>();

			for (LabelRenderable c : labels) {
				Point2D pt = c._origin;

				// contract all labels which extend over 200 in any one dimension
				double dx = pt.getX() - midPoint.getX();
				double dy = pt.getY() - midPoint.getY();

				if (Math.abs(dx) > MAX_LEAD_LENGTH || Math.abs(dy) > MAX_LEAD_LENGTH) {
					// Prioritize horizontal displacement if it's significantly larger than the vertical
					if (Math.abs(dx) > 1.5*Math.abs(dy)) {
						// contract horizontally
						if (dx < 0) {
							dx = -MAX_LEAD_LENGTH - dx;
						} else {
							dx = MAX_LEAD_LENGTH - dx;
						}
						adjustments.put(c, new Point2D.Double(dx, 0));
						contracted.add(c);
					}
					// Likewise for cases where vertical displacement is greater
					else if (Math.abs(dy) > 1.5*Math.abs(dx)) {
						// contract vertically 
						if (dy < 0) {
							dy = -MAX_LEAD_LENGTH - dy;
						} else {
							dy = MAX_LEAD_LENGTH - dy;
						}
						adjustments.put(c, new Point2D.Double(0, dy));
						contracted.add(c);
					}
					// Otherwise, leave the label alone
				}
			}

			// All deltas are gathered before any are applied, so the nearest-neighbour search sees
			// pre-contraction positions. With no contracted labels, the neighbour is null, the map
			// lookup gives null and nothing moves.
			for (LabelRenderable c : labels) {
				if (!contracted.contains(c)) {
					LabelRenderable neighbor = findNearestNeighbor(c, contracted, tx);
					Point2D delta = adjustments.get(neighbor);
					if (delta != null) {
						adjustments.put(c, delta);
					}
				}
			}

			for (LabelRenderable c : labels) {
				Point2D delta = adjustments.get(c);
				if (delta != null) {
					c.explode(delta.getX(), delta.getY());
				}
			}
		}

		/**
		 * Compares squared distances between bounding-box centres in image coordinates. The first
		 * candidate, or any strictly closer one, wins, so ties keep the earlier label. Returns
		 * null when no candidate other than base exists.
		 */
		private LabelRenderable findNearestNeighbor(LabelRenderable base, List<LabelRenderable> candidates, AffineTransform tx)
		{
			LabelRenderable nearest = null;
			double dist_to_nearest = 0;
			Rectangle bounds = base.getBounds(tx);
			double x = bounds.getCenterX();
			double y = bounds.getCenterY();

			for (LabelRenderable c : candidates) {
				if (c != base) {
					bounds = c.getBounds(tx);
					double x2 = bounds.getCenterX();
					double y2 = bounds.getCenterY();

					double dx = x2 - x;
					double dy = y2 - y;
					double dist = dx*dx + dy*dy;

					if (nearest == null || dist < dist_to_nearest) {
						nearest = c;
						dist_to_nearest = dist;
					}
				}
			}
			return nearest;
		}

		protected abstract VmCanvasModel getCanvas(VmSubmodel submodel);
		protected abstract void setPerspective(VmDocumentView documentView) throws WmiNoReadAccessException, WmiNoWriteAccessException;

	}
}
