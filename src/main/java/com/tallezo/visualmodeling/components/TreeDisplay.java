/*
 * Shows a tree of diagram components as buttons drawn inside a Swing panel, with rows running from
 * the root diagram down to the active or selected button. Model notifications mark diagrams dirty,
 * and updateTreeDisplay then rereads them under a read lock into _diagramContentMap. The nested
 * TreeLayout rebuilds the rows from that map, positions them and records connector lines for
 * paintChildren. A click selects the matching icon in the document view, and a second click within
 * the threshold activates the button, switching the document's active submodel and layer.
 * Activations are kept in a doubly linked history that next and back walk.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiLayoutManagerAdapter;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionChangeListener;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class TreeDisplay extends JPanel implements ActionListener,
		WmiModelListener, WmiSelectionChangeListener {
	private static final long serialVersionUID = -7440172053986558646L;
	// Milliseconds; a repeat setSelectedButton on the already selected button within this window
	// activates it instead of merely keeping it selected.
	private static final long DOUBLE_CLICK_THREESHOLD = 600;
	// Bundle that supplies the root button's label through the Root_Tree_Node key in
	// createRootButton.
	public static final String RESOURCES = "com.tallezo.visualmodeling."
			+ "components.resources.Components";
	protected static WmiResourcePackage _resources = WmiResourcePackage
			.getResourcePackage(RESOURCES);
	// Icon content per diagram, gathered from the diagram and from the diagrams of submodels it
	// extends; updateDiagram replaces a whole entry and TreeLayout.addRow reads an entry to build
	// one row.
	protected Map<VmDiagramModel, List<DiagramContent>> _diagramContentMap = new HashMap();
	// Buttons by key: the root is "Main" and each child is its parent key plus "::" plus its
	// display name. Buttons are created once and reused across layouts, so identity checks against
	// _active and _selected keep working.
	protected Map<String, TrayButton> _buttonMap = new HashMap();
	// Button whose diagram's children form the deepest row; making a button active clears
	// _selected.
	protected TrayButton _active = null;
	protected TrayButton _selected = null;
	protected VmDocumentView _document = null;
	// Diagrams reported by updateNotify and waiting to be reread; updateTreeDisplay drains the
	// set.
	protected Set<WmiModel> _dirtyModels = new HashSet();
	// Diagram canvas of the document's first child submodel, set by updateCompleteNotify; addRow
	// compares against it by identity to decide whether to emit the one-button root row.
	protected VmDiagramModel _rootDiagram = null;
	protected TrayButton _rootButton = null;
	protected TreeLayout _layoutManager = new TreeLayout();
	private long _clickTime = 0;
	// Current history entry; null until the first activation or after resetHistory.
	private VmModelHistory _modelHistory = null;

	// Installs the tree layout and mouse handling, and listens to the document's selection so that
	// selecting an icon in the diagram highlights its button.
	public TreeDisplay(VmDocumentView document) {
		this._document = document;
		setLayout(this._layoutManager);
		addMouseListener(this._layoutManager);
		this._document.addSelectionChangeListener(this);
	}

	// The listener always wraps _layoutManager and is registered for both button and motion
	// events, so clicks and rollover both reach the hand-placed buttons.
	public void addMouseListener(LayoutManager layoutManager) {
		TreeDisplayMouseListener listener = new TreeDisplayMouseListener(
				this._layoutManager);

		addMouseListener(listener);
		addMouseMotionListener(listener);
	}

	public TrayButton getActiveButton() {
		return this._active;
	}

	public TrayButton getSelectedButton() {
		return this._selected;
	}

	public VmDocumentView getDocumentView() {
		return this._document;
	}

	public VmDocumentModel getDocumentModel() {
		return (VmDocumentModel) this._document.getModel();
	}

	public TrayButton getButton(String key) {
		return this._buttonMap.get(key);
	}

	// Only TrayButton sources count; promoting a repeat click to activation is left to
	// setSelectedButton.
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if ((source instanceof TrayButton)) {
			TrayButton trayButton = (TrayButton) source;

			setSelectedButton(trayButton);
		}
	}

	public void setActiveButton(TrayButton button) {
		setActiveButton(button, true);
	}

	// History is updated before _active changes because updateHistory reads the old button. button
	// must be non-null, since its diagram is read unconditionally. Passing false for updateTree
	// lets setSelectedButton defer the tree rebuild to its own refresh.
	public void setActiveButton(TrayButton button, boolean updateTree) {
		if (this._active != button) {
			updateHistory(this._active, button);

			this._active = button;
			this._selected = null;

			VmDiagramModel diagram = button.getDiagram();

			if (diagram != null) {
				WmiMathDocumentModel document = diagram.getDocument();
				if (WmiModelLock.writeLock(document, true)) {
					try {
						VmSubmodel subModel = (VmSubmodel) diagram.getParent();
						int modelIndex = document.indexOf(subModel);

						// When the diagram's parent submodel is not a direct child of the
						// document, the submodel with the same name is looked up instead, so a
						// button reached through an extended diagram still finds a submodel to
						// show.
						if ((modelIndex < 0) && (subModel != null)) {
							String name = subModel.getModelName();

							if ((document instanceof VmDocumentModel)) {
								VmDocumentModel vmDocument = (VmDocumentModel) document;
								subModel = vmDocument.getSubmodel(name);
								if (subModel != null) {
									modelIndex = document.indexOf(subModel);
								}
							}
						}

						// Skips the switch only when the submodel is already active on layer 0; an
						// active submodel on another layer is reset as well.
						if ((modelIndex != -1)
								&& ((subModel != this._document.getActiveModel()) || (this._document
										.getActiveLayer() != 0))) {
							this._document.setActiveModel(modelIndex);
							VmCanvasModel diagramCanvas = subModel
									.getDiagramCanvas();
							VmCanvasModel iconCanvas = subModel
									.getIconCanvas();
							int diagramNodeCount = diagramCanvas
									.getChildCount();
							int iconNodeCount = iconCanvas.getChildCount();
	
							// Layer choice, traced in order: a record gives 2; no diagram nodes
							// but some icon nodes gives 1; more than one diagram node gives 0;
							// otherwise any icon nodes give 1, else 0. Example: 1 diagram node and
							// 3 icon nodes gives 1, while 2 diagram nodes and 3 icon nodes gives
							// 0.
							if (subModel.isRecord()) {
								this._document
										.setActiveLayer(2);
							} else if ((diagramNodeCount == 0)
									&& (iconNodeCount > 0)) {
								this._document
										.setActiveLayer(1);
							} else if (diagramNodeCount > 1) {
								this._document
										.setActiveLayer(0);
							} else if (iconNodeCount > 0) {
								this._document
										.setActiveLayer(1);
							} else {
								this._document
										.setActiveLayer(0);
							}
							VisualModelerFrameWindow frame = VisualModelerFrameWindow
									.getInstance();
							// Promotes this document to the frame's active document only when the
							// view sits inside the singleton frame window.
							if ((frame != null)
									&& (SwingUtilities.isDescendingFrom(
											this._document, frame))) {
								VisualModelerFrameWindow.setActiveDocument(this._document);
							}
						}
					} catch (WmiNoReadAccessException e) {
						WmiErrorLog.log(e);
					} catch (WmiNoWriteAccessException e) {
						WmiErrorLog.log(e);
					} finally {
						WmiModelLock.writeUnlock(document);
					}
				}

				// The tree refresh sits inside the diagram check, so a button without a diagram
				// becomes active without switching the model or rebuilding the tree.
				if (updateTree) {
					updateTreeDisplay();
					revalidate();
					repaint();
				}
			}
		}
	}

	// A new button first makes its parent active without a refresh. A button with no parent, when
	// a root button exists, activates the root instead and returns, so the root never becomes
	// _selected. Selecting the same button again is handled by the timing branch below.
	public void setSelectedButton(TrayButton button) {
		if (this._selected != button) {
			String iconName = button.getName();
			TrayButton parentButton = button.getParentButton();
			boolean changeSelection = true;

			if (parentButton != null) {
				setActiveButton(parentButton, false);
			} else if (this._rootButton != null) {
				setActiveButton(this._rootButton, true);
				return;
			}
			this._selected = button;
			Point zeroPoint = new Point(0, 0);
			// The view nearest the origin is taken as the diagram; the icon selection and refresh
			// only happen when it is a VmDiagramView, although _selected is already set by this
			// point.
			WmiPositionedView child = this._document.getNearestChildView(zeroPoint);

			if ((child instanceof VmDiagramView)) {
				VmDiagramView diagramView = (VmDiagramView) child;
				WmiSelection selection = this._document.getSelection();
				int selectedChildCount;
				int iconCount;
				// Re-selecting is skipped when the document's selection is already exactly one
				// icon with this button's name, so a selection that came from the diagram through
				// notifySelectionChange is left as it is.
				if ((selection instanceof G2DSelection)) {
					G2DSelection g2dSelection = (G2DSelection) selection;
					selectedChildCount = g2dSelection.getViewCount();

					if (selectedChildCount != 1) {
						changeSelection = true;
					} else {
						WmiView selectedChild = g2dSelection
								.getFirstSelectedView();

						if ((selectedChild instanceof VmIconView)) {
							VmIconView iconView = (VmIconView) selectedChild;

							changeSelection = !iconView.getComponentName()
									.equals(iconName);
						} else {
							changeSelection = true;
						}
					}
				}

				if (changeSelection) {
					// The two counters are reused here: one holds the diagram view's child count
					// and the other is the loop index. The first icon view whose component name
					// matches becomes the sole selection through the selection tool.
					selectedChildCount = diagramView.getChildCount();

					for (iconCount = 0; iconCount < selectedChildCount; 
							iconCount++) {
						WmiView childView = diagramView.getChild(iconCount);

						if ((childView instanceof VmIconView)) {
							VmIconView iconView = (VmIconView) childView;
							String name = iconView.getComponentName();

							if (name.equals(iconName)) {
								WmiDrawingSelection drawingSelection = new WmiDrawingSelection(
										this._document);
								drawingSelection.add(iconView);
								this._document
										.getDrawingToolContext()
										.getSelectionTool()
										.setSelection(diagramView,
												drawingSelection);
								this._document.repaint();
								break;
							}
						}
					}
				}
				// Start of the double-click window for a later repeat on this same button.
				this._clickTime = System.currentTimeMillis();
				updateTreeDisplay();
				revalidate();
				repaint();
			}
		}

		else {
			// Example: a first click stored 1000 and a repeat at 1400 gives 400 < 600, so the
			// button is activated; a repeat at 1700 gives 700, so the window restarts at 1700.
			long t = System.currentTimeMillis();

			if (t - this._clickTime < DOUBLE_CLICK_THREESHOLD) {
				setActiveButton(button);
			} else {
				this._clickTime = t;
			}
		}
	}

	// Runs a full refresh from the root under a read lock, unless the calling thread already owns
	// the write lock; if the lock cannot be had, nothing is refreshed.
	public void resync() {
		if (this._document != null) {
			WmiMathDocumentModel document = (WmiMathDocumentModel) this._document
					.getModel();
			boolean haveLock = WmiModelLock.ownsWriteLock(document);

			if ((haveLock) || (WmiModelLock.readLock(document, true))) {
				try {
					updateCompleteNotify(document);
				} finally {
					if (!haveLock) {
						WmiModelLock.readUnlock(document);
					}
				}
			}
		}
	}

	protected void updateTreeDisplay() {
		WmiMathDocumentModel document = (WmiMathDocumentModel) this._document
				.getModel();
		boolean haveLock = WmiModelLock.ownsWriteLock(document);

		if ((haveLock) || (WmiModelLock.readLock(document, true))) {
			try {
				WmiModel[] dirtyModelsArray = new WmiModel[this._dirtyModels
						.size()];

				// The dirty set is copied under its own monitor so that the rereads below work on
				// a snapshot, with diagram entries only.
				synchronized (this._dirtyModels) {
					this._dirtyModels.toArray(dirtyModelsArray);
				}

				for (int i = 0; i < dirtyModelsArray.length; i++) {
					if ((dirtyModelsArray[i] instanceof VmDiagramModel)) {
						VmDiagramModel diagramModel = (VmDiagramModel) dirtyModelsArray[i];
						updateDiagram(diagramModel);
					}
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				if (!haveLock) {
					WmiModelLock.readUnlock(document);
				}
			}
		}

		this._dirtyModels.clear();

		// Clearing the cached size makes the next size query rebuild the rows. Because revalidate
		// is deferred, the layout is run here at once when it is still pending, then invalidated
		// again so that Swing's own pass recomputes the size.
		LayoutManager layoutManager = getLayout();
		if ((layoutManager instanceof TreeLayout)) {
			((TreeLayout) layoutManager).invalidateLayout();
		}

		revalidate();

		if (((layoutManager instanceof TreeLayout))
				&& (((TreeLayout) layoutManager).needsLayout())) {
			((TreeLayout) layoutManager).layoutContainer(this);
			((TreeLayout) layoutManager).invalidateLayout();
		}

		repaint();
	}

	// Every Swing invalidation also drops the cached tree size, so the rows are rebuilt on the
	// next preferred-size query.
	public void invalidate() {
		this._layoutManager.invalidateLayout();
		super.invalidate();
	}

	// Scrolls so that the active button and its child row are visible: the first row deeper than
	// the active button is joined with the active button's bounds. With no such row only the
	// active button is used, and with nothing active the whole panel bounds are used.
	public void revalidate() {
		super.revalidate();

		Rectangle scrollTarget = new Rectangle(getBounds());

		if (this._active != null) {
			boolean foundSelection = false;
			Iterator<List<TrayButton>> iterator = this._layoutManager._rows
					.iterator();

			while (iterator.hasNext()) {
				List<TrayButton> row = (List) iterator.next();

				if ((row.size() > 0)
						&& (row.get(0).getTreeDepth() > this._active
								.getTreeDepth())) {
					foundSelection = true;
					scrollTarget = this._layoutManager.getRowExents(row, null);
					Rectangle.union(scrollTarget, this._active.getBounds(), 
							scrollTarget);
					break;
				}
			}

			if (!foundSelection) {
				scrollTarget = this._active.getBounds();
			}
		}

		scrollRectToVisible(scrollTarget);
	}

	// Swaps in a freshly built content list for the diagram; the map write is synchronized on the
	// map.
	private boolean updateDiagram(VmDiagramModel diagramModel)
			throws WmiNoReadAccessException {
		boolean treeChanged = false;

		List<DiagramContent> diagramContent = new ArrayList();

		treeChanged = collectIcons(diagramModel, diagramContent);
		synchronized (this._diagramContentMap) {
			this._diagramContentMap.put(diagramModel, diagramContent);
		}
		return treeChanged;
	}

	// Hook for subclasses; notifySelectionChange uses it as the last segment of the key it looks
	// up.
	protected String getIconName(VmIconModel iconModel)
			throws WmiNoReadAccessException {
		return iconModel.getComponentName();
	}

	// True when the button refers to a different diagram instance, compared by identity.
	protected boolean buttonDiagramComparison(TrayButton button,
			VmDiagramModel diagram) {
		return button.getDiagram() != diagram;
	}

	// Appends one DiagramContent per direct icon child, in child order. It then recurses into the
	// diagram of each submodel named in the owning submodel's extends list, so inherited icons
	// follow the diagram's own icons. Names that resolve to no submodel are skipped.
	protected boolean collectIcons(VmDiagramModel diagramModel,
			List<DiagramContent> diagramContent) throws WmiNoReadAccessException {
		boolean treeChanged = false;
		VmDocumentModel document = (VmDocumentModel) diagramModel
				.getDocument();

		int childCount = diagramModel.getChildCount();

		for (int i = 0; i < childCount; i++) {
			WmiModel childModel = diagramModel.getChild(i);
			if (childModel.getTag() == VmModelTag.VM_ICON_TAG) {
				VmIconModel iconModel = (VmIconModel) childModel;

				diagramContent.add(new DiagramContent(iconModel));
			}
		}

		// Relies on every diagram's parent being a VmSubmodel; the cast fails otherwise.
		VmSubmodel submodel = (VmSubmodel) diagramModel.getParent();
		WmiAttributeSet atr = submodel.getAttributesForRead();

		if ((atr instanceof VmSubmodel.VmSubmodelAttributeSet)) {
			List extendedModels = ((VmSubmodel.VmSubmodelAttributeSet) atr).getExtends();

			if (extendedModels != null) {
				Iterator iterator = extendedModels.iterator();

				while (iterator.hasNext()) {
					String name = (String) iterator.next();
					VmSubmodel extendedSubmodel = document.getSubmodel(name);

					VmDiagramModel extendedDiagramModel = null;

					if (extendedSubmodel != null) {
						extendedDiagramModel = extendedSubmodel
								.getDiagramCanvas();
					}

					if (extendedDiagramModel != null) {
						treeChanged |= collectIcons(extendedDiagramModel,
								diagramContent);
					}
				}
			}
		}

		return treeChanged;
	}

	protected void paintChildren(Graphics g) {
		this._layoutManager.paintChildren(g);
	}

	// The next activation starts a fresh history rooted at the button it leaves.
	public void resetHistory() {
		this._modelHistory = null;
	}

	public boolean hasNext() {
		return (this._modelHistory != null) && (this._modelHistory._next != null);
	}

	public boolean hasBack() {
		return (this._modelHistory != null)
				&& (this._modelHistory._previous != null);
	}

	// Keys are button keys, and the root is stored as "" so activate() can map it back to
	// _rootButton. A first previous button with no parent also starts the history at "".
	protected boolean updateHistory(TrayButton previousButton,
			TrayButton button) {
		boolean updated = false;

		if (this._modelHistory == null) {
			String previous = "";
			if (previousButton != null) {
				previous = previousButton.getKey();
				if (previousButton.getParentButton() == null) {
					previous = "";
				}
			}
			this._modelHistory = new VmModelHistory(previous);
		}

		if (button != null) {
			String name = button == this._rootButton ? "" : button.getKey();
			VmModelHistory nextEntry = this._modelHistory.update(name);

			// update returns the same entry when the key equals the current one, so reactivating
			// the current node adds nothing. Otherwise a new entry is linked after the current one
			// and any forward entries are cut off.
			if (nextEntry != this._modelHistory) {
				this._modelHistory = nextEntry;
				updated = true;

				if (this._modelHistory != null) {
					this._active = button;
					this._modelHistory.updateNavigationButtons();
				}
			}
		}

		return updated;
	}

	// Returns false when there is no history or no forward entry.
	public boolean next() {
		boolean next = false;

		if (this._modelHistory != null) {
			next = this._modelHistory.next();
		}

		return next;
	}

	public boolean back() {
		boolean back = false;

		if (this._modelHistory != null) {
			back = this._modelHistory.back();
		}

		return back;
	}

	// Also true when nothing is active yet.
	public boolean isRootButtonActive() {
		return (this._active == null) || (this._active.getParentKey() == null);
	}

	// Activates the root with a tree refresh and reports true without checking the outcome.
	public boolean activateTop() {
		TrayButton activateButton = this._rootButton;

		setActiveButton(activateButton);

		return true;
	}

	// False when nothing is active or the active button has no parent.
	public boolean activateParent() {
		boolean activated = false;
		TrayButton parent = this._active != null ? this._active
				.getParentButton() : null;

		if (parent != null) {
			setActiveButton(parent);
			activated = true;
		}

		return activated;
	}

	// Only undo, update and update-complete notifications drive the tree; the other listener
	// callbacks do nothing.
	public void createEditNotify(WmiUndoableEdit edit) {
	}

	public void createNotify(WmiModel newModel) throws WmiNoReadAccessException {
	}

	public void destroyNotify(WmiModel destroyedModel) {
	}

	public void endEditNotify(WmiUndoableEdit edit) {
	}

	public void positionUpdateNotify(WmiModel changedModel, int changeCode,
			boolean isMove) throws WmiNoReadAccessException {
	}

	public void redoNotify(WmiUndoableEdit edit) {
	}

	public void releaseEditNotify(WmiUndoableEdit edit) {
	}

	public void removeNotify(WmiModel removedModel) {
	}

	// Rebuilds the tree from whatever diagrams are currently marked dirty.
	public void undoNotify(WmiUndoableEdit edit) {
		updateTreeDisplay();
	}

	public void updateBeginNotify(WmiModel changedModel) {
	}

	// Ignores changedModel and always rereads the root diagram, taken from the document's first
	// child when that child is a VmSubmodel. The tree is then rebuilt when that reread reports a
	// change or any diagram is marked dirty.
	public void updateCompleteNotify(WmiModel changedModel) {
		boolean treeChanged = false;

		VmDocumentModel document = (VmDocumentModel) this._document.getModel();
		boolean haveLock = WmiModelLock.ownsWriteLock(document);

		if ((haveLock) || (WmiModelLock.readLock(document, true))) {
			try {
				WmiModel submodelModel = document.getChild(0);

				if ((submodelModel instanceof VmSubmodel)) {
					VmSubmodel submodel = (VmSubmodel) submodelModel;
					this._rootDiagram = submodel.getDiagramCanvas();
					treeChanged = updateDiagram(this._rootDiagram);
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				if (!haveLock) {
					WmiModelLock.readUnlock(document);
				}
			}
		}

		if ((this._dirtyModels.size() > 0) || (treeChanged)) {
			// The rebuild touches Swing components, so it runs directly on the event thread or is
			// queued there otherwise.
			if (EventQueue.isDispatchThread()) {
				updateTreeDisplay();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						TreeDisplay.this.updateTreeDisplay();
					}
				});
			}
		}
	}

	// An icon change marks its parent diagram dirty, a diagram change marks itself, and other
	// models are ignored; the reread waits for updateCompleteNotify or an undo.
	public void updateNotify(WmiModel changedModel)
			throws WmiNoReadAccessException {
		if (changedModel.getTag() == VmModelTag.VM_ICON_TAG) {
			VmIconModel icon = (VmIconModel) changedModel;
			this._dirtyModels.add(icon.getParent());
		} else if (changedModel.getTag() == VmModelTag.VM_DIAGRAM_TAG) {
			this._dirtyModels.add(changedModel);
		}
	}

	// Maps a single selected icon to a button key of the form root key, optional diagram context,
	// then icon name. Example: root "Main", context "Sub" and icon "r1" give "Main::Sub::r1". Any
	// other selection, or the lack of a root button, clears _selected and repaints.
	public void notifySelectionChange(WmiSelection selection) {
		TrayButton selectedButton = null;
		boolean updated = false;

		if ((selection instanceof G2DSelection)) {
			G2DSelection g2dSelection = (G2DSelection) selection;

			if (g2dSelection.getViewCount() == 1) {
				G2DView selectedChild = g2dSelection.getFirstSelectedView();

				if ((selectedChild instanceof VmIconView) && (this._rootButton != null)) {
					updated = true;
					VmIconModel iconModel = (VmIconModel) selectedChild
							.getModel();

					// If the icon's read lock is refused, no key is built and the current
					// selection stays unchanged.
					boolean modelLock = WmiModelLock.readLock(iconModel, true);
					if (modelLock) {
						try {
							VmDocumentView parent = (VmDocumentView) selectedChild
									.getDocumentView();
							String context = parent.getDiagramContext();
							// Needs _rootButton, which is only made by the first layout; a
							// selection event before that is not mapped to a button.
							String topKey = this._rootButton.getKey();

							if ((context != null) && (context.length() > 0)) {
								topKey = topKey + "::" + context;
							}
							String name = getIconName(iconModel);
							topKey = topKey + "::" + name;
							selectedButton = getButton(topKey);
						} catch (WmiNoReadAccessException e) {
							WmiErrorLog.log(e);
						} finally {
							if (modelLock) {
								WmiModelLock.readUnlock(iconModel);
							}
						}
					}

					if ((selectedButton != null) && (selectedButton != this._selected)) {
						setSelectedButton(selectedButton);
					}
				}
			}
		}

		if ((!updated) && (this._selected != null)) {
			this._selected = null;

			repaint();
		}
	}

	public TrayButton getRootButton() {
		return this._rootButton;
	}

	// Hook for subclasses to supply their own button type; addRow stores the result in _buttonMap.
	protected TrayButton createButton(String key, DiagramContent current) {
		String name = current.getComponentName();
		VmDiagramModel diagram = current.getDiagram();

		TrayButton trayButton = new TrayButton(key, name, diagram, this);

		return trayButton;
	}

	// Builds the rows from the root down the path to the active or selected button. _size caches
	// the preferred size, and null means a rebuild is due. _monitor guards _rows and _treeLines
	// between layout, painting and mouse moves.
	public class TreeLayout extends WmiLayoutManagerAdapter {
		private Object _monitor = new Object();
		private List<List<TrayButton>> _rows;
		private ArrayList<Line2D> _treeLines = new ArrayList<Line2D>();
		private Dimension _size = null;

		public void invalidateLayout() {
			this._size = null;
		}

		public void layoutContainer(Container parent) {
			layout();
		}

		public boolean needsLayout() {
			return this._size == null;
		}

		/**
		 * layout removes all child components and never re-adds the buttons, so they are painted
		 * here directly from _rows, followed by the connector lines.
		 */
		private void paintChildren(Graphics g) {
			synchronized (this._monitor) {
				if (this._rows != null) {
					Iterator iterator = this._rows.iterator();

					while (iterator.hasNext()) {
						List<TrayButton> row = (List) iterator.next();

						Iterator rowIterator = row.iterator();
						while (rowIterator.hasNext()) {
							TrayButton button = (TrayButton) rowIterator.next();
							button.paint(g);
						}
					}
				}

				for (Line2D currentLine : this._treeLines) {
					((Graphics2D) g).draw(currentLine);
				}
			}
		}

		/**
		 * A null parent creates a fresh root button; the one-button root row is emitted only when
		 * the parent's diagram is the root diagram. Display names drop everything up to the last
		 * dot, so "a.b.Resistor" gives the key "Main::Resistor". A dot at index 0 is kept, and
		 * contents with a null name are skipped.
		 */
		private void addRow(TrayButton parent) {
			if (parent == null) {
				parent = createRootButton();
			} else {
				updateRootButton(parent);
			}
			String parentKey = parent.getKey();
			VmDiagramModel parentDiagram = parent.getDiagram();

			if (parentDiagram == TreeDisplay.this._rootDiagram) {
				List firstRow = new ArrayList();
				firstRow.add(parent);
				this._rows.add(firstRow);
			}

			List<TreeDisplay.DiagramContent> contentList = (List) TreeDisplay.this._diagramContentMap
					.get(parentDiagram);
			List row = new ArrayList();

			if (contentList != null) {
				Iterator<TreeDisplay.DiagramContent> iterator = contentList
						.iterator();

				while (iterator.hasNext()) {
					TreeDisplay.DiagramContent current = iterator
							.next();
					String name = current.getComponentName();
					VmDiagramModel currentDiagram = current.getDiagram();

					if (name != null) {
						String displayName = name;
						int dot = name.lastIndexOf(".");
						if (dot > 0) {
							displayName = name.substring(dot + 1);
						}
						String currentKey = parentKey + "::" + displayName;
						TrayButton button = TreeDisplay.this._buttonMap
								.get(currentKey);

						if (button == null) {
							button = TreeDisplay.this.createButton(currentKey,
									current);

							TreeDisplay.this._buttonMap
									.put(currentKey, button);
						}
						row.add(button);
					}
				}
			}

			this._rows.add(row);
		}

		/**
		 * Replaces the root button, and its map entry, each time a layout runs with nothing active
		 * or selected.
		 */
		protected TrayButton createRootButton() {
			String rootName = TreeDisplay._resources
					.getStringForKey("Root_Tree_Node");
			String rootKey = "Main";

			TreeDisplay.this._rootButton = new TrayButton(rootKey, rootName,
					TreeDisplay.this._rootDiagram, TreeDisplay.this);
			TreeDisplay.this._buttonMap.put(rootKey, TreeDisplay.this._rootButton);

			return TreeDisplay.this._rootButton;
		}

		/**
		 * Hook called for every non-null parent row; it does nothing here.
		 */
		protected void updateRootButton(TrayButton rootButton) {
		}

		/**
		 * Runs only when the cached size is null. The selected button, or else the active one, is
		 * pushed up to the root and popped root-first. Example: with Main::A active, popping Main
		 * gives rows [Main] and Main's children, and popping A gives A's children.
		 */
		private Dimension layout() {
			if (this._size == null) {
				synchronized (this._monitor) {
					this._rows.clear();

					TreeDisplay.this.removeAll();

					this._size = new Dimension();

					TrayButton node = null;
					this._size.height = 0; this._size.width = 0;

					Stack rowStack = new Stack();

					if ((TreeDisplay.this._active == null) && (TreeDisplay.this._selected == null)) {
						addRow(null);
					} else {
						node = TreeDisplay.this._selected != null ? TreeDisplay.this._selected
								: TreeDisplay.this._active;
						while (node != null) {
							rowStack.push(node);
							node = node.getParentButton();
						}
					}

					while (!rowStack.isEmpty()) {
						TrayButton currentNode = (TrayButton) rowStack.pop();
						addRow(currentNode);
					}

					// Rows start 16 pixels down with a 16 pixel gap, and each slot is as tall as
					// its tallest button. Example: heights 20 and 24 give row y values 16 and 52
					// and a total height of 76.
					int rowY = 16;
					this._treeLines.clear();
					int rowIdx = 0;

					Iterator iterator = this._rows.iterator();

					while (iterator.hasNext()) {
						List<TrayButton> row = (List) iterator.next();

						Dimension rowDim = getMaxDims(row, null);

						layoutRow(row, rowY, this._size);

						centerRowBelowParent(row, this._size);

						// The first row has no parent, so it gets no connector lines.
						if (rowIdx > 0) {
							addHangingLines(row, rowY);
						}

						this._size.height += rowDim.height + 16;
						rowY += rowDim.height + 16;
						rowIdx++;
					}
				}
			}

			return this._size;
		}

		/**
		 * Places buttons left to right from x = 4 with 4 pixel gaps, each centered vertically in
		 * the row's tallest height. Example: 50x20 and 30x24 at rowY 16 land at (4,18) and
		 * (58,16), and the width grows to 92.
		 */
		private void layoutRow(List<TrayButton> row, int rowY, Dimension size) {
			int buttonX = 4;
			int separationDistance = 4;

			Dimension maxDim = getMaxDims(row, null);
			
			Iterator iterator = row.iterator();

			while (iterator.hasNext()) {
				TrayButton rowButton = (TrayButton) iterator.next();

				Dimension prefSize = rowButton.getPreferredSize();

				int y = rowY;
				if (maxDim.height > prefSize.height) {
					y += (maxDim.height - prefSize.height) / 2;
				}

				rowButton.setBounds(buttonX, y, prefSize.width, prefSize.height);

				buttonX += separationDistance + prefSize.width;
				size.width = Math.max(size.width, buttonX);
			}
		}

		/**
		 * Only shifts a row right, never left, and leaves it alone when the parent's center is at
		 * or left of x = 4. Example: a parent at x = 100 with width 60 has center 130; a row
		 * extent of width 80 gives a shift of 130 - 40 - 7 = 83.
		 */
		private void centerRowBelowParent(List<TrayButton> row, Dimension size) {
			Rectangle rowDim = null;
			TrayButton firstChild = row.size() > 0 ? row.get(0)
					: null;
			TrayButton parent = null;
			if (firstChild != null) {
				parent = firstChild.getParentButton();
			}

			if (parent != null) {
				int parentCenterX = parent.getX() + parent.getWidth() / 2;

				if (parentCenterX > 4) {
					rowDim = getRowExents(row, rowDim);

					int translation = parentCenterX - rowDim.width / 2 - 7; // 7 = spacing + fudge factor

					if (translation > 0) {
						Iterator iterator = row.iterator();

						while (iterator.hasNext()) {
							TrayButton rowButton = (TrayButton) iterator.next();
							rowButton.setLocation(rowButton.getX() + translation, 
									rowButton.getY());
							
							size.width = Math.max(size.width,
									rowButton.getX() + rowButton.getWidth());
						}
					}
				}
			}
		}

		/**
		 * Gives each child a 5 pixel stub above its top. A bar at rowY - 5 spans from the leftmost
		 * to the rightmost of the end children's centers and the parent's center. A trunk drops
		 * from the parent at rowY - 16, which is the bottom of the previous row's slot because
		 * rows advance by their tallest height plus 16.
		 */
		private void addHangingLines(List<TrayButton> row, int rowY) {
			TrayButton parent = null;

			for (TrayButton child : row) {
				Rectangle bounds = child.getBounds();

				int centerX = bounds.x + bounds.width / 2;
				int topY = bounds.y;

				this._treeLines.add(new Line2D.Float(centerX, topY,
						centerX, topY - 5));
			}
			if (row.size() > 0) {
				TrayButton firstChild = row.get(0);
				TrayButton lastChild = row.get(row.size() - 1);

				if (firstChild != null) {
					String parentKey = firstChild.getParentKey();
					parent = TreeDisplay.this._buttonMap.get(parentKey);
				}

				if (parent != null) {
					float firstChildX = firstChild.getX()
							+ firstChild.getWidth() / 2;
					float lastChildX = lastChild.getX() + lastChild.getWidth()
							/ 2;
					float siblingTrunkY = rowY - 5;
					float parentX = parent.getX() + parent.getWidth() / 2;
					float parentTrunkY = rowY - 11 - 5;
					float lesserX = Math.min(firstChildX, parentX);
					float greaterX = Math.max(lastChildX, parentX);

					if (greaterX != lesserX) {
						this._treeLines.add(new Line2D.Float(lesserX, siblingTrunkY,
								greaterX, siblingTrunkY));
					}

					this._treeLines.add(new Line2D.Float(parentX, parentTrunkY,
							parentX, siblingTrunkY));
				}

			}

		}

		/**
		 * Union of the buttons' current bounds, reusing rowDim when one is given; an empty row
		 * leaves a zero rectangle or the passed one untouched.
		 */
		private Rectangle getRowExents(List<TrayButton> row, Rectangle rowDim) {
			if (rowDim == null) {
				rowDim = new Rectangle();
			}
			boolean firstChild = true;

			Iterator iterator = row.iterator();

			while (iterator.hasNext()) {
				TrayButton rowButton = (TrayButton) iterator.next();
				Rectangle childDim = rowButton.getBounds();

				if (firstChild) {
					firstChild = false;
					rowDim.x = childDim.x;
					rowDim.y = childDim.y;
					rowDim.width = childDim.width;
					rowDim.height = childDim.height;
				} else {
					Rectangle.union(rowDim, childDim, rowDim);
				}

			}

			return rowDim;
		}

		/**
		 * Width and height maxima are taken independently, so they may come from different
		 * buttons; an empty row gives 0x0.
		 */
		private Dimension getMaxDims(List<TrayButton> row, Dimension dim) {
			if (dim == null) {
				dim = new Dimension();
			}
			dim.height = 0; dim.width = 0;

			Iterator iterator = row.iterator();

			while (iterator.hasNext()) {
				TrayButton rowButton = (TrayButton) iterator.next();
				Dimension prefSize = rowButton.getPreferredSize();

				if (prefSize.width > dim.width) {
					dim.width = prefSize.width;
				}
				if (prefSize.height > dim.height) {
					dim.height = prefSize.height;
				}

			}

			return dim;
		}

		/**
		 * Swing's size query is what triggers a rebuild after invalidation, because layout both
		 * builds and positions the rows.
		 */
		public Dimension preferredLayoutSize(Container parent) {
			return layout();
		}

		public TreeLayout() {
			this._rows = new ArrayList();
		}
	}

	// Press and release go through TrayButton's static armButton and getArmedButton; motion
	// hit-tests the rows by hand and reports the hovered button, or null, through
	// TrayButton.setRollover.
	private class TreeDisplayMouseListener extends MouseInputAdapter {
		private TreeDisplay.TreeLayout _layout;

		private TreeDisplayMouseListener(
				TreeDisplay.TreeLayout layoutManager) {
			this._layout = layoutManager;
		}

		public void mousePressed(MouseEvent e) {
			TrayButton.armButton();
		}

		public void mouseReleased(MouseEvent e) {
			TrayButton button = TrayButton.getArmedButton();

			if (button != null) {
				button.doClick();
			}
		}

		public void mouseMoved(MouseEvent e) {
			Point p = e.getPoint();

			// Uses the layout's monitor so the rows cannot be rebuilt during the scan; the first
			// button containing the point ends both loops.
			synchronized (this._layout._monitor) {
				if (this._layout._rows != null) {
					boolean wasInside = false;

					Iterator<List<TrayButton>> iterator = this._layout._rows
							.iterator();

					while (iterator.hasNext()) {
						List<TrayButton> row = (List) iterator.next();

						Iterator<TrayButton> rowIterator = row.iterator();
						while (rowIterator.hasNext()) {
							TrayButton button = rowIterator.next();

							if (button.getBounds().contains(p)) {
								TrayButton.setRollover(TreeDisplay.this, button);
								wasInside = true;
								break;
							}
						}
						if (wasInside) {
							break;
						}
					}

					if (!wasInside) {
						TrayButton.setRollover(TreeDisplay.this, null);
					}
				}
			}
		}
	}

	// Copies an icon's component and model names, and holds the diagram of the submodel named by
	// the model name, or null when no such submodel exists.
	public static class DiagramContent {
		private String _componentName;

		private String _modelName;

		private VmDiagramModel _diagram;

		public DiagramContent(VmIconModel iconModel)
				throws WmiNoReadAccessException {
			this._componentName = iconModel.getComponentName();
			this._modelName = iconModel.getModelName();

			VmDocumentModel document = (VmDocumentModel) iconModel
					.getDocument();
			VmSubmodel submodel = document.getSubmodel(this._modelName);

			if (submodel != null) {
				this._diagram = submodel.getDiagramCanvas();
			}
		}

		public String getComponentName() {
			return this._componentName;
		}

		public String getModelName() {
			return this._modelName;
		}

		public VmDiagramModel getDiagram() {
			return this._diagram;
		}
	}

	// Node in a doubly linked list of button keys, with "" for the root; TreeDisplay._modelHistory
	// points at the current node.
	protected class VmModelHistory {
		private String _name;

		private VmModelHistory _next;

		private VmModelHistory _previous;

		protected VmModelHistory(String name) {
			this._name = name;
		}

		/**
		 * Unlinks the old forward node's back pointer, dropping that branch, then links both ways;
		 * next must be non-null.
		 */
		protected void setNext(VmModelHistory next) {
			if (this._next != null) {
				this._next._previous = null;
			}

			this._next = next;
			this._next._previous = this;
		}

		/**
		 * Clears the old previous node's forward link and sets only this side of the new link.
		 */
		protected void setPrevious(VmModelHistory previous) {
			if (this._previous != null) {
				this._previous._next = null;
			}

			this._previous = previous;
		}

		protected VmModelHistory update(String modelName) {
			VmModelHistory history = this;

			if (!modelName.equals(this._name)) {
				history = new VmModelHistory(modelName);
				setNext(history);
			}

			return history;
		}

		/**
		 * The current pointer moves before activating, so the setActiveButton and updateHistory
		 * calls that follow see the same key and add no entry.
		 */
		protected boolean next() {
			boolean success = false;

			if (this._next != null) {
				TreeDisplay.this._modelHistory = this._next;
				success = activate(this._next._name);
			}

			return success;
		}

		protected boolean back() {
			boolean success = false;

			if (this._previous != null) {
				TreeDisplay.this._modelHistory = this._previous;
				success = activate(this._previous._name);
			}

			return success;
		}

		/**
		 * False when the key maps to no button; the history pointer has already moved by then.
		 */
		protected boolean activate(String modelName) {
			boolean success = false;

			TrayButton button = modelName.equals("") ? TreeDisplay.this._rootButton
					: TreeDisplay.this.getButton(modelName);

			if (button != null) {
				success = true;
				TreeDisplay.this.setActiveButton(button);
				updateNavigationButtons();
			}

			return success;
		}

		/**
		 * Hook for subclasses to refresh back and forward controls; it does nothing here.
		 */
		protected void updateNavigationButtons() {
		}
	}
}
