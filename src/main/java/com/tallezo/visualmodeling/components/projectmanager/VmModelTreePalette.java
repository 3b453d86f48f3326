package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Palette showing the component hierarchy of the active document as a tree: the main subsystem
 * at the root, and under each subsystem the components of its diagram. Selecting a node moves
 * the document to the subsystem that holds the component.
 */
public class VmModelTreePalette extends VmProjectManagerPalette implements TreeSelectionListener
{
    private static final long serialVersionUID = 1L;

    public static final String PROJECT_MANAGER_MODEL_TREE_KEY = "Model_Tree_Label";
    private static final int MINIMUM_PALETTE_HEIGHT = 120;

    /**
     * Set while the document is being moved to another component, so the tree does not answer
     * the resulting update by navigating again.
     */
    private static boolean _navigating = false;

    private JPanel _treePanel;
    private JScrollPane _scroll;
    private JTree _treeComponent;
    private DefaultTreeModel _treeModel;
    private VmDocumentView _docView;

    public VmModelTreePalette(String paletteName, String paletteKeyName, VmModelicaLibrary modelicaLibrary, VmDockPanel dockPanel, WmiResourcePackage resources)
    {
        super(paletteName, paletteKeyName, modelicaLibrary, dockPanel, resources);
        initializePalette();
    }

