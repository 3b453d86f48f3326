/*
 * The main application window, kept as a single frame whose parts sit in static fields that the
 * private constructor fills and static accessors read. Its layout nests two vertical splitters:
 * the outer one puts the model tray under an inner one, and the inner one puts the 3D canvas under
 * the document panel. A status and control panel sits below them, inside a dock panel, with the
 * toolbar at the top. Window geometry, splitter positions and the 2D/3D mode are restored from
 * VmProperties at startup and written back as they change. Helpers that dereference the static
 * panels assume the frame has already been constructed.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.KernelProxy;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;
import com.tallezo.maplesim.plugin.event.MapleSimFileEvent;
import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelAdapter;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.components.projectmanager.VmModelSettingsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmModelTreePalette;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProbesPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultsPalette;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.controller.file.Vm3DPreviewCommand;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.controller.file.VmSimulateCommand;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmEngineDiagnosticsMessage;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteManager;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.io.modelica.VmModelicaParser;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.plot.PlotConfig;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The frame is its own action listener, so any action resets the active inspector edit field. As a
 * focus listener it tracks whether it has focus and clears the parameter inspector tooltip when
 * focus is lost. As the diagnostics listener it shows each model diagnostics message in its own
 * dialog. Many static methods reach the frame through the shared _wndInstance field.
 */
public class VisualModelerFrameWindow extends VmFrameWindow implements ActionListener, WindowFocusListener, VmDocumentModel.VmModelDiagnosticsListener {

    /**
     * In Display2D the canvas is hidden. In Display3D the canvas is shown and the divider is
     * pushed up to the document panel's minimum height. Only DisplayBoth lets the user drag the
     * divider and restores the remembered split.
     */
    public static enum DisplayMode {
        Display2D,
        Display3D,
        DisplayBoth
    };

    /**
     * Set once at class load from stored and system properties. After that only setDisplayMode
     * changes it, and it also writes the new value back to the properties.
     */
    private static DisplayMode splitMode = computeStartupMode();

	public static final String VISUAL_MODELER_TITLE = "VisualModeler.Title";
	
	public static Object COMPILER_TEST_MONITOR;
	
	static {
        VmModelicaParser.initialization();
		COMPILER_TEST_MONITOR = new Object();
	}

	/**
	 * The stored value must match an enum constant name exactly, and an unknown name leaves
	 * Display2D. A DisplayMode system property then overrides it without regard to case. For
	 * example, a stored "DisplayBoth" with -DDisplayMode=3d gives Display3D.
	 */
	private static DisplayMode computeStartupMode() {
		DisplayMode displayMode = DisplayMode.Display2D;
		
		String splitModeStr = VmProperties.getProperty(
				"mainwindow", "frame2D3Dview");
		// Enum.valueOf throws NullPointerException for a null name, so the null check is needed as
		// well as the catch.
		if (null != splitModeStr) {
			try {
				displayMode = DisplayMode.valueOf(splitModeStr);
			} catch (IllegalArgumentException e) {
				// retain default display mode
			}
		}
		
		String modeOverride = System.getProperty("DisplayMode");
		if (null != modeOverride) {
		    if ("both".equalsIgnoreCase(modeOverride)) {
		        displayMode = DisplayMode.DisplayBoth;
		    } else if ("3D".equalsIgnoreCase(modeOverride)) {
                displayMode = DisplayMode.Display3D;
            } else {
                // Any other override value, including an empty one, forces Display2D even when the
                // stored property said otherwise.
                displayMode = DisplayMode.Display2D;
            }
		}
		return displayMode;
	}

	public static final String APPLICATION_IMAGE_PATH = "/com/tallezo/visualmodeling/application/resources/AppIconSmall.png";
	private static final long serialVersionUID = 1539775037328290477L;
	public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
	private static final String SAVE_CHANGES_TITLE = "Save_Changes_Title";
	private static final String SAVE_CHANGES_KEY = "Save_Changes_Message";

    /**
     * Fraction of the screen bounds used for the frame size when no size is stored. On a 1920x1080
     * screen this gives 1728x972.
     */
    private static final float DEFAULT_SCALE = 0.9f;

	// ///////////////////////////////////////////////////////////////
	// Static state members
	// ///////////////////////////////////////////////////////////////

	public static final int DEFAULT_TIME = 10;

	public static final String ERROR_DIALOG_TITLE_KEY = "Error.Dialog.Title";
	
	private static final String INFO_DLG_RESOURES = "com/tallezo/visualmodeling/components/resources/Components";
	public static final WmiResourcePackage INFO_DLG_RESOURCE_PKG = WmiResourcePackage.getResourcePackage(INFO_DLG_RESOURES);
    
    /**
     * The default console divider sits 80% of the way from its minimum to its maximum location.
     */
    private static final double DEFAULT_MODEL_TRAY_SIZE_RATIO = 0.8;// of the console
    private static final Dimension MIN_3D_SIZE = new Dimension(100, 100);
    
	/**
	 * The static panels below are created by the constructor and stay null until then. Any
	 * accessor that dereferences them without a null check fails before the frame exists.
	 */
	private static VmDocumentPanel _documentPanel = null;
	private static VmDockPanel _dockPanel = null;
	private static WmiResourcePackage _resources = null;
	private static VmPaletteManager _paletteManager = null;
	private static VmToolBar _toolbar = null;
	private static VmMainViewDisplayControl _controlAndStatusPanel = null;
	
	private MsgCanvasPanel _canvasPanel;
	
	private boolean _hasWindowFocus;
	
	/**
	 * Only while this is true do resizes and drags update the remembered console height. The
	 * constructor sets it near its end.
	 */
	private static boolean _modelTrayVisible = false;
	
