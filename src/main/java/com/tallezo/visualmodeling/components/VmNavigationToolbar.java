/*
 * Shows a breadcrumb bar for the active document view: one button per segment of the active
 * dot-separated component path, starting with the main submodel, then a droplist of the components
 * that can be stepped into. Each view's path is kept in a weak map. setComponent stores the path,
 * rebuilds the buttons, recomputes the mutable-context state and calls resync, which finds the
 * submodel through the controller and rebuilds the children. Buttons and droplists go through
 * updatePath, which rolls back if the controller refuses. When the bar is too narrow, the layout
 * manager swaps the buttons for a path droplist. As a model listener, it resyncs after relevant
 * updates and after undo or redo.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.projectmanager.VmModelTreePalette;
import com.tallezo.visualmodeling.controller.VmNavigationController;
import com.tallezo.visualmodeling.controller.palettes.VmEditClass;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The toolbar provides functionality to navigate through the
 * components within the context of the active
 * document view.
 *
 */
public class VmNavigationToolbar extends JToolBar implements WmiModelListener {

    // Static class data
    private static final long serialVersionUID = 5033825270288702328L;

    /**
     * Pixel padding added twice to each label's width and once to its height; it is also the x
     * position where drawing starts.
     */
    private static final int BUTTON_BORDER = 4;
    /**
     * Horizontal gap between a base name and its subscript, used both for measuring and for
     * painting.
     */
    private static final int SUBSCRIPT_OFFSET = 3;
    /**
     * Extra height added below every label, whether or not it has a subscript.
     */
    private static final int SUBSCRIPT_HEIGHT_PADDING = 5;
    /**
     * Gap before the triangle separator that follows a path button.
     */
    private static final int TRIANGLE_OFFSET = 6;

    private static final String FONT_FAMILY = "Dialog";

    /**
     * Inspector point size rounded to whole unscaled points, so the subscript and triangle fonts
     * below are exactly two points smaller and larger than this size.
     */
    private static final int BASE_POINT_SIZE =
        getDeviceIndependentFontSize(VmParameterInspector.INSPECTOR_POINT_SIZE);

    private static final Font DISPLAY_FONT =
        new Font(FONT_FAMILY, Font.PLAIN, BASE_POINT_SIZE);

    private static final Font SUBSCRIPT_FONT =
        new Font(FONT_FAMILY, Font.PLAIN, BASE_POINT_SIZE - 2);

    private static final Font TRIANGLE_FONT =
        new Font(FONT_FAMILY, Font.PLAIN, BASE_POINT_SIZE + 2);

    // separator drawn after each path button
    private static final String TRIANGLE_CHAR = "\u25b6";

    /**
     * Each RGB channel of the button background is scaled by this on rollover, so a channel of 200
     * becomes 180.
     */
    private static final float ROLLOVER_BACKGROUND_FACTOR = 0.90f;

    private static final boolean SUPPRESS_LIBRARY_NAVIGATION = false;

    // rounds the size to whole unscaled points, then scales it back by the DPI factor
    public static int getDeviceIndependentFontSize(int size) {
        // With a scale factor of 1.5 and a size of 13: 13/1.5 = 8.67, plus 0.5 truncates to 9;
        // then 1.5*9 = 13.5, plus 0.5 truncates to 14. Both steps round to nearest by adding 0.5
        // before the int cast.
        int osIndependentSize = (int)((size/WmiFontResolver.DPI_SCALE_FACTOR)+0.5f);

        return (int)((WmiFontResolver.DPI_SCALE_FACTOR * osIndependentSize) + 0.5f);
    }

    /**
     * Null until setActiveDocumentView supplies a view; most public methods do nothing or return
     * null while it is null.
     */
    private VmDocumentView _docView;

    // the active component path for each document view
    private WeakHashMap<VmDocumentView, String> _activeComponentMap = new WeakHashMap<VmDocumentView, String>();
    /**
     * Assigned only by resync; updateNotify compares diagram parents against it to decide whether
     * a diagram change is relevant.
     */
    private VmSubmodel _activeSubmodel;

    /**
     * Replaced by a sorted ComponentSelector on each resync, or set to null when the active
     * submodel has no listable components; null also makes updateLayout drop the last button's
     * separator.
     */
    private JComboBox _nextComponent;
    /**
     * Rebuilt by every updateLayout and always added as the toolbar's first child; the layout
     * manager relies on that position.
     */
    private JComboBox _elidePath;
    /**
     * Breadcrumb buttons in path order; setComponent always puts the main submodel button first.
     */
    private List<NavigatorButton> _path;

    private VmNavigationController _controller;

    /**
     * Used to track any dirty models we find. When we receive an updateCompleteNotify()
     * we will resync() the diagram if any models were marked dirty.
     */
    protected Set<WmiModel> _dirtyModels = new HashSet<WmiModel>();

    // cached state of the active context:
    private boolean _isMutableContext = false;
    /**
     * Model name and instance component name of the last library or shared submodel on the active
     * path; both are null when the path passes none.
     */
    private String _activeClass = null;
    private String _activeClassInstance = null;

    /**
     * createController runs first, before _path and _nextComponent are assigned, so an override
     * must not use them.
     */
    public VmNavigationToolbar() {
        this.createController();

        this._docView = null;
        this._nextComponent = new JComboBox();
        this._path = new ArrayList<NavigatorButton>();
        this._activeSubmodel = null;

        this.setFloatable(false);

        // The custom layout hides path buttons and shows the elide selector when the bar is too
        // narrow.
        this.setLayout(new NavigationToolbarLayoutManager());
    }

