/*
 * Builds a new document from an example stored in a Modelica library when this palette button is
 * pressed, and supplies the button's custom look. The click handler creates a document and, under
 * a write lock, inserts the example's prefixed models. It strips the prefix from submodel and icon
 * names, moves Main to the first child and pulls in the subsystems it references. It then fills
 * the document from library entries named after the example: attachments, Modelica sources, stored
 * results, attachment categories, plot window settings and 3D view settings. The nested UI class
 * paints a rounded highlight and the label, and the size overrides stretch the button to its
 * parent's width.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmConfigHandler;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.io.MsgCanvasInfoParser;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Example palette button class.
 * <p>
 * Responsible for initialization of the example (library) model.
 * 
 */
public class VmExampleButton extends VmButton {

	private static final boolean DEBUG_EXMAPLE_LOAD = true;

	private static final long serialVersionUID = 8124735758334952976L;

	/**
	 * Pixels subtracted from the parent's width when widening the button in getPreferredSize.
	 */
	private static final int EXAMPLE_BUTTON_BORDER = 10;

	/**
	 * One UI instance shared by every example button; updateUI and setUI always fall back to it.
	 */
	private static final ExampleButtonUI customButtonUI = new ExampleButtonUI();

	/**
	 * The button gets no icon, so only the label is shown; _name and _lib, used on click, come
	 * from the superclass.
	 */
	public VmExampleButton(VmModelicaLibrary lib, String resourcename, String label, VmDockPanel dockPanel) {
		super(lib, resourcename, null, dockPanel);
		this.setText(label);
	}