	/**
	 * Remembered 2D/3D divider location, 200 by default. It is updated only while DisplayBoth is
	 * active and is reapplied whenever DisplayBoth is selected.
	 */
	private static int _viewDividerLocation = VmProperties.getIntProperty("mainwindow", "frame2D3Dviewbar", 200);

	private static VmSplitPane _displayModeSplitter = null;
	
	private static VmSplitPane _consoleSplitter = null;
	
    /**
     * Distance from the console splitter's maximum divider location to its divider.
     * getConsolePosition turns it back into a location and rememberConsolePosition refreshes it.
     */
    private static int _currConsoleHeight = -1;
    
    /**
     * Makes beginTask ignore repeat calls. There is no nesting count, so one endTask finishes the
     * task however many beginTask calls came before it.
     */
    private static boolean _taskInProgress = false;

    /**
     * Assumes the dock panel exists. Returns null when the project stack holds no model tree
     * palette, which is why closeDocument checks for null.
     */
    private static VmModelTreePalette getModelTree() {
        return (VmModelTreePalette)VisualModelerFrameWindow.getDockPanel().getProjectPaletteStackPanel().getPaletteOfType(VmModelTreePalette.class);
    }

    /**
     * Created lazily on first use and reused afterwards.
     */
    public static VmPaletteManager getPaletteManager() {
		if (_paletteManager == null) {
			_paletteManager = new VmPaletteManager();
		}
		return _paletteManager;
	}

	public static VmDockPanel getDockPanel() {
		return _dockPanel;
	}

	public static VmDocumentPanel getDocumentPanel() {
		return _documentPanel;
	}
	
	public static VmNavigationToolbar getNavigationToolbar() {
		VmNavigationToolbar toolbar = null;
		if (_documentPanel != null) {
			toolbar = _documentPanel.getNavigationToolbar();
		}
		return toolbar;
	}

	public static DisplayMode getStartupMode() {
		return splitMode;
	}

	/**
	 * Returns a new frame only when no frame exists yet; otherwise it returns null, not the
	 * existing one. The palette manager is created first because the constructor hands the
	 * _paletteManager field straight to the document and dock panels.
	 */
	public static VisualModelerFrameWindow createInstance() {
		VisualModelerFrameWindow instance = null;

		if (_paletteManager == null) {
			_paletteManager = VisualModelerFrameWindow.getPaletteManager();
		}

		if (_wndInstance == null) {
			instance = new VisualModelerFrameWindow();
		}
		return instance;
	}

	/**
	 * Returns null both when no frame exists and when the shared instance is a different frame
	 * type.
	 */
	public static VisualModelerFrameWindow getInstance() {
		if (_wndInstance instanceof VisualModelerFrameWindow) {
			return (VisualModelerFrameWindow) _wndInstance;
		}
		return null;
	}

	/**
	 * The document panel opens a view for the model. When a model is given, a new VmSubmodel is
	 * appended under the write lock, the model is updated, and the view activates that submodel by
	 * its index. Lock exceptions are only logged, and the lock is always released in finally. The
	 * model is then named, made active, and the title is refreshed.
	 */
	public static VmDocumentView createNewModel(String name, VmDocumentModel model) {
		VmDocumentView newDoc = getDocumentPanel().openNewDocument(model);

		newDoc.setDisplayTextMacrosOnIconCanvas(true);
		
		if (model != null) {
			WmiModelLock.writeLock(model, true);
			try {
				VmSubmodel submodel = new VmSubmodel(model);
				
				model.appendChild(submodel);
				// The child link and the parent link are set separately, and both are needed.
				submodel.setParent(model);
				
				// Notify the model that it structural updates have been performed
				model.update(null);
				
				// Pass the submodel index for the newly created submodel to the document view to activate as 
				// the current model
				final int modelIndex = model.indexOf(submodel);
				newDoc.setActiveModel(modelIndex);
			} catch (WmiNoReadAccessException nreae) {
				WmiErrorLog.log(nreae);
			} catch (WmiNoWriteAccessException nwae) {
				WmiErrorLog.log(nwae);
			} catch (WmiNoUpdateAccessException nuae) {
				// we should not get this
				WmiErrorLog.log(nuae);					
			} finally {
				WmiModelLock.writeUnlock(model);
			}
		} else {
			// With no model given, the model the panel created for the new view is named instead.
			// The cast assumes that model is a VmDocumentModel.
			model = (VmDocumentModel)newDoc.getModel();
		}
		
		model.setModelName(name);
		
		setActiveDocument(newDoc);
		updateActiveDocumentTitle();

		return newDoc;
	}