    protected void createController() {
        this._controller = new VmNavigationController(_docView);
    }

    /**
     * Registers a document view to the navigation controller.
     *
     * @param docView the {@link VmDocumentView} instance that is
     * to be controlled.
     */
    public void setActiveDocumentView(VmDocumentView docView) {
        // The controller is told first; setComponent below then resolves paths through it against
        // this view.
        this._docView = docView;
        if (_controller != null) {
            _controller.setActiveDocumentView(docView);
        }

        if(docView != null) {
            // add the model listener so we can hear when things change:
            ((WmiMathDocumentModel)docView.getModel()).addModelListener(this);
        }

        // Restores the path this view had the last time it was active. A view never seen gives
        // null, which setComponent stores as the empty path. A null view makes setComponent return
        // at once.
        this.setComponent(_activeComponentMap.get(_docView));
    }

    /**
     *
     * @return The dot separated path of the active component in the
     * active document view (e.g. "c1.c11"), or null if there is no
     * active document view.
     */
    public String getActiveComponentPath() {
        return this._docView != null ? _activeComponentMap.get(_docView) : null;
    }

    /**
     *
     * @return The submodel found for the current component path at the
     * last resync.
     */
    public VmSubmodel getActiveSubmodel() {
        return this._activeSubmodel;
    }

    public VmDocumentView getActiveDocument() {
        return this._docView;
    }

