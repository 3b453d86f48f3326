package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.controller.view.docfolder.ExternalLauncher;
import com.tallezo.visualmodeling.controller.view.docfolder.VmCreateAttachmentFromTemplateDialog;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class VmAttachmentsPalette extends VmProjectManagerPalette implements WmiModelListener, MouseListener, TreeSelectionListener
{
	//
	// NOTE: categories are assumed to be precisely 2 levels deep. 
	//
	
	
	private static final long serialVersionUID = -7312081485344322440L;
	/** resources for this class, from a separate file */
    public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

    private static final String ATTACHMENT_POPUP_KEY = "Attachments-Palette-Popup";
    private static final String CATEGORY_POPUP_KEY = "AttachmentCategories-Palette-Popup";
    protected static final String USER_POPUP_RESOURCES = "com/tallezo/visualmodeling/controller/palettes/resources/Palette-Popup";
	
    public static final String PROJECT_MANAGER_ATTACHMENTS_KEY = "Attachments_Label";
    private static final int MINIMUM_PALETTE_HEIGHT = 120;
    
    /**
     * The category nodes are static and shared by every palette instance. A refresh in one palette
     * clears and refills the children seen by all of them.
     */
    private static DefaultMutableTreeNode []_categoryNodes = new DefaultMutableTreeNode[6];
    private static AttachmentCellRenderer _renderer;
    
    static
    {
	// The array index has to equal the CategoryInfo index, because attachment.getCategory() is
	// used directly as the array index when attachments are filed.
	_categoryNodes[0] = new DefaultMutableTreeNode(new CategoryInfo(_resources.getStringForKey("Documents_Category_Label"), 0));
	_categoryNodes[1] = new DefaultMutableTreeNode(new CategoryInfo(_resources.getStringForKey("Custom_Components_Category_Label"), 1));
	_categoryNodes[2] = new DefaultMutableTreeNode(new CategoryInfo(_resources.getStringForKey("Data_Sets_Category_Label"), 2));
	_categoryNodes[3] = new DefaultMutableTreeNode(new CategoryInfo(_resources.getStringForKey("CAD_Images_Category_Label"), 3));
	_categoryNodes[4] = new DefaultMutableTreeNode(new CategoryInfo(_resources.getStringForKey("Internal_Category_Label"), 4));
	_categoryNodes[5] = new DefaultMutableTreeNode(new CategoryInfo(_resources.getStringForKey("Other_Category_Label"), 5));
	
	_renderer = new AttachmentCellRenderer();
	_renderer.setLeafIcon(null);
	_renderer.setClosedIcon(null);
	_renderer.setOpenIcon(null);
    }
    
    private JPanel _attachmentsPanel;
    
    private JScrollPane _scroll;
    
    private AttachmentTree _treeComponent;
    private VmDocumentView _docView;
    
	// model
    private DefaultMutableTreeNode _root;
	private DefaultTreeModel _model;

    private JPopupMenu _attachmentPopupMenu;
    private JPopupMenu _categoryPopupMenu;
    private boolean _initialized = false;
	
    // used by the dialog boxes
    private boolean _renameConfirmed = false;
    private boolean _deleteConfirmed = false;
    
    public VmAttachmentsPalette(String resKey, String paletteName, VmModelicaLibrary library, VmDockPanel parent)
    {
	super(resKey, paletteName, library, parent);
	initializePalette();
    }
    
    public VmAttachmentsPalette(String resKey, String paletteName, VmModelicaLibrary library, VmDockPanel parent, WmiResourcePackage resourcePackage)
    {
	super(resKey, paletteName, library, parent, resourcePackage);
	initializePalette();
    }
    
    protected void initializePalette()
    {
    	_attachmentsPanel = new JPanel(new BorderLayout());
        createTreeComponent();
    }
    
    public int getMinimumPaletteHeight()
    {
    	return MINIMUM_PALETTE_HEIGHT;
    }
    
    public String getPropertyKey() 
	{
	    return PROJECT_MANAGER_ATTACHMENTS_KEY;
    }

    protected void populateButtonPanel()
    {
    	// This guard makes the tree model and panel be built only once, even if this is called
    	// again.
    	if (_initialized)
    		return;
    	_initialized = true;
    	
    	// create the initial base tree
    	initializeTreeModel();

    	///////////////////////////////////////////////    	
        // set-up the panel structure
        ///////////////////////////////////////////////
    	
        // create a new panel and layout
        _attachmentsPanel = new JPanel(new BorderLayout());
        _attachmentsPanel.setBackground(Color.white);
        
        createTreeComponent();
        _attachmentsPanel.add(_treeComponent, BorderLayout.WEST);

        JComponent content = getContent();
        if (content != null)
        {
            _scroll = new JScrollPane(_attachmentsPanel);
		    _scroll.getHorizontalScrollBar().setUI(new VmScrollBarUI());
		    _scroll.getVerticalScrollBar().setUI(new VmScrollBarUI());
            content.add(_scroll);
        }
    }
    
    private void createTreeComponent()
    {
        _treeComponent = new AttachmentTree();
        // During the constructor _model is still null, because initializeTreeModel runs later from
        // populateButtonPanel. This first tree gets replaced there.
        _treeComponent.setModel(_model);
        _treeComponent.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        _treeComponent.setToggleClickCount(0);
        _treeComponent.setRootVisible(false);
        _treeComponent.setShowsRootHandles(true);
        _treeComponent.addMouseListener(this);
        _treeComponent.addTreeSelectionListener(this);
        _treeComponent.setCellRenderer(_renderer);
        
        // create menus for right-clicking over an attachment or a category
        _attachmentPopupMenu = new VmPalettePopupMenu(_dockPanel, ATTACHMENT_POPUP_KEY, USER_POPUP_RESOURCES);
        _categoryPopupMenu = new VmPalettePopupMenu(_dockPanel, CATEGORY_POPUP_KEY, USER_POPUP_RESOURCES);
    }
    
    private void initializeTreeModel()
	{
	    // create the base model
		_root = new DefaultMutableTreeNode();
		_model = new DefaultTreeModel(_root);
		
		// add top level categories
		for (DefaultMutableTreeNode node : _categoryNodes)
		{
			_root.add(node);
		}
	}
    
    public void setActiveDocumentView(VmDocumentView view)
    {
        _docView = view;
        refreshTreeContents(view);

        // The attachment inspector is moved to the same view so it stays in step with the tree.
        _dockPanel.getAttachmentInspector().setActiveDocumentView(view);
    }

    public static void refreshTreeContents() 
    {
	VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
	if (dockPanel != null) {
	    // The static variant works on the frame's single dock panel and the active document, and
	    // does nothing if either palette or panel is absent.
	    VmAttachmentsPalette palette = (VmAttachmentsPalette)(dockPanel.getProjectPaletteStackPanel().getPaletteOfType(VmAttachmentsPalette.class));
	    if (palette != null) {
            palette.refreshTreeContents(VisualModelerFrameWindow.getActiveDocument());
	    }
	}
    }

    /**
     * Rebuilds the tree from the attachments of the given view, on the event dispatch thread.
     * 
     * @param view Reference to the document's view
     */
    private void refreshTreeContents(final VmDocumentView view)
    {
        // Swing tree and panel changes have to run on the event dispatch thread. Other threads
        // queue the rebuild instead.
        if (SwingUtilities.isEventDispatchThread())
        {
            refreshTreeContentsImpl(view);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run()
                {
                	refreshTreeContentsImpl(view);
                }
            });
        }
    }

    private void refreshTreeContentsImpl(final VmDocumentView view) 
    {
    	//////////////////
    	// clear the categories
    	//////////////////
    	
    	// to expand categories that were expanded before
		boolean []savedState = new boolean[_categoryNodes.length];
		// isExpanded(i) takes a row index, so this lines up with category i only while the
		// categories are the sole visible rows. An expanded category pushes the ones after it to
		// later rows.
		for (int i=0; i<_categoryNodes.length; i++)
			savedState[i] = _treeComponent.isExpanded(i);	
	    	
		// iterate over the category nodes, clearing their children
		for (DefaultMutableTreeNode node : _categoryNodes)
		{
			// Clearing goes before the view check, so a null view leaves every category empty.
			try 
			{
				node.removeAllChildren();
			}
	        catch (IndexOutOfBoundsException ex) {}	// not a problem
		}
		
		////////////////////
    	// add the attachments from the document to the tree
    	////////////////////
        if (view != null && _attachmentsPanel != null && _treeComponent != null) 
        {
            VmDocumentModel model = (VmDocumentModel)view.getModel();
            if (model != null)
            {
	            int numAttachments = model.numAttachments();
	            for (int i=0; i<numAttachments; i++)
	            {
	                VmAttachment attachment = model.getAttachment(i);
	                
	                // determine the category
	                int category = attachment.getCategory();
	                
	                // A category of -1 is filed under category 0; any other value outside 0..5
	                // throws ArrayIndexOutOfBoundsException on the _categoryNodes lookup below.
	                if (category == -1)
	                	category = 0;	// legacy support for categories
	
	                // add the attachment to the palette, "regular" if it's not custom,
	                // or custom (minus "Custom:") if it is. Do not add again if it's custom 
	                // and is "regular"
	                String name = attachment.getName();
	                
	                // The "Custom:" prefix is dropped for display, which is why the tree lookups
	                // try the bare name first and then "Custom:" + name.
	                if (name != null && name.startsWith("Custom:"))
	                	name = name.substring("Custom:".length());
	                
	                // The category 0 entry for a plain name is skipped when a "Custom:" twin
	                // exists, so each custom item shows up once. The name is already stripped, so
	                // both variants get the same label.
	                if (category != 0 || !model.attachmentNameInUse("Custom:" + attachment.getName()))
	                {
	                    // The node label is name plus "." plus extension, and that same string is
	                    // what getAttachmentForPath passes to model.getAttachment.
	                    String attachmentName = name + "." + attachment.getExtension();
	                    AttachmentInfo attachmentInfo = new AttachmentInfo(attachmentName);
	                    DefaultMutableTreeNode attachmentNode = new DefaultMutableTreeNode(attachmentInfo);
	                    _categoryNodes[category].add(attachmentNode);
	                }
	            }
            }
        }

        // layout the tree
        _attachmentsPanel.remove(_treeComponent);
        createTreeComponent();
        _attachmentsPanel.add(_treeComponent, BorderLayout.WEST);
        
        // expand categories that were expanded before
        for (int i=0; i<savedState.length; i++)
        	if (savedState[i])
        	{
        		TreePath selPath = new TreePath(_categoryNodes[i].getPath());
        		_treeComponent.expandPath(selPath);
        	}
        
        // re-draw the palette
        _attachmentsPanel.revalidate();
        _attachmentsPanel.invalidate();
        _attachmentsPanel.validate();
        _attachmentsPanel.repaint();
    }
    	
	public void updateActiveComponent(String key)
    {
        // pass (the attachments tree does not use this)
    }
	
	public TreePath getSelectionPath()
	{
		TreePath selectedPath = null;
		if (_treeComponent != null)
		{
			TreePath []selections = _treeComponent.getSelectionPaths();
			if (selections != null && selections.length != 0)
				selectedPath = selections[0];
		}
		
		return selectedPath;
	}
	
	/**
	 * Returns the category that is currently selected
	 * @return The category that is currently selected, or -1 if none
	 */
	public int getCategoryAtSelectionPath() {
		int category = -1;
		
		TreePath selectedPath = getSelectionPath();
		// A path count of 2 means a category node. Attachment nodes have count 3, so they return
		// -1 here as well.
		if (selectedPath != null && selectedPath.getPathCount() == 2)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
			if (node != null)
			{
				CategoryInfo categoryInfo = (CategoryInfo)node.getUserObject();
				category = categoryInfo.getIndex();
			}
		}
    	
    	return category;
	}
	
	/**
	 * Open the selected attachment
	 */
	public void openAttachmentAtTreePath(VmDocumentView docView, TreePath selectedPath, boolean permanent) 
	{
        if (docView != null && selectedPath != null)
	    {
	        // only attachment nodes lie below the category level
	        if (selectedPath.getPathCount() > 2)
	        {
	        	VmDocumentModel model = (VmDocumentModel) docView.getModel();
	        	VmAttachment attachment = getAttachmentForPath(docView, selectedPath);
	        	if (attachment != null)
	        		openAttachment(model, attachment, permanent);
	        }
	    }
	}

	/**
	 * Returns the VmAttachment at the given path
	 * @param docView The document view
	 * @param selectedPath The path to the attachment
	 * @return The VmAttachment at the given path
	 */
	public VmAttachment getAttachmentForPath(VmDocumentView docView, TreePath selectedPath)
	{
		VmAttachment attachment = null;
		if (docView != null && selectedPath != null)
		{
			VmDocumentModel model = (VmDocumentModel) docView.getModel();
	    	DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
	    	if (node != null) 
	    	{
	    		// The caller has to pass an attachment path, because a category node's user object
	    		// is a CategoryInfo and this cast would throw ClassCastException.
	    		AttachmentInfo attachInfo = (AttachmentInfo)node.getUserObject();
	    		if (attachInfo != null) 
	    		{
	    		    String name = attachInfo.getAttachmentName();
	    		    
	    		    // The bare name is tried first, so when both "X" and "Custom:X" exist, the
	    		    // plain attachment wins.
	    		    attachment = model.getAttachment(name);  // try to get the attachment with no "Custom:"
	    		    if (attachment == null)
	    		    	attachment = model.getAttachment("Custom:" + name);
	    		}
	    	}
		}
		
		return attachment;
	}

	/**
	 * Open the selected attachment
	 * @param permanent Whether the attachment should be opened to a permanent file
	 */
	public static void openAttachment(VmDocumentModel model, VmAttachment attachment, boolean permanent) 
	{
	    // This is marked before the null check, so it takes effect even when attachment is null.
	    model.setAttachmentOpened();
	    
	    File file;
	    
	    if (attachment != null) 
	    {
	    	try 
	    	{
	            file = VmCreateAttachmentFromTemplateDialog.getFileOnDisk(attachment);
	
	            // When getFileOnDisk gives null, nothing is launched and no message is shown.
	            if (file != null)
			    {
		    	    ExternalLauncher launcher = ExternalLauncher.getLauncher(attachment.getExtension());
		    	    launcher.launch(file, attachment, permanent);
				}

	    	} 
	    	catch (FileNotFoundException ex) 
	    	{
		        // FileNotFoundException is a subclass of IOException, so both branches produce the
		        // same dialog.
		        VmMessageDialog dlg = new VmMessageDialog("");
			    dlg.setMessage(_resources.getStringForKey("UNABLE_TO_OPEN_ATTACHMENT"));
			    dlg.setMessageType(102);
				dlg.setVisible(true);

	        } 
	    	catch (IOException ex) 
	    	{
	    	    VmMessageDialog dlg = new VmMessageDialog("");
		    	dlg.setMessage(_resources.getStringForKey("UNABLE_TO_OPEN_ATTACHMENT"));
		    	dlg.setMessageType(102);
		    	dlg.setVisible(true);
	        }
	    }
	}
	
	/**
	 * Delete the selected attachment
	 */
	public void deleteAttachmentAtTreePath(VmDocumentView docView, TreePath selectedPath) 
	{
	    if (docView != null && selectedPath != null)
	    {	
	        // only attachment nodes lie below the category level
	        if (selectedPath.getPathCount() > 2)
	        {
	        	VmDocumentModel model = (VmDocumentModel) docView.getModel();
	        	VmAttachment attachment = getAttachmentForPath(docView, selectedPath);
	        	if (attachment != null)
	        	{
			    	VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();

			    	ConfirmDeleteDialog confirm = new ConfirmDeleteDialog(frame);
					confirm.setVisible(true);
						
					// The confirm dialog is modal, so by this point setVisible has returned and
					// okAction has set the flag. The dialog constructor resets the flag first, so
					// an earlier answer can't leak through.
					if (_deleteConfirmed) 
					{
						String name = attachment.getName();
					    
						model.removeAttachment(name);

						// Deleting a custom attachment also removes its plain twin. Deleting a
						// plain attachment leaves any "Custom:" twin in place.
						if (name.startsWith("Custom:"))
							model.removeAttachment(name.substring("Custom:".length()));
						else
						{
							// notify the parameter sets palette that a parameter set was deleted
							String ext = "." + attachment.getExtension();
							if (ext.equals(".params"))
								VmParameterSetsPalette.refreshParameterSets();
						}
					}
	        	}
	        }
	    }

	    // The refresh and the inspector reset happen even when nothing was deleted or the path was
	    // invalid.
	    refreshTreeContents(docView);
	    _dockPanel.showInspector("Empty");
	}
	
	/** 
	 * Renames the selected attachment
	 */
	public void renameAttachmentAtTreePath(VmDocumentView docView, TreePath selectedPath) 
	{
	    if (docView != null && selectedPath != null)
	    {
	    	// get the attachment at the tree
	        if (selectedPath.getPathCount() > 2)
	        {
	        	VmDocumentModel model = (VmDocumentModel) docView.getModel();
	        	VmAttachment attachment = getAttachmentForPath(docView, selectedPath);
	        	if (attachment != null)
	        	{
			    	String currentName = attachment.getName();
			    	String currentExtension = attachment.getExtension();
			    	String proposedExtension = null;
			    	String proposedName = null; // the current name is passed into the dialog
			    	VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
			
			        do
			        {
			        	// get the new name
				        NameQueryDialog nameQuery = new NameQueryDialog(currentName, frame, "ENTER_DOCUMENT_NAME");
				        nameQuery.setVisible(true);
				        proposedName = nameQuery.getName();
				        boolean customRename;
				        
				        // cancelled, just bail
				        if (proposedName == null)
				        	break;
				        
				        // identify the extension from the file
				        proposedExtension = "";
				        // The text after the last dot is taken as the extension. With no dot, the
				        // current extension is kept.
				        int dotPos = proposedName.lastIndexOf('.');
				        if (dotPos > -1)
				        	proposedExtension = proposedName.substring(dotPos + 1);
				        else
				        	proposedExtension = currentExtension;
				        
				        // send up a confirmation if the extension is not the same
				        if (proposedExtension.equals("") || proposedExtension.equals(currentExtension))
					        if (!currentName.equals(proposedName) && currentName.startsWith("Custom:"))
				        		customRename = true;
				        	else
				        		break; // no dialog required!
				        else
				        	customRename = false;
				        
				        ConfirmRenameDialog confirm = new ConfirmRenameDialog(frame, customRename);
				        confirm.setVisible(true);
				        
				        // confirmed rename, pass through to rename the attachments below
				        if (_renameConfirmed) 
				        	break;
			        }
			        while (true);
			        
			        // don't update if there's no change
			        if (_renameConfirmed && !currentName.equals(proposedName))
					{
				    	// The typed text before the extension found above becomes the new name.
				    	int dotPos = proposedName.lastIndexOf('.');
				    	attachment.setName(dotPos > -1 ? proposedName.substring(0, dotPos) : proposedName);
				    	attachment.setExtension(proposedExtension);
				    	refreshTreeContents(docView);
			            model.setDocumentChanged();
					}
	        	}
	        }
	    }
	}
    
    /**
     * Edit in progress. Not used here.
     */
    public void createEditNotify(WmiUndoableEdit edit)
    {
        // pass
    }
    
    /**
     * Model created. Not used here.
     */
    public void createNotify(WmiModel model) throws WmiNoReadAccessException
    {
        // pass
    }
    
    /**
     * Model destroyed. Not used here.
     */
    public void destroyNotify(WmiModel model)
    {
        // pass
    }

    /**
     * Edit complete. Not used here.
     */
    public void endEditNotify(WmiUndoableEdit edit)
    {
        // pass
    }

    /**
     * Model moved. Not used here.
     */
    public void positionUpdateNotify(WmiModel model, int oldPos, boolean oldHasChild) throws WmiNoReadAccessException
    {
        // pass
    }

    /**
     * Model redone. Not used here.
     */
    public void redoNotify(WmiUndoableEdit edit)
    {
        // pass
    }
	
    /**
     * Edit released. Not used here.
     */
    public void releaseEditNotify(WmiUndoableEdit edit)
    {
        // pass
    }

    /**
     * Model removed. Not used here.
     */
    public void removeNotify(WmiModel model)
    {
        // pass
    }

    /**
     * Model undone. Not used here.
     */
    public void undoNotify(WmiUndoableEdit edit)
    {
        // pass
    }

    /**
     * Bulk updating is beginning. Not used here.
     */
    public void updateBeginNotify(WmiModel model)
    {
        // pass
    }

    /**
     * Bulk updating is complete. Not used here.
     */
    public void updateCompleteNotify(WmiModel model)
    {
        // pass
    }

    /**
     * Model updated. Not used here.
     */
    public void updateNotify(WmiModel model) throws WmiNoReadAccessException
    {
        // pass
    }
    
    /**
     * Handles mouse click
     * 
     * @param me MouseEvent
     */
    public void mouseClicked(MouseEvent me)
    {
	    // A click on empty space gives a null path, which clears the selection.
	    TreePath selectedPath = _treeComponent.getPathForLocation(me.getX(), me.getY());
	    _treeComponent.setSelectionPath(selectedPath); // make the mouse selection happen
	    
	    if (me.getClickCount() == 2)
		{
	        // For a double-click the closest row is used rather than the exact hit, so a
	        // double-click beside a label still opens the nearest item.
	        selectedPath = _treeComponent.getClosestPathForLocation(me.getX(), me.getY());
			openAttachmentAtTreePath(_docView, selectedPath, false);
		}
    }
    
    public void mouseEntered(MouseEvent me)
    {
    	// pass
    }
    
    public void mouseExited(MouseEvent me)
    {
    	// pass
    }

    /**
     * Handles mouse pressed
     * 
     * @param me MouseEvent
     */
    public void mousePressed(MouseEvent me)
    {
    	// Both press and release are checked because the popup trigger is reported on different
    	// events on different platforms.
    	popupContextMenu(me);
    }
    
    /**
     * Handles mouse released
     * 
     * @param me MouseEvent
     */
    public void mouseReleased(MouseEvent me)
    {
    	popupContextMenu(me);
    }
    
    /**
     * Popup the appropriate context menu
     */
    private void popupContextMenu(MouseEvent me)
    {
    	if (WmiMouseInputAdapter.isPopupTrigger(me)) 
	    {
			// get the path over which we popped-up the menu
	        TreePath selPath = _treeComponent.getPathForLocation(me.getX(), me.getY());
	        if (selPath != null)
	        {
	        	DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPath.getLastPathComponent();
	        	if (node != null)
	        	{
	        		// Any non-attachment node under the cursor gets the category menu. The root is
	        		// hidden, so it can't be hit.
	        		if (node.getUserObject() instanceof AttachmentInfo)
	        			_attachmentPopupMenu.show(_treeComponent, me.getX(), me.getY());
	        		else
	        			_categoryPopupMenu.show(_treeComponent, me.getX(), me.getY());
	        	}
	        }
		}
    }
    
    /**
     * Handles tree selection
     * @param tse TreeSelectionEvent
     */
    public void valueChanged(TreeSelectionEvent tse) 
    {
	    // get the new selected tree path
	    TreePath newPath = tse.getNewLeadSelectionPath();
	
	    // if we have selected an attachment node, put the attachment tab in the options panel
	    DefaultMutableTreeNode selectedNode = null;
	    if (newPath != null)
	    	selectedNode = (DefaultMutableTreeNode)newPath.getLastPathComponent();
	
	    // only update if a node is selected
	    if (selectedNode != null) 
	    {
			// The selected node's user object decides which inspector is shown, and only
			// attachment nodes fill it.
			if (selectedNode.getUserObject() instanceof CategoryInfo)
			{
				// no category options available, show empty
				_dockPanel.showInspector("Empty");
			}
			else
			{
				_dockPanel.showInspector("Attachment");
				
			    // populate the inspector
		        if (_docView != null)
		        {
		            VmDocumentModel model = (VmDocumentModel)_docView.getModel();
	
		    		if (model != null) 
			        {
		    		    AttachmentInfo attachInfo = (AttachmentInfo)selectedNode.getUserObject();
		    		    if (attachInfo != null) {
		    		    	//first try to get the attachment with no "Custom"
			    		    String name = attachInfo.getAttachmentName();
			    		    VmAttachment attachment = model.getAttachment(name);
			    		    if (attachment == null)
			    		    	attachment = model.getAttachment("Custom:" + attachInfo.getAttachmentName());
			    		    
			    		    if (attachment != null)
			    		    	_dockPanel.getAttachmentInspector().populateInspector(attachment);
		    		    }
		    		}
		        }
			}
	    }
    }
    
    /** Defines a class to hold information about an attachment as well as serve in a DnD operation */
    private static class AttachmentInfo implements Transferable
    {
    	public static final DataFlavor ATTACHMENT_FLAVOR = new DataFlavor(VmAttachment.class, "Attachment"); 
    	
    	private String _attachmentName;
    	
    	/**
    	 * Constructs the structure with the attachment's name
    	 * @param attachmentName Attachment name
    	 */
    	public AttachmentInfo(String attachmentName)
    	{
    		_attachmentName = attachmentName;
    	}
    	
    	/**
    	 * Returns the Attachment's name
    	 * @return The Attachment's name
    	 */
    	public String getAttachmentName()
    	{
    		return _attachmentName;
    	}
    	
    	/**
    	 * Sets the attachment's name
    	 * @param name The new attachment name
    	 */
    	public void setAttachmentName(String name)
    	{
    		_attachmentName = name;
    	}

		/**
		 * Returns the data for the given flavor
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,	IOException 
		{
			// Only the node's label string is carried, not the VmAttachment the flavor's class
			// names. Any other flavor gives null instead of throwing.
			if (flavor.equals(ATTACHMENT_FLAVOR))
				return _attachmentName;
			else
				return null;
		}

		/**
		 * Returns an array of all known flavors
		 */
		public DataFlavor[] getTransferDataFlavors() 
		{
			return new DataFlavor[] { ATTACHMENT_FLAVOR };
		}

		/**
		 * Returns whether a specific flavor is supported or not
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) 
		{
			return flavor.equals(ATTACHMENT_FLAVOR);
		}
    }
    
    /** Defines a class to hold information about a category */
    private static class CategoryInfo
    {
    	private String _categoryName;
    	private int _categoryIndex;
    	
    	/**
    	 * Constructs the structure with the category's name
    	 * @param categoryName Category's name
    	 * @param categoryIndex Category's index
    	 */
    	public CategoryInfo(String categoryName, int categoryIndex)
    	{
    		_categoryName = categoryName;
    		_categoryIndex = categoryIndex;
    	}
    	
    	/**
    	 * Returns the Category's name
    	 * @return The Category's name
    	 */
    	public String getName()
    	{
    		return _categoryName;
    	}
    	
    	/**
    	 * Sets the category's name
    	 * @param name The new category name
    	 */
    	public void setName(String name)
    	{
    		_categoryName = name;
    	}
    	
    	/**
    	 * Returns the Category's index
    	 * @return The Category's index
    	 */
    	public int getIndex()
    	{
    		return _categoryIndex;
    	}
    	
    	/**
    	 * Sets the category's index
    	 * @param index The new category index
    	 */
    	public void setIndex(int index)
    	{
    		_categoryIndex = index;
    	}
    }

    /** Defines the tree structure for the attachments and categories */
    private static class AttachmentTree extends JTree implements DragGestureListener, DropTargetListener, DragSourceListener, TreeSelectionListener
    {
		private static final long serialVersionUID = 8694405342332872617L;
		private DragSource dragSource = null;
		private DefaultMutableTreeNode _selectedNode = null;
		private TreePath _selectedTreePath = null;
		
		/**
		 * Default constructor. Sets up the dragging and dropping capabilities
		 */
		public AttachmentTree()
		{
		    addTreeSelectionListener(this);
		    
	        // Set up drag and drop
	        dragSource = DragSource.getDefaultDragSource();
	        // The drag recognizer is registered with this tree as its own gesture listener, so
	        // drags start from the last selected node and not from the node under the pointer.
	        DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
	        
	        // The BUTTON3 bit is cleared from the source-action mask.
	        dgr.setSourceActions(dgr.getSourceActions() & ~InputEvent.BUTTON3_MASK);
	    
	        // Define a drop target for this panel
	        new DropTarget( this, this);
		}
		
		/**
		 * Returns a reference to the last node that was selected
		 * @return Reference to the last node that was selected
		 */
		public DefaultMutableTreeNode getSelectedNode()
	    {
	    	return _selectedNode;
	    }
		
	    /**
	     * Updates the reference to the node that was last selected
	     */
		public void valueChanged(TreeSelectionEvent tse)
		{
			_selectedTreePath = tse.getNewLeadSelectionPath();
			if (_selectedTreePath == null)
			{
				_selectedNode = null;
				return;
			}
	        TreeNode node = (TreeNode)_selectedTreePath.getLastPathComponent();
	        _selectedNode = (DefaultMutableTreeNode)node;
		}
    
		/**
		 * Initiates a DnD drag
		 */
	    public void dragGestureRecognized( DragGestureEvent dragEvent )
	    {
	        DefaultMutableTreeNode selectedNode = getSelectedNode();
	        if ( selectedNode != null )
	        {
	            // This cast needs every draggable node to hold a Transferable. A category node
	            // holds a CategoryInfo, so dragging a selected category throws ClassCastException
	            // here.
	            Transferable transferable = (Transferable) selectedNode.getUserObject();
	            Cursor cursor = DragSource.DefaultMoveDrop;
	            dragSource.startDrag( dragEvent, cursor, transferable, this );
	        }
	    }
	       
	    /**
	     * Ends a DnD drag
	     */
		public void dragDropEnd(DragSourceDropEvent dropSourceDropEvent) 
		{
			// don't care
		}
	
		/**
		 * Enters a DnD drag
		 */
		public void dragEnter(DragSourceDragEvent event) 
		{
			// don't care			
		}
	
		/**
		 * Exits a DnD drag
		 */
		public void dragExit(DragSourceEvent event) 
		{
			// don't care			
		}
	
		/**
		 * Performed during a DnD drag
		 */
		public void dragOver(DragSourceDragEvent event) 
		{
			// don't care			
		}
	
		/**
		 * Perform when the DnD drag action changes
		 */
		public void dropActionChanged(DragSourceDragEvent event) 
		{
			// don't care			
		}
    
	    /**
	     * Perform when a DnD drag enters the target
	     */
		public void dragEnter( DropTargetDragEvent event ) 
		{
		}
		
		/**
		 * Perform when a DnD drag exits the target
		 */
		public void dragExit( DropTargetEvent event ) 
		{
		}
		
	    /**
	     * Perform when a DnD drag is over the target
	     */
		public void dragOver( DropTargetDragEvent event )
	    {
		    Point loc = event.getLocation();
		    // validDropTarget is given the source path, and rejects the drag when
		    // _selectedTreePath is null.
		    if (validDropTarget(getPathForLocation(loc.x, loc.y), _selectedTreePath))
		    	event.acceptDrag(DnDConstants.ACTION_MOVE);
		    else
		    	event.rejectDrag();
	    }
	
		/**
		 * Perform when a DnD is dropped onto the target
		 */
	    public void drop( DropTargetDropEvent event )
	    {
	        try
	        {
	            Transferable tr = event.getTransferable();
	            
	            // only accept attachment data
                if( !tr.isDataFlavorSupported( AttachmentInfo.ATTACHMENT_FLAVOR ) )
                {
                    event.rejectDrop();
                    return;
                }
	            
                String attachmentName = (String) tr.getTransferData( AttachmentInfo.ATTACHMENT_FLAVOR );
                
                // prevent incompatible drops
                Point p = event.getLocation();
			    TreePath targetPath = getPathForLocation(p.x, p.y);
			    if (!validDropTarget(targetPath, _selectedTreePath))
			    {
			    	event.rejectDrop();
			    	return;
			    }
			    
			    // get the category in which we're going to stick the node and the
			    // node where the drop will occur
			    int modIndex = 0;
				DefaultMutableTreeNode targetCategory = (DefaultMutableTreeNode)targetPath.getLastPathComponent();
				if (targetCategory.getUserObject() instanceof AttachmentInfo)
				{
					// The insert index is the hovered attachment's position, so the moved node
					// lands just before it.
					modIndex = targetCategory.getParent().getIndex(targetCategory);
					targetCategory = (DefaultMutableTreeNode)targetCategory.getParent();
				}
				
				// delete the node we are moving from its parent
	            DefaultMutableTreeNode sourceCategory = (DefaultMutableTreeNode)getSelectedNode().getParent();

	            DefaultMutableTreeNode attachmentUserInfo = new DefaultMutableTreeNode(new AttachmentInfo(attachmentName));
	            try
	            {
	            	// The tree node is detached before the model lookup, so a failed lookup still
	            	// leaves the display changed.
	            	sourceCategory.remove(getSelectedNode());

				    targetCategory.insert(attachmentUserInfo, modIndex);
				    
				    VmDocumentModel model = (VmDocumentModel)((WmiMathDocumentView)VisualModelerFrameWindow.getActiveDocument()).getModel();
				    // Here the "Custom:" name is tried first, the reverse of
				    // getAttachmentForPath's order.
				    VmAttachment attachment = model.getAttachment("Custom:" + attachmentName);
				    if (attachment == null)
				    	attachment = model.getAttachment(attachmentName);
				    if (attachment == null)
				    	return;
				    
				    CategoryInfo categoryInfo = (CategoryInfo)targetCategory.getUserObject();
				    // Only the category is stored in the model. The position within the category
				    // isn't kept, so a refresh reorders by model index.
				    attachment.setCategory(categoryInfo.getIndex());
				    event.acceptDrop(DnDConstants.ACTION_MOVE);
	            }
	            catch (IllegalStateException ex)
	            {
	                event.rejectDrop();
	            }

	            // dropComplete(true) is reported even after rejectDrop in the
	            // IllegalStateException path.
	            event.getDropTargetContext().dropComplete( true );

	            // Now update the tree
	            DefaultTreeModel model = (DefaultTreeModel)getModel();
	            model.reload(sourceCategory);
				model.reload(targetCategory);
				
				// expand the new category
				TreePath selPath = new TreePath(targetCategory.getPath());
				this.expandPath(selPath);
	        }
	        catch( IOException io )
	        {
	            event.rejectDrop();
	        }
	        catch( UnsupportedFlavorException ufe )
	        {
	            event.rejectDrop();
	        }
	    }
	
		/**
		 * Perform when a DnD drag changes action
		 */
		public void dropActionChanged(DropTargetDragEvent event) 
		{
		}
		
		/**
		 * Returns whether the given source and target nodes forms a valid DnD
		 * drop operation
		 * 
		 * @param targetPath Path under which we are currently
		 * @param oldPath Path where the source node came from 
		 * @return Whether the given source and target nodes forms a valid DnD
		 *          drop operation
		 */
		private boolean validDropTarget(TreePath targetPath, TreePath oldPath)
		{
			// no target at location of drop
			if (targetPath == null)
				return false;
			
			// no source node selected in this tree
			if (oldPath == null)
				return false;
			
			// target does not allow children
			DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode)targetPath.getLastPathComponent();
			// DefaultMutableTreeNode allows children by default, so this check alone doesn't
			// exclude attachment nodes as targets.
			if (!targetNode.getAllowsChildren())
				return false;
			
			// do not drag a node over itself
			if (targetPath.equals(oldPath))
				return false;

			// do not drag a node into a child
			if (oldPath.isDescendant(targetPath))
				return false;
			
			// do not drag to the same parent
			if (oldPath.getParentPath().equals(targetPath))
				return false;

			return true;
		}
    }
    
	/** Custom renderer to highlight entire line if selected */
    private static class AttachmentCellRenderer extends DefaultTreeCellRenderer 
    {
		private static final long serialVersionUID = -5275146805992364649L;
		
		/**
		 * Returns the component for this cell renderer
		 */
	    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	    {
	    	// A fresh JLabel is made for every cell instead of reusing the renderer, so the icons
	    	// cleared in the static block never show. The hidden root gets an empty label.
	    	JLabel label = new JLabel();
	    	DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	    	if (node.getUserObject() instanceof AttachmentInfo)
	    	{
	    		// attachment node
	    		String attachmentName = ((AttachmentInfo)node.getUserObject()).getAttachmentName();
	    		if (attachmentName.startsWith("Custom:"))
	    			attachmentName = attachmentName.substring("Custom:".length());
	    		
	    		label = new JLabel(attachmentName);
	    	}
	    	else
	    	{
	    		if (!node.isRoot())
	    		{
		    		// category node
		    		CategoryInfo categoryInfo = (CategoryInfo)node.getUserObject();
		    		label = new JLabel(categoryInfo.getName());
		    		
		    		// bold font
		    		label.setFont(label.getFont().deriveFont(Font.BOLD));
	    		}
	    			    		
    		}
	    	
	    	// Selection is checked against the tree's current path, not the selected parameter,
	    	// and the whole label is made opaque so the highlight covers its full width.
	    	if (tree.getSelectionPath() != null && tree.getSelectionPath().getLastPathComponent().equals(node))
	    	{
	    	    label.setOpaque(true);
	    	    label.setBackground(getBackgroundSelectionColor());
	    	    label.setForeground(getTextSelectionColor());
	    	}
	    	
	    	return label;
	    }
    }
	
    /** custom, modal dialog box for removing an attachment from the document */
	private class ConfirmDeleteDialog extends VmDialog
	{
		private static final long serialVersionUID = 6771553016520214641L;

		/** Dialog boxes experience a potential gray area as to when they are done
		 * when visible. Therefore, store the value for export to 'global' data
		 * when popping down. 
		 */
		public ConfirmDeleteDialog(JFrame parentFrame)
		{
			super(parentFrame, true);
			// The shared flag is reset before showing, so a closed or cancelled dialog reads as
			// not confirmed.
			_deleteConfirmed = false;
			
			setTitle(mapResourceKey("CONFIRM_REMOVAL"));
			
			layoutDialog();
		}
		
		protected String getResourcePath()
		{
			return "com.tallezo.visualmodeling.controller.view.resources.View";
		}

		protected void okAction()
		{
			_deleteConfirmed = true;
			super.okAction();
		}

		protected void addComponents()
		{
			getContentPane().setLayout(new GridLayout(2, 1));
		    getContentPane().add(createLabel("CONFIRM_REMOVAL_LABEL"));
		    getContentPane().add(createDefaultButtonsPanel());
		}
	}
	
	/** custom, modal dialog box to rename in palette */
	private class ConfirmRenameDialog extends VmDialog
	{
		private static final long serialVersionUID = 3733683380619476768L;
		private boolean _isCustomComponent = false;

		/** Dialog boxes experience a potential gray area as to when they are done
		 * when visible. Therefore, store the value for export to 'global' data
		 * when popping down. 
		 */
		public ConfirmRenameDialog(JFrame parentFrame, boolean isCustomComponent)
		{
			super(parentFrame, true);

			_isCustomComponent = isCustomComponent;
			_renameConfirmed = false;		
			setTitle(mapResourceKey("CONFIRM_RENAME"));
			
			layoutDialog();
		}
		
		protected String getResourcePath()
		{
			return "com.tallezo.visualmodeling.controller.view.resources.View";
		}

		protected void okAction()
		{
			_renameConfirmed = true;
			super.okAction();
		}

		protected void addComponents()
		{
			getContentPane().setLayout(new GridLayout(2, 1));
			if (_isCustomComponent)
		        getContentPane().add(createLabel("CONFIRM_RENAMECUSTOM_LABEL"));
			else
		        getContentPane().add(createLabel("CONFIRM_RENAME_LABEL"));
		    getContentPane().add(createDefaultButtonsPanel());
		}
	}
	
	/** modal dialog box for collecting names from the user */
	private class NameQueryDialog extends VmDialog
	{
		private static final long serialVersionUID = -1731678481458295403L;
		private String _name;
		private JTextField _namef;

		/** Dialog boxes experience a potential gray area as to when they are done
		 * when visible. Therefore, store the value for export to 'global' data
		 * when popping down. 
		 */
		public NameQueryDialog(String defaultName, JFrame parentFrame, String nameKey)
		{
			super(parentFrame, true);

			setTitle(mapResourceKey(nameKey));
			if (defaultName == null)
				_name = "";
			else
				_name = defaultName;
			
			layoutDialog();
			// The name dialog resets _renameConfirmed after layout, so it reflects only this
			// prompt. The rename loop depends on its OK setting the flag.
			_renameConfirmed = false;		
		}
		
		protected String getResourcePath()
		{
			return "com.tallezo.visualmodeling.controller.view.resources.View";
		}

		protected void okAction()
		{
			_renameConfirmed = true;
			// The text is read before super.okAction() pops the dialog down, so getName returns
			// the edited value after setVisible returns.
			_name = _namef.getText();
			super.okAction();
		}

		protected void cancelAction()
		{
			// A null name tells the rename loop that the user cancelled.
			_name = null;
			super.cancelAction();
		}
		
		public String getName()
		{
			return _name;
		}

		protected void addComponents()
		{
			getContentPane().setLayout(new GridLayout(2, 1));
			
			_namef = new JTextField(20);
			_namef.setText(_name);
			_namef.setSelectionStart(0);
			// The whole default name is preselected so that typing replaces it. _name is non-null
			// here because the constructor maps null to "".
			_namef.setSelectionEnd(_name.length());
			getContentPane().add(_namef);
			
		    getContentPane().add(createDefaultButtonsPanel());
		}
	}
}