	/**
	 * Returns true only when the view was actually closed. A running simulation of this very view
	 * is offered to be stopped first, then plugins get a PreClose event, and an unsaved model
	 * prompts to save. Declining the stop prompt, cancelling the save prompt, or a save that
	 * leaves the model dirty keeps the document open.
	 */
	public static boolean closeDocument(VmDocumentView view) {
		boolean close = false;
		VmDocumentModel model = (VmDocumentModel) view.getModel();

		// Ensure that we stop any simulation that may happen to be running before we ask if the user wants to save
		// changes to the model.
		if (VmSimulateCommand.simulationInProgress()) {
			final Object simDoc = VmSimulateCommand.getSimulatingDocument();
			
			// Only prompt to stop the simulation if we are closing the document that is actually being
			// simulated. Other documents can be closed without affecting the simulation.
			if (view.equals(simDoc)) {
				final VmMessageDialog dialog = new VmMessageDialog(VisualModelerFrameWindow.RESOURCES, _wndInstance);
				dialog.setMessageType(105);
				dialog.setOptionType(1);
				dialog.setMessage("Stop_Simulation_Message");
				dialog.setTitle("Stop_Simulation_Title");

				// The frame is restored from its iconified state before the modal prompt, so the
				// prompt shows over a visible window.
				if ((_wndInstance.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED) {
					_wndInstance.setExtendedState(_wndInstance.getExtendedState() & ~Frame.ICONIFIED);
					_wndInstance.setVisible(true);
				}

				// Option 1 means the user declined to stop the simulation, and the close is
				// abandoned.
				final int option = dialog.showDialog();

				if (option == 1) {
					return false;
				}

				// The simulate command runs under the model's write lock, then the code waits 500
				// ms before going on. If the write lock cannot be taken, this step is skipped and
				// closing continues.
				WmiCommand simulateCmd = WmiCommand.getCommandInstance("File.Simulate");
				if (WmiModelLock.writeLock(model, true)) {
					try {
						simulateCmd.doCommand(new ActionEvent(simulateCmd, 0, ""));
						
						// We shouldn't proceed until after the simulation has stopped. Give it half a second to stop.
						Thread.sleep(500);
					} catch (WmiNoReadAccessException nre) {
						WmiErrorLog.log(nre);
					} catch (WmiNoWriteAccessException nwe) {
						WmiErrorLog.log(nwe);
					} catch (InterruptedException e) {
					} finally {
						WmiModelLock.writeUnlock(model);
					}
				}
			}
		}
		
		
		// The PreClose notification is sent whenever closing gets past the simulation prompt, even
		// if the user later cancels at the save prompt.
		MapleSimDocumentHandle handle = VmPluginTools.createDocumentHandle(model);
		MapleSimPluginFactory.fileNotification(
		        new MapleSimFileEvent(
		                handle,
		                MapleSimFileEvent.Event.PreClose));
		
		// No prompt is needed when there is no frame, no model, or no change since the last save.
		if (_wndInstance == null || model == null || !model.documentHasChangedSinceSave()) {
			close = true;
		} else {
			final VmMessageDialog dialog = new VmMessageDialog(
					VisualModelerFrameWindow.RESOURCES, _wndInstance);
			dialog.setMessageType(105);
			dialog.setOptionType(5);

			String path = model.getSavePath();
			if (path == null) {
				path = model.getModelName();
			}

			// Each backslash in the path is doubled before it is passed as the message argument.
			// For example, a path with one backslash between two folder names reaches the message
			// with two.
			dialog.setMessage(VisualModelerFrameWindow.SAVE_CHANGES_KEY, path.replace(
					"\\", "\\\\"));
			dialog.setTitle(VisualModelerFrameWindow.SAVE_CHANGES_TITLE);

			if ((_wndInstance.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED) {
				_wndInstance.setExtendedState(_wndInstance.getExtendedState()
						& ~Frame.ICONIFIED);
				_wndInstance.setVisible(true);
			}

			final int option = dialog.showDialog();

			boolean doSave = false;
			// Option 2 saves and then closes, option 3 closes without saving, and any other result
			// keeps the document open.
			switch (option) {
			case 2:
				doSave = true;
				close = true;
				break;
			case 3:
				close = true;
				break;
			default:
				break;
			}
			
			if (doSave) {
				WmiCommand saveCmd = WmiCommand.getCommandInstance("File.Save");
				
				// When the registered save command is not a VmFileSave, nothing is saved and the
				// dirty check below cancels the close.
				if (saveCmd instanceof VmFileSave) {
					((VmFileSave) saveCmd).doSave(model);
				}
				// Verify save status. If the document is still marked dirty, then the save was canceled,
				// so we cancel our close.
				
				if(model.documentHasChangedSinceSave()) {
					close = false;
				}
			}
		}
		
		// The model tree is told before the panel closes the view. When the panel's closeDocument
		// returns null, the plot inspector is refreshed with null.
		if (close) {
			VmModelTreePalette modelTree = getModelTree();
			if(modelTree != null)
				modelTree.documentClosed(view);
			view = getDocumentPanel().closeDocument(view, false);
			if (view == null && _dockPanel != null) {
				_dockPanel.updatePlotInspector(view);
			}
		}

		return close;
	}

	/**
	 * Every call with a non-null view registers a new preview-button listener and the probes,
	 * parameter-set and model-settings palettes on that view's model. This needs _dockPanel to be
	 * set. A null view only refreshes the plot inspector.
	 */
	public static void setActiveDocument(VmDocumentView view) {
		if (_documentPanel != null) {
			_documentPanel.setActiveDocument(view);
			_documentPanel.revalidate();
			_documentPanel.repaint();
		}

		if (view != null) {
			view.grabFocus();
			VmDocumentModel model = (VmDocumentModel) view.getModel();
			model.addModelListener(new VmPreviewButtonListener());
			model.addModelListener((VmProbesPalette)_dockPanel.getProjectPaletteStackPanel().getPaletteOfType(VmProbesPalette.class));
			model.addModelListener((VmParameterSetsPalette)_dockPanel.getProjectPaletteStackPanel().getPaletteOfType(VmParameterSetsPalette.class));
			model.addModelListener((VmModelSettingsPalette)_dockPanel.getProjectPaletteStackPanel().getPaletteOfType(VmModelSettingsPalette.class));
		} else if (_dockPanel != null) {
			_dockPanel.updatePlotInspector(view);
		}
	}

	/**
	 * Returns null when the document panel has not been created yet.
	 */
	public static WmiMathDocumentView resetActiveDocument() {
		WmiMathDocumentView view = null;
		if (_documentPanel != null) {
			view = _documentPanel.resetActiveDocument();
		}
		return view;
	}

	/**
	 * Returns null before construction. Otherwise it returns the view currently shown by the
	 * document panel.
	 */
	public static VmDocumentView getActiveDocument() {
		VmDocumentView view = null;
		if (_documentPanel != null) {
			view = _documentPanel.getDocumentView();
		}
		return view;
	}
	
	/**
	 * Needs the document panel to exist.
	 */
	public static void updateActiveDocumentTitle() {
		_documentPanel.updateActiveDocumentTitle();
	}

	public static VmCompositeContextToolBar getContextToolbar() {
		return _documentPanel.getContextToolbar();
	}

	/**
	 * Returns null when no frame of this type exists.
	 */
	public static MsgCanvasPanel getCanvasPanel() {
		VisualModelerFrameWindow wndInstance = getInstance();
		return wndInstance != null ? wndInstance._canvasPanel : null;
	}

	/**
	 * Does nothing when the stored-results palette is absent from the project stack.
	 */
	public void addResults(List<VmResultModel> results) {
        VmStoredResultsPalette storedResults = (VmStoredResultsPalette)_dockPanel.getProjectPaletteStackPanel().getPaletteOfType(VmStoredResultsPalette.class);
        if (storedResults != null) {
            storedResults.setResults(results);
        }
	}

	/**
	 * The instance is published first so that getInstance and the static helpers see this frame
	 * during the rest of construction. The resources must be loaded before the title is set.
	 */
	private VisualModelerFrameWindow() {
		_wndInstance = this;
		
		if (_resources == null) {
			_resources = WmiResourcePackage
					.getResourcePackage(VisualModelerFrameWindow.RESOURCES);
		}
		setTitle(getWindowTitle());

		setIconImage(WmiComponentUtil
				.getImage(VisualModelerFrameWindow.APPLICATION_IMAGE_PATH));

		_consoleSplitter = new VmSplitPane(JSplitPane.VERTICAL_SPLIT, false);
		
		// A stored height below 1, including the missing-value default of -1, falls back to 80% of
		// the splitter's divider range. For example, min 0 and max 500 give 400.
		int splitterLocation = VmProperties.getIntProperty("mainwindow", "frameconsoleheight", -1);
		if (splitterLocation < 1) {
			int min = _consoleSplitter.getMinimumDividerLocation();
			int range = _consoleSplitter.getMaximumDividerLocation() - min;
			splitterLocation = min + (int)(DEFAULT_MODEL_TRAY_SIZE_RATIO * range);
		}
		_currConsoleHeight = splitterLocation;
        
		// One model tray is shared by the document panel, the console splitter and the status
		// panel.
		VmModelTray modelTray = new VmModelTray();
		
		_documentPanel = new VmDocumentPanel(modelTray, _paletteManager);
		_dockPanel = new VmDockPanel(_paletteManager);
		_dockPanel.setOneTouchExpandable(false);
		
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        
        _displayModeSplitter = new VmSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        _displayModeSplitter.addDividerListener(new VmSplitPane.DividerListener() {
			@Override
			public void dragStarted() {
			}

			// Outside DisplayBoth the divider is forced by setDisplayMode, so only drags made in
			// DisplayBoth are remembered.
			@Override
			public void dragComplete() {
				// It only makes sense to store 2D/3D split position when both views are
				// visible.
				if (splitMode == DisplayMode.DisplayBoth) {
					_viewDividerLocation = _displayModeSplitter.getDividerLocation();
					store2D3DSplitterPosition();
				}
			}   	
        });

        // Static registration: diagnostics from any document model are routed to this frame.
        VmDocumentModel.setDiagnosticsListener(this);
        VmDocumentView view = _documentPanel.getDocumentView();
        WmiMathDocumentView.setActiveDocumentView(view);

        _canvasPanel = new MsgCanvasPanel();
        _canvasPanel.setMinimumSize(MIN_3D_SIZE);

        // In a vertical split the right component is the bottom one, so the canvas sits under the
        // document panel. A resize weight of 0.5 shares extra space equally until setDisplayMode
        // changes it.
        _displayModeSplitter.setRightComponent(_canvasPanel);
        _displayModeSplitter.setContinuousLayout(true);

        _displayModeSplitter.setLeftComponent(_documentPanel);
        _displayModeSplitter.setOneTouchExpandable(false);
        _displayModeSplitter.setEnabled(true);
        _displayModeSplitter.setResizeWeight(.5);
        
        _consoleSplitter.setLeftComponent(_displayModeSplitter);
        _consoleSplitter.setRightComponent(modelTray);
        _consoleSplitter.setOneTouchExpandable(false);
        _consoleSplitter.setResizeWeight(.5);
        _consoleSplitter.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Keeps the console height fixed when the splitter resizes, by recomputing the divider
        // from the new maximum. For example, with a height of 150 and the maximum going from 600
        // to 700, the divider moves from 450 to 550.
        _consoleSplitter.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (_modelTrayVisible) {
					setConsoleSplitterLocation(VisualModelerFrameWindow.getConsolePosition());
				}
			}
        });
        
