package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.io.IOException;
import java.util.HashMap;

/**
 * Turns a text box option list into a new drawing container appended to a composite parent. Each
 * recognised option is applied to the font, the layout or the model.
 */
public class VmTextBoxReader extends VmDagReader {

	/**
	 * A map of readers, and instances of these readers. Each reader corresponds to
	 * a particular DAG function that specified a "text box" option, such as "color", "origin", "textContents"...
	 * The key object is the name of the corresponding DAG function, and the value object is the
	 * reader that know how to extract and apply that particular value.
	 */
	private static HashMap<String,TextOptionDagReader> _optionReaders;

	/**
	 * OR this value if the attribute is applicable to the font of the text box.
	 */
	private static final int APPLY_TO_FONT = 1; 
	
	/**
	 * OR this value if the attribute is applicable to the layout of the text box.
	 */
	private static final int APPLY_TO_LAYOUT = 1 << 1; 
	
	/**
	 * OR this value if the attribute is applicable to the model (the {@link G2DDrawingContainerModel} of the text). 
	 */
	private static final int APPLY_TO_MODEL = 1 << 2; 
	
	/*
	 * Create a new map of all the know readers. If a text type is
	 * added or removed (an associate DAG function), then this map 
	 * should be updated accordingly.
	 */
	static {
		// Option names missing from this map are ignored while loading. Each entry shares one
		// reader instance across all loads, so the readers must hold no per-load state.
		_optionReaders = new HashMap<String,TextOptionDagReader>();
		_optionReaders.put("fgcolor", new ColorValueReader(WmiFontAttributeSet.FOREGROUND_KEY, APPLY_TO_FONT));
		_optionReaders.put("bgcolor", new ColorValueReader(WmiFontAttributeSet.BACKGROUND_KEY, APPLY_TO_FONT));
		_optionReaders.put("fontsize", new IntValueReader(WmiFontAttributeSet.SIZE_KEY, APPLY_TO_FONT));
		_optionReaders.put("fontfamily", new StringValueReader(WmiFontAttributeSet.FAMILY_KEY, APPLY_TO_FONT));
		_optionReaders.put("thickness", new FloatValueReader(G2DAttributeKeys.LINE_THICKNESS_KEY, APPLY_TO_MODEL));
		_optionReaders.put("halign", new StringValueReader("alignment", APPLY_TO_LAYOUT));
		_optionReaders.put("linebreak", new StringValueReader("linebreak", APPLY_TO_LAYOUT));
		
		// These three readers override readDag and never use their key or applyTo. The background
		// key is there only because the constructor rejects a null key.
		_optionReaders.put("origin", new OriginOptionReader(WmiFontAttributeSet.BACKGROUND_KEY, 0));
		_optionReaders.put("width", new WidthOptionReader(WmiFontAttributeSet.BACKGROUND_KEY, 0));
		_optionReaders.put("textContents", new TextContentsReader(WmiFontAttributeSet.BACKGROUND_KEY, 0));
		
		_optionReaders.put("bold", new BooleanValueReader(WmiFontAttributeSet.BOLD_KEY, APPLY_TO_FONT));
		_optionReaders.put("italic", new BooleanValueReader(WmiFontAttributeSet.ITALIC_KEY, APPLY_TO_FONT));
		_optionReaders.put("underline", new BooleanValueReader(WmiFontAttributeSet.UNDERLINE_KEY, APPLY_TO_FONT));
		
		_optionReaders.put("linestyle", new LineStyleReader(G2DAttributeKeys.LINE_STYLE_KEY, APPLY_TO_MODEL));
		
		_optionReaders.put("color", new OutlineColorReader(G2DAttributeKeys.OUTLINE_KEY, APPLY_TO_MODEL));
	}

