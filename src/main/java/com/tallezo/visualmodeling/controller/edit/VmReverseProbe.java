package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.view.VmProbeView;

import java.awt.event.ActionEvent;

/**
 * This action enabled the learner to toggle the reversed status of the 
 * Probe Output path in Structured Modelling. 
 */
public class VmReverseProbe extends VmEditCommand {
	
	/**
     * A version number for this class so that it can be serialized.
     */
	private static final long serialVersionUID = -7197186937193699603L;
	
	public static final String RESOURCES = "com.tallezo.visualmodeling.controller.edit.resources.Edit"; //$NON-NLS-1$
	
	/**
	 * Resources are loaded once per class and used here for the update label.
	 */
	protected static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(VmReverseProbe.RESOURCES);

	/**
	 * These print options are shared and static, and are set to inline format when the class
	 * loads.
	 */
	private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
	
	static {
        //we want the LPrint format used to be inline
        PRINT_OPTIONS.setInLineIfPossible(true);
	}
	
	public VmReverseProbe() {
		super("Edit.Reverse");
	}

	/**
	 * We will consider this option enabled if the probe has a flow constraint
	 * on it. 
	 */
	public boolean isEnabled(WmiView view) {
	    boolean result = false;
	    
	    WmiMathDocumentView documentView = view != null ? view.getDocumentView() : null;
	    VmProbeView probeView = VmProbeView.getSelectedProbe(documentView);
	    VmProbeModel probe = probeView != null ? (VmProbeModel)probeView.getModel() : null;

	    if (probe != null) {
	        WmiMathDocumentModel document = probe.getDocument();

	        // Here the read lock is requested with false, unlike the true used elsewhere in this
	        // package. The probe info is read only if the lock is granted.
	        if (WmiModelLock.readLock(document, false)) {
	            try {
	                ProbeInfo probeInfo = probe.getProbeInfo();

	                if (probeInfo != null) {
	                    result = probeInfo.hasFlow();
	                }
	           } catch (WmiNoReadAccessException e) {
	                WmiErrorLog.log(e);
	            } finally {
	                WmiModelLock.readUnlock(document);
	            }
	        }
	    }

	    return result;
	}
	
	/**
	 * Called by the superclass when the action is performed. Toggles the reversed attribute
	 * of the selected probe. 
	 */
	@Override
	public void doCommand(ActionEvent evt)
		throws WmiNoReadAccessException, WmiNoWriteAccessException {

		Object source = evt.getSource();
		if (source instanceof WmiView) {
			
			WmiView view = (WmiView)source;
			
			WmiMathDocumentView docView = view.getDocumentView();
			
			if(docView != null) {
				
				VmProbeView selectedProbe = VmProbeView.getSelectedProbe(docView);
				 
				if(selectedProbe != null) {
					
					VmProbeModel probeModel = (VmProbeModel)selectedProbe.getModel();

					if(probeModel != null) {
						// The probe info is read from the attribute set, and only when it is a
						// probe attribute set. For any other set the command does nothing.
						ProbeInfo info = null;
						WmiAttributeSet wmiAttributeSet = probeModel.getAttributes();
						if(wmiAttributeSet instanceof VmProbeModel.ProbeAttributeSet) {
							VmProbeModel.ProbeAttributeSet probeSet = (VmProbeModel.ProbeAttributeSet)wmiAttributeSet;
							info = probeSet.getProbeInfo();				
						}
						
						if(info != null) {

							// copy the probe info, not the reference
							info = info.copy();
							info.setReversed(!info.isReversed());
							
							probeModel.setProbeInfo(info);
							
							VmDocumentModel model = (VmDocumentModel)docView.getModel();
							
							try {
			                    // An update failure is ignored here, so the toggle is kept without
			                    // a recorded update.
			                    model.update(_resources.getStringForKey("Edit.Probe.menuitem")); //$NON-NLS-1$
							} catch(WmiNoUpdateAccessException e) {
							    // ignore
							}
						}
					}
				}
			}
		}
	}
}