    /**
     *
     * @return The VmIconModel that corresponds to the active context.
     * If the active path is empty (i.e., the user has not navigated),
     * then null is returned.
     */
    public VmIconModel getComponent() {
        // Splits the path at its last dot into a submodel path and a component name: "c1.c11" asks
        // the controller for submodel "c1" and looks up "c11" in its diagram, while "c1" alone is
        // looked up in the main submodel. The read lock is taken only when the caller does not
        // already hold the write lock, and it is released only in that case. A failed lock, a
        // missing submodel or a missing diagram gives null.
        VmIconModel result = null;
        if (this._docView != null) {
            String path = this.getActiveComponentPath();
            if (path != null && path.length() > 0) {
                VmDocumentModel docModel = (VmDocumentModel)this._docView.getModel();
                boolean lockOwned = WmiModelLock.ownsWriteLock(docModel);

                if (lockOwned || WmiModelLock.readLock(docModel, true)) {
                    try {
                        VmSubmodel activeModel = null;
                        String compName = null;

                        int index = path.lastIndexOf(".");
                        if (index > 0) {
                            String submodelName = path.substring(0, index);
                            compName = path.substring(index + 1);
                            activeModel = this._controller.findSubmodel(submodelName);
                        } else {
                            activeModel = docModel.getSubmodel(getMain());
                            compName = path;
                        }

                        VmDiagramModel diagram =
                            activeModel != null ? activeModel.getDiagramCanvas() : null;
                        // Returning from inside the try still runs the finally block, so the read
                        // lock is released on this path too.
                        return diagram != null ? diagram.findComponent(compName) : null;
                    } catch (WmiNoReadAccessException nrae) {
                        WmiErrorLog.log(nrae);
                    } finally {
                        if (!lockOwned) {
                            WmiModelLock.readUnlock(docModel);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets the active component path and resyncs the navigator
     * @param path a dot separated path to the new active component
     */
    public void setComponent(String path) {
        // Normalizes the path, stores it for the view and rebuilds the buttons. For "'c1::c11'",
        // the quotes are stripped and "::" becomes ".", giving "c1.c11". That yields buttons
        // "Main" (path ""), "c1" (path "c1") and "c11" (path "c1.c11"). A null path is stored as
        // "", which leaves only the main button.
        if (this._docView == null) {
            return;
        }
        // the path may arrive quoted or with "::" separators; normalize it
        // to a plain dot separated path
        if (path != null) {
            if ( path.startsWith("'") && path.endsWith("'") ) {
                path = path.substring(1, path.length() - 1);
            }
            path = path.replaceAll("::", ".");
        }

        if (path == null) {
            path = "";
        }

        // Stored before anything else because updateMutableContextFlag and resync both read the
        // path back from this map, not from the argument.
        this._activeComponentMap.put(this._docView, path);

        this._path.clear();

        String main = getMain();
        String pathPrefix = "";

        NavigatorButton mainButton = new NavigatorButton(main, pathPrefix);
        this._path.add(mainButton);
        String sub = path;
        int index = sub.indexOf(".");
        // Only a dot after the first character splits the path, so a leading dot, or a dot that
        // follows another dot, ends the loop and the rest becomes the final button.
        while (index > 0) {
            String name = sub.substring(0, index);
            String subPrefix = pathPrefix + name;
            NavigatorButton subButton = new NavigatorButton(name, subPrefix);
            this._path.add(subButton);
            sub = sub.substring(index + 1);
            pathPrefix = subPrefix + ".";
            index = sub.indexOf(".");
        }

        if (sub.length() > 0) {
            NavigatorButton finalButton = new NavigatorButton(sub, path);
            this._path.add(finalButton);
        }

        if (this._docView != null) {
            // clear out the current selection immediately
            this._docView.setSelection(null);
        }
        // update the flag that indicates the mutable context:
        this.updateMutableContextFlag();

        // Make sure the parameter inspector is now being displayed
        // in the inspector panel.
        VmDockPanel docPanel = VisualModelerFrameWindow.getDockPanel();
        if (docPanel != null) {
            docPanel.showInspector("Parameters");
        }

        // Must come after the path is stored, because resync looks up the submodel for the stored
        // path and then rebuilds the children from _path.
        this.resync();
    }

    private String getMain() {
        return VmNavigationToolbar.getMain(this._docView);
    }

    /**
     * Class editor views name their main submodel through getActiveSubmodelName, read under a read
     * lock; every other view, including null, uses "Main".
     */
    public static String getMain(VmDocumentView docView) {
        String mainName = "Main";
        if (docView instanceof VmEditClass.VmClassEditorView) {
            VmDocumentModel docModel = (VmDocumentModel)docView.getModel();
            WmiModelLock.readLock(docModel, true);
            try {
                VmEditClass.VmClassEditorView classEditor = (VmEditClass.VmClassEditorView)docView;
                mainName = classEditor.getActiveSubmodelName();
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        }
        return mainName;
    }

    /**
     * Drills down into the diagram and sets the
     * new active submodel based on the component
     * name.
     *
     * @param componentName the name of the component
     * in the current submodel to drill down into and
     * make active
     */
    public void stepInto(String componentName) {
        // Only the leaf of a qualified name is appended: with current path "c1", the name "x.c2"
        // gives "c1.c2", and with an empty path it gives "c2". Going through updatePath means a
        // controller refusal restores the previous path.
        if (this._docView != null) {
            int index = componentName.lastIndexOf(".");
            if (index > 0) {
                componentName = componentName.substring(index + 1);
            }
            String currentPath = this._activeComponentMap.get(_docView);
            String newPath;
            if (currentPath != null && currentPath.length() > 0) {
                newPath = currentPath + "." + componentName;
            } else {
                newPath = componentName;
            }

            this.updatePath(newPath);
        }
    }

    /**
     * Rebuilds the step-into droplist from the submodel for the current path, records that
     * submodel and re-lays out the toolbar. Names sort in natural String order, so "C1" precedes
     * "b2" and "c10" precedes "c2". A missing submodel or an empty component list leaves no
     * droplist.
     */
    public void resync() {

        VmSubmodel submodel = this.findSubmodel();

        if (submodel != null) {
            List list = this.getComponents(submodel);
            if (list != null && list.size() > 0) {
                // list the components alphabetically
                String[] sortedComponents = new String[list.size()];
                list.toArray(sortedComponents);
                Arrays.sort(sortedComponents);
                
                this._nextComponent = new ComponentSelector(sortedComponents, true);

            } else {
                this._nextComponent = null;
            }
        } else {
            this._nextComponent = null;
        }
        this._activeSubmodel = submodel;
        this.updateLayout();
    }

    /**
     * Compares with the stored path, so choosing the current path again does nothing. Otherwise
     * the toolbar is rebuilt for the new path before the controller is asked. If the controller
     * returns false, setComponent runs again with the old path, and a null old path becomes "".
     */
    public void updatePath(String newPath) {
        if (this._docView != null) {
            String oldPath = this._activeComponentMap.get(_docView);
            if(oldPath == null || !oldPath.equals(newPath)) {
                this.setComponent(newPath);
                boolean success = this._controller.updateActiveComponent(newPath);
                // if setting the active component fails, undo the attempted
                // path update
                if(!success) {
                    this.setComponent(oldPath);
                }
            }
        }
    }

    // Helper method for retrieving the submodel that matches the current path.
    private VmSubmodel findSubmodel() {
        // The controller maps the stored dot path to a submodel; with no view the result is null.
        VmSubmodel submodel = null;
        if (this._docView != null) {
            String path = _activeComponentMap.get(_docView);
            submodel = this._controller.findSubmodel(path);
        }
        return submodel;
    }

    /**
     * Collects the leaf names of the icon children in the submodel's diagram, so "a.b.c2" becomes
     * "c2". Icons whose model is a connector submodel are left out, while icons whose model cannot
     * be found are kept. Non-icon children are skipped.
     */
    private List<String> getComponents(VmSubmodel submodel) {

        List<String> result = new ArrayList<String>();

        VmDocumentModel docModel = (VmDocumentModel)submodel.getDocument();
        WmiModelLock.readLock(docModel, true);

        try {
            VmDiagramModel diagram = submodel.getDiagramCanvas();

            int count = diagram.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel child = diagram.getChild(i);

                if (child instanceof VmIconModel) {
                    VmIconModel icon = (VmIconModel)child;
                    String name = icon.getComponentName();
                    int lastDot = name.lastIndexOf(".");
                    if (lastDot > 0) {
                        name = name.substring(lastDot + 1);
                    }

                    VmSubmodel childModel = docModel.getSubmodel(icon.getModelName());

                    if (childModel == null || !childModel.isConnector()) {
                        result.add(name);
                    }
                }
            }
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.readUnlock(docModel);
        }
        return result;
    }

    /**
     * Rebuilds the toolbar from the path buttons and the component droplist.
     * The elide path selector is added hidden; the layout manager shows it
     * when there is not enough room to display the whole path.
     */
    private void updateLayout() {
        // Children are added in a fixed order: elide selector at index 0, then the path buttons,
        // then the droplist if there is one. NavigationToolbarLayoutManager indexes components by
        // this order.
        synchronized(this.getTreeLock()) {
            this.removeAll();

            List<String> texts = new ArrayList<String>();
            for (NavigatorButton button: _path) {
                texts.add(button.getText());
            }
            String[] items = new String[texts.size()];
            texts.toArray(items);
            // The elide selector lists the button texts, which joined with dots after the first
            // entry reproduce the active path.
            this._elidePath = new ComponentSelector(items, false);
            // The listener in ComponentSelector is attached after its constructor cleared the
            // selection, so the item event fired here is the first it sees; it records this last
            // index as the starting point.
            this._elidePath.setSelectedIndex(texts.size() - 1);

            this.add(this._elidePath);
            this._elidePath.setVisible(false);

            // Every button is reset to show its triangle, because buttons keep their separator
            // state between layouts.
            for(NavigatorButton button: _path) {
                this.add(button);
                button.displaySeparator(true);
            }


            if(this._nextComponent != null) {
                this.add(this._nextComponent);
            } else {
                // if the active path is longer than 0, then we need to strip off the
                // last triangle.
                int len = this._path.size();
                if(len > 0) {
                    // Without a droplist nothing follows the last button, so its triangle is
                    // removed; this also shrinks that button's preferred width.
                    this._path.get(len-1).displaySeparator(false);
                }
            }

            // Forces the layout manager to run now against the new children, so the elide decision
            // uses their fresh preferred sizes.
            this.invalidate();
            this.validate();
        }
        this.repaint();
    }

    /**
     * Splits a name into a base and an optional subscript, then strips qualifiers from the base.
     * "pump_12" gives {"pump", "12"}, the underscore being dropped. "c11" has no underscore, so
     * the trailing digits give {"c", "11"}. "abc" gives {"abc"}. The digit scan never reaches
     * index 0, so "123" gives {"1", "23"}. An underscore at index 0 does not count. The underscore
     * search covers the whole text before qualifiers are removed.
     */
    protected String[] splitText(String text) {

        int len = text.length();
        int index = len;
        int dropCount = 0;

        // look for a subscript: the text after the last "_",
        // or a trailing string of digits with no underscore
        int underscore = text.lastIndexOf("_");
        if(underscore <= 0) {
            // search for an ending set of numbers.
            for(int i = len-1; i > 0; i--) {
                char currentChar = text.charAt(i);
                if(currentChar < '0' || currentChar > '9') {
                    break;
                }
                index = i;
            }
        } else {
            index = underscore;
            dropCount = 1;
        }
        // base contains our base components name:
        String base = text.substring(0, index);

        String[] result;
        // we found a subscript, update the result array:
        if(index < len) {
            String subscript = text.substring(index + dropCount);

            result = new String[2];
            result[0] = base;
            result[1] = subscript;
        } else {
            result = new String[1];
            result[0] = base;
        }
        // strip all non-leaf names from the components name.
        //
        // before:         model.plant::sass.greeb
        // after:                           greeb
        // before:     blank::stuff::c2
        // after:                   c2

        if(result != null && result.length > 0) {
            // Whichever separator occurs last wins: for "m.p::c", "::" at index 3 is after the dot
            // at 1, so two characters are skipped and the base becomes "c".
            index = result[0].lastIndexOf(".");
            int dropLen = 1;
            int nsIndex = result[0].lastIndexOf("::");
            if(nsIndex > index) {
                index = nsIndex;
                dropLen = 2;
            }
            if(index > 0) {
                result[0] = result[0].substring(index + dropLen);
            }
        }
        return result;
    }

    /**
     * Walks the path from the main submodel, following each icon's model name to the next submodel
     * and marking each visited submodel immutable once the context has stopped being mutable. The
     * main submodel is always made mutable. For "c1.c2", where c1 uses shared model S and c2 uses
     * library L, S stays mutable, L becomes immutable, and the class ends as L with c2's component
     * name.
     */
    public void updateMutableContextFlag() {
        // remove the reference to the active class: they will be flushed
        // immediately below where necessary:
        this._activeClassInstance = null;
        this._activeClass = null;

        if (this._docView != null) {
            String path = this._activeComponentMap.get(_docView);

            VmDocumentModel docModel = (VmDocumentModel)this._docView.getModel();

            WmiModelLock.readLock(docModel, true);

            try {
                // always start in the Main model.
                VmSubmodel currentModel = docModel.getSubmodel(getMain());
                currentModel.setImmutable(false);

                boolean newFlagVal = true;

                int index = path.indexOf(".");
                while (path.length() > 0) {
                    String prevPath = path;
                    String id;

                    if (index > 0) {
                        id = path.substring(0, index);
                        path = path.substring(index + 1);
                    } else {
                        id = path;
                        path = "";
                    }

                    // A segment that names no icon, or an icon whose model cannot be found, ends
                    // the walk with an immutable context; submodels after that point are not
                    // touched.
                    VmIconModel iconModel = currentModel.getDiagramCanvas().getIcon(id);
                    if (iconModel == null) {
                        newFlagVal = false;
                        break;
                    }
                    currentModel = docModel.getSubmodel(iconModel.getModelName());

                    if (currentModel == null) {
                        newFlagVal = false;
                        break;
                    }

                    if (currentModel.isLibrary() || currentModel.isShared()) {
                        // Only a library makes the context immutable; a shared model records the
                        // class but keeps the flag as it was. Once false, the flag stays false for
                        // every deeper submodel.
                        newFlagVal = newFlagVal && !currentModel.isLibrary();
                        this._activeClass = currentModel.getModelName();
                        this._activeClassInstance = iconModel.getComponentName();
                    }

                    currentModel.setImmutable(!newFlagVal);

                    index = path.indexOf(".");
                }

                // Reached only when the walk completes without a read-access exception; after such
                // an exception the previous flag value is kept.
                this._isMutableContext = newFlagVal;
            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        } else {
            this._isMutableContext = false;
        }

    }

    /**
     * Reflects the last updateMutableContextFlag run, which setComponent triggers; it is false
     * while no view is active.
     */
    public boolean isMutableContext() {
        return this._isMutableContext;
    }

    public String getActiveClass() {
        return this._activeClass;
    }

    public String getActiveClassInstance() {
        return this._activeClassInstance;
    }

    /**
     * Left aligned flow layout that hides the leading path buttons and
     * shows the elide path selector when the whole path does not fit.
     */
    private static class NavigationToolbarLayoutManager extends FlowLayout {

        /**
         * Gaps of 5 pixels horizontally and vertically, left aligned.
         */
        private static final long serialVersionUID = -6075533001636646152L;

        public NavigationToolbarLayoutManager() {
            super(FlowLayout.LEFT, 5, 5);
        }

        /**
         * Decides which components are visible, then lays them out.
         *
         * @param parent the container holding some components
         * this class will perform layout for.
         */
        @Override
        public void layoutContainer(Container parent) {
            // Every pass first makes all children except the elide selector visible and sums their
            // preferred widths plus gaps. If the sum exceeds the width left after the insets and
            // two gaps, some children are hidden. lastIndex is one past the last path button
            // whether or not a droplist exists: with elide, three buttons and a droplist there are
            // 5 components and lastIndex is 4, and without the droplist there are 4 components and
            // lastIndex is still 4. Either way, indices 1 to 3 are hidden and the elide selector
            // is shown.
            synchronized(parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int width = parent.getWidth();
                int ncomponents = parent.getComponentCount();
                int fixedWidth = insets.left + insets.right + (this.getHgap() * 2);

                int currentWidth = width - fixedWidth;

                // The first component is the elide path selector; it is
                // only shown when the remaining components do not fit.
                int leftBound = this.getHgap();
                if(ncomponents > 0) {
                    Component elide = parent.getComponent(0);
                    elide.setVisible(false);
                    for(int i=1; i<ncomponents; i++) {
                        Component p = parent.getComponent(i);
                        leftBound += (p.getPreferredSize().width + this.getHgap());
                        p.setVisible(true);
                    }
                    // hide everything but the last path entry (and the
                    // component droplist, if there is one)
                    if(leftBound > currentWidth) {
                        int lastIndex = ncomponents - 1;
                        if(parent instanceof VmNavigationToolbar) {
                            VmNavigationToolbar vmParent = (VmNavigationToolbar)parent;
                            if(vmParent._nextComponent == null) {
                                lastIndex ++;
                            }
                        }
                        for(int i=1; i<lastIndex ; i++) {
                            Component p = parent.getComponent(i);
                            p.setVisible(false);
                        }
                        elide.setVisible(true);
                    }
                }
            }
            // FlowLayout then places only the components left visible, so widening the bar brings
            // the buttons back on the next pass.
            super.layoutContainer(parent);
        }
    }

    /**
     * One breadcrumb entry. _text is the segment shown and _path is the full path up to and
     * including it, so a click navigates there through updatePath. Its size and painting come from
     * WmiTextLayouts built in updateLayout.
     */
    protected class NavigatorButton extends JButton implements ActionListener {

        private static final long serialVersionUID = 6037824391894570997L;
        private String _text;
        private String _path;
        private WmiTextLayout _baseNameLayout;
        private WmiTextLayout _subscriptLayout;
        private WmiTextLayout _triangleLayout;

        /**
         * Preferred size from the last updateLayout; it stays 0 by 0 if no document view existed
         * when the button was laid out.
         */
        private int _width;
        private int _height;
        private boolean _displaySeparator;
        /**
         * Created lazily on the first paint and reused afterwards.
         */
        private WmiRenderContext _rc = null;

        protected NavigatorButton(String text, String path) {
            this._displaySeparator = true;

            this._text = text;
            this._path = path;

            this.addActionListener(this);
            // Inside this class, updateLayout resolves to the button's own method, not the
            // toolbar's.
            this.updateLayout();
        }

        protected void displaySeparator(boolean displaySep) {
            // Layouts are rebuilt only when the separator setting actually changes.
            if(this._displaySeparator != displaySep) {
                this._displaySeparator = displaySep;
                this.updateLayout();
            }
        }

        public void actionPerformed(ActionEvent evt) {
            VmNavigationToolbar.this.updatePath(this._path);
        }

        /**
         * Measures the label. For example, a base width of 30, a subscript width of 10, a kern
         * adjustment of 1 and a triangle width of 8 give 30+8 = 38, then +10+1+3 = 52, then +6+8 =
         * 66. The height is the base height plus 4 plus 5; the subscript height is not added. With
         * no text or no view, the previous sizes and layouts are kept.
         */
        public void updateLayout() {
            if (this._text != null && VmNavigationToolbar.this._docView != null) {

                String[] data = splitText(this._text);

                this._baseNameLayout = WmiTextLayout.createTextLayout(data[0], DISPLAY_FONT,
                        VmNavigationToolbar.this._docView);
                int width = this._baseNameLayout.getWidth();
                int height = this._baseNameLayout.getHeight();

                // border on the left and the right:
                width += (BUTTON_BORDER * 2);
                height += BUTTON_BORDER;

                if(data.length > 1) {
                    this._subscriptLayout = WmiTextLayout.createTextLayout(data[1], SUBSCRIPT_FONT,
                            VmNavigationToolbar.this._docView);

                    width += this._subscriptLayout.getWidth() + this._baseNameLayout.computePostKernAdjustment() +
                        VmNavigationToolbar.SUBSCRIPT_OFFSET;
                } else {
                    this._subscriptLayout = null;
                }

                if(this._displaySeparator) {
                    this._triangleLayout = WmiTextLayout.createTextLayout(TRIANGLE_CHAR, TRIANGLE_FONT,
                            VmNavigationToolbar.this._docView);
                    width += VmNavigationToolbar.TRIANGLE_OFFSET + this._triangleLayout.getWidth();
                } else {
                    this._triangleLayout = null;
                }

                // extra padding below:
                height += SUBSCRIPT_HEIGHT_PADDING;

                this._width = width;
                this._height = height;
            }
        }

        @Override
        public String getText() {
            return this._text;
        }

        // The button always has the size computed in updateLayout().
        @Override
        public Dimension getMaximumSize() {
            // Minimum, preferred and maximum sizes are all the measured size, so layouts never
            // stretch or shrink the button.
            return this.getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return this.getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(this._width,this._height);
        }

        /**
         * JButton's constructor calls updateUI, so the custom UI is installed from the start;
         * later look-and-feel changes keep the existing custom UI.
         */
        @Override
        public void updateUI() {
            if (!(this.getUI() instanceof VmNavigationButtonUI)) {
                super.setUI(new VmNavigationButtonUI());
            }
        }

        @Override
        public void setUI(ButtonUI ui) {
            // Any other UI passed in is replaced, so painting always goes through
            // VmNavigationButtonUI.
            if (ui instanceof VmNavigationButtonUI) {
                super.setUI(ui);
            } else {
                // always keep our own button UI
                super.setUI(new VmNavigationButtonUI());
            }
        }

        protected class VmNavigationButtonUI extends BasicButtonUI {

            /**
             * Draws the labels directly instead of the standard button look: an optional darkened
             * rounded background on rollover, the base name at x = 4, then the subscript and the
             * triangle. The antialiasing hint and colour are restored afterwards, so later
             * painting with the same Graphics is unaffected.
             */
            @Override
            public void paint(Graphics g, JComponent c) {
                Graphics2D g2d = (Graphics2D)g;

                // get the current rendering state and antialias us
                Object hints = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Color currentColour = g2d.getColor();

                Rectangle bounds =  c.getBounds();
                g2d.setColor(Color.BLACK);

                if(NavigatorButton.this.getModel().isRollover()) {
                    Color buttonColor = NavigatorButton.this.getBackground();
                    int mainR = (int)(buttonColor.getRed() * ROLLOVER_BACKGROUND_FACTOR);
                    int mainG = (int)(buttonColor.getGreen() * ROLLOVER_BACKGROUND_FACTOR);
                    int mainB = (int)(buttonColor.getBlue() * ROLLOVER_BACKGROUND_FACTOR);

                    g2d.setColor(new Color(mainR, mainG, mainB));
                    g2d.fillRoundRect(0, 0, bounds.width, bounds.height, 8,8);
                    g2d.setColor(Color.BLACK);
                }

                int x = BUTTON_BORDER;
                // The extra 2 pixels lower the text below the layout's own baseline.
                int baseLine = NavigatorButton.this._baseNameLayout.getBaseline() + 2;
                if (_rc == null) {
                    _rc = new WmiRenderContext(null);
                    _rc.setScreenDraw(true);
                }
                NavigatorButton.this._baseNameLayout.draw(g2d, _rc, x, baseLine);

                x += NavigatorButton.this._baseNameLayout.getWidth();

                if(NavigatorButton.this._subscriptLayout != null) {
                    // Advances by the same offset and kern adjustment that updateLayout added, so
                    // the painted subscript fits the measured width.
                    x += (VmNavigationToolbar.SUBSCRIPT_OFFSET +
                            NavigatorButton.this._baseNameLayout.computePostKernAdjustment());

                    // The subscript is dropped by half its own baseline below the base name's
                    // baseline.
                    baseLine += (NavigatorButton.this._subscriptLayout.getBaseline() / 2);
                    NavigatorButton.this._subscriptLayout.draw(g2d, _rc, x, baseLine);
                    x+=NavigatorButton.this._subscriptLayout.getWidth();
                }

                if(NavigatorButton.this._triangleLayout != null) {
                    x += VmNavigationToolbar.TRIANGLE_OFFSET;
                    // The triangle's baseline is computed from its own layout rather than carried
                    // over from the subscript's offset.
                    baseLine = NavigatorButton.this._triangleLayout.getBaseline() + 2;
                    NavigatorButton.this._triangleLayout.draw(g2d, _rc, x, baseLine);
                }

                g2d.setColor(currentColour);

                // reset the rendering hints
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hints);
            }

        }
    }

    /**********************************************************************
    *** Combo box used both for the elided path and for the list of
    *** components that can be stepped into.
    **********************************************************************/
    protected class ComponentSelector extends JComboBox implements ItemListener {

        /**
         * Serves as the step-into list when _isRelativePath is true, and as the elide path
         * selector otherwise.
         */
        private static final long serialVersionUID = 4595978731468777611L;

        private boolean _isRelativePath;
        /**
         * For the elide selector, the index recorded from the first item event; -1 until then.
         */
        private int _selectedIndex = -1;

        protected ComponentSelector(String[] items, boolean isRelativePath) {
            super(items);
            this._isRelativePath = isRelativePath;
            // Cleared before the listener is added, so the droplist starts empty and this change
            // reaches no listener.
            this.setSelectedIndex(-1);
            this.setEditable(false);
            this.addItemListener(this);
            this.setRenderer(new ComponentListCellRenderer());
        }

        /**
         * Fixed at the preferred size so the toolbar layout neither stretches nor squeezes it.
         */
        @Override
        public Dimension getMaximumSize() {
            return this.getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return this.getPreferredSize();
        }

        // A relative selector steps into the chosen component; the elide path
        // selector navigates to the path up to the chosen entry.
        public void itemStateChanged(ItemEvent e) {
            // VmModelTreePalette's navigating flag is set for the duration of the handling and
            // restored to its earlier value at the end, so nested calls leave it as they found it.
            boolean vmIsNavigating = VmModelTreePalette.isNavigating();
            VmModelTreePalette.setNavigating(true);

            Object item = e.getItem();
            String component = item.toString();
            if (component != null && component.length() > 0) {
                // A step-into list appends the chosen leaf to the active path.
                if (this._isRelativePath) {
                    VmNavigationToolbar.this.stepInto(component);
                } else {
                    Object source = e.getSource();
                    if (source instanceof JComboBox) {
                        JComboBox comboBox = (JComboBox)source;
                        final int selectedIndex = comboBox.getSelectedIndex();
                        // The first event only records the index chosen by updateLayout;
                        // navigation happens only on later events with a different index.
                        if (this._selectedIndex < 0) {
                            this._selectedIndex = selectedIndex;
                        } else {
                            if (selectedIndex != this._selectedIndex) {
                                StringBuffer path = new StringBuffer();
                                // Entry 0 is the main submodel and is skipped. For items {"Main",
                                // "c1", "c11"}, choosing index 1 gives "c1", and choosing index 0
                                // gives "", which returns to the top.
                                for (int i = 1; i <= selectedIndex; i++) {
                                    String segment = getItemAt(i).toString();
                                    if (path.length() > 0) {
                                        path.append(".");
                                    }
                                    path.append(segment);
                                }
                                String newPath = path.toString();
                                System.out.println("set path to " + newPath);
                                VmNavigationToolbar.this.updatePath(newPath);
                            }
                        }
                    }
                }
            }
            VmModelTreePalette.setNavigating(vmIsNavigating);
        }

        /**
         * Draws droplist entries with the same base-and-subscript split as the buttons. Layouts
         * are cached per name in _mapping, and the size is recomputed on every call.
         */
        protected class ComponentListCellRenderer extends JPanel implements ListCellRenderer {

            private static final long serialVersionUID = 7248089503806751355L;

            private Map<String, WmiTextLayout[]> _mapping;
            private WmiTextLayout[] _activeLayout;
            private int _width;
            private int _height;
            private boolean _selected;
            private JList _list;

            private WmiRenderContext _rc = null;

            protected ComponentListCellRenderer() {
                this._mapping = new HashMap<String, WmiTextLayout[]>();
                this._activeLayout = null;
                this._width = 0;
                this._height = 0;
                this._selected = false;
                this._list = null;
            }


            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                this._list = list;
                // Reset first, so an empty entry never paints as selected.
                this._selected = false;

                String componentName = value != null ? value.toString() : null;

                // Null or empty entries are sized 0 by 0 and paint only the background.
                if (componentName == null || componentName.length() == 0) {
                    this._activeLayout = null;
                    this._width = 0;
                    this._height = 0;
                    return this;
                }

                this._selected = isSelected;

                // Without a document view, the previous entry's layout and size are kept.
                if (VmNavigationToolbar.this._docView != null) {

                    this._activeLayout = this._mapping.get(componentName);
                    if (this._activeLayout == null) {
                        String[] data = VmNavigationToolbar.this.splitText(componentName);
                        this._activeLayout = new WmiTextLayout[data.length];
                        this._activeLayout[0] = WmiTextLayout.createTextLayout(data[0], DISPLAY_FONT,
                                VmNavigationToolbar.this._docView);

                        if( data.length > 1) {
                            this._activeLayout[1] = WmiTextLayout.createTextLayout(data[1], SUBSCRIPT_FONT,
                                    VmNavigationToolbar.this._docView);

                        }
                        this._mapping.put(componentName, this._activeLayout);
                    }

                    // For example, a base width of 30, a subscript width of 10 and a kern
                    // adjustment of 1 give 30+8 = 38, then 38+10+1+3 = 52. Unlike the buttons,
                    // there is no triangle, and the kern adjustment comes from the subscript
                    // layout.
                    int width = this._activeLayout[0].getWidth();
                    int height = this._activeLayout[0].getHeight();

                    // border on the left and the right:
                    width += (BUTTON_BORDER * 2);
                    height += BUTTON_BORDER;

                    if( this._activeLayout.length > 1) {
                        width += this._activeLayout[1].getWidth() +
                            this._activeLayout[1].computePostKernAdjustment() +
                            VmNavigationToolbar.SUBSCRIPT_OFFSET;
                    }

                    height += SUBSCRIPT_HEIGHT_PADDING;
                    this._width = width;
                    this._height = height;
                }
                return this;
            }

            @Override
            public void paint(Graphics g) {
                Rectangle bounds =  this.getBounds();

                Color backgroundColor = Color.WHITE;
                Color oldColor = g.getColor();

                // List colours are used when the list is known; otherwise the entry paints white
                // with black text.
                if (this._list != null) {
                    backgroundColor = this._selected ? this._list.getSelectionBackground() : this._list.getBackground();
                }
                g.setColor(backgroundColor);
                g.fillRect(0, 0, bounds.width, bounds.height);

                if (this._activeLayout != null) {
                    Color textColor = Color.BLACK;
                    if (this._list != null ) {
                        textColor = this._selected ? this._list.getSelectionForeground() : this._list.getForeground();
                    }
                    g.setColor(textColor);

                    int x = BUTTON_BORDER;
                    int baseLine = this._activeLayout[0].getBaseline() + 2;
                    if (_rc == null) {
                        _rc = new WmiRenderContext(null);
                        _rc.setScreenDraw(true);
                        // Glyph-vector drawing is turned off only in this renderer's own context.
                        _rc.drawStringsWithGlyphVectors(false);
                    }

                    // The text antialiasing hint is saved before the platform hints are applied on
                    // non-Mac systems, and restored once the text is drawn.
                    Object hint = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                    if (!RuntimePlatform.isMac()) {
                        WmiFontMetrics.setRenderingHints((Graphics2D)g);
                    }
                    this._activeLayout[0].draw(g, _rc, x, baseLine);

                    if( this._activeLayout.length > 1) {
                        // Uses the same offset and kern adjustment as the width calculation, so
                        // the subscript ends where the entry's measured width does.
                        x += this._activeLayout[0].getWidth() +
                            this._activeLayout[1].computePostKernAdjustment() +
                            VmNavigationToolbar.SUBSCRIPT_OFFSET;
                        baseLine += (this._activeLayout[1].getBaseline() / 2);
                        this._activeLayout[1].draw(g,_rc, x, baseLine);
                    }
                    // reset the rendering hints
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hint);

                }
                g.setColor(oldColor);
            }

            @Override
            public Dimension getMaximumSize() {
                return this.getPreferredSize();
            }

            @Override
            public Dimension getMinimumSize() {
                return this.getPreferredSize();
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(this._width,this._height);
            }

        }

    }

    /**
     * Edit-level notifications are ignored; among them, only undo and redo cause a resync.
     */
    public void createEditNotify(WmiUndoableEdit edit) {
        // ignored
    }


    public void endEditNotify(WmiUndoableEdit edit) {
        // ignored
    }


    public void releaseEditNotify(WmiUndoableEdit edit) {
        // ignored
    }


    public void redoNotify(WmiUndoableEdit edit) {
        // do a hard resync when a redo occurs:
        this.resync();
    }


    public void undoNotify(WmiUndoableEdit edit) {
        // do a hard resync when an undo occurs:
        this.resync();
    }


    /**
     * Creation, destruction, removal and position changes are ignored; only update notifications
     * mark the toolbar dirty.
     */
    public void createNotify(WmiModel model) throws WmiNoReadAccessException {
        // ignored
    }


    public void destroyNotify(WmiModel model) {
        // ignored
    }

    /**
     * When any VmModelTag.VM_ICON_TAG model gets updated, its parent
     * is recorded so that we resync when the update completes.
     */
    public void updateNotify(WmiModel model) throws WmiNoReadAccessException {
        // An updated icon always marks its parent dirty, wherever that icon is. A diagram counts
        // only when its parent is the active submodel. Tags are compared by identity.
        if(model.getTag() == VmModelTag.VM_ICON_TAG) {
            VmIconModel iconModel = (VmIconModel)model;
            WmiModel parentModel = iconModel.getParent();
            this._dirtyModels.add(parentModel);
        } else if(model.getTag() == VmModelTag.VM_DIAGRAM_TAG) {
            // only diagram changes in the active submodel matter
            if(model.getParent() == this._activeSubmodel) {
                _dirtyModels.add(model);
            }
        }
    }

    public void updateBeginNotify(WmiModel model) {
        // does nothing.
    }

    /**
     * updateCompleteNotify is fired when all changes to the
     * model have been committed. If we recorded any dirty models,
     * then resync() the UI and clear the model list.
     */
    public void updateCompleteNotify(WmiModel model) {
        // The set only signals that something changed; its contents are never read. It is cleared
        // after resync, so a resync that throws leaves it marked dirty for the next completed
        // update.
        if(this._dirtyModels.size() > 0) {
            this.resync();
            this._dirtyModels.clear();
        }
    }

    public void removeNotify(WmiModel model) {
        // ignored
    }

    public void positionUpdateNotify(WmiModel model, int oldPos,
            boolean adjustForRectChange) throws WmiNoReadAccessException {
        // ignored
    }

}
