/*
 * Fills and refreshes an inspector with the settings parameter groups of the "Main" submodel. Both
 * notification methods call populateInspector. It rebuilds only when the source view changed or
 * the inspector is marked invalid. The rebuild runs under write locks on the inspector model and
 * the document model, and the inspector then registers with a fresh synchronizer.
 * expandSettingsSection repopulates first, then collapses every settings group except the named
 * one and records each state on the source view. All of this works through inherited fields:
 * _sourceDoc, _docView, _valid, _sync, _submodel and _collapsibleSections.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The inspector for the settings parameters of the 'Main' submodel.
 */
public class VmSettingsInspector  extends VmParameterInspector {

    private static final long serialVersionUID = 1;

    /**
     * The first two names are looked up as parameters of the Main submodel. The third is never
     * looked up; populateInspector builds it itself.
     */
    public static final String SIMULATION_GROUP = "simulation";
    public static final String MULTIBODY_GROUP = "world";
    public static final String VISUALIZATION_GROUP = "construction";
    
    /**
     * expandSettingsSection toggles only the sections named here and leaves any other collapsible
     * section as it is.
     */
    private static List<String> settingsSectionTitles;
    
    static {
	settingsSectionTitles = new ArrayList<String>();
	settingsSectionTitles.add(SIMULATION_GROUP);
	settingsSectionTitles.add(MULTIBODY_GROUP);
	settingsSectionTitles.add(VISUALIZATION_GROUP);
    }
    public JComponent getJComponent() {
	return _scroller;
    }

    @Override
    public void syncCompleteNotify() {
        // The same source view is passed back in, so whether a rebuild happens depends on _valid
        // rather than on a change of source.
        this.invalidate();
        this.populateInspector(this._sourceDoc);
    }    

    public void updateNotify(VmDocumentView docView) {
        this.populateInspector(docView);
    }

    /**
     * populate the parameter inspector using the relevant model
     * @param docView the document view whose model supplies the parameters
     */
    private void populateInspector(VmDocumentView docView) {
        // An edit field that is active on this inspector's view is closed first, even when no
        // rebuild follows.
        VmInspectorEditFieldView activeEditView = VmInspectorEditFieldView.getActive();
	if(activeEditView != null 
	        && activeEditView.getDocumentView() == this._docView) {
	    activeEditView.setInactive();
        }
	
        VmDocumentModel vmModel = docView != null ? (VmDocumentModel)docView.getModel() : null;
        
        // updateNotify or syncCompleteNotify can be called if the document has actually changed or if parameters
        // have been edited.
        boolean sourceChanged = this._sourceDoc != docView;
        this._sourceDoc = docView; 
        
        // If the view is no longer valid for some reason, always update.
        if(this._docView != null && (sourceChanged || !this._valid)) {
            this._valid = true;
            // Each rebuild gets a new synchronizer; this inspector registers as its watcher only
            // after the parameters are populated.
            this._sync = new VmListSynchronizer(true);

            WmiMathDocumentModel modelInspectorModel = (WmiMathDocumentModel)this._docView.getModel();
            
            // Locks are taken on the inspector model first and then on the document model, if
            // there is one. The finally block releases the same pair.
            WmiModelLock.writeLock(modelInspectorModel, true);
            if (vmModel != null ) {
        	WmiModelLock.writeLock(vmModel, true);
            }
            try {
                // clear out any old parameters
                int numOldChildren = modelInspectorModel.getChildCount();
                if (numOldChildren > 0) {
                    modelInspectorModel.removeChildren(0, numOldChildren);
                }
                
                // populate the parameter inspector with the parameters in the
                // Main model
                VmSubmodel mainModel = vmModel != null ? vmModel.getSubmodel("Main") : null;
                this._submodel = mainModel;
                List<VmSubmodel.VmModelParameter> allParams = new ArrayList<VmSubmodel.VmModelParameter>();
                
                if (mainModel != null) {
                    // add the simulation and world parameter groups to `allParams`
                    VmSubmodel.VmModelParameter param = mainModel.getParameter(SIMULATION_GROUP);
                    if (param != null) {
                        allParams.add(param);
                    }
                    param = mainModel.getParameter(MULTIBODY_GROUP);
                    if (param != null) {
                        allParams.add(param);
                        
                        // add a hidden construction group alongside the world group
                        Dag emptyList = DagUtil.createListDag(new Dag[]{});
                        VmSubmodel.VmModelParameter constructionParam = new VmSubmodel.VmModelParameter(VISUALIZATION_GROUP, 
                                														"DFP.World", 
                                														emptyList, "");
                        constructionParam.addExtraField("visible", DagUtil.createNameDag("false"));
                        allParams.add(constructionParam);
                    }
                }
                
                List<VmSubmodel.VmModelParameter> groupModels = new ArrayList<VmSubmodel.VmModelParameter>();
                List fieldModels = new ArrayList();
                if (vmModel != null) {
                    // The two output lists are filled by this call but are not read afterwards in
                    // this method.
                    this.populateParameterInspector(docView, "Main", null,  // This inspector is always for 'Main'
                                                    vmModel, modelInspectorModel, 
                                                    allParams, groupModels, fieldModels);
                }
                
                this._sync.addWatcher(this);
                // The rebuilt inspector model is pushed to its view while the locks are still
                // held.
                modelInspectorModel.update(null);
            } catch (WmiNoReadAccessException e) {
                // Each access or index failure is only logged. The locks are still released in
                // finally, so a partly rebuilt inspector can remain.
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
        	WmiModelLock.writeUnlock(modelInspectorModel);
        	if (vmModel != null) {
        	    WmiModelLock.writeUnlock(vmModel);
        	}
            }
        }
    }
    
    /**
     * Expands the settings section with the supplied name
     * @param sectionName the name of the section to expand.
     */
    public void expandSettingsSection(String sectionName) {
	// ensure the document is consistent with the current model before we manipulate the view
	populateInspector(_sourceDoc);
	
	WmiMathDocumentModel modelInspectorModel = (WmiMathDocumentModel)this._docView.getModel();
	WmiModelLock.writeLock(modelInspectorModel, true);
	try {
	    // Only the settings groups are toggled: the named one opens and the others close. A name
	    // that matches none of them closes all three. Each state is also stored on the source
	    // view.
	    for (String name : this._collapsibleSections.keySet()) {
		if (settingsSectionTitles.contains(name)) {
		    VmInspectorGroupModel group = this._collapsibleSections.get(name);
		    if (name.equals(sectionName)) {
			group.addAttribute("collapsed", false);
			_sourceDoc.setModelSettingsCollapsed(name, false);
		    } else {
			group.addAttribute("collapsed", true);
			_sourceDoc.setModelSettingsCollapsed(name, true);
		    }
		}
	    }
	    modelInspectorModel.update(null);
	} catch (WmiNoWriteAccessException e) {
	    WmiErrorLog.log(e);
	} catch (WmiNoUpdateAccessException e) {
	    WmiErrorLog.log(e);
	} finally {
	    WmiModelLock.writeUnlock(modelInspectorModel);
	}
    }
 
}