	@Override
	protected void configureButton(BufferedImage icon) {
		// All of the example loading happens on the click; nothing is read from the library when
		// the button is built.
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Create example here.
				// Insert models and attach data.
				VmDocumentModel _doc = VmFileNewModel.createNewModel();
				// Every model change below runs under this write lock, and the finally block
				// always releases it, even when an exception escapes.
				WmiModelLock.writeLock(_doc, true);
				try {
					// Get libraries into document
					String libPrefix = _name + ".";
					String libName = libPrefix + "Main";
					VmSubmodel s = _lib.insertLibraryModel(_doc, libName, false);
					// A non-null result means the example's prefixed Main model was found; for
					// example, _name "Pendulum" loads "Pendulum.Main".
					if (s != null) {
						// library was loaded (and added to example)
						// remove the Main model
						VmSubmodel mainModel = _doc.getSubmodel("Main");
						if (mainModel != null) {
							// Any submodel already named "Main" is dropped so that the loaded
							// "Pendulum.Main" can take that name once its prefix is stripped.
							_doc.removeChild(mainModel);
						}
						// rename models that were loaded
						for (int index = 0; index < _doc.getChildCount(); index++) {
							// getChildCount is re-read on each pass, so children added by the icon
							// lookups below are also visited if they land after the current index.
							WmiModel child = _doc.getChild(index);
							if (child instanceof VmSubmodel) {
								s = (VmSubmodel) child;
								String name = s.getModelName();
								// if subsystem model, rename
								if (name.startsWith(libPrefix)) {
									// For example, "Pendulum.Arm" becomes "Arm".
									String newname = name.substring(libPrefix.length());
									WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO,
											VmExampleButton.class, "subsystem rename " + name + " to " + newname);
									s.setModelName(newname);
									s.addAttribute("library", false);
									VmDiagramModel canvas = s.getDiagramCanvas();
									int canvasCount = canvas.getChildCount();
									// resolve icon references
									for (int i = 0; i < canvasCount; i++) {
										WmiModel child2 = canvas.getChild(i);
										if (child2 instanceof VmIconModel) {
											VmIconModel icon = (VmIconModel) child2;
											String iconName = icon.getModelName();
											// Icons naming models outside the example keep their
											// names unchanged.
											String shortIconName = iconName.startsWith(libPrefix) ? iconName
													.substring(libPrefix.length()) : iconName;
											// The lookup checks the icon's name both before and after
											// its prefix is removed, so a not-yet-inserted referenced
											// model is loaded under its full library name.
											if (_doc.getSubmodel(iconName) == null && _doc.getSubmodel(shortIconName) == null) {
												// this model SHOULD be loaded
												_lib.insertLibraryModel(_doc, iconName, false);
											}
											// Icon references are renamed the same way as the
											// submodels, so each icon still names its renamed
											// model.
											if (iconName.startsWith(libPrefix)) {
												newname = iconName.substring(libPrefix.length());
												WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO,
														VmExampleButton.class, "icon rename " + iconName + " to "
																+ newname);
												icon.setModelName(newname);
											}
										}
									}
								}
							}
						}
					}
					// rename top diagram
					_doc.setModelName(_name);
					// After the renaming, this finds the example's own main model, formerly
					// "Pendulum.Main".
					s = _doc.getSubmodel("Main");
					String mainModelName = null;
					if (s != null) {
						int index = _doc.indexOf(s);
						// Swaps Main with the current first child; for example, with Main at index
						// 3, the old first child moves to index 3.
						if (index != 0) {
							WmiModel firstChild = _doc.getChild(0);
							_doc.replaceChild(s, 0);
							_doc.replaceChild(firstChild, index);
						}
						s.addAttribute("shared", Boolean.FALSE);
						mainModelName = s.getModelName();
						_doc.updateGlobalParameters(null);
						// load the subsystems referenced by the main model
						resolveSubsystems(s);
					}
					// These resolution passes run only after every submodel has been inserted and
					// renamed, so the references they follow can be found.
					VmModelReader.resolveSubsystemParameters(_doc);
					VmModelReader.resolveIcons(_doc);
					VmModelReader.resolveSimulationSettings(_doc);
					VmModelReader.resolveProbes(_doc);
					// resolve attachments
					String attachmentPrefix = _name + "__";
					Iterator ln = _lib.getNames();
					while (ln.hasNext()) {
						String name = (String) ln.next();
						if (name.startsWith(attachmentPrefix) && name.indexOf("meta-") > 0) {
							// resolve attachments that match the name
							VmAttachment a = _lib.insertAttachment(_doc, name);
							// Removes as many leading characters as the prefix has from the
							// inserted attachment's name.
							a.setName(a.getName().substring(attachmentPrefix.length()));
						}
					}
					// get source Modelica data from .mo files
					ln = _lib.getNames();
					while (ln.hasNext()) {
						String name = (String) ln.next();
						// The model name is the text between the first and last dots; for example,
						// "Pendulum.Arm.mo" gives "Arm" and "Pendulum.A.B.mo" gives "A.B".
						if (name.startsWith(libPrefix) && name.endsWith(".mo")) {
							VmSubmodel model = _doc
									.getSubmodel(name.substring(name.indexOf(".") + 1, name.lastIndexOf(".")));
							if (model != null) {
								byte[] sourceModelica = _lib.getAttachmentData(name);
								model.addAttribute("sourceModelica", new String(sourceModelica, "UTF-8"));
							}
						}
					}
					// resolve results
					loadResults(_doc, _name + "_results.txt");
					// Now reload categories (keys)
					byte[] catData = _lib.getAttachmentData("AttachmentCategories.txt");
					// Categories are loaded after the attachments are inserted, and the
					// attachments palette tree is refreshed right after.
					VmModelReader.loadAttachmentCategories(_doc, catData);
					VmAttachmentsPalette.refreshTreeContents();
					// retrieve settings from XML files
					loadWindowConfig(_doc, _name + "_display.xml");
					// For example, _name "Pendulum" reads "Pendulum_3DViewSettings.xml".
					loadMSGConfig(_doc, _name + "_" + "3DViewSettings.xml");
					if (mainModelName != null) {
						// Probes are resolved a second time, now for the main model by name, after
						// the window and view settings have been loaded.
						VmModelReader.resolveProbes(_doc, mainModelName);
					}
					VmMapleSimVersionInfo docVersion = VmMapleSimVersionInfo.getDefaultVersion();
					// The document gets the default version info, marked updated, before its final
					// update and its save-state reset.
					docVersion.markUpdated();
					_doc.setVersionInfo(docVersion);
					_doc.update(null);
					_doc.documentSaved();
					VisualModelerFrameWindow.updateActiveDocumentTitle();
					// FOCUS
					WmiMathDocumentView _view = WmiMathDocumentView.getActiveDocumentView();
					if (_view != null) {
						_view.grabFocus();
					}
					// add results even if no plots are loaded in example
					VisualModelerFrameWindow inst = VisualModelerFrameWindow.getInstance();
					if (inst != null) {
						inst.addResults(_doc.getResults());
					}

				} catch (WmiNoReadAccessException e1) {
					WmiErrorLog.log(e1);
				} catch (WmiNoWriteAccessException e1) {
					WmiErrorLog.log(e1);
				} catch (IOException e1) {
					WmiErrorLog.log(e1);
				} catch (WmiNoUpdateAccessException e1) {
					WmiErrorLog.log(e1);
				} catch (WmiModelIndexOutOfBoundsException e1) {
					WmiErrorLog.log(e1);
				} finally {
					// Runs whether the load succeeds or throws, so a failed example never leaves
					// the document locked.
					WmiModelLock.writeUnlock(_doc);
				}
				// The inspectors are refreshed only after the lock is released, and only when both
				// an active view and a dock panel exist.
				VmDocumentView inspectedView = VisualModelerFrameWindow.getActiveDocument();
				// auto refresh the inspectors
				VmDockPanel dPanel = VisualModelerFrameWindow.getDockPanel();
				if (inspectedView != null && dPanel != null) {
					dPanel.invalidateInspector();
					dPanel.notifyParameterInspector(inspectedView, null);
				}
			}

		});
	}

	/**
	 * Reads the example's results list, in which each line is a name, a space and a display label,
	 * and registers one result model per line.
	 */
	private void loadResults(VmDocumentModel doc, String filename) {
		try {
			byte[] results = this._lib.getAttachmentData(filename);
			if (results != null) {
				String resultString = new String(results, "UTF-8");
				BufferedReader br = new BufferedReader(new StringReader(resultString));
				String nextLine = br.readLine();
				try {
					// The loop stops at end of input or at the first line that has no space; any
					// lines after that are ignored.
					while (nextLine != null && nextLine.indexOf(" ") > -1) {
						// The line is split at its first space; for example, "Pendulum_result1
						// First run" gives the name "Pendulum_result1" and the label "First run".
						String name = nextLine.substring(0, nextLine.indexOf(" "));
						String label = nextLine.substring(nextLine.indexOf(" ") + 1);
						VmResultModel result = new VmResultModel(doc);
						result.setName(updateResultAttachmentName(name));
						result.setDisplayName(label);
						// set flag to keep result on run
						result.markToKeep(true);
						// ... plot commands
						String plotMetaFilename = getAttachmentName(name, ".plot.meta-plot");
						// Each stored attachment name is shortened by updateResultAttachmentName;
						// for example, "Pendulum_result1.plot.meta-plot" becomes "_result1.plot".
						result.setPlotCommandAttachmentName(updateResultAttachmentName(plotMetaFilename));
						// ... state data
						String stateDataFilename = getAttachmentName(name, ".m.meta-m");
						result.setStateDataAttachmentName(updateResultAttachmentName(stateDataFilename));
						// ... port mapping
						String portMapFilename = getAttachmentName(name, ".map.meta-map");
						result.setPortMappingAttachmentName(updateResultAttachmentName(portMapFilename));
						// ... visualization commands
						String vizFilename = getAttachmentName(name, ".viz.meta-viz");
						result.setVisualizationCommandAttachmentName(updateResultAttachmentName(vizFilename));
						// ... output log
						String logFilename = getAttachmentName(name, ".log.meta-log");
						result.setLogAttachmentName(updateResultAttachmentName(logFilename));
						// size in kB (estimate)
						result.setFilesize((getAttachmentSize(plotMetaFilename) + getAttachmentSize(stateDataFilename)
								+ getAttachmentSize(portMapFilename) + getAttachmentSize(vizFilename)
								+ getAttachmentSize(logFilename)) / 1000f);
						// datestamp default
						result.setTimestamp(new Date()); // just create register
															// of current date
															// and time
						// only add results that have plot commands or state data
						if (!plotMetaFilename.equals("") || !stateDataFilename.equals("")) {
							doc.addResult(result);
						}
						nextLine = br.readLine();
					}
				} catch (NumberFormatException e) {
					WmiErrorLog.log(e);
				}
			}
		} catch (IOException e2) {
		}

	}

	/**
	 * Loads the plot window configurations from the named attachment. Errors
	 * are logged.
	 * 
	 * @param doc
	 *            document that receives the configurations
	 * @param name
	 *            attachment name
	 */
	private void loadWindowConfig(VmDocumentModel doc, String name) {
		try {
			byte[] data = this._lib.getAttachmentData(name);
			if (data != null) {
				ByteArrayInputStream _in = new ByteArrayInputStream(data);
				// An empty attachment is skipped, so no parse takes place.
				if (_in.available() > 0) {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// do not resolve external entities
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser sp = spf.newSAXParser();
					VmConfigHandler handler = new VmConfigHandler(doc);
					sp.parse(_in, handler);
					// After parsing, a default window config is either updated or created with the
					// parsed show-default state, and the parsed configs are appended after it.
					boolean hasDefault = false;
					boolean defaultState = handler.getShowDefaultConfig();
					// The add calls below act on this returned list.
					List<WindowConfig> currentConfigurations = doc.getPlotWindowConfig();
					for (WindowConfig config : currentConfigurations) {
						if (config instanceof WindowConfig.DefaultWindowConfig) {
							hasDefault = true;
							config.setDisplayWindowState(defaultState);
							// Only the first default config found is updated.
							break;
						}
					}
					// A default config is created only when the frame window exists and has a plot
					// inspector, and it is inserted at the front of the list.
					if (!hasDefault && (VisualModelerFrameWindow.getInstance() != null)) {
						if (VisualModelerFrameWindow.getDockPanel().getPlotInspector() != null) {
							WindowConfig defaultConfig = new WindowConfig.DefaultWindowConfig(doc);
							defaultConfig.setDisplayWindowState(defaultState);
							currentConfigurations.add(0, defaultConfig);
						}
					}
					currentConfigurations.addAll(handler.getConfigs());
				}
			}
		} catch (IOException e1) {
			WmiErrorLog.log(e1);
		} catch (ParserConfigurationException e1) {
			WmiErrorLog.log(e1);
		} catch (SAXException e1) {
			WmiErrorLog.log(e1);
		}
	}

	private void loadMSGConfig(VmDocumentModel doc, String name) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		try {
			byte[] data = this._lib.getAttachmentData(name);
			if (data != null) {
				ByteArrayInputStream _in = new ByteArrayInputStream(data);
				if (_in.available() > 0) {
					// The parser is given the whole attachment stream, the document and an index
					// of 0.
					new MsgCanvasInfoParser().parse(_in, doc, 0);
				}
			}
		} catch (IOException e1) {
			WmiErrorLog.log(e1);
		} catch (WmiModelIndexOutOfBoundsException e) {
			WmiErrorLog.log(e);
		} catch (WmiParseException e) {
			WmiErrorLog.log(e);
		}
	}

	/**
	 * Finds the first library entry that starts with the given name and ends
	 * with the given extension.
	 * 
	 * @param name
	 *            name prefix
	 * @param extension
	 *            name suffix
	 * @return the entry name, or an empty string if none matches
	 */
	private String getAttachmentName(String name, String extension) {
		// The library's iteration order decides the match, and only the first match is used;
		// because the test is a prefix test, "Pendulum_result1" would also match an entry starting
		// with "Pendulum_result10".
		String attachmentName = null;
		Iterator ln = this._lib.getNames();
		while (ln.hasNext()) {
			String str = (String) ln.next();
			if (str.startsWith(name) && str.endsWith(extension)) {
				attachmentName = str;
				break;
			}
		}
		if (attachmentName == null) {
			attachmentName = "";
		}
		return attachmentName;
	}

	/**
	 * Strips everything before "_result" and everything from ".meta-" on from
	 * an attachment name.
	 * 
	 */
	private String updateResultAttachmentName(String name) {
		String s = name;
		int index = s.indexOf("_result");
		// Both cuts need a match after position 0; a name such as "_result1.meta-x" keeps its
		// start and loses only ".meta-x".
		if (index > 0) {
			s = s.substring(index);
		}
		index = s.indexOf(".meta-");
		if (index > 0) {
			s = s.substring(0, index);
		}
		return s;
	}

	/**
	 * Returns the entry's length in bytes, or 0 when the entry has no data or cannot be read.
	 */
	private int getAttachmentSize(String name) {
		int len = 0;
		byte[] data = null;
		try {
			data = this._lib.getAttachmentData(name);
		} catch (IOException e1) {
			// treated as size 0
		}
		if (data != null) {
			len = data.length;
		}
		return len;
	}

	/**
	 * Recursively inserts the library models used by icons in the diagram of
	 * the given submodel that are not yet in the document.
	 * 
	 * @param m
	 *            model that is a _sub model
	 */
	private void resolveSubsystems(VmSubmodel m) throws WmiNoReadAccessException, WmiNoWriteAccessException,
			IOException {
		// Walks the diagram depth first and inserts only names not already found in the document;
		// the child count is taken once, before any insertion.
		VmDocumentModel doc = (VmDocumentModel) m.getDocument();
		VmDiagramModel d = m.getDiagramCanvas();
		int size = d.getChildCount();
		for (int i = 0; i < size; i++) {
			WmiModel mm = d.getChild(i);
			if (mm instanceof VmIconModel) {
				VmIconModel sub = (VmIconModel) mm;
				String modelName = sub.getModelName();
				if (doc.getSubmodel(modelName) == null) {
					// this model should come from an example library
					VmSubmodel example = _lib.insertLibraryModel(doc, modelName, false);
					if (example != null) {
						example.addAttribute("library", false);
						// Recursion continues into each newly inserted model, so nested subsystems
						// are loaded too.
						resolveSubsystems(example);
					}
				}
			}
		}
	}

	@Override
	public void updateUI() {
		// Look-and-feel updates would otherwise replace the custom UI; this keeps it in place.
		if (!(this.getUI() instanceof ExampleButtonUI)) {
			super.setUI(customButtonUI);
		}
	}

	@Override
	public void setUI(ButtonUI ui) {
		// Any other UI passed in is replaced by the shared ExampleButtonUI.
		if (ui instanceof ExampleButtonUI) {
			super.setUI(ui);
		} else {
			super.setUI(customButtonUI);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Expects the button to have a parent by the time it is sized; for example, a parent 200
		// wide and a natural width of 120 give 190.
		int width = this.getParent().getWidth() - EXAMPLE_BUTTON_BORDER;
		if (width > d.width) {
			d.width = width;
		}
		return d;
	}

	@Override
	public Dimension getMinimumSize() {
		// Minimum size equals preferred size, so layouts cannot shrink the button below it.
		return this.getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension preferredSize = this.getPreferredSize();
		Dimension d = super.getMaximumSize();
		// Each dimension of the maximum is raised to at least the preferred value.
		if (d.width < preferredSize.width) {
			d.width = preferredSize.width;
		}
		if (d.height < preferredSize.height) {
			d.height = preferredSize.height;
		}
		return d;

	}

	/**
	 * Changes some of the UI defaults for the button
	 * 
	 */
	public static class ExampleButtonUI extends BasicButtonUI {

		protected boolean shouldHighlight(VmButton button) {
			ButtonModel model = button.getModel();
			// A button is highlighted when it is selected, hovered over, or held down while armed.
			return (model.isSelected() || model.isRollover() || (model.isArmed() && model.isPressed()));
		}

		/**
		 * Left empty so that the font set in installUI stays in use.
		 */
		protected void setFont(VmButton button) {
			// do nothing, as we want to stick with the predefined font for the
			// button
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			AbstractButton b = (AbstractButton) c;

			String text = b.getText();

			Graphics2D g2d = ((Graphics2D) g);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Clears the text shift offset, so the label does not move when the button is pressed.
			clearTextShiftOffset();

			boolean bInside = shouldHighlight((VmButton) b);

			// The rounded background, with 20-pixel arcs, is drawn only when highlighted;
			// installUI makes the button non-opaque, so otherwise nothing is drawn behind the
			// text.
			if (bInside) {
				g2d.setColor(new Color(149, 163, 185));
				g2d.fillRoundRect(0, 0, b.getWidth() - 1, b.getHeight() - 1, 20, 20);
			}

			Rectangle viewRect = new Rectangle();
			Insets i = b.getInsets();

			// The layout area is the button's bounds minus its insets.
			viewRect.x = i.left;
			viewRect.y = i.top;
			viewRect.width = b.getWidth() - (i.right + viewRect.x);
			viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

			Rectangle iconRect = new Rectangle();
			Rectangle textRect = new Rectangle();

			layoutTextAndIcon(b, viewRect, iconRect, textRect);

			// ... Draw the Text
			if (bInside) {
				g2d.setColor(Color.WHITE);
			} else if (b.isEnabled()) {
				g2d.setColor(new Color(66, 66, 66));
			} else {
				g2d.setColor(new Color(172, 175, 181));
			}
			setFont((VmButton) b);
			// Only the text is drawn; the icon rectangle computed by the layout is not used for
			// painting.
			paintText(g, b, textRect, text);
		}

		protected void layoutTextAndIcon(AbstractButton b, Rectangle viewRect, Rectangle iconRect, Rectangle textRect) {
			SwingUtilities.layoutCompoundLabel(b, b.getFontMetrics(b.getFont()), b.getText(), b.getIcon(), b
					.getVerticalAlignment(), b.getHorizontalAlignment(), b.getVerticalTextPosition(), b
					.getHorizontalTextPosition(), viewRect, iconRect, textRect, (b.getText() == null) ? 0 : b
					.getIconTextGap());
		}

		@Override
		public void installUI(JComponent c) {
			super.installUI(c);
			AbstractButton b = (AbstractButton) c;
			// Rollover must be enabled, or isRollover never becomes true and hover highlighting in
			// shouldHighlight cannot happen.
			b.setRolloverEnabled(true);
			b.setFont(new Font("Dialog", Font.PLAIN, 10));
			b.setOpaque(false);
			b.setBorderPainted(false);
			// On Mac the margin adds 2 pixels above and below; elsewhere only the 10-pixel side
			// margins are used.
			if (RuntimePlatform.isMac()) {
				b.setMargin(new Insets(2, 10, 2, 10));
			} else {
				b.setMargin(new Insets(0, 10, 0, 10));
			}
		}

		@Override
		protected void paintText(Graphics g, AbstractButton b, Rectangle r, String text) {
			g.setFont(b.getFont());
			// The baseline sits 3 pixels above the bottom of the text rectangle.
			g.drawString(text, r.x, r.y + r.height - 3);
		}
	}

}