        centerPanel.add(_consoleSplitter);
        
        // This will keep track of the status, progress bar and various views controls (3D, Plots, etc)
        _controlAndStatusPanel = new VmMainViewDisplayControl(modelTray);
        _controlAndStatusPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        centerPanel.add(_controlAndStatusPanel);
        
		_dockPanel.setCentral(centerPanel);
		
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(_dockPanel, BorderLayout.CENTER);

		// The default close operation is DO_NOTHING_ON_CLOSE, so closing the window only calls
		// application shutdown and leaves the rest to it.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				VisualModeler.shutdown();
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				activateDocView(e);
			}

            @Override
            public void windowActivated(WindowEvent e) {
            	activateDocView(e);
            }
			
			// Acts only for events from this frame when a document view exists. It makes that view
			// the global active view and gives it focus.
			private void activateDocView(WindowEvent e) {
				VmDocumentView view;
				if (e.getSource() == VisualModelerFrameWindow.this && _documentPanel != null && (view = _documentPanel.getDocumentView()) != null) {
					WmiMathDocumentView.setActiveDocumentView(view);
					view.grabFocus();
				}
			}
		});


		VmDocumentView docView = view;
		VmDocumentModel newModel = VmFileNewModel.createNewModel();
		newModel.setReplaceable(true);

		WmiMathDocumentView mathView = getActiveDocument();
		if ((mathView instanceof VmDocumentView)) {
			docView = (VmDocumentView) mathView;
		}

		setJMenuBar(new VmMenuBar());
		_toolbar = new VmToolBar(docView);
		content.add(_toolbar, BorderLayout.NORTH);

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// With no stored geometry the frame is centred at 90% of the screen, for example 1728x972
		// at (96,54) on 1920x1080. Stored values are first capped to the screen size. The frame is
		// then shifted left or up so its right and bottom edges fall within the bounds' width and
		// height.
		Rectangle bounds = getGraphicsConfiguration().getBounds();
		int frameWidth = (int) (bounds.getWidth() * (double) VisualModelerFrameWindow.DEFAULT_SCALE);
		int frameHeight = (int) (bounds.getHeight() * (double) VisualModelerFrameWindow.DEFAULT_SCALE);
		int width = VmProperties.getIntProperty("geometry", "width", frameWidth);
		int height = VmProperties.getIntProperty("geometry", "height", frameHeight);
		int x = VmProperties.getIntProperty("geometry", "x",
				(bounds.width - width) / 2);
		int y = VmProperties.getIntProperty("geometry", "y",
				(bounds.height - height) / 2);

		if (width > bounds.width) {
			width = bounds.width;
		}
		if (height > bounds.height) {
			height = bounds.height;
		}
		if (x + width > bounds.width) {
			x = bounds.width - width;
		}
		if (y + height > bounds.height) {
			y = bounds.height - height;
		}
		setBounds(x, y, width, height);

		// Starts maximized unless a normal-state size was stored with maximized set to false.
		if (VmProperties.getBooleanProperty("geometry", "maximized", true)) {
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}

		
		// Records the console height after each drag of the console divider.
		_consoleSplitter.addDividerListener(new VmSplitPane.DividerListener() {
			@Override
			public void dragStarted() {
			}

			@Override
			public void dragComplete() {
				// Store the current height of the notifications panel
				rememberConsolePosition();
			}
			
		});

        // From here on, resizes and hide/show calls track the console height.
        _modelTrayVisible = true;

        
        // Runs once, on whichever of opened or activated arrives first, and then removes itself.
        // The nested invokeLater puts the layout two event-queue passes later, after the frame has
        // real bounds.
        final WindowListener initListener = new WindowAdapter() {
        	
        	private void setSplitterSizes() {
        		SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
		        		// When we first open this window, the bounds aren't always properly taken into account, so we
		        		// have to layout and update afterward in order for the divider to properly position itself
		        		SwingUtilities.invokeLater(new Runnable() {
					    	    	
					    	@Override
							public void run() {
					    		_consoleSplitter.validate();
					    		_displayModeSplitter.validate();
					    		setConsoleSplitterLocation(getConsolePosition());
					    		// Applies the startup mode only once real sizes are known. This
					    		// also writes the mode back to the properties.
					    		setDisplayMode(splitMode);
							}
					    	    	
					    });
					}
        		});
        	}
	        	
	    	@Override
			public void windowActivated(WindowEvent e) {
				setSplitterSizes();

		    	// We only want this listener to get called the first time this window is activated
				VisualModelerFrameWindow.this.removeWindowListener(this);
			}
	        
	    	@Override
	    	public void windowOpened(WindowEvent e) {
	    		setSplitterSizes();

		    	// We only want this listener to get called the first time this window is activated
	    		VisualModelerFrameWindow.this.removeWindowListener(this);
	    	}

	    };
	    
	    // We can't do this until after the new model document has been added to this frame (VmDocumentPanel) 
	    // and the window has been activated, so this must always follow these ops
	    addWindowListener(initListener);
	    
		// In the normal state the bounds are saved and maximized is cleared. When maximized, only
		// the flag is saved, so the last normal bounds are kept for the next start. Any other
		// state, such as iconified, matches neither exact comparison and saves nothing.
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				updatePreferences(e);
			}

			public void componentResized(ComponentEvent e) {
				updatePreferences(e);
			}

			private void updatePreferences(ComponentEvent e) {
				if (_wndInstance != null) {
					int state = _wndInstance.getExtendedState();
					if (state == JFrame.NORMAL) {
						VmProperties.setBooleanProperty("geometry", "maximized", false);
						Rectangle bounds = _wndInstance.getBounds();
						VmProperties.setIntProperty("geometry", "x", bounds.x);
						VmProperties.setIntProperty("geometry", "y", bounds.y);
						VmProperties.setIntProperty("geometry", "width", bounds.width);
						VmProperties.setIntProperty("geometry", "height", bounds.height);
					} else if (state == JFrame.MAXIMIZED_BOTH) {
						VmProperties.setBooleanProperty("geometry", "maximized", true);
					}
				}
			}
		});

	    // Add listeners to handle dynamic event processing
	    addWindowFocusListener(this);
		
	    // Load the MapleSim package in the kernel
	    SwingUtilities.invokeLater(new Runnable() {
	    	// send the maplesim commands to the kernel connected to VisualModeler
	    	@Override
	    	public void run() {
                // Sends the MapleSim package load to the kernel on the event thread, after
                // construction has finished.
                VmMathEngine.sendCommand("with(MapleSim):");
	    	}
	    });

		
	    SwingUtilities.invokeLater(new Runnable() {
	    	@Override
	    	public void run() {
	            // Deferred so the frame becomes visible after the constructor returns, behind the
	            // tasks already queued.
	            VisualModelerFrameWindow.this.setVisible(true);	    		
	    	}
	    });
	}

	/**
	 * Called both after drags and from updateParameters. The mode check keeps a forced divider
	 * position from overwriting the remembered one.
	 */
	private static void store2D3DSplitterPosition() {
		// It only makes sense to store 2D/3D split position when both views are
		// visible.
		if (splitMode == DisplayMode.DisplayBoth) {
			VmProperties.setIntProperty("mainwindow", "frame2D3Dviewbar", _displayModeSplitter.getDividerLocation());
		}
	}

	/**
	 * Flushes splitter state into the properties. While the tray is hidden, the last remembered
	 * console height is written instead of a new one.
	 */
	public static void updateParameters() {
		store2D3DSplitterPosition();
		
		if (_modelTrayVisible) {
			rememberConsolePosition();
		}
		VmProperties.setIntProperty("mainwindow", "frameconsoleheight", _currConsoleHeight);
	}

	public static VmToolBar getApplicationToolBar() {
		return _toolbar;
	}

	/**
	 * Needs the document panel and status panel to exist.
	 */
	public static void beginTask() {
		if (_taskInProgress) {
			return;
		}
		_taskInProgress = true;

		getConsolePanel().beginTask();
		_controlAndStatusPanel.beginTask();
	}

	/**
	 * The simulate command is notified even when no task was running, because a posted simulation
	 * also ends here. When a task was running, the console and status panel are ended. The global
	 * active view is then switched to this frame's document while the preview button and progress
	 * bar are updated, and restored afterwards. The cast assumes File.Simulate is a
	 * VmSimulateCommand.
	 */
	public static void endTask(boolean normalCompletion) {
        final WmiCommand simulateCommand = WmiCommand.getCommandInstance("File.Simulate");
		if (!_taskInProgress) {
		    if (simulateCommand != null) {
		        // Let the simulate command know that simulation has finished. This could have been
		        // a posted simulation so we can expect this notification even if we never
		        // had a simulation task running above.
		        ((VmSimulateCommand) simulateCommand).notifySimulationComplete();
		    }
            return;
        }

        _taskInProgress = false;
		getConsolePanel().endTask(normalCompletion);
		_controlAndStatusPanel.endTask();
		WmiMathDocumentView origView = WmiMathDocumentView.getActiveDocumentView(); 
		// A reference comparison: the switch happens only when another view, such as an inspector
		// document, is currently active.
		boolean changeActive = origView != VisualModelerFrameWindow.getActiveDocument();
		if (changeActive) {
			WmiMathDocumentView.setActiveDocumentView(VisualModelerFrameWindow.getActiveDocument());
		}
		
		if (simulateCommand != null) {
			// Let the simulate command know that simulation has finished. This could have been 
			// a posted simulation so we can expect this notification even if we never 
			// had a simulation task running above and will invoke notifySimulationComplete 
			// twice in some cases.
		    ((VmSimulateCommand)simulateCommand).notifySimulationComplete();
		}
		
		updatePreviewButton();
		stopProgressBar();
		
		if (changeActive) {
			WmiMathDocumentView.setActiveDocumentView(origView);
		}
	}

	/**
	 * Passed straight to the status panel, which must already exist.
	 */
	public static void setSimulationProgress(int percentComplete) {
		_controlAndStatusPanel.setProgress(percentComplete);
	}
	
	public static void stopProgressBar() {
		if(_controlAndStatusPanel != null) {
			_controlAndStatusPanel.stopProgressBar();
		}
	}
	
	/**
	 * The height is remembered before the tray is hidden, because rememberConsolePosition does
	 * nothing once the tray flag is false.
	 */
	public static void hideModelTray() {
	    if (_modelTrayVisible) {
	    	rememberConsolePosition();
            
            _consoleSplitter.getRightComponent().setVisible(false);
            _modelTrayVisible = false;
        }
	}
	
	/**
	 * Restores the divider from the remembered height, clamped to the splitter's current range.
	 */
	public static void showModelTray() {
        if (!_modelTrayVisible) {
            _consoleSplitter.getRightComponent().setVisible(true);
            setConsoleSplitterLocation(getConsolePosition());
            _modelTrayVisible = true;
        }
	}
	
	/**
	 * @return The current 2D/3D mode.
	 */
	public static DisplayMode getDisplayMode() {
		return splitMode;
	}
	
    /**
     * Set or change the current 2D/3D mode.
     * 
     * @param mode The set mode
     */
    public static void setDisplayMode(DisplayMode mode) {
    	// The static mode is updated first, even before construction. Before construction only the
    	// mode, the selectors if they exist, and the stored property change. In Display2D the
    	// divider is left where it is and only the canvas is hidden.
    	splitMode = mode;
    	
        MsgCanvasPanel canvasPanel = getCanvasPanel();  
        if (_displayModeSplitter != null) {

        	switch (mode) {
        	case Display2D:
        		if (canvasPanel != null) {
        			canvasPanel.setVisible(false);
        		}
        		break;
        	case Display3D:
        		if (canvasPanel != null) {
        			canvasPanel.setVisible(true);
        		}
        		_displayModeSplitter.setDividerLocation(_documentPanel.getMinimumPanelHeight());
        		break;
        	case DisplayBoth:
        		if (canvasPanel != null) {
        			canvasPanel.setVisible(true);
        		}
        		_displayModeSplitter.setDividerLocation(_viewDividerLocation);
        		break;
        	default:
        		// unknown mode!
        	}
        	
        	// Dragging is allowed only in DisplayBoth. A weight of 0 in the single modes gives all
        	// extra space to the bottom component.
        	final boolean dragEnabled = mode == DisplayMode.DisplayBoth;
        	_displayModeSplitter.setDragEnabled(dragEnabled);
        	_displayModeSplitter.setResizeWeight(dragEnabled ? 0.5 : 0.0);
        }
        
        // Update the 2D/3D selector components to display an accurate selection
        if (_controlAndStatusPanel != null) {
        	_controlAndStatusPanel.updateDisplayModeSelectors(VisualModelerFrameWindow.splitMode);
        }

		// The active document is fully invalidated, relaid out and repainted after the mode
		// change. A read-access failure is only logged.
		VmDocumentView docView = getActiveDocument();
        if (docView != null) {
        	try {
				docView.invalidateAll(docView);
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}
            docView.layoutView();
            docView.paintDirty();
        }

        // Stored under the enum name, which computeStartupMode reads back with valueOf.
        VmProperties.setProperty("mainwindow", "frame2D3Dview", mode.toString());
    }

    /**
     * Clamps the requested location into the splitter's range. For example, with min 20 and max
     * 600, a request of 700 gives 600 and -5 gives 20.
     */
    private static void setConsoleSplitterLocation(int position) {
    	int max = _consoleSplitter.getMaximumDividerLocation();
    	int min = _consoleSplitter.getMinimumDividerLocation();
    	position = Math.max(Math.min(position, max), min);

    	_consoleSplitter.setDividerLocation(position);
	}
    
    public static void clearConsole() {
    	getConsolePanel().resetWindowContents();
    }
    
    public static void showHelp() {
    	if (_controlAndStatusPanel != null) {
    		_controlAndStatusPanel.showHelp();
    	}    	
    }

    public static void showConsole() {
    	if (_controlAndStatusPanel != null) {
    		_controlAndStatusPanel.showConsole();
    	}    	
    }
    
    public static void showDiagnostics() {
    	if (_controlAndStatusPanel != null) {
    		_controlAndStatusPanel.showDiagnostics();
    	}
    }

    /**
     * Needs the status panel to exist.
     */
    public int getInfoLevel() {
    	return _controlAndStatusPanel.getInfoLevel();
    }
	
	/**
	 * Reaches the console through the document panel's model tray, so it needs the frame to be
	 * built.
	 */
	public static VmConsolePanel getConsolePanel() {
		return getDocumentPanel().getModelTray().getConsolePanel();
	}
	
	public static VmMainViewDisplayControl getControlAndStatusPanel() {
		return _controlAndStatusPanel;
	}
    
    /**
     * A message whose first child is the name MapleSimDiag goes to the engine diagnostics handler.
     * All other messages, including an empty DAG, go to the console when it exists.
     */
    public void evaluationInfoUpdate(Dag infoMsgDag) {
        final VmConsolePanel pvc = getConsolePanel();
        boolean msgHandled = false;
        if (infoMsgDag.getLength() > 0 && DagUtil.isNameNamed(infoMsgDag.getChild(0), "MapleSimDiag")) {
        	VmEngineDiagnosticsMessage.processUserInfo(infoMsgDag);
        	msgHandled = true;
        }
        if (pvc != null && !msgHandled) {
            pvc.addInfoMessage(infoMsgDag);
        }
    }

	/**
	 * The 3D preview is enabled only when the active model's first child is a VmSubmodel with a
	 * parameter named "multibody". If the read lock cannot be obtained, or the lookup fails, the
	 * flag stays false and the preview is disabled. The cast assumes the proxy's command is a
	 * Vm3DPreviewCommand.
	 */
	public static void updatePreviewButton() {
		boolean multibody = false;
		WmiMathDocumentView docView = getActiveDocument();
		if (docView instanceof VmDocumentView) {
			VmDocumentView view = (VmDocumentView)docView;
			VmDocumentModel model = (VmDocumentModel)view.getModel();
			if (WmiModelLock.readLock(model, false)) {
				try {
					WmiModel submodel = model.getChild(0);
					if (submodel instanceof VmSubmodel) {
						Iterator<?> iter = ((VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead()).getParameters().iterator();
						while (iter.hasNext()) {
							VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
							if ("multibody".equals(param.getName())) {
								multibody = true;
								break;
							}
						}
					}
					
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} finally {
					WmiModelLock.readUnlock(model);
				}
			}
		}
	    WmiCommandProxy cmdProxy = WmiCommand.getCommandProxy("File.3DPreview");
	    if (cmdProxy != null) {
	    	cmdProxy.setEnabled(multibody);
	    	((Vm3DPreviewCommand)cmdProxy.getInstance()).enablePreviewCommand(multibody);
	    }
	}

	@Override
	public String getWindowTitle() {
		return _resources.getStringForKey(VisualModelerFrameWindow.VISUAL_MODELER_TITLE);
	}

	@Override
	public VmModelTray getModelTray() {
		return _documentPanel.getModelTray();
	}

	public KernelProxy getKernelProxy() {
		return kernelProxy;
	}
	
	/**
	 * Attached by setActiveDocument. It recomputes the preview state on every update of a model it
	 * listens to, as long as this frame type exists.
	 */
	private static class VmPreviewButtonListener extends WmiModelAdapter {
		@Override
		public void updateNotify(WmiModel model) throws WmiNoReadAccessException {
			if (VisualModelerFrameWindow._wndInstance instanceof VisualModelerFrameWindow) {
				updatePreviewButton();
			}
		}
	}
	
    /**
     * Both resets run only while an inspector edit field is active.
     */
    public static void resetActiveEditField() {
        // reset the active inspector edit field, if there is one
        if (VmInspectorEditFieldView.getActive() != null) {
            VmInspectorEditFieldView.resetActiveDocument();
            resetActiveDocument();
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        resetActiveEditField();
    }

    /**
     * Gives the plot windows now shown in the plot inspector to the kernel listener, so that the
     * next plot lands in them. It returns how many of those windows hold at least one non-empty
     * plot. For example, three windows where one has only null or empty plots give 2. The
     * instanceof test is also false for a null listener.
     */
    public int prep2DPlotWindows() {
	    
    	int plotCount = 0;
    	List<WindowConfig> plotWindows = null;
    	
        // Hand the windows displayed in the plot inspector to the kernel adapter so that
        // the next plot is placed in the appropriate inspector window
        
        if (_dockPanel.getPlotInspector() != null) {
        	plotWindows = _dockPanel.getPlotInspector().getDisplayedWindows();

        	if (plotWindows != null) {
	            VmKernelAdapter defaultKernelListener = VmMathEngine.getDefaultKernelListener(); 
	            if (defaultKernelListener instanceof VmKernelAdapter) {
	                defaultKernelListener.setWindowConfigForNextPlot(plotWindows);
	            }
        	}
        }
        
        if (plotWindows != null) {
        	for (WindowConfig window : plotWindows) {
        		boolean hasPlot = false;
        		for (int i = 0; i < window.getRowCount(); i++) {
        			for (PlotConfig plot : window.getRow(i)) {
        				if (plot != null && !plot.isEmpty()) {
        					hasPlot = true;
        				}
        			}
        		}
        		if (hasPlot) {
        			plotCount++;
        		}
        	}
        }
        
        return plotCount;
	}

    /**
     * Each message opens a new dialog of its own.
     */
    public void reportModelDiagnosticsMessage(String title, String message) {
        (new DiagnosticsDialog(title, message)).setVisible(true);
    }
    
    @Override
    public void windowGainedFocus(WindowEvent e) {
    	_hasWindowFocus = true;    	
    }
    
    /**
     * Clears any parameter inspector tooltip so it does not stay up while the frame is in the
     * background.
     */
    @Override
    public void windowLostFocus(WindowEvent e) {
    	_hasWindowFocus = false;
    	
    	VmDockPanel dock = getDockPanel();
    	if (dock != null) {
    		VmParameterInspector inspector = dock.getParameterInspector();
    		if (inspector != null) {
    			inspector.getInspectorDocument().updateTooltip(null);
    		}
    	}
	}
    
    public boolean hasWindowFocus() {
    	return _hasWindowFocus;
    }

	private static class DiagnosticsDialog extends WmiDialog { 
        private static final long serialVersionUID = -4178670858358374588L;
        private final static int MAX_ROW_COUNT = 8;
        private final static int MAX_DIALOG_WIDTH = 600;
        private final static int MIN_DIALOG_WIDTH = 300;
        private final static int MIN_DIALOG_HEIGHT = 200;
        
        private final static int WIDTH_PADDING = 40;
        private final static int HEIGHT_PADDING = 40;
        
        private String _message;
        
	    public DiagnosticsDialog(String title, String message) {
	        super(getInstance());
	        _message = message;
	        setTitle(title);
	        layoutDialog();
	    }
	
	    protected void addComponents() {
	        Container content = this.getContentPane();
	        
	        content.setLayout(new BorderLayout());
	        JPanel messagePanel = new JPanel();
	        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
	    	JScrollPane scroller = new JScrollPane(messagePanel);
	        content.add(scroller, BorderLayout.CENTER);
	        
	        WmiDialogButton okButton = this.createOKButton(); 
	    	
	    	JPanel panel = new JPanel();
	    	panel.setLayout(new FlowLayout());
	    	panel.add(okButton);
	    	content.add(panel, BorderLayout.SOUTH);
	    	
	    	// StringTokenizer returns no empty tokens, so blank lines in the message produce no
	    	// labels.
	    	StringTokenizer st = new StringTokenizer(_message, "\n");
	    	int len;
	    	int prefWidth = 0;
	    	int prefHeight = HEIGHT_PADDING;
	    	Dimension dim;
	    	int rows = 0;
	    	
	    	while (st.hasMoreTokens()) {
	    		JLabel label = new JLabel(st.nextToken());
	    		messagePanel.add(label);
	    		dim = label.getPreferredSize();
	    		len = dim.width;
	    		if (len > prefWidth) {
	    			prefWidth = len;
	    		}
	    		if (rows < MAX_ROW_COUNT) {
	    			prefHeight += dim.height;
	    		}
	    		rows++;
	    	}
	    	
	    	prefWidth  += WIDTH_PADDING;
	    	
	    	if (prefWidth > MAX_DIALOG_WIDTH) {
	    		prefWidth = MAX_DIALOG_WIDTH;
	    	} else if (prefWidth < MIN_DIALOG_WIDTH) {
	    		prefWidth = MIN_DIALOG_WIDTH;
	    	}
	    	
	    	if (prefHeight < MIN_DIALOG_HEIGHT) {
	    		prefHeight = MIN_DIALOG_HEIGHT;
	    	}
	    	
	    	dim = new Dimension(prefWidth, prefHeight);
	    	scroller.setMinimumSize(dim);
	    	scroller.setMaximumSize(dim);
	    	scroller.setPreferredSize(dim);
	    }
	}
	

	/**
	 * Measured up from the maximum divider location, so the console keeps its height when the
	 * window grows. For example, a maximum of 600 and a divider at 450 store 150.
	 */
	private static void rememberConsolePosition() {
		if (_modelTrayVisible) {
	    	_currConsoleHeight = _consoleSplitter.getMaximumDividerLocation() - _consoleSplitter.getDividerLocation();	
		}
	}

	/**
	 * The inverse of rememberConsolePosition: a maximum of 700 and a height of 150 give 550. The
	 * result can fall outside the range, so callers pass it through setConsoleSplitterLocation,
	 * which clamps it.
	 */
	private static int getConsolePosition() {
		return _consoleSplitter.getMaximumDividerLocation() - _currConsoleHeight;
	}
}
