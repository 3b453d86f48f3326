package com.tallezo.visualmodeling.msg.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmRootView;

import java.util.HashSet;

/**
 * The <code>MsgConstructDocView</code> maintains a container for all
 * physical constructs displayed in a MSG Multibody editor window.  It
 * forms the view/controller interface to the parent model for
 * constructs.
 */
public class MsgConstructDocView extends WmiMathDocumentView implements WmiModelObserver {
    private static final long serialVersionUID = -1263744354400357643L;
    private MsgPartAssemblyView rootPAView;  // Root construct view
    private WmiModelObserver nextObserver;
    
    // Controls whether cached offsets are updated after the next layout
    private boolean updateOffsetAfterLayout = true;
    
    /**
     * Constructs a <code>MsgConstructDocView</code> corresponding to
     * a particular multibody parent model.  An optional assembly icon
     * model (<code>VmIconModel</code>) can be defined to specify the
     * user-specified root construct.  If the assembly icon is not
     * provided, then the first child of the model is used.
     *
     * @param model     The parent model representing the multibody document
     * @param rootModel The root assembly model or icon
     */
    public MsgConstructDocView(VmDocumentModel model, VmIconModel rootModel) throws WmiNoReadAccessException {
        super(model);
        
        // Register for changes and construct root model
        model.addObserver(this);
        VmSubmodel rootAssembly;
        // Without an explicit root icon, the first child of the document model is taken as the
        // root assembly.
        if (rootModel == null) {
            rootAssembly = (VmSubmodel) model.getChild(0);
        } else {
            rootAssembly = model.getSubmodel(rootModel.getComponentName());
        }
        rootPAView = new MsgPartAssemblyView(this, rootAssembly, rootModel, null);
    }
    
    public void updateView() throws WmiNoReadAccessException {
        super.updateView();
    }
    
    /**
     * Returns the view object representing the assembly
     * corresponding to this editor.
     * 
     * @return a <code>MsgPartAssemblyView</code> 
     *   of the root assembly in this document.
     */
    public MsgPartAssemblyView getRootPAView() {
        return rootPAView;
    }
    
    /**
     * Layout all of the child views in this document. Note that the view and document need read lock.
     */
    @Override
	public void layoutView() {
    	boolean haveDocReadLock = false;
    	// The flag is set on entry and cleared again on exit.
    	this.isInLayout = true;
    	try {
    		// Acquire a read lock unless a write lock is already held
    		if (!WmiModelLock.ownsWriteLock(getModel())) {
    			haveDocReadLock = WmiModelLock.readLock(getModel(), true);
    		}
    		rootPAView.layoutView();
    		
    		// Store the scene radius and center of each canvas camera
    		final VmDocumentView docView = VisualModelerFrameWindow.getCanvasPanel().getActiveDocument();
    		
    		// Both the construct and playback canvases get the fit radius and center stored; a
    		// missing canvas or camera is skipped.
    		for (MsgCanvasInfo info : new MsgCanvasInfo[]{ 
					docView.getCanvasInfo(VmDocumentView.ViewMode3D.CONSTRUCT),
					docView.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK) }) {
	    		
    			MsgCamera camera = null;
    			if (info != null) {
    				camera = info.getActiveCamera();
    			}            		
    			if (camera != null) {
    				info.setPersistedValue("sceneradius", Float.valueOf(camera.getFitRadius()).toString());
    				info.setPersistedValue("scenecenter", camera.getFitCenter().toString());
    			}
    		}
    		
    		// Offsets are refreshed only on the first layout or after updateOffsetAfterLayout()
    		// requests it, and the flag is cleared once refreshed.
    		if(updateOffsetAfterLayout){
    			updateOffsets();
    			updateOffsetAfterLayout = false;
    		}
    	} catch (WmiNoReadAccessException nra) {
    		WmiErrorLog.log(nra);
    	} finally {
    		this.isInLayout = false;
    		if (haveDocReadLock) {
    			WmiModelLock.readUnlock(this.getModel());
    		}
    	}
    }
    
    public void updateOffsetAfterLayout(){
    	updateOffsetAfterLayout = true;
    }
    
    public WmiModelObserver getNextObserver() {
        return nextObserver;
    }
    
    public void registerObserver() {
        if (getModel() != null ) {
            getModel().addObserver(this);
        }
    }
    
    public void releaseObserver() {
        if (getModel() != null) {
            getModel().releaseObserver(this);
        }
    }
    
    public void setNextObserver(WmiModelObserver observer) {
        nextObserver = observer;
    }
    
    /**
     * Prompts dependent construct views to update any cached offsets.
     *
     * @throws WmiNoReadAccessException if there was a problem
     *   updating any parameter
     */
    public void updateOffsets() throws WmiNoReadAccessException {
        rootPAView.updateCachedOffsets();
    }
    
    public WmiSelection getSelection() {
        WmiSelection selection = null;
        WmiModelObserver observer = getModel().getObserver();
        // Walks the observer chain until it reaches a document or root view that can supply a
        // selection; if none is found, the view's own selection is used.
        while (selection == null && observer != null) {
            if (observer instanceof VmDocumentView) {
                selection = ((VmDocumentView)observer).getSelection();
                break;
            } else if (observer instanceof VmRootView) {
                VmRootView rootView = (VmRootView)observer;
                selection = rootView.getDocumentView().getSelection();
                break;
            }
            observer = observer.getNextObserver();
        }
        if (selection == null) {
            selection = super.getSelection();
        }
        return selection;
    }
    
    /**
     * Updates the view list and connections list for the editor window.
     *
     * @throws WmiNoReadAccessException if there was a problem
     *   reading all of the view layout information
     */
    public void updateViewTree(HashSet<MsgConstructView> viewList, HashSet<MsgConnection> connectionList) throws WmiNoReadAccessException {
        HashSet<String> modelViewList = new HashSet<String>();
        // modelViewList collects the views found while walking the assembly tree from the root
        // view.
        rootPAView.updateViewTree(modelViewList, viewList, connectionList);
        ((VmDocumentAttributeSet)getModel().getAttributes()).getMultibodyAttribute().clone().removeAllBut(modelViewList);
    }
    
    public MsgConstructView getViewByQualifedName(String qualifiedName) {
        MsgConstructView currentView = rootPAView;
        // Qualified names use "::" between levels, for example "a::b" resolves child "a" of the
        // root and then child "b" of that.
        String[] nameComps = qualifiedName.split("::");
        for (String s : nameComps) {
            // Descent stops at the first non-assembly view, and the view reached so far is
            // returned; an unmatched name can yield null.
            if (currentView instanceof MsgPartAssemblyView) {
                currentView = ((MsgPartAssemblyView) currentView).getChildByName(s);
            } else {
                break;
            }
        }
        return currentView;
    }
}