	/**
	 * Given the {@link Dag} that specifies all the (non-math) text options supported by VM, 
	 * read in all these options and apply the appropriate attributes to the corresponding
	 * 2D drawing.
	 * 
	 * @param key The xml tag for this DAG reader. This can be anything since it is not used.
	 * @param dag The DAG representation of the attribute set for this text box.
	 * @param parent The model to which the attributes defined in the DAG will be applied.
	 */
	protected WmiModel load(String key, Dag dag, WmiModel parent) 
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
		
		// A parent that is not composite is returned as is, and no container is created.
		WmiModel containerModel = parent;

		if (parent instanceof WmiCompositeModel) {
			WmiMathDocumentModel document = parent.getDocument();

			// create a container for these values
			WmiDrawingContainerModel drawingModel = new WmiDrawingContainerModel(document);
			((WmiCompositeModel)parent).appendChild(drawingModel);
			
			// make an initial, empty container size as a placeholder
			float[][] tempBounds = new float[][] {{0f, 0f}, {0f, 0f}};
			// The data array holds the origin at index 0 and the width/height at index 1. Both
			// start at zero so that the origin and width readers can overwrite them.
			drawingModel.setDataArray(GfxArrayFactory.createSingleStructureArrayF(tempBounds, true));

			// explicitly create the outline attribute with no value
			drawingModel.addAttribute(G2DAttributeKeys.OUTLINE_KEY, null);

			// Options are applied only after the container is attached and initialised, because
			// the origin and width readers write into its data array.
			loadContents(drawingModel, dag);
			containerModel = drawingModel;
		}