    protected void initializePalette()
    {
        _treePanel = new JPanel(new BorderLayout());
        _treePanel.setBackground(Color.white);
        _treeModel = new DefaultTreeModel(new DefaultMutableTreeNode()) {
            private static final long serialVersionUID = 1L;

            // An edited name goes into the node's user object instead of replacing it.
            public void valueForPathChanged(TreePath path, Object newValue)
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                if (node.getUserObject() instanceof VmModelTreeUserObject && newValue != null)
                {
                    ((VmModelTreeUserObject)node.getUserObject()).setDisplayName(newValue.toString());
                    // The node keeps the same user object, so nodeChanged is what makes the tree
                    // re-measure and repaint the row with the new name.
                    nodeChanged(node);
                }
                else
                {
                    // The root holds a plain String, so it takes the default path, which replaces
                    // the user object with the new value.
                    super.valueForPathChanged(path, newValue);
                }
            }
        };
        _treeComponent = new JTree(_treeModel);
        _treeComponent.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        _treeComponent.setShowsRootHandles(true);
        _treeComponent.setEditable(false);
        _treeComponent.addTreeSelectionListener(this);
        _treePanel.add(_treeComponent, BorderLayout.WEST);
    }

    public static boolean isNavigating()
    {
        return _navigating;
    }

    public static void setNavigating(boolean navigating)
    {
        _navigating = navigating;
    }

    public JTree getTreeComponent()
    {
        return _treeComponent;
    }

    @Override
    public int getMinimumPaletteHeight()
    {
        return MINIMUM_PALETTE_HEIGHT;
    }

    @Override
    public String getPropertyKey()
    {
        return PROJECT_MANAGER_MODEL_TREE_KEY;
    }

    @Override
    protected void populateButtonPanel()
    {
        JComponent content = getContent();
        if (content != null)
        {
            _scroll = new JScrollPane(_treePanel);
            _scroll.getHorizontalScrollBar().setUI(new VmScrollBarUI());
            _scroll.getVerticalScrollBar().setUI(new VmScrollBarUI());
            content.add(_scroll);
        }
    }

    @Override
    public void setActiveDocumentView(VmDocumentView documentView)
    {
        _docView = documentView;
        refreshTree();
    }

    /**
     * The document has navigated; show the new position in the tree.
     */
    @Override
    public void updateActiveComponent(String updateArg)
    {
        // Rebuild first so the lookup below runs against the current document's nodes.
        refreshTree();
        if (updateArg != null && updateArg.length() > 0)
        {
            // The argument is a dot-separated component path below the root: "a.b" finds the child
            // named "a", then its child "b". A path not in the tree selects nothing.
            DefaultMutableTreeNode node = findNode((DefaultMutableTreeNode)_treeModel.getRoot(), updateArg.split("\\."), 0);
            if (node != null)
            {
                // Selecting fires valueChanged, and the flag makes it return without navigating
                // again. The previous value is restored rather than cleared, so a call made while
                // valueChanged is navigating stays flagged until that call ends.
                boolean wasNavigating = _navigating;
                _navigating = true;
                TreePath path = new TreePath(node.getPath());
                _treeComponent.setSelectionPath(path);
                _treeComponent.scrollPathToVisible(path);
                _navigating = wasNavigating;
            }
        }
    }

    /**
     * Empties the tree when the document it shows is closed.
     */
    public void documentClosed(VmDocumentView view)
    {
        if (view == _docView)
        {
            _docView = null;
            refreshTree();
        }
    }

    /**
     * Selects the node of the path and moves the document to the subsystem holding it.
     */
    public void navigateToComponent(TreePath path)
    {
        if (path == null)
        {
            return;
        }
        // The rebuild replaces every node, so the path's nodes are stale. Their names are read off
        // and looked up again in the new tree.
        refreshTree();
        Object[] nodes = path.getPath();
        List<String> names = new ArrayList<String>();
        // Index 0 is the root, the main subsystem, whose name is not part of a component path.
        for (int i = 1; i < nodes.length; i++)
        {
            names.add(String.valueOf(((DefaultMutableTreeNode)nodes[i]).getUserObject()));
        }
        DefaultMutableTreeNode node = findNode((DefaultMutableTreeNode)_treeModel.getRoot(), names.toArray(new String[names.size()]), 0);
        if (node == null)
        {
            // A component that is gone after the rebuild falls back to the root.
            node = (DefaultMutableTreeNode)_treeModel.getRoot();
        }
        // The flag is not set here, so this selection fires valueChanged and moves the document.
        _treeComponent.setSelectionPath(new TreePath(node.getPath()));
    }

    public void valueChanged(TreeSelectionEvent event)
    {
        // Replacing the root clears the selection, which arrives here with no lead path and is
        // ignored.
        TreePath path = event.getNewLeadSelectionPath();
        if (path == null || _navigating)
        {
            return;
        }
        VmNavigationToolbar toolbar = VisualModelerFrameWindow.getNavigationToolbar();
        if (toolbar != null)
        {
            // The component's own subsystem is shown: a subsystem node steps into itself, any
            // other component shows the diagram that holds it.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
            // A leaf gives its parent's path and a node with children gives its own. Selecting
            // leaf "a.b.r" navigates to "a.b", and a leaf directly under the root gives "". A
            // subsystem whose diagram yields no components is also a leaf, so it shows the diagram
            // holding it.
            Object[] nodes = node.isLeaf() ? path.getParentPath() != null ? path.getParentPath().getPath() : new Object[0] : path.getPath();
            StringBuffer context = new StringBuffer();
            for (int i = 1; i < nodes.length; i++)
            {
                if (context.length() > 0)
                {
                    context.append(".");
                }
                context.append(((DefaultMutableTreeNode)nodes[i]).getUserObject());
            }
            // Set around updatePath so the updateActiveComponent call it leads to does not
            // navigate again. The finally block clears it even if updatePath throws.
            _navigating = true;
            try
            {
                toolbar.updatePath(context.toString());
            }
            finally
            {
                _navigating = false;
            }
        }
    }

    /**
     * Walks names from index, taking the first child whose user object text equals each name, so a
     * later sibling with the same name is never reached. Returns parent once names run out, so an
     * empty array gives the starting node. Returns null when a name has no match.
     */
    private DefaultMutableTreeNode findNode(DefaultMutableTreeNode parent, String[] names, int index)
    {
        if (index >= names.length)
        {
            return parent;
        }
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
            if (names[index].equals(String.valueOf(child.getUserObject())))
            {
                return findNode(child, names, index + 1);
            }
        }
        return null;
    }

    /**
     * Rebuilds the tree from the active document, keeping the expanded rows.
     */
    private void refreshTree()
    {
        // Expansion is kept as TreePath text because every node is replaced. Paths whose names
        // print alike share their state.
        List<String> expanded = new ArrayList<String>();
        for (int row = 0; row < _treeComponent.getRowCount(); row++)
        {
            if (_treeComponent.isExpanded(row))
            {
                expanded.add(_treeComponent.getPathForRow(row).toString());
            }
        }

        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        if (_docView != null && _docView.getModel() instanceof VmDocumentModel)
        {
            VmDocumentModel docModel = (VmDocumentModel)_docView.getModel();
            // If the lock is not obtained, the tree is left empty with a hidden root.
            if (WmiModelLock.readLock(docModel, true))
            {
                try
                {
                    String mainName = VmNavigationToolbar.getMain(_docView);
                    // The root is named after the main subsystem even when the document has no
                    // submodel by that name. It then has no children.
                    root.setUserObject(mainName);
                    VmSubmodel main = docModel.getSubmodel(mainName);
                    if (main != null)
                    {
                        addComponents(docModel, main, root, new HashSet<String>());
                    }
                }
                catch (WmiNoReadAccessException e)
                {
                    WmiErrorLog.log(e);
                }
                finally
                {
                    WmiModelLock.readUnlock(docModel);
                }
            }
        }
        _treeModel.setRoot(root);
        // With no document the root has no user object and stays hidden.
        _treeComponent.setRootVisible(root.getUserObject() != null);

        // getRowCount is read on each pass, and expanding a row inserts its children right after
        // it. Nested expanded paths therefore come back in one pass, parents before children.
        for (int row = 0; row < _treeComponent.getRowCount(); row++)
        {
            if (expanded.contains(_treeComponent.getPathForRow(row).toString()))
            {
                _treeComponent.expandRow(row);
            }
        }
        _treePanel.revalidate();
        _treePanel.repaint();
    }

    /**
     * Adds a node per component of the submodel's diagram, sorted by name; components whose class
     * is a subsystem of the document get the components of that subsystem below them.
     */
    private void addComponents(VmDocumentModel docModel, VmSubmodel submodel, DefaultMutableTreeNode parent, Set<String> path)
        throws WmiNoReadAccessException
    {
        VmDiagramModel diagram = submodel.getDiagramCanvas();
        if (diagram == null)
        {
            return;
        }
        String submodelName = submodel.getModelName();
        // path holds the subsystems on the current chain from the root, and a class already on it
        // is not expanded again. This stops a subsystem that contains itself, directly or through
        // others, from recursing forever. It is removed on the way out so the same subsystem can
        // still be expanded under other branches.
        path.add(submodelName);
        List<VmIconModel> icons = new ArrayList<VmIconModel>();
        for (int i = 0; i < diagram.getChildCount(); i++)
        {
            WmiModel child = diagram.getChild(i);
            if (child instanceof VmIconModel && ((VmIconModel)child).getComponentName() != null)
            {
                icons.add((VmIconModel)child);
            }
        }
        final List<String> names = new ArrayList<String>();
        for (VmIconModel icon : icons)
        {
            names.add(icon.getComponentName());
        }
        // Indices are sorted rather than icons so names and icons stay paired. Collections.sort is
        // stable, so names equal ignoring case keep diagram order.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < icons.size(); i++)
        {
            order.add(Integer.valueOf(i));
        }
        Collections.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b)
            {
                return names.get(a.intValue()).compareToIgnoreCase(names.get(b.intValue()));
            }
        });
        for (Integer index : order)
        {
            VmIconModel icon = icons.get(index.intValue());
            VmModelTreeUserObject userObject = new VmModelTreeUserObject(icon, names.get(index.intValue()));
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(userObject);
            parent.add(node);
            String className = icon.getModelName();
            VmSubmodel inner = (className != null && !path.contains(className)) ? docModel.getSubmodel(className) : null;
            if (inner != null && inner != submodel)
            {
                addComponents(docModel, inner, node, path);
            }
        }
        path.remove(submodelName);
    }

    /**
     * The user object of a component node: the component's icon and the name shown for it.
     */
    public static class VmModelTreeUserObject
    {
        private VmIconModel _icon;
        private String _displayName;

        public VmModelTreeUserObject(VmIconModel icon, String displayName)
        {
            _icon = icon;
            _displayName = displayName;
        }

        public VmIconModel getIcon()
        {
            return _icon;
        }

        public String getDisplayName()
        {
            return _displayName;
        }

        public void setDisplayName(String displayName)
        {
            _displayName = displayName;
        }

        /**
         * The display name is the text the tree paints. findNode, valueChanged and the saved
         * expansion paths also compare it, so renaming a node changes how it is matched.
         */
        public String toString()
        {
            return _displayName;
        }
    }
}