		return containerModel;
	}
	
	/**
	 * Load in the contents specified by the given DAG. All the
	 * content options will be available in the returned {@link G2DDrawingContainerModel}.
	 * 
	 * @param containerModel The model that will contain all the attributes and contain the contents of the dag.
	 * @param dag The dag that will be turned into an actual model. 
	 */
	private void loadContents(WmiDrawingContainerModel containerModel, Dag dag)
		throws WmiNoReadAccessException, WmiNoWriteAccessException {

		// 18 is the DAG type holding the option list as its second child
		if (dag.getType() == 18) {
			
			// Create two empty attribute sets. One will aggregate all the font-specific
			// attributes, and the other will aggregate all the layout-specific attributes. 
			WmiGenericAttributeSet layout = new WmiGenericAttributeSet();
			WmiGenericAttributeSet font = new WmiGenericAttributeSet();
	
			// This assumes child 1 exists. A type-18 DAG with a single child would fail here.
			Dag options = dag.getChild(1);
			for (int i = 0; i < options.getLength(); i++) {
	
				Dag option = options.getChild(i);
	
				// 20 is the function DAG type
				if (option.getType() == 20) {
					
					// each "option" is a DAG function where the function name is the option
					// name, and the argument is the option value. This relates the name with
					// it's corresponding DagReader, if one exists.
					Dag optionNameDag = option.getChild(0);
					// Each option function is assumed to have a name as child 0 and a value as
					// child 1.
					Dag optionValue = option.getChild(1);
	
					String optionName = optionNameDag.getData();
					TextOptionDagReader optionReader = _optionReaders.get(optionName);
					// Options are applied in list order, so when the same option appears twice the
					// later value overwrites the earlier one.
					if (optionReader != null) {
						// read the appropriate options
						optionReader.readDag(containerModel, optionValue, layout, font);
					}
				}
			}
		}
	}

	/**
	 * Read functions of the form name = integer, where name is a valid text box option (such as the "fontsize")
	 * and the integer is a constant for the value.
	 */
	protected static class IntValueReader extends TextOptionDagReader {

		public IntValueReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected Object extractValue(Dag dag) {
			// The boxed result is added as the attribute value, and readDag skips it only if it is
			// null.
			return DagUtil.parseInt(dag);
		}

	}

	/**
	 * Read functions of the form name = float, where name is a valid text box option (such as the "thickness")
	 * and the number is a constant for the value.
	 */
	protected static class FloatValueReader extends TextOptionDagReader {

		public FloatValueReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected Object extractValue(Dag dag) {
			return DagUtil.parseFloat(dag);
		}

	}
	
	/**
	 * Extracts a String (represented as a Maple name) value from a text option function.
	 */
	protected static class StringValueReader extends TextOptionDagReader {

		public StringValueReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected Object extractValue(Dag dag) {
			return dag.getData();
		}

	}

	/**
	 * Extracts a Boolean value from a text option function; true only if the value is the name true.
	 */
	protected static class BooleanValueReader extends TextOptionDagReader {

		public BooleanValueReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected Object extractValue(Dag dag) {
			// Only an equal DAG counts, so the string "true" or any other value gives false.
			return DagConstants.NAME_TRUE.equals(dag);
		}

	}

	/**
	 * Returns the line style int corresponding to the line style name.
	 */
	protected static class LineStyleReader extends IntValueReader {

		public LineStyleReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected Object extractValue(Dag dag) {
			String linestyle = dag.getData();
			
			// An unknown or missing style name gives 0.
			int linestyleval = 0; 

			if ("solid".equals(linestyle)) {
				// The numbers do not follow the order of the names: for example "dash" gives 3 and
				// "dot" gives 2.
				linestyleval = 1;
			} else if ("dash".equals(linestyle)) {
				linestyleval = 3;
			} else if ("dot".equals(linestyle)) {
				linestyleval = 2;
			}
			else if ("dashdot".equals(linestyle)) {
				linestyleval = 4;
			}
			else if ("longdash".equals(linestyle)) {
				linestyleval = 5;
			}
			else if ( "spacedash".equals(linestyle)) {
				linestyleval = 6;
			}
			else if ( "spacedot".equals(linestyle)) {
				linestyleval = 7;
			}
			
			return linestyleval;
		}
		
	}
	
	/**
	 * Sets the container origin from an option value whose first two children are the x and y
	 * integers.
	 */
	protected static class OriginOptionReader extends TextOptionDagReader {

		public OriginOptionReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected void readDag(G2DDrawingContainerModel parent, Dag optionValue,
		        WmiGenericAttributeSet layout, WmiGenericAttributeSet font) throws WmiNoReadAccessException, WmiNoWriteAccessException {

			int x = DagUtil.parseInt(optionValue.getChild(0));
			int y = DagUtil.parseInt(optionValue.getChild(1));

			// The parent parameter already has this type, so this check fails only when the parent
			// is null.
			if (parent instanceof G2DDrawingContainerModel) {

				GfxMutableArray values = parent.getDataArrayForWrite();

				// the offset of this container is the origin of its bounding rectangle
				values.setValue2F(0, x, y);
				
				// The edited array is written back so that the change reaches the model.
				parent.setDataArray(values);

			}
		}

		protected Object extractValue(Dag dag) {
			return null;
		}
		
	}

	/**
	 * Sets an explicit container width. The height stays at 0 here.
	 */
	protected static class WidthOptionReader extends TextOptionDagReader {

		public WidthOptionReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected void readDag(G2DDrawingContainerModel parent, Dag optionValue,
				                WmiGenericAttributeSet layout, WmiGenericAttributeSet font) 
			throws WmiNoReadAccessException, WmiNoWriteAccessException {

			int width = DagUtil.parseInt(optionValue);

			GfxMutableArray values = parent.getDataArrayForWrite();

            // the second coordinate is a width/height array
			values.setValue2F(1, width, 0f);

			parent.setDataArray(values);

			// mark this container to mark that the user explicitly set
			// the dimensions of the object
			parent.addAttribute(G2DDrawingContainerModel.G2DDrawingContainerAttributeKeys.WIDTH_KEY, Boolean.TRUE);
		}

		protected Object extractValue(Dag dag) {
			return null;
		}
		
	}

	protected static class TextContentsReader extends TextOptionDagReader {

		public TextContentsReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected void readDag(G2DDrawingContainerModel parent, Dag optionValue,
		        WmiGenericAttributeSet layout, WmiGenericAttributeSet font) throws WmiNoReadAccessException, WmiNoWriteAccessException {

			// The font and layout sets are passed as they stand, so only options that come earlier
			// in the list affect the contents.
			VmHTMLReader.loadContent(optionValue, parent, font, layout);

		}

		protected Object extractValue(Dag dag) {
			return null;
		}
		
	}
	
	/**
	 * Extracts the color index from the text option that specifies the color.
	 */
	protected static class ColorValueReader extends TextOptionDagReader {

		public ColorValueReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected Object extractValue(Dag dag) {
			return VmColorReader.getColorIndex(dag);
		}

	}
	
	
	/**
	 * Wraps the color index as a flat paint value for the container outline. This replaces the
	 * null outline set when the container was created.
	 */
	protected static class OutlineColorReader extends TextOptionDagReader {

		public OutlineColorReader(Object key, int applyTo) {
			super(key, applyTo);
		}

		protected Object extractValue(Dag dag) {
			return G2DPaintValue.createFlatColorPaintValue(VmColorReader.getColorIndex(dag)); 
		}

	}
	
	/**
	 * Abstract class specifying the reading of {@link Dag} function values.
	 *
	 */
	protected static abstract class TextOptionDagReader {
		
		/**
		 * The local key to use where all the attribute names are to be stored (as 
		 * described by the applyTo field)
		 */
		protected Object _key;

		/**
		 * Which attribute sets are to be the target of the extracted values. An integer value is
		 * set to be the local <code>applyTo</code> value so that the values can be 
		 * OR'd together to make it easier, such as {@link VmTextBoxReader#APPLY_TO_LAYOUT} and 
		 * {@link VmTextBoxReader#APPLY_TO_FONT}
		 */
		protected int _applyTo;

		/**
		 * Constructs a new reader, which reads in options of the form name = value from
		 * a text DAG. The name is the xml attribute, and the value is extracted through
		 * {@link #extractValue}. Note this reader only applies one value to one attribute.  
		 * 
		 * @param key The attribute key to use to store this name/value pair; must not be null.
		 * @param applyTo The attribute sets that will be the target of this attribute (OR'd values). 
		 */
		public TextOptionDagReader(Object key, int applyTo) {
			// Fails at construction, which happens when the class loads for the readers in the
			// map.
			if (key == null) {
				throw new NullPointerException();
			}

			_applyTo = applyTo;
			this._key = key;
		}

		/**
		 * Do whatever is necessary to read in the given dag and its value, and apply these changes
		 * to the layout and/or font, depending on what {@link #_applyTo} is set to. 
		 * 
		 * @param text The text box itself, which will be used in case it needs special handling (such as the contents).
		 * @param optionValue The dag function that corresponds to this xml attribute.
		 * @param layout The attribute set to which all the layout-specific attributes will be aggregated.
		 * @param font The attribute set to which all the font-specific attributes will be aggregated.
		 */
		protected void readDag(G2DDrawingContainerModel text, Dag optionValue, WmiGenericAttributeSet layout, WmiGenericAttributeSet font)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			
			// A null value applies nothing. A reader whose applyTo is 0 applies nothing either,
			// even when the value is not null.
			Object value = extractValue(optionValue);

			if (value != null) {
				if ((_applyTo & APPLY_TO_FONT) != 0) {
					font.addAttribute(_key, value);
				}
				if ((_applyTo & APPLY_TO_LAYOUT) != 0) {
					layout.addAttribute(_key, value);
				}
				if ((_applyTo & APPLY_TO_MODEL) != 0) {
					text.addAttribute(_key, value);
				}
			}
		}

		/**
		 * Converts the given {@link Dag} representation of the option to the 
		 * expression that we desire. This assumes that there is only one value
		 * in the dag (excluding the contents). 
		 * 
		 * @param dag The option value to extract.
		 * @return The actual value (other than a DAG) to apply to the font or layout (or both),
		 * or null if nothing is to be applied.
		 */
		protected abstract Object extractValue(Dag dag);
		
	}
}
