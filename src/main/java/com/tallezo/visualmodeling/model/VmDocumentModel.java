package com.tallezo.visualmodeling.model;

import com.jme.math.Vector3f;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.MsgCanvasImplementor;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.components.VmParameterResources.ModelicaUnit;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProbesPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultsPalette;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride.InitialConditionType;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.visualmodeling.msg.view.MsgPathToGroundUtil;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.util.VmAttachmentUtil;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class VmDocumentModel extends WmiMathDocumentModel implements VmMetaDataSupport {
	

    public static interface VmModelDiagnosticsListener {
    	void reportModelDiagnosticsMessage(String title, String message); 
   }
    
    
    public static interface SubsystemRemovalListener {
    	void removeSubsystemNotification(VmDocumentModel doc, String subsystemName);
    }
    
	/**
	 * Number of children we should allocate room for in our internal array
	 * of child models.  This should be the number of submodels we automatically
	 * create when we instantiate this model.  This should, of course, be greater
	 * than 0.
	 */
	public static final int INITIAL_CHILD_COUNT = 1;

	private static final Rectangle2D DEFAULT_BOUNDS = new Rectangle2D.Double(0.0, 0.0, 200.0, 200.0);
	private static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;
	private static final Color DEFAULT_GRID_COLOR = Color.LIGHT_GRAY;
	private static final int DEFAULT_GRID_SPACING = 50;

	public static final int LIBRARY_SUBMODEL_INDEX = -1;

	public static final String MAIN_MODEL_NAME = "Main";

	protected WmiAttributeSet createCompatibleAttributeSet() {
		return new VmDocumentAttributeSet();
	}
    
    /**
     * Initializes a new VmDocumentModel with its root subsystem
     */
    public VmDocumentModel() {
        this(true);
    }

    /**
     * Initializes a new VmDocumentModel, optionally creating the root subsystem.
     */
    public VmDocumentModel(boolean insertInitialChild) {
        super();
        this._plotWindowConfig = new ArrayList<WindowConfig>();
        // Step 1 sizes the child array to INITIAL_CHILD_COUNT, which must be at least 1 because
        // the root subsystem goes in slot 0.
        if(insertInitialChild) {
	        //1. allocate room for child models
	        super.children = new WmiModel[INITIAL_CHILD_COUNT];
	
	        // Building the root subsystem needs the write lock; it is always released, even when
	        // setup fails.
	        WmiModelLock.writeLock(this, true);
	        try {
		        //2. submodel for main canvas
		        VmSubmodel mainSubmodel = new VmSubmodel(this);
		        final String name = getDefaultRootSubsystemName();
		        // The root name is registered first so createComponentName never hands out the
		        // same name.
		        this.registerComponentName(name);
		        mainSubmodel.setModelName(name);
		        mainSubmodel.addAttribute("shared", Boolean.FALSE);
		        super.children[0] = mainSubmodel;
	            super.children[0].setParent(this);
		        super.length = 1;
		
	            markDirty(super.children[0]);
		        //3. add global parameters
		        //store them in the attribute set
		        try {
					addParameters(BASE_PARAMS);
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				}
				// Forces the document's attribute set to be created now.
				this.getAttributes();
				
	        } catch (WmiNoWriteAccessException e) {
	            WmiErrorLog.log(e);
	        } catch (Throwable t){
	        	t.printStackTrace();
	        } finally {
	            WmiModelLock.writeUnlock(this);
	        }
        }
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiModel#getTag()
     * @return always VmModelTag.VM_DOCUMENT
     */
    public WmiModelTag getTag() {
        return VmModelTag.VM_DOCUMENT;
    }
	
	
	/**
	 * A hook for notifying the diagnostics system that things
	 * are broken.
	 */

	private static VmModelDiagnosticsListener _diagnosticsListener = null;


        public static void setDiagnosticsListener(VmModelDiagnosticsListener diagnosticsListener) {
            _diagnosticsListener = diagnosticsListener;
        }

    public void resetCanvasInfo(){
    	_constructInfo = new MsgCanvasInfo(true);
    	_playbackInfo = new MsgCanvasInfo(false);
    	_cachedFrame  = new HashMap<String, float[]>();
    	
    }
    public void resetCanvasInfo(MsgCanvasInfo constructInfo, MsgCanvasInfo playbackInfo, Map<String, float[]> cachedFrame){
    	_constructInfo  = constructInfo;
    	_playbackInfo   = playbackInfo;
    	_cachedFrame    = cachedFrame ;
    	
    }
    
	
	/**
	 * Applies the values of the given parameters to the matching parameters
	 * of the document and removes the applied ones from <code>newParams</code>.
	 * 
	 * Returns whether the given parameter names differ from the document's.
	 * 
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	public boolean setParameters(final List<VmSubmodel.VmModelParameter> newParams) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException 
	{
		List<VmSubmodel.VmModelParameter> existingParams = getParameters();
		
		// A different count already means the names changed; otherwise every existing name must
		// appear among the new ones.
		boolean paramsChanged = (newParams.size()!=existingParams.size());
		
		if (!paramsChanged)
			paramsLoop:
			for (VmSubmodel.VmModelParameter existing : existingParams) {
				boolean matchedParam = false; 
				String name = existing.getName();
				for (VmSubmodel.VmModelParameter newParam : newParams)
					if (newParam.getName().equals(name)) {
						matchedParam = true;
					}			
				if (!matchedParam) {
					paramsChanged = true;
					break paramsLoop;
				}
			}
	
		
		List<VmSubmodel.VmModelParameter> matchedParams = new ArrayList<VmSubmodel.VmModelParameter>();
		
		// Matches are collected first and removed afterwards, since removing from newParams while
		// the recursive pass iterates it would throw ConcurrentModificationException.
		setParameters(getChild(0), "", newParams, matchedParams);
		for (VmSubmodel.VmModelParameter matched : matchedParams) {
			newParams.remove(matched);
		}
		
		return paramsChanged;
	}
	
	
	public String getNextDefaultProbeName(){
		
		if(this._resources == null){
			this._resources = WmiResourcePackage.getResourcePackage(VmDocumentModel.RESOURCES);
		}
		
		String probePrefix = this._resources.getStringForKey("Probe_Prefix");
		
		// The counter only rises, so names stay unique within a session but are not checked
		// against existing probes.
		return probePrefix + String.valueOf(_probeCounter++);
	}
	
	
	/**
	 * For each entry of existingParams, copies it into updatedParams, replacing it by a merged copy whose
	 * value comes from the first entry of newParams named prefix + its name. Matched entries
	 * of newParams go into matchedParams. Returns true if any name matched.
	 */
	public boolean setParameters(final List<VmSubmodel.VmModelParameter> existingParams, List<VmSubmodel.VmModelParameter> updatedParams, String prefix, List<VmSubmodel.VmModelParameter> newParams, List<VmSubmodel.VmModelParameter> matchedParams) {
		boolean changed = false;
		
		for (VmSubmodel.VmModelParameter existing : existingParams) {
			updatedParams.add(existing);
			String name = prefix + existing.getName();
			for (VmSubmodel.VmModelParameter newParam : newParams) {
				
				if (newParam.getName().equals(name)) {
					Dag newValue = newParam.getValue();
					if (DagUtil.isExpSeq(newValue) &&
							newValue.getLength()==1)
						newValue = newValue.getChild(0);
					if (!changed) changed = true;
						
					VmModelParameter merged = existing.createCopy();
					updatedParams.remove(existing);
					updatedParams.add(merged);
					
					//handle WithUnits
					if (DagUtil.isFunctionNamed(newValue, "WithUnits")) {
						Dag[] newValueParts = DagUtil.getFunctionArguments(newValue);
						// A WithUnits call without exactly two arguments leaves the merged copy
						// with its old value and does not record the match, so the caller keeps
						// that parameter.
						if (newValueParts.length!=2)
							continue;
						merged.setValue(newValueParts[0]);
						merged.addExtraField("displayunit", newValueParts[1]);
					} else {
						merged.setValue(newValue);
						Map<String, Dag> extraFields = merged.getExtraFields();
						if (extraFields != null)
							extraFields.remove("displayunit");
					}
					matchedParams.add(newParam);
					break;
				}	
			}
		}

		return changed;
	}
	
	/**
	 * Walks the model tree depth-first; nested names are qualified with the component name and a
	 * period. For example, parameter k of icon spring1 inside icon sub gets the name
	 * sub.spring1.k.
	 */
	public void setParameters(WmiModel m, String prefix, List<VmSubmodel.VmModelParameter> newParams, List<VmSubmodel.VmModelParameter> matchedParams) throws WmiNoReadAccessException, WmiNoWriteAccessException 
	{
		if (m instanceof VmSubmodel)
		{
			VmSubmodel s = (VmSubmodel)m;
			VmDiagramModel dg = s.getDiagramCanvas();
			for (int i=0; i<dg.getChildCount(); ++i) {
				setParameters(dg.getChild(i), prefix, newParams, matchedParams);
			}
			// Only the root submodel's own parameters are written here; nested subsystem
			// parameters are reached through their icons with a non-empty prefix.
			if (prefix.length()==0) {
				VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)s.getAttributes();
				if (attrs != null) {
					List<VmSubmodel.VmModelParameter> existingParams = attrs.getParameters();
					List<VmSubmodel.VmModelParameter> updatedParams = new ArrayList<VmSubmodel.VmModelParameter>(existingParams.size());
					boolean changed = setParameters(existingParams, updatedParams, prefix, newParams, matchedParams);
					if (changed) {
						attrs._parameters = updatedParams;
						s.setAttributes(attrs);
					}
				}
			}
		}
		else if (m instanceof VmIconModel)
		{
			boolean changed = false;
			List<VmSubmodel.VmModelParameter> updatedParams = new ArrayList<VmSubmodel.VmModelParameter>();
			VmIconModel icon = (VmIconModel)m;
			
			List<VmSubmodel.VmModelParameter> existingParams = icon.getParameters();
			if (existingParams != null) {
				updatedParams = new ArrayList<VmSubmodel.VmModelParameter>(existingParams.size());
				changed = setParameters(existingParams, updatedParams, prefix+icon.getComponentName()+".", newParams, matchedParams);
			}
			
			VmSubmodel submodel = icon.getSubmodel();
			if (submodel != null) {
				WmiAttributeSet attr = submodel.getAttributesForRead();
				// Library submodels are not descended into, so their parameters are never exposed
				// or changed through the document.
				if (attr instanceof VmSubmodel.VmSubmodelAttributeSet && !((VmSubmodel.VmSubmodelAttributeSet)attr).isLibrary())
					setParameters(submodel, prefix+icon.getComponentName()+".", newParams, matchedParams);
			}
			
			if (changed)
				icon.setParameters(updatedParams);
		}
		
	}

	
	/**
	 * Returns the list of parameters with their default values.
	 */
	public List<VmSubmodel.VmModelParameter> getParameters() 
	throws WmiNoReadAccessException 
	{
		return getParameters(false);
	}
	
	/**
	 * Returns the list of parameters with their default values.
	 */
	public List<VmSubmodel.VmModelParameter> getParameters(boolean includeAllFields) 
	throws WmiNoReadAccessException 
	{
		WmiModel base = getChild(0);
		List<VmSubmodel.VmModelParameter> params = new ArrayList<VmSubmodel.VmModelParameter>();
		getParameters(base, "", params, includeAllFields);
		return params; 
	}
	
	/**
	 * This method appends list of parameters to <code>params</code>
	 * For hierarchical models, named components have their component names prepended.
	 */
	public void getParameters(List<VmSubmodel.VmModelParameter> source, String prefix, List<VmSubmodel.VmModelParameter> params, boolean includeAllFields) {
		if (source == null)
			return;
		
		for (VmSubmodel.VmModelParameter param : source) {
			Dag unit = null;
			
			Map<String, Dag> fields = param.getExtraFields();
			if (fields != null) {
				unit = fields.get("displayunit");
				if (unit==null)
					unit = fields.get("unit");
			}
			Dag value = param.getValue();
			// A parameter without a value falls back to its start field, and a unit (display unit
			// first, then unit) wraps the value as WithUnits(value, unit).
			if (DagUtil.isNull(value) && fields != null && fields.get("start")!=null) {
				value = fields.get("start");
			}
			if (unit != null) {
				value = DagUtil.createFunctionDag("WithUnits", new Dag[]{value , unit});
			}
			String name = prefix + param.getName();
			boolean matched = false;
			// When names collide, the first parameter added wins; later duplicates are dropped.
			// Searching is linear, so this is quadratic in the parameter count.
			for (VmSubmodel.VmModelParameter matcher  : params) {
				String matcherName = matcher.getName();
				if (matcherName.equals(name)) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				VmSubmodel.VmModelParameter derivedParam = new VmSubmodel.VmModelParameter(name, "", value, "");
				if(includeAllFields) {
					if(fields != null) {
						Set<String> allextras = fields.keySet();
						for(String nextKey : allextras) {
							derivedParam.addExtraField(nextKey, fields.get(nextKey));
						}
					}
				}
				params.add(derivedParam);
			}
		}
		
	}
	
	/**
	 * Visits the submodel's own parameters before its diagram children, so the outer definition
	 * wins a name clash.
	 */
	public void getParameters(WmiModel m, String prefix, List<VmSubmodel.VmModelParameter> params, boolean includeAllFields) throws WmiNoReadAccessException 
	{
		if (m instanceof VmSubmodel)
		{
			VmSubmodel s = (VmSubmodel)m;
			
			VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)s.getAttributesForRead();
			if (attrs != null) {
				List<VmSubmodel.VmModelParameter> source = attrs.getParameters();
				if (source != null) 
					getParameters(source, prefix, params, includeAllFields);
			}
			
			VmDiagramModel dg = s.getDiagramCanvas();
			for (int i=0; i<dg.getChildCount(); ++i) {
				getParameters(dg.getChild(i), prefix, params, includeAllFields);
			}
		}
		else if (m instanceof VmIconModel)
		{
			VmIconModel icon = (VmIconModel)m;
            getParameters(icon.getParameters(), prefix + icon.getComponentName() + ".", params, includeAllFields);
			VmSubmodel submodel = icon.getSubmodel();
			if (submodel != null) {
				WmiAttributeSet attr = submodel.getAttributesForRead();
				if (attr instanceof VmSubmodel.VmSubmodelAttributeSet && !((VmSubmodel.VmSubmodelAttributeSet)attr).isLibrary())
					getParameters(submodel, prefix+icon.getComponentName()+".", params, includeAllFields);
			}
		}
	}
	
	/**
	 * Sets the index of the parameter set to use, stored in the
	 * document attributes.
	 * @param idx the parameter set index
	 */
	public void setUseParameterSetIndex(int idx){

		WmiModelLock.writeLock(this, true);
		try{
			VmDocumentAttributeSet tmp = (VmDocumentAttributeSet) this.getAttributes();
			tmp.setUseParameterSetIndex(idx);
			this.setAttributes(tmp);
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.writeUnlock(this);
		}
		
	}
	
	/**
	 * Returns the index of the parameter set to use.
	 * @return parameter set to use
	 */
	public int getUseParameterSetIndex() {
		int retIdx = -1;
		
		WmiModelLock.readLock(this, true);
		try{
			retIdx = ((VmDocumentAttributeSet) this.getAttributes()).getUseParameterSetIndex();
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(this);
		}
		return retIdx;
	}
	
	
	/**
	 * Replaces relative modelname with absolute modelname. Iterates over 
	 * the diagram of the containing subsystem looking for an icon whose
	 * component name matches; returns the containing name if none does.
	 */
	public String findClassnameForModel(String p, String containing) throws WmiNoReadAccessException {
		VmSubmodel containingM = getSubmodel(containing);
		if (containingM != null) {
			VmDiagramModel dg = containingM.getDiagramCanvas();
			for (int i=0; i<dg.getChildCount(); ++i) {
				WmiModel m = dg.getChild(i);
				if (m instanceof VmIconModel) {
					VmIconModel icon = (VmIconModel)m;
					String part = icon.getComponentName();
					// Only the last dotted segment of the component name is compared with p.
					int periodIndex = part.lastIndexOf(".");
					if (periodIndex>0)
						part = part.substring(periodIndex+1);
					if (part.equals(p)) {
						return icon.getModelName();
					}
				}
			}
		}
		// When no icon matches, the containing name itself is returned.
		return containing;
	}
	
	
	/**
	 * Builds the simulation options from the MapleSim.Simulation and DFP.World
	 * parameters of the root subsystem. Returns null if a value is invalid.
	 */
	public VmSimulationOptions getSimulationParameters() throws WmiNoReadAccessException {
		// Only the root subsystem's parameters are read; options not given keep the defaults of
		// VmSimulationOptions.
		VmSimulationOptions simOptions = new VmSimulationOptions();
		
		// Use provided param values before defaults
		WmiModel base = getChild(0);
		WmiAttributeSet attr = base.getAttributesForRead();

		if (attr instanceof VmSubmodel.VmSubmodelAttributeSet) {
			VmSubmodel.VmSubmodelAttributeSet subModelAttr = (VmSubmodel.VmSubmodelAttributeSet)attr;
			
			List<VmSubmodel.VmModelParameter> params = subModelAttr.getParameters();
			if (params != null) {
				for (VmSubmodel.VmModelParameter p : params) {
					String type = p.getType();
					if (type!=null && type.equals("MapleSim.Simulation")) {			
						Dag v = p.getValue();
						
						if (DagUtil.isList(v)) {
							Dag[] children = v.getChildrenAsArray();
							for (Dag child : children) {
								if (DagUtil.isEquation(child)) {
									String[] nameAndDisplayUnit = extractNameAndUnit(child.getChild(0));
									String n = nameAndDisplayUnit[0];
									String displayUnit = nameAndDisplayUnit[1];
									if (n != null) {
										Dag val = child.getChild(1);
										if (n.equals("endTime")) {
											double simTime = Double.NaN; 
											try {
												simTime = VmSyntaxTools.evalf(val);
											} catch (RuntimeException e) {}
											simOptions.setSimulationTime(applyUnitCorrection(simTime, displayUnit));
										} else if (n.equals("solver")) {
											simOptions.setSolver(val.getData());
										} else if (n.equals("plotPoints")) {
											if (!DagUtil.isPosInt(val)) {
												VmSimulation.displayInvalidPlotPointsError();
												// An invalid value shows an error dialog and aborts
												// by returning null; callers must check for null.
												return null;
											} else {
												simOptions.setNumPoints(DagUtil.parseInt(val));
											}
										} else if (n.equals("abserr")) {
											simOptions.setAbsError(VmSyntaxTools.evalf(val));
										} else if (n.equals("relerr")) {
											simOptions.setRelError(VmSyntaxTools.evalf(val));
										} else if (n.equals("Maxsteps")) {
											if (!DagUtil.isPosInt(val)) {
												VmSimulation.displayInvalidStepsError();
												return null;
											} else {
												simOptions.setMaxSteps(DagUtil.parseInt(val));
											}
										} else if (n.equals("compile")) {
											simOptions.setCompile(DagUtil.isNameNamed(val,  "true"));
										} else if (n.equals("adaptiveStepSize")) {
                                                                                    simOptions.setAdaptive(DagUtil.isNameNamed(val,  "true"));
										} else if (n.equals("fixedStepSize")) {
                                                                                    simOptions.setStepSize(VmSyntaxTools.evalf(val));
										}
									}
								}
							}
						}
					} else if (type!=null && type.equals("DFP.World")) {
						Dag v = p.getValue();
						if (DagUtil.isList(v)) {
							Dag[] children = v.getChildrenAsArray();
							for (Dag child : children) {
								if (DagUtil.isEquation(child)) {
									Dag lhs = child.getChild(0);
									Dag rhs = child.getChild(1);
									String[] nameAndDisplayUnit = extractNameAndUnit(lhs);
									String n = nameAndDisplayUnit[0];
									String displayUnit = nameAndDisplayUnit[1];
									if (n != null) {
										if (n.equals("animate")) {
											simOptions.setAnimation(DagUtil.isTrue(rhs));
										} else if (n.equals("playbackTime")) {
											// An empty playbackTime means 0; only numeric values
											// are converted from their display unit to seconds.
											if (DagUtil.isNull(rhs)) {
												simOptions.setPlaybackTime(0);
											} else if (!DagUtil.isNumeric(rhs)) {
												VmSimulation.displayInvalidPlaybackTimeError();
												return null;
											} else {
												simOptions.setPlaybackTime((float)applyUnitCorrection(VmSyntaxTools.evalf(rhs), displayUnit));
											}
										} else if (n.equals("fps")) {
											try {
												if (!DagUtil.isNumeric(rhs)) {
													VmSimulation.displayInvalidFpsError();
													return null;
												} else {
													simOptions.setFps((float)VmSyntaxTools.evalf(rhs));
												}
											} catch (RuntimeException e) {
												VmSimulation.displayInvalidFpsError();
												return null;
											}
										} else if (n.equals("radius")) {
											// An empty radius means 0; a non-numeric radius is
											// ignored and keeps the default.
											if (DagUtil.isNull(rhs)) {
												simOptions.setRadius(0);
											} else if (DagUtil.isNumeric(rhs)) {
												simOptions.setRadius((float)applyPositionUnitCorrection(VmSyntaxTools.evalf(rhs), displayUnit));
											}
										}
									}
								}
							}
						}
					}
				}
			}			
		}
		
		return simOptions;
	}

	/**
	 * Returns an array with 2 entries:
	 *   The full name of the parameter
	 *   The unit string to apply
	 */
	public static String[] extractNameAndUnit(Dag d) {
		String name = null;
		String displayUnit = null;
		
		// The numeric types read here are Dag type codes: 18 is an indexed name such as
		// x[displayunit = "ms"], 8 a plain name, 20 an equation and 7 a string. Any other shape
		// yields a null name, which callers skip.
		if (d.getType()==18) {
			Dag lhs = d.getChild(0);
			if (lhs.getType()==8)
				name = lhs.getData();
			Dag fields = d.getChild(1);
			for (int i=0; i<fields.getLength(); ++i) {
				Dag field = fields.getChild(i);
				if (field.getType()==20) {
					String option = field.getChild(0).getData();
					if (option!=null && option.equals("displayunit")) {
						Dag unit = field.getChild(1);
						if (unit.getType()==7)
							displayUnit = unit.getData();
					}
				}
			}
		} else if (d.getType()==8) {
			name = d.getData();
		}
		
		return new String[]{name, displayUnit};
	}
	
	/**
	 * Converts a value given in a Modelica time display unit to seconds; an unknown or null unit
	 * leaves it unchanged.
	 */
	public static double applyUnitCorrection(double value, String displayUnit) {
		if (displayUnit != null) {
			List<ModelicaUnit> timeUnits = VmParameterResources.getUnits("Modelica.SIunits.Time");
			for (ModelicaUnit unit : timeUnits) {
				if (displayUnit.equals(unit.getKey())) {
					value = unit.toBaseUnit(value);
					break;
				}
			}
		}
		
		return value;
	}

    /**
     * Same conversion for Modelica position units, giving metres.
     */
    public static double applyPositionUnitCorrection(double value, String displayUnit) {
	if(displayUnit != null) {
	    List<ModelicaUnit> posUnits = VmParameterResources.getUnits("Modelica.SIunits.Position");
	    for(ModelicaUnit unit : posUnits) {
		if(displayUnit.equals(unit.getKey())) {
		    value = unit.toBaseUnit(value);
		    break;
		}
	    }
	}
	return value;
    }

	
	/**
	 * Marks the given model dirty. When a diagram or a connector icon
	 * on a diagram changes, the icon canvas of the owning submodel is
	 * marked dirty as well.
	 *
	 * @param child a WmiModel that has been edited
	 * @throws WmiNoWriteAccessException
	 */
	public void markDirty(WmiModel child) throws WmiNoWriteAccessException {
		// When a connector icon or a diagram changes, the submodel's icon canvas is marked too,
		// since the icon shows the submodel's ports. This assumes a diagram's parent is always a
		// VmSubmodel; otherwise the cast throws.
		super.markDirty(child);
		try {
			VmDiagramModel dgModel = null;

			if (child instanceof VmIconModel) {
				VmIconModel icon = (VmIconModel) child;
				if (icon.isConnector()) {
					WmiCompositeModel parent = icon.getParent();
					if (parent instanceof VmDiagramModel) {
						dgModel = (VmDiagramModel) parent;
					}
				}
			} else if (child instanceof VmDiagramModel) {
				dgModel = (VmDiagramModel) child;
			}

			if (dgModel != null) {
				VmSubmodel submodel = (VmSubmodel) dgModel.getParent();
				super.markDirty(submodel.getIconCanvas());
			}

		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		}
	}
	
	/**
	 * Default simulation settings added to every new root subsystem; getSimulationParameters reads
	 * these keys.
	 */
	public static final VmSubmodel.VmModelParameter SIMULATION_PARAM = new VmSubmodel.VmModelParameter(
			"simulation",
			"MapleSim.Simulation",
			DagUtil.createListDag(new Dag[] {
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("startTime"), DagUtil.createIntDag(0)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("endTime"), DagUtil.createIntDag(10)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("solver"), DagUtil.createNameDag("MapleSim.Solver.ck45")}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("engine"), DagUtil.createNameDag("MapleSim.Engine.MarkII")}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("adaptiveStepSize"), DagUtil.createNameDag("true")}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("abserr"), DagUtil.createDoubleDag(1e-7)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("relerr"), DagUtil.createDoubleDag(1e-7)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("fixedStepSize"), DagUtil.createDoubleDag(1e-3)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("plotPoints"), DagUtil.createIntDag(200)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("compile"), DagUtil.createNameDag("true")}),
			}), 
			"Simulation parameters");
	
	/**
	 * Added only for documents whose type qualifier starts with "DFP."; gravityDir feeds
	 * updateGravity and the empty playbackTime and radius mean 0.
	 */
	public static final VmSubmodel.VmModelParameter MULTIBODY_PARAM = new VmSubmodel.VmModelParameter(
			"world",
			"DFP.World",
			DagUtil.createListDag(new Dag[] {
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("gravityDir"), DagUtil.createNameDag("DFP.Mech.Selectors.UnitVector.negY")}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("gravityAcc"), DagUtil.createDoubleDag(9.81)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("animate"), DagUtil.createNameDag("true")}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("playbackTime"), DagUtil.createExpSeqDag(null)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("fps"), DagUtil.createDoubleDag(30.0)}),
				DagUtil.createEquationDag(new Dag[] {DagUtil.createNameDag("radius"), DagUtil.createExpSeqDag(null)}),
			}), 
			"Multibody parameters");
	
	private static final VmSubmodel.VmModelParameter[] BASE_PARAMS = new VmSubmodel.VmModelParameter[] {SIMULATION_PARAM};
	private static final VmSubmodel.VmModelParameter[] DFP_PARAMS = new VmSubmodel.VmModelParameter[] {MULTIBODY_PARAM};
	
	/**
	 * Adds the parameters in the given array to the document 
	 * 
	 * @param newParams
	 * @return true if any models were added
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	protected boolean addParameters(VmSubmodel.VmModelParameter[] newParams) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		boolean needsChange = false;
		WmiModel base = getChild(0);
		if (base instanceof VmSubmodel) {
			VmSubmodel.VmSubmodelAttributeSet attr = (VmSubmodel.VmSubmodelAttributeSet)(base.getAttributesForRead());
			List<VmSubmodel.VmModelParameter> params = attr.getParameters();
			if (params == null) {
				params = new ArrayList<VmSubmodel.VmModelParameter>();
			}
			for (int i=0; i<newParams.length; ++i) {
				// contains() relies on VmModelParameter.equals, so an equal parameter already
				// present is not added again.
				if (!(params.contains(newParams[i]))) {
					params.add(newParams[i]);
					// Each added parameter type is loaded from its library so the document can
					// resolve it.
					resolveType(newParams[i].getType());
					needsChange = true;
				}
			}
			
			if(needsChange) {
				// Written back through addAttribute so the change goes through the model's
				// attribute handling and not only the shared list.
				base.addAttribute("parameters", params);
			}
		}
		return needsChange;
	}

	/**
	 * 1. Check if the type is in the library.
	 * 2. If we have the type but it's not in the document, we need to insert it.
	 * 3. If we inserted it or it's already in the document and has later dependencies, we need to add them.
	 */
	public void resolveType(String qualifier) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Recursion follows parameter types of newly inserted models only; types already in the
		// document are not revisited, which also stops cycles.
		VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(qualifier);
		VmSubmodel newSubmodel = getSubmodel(qualifier);
		if (newSubmodel == null) {
			try {
				newSubmodel = lib == null ? null : lib.insertLibraryModel(this, qualifier, false);
			} catch (IOException e) {
				WmiErrorLog.log(e);
			}
			if (newSubmodel != null) {
				WmiAttributeSet attr = newSubmodel.getAttributesForRead();
				List<VmSubmodel.VmModelParameter> params = ((VmSubmodel.VmSubmodelAttributeSet)attr).getParameters();
				if (params != null)
					for (VmSubmodel.VmModelParameter param : params)
						resolveType(param.getType());
			}
		}
	}

	/**
	 * Updates the parameters in the base submodel.
	 * 
	 * @return true if any non-existing parameters were added
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	public boolean updateGlobalParameters(String qualifier) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException 
	{
		boolean needsChange = false;
		
		needsChange |= addParameters(BASE_PARAMS);
		// Multibody parameters are added only for "DFP." types.
		if (qualifier != null && qualifier.startsWith("DFP."))
			needsChange |= addParameters(DFP_PARAMS);
		
		return needsChange;
	}
	

	/**
	 * Returns the name of the top-level subsystem.
	 * This can be overridden to provide a different default name.
	 *
	 */
	
	public String getDefaultRootSubsystemName(){
		return MAIN_MODEL_NAME;
	}

	/**
	 * Removes a child model and releases its registered component name.
	 *
	 * @param name component name to release
	 * @param child model to remove
	 * @throws WmiModelIndexOutOfBoundsException
	 * @throws WmiNoWriteAccessException
	 */
	public void removeChild(String name,
	WmiModel child) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
		_componentNames.remove(name);
	    removeChild(child);
	}
	
	/**
	 * Validates all probe endpoints and removes the ones that are no
	 * longer bound to existing parts.
	 * 
	 * Returns whether any probes were removed.
	 */
	public boolean removeOrphanedProbes() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		boolean removed = false;

		if(!VmConnectionModel.enableEndPointValidation()) {
			return removed;
		}

		StringBuffer diagnosticsMessage = null;
		
		Iterator<VmProbeModel> it = getProbes();
		while (it.hasNext()) {
			VmProbeModel probe = it.next();
			String context = probe.getContext();
			VmConnectionModel conn = probe.getConnectionModel();
			if (conn != null) {
				WmiCompositeModel parent = conn.getParent();
				// A probe whose connection was removed from its diagram is orphaned.
				if (parent==null || parent.indexOf(conn)<0) {
					removeProbe(context, probe);
					removed = true;
				} else if (context != null) {
					WmiModel root = getChild(0);
					if (root instanceof VmSubmodel) {
						VmDiagramModel dg = getDiagram((VmSubmodel)root, context);
						if (dg == null) {
							removeProbe(probe.getContext(), probe);
							removed = true;
						}
					}
				}
			} else {
				// Check pin1 to make sure it's still valid
				String var = probe.getPortName();
				
				WmiModel root = getChild(0);
				if (root instanceof VmSubmodel) {
					VmDiagramModel dg = getDiagram((VmSubmodel)root, context == null ? "" : context);
					if (dg != null) {
						ProbeInfo info = probe.getProbeInfo();
						if (info != null) {
							String pin = info.getPin1();
							if (pin != null && pin.length()!=0) {
								// A port name such as "spring1.flange" is split at the first
								// period into icon "spring1" and tap "flange"; a name without a
								// period has no tap.
								int index = var==null ? -1 : var.indexOf('.');
								String name = var;
								String tap = null;
								if (index>0) {
									tap = name.substring(index+1);
									name = name.substring(0, index);
								}
								if (name == null) {
									removeProbe(context, probe);
									removed = true;
									continue;
								} else {
									VmIconModel icon = dg.getIcon(name);
									if (icon == null) {
										removeProbe(context, probe);
										removed = true;
										continue;
									}
									if (tap != null) {
										VmDiagramModel iconDg = null;
										VmSubmodel submodel = icon.getSubmodel();
										if (submodel != null) {
											iconDg = submodel.getDiagramCanvas();
										}
										if (iconDg == null || iconDg.getIcon(tap) == null) {

											// Orphaned tap probes are collected into one message
											// and reported together after the loop.
											if (_diagnosticsListener != null) {
												if(diagnosticsMessage == null) {
													diagnosticsMessage = new StringBuffer();
												}
											 	
												if (_resources == null) {
													_resources = WmiResourcePackage.getResourcePackage(VmDocumentModel.RESOURCES);
												}

												diagnosticsMessage.append(_resources.getStringForKey("Orphaned_Tap_Probe_Message").
														replace("%1", icon.getModelName()).
														replace("%2", tap).
														replace("%3", probe.getProbeName()));
												diagnosticsMessage.append(System.getProperty("line.separator"));
											}
											
											removeProbe(context, probe);
											removed = true;
											continue;
										}
									}
								}
							}
						}
					} else {
						removeProbe(context, probe);
						removed = true;
					}
				}
			}
		}
		
		if(diagnosticsMessage != null && _diagnosticsListener != null) {
			 _diagnosticsListener.reportModelDiagnosticsMessage(_resources.getStringForKey("Probe_Removal_Title"), diagnosticsMessage.toString());
		}
		
		return removed;
	}

	public VmDiagramModel getDiagram(VmSubmodel root, String context) throws WmiNoReadAccessException {
		boolean iconFound = true;
		// The path is split at the first "::", or else at the first period; for example "a::b.c"
		// becomes "a" and then "b.c". An empty segment selects the current diagram.
		int colon = context.indexOf("::");
		String remainingPath = null;
		if (colon>0) {
			remainingPath = context.substring(colon+2);
			context = context.substring(0, colon);
		} else {
			int period = context.indexOf(".");
			if (period>0) {
				remainingPath = context.substring(period+1);
				context = context.substring(0, period);
			}
		}
		VmDiagramModel dg = root.getDiagramCanvas();
		
		if (context.length()>0) {
			iconFound = false;
			int count = dg.getChildCount();
			for (int i=0; i<count; ++i) {
				WmiModel m = dg.getChild(i);
				if (m instanceof VmIconModel) {
					VmIconModel icon = (VmIconModel)m;
					String part = icon.getComponentName();
					int periodIndex = part.lastIndexOf('.');
					if (periodIndex>0)
						part = part.substring(periodIndex+1);
					if (part.equals(context)) {
						// Descends into the subsystem named by the matching icon; this assumes
						// that subsystem exists in the document, otherwise the next line throws.
						root = getSubmodel(icon.getModelName());
						dg = root.getDiagramCanvas();
						iconFound = true;
						break;
					}
				}
			}
		}
		if (iconFound && remainingPath != null) {
			dg = getDiagram(root, remainingPath);
		}
		// Returns null when any segment names no icon, which callers treat as an orphaned probe.
		if (!iconFound)
			dg = null;
		return dg;
	}
	
	/**
	 * Updates the names in _componentNames from the current document's children.
	 * Should only be called on model load to prime the list, after that use
	 * registerComponentName and unregisterComponentName.
	 *
	 */
	public void refreshReservedNames() throws WmiNoReadAccessException {
		// Rebuilds the set from submodel names, icon component names and connection names,
		// replacing any names registered before.
		HashSet<String> newModelNames = new HashSet<String>();
		int i = 0,
		count = getChildCount();
		for(; i<count; i++) {
			WmiModel child = getChild(i);
			if (child instanceof VmSubmodel) {
				VmSubmodel submodel = (VmSubmodel) child;
				newModelNames.add(submodel.getModelName());
				
				VmDiagramModel diagram = submodel.getDiagramCanvas();
				int j = 0,
				jcount = diagram.getChildCount();
				for(;j<jcount; j++) {
					WmiModel node = diagram.getChild(j);
					if (node instanceof VmIconModel) {
						String name = ((VmIconModel) node).getComponentName();
						newModelNames.add(name);
					} else if (node instanceof VmConnectionModel) {
						String name = ((VmConnectionModel) node).getConnectionName();
						newModelNames.add(name);
					}
				}
			}
		}
		_componentNames = newModelNames;
	}	
	
	/**
	 * Method for atomically attaching a document.
	 * 
	 * @param filePath localized file path to the document to attach 
	 */
	public void attachDocument(String filePath) throws IOException {
		attachDocument(null, filePath);
	}

	public boolean attachmentNameInUse(String name) {
		if (_attachments != null) {
			for (VmAttachment a : _attachments) {
				if (a.getName().equals(name))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Method for atomically attaching a document.
	 * 
	 * @param name name to use for the attachment 
	 * @param filePath localized file path to the document to attach 
	 */
	public void attachDocument(String name, String filePath) throws IOException {
		File file = new File(filePath);
	    String attName = file.getName();
	    
	    // Called with the given name, which may be null, before the file name default is applied.
	    if(!acceptAttachment(name)) {
	    	return;
	    }
	    if (name != null) {
	    	attName = name;
	    }
	    String attachmentName = attName;
		String attachmentExtension = "";
	    // Only the last period after the namespace splits name and extension; for example
	    // "data.v1.csv" gives name "data.v1" and extension "csv", "com.ex/data" has none.
	    int startOfExtension = attName.lastIndexOf('.');
	    if (startOfExtension > attName.lastIndexOf('/') + 1) {
	    	attachmentName = attName.substring(0, startOfExtension);
	    	attachmentExtension = attName.substring(startOfExtension + 1);
	    }
	    
	    attachDocument(attachmentName, attachmentExtension, VmAttachmentUtil.readData(file));
	}	
	
	/**
	 * Checks whether an attachment with the given name may be added
	 * to the current VmDocumentModel; shows an error dialog if the
	 * name is already in use.
	 * 
	 * @param name  The name of the new attachment to add
	 * @return <code>true</code> if the name is unique <code>false</code> otherwise.
	 */
	public boolean acceptAttachment(String name) {
		boolean atach = true;
	    if(attachmentNameInUse(name)) {
	    	VmMessageDialog dialog = new VmMessageDialog(RESOURCES);
	    	dialog.setTitle(ATTACHMENT_ERROR_TITLE_KEY);
	    	dialog.setMessage(FILE_ALREADY_ATTACHED_KEY);
	    	// 102 is the message type passed to the dialog for this error.
	    	dialog.setMessageType(102);
	    	dialog.setVisible(true);
	    	atach = false;
	    }
	    return atach;
	}
	
	
	/**
	 * Saves the attachment to a temporary file and returns the absolute path
	 * 
	 * @param attachmentName
	 * @param attachmentExt
	 * @return the absolute path, or an empty string if no attachment was stored
	 */
	public String storeAttachment(String attachmentName, String attachmentExt) {
		String retPath = "";
		// When several attachments share name and extension, each is written and the last path
		// wins.
		for (int i=0; i<numAttachments(); ++i) {
			VmAttachment a = getAttachment(i);
			if (a.getName().equals(attachmentName) &&
					a.getExtension().equals(attachmentExt)) {	
				try {
					// Each call writes a new temporary file that is not deleted here.
					File file = File.createTempFile("tmp", "."+a.getExtension());
					FileOutputStream fout = new FileOutputStream(file);
					fout.write(a.getData());
					fout.close();
					retPath = file.getAbsolutePath();
				} catch (FileNotFoundException e) {
					WmiErrorLog.log(e);
				} catch (IOException e) {
					WmiErrorLog.log(e);
				}
			}
		}
		
		return retPath;
	}
	
	
	public boolean probeNameInUse(String probeName, VmProbeModel caller) throws WmiNoReadAccessException {
		boolean existsSameName = false;
		Iterator<VmProbeModel> probeIterator = getProbes();
		if(probeIterator != null){
			while(probeIterator.hasNext()){
				VmProbeModel nextProbe = probeIterator.next();
				if(nextProbe != caller) {
					if(probeName.equals(nextProbe.getProbeName())){
						existsSameName = true;
						break;
					}
				}
			}
		}
		return existsSameName;
	}

	/**
	 * Attaches a VmAttachment to the current document.
	 * 
	 * @param a VmAttachment to attach to the document.
	 */
	public void attachDocument(VmAttachment a) {
		attachDocument(-1, a);
	}
	
	/**
	 * Inserts a VmAttachment to the current document.
	 * 
	 * @param i the desired location in the model (-1) to append at the end
	 * @param a VmAttachment to insert
	 */
	public void attachDocument(int i, VmAttachment a) {
		if (_attachments == null)
			_attachments = new ArrayList<VmAttachment>();
		
		if(i < 0) {
			_attachments.add(a);
		} else {
			// An index past the end appends instead of failing.
			try {
				_attachments.add(i, a);
			} catch (IndexOutOfBoundsException e) {
				_attachments.add(a);
			}
		}

		// The palette refresh runs on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				VmAttachmentsPalette.refreshTreeContents();
			}
		});
	}
		
	/**
	 * returns the index of the VmAttachment a in the document
	 * 
	 * @return returns the index of the VmAttachment a in the document
	 */
	public int indexOfAttachment(VmAttachment a) {
		return _attachments.indexOf(a);
	}
	
	
	/**
	 * Creates and attaches a VmAttachment with the specified name, extension and data to the current document.
	 * 
	 * @param name name of the new attachment.
	 * @param extension extension of the new attachment.
	 * @param data atachment's data.
	 */
	public void attachDocument(String name, String extension, byte[] data) {
		attachDocument(new VmAttachment(name, extension, data, this));
	}
	
	/**
	 * Provides a list of attachment names (excluding extension).
	 * 
	 * @return a list of attachment names (excluding extension).
	 */
	public List<String> listAttachments() {
		return listAttachments(null);
	}
	
	/**
	 * Provides a list of attachment names of type extension (excluding extension).
	 * 
	 * @return a list of attachment names (excluding extension).
	 */
	public List<String> listAttachments(String extension) {
		List<String> list = new ArrayList<String>();
		if (_attachments != null) {
			for (VmAttachment a : _attachments) {
				if (extension == null || a.getExtension().equals(extension))
					list.add(a.getName());
			}
		}
		return list;
	}
	
	/**
	 * Returns the number of attached documents.
	 * 
	 * @return the number of attached documents.
	 */
	public int numAttachments() {
		if (_attachments == null)
			return 0;
		return _attachments.size();
	}
	
	/**
	 * Set when attachment has been opened to the user.
	 */
	public void setAttachmentOpened() {
		this._attachmentOpened = true;
	}

	/**
	 * Returns attachment opened status.
	 * 
	 * @return status of the attachment.
	 */
	public boolean hasOpenedAttachement() {
		return this._attachmentOpened;
	}
	
	/**
	 * Returns the attachment with the specified index.
	 * 
	 * @param index of the attachment.
	 * @return the attachment with the specified index or NULL if index is invalid.
	 */
	public VmAttachment getAttachment(int i) {
		// A negative index is not checked and throws.
		if (_attachments != null && i < numAttachments())
			return _attachments.get(i);
		return null;
	}
	
	/**
	 * Returns the attachment with the specified name.
	 * 
	 * @param name of the attachment.
	 * @return the attachment with the specified name or NULL if name is invalid.
	 */
	public VmAttachment getAttachment(String name) {
		VmAttachment retA = null;
		// Splits at the first period, unlike attachDocument, which splits at the last; a name such
		// as "a.b.csv" then matches only a whole name "a.b.csv" or name "a" with extension
		// "b.csv".
		int period = name.indexOf(".");
		String fName = name;
		String fExt = "";
		if (period > -1) {
			fName = name.substring(0, period);
			fExt = name.substring(period+1);
		}
		if (_attachments != null) {	
			for (VmAttachment a : _attachments) {
				if (name != null &&
						(a.getName().equals(name) || (
								a.getName().equals(fName) &&
								a.getExtension().equals(fExt)))) {
					retA = a;
					break;
				}
			}
		}
		return retA;
	}
	
	public VmAttachment getManifestFile() {
		return null;
	}
	
	public VmAttachment getFilePropertiesAttachment() {
		return null;
	}
	
	/**
	 * Deletes the attachment with the specified index.
	 * 
	 * @param index of the attachment.
	 */
	public void removeAttachment(int i) {
		if (_attachments != null && i < numAttachments())
			_attachments.remove(i);
	}
	
	/**
	 * Deletes the attachment with the specified name.
	 * 
	 * @param name the name of the attchment.
	 */
	public void removeAttachment(String name) {
		if (name != null && _attachments != null) {
			for (int i=0; i<_attachments.size(); ++i) {
				VmAttachment a = _attachments.get(i);
				
				int period = name.indexOf(".");
				String fName = name;
				String fExt = "";
				if (period > -1) {
					fName = name.substring(0, period);
					fExt = name.substring(period+1);
				}
				
				if (a.getName().equals(name) || (
						a.getName().equals(fName) &&
						a.getExtension().equals(fExt))) {
					
					_attachments.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Deletes the given attachment.
	 * 
	 * @param a the attachment to delete.
	 */
	public void removeAttachment(VmAttachment a) {
		_attachments.remove(a);
	}
	
	private String _savePath;
	
	private String _modelName;
	
	/**
	 * Sets the new width and height for the canvas models of a child submodel.
	 * 
	 * @param width of canvas models in this document.
	 * @param childIndex index of the child submodel
     * @throws WmiNoWriteAccessException
     * @see #getChild(int)
	 */
	public void setSize(int width, int height, int childIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiModel rootSubmodel = getChild(childIndex);
		if(rootSubmodel instanceof VmSubmodel) {
			VmSubmodel root = (VmSubmodel) rootSubmodel;
			setSize(width, height, root.getDiagramCanvas());
			setSize(width, height, root.getIconCanvas());
		}
	}
	
	/**
	 * Sets the new width and height for a canvas model.
	 * 
	 * @param width of the canvas model.
	 * @param model the canvas model to resize
     * @throws WmiNoWriteAccessException
	 */
	public void setSize(int width, int height, VmCanvasModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiAttributeSet attr = model.getAttributes();
		attr.addAttribute("width", new Integer(width));
		attr.addAttribute("height", new Integer(height));
		G2DSpatialState state = new G2DSpatialState();
		// Both origin and position are moved to the canvas centre; for example 400 by 300 gives
		// (200, 150).
		state.translateOriginBy(width*0.5, height*0.5);
		state.translateBy(width*0.5, height*0.5);
		model.setAttributes(attr);
		model.setSpatialState(state);
	}
	
	/**
	 * Set whether the grid should be shown for the current document.
	 * 
	 * @param show whether grid should be shown or hidden.
	 * @param spacing of grid.
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	public void showGrid(boolean show, int spacing) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiMathDocumentModel doc = this.getDocument();
		G2DCanvasAttributeSet attr = (G2DCanvasAttributeSet) doc.getActiveCanvasAttributes();
		attr.addAttribute("canvas-show-h-grid", (show?Boolean.TRUE:Boolean.FALSE));
		attr.addAttribute("canvas-show-v-grid", (show?Boolean.TRUE:Boolean.FALSE));
		doc.setActiveCanvasAttributes(attr);
		doc.markDirty(doc);
	}
	
	/**
	 * Finds the child submodel with the given model name. If none is found,
	 * then <code>null</code> is returned.
	 *
	 * @param name  The model name to look for.
	 * @return The submodel with the given name.
	 */
	public VmSubmodel getSubmodel(final String name) throws WmiNoReadAccessException {
		VmSubmodel foundModel = null;
		
		// check all children
		for (int i=0, count=getChildCount(); i<count; i++) {
			WmiModel child = getChild(i);
			
			// check if this child has the specified model name
			Object attr = child.getAttributesForRead().getAttribute("name");
			if (attr != null && attr.equals(name)) {
				if (child instanceof VmSubmodel) {
			        foundModel = (VmSubmodel) child;
			        break;
                }
			}					
		}
		
		return foundModel;
	}
	
	/**
	 * Access to the submodel's diagram canvas
	 * 
	 * @param index of child submodel.
	 * @return a handle to the <code>VmDiagramModel</code> or
	 *         <code>null</code> if <code>index</code> is invalid
	 * @see #getChild(int)
	 */
	public VmDiagramModel getDiagramCanvas(int index) throws WmiNoReadAccessException {
		VmDiagramModel dg = null;
		
		WmiModel child = getChild(index);
		if (child instanceof VmSubmodel) {
			dg = ((VmSubmodel)child).getDiagramCanvas();
		}	
		return dg;
	}
	
	/**
	 * Access to the submodel's icon canvas
	 * 
	 * @param index of submodel child.
	 * @return a handle to the <code>VmCanvasModel</code> or
	 *         <code>null</code> if <code>index</code> is invalid
	 * @see #getChild(int)
	 */
	public VmCanvasModel getIconCanvas(int index) throws WmiNoReadAccessException {
		VmCanvasModel ca = null;
		
		WmiModel child = getChild(index);
		if (child instanceof VmSubmodel) {
			ca = ((VmSubmodel)child).getIconCanvas();
		}	
		return ca;
	}
	
	public void registerComponentName(String name)
	{
		this._componentNames.add(name);
	}

	public boolean isRegisteredName(String name)
	{
		return _componentNames.contains(name);
	}
	
	/**
	 * Unregisters the given name and returns whether the name was
	 * registered.
	 */
	public boolean unregisterComponentName(String name)
	{
		boolean wasDefined = isRegisteredName(name);
		if(wasDefined) {
			_componentNames.remove(name);
		}
		return wasDefined;
	}
	
	/**
	 * Returns a string with the given base as a prefix.
	 * The resulting string is guaranteed to be unique relative
	 * to the internal list of names.
	 * 
	 * @param base The new name, not neccessarily unique
	 * @param definedHere whether the resulting name is registered
	 * @param append whether a number is appended on the first attempt
	 * @return a unique string with the content of base as its prefix
	 */
        public String createComponentName(String base, boolean definedHere, boolean append) {
		String retVal = null;
		// Only the part after the last period is used as the base.
		int i = base.lastIndexOf(".");
		if (i>0)
			base = base.substring(i+1);
		int count = 1;
		while(retVal == null) {
			// do not allow names ending with numbers if appended, causes
			// confusion; also adds clutter
			if(append && base.length() > 0 && Character.isDigit(base.charAt(base.length()-1))) {
			  base += "_";
			}
			String candidate = base + (append ? count : "");
			if(!isRegisteredName(candidate)) {
				retVal = candidate;
				if(definedHere) {
          registerComponentName(retVal);
				}
			}
			count++;
			// After the first attempt a number is always appended; for example base "R" with
			// append false gives "R", then "R2".
			append = true;
		}		
		return retVal;

	}

    public String createComponentName(String base, boolean definedHere) {
    	return createComponentName(base, definedHere, true);
    }
	
    /**
     * Convenience function for creating and defining a component's name.
     * In most cases this method should be called unless a special naming
     * scheme is required for the component.
     *
     * @param base The new  name, not necessarily unique
     */
    public String createComponentName(String base) {
    	return createComponentName(base, true, true);
    }


	public void setSavePath(String path){
		_savePath = path;
	}
	
	public String getSavePath(){
		return _savePath;
	}
	
	
	public void setModelName(String modelName){
		_modelName = modelName;
	}
	
	public String getModelName(){
	    return _modelName;
	}
	
	public void setModelName(String modelName, int childIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		WmiModel submodel = getChild(childIndex);
		if(submodel instanceof VmSubmodel){
			((VmSubmodel)submodel).setModelName(modelName);
		}
	}
	
	public void setLibrarySubmodel(VmSubmodel model) {
		_librarySubmodel = model;
	}
	
	public VmSubmodel getLibrarySubmodel() {
		return _librarySubmodel;
	}
	
	/**
	 * Sets up an attribute set initialized to a default state.
	 */
	public G2DCanvasAttributeSet createCanvasAttributeSet() {
		VmCanvasModel.VmCanvasAttributeSet attr = new VmCanvasModel.VmCanvasAttributeSet();
        attr.setX((float) DEFAULT_BOUNDS.getX());
        attr.setY((float) DEFAULT_BOUNDS.getY());
        attr.setWidth((float) DEFAULT_BOUNDS.getWidth());
        attr.setHeight((float) DEFAULT_BOUNDS.getHeight());
        attr.setVerticalGridVisible(true);
        attr.setHorizontalGridVisible(true);
        attr.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
        attr.setGridColor(DEFAULT_GRID_COLOR);
        attr.setHorizontalGridSpacing(DEFAULT_GRID_SPACING);
        attr.setVerticalGridSpacing(DEFAULT_GRID_SPACING);
        return attr;
	}
	
	
	public boolean isMutableModel(WmiModel model) throws WmiNoReadAccessException
	{
		boolean isMutable = super.isMutableModel(model);
		if (model != null) {
			WmiModelTag tag = model.getTag();
			if (isMutable && tag == VmModelTag.VM_ICON_TAG) {
				// An icon is editable only when it sits directly on a diagram.
				isMutable = ((WmiModel)model.getParent()).getTag() == VmModelTag.VM_DIAGRAM_TAG;
			}
			if (isMutable) {
				WmiCompositeModel submodel = WmiModelSearcher.findFirstAncestor(model, WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG));
				if (submodel instanceof VmSubmodel) {
					WmiAttributeSet attr = ((VmSubmodel)submodel).getAttributesForRead();
					// Anything inside a library or immutable submodel is read-only.
					isMutable = !((VmSubmodel.VmSubmodelAttributeSet)attr).isLibrary() && !((VmSubmodel)submodel).isImmutable();
				}
			}
		}
		return isMutable;
	}
	
	public void armCanvasBoundsUpdate(G2DBoundedModel model) {
		this._canvasBoundsSyncSource = model;
	}
	
	public void addPendingEditNotification(MapleSimEditEvent event) {
		this._pendingEditEvents.add(event);
	}
	
	public void enableDiagnostics(boolean state) {
		this._performDiagnostics = state;
	}
	
	public void update(String qualifier) throws WmiNoUpdateAccessException
	{
		// Captured before any work so listeners are told only when a document that was clean at
		// the start of this update is dirtied by it.
		boolean isCleanDocument = this.documentHasChangedSinceSave() ? false : true;
		if (this._canvasBoundsSyncSource != null) {
			try {
				Rectangle2D docBounds = this._canvasBoundsSyncSource.getBounds2D();
				WmiCompositeModel parent = this._canvasBoundsSyncSource.getParent();
				int childCount = parent.getChildCount();
				for (int i = 0; i < childCount; i++) {
					WmiModel child = parent.getChild(i);					
					if (child instanceof VmCanvasBoundsModel) {
						VmCanvasBoundsModel canvasBoundsModel = (VmCanvasBoundsModel) child;
						Rectangle2D bounds = canvasBoundsModel.getBounds2D();
						if (bounds != null) {
							double delta = Math.abs(bounds.getX() - docBounds.getX()) + Math.abs(bounds.getY() - docBounds.getY())
								+ Math.abs(bounds.getWidth() - docBounds.getWidth()) + Math.abs(bounds.getHeight() - docBounds.getHeight());
							// Bounds differing by no more than 0.01 in summed absolute x, y, width
							// and height are treated as equal to avoid rewriting the canvas bounds
							// each update. For example, offsets of 0.004 and 0.005 sum to 0.009
							// and are ignored.
							if (delta > 10E-3) {
								GfxMutableArray array = GfxArrayFactory.createEmptySingleStructureArrayF();
								array.appendValue2F((float) docBounds.getMinX(), (float) docBounds.getMinY());
								array.appendValue2F((float) docBounds.getWidth(), (float) docBounds.getHeight());
								canvasBoundsModel.setDataArray(array);	
								canvasBoundsModel.updateCanvasBounds(null);
							}
							// Only the first canvas bounds sibling with bounds is synchronized.
							break;
						}
					}			
				}		
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			}
		}
		
		boolean hasChangedDiagram = false;
		Set<WmiModel> dirtyChildren = getDirtyModels();

		Set<VmCanvasModel> _dependentSurfaces = new HashSet<VmCanvasModel>();
		for (WmiModel node : dirtyChildren) {
			try {
				WmiModel canvas = node instanceof VmCanvasModel ? node : WmiModelSearcher.findFirstAncestor(node, WmiModelSearcher.matchModelTag(VmModelTag.VM_CANVAS_TAG));
				if (canvas instanceof VmCanvasModel) {
					_dependentSurfaces.add((VmCanvasModel) canvas);
				} else if (node instanceof VmSubmodel) {
					_dependentSurfaces.add(((VmSubmodel) node).getIconCanvas());
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}
		}

        boolean hasBrokenConnection = false;
        List<VmDiagramModel> _dependentDiagrams = null;
		for (WmiModel node : dirtyChildren) {
			if (node instanceof VmDiagramModel) {
				hasChangedDiagram = true;
				if (_dependentDiagrams==null)
					_dependentDiagrams = new ArrayList<VmDiagramModel>();
				_dependentDiagrams.add((VmDiagramModel)node);
				// Stops at the first dirty diagram, so only that diagram has its connections
				// tested; a dirty connection found before it still marks the connection broken.
				break;
			} else if (node instanceof VmConnectionModel) {
				hasBrokenConnection = true;
			}
		}
		
		if (_dependentDiagrams != null) {
			for (VmDiagramModel dgModel : _dependentDiagrams) {
				try {
					if (!(dgModel.testConnections())) {
						hasBrokenConnection = true;
					}
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} catch (WmiNoWriteAccessException e) {
					WmiErrorLog.log(e);
				}
			}
		}
		
		for (VmCanvasModel canvas : _dependentSurfaces) {
			try {
				canvas.invalidateDependentModels();
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			}
		}
		
		boolean removedOrphanedProbe = false;
        boolean removedSubsystems = false;
        // Orphaned probes and unused subsystems are pruned only when a diagram changed, since only
        // diagram edits can remove the parts they depend on.
        if (hasChangedDiagram) {
			try {
				removedOrphanedProbe = removeOrphanedProbes();
                if(_autoremoveUnusedSubsystems) {
                    removedSubsystems = releaseUnreferencedSubsystems();
                }
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
            }
            catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }

		// Skipped for the "Assemble" qualifier, so assembly updates do not re-layout the 3-D
		// construction view.
		if (!("Assemble".equals(qualifier))) {

			WmiModelObserver parentObserver = this.getObserver();
			MsgConstructDocView msgPanel = null;
			VmDocumentView msgDocView = null;
			for (WmiModelObserver obs = parentObserver; obs != null; obs = obs
					.getNextObserver()) {

				if (obs instanceof MsgConstructDocView) {
					msgPanel = (MsgConstructDocView) obs;

				} else if (obs instanceof WmiView) {
					WmiView view = (WmiView) obs;
					WmiMathDocumentView docView = view.getDocumentView();
					if(docView instanceof VmDocumentView) {
						msgDocView = (VmDocumentView) docView;
					}
				}
			}

			if (msgPanel != null) {
				try {
					HashSet nodes = new HashSet();
					HashSet links = new HashSet();
					msgPanel.updateViewTree(nodes, links);

					// Right after frame data is loaded, positions come from the loaded frames, so
					// only offsets are refreshed; otherwise the path-to-ground layout recomputes
					// positions of dirty models, unless the document view's canvas info disables
					// it.
					if(_visDataLoadedSinceLastUpdate) {
						msgPanel.updateOffsets();
					} else {						
						if((msgDocView == null || msgDocView.getCanvasInfo() == null ||
								msgDocView.getCanvasInfo().isPTGEnabled()))
						{
							MsgPathToGroundUtil.updateModelPositions(dirtyChildren, nodes, links);
						}
					}
				} catch (Throwable t) {
					// Errors other than Exceptions are swallowed here so a view failure cannot
					// abort the document update.
					if (t instanceof Exception) {
						WmiErrorLog.log((Exception) t);
					}
				}

				// Cleared only when a construction view exists, so loaded frame data stays in
				// effect until a view consumes it.
				_visDataLoadedSinceLastUpdate = false;
			}
		}

		try {
			updateGravity();
		} 
		catch (WmiNoReadAccessException wae) {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, wae.getLocalizedMessage());
		}
		// Gravity is applied before the superclass update so views refreshed by it see the new
		// gravity vector.
		super.update(qualifier);
		if(isCleanDocument) {
			notifySaveStateChangeListeners();
		}
		
		// Diagnostics run only after something may have been lost: a broken connection, a removed
		// probe or a removed subsystem.
		if (_performDiagnostics && (hasBrokenConnection||removedOrphanedProbe||removedSubsystems)) {
			try {
	            VmDiagnosticsTest.runDiagnostics(this);
            } catch (WmiNoReadAccessException e) {
	           WmiErrorLog.log(e);
            }
		}
        
        _constructInfo.updateRadius();
        // Plugin edit events queued during the transaction are sent last, after the model has been
        // fully updated.
        fireEditNotifications();
    }
    
    private void updateGravity() throws WmiNoReadAccessException
    {
    	// Looks up the subsystem by the literal name "Main", not by getDefaultRootSubsystemName(),
    	// so a subclass that renames the root gets no gravity update here.
    	VmSubmodel mainModel = getSubmodel("Main");
    	VmSubmodelAttributeSet a = (VmSubmodelAttributeSet)(mainModel == null ? null : mainModel.getAttributesForRead());
    	List<VmModelParameter> params = (a == null ? null : a.getParameters());
    	
    	if (params != null)
    	{
    		boolean foundGravity = false;
    		for (Iterator<VmModelParameter> itr = params.iterator(); itr.hasNext(); )
    		{
    			VmModelParameter p = itr.next();
    			// Matched by the type of MULTIBODY_PARAM, so the parameter name may differ; a
    			// parameter with a null type throws here.
    			if (p != null && p.getType().equals(VmDocumentModel.MULTIBODY_PARAM.getType()))
    			{
    				Dag value = p.getValue();
    				// Only list-typed values are scanned; the first equation whose left side is
    				// gravityDir (case-insensitive) sets the gravity vector on both the construct
    				// and playback canvas info, then the lights are rebuilt so shading follows the
    				// new direction. A gravityDir with no right side is logged and stops the scan
    				// of that list without changing gravity.
    				if (value != null && value.getType() == 30)
    				{
    					Dag listVals[] = value.getChildrenAsArray();
    					for (int i = 0; i < listVals.length; i++)
    					{   						
    						Dag listValPart = listVals[i];
    						if (listValPart != null && listValPart.getType() == 20)
    						{
    							Dag lhsVal = listValPart.getChild(0);
    							Dag rhsVal = listValPart.getChild(1);
    							if (lhsVal != null && "gravityDir".equalsIgnoreCase(lhsVal.getDataOnly()))
    							{
    								if (rhsVal != null)
    								{
    									Vector3f unitVector = MsgViewUtil.getUnitVector(rhsVal.getDataOnly());
    									_constructInfo.setGravityVector(unitVector);
    									_playbackInfo.setGravityVector(unitVector);
    									
    									MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
    			    					if (canvasPanel != null) {
    			    						MsgCanvasImplementor builder = canvasPanel.getBuilder();
    			    						if (builder != null) {
    			    							builder.setupLights();
    			    						}
    			    					}
    			    					
    			    					foundGravity = true;
    			    					break;
    								}
    								else
    								{
    			    					WmiConsoleLog.logMessage(this, "updateGravity: found param gravityDir but rhs was NULL!");
    			    					break;
    								}
    							}
    						}
    					}
    					
    					if (foundGravity)
    						return;
	    			}
    			}
    		}
    	}
    }
    
    /**
     * Fires the queued up static edit events.  This is only useful when
     * the MapleSim plugin is enabled.  This will normally be called on
     * a document update immediately after the static edit notifications
     * are added to the queue in addPendingEditNotification().
     */
    public void fireEditNotifications() {
    	for (MapleSimEditEvent edit : this._pendingEditEvents) {
    		MapleSimPluginFactory.editNotification(edit);
    	}
    	this._pendingEditEvents.clear();
    }
    
    public static interface VmDocumentSaveStateListener{
    	public void notifyDocumentSaveStateChange(VmDocumentModel model);
    }
    
    public void addSaveStateChangeListener(VmDocumentSaveStateListener l){
    	if(_saveStateListeners == null){
    		_saveStateListeners = new ArrayList<VmDocumentSaveStateListener>();
    	}
    	if(! _saveStateListeners.contains(l)){
    		_saveStateListeners.add(l);
    	}
    }
    
    public void removeSaveStateChangeListener(VmDocumentSaveStateListener l){
    	if(_saveStateListeners != null){
	    	if(_saveStateListeners.contains(l)){
	    		_saveStateListeners.remove(l);
	    	}
    	}
    }
    
    public void notifySaveStateChangeListeners(){
    	if(_saveStateListeners != null){
	    	for(int i=0; i<_saveStateListeners.size(); i++){
	    		VmDocumentSaveStateListener l = _saveStateListeners.get(i);
	    		if(l != null){
	    			l.notifyDocumentSaveStateChange(this);
	    		}
	    	}
    	}
    }
    
    public void setReplaceable(boolean canReplace){
    	_canReplace = canReplace;
    }
    
    public boolean isReplaceable(){
    	return _canReplace && !(this.documentHasChangedSinceSave());
    }
    
    public boolean enableMapleSyntaxMappingInMath() {
    	return false;
    }

	@Override
	public void removeChild(WmiModel child) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
		if (child instanceof VmProbeModel) {
			boolean found = false;
			// Probes are not children in the array; they are removed through their context key.
			for (String key : _probes.keySet()) {
				for (VmProbeModel m : _probes.get(key)) {
					if (m==child) {
						found = true;
						break;
					}
				}
				if (found) {
					this.removeProbe(key, (VmProbeModel)child);
					return;
				}
			}
		} else {
	        super.removeChild(child);
        }
    }
	
	/**
	 * Returns true if any icon contains a variable with any initial condition specified
	 * @throws WmiNoReadAccessException 
	 */
	public boolean containsOverriddenVariable() throws WmiNoReadAccessException {
		boolean alreadyContainsOverride = false;
		
		int count = getChildCount();
		outerLoop:
		for (int i=0; i<count; ++i) {
			WmiModel submodel = getChild(i);
			if (submodel instanceof VmSubmodel) {
				VmDiagramModel dg = ((VmSubmodel)submodel).getDiagramCanvas();
				if (dg != null) {
					int dgCount = dg.getChildCount();
					for (int j=0; j<dgCount; ++j) {
						WmiModel child = dg.getChild(j);
						if (child instanceof VmIconModel) {
							VmIconModel icon = (VmIconModel)child;
							VmIconAttributeSet attr = (VmIconAttributeSet)icon.getAttributes();
							List<VmModelOverride> overrides = attr.getOverrides();
							if (overrides != null) {
								for (VmModelOverride o : overrides) {
									// Any override whose initial condition type is not Ignore
									// counts.
									if (!o.getInitialConditionType().equals(InitialConditionType.Ignore)) {
										alreadyContainsOverride = true;
										break outerLoop;
									}
								}
							}
						}
					}
				}
			}
		}
	
		return alreadyContainsOverride;
	}

	/**
	 * Returns the probes of the pending model, copying them from the live
	 * probes the first time they are needed in a transaction.
	 * 
	 * @return map of contexts to lists of probes
	 * @throws WmiNoWriteAccessException 
	 */
	private Map<String, List<VmProbeModel>> getPendingProbes() throws WmiNoWriteAccessException {
		// Throws unless the caller holds the write lock; every probe mutation goes through here.
		verifyWriteLock();
		Map<String, List<VmProbeModel>> probes = this._probes;
		// Copy-on-write of the probe map: the first write in a transaction gives the pending
		// document its own map whose lists are fresh copies, so edits to pending lists never touch
		// the committed map that undo restores. Later calls in the same transaction find the maps
		// already differ and reuse the copy.
		if (this.pending != this) {
			this.createPendingModel();
			final VmDocumentModel pendingDocument = (VmDocumentModel)this.pending;
			probes = pendingDocument._probes;
			if (pendingDocument._probes == this._probes) {
				Map<String, List<VmProbeModel>> pendingProbes = new HashMap<String, List<VmProbeModel>>();
				if (this._probes != null) {
					
					for (String key : this._probes.keySet()) {
						List<VmProbeModel> originalList = this._probes.get(key);
						List<VmProbeModel> pendingList = new ArrayList<VmProbeModel>();
						pendingList.addAll(originalList);
						pendingProbes.put(key, pendingList);
					}
				}
				pendingDocument._probes = pendingProbes;
				probes = pendingProbes;
			}
		}
		return probes;
	}

	/**
	 * Add the given probe to the list of probes of the given context
	 * in this document.
	 * 
	 * @param context context of the probe
	 * @param probe probe to add
	 * @throws WmiNoWriteAccessException
	 */
	public void addProbe(String context, VmProbeModel probe) throws WmiNoWriteAccessException {
		Map<String, List<VmProbeModel>> probes = getPendingProbes();
		List<VmProbeModel> probeList = probes.get(context);
		if (probeList == null) {
			probeList = new ArrayList<VmProbeModel>();
			probes.put(context, probeList);
		}
		// Adding the same probe twice keeps one entry.
		if (!probeList.contains(probe)) {
			probeList.add(probe);
		}
		markDirty(this);
		markDirty(probe);
		
		updateProbes();
	}
	
	/**
	 * Remove the given probe from this document.
	 *
	 * @param probe probe to remove
	 * @throws WmiNoWriteAccessException
	 */
	public void removeProbe(String context, VmProbeModel probe) throws WmiNoWriteAccessException {
		Map<String, List<VmProbeModel>> probes = getPendingProbes();
		List<VmProbeModel> probeList = probes.get(context);
		// Fall back to the dotted form of the context
		if (probeList==null && context != null)
			probeList = probes.get(context.replaceAll("::", "."));
		if (probeList != null) {
			probeList.remove(probe);
		}
		markDirty(this);
		
		updateProbes();
	}
	
	/**
	 * Updates the palette with the new list of probes 
	 */
	public void updateProbes() {
		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null) {
        	VmProjectManagerPaletteStackPanel psp = dockPanel.getProjectPaletteStackPanel();
        	if (psp != null) {
        		VmProbesPalette pp = (VmProbesPalette) psp.getPaletteOfType(VmProbesPalette.class);
        		if (pp != null) {
        			pp.setProbes(getSortedProbes());
        		}
        	}
        }
	}
	
	public boolean containsProbe(VmProbeModel probe) {
		boolean found = false;
		Iterator<VmProbeModel> it = getProbes();
		while (it.hasNext()) {
			VmProbeModel nextProbe = it.next();
			// Compares the given probe's document, not the candidate's, so a probe from another
			// document is never found.
			if (probe.getDocument().equals(this)) {
				if (nextProbe.equals(probe)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Returns an iterator of all the probes in this document, currently
	 * order is not guaranteed
	 *
	 * @return a Iterator of VmProbeModels
	 */
	public Iterator<VmProbeModel> getProbes() {
		return new ProbeIterator();
	}

	/**
	 * Returns an iterator of all the probes in this document in
	 * their natural order
	 * 
	 * @return a Iterator of VmProbeModels
	 */
	public Iterator<VmProbeModel> getSortedProbes() {
		return new SortedProbeIterator();
	}

    /**
     * Returns an iterator of all the probes in the document that are enclosed directly under the the context.
     *
     * @param context path to the subsystem where probes are included
     * @return a Iterator of VmProbeModels
     */
	public Iterator<VmProbeModel> getProbes(String context) {
		return new ProbeIterator(context);
	}
	
	/**
	 * An iterator over the probes of this document, optionally
	 * restricted to a single context.
	 */
	private class ProbeIterator implements Iterator<VmProbeModel> {
		
		protected List<VmProbeModel> _list = new ArrayList<VmProbeModel>();
		private int index = 0;
		
		private ProbeIterator() {
			Map<String, List<VmProbeModel>> probes = getProbeMap();
			for (Object key : probes.keySet()) {
				List<VmProbeModel> probeSublist = probes.get(key);
				// The iterator snapshots all lists up front, so removeProbe may be called while
				// iterating, as removeOrphanedProbes does.
				_list.addAll(_list.size(), probeSublist);
			}
		}
		
		private ProbeIterator(String context) {
			// May leave _list null when no probes exist for the context; hasNext() then returns
			// false.
			_list = getProbeMap().get(context);
		}
		
		protected Map<String, List<VmProbeModel>> getProbeMap() {
			Map<String, List<VmProbeModel>> probes = _probes;
			// While the caller owns the write lock, the iterator reads the pending probes so
			// probes added or removed earlier in the same transaction are seen.
			if (WmiModelLock.ownsWriteLock(VmDocumentModel.this)) {
				if (pending instanceof VmDocumentModel) {
					probes = ((VmDocumentModel)pending)._probes;
				}
			}
			return probes;
		}
		
		/**
		 * Determines if any probes left to return
		 *
		 * @return true if there are probes
		 */
		public boolean hasNext() {
			return _list!=null && index < _list.size();
		}
		
		/**
		 * Returns the next probe
		 */
		public VmProbeModel next() {
			return _list.get(index++);
		}
		
		/**
		 * Unimplemented
		 */
		public void remove() { }
		
	}
	
	private class SortedProbeIterator extends ProbeIterator {
		public SortedProbeIterator() {
			super();
			
			// Order probes in a natural order
			VmProbeModel[] toSort = new VmProbeModel[_list.size()];
			toSort = _list.toArray(toSort);
			// Requires VmProbeModel to be Comparable; otherwise Arrays.sort throws
			// ClassCastException.
			Arrays.sort(toSort);
			_list.clear();
			for (int i=0; i<toSort.length; ++i) {
				_list.add(toSort[i]);
			}
		}
		
	}
	
	/**
	 * Manages probes
	 */
	private Map<String,List<VmProbeModel>> _probes = new HashMap<String,List<VmProbeModel>>();
	
	/**
	 * Keeps an ordered list of results per simulation
	 */
	private List<VmResultModel> _resultList = new ArrayList<VmResultModel>();
	
	private VmSimulation _activeSimulation = null;
	
	/**
	 * Adds the simulation result to the list.
	 * 
	 * @param simulation result
	 */
	public void addResult(VmResultModel result) {
		// New results go first, so the list runs newest first, and the new one is selected.
		_resultList.add(0, result);
		updateResults();
		
		// Automatically select the latest result
		selectResult(result);
	}
	
	/**
	 * Erases all results
	 */
	public void discardResults() {
		// Iterates backwards because removeResult shrinks the list.
		for (int i=_resultList.size()-1; i>=0; --i) {
			removeResult(_resultList.get(i));
		}
	}
	
	/**
	 * Removes the simulation result from the list.
	 * 
	 * @param simulation result to remove from store
	 */
	public void removeResult(VmResultModel result) {
		int index = _resultList.indexOf(result);
		_resultList.remove(result);
		updateResults();
		
		// Set the selection if something else is available in its place
		if (_resultList.size()>index)
			selectResult(_resultList.get(index));
		else if (_resultList.size()>0) 
			selectResult(_resultList.get(_resultList.size()-1));
		
		// A result's data is stored as attachments, removed with it.
		removeAttachment(result.getStateDataAttachmentName());
		removeAttachment(result.getPortMappingAttachmentName());
		removeAttachment(result.getPlotCommandAttachmentName());
		removeAttachment(result.getVisualizationCommandAttachmentName());
		removeAttachment(result.getLogAttachmentName());
		removeAttachment(result.getCameraAttachmentName());	
		
		if (_resultList.size()==0) {
			VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
			if (dockPanel!=null && dockPanel.getCurrentInspectorComponent()==dockPanel.getStoredResultInspector()) {
				dockPanel.showInspector("Empty");
			}
		}
	}
	
	/**
	 * Updates the result palette with the new list of results 
	 */
	public void updateResults() {
		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null) {
        	VmProjectManagerPaletteStackPanel psp = dockPanel.getProjectPaletteStackPanel();
        	if (psp != null) {
        		VmStoredResultsPalette rp = (VmStoredResultsPalette) psp.getPaletteOfType(VmStoredResultsPalette.class);
        		if (rp != null) {
        			rp.setResults(_resultList);
					this.setDocumentChanged();
					VisualModelerFrameWindow.updateActiveDocumentTitle();
        		}
        	}
        }
	}
	
	/**
	 * Selects the given result, and updates the inspector panel
	 * @param result
	 */
	public void selectResult(VmResultModel result) {
		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null) {
        	VmStoredResultsPalette r = (VmStoredResultsPalette) dockPanel.getProjectPaletteStackPanel().getPaletteOfType(VmStoredResultsPalette.class);
        	if (r != null) {
        		r.selectResult(result);
        	}
        }
	}
	
	/**
	 * Returns a result of the given simulation name, or null
	 * @param name
	 */
	public VmResultModel getResult(String name) {
		for (VmResultModel m : _resultList) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns a result that has the given display name, or null
	 * @param name
	 */
	public VmResultModel getResultByDisplayName(String name) {
		for (VmResultModel m : _resultList) {
			if (m.getDisplayName().equals(name)) {
				return m;
			}
		}
		return null;
	}
	
	
	public List<VmResultModel> getResults() {
		return _resultList;
	}
	
	/**
	 * Returns the names of the parameter sets attached to the document
	 */
	public List<String> getParameterSets() {
		List<String> ret = new ArrayList<String>();
		List<String> paramList = listAttachments("params");
		for (String name : paramList) {
			// Strips the ".params" part from a name; other names pass through unchanged.
			if (name.indexOf(".params")>-1) {
				ret.add(name.substring(0, name.indexOf(".params")));
			} else {
				ret.add(name);
			}
		}
		return ret;
	}
	
	/**
	 * Returns the current active simulation.
	 * 
	 * @return the active simulation or null if none exists
	 */
	public VmSimulation getActiveSimulation() {
		return _activeSimulation;
	}
	
	/**
	 * Sets the active simulation, the object that holds the active
	 * variable value pairs.
	 * 
	 * @param sim
	 */
	public void setActiveSimulation(VmSimulation sim) {
		this._activeSimulation = sim;
	}
	
	
	private static final String FILE_ALREADY_ATTACHED_KEY = "FILE_ALREADY_ATTACHED";
	private static final String ATTACHMENT_ERROR_TITLE_KEY = "ATTACHMENT_ERROR";
	
	
	/**
	 * Name of the resource bundle
	 */
	private static final String RESOURCES = "com.tallezo.visualmodeling.model.resources.Model";
	
	protected List<VmAttachment> _attachments;
	private boolean _attachmentUpdateArmed;

	private boolean _attachmentOpened = false;
	private VmSubmodel _librarySubmodel = null;
	
	private boolean _canReplace = false;
	protected ArrayList<VmDocumentSaveStateListener> _saveStateListeners = null;
	
	private List<WindowConfig> _plotWindowConfig;
	
	private G2DBoundedModel _canvasBoundsSyncSource = null;
	
	private List<MapleSimEditEvent> _pendingEditEvents = new ArrayList<MapleSimEditEvent>();

	private MsgCanvasInfo _constructInfo = new MsgCanvasInfo(true);
	private MsgCanvasInfo _playbackInfo = new MsgCanvasInfo(false);
	
	private boolean _autoremoveUnusedSubsystems = true;

	private boolean _performDiagnostics = true;
	
	private static List<SubsystemRemovalListener> _subsystemRemovalListeners = new ArrayList<SubsystemRemovalListener>();
	
	private int _probeCounter = 1;

	private WmiResourcePackage _resources;

	private boolean _visDataLoadedSinceLastUpdate = false; 
	
	/**
	 * The list of top-level component names, consisting of all the
	 * root-level icons and all registered submodels
	 */
	private HashSet<String> _componentNames = new HashSet<String>();


	/**
	 * Class that manages the transaction code related to WmiVmDocumentModel 
	 *
	 */
	private class VmDocumentEdit extends WmiAbstractArrayCompositeModel.WmiUndoableCompositeModelEdit {
        Map<String, List<VmProbeModel>> _oldProbes = null;
        Map<String, List<VmProbeModel>> _newProbes = null;
		
		
		/**
		 * Constructor, called from VmDocumentModel's createUndoableEdit method.
		 * 
		 * @param model model where the transaction will occur
		 */
		protected VmDocumentEdit(WmiAbstractArrayCompositeModel model) {
			super(model);
		}

		/**
		 * Records the probes before the update.
		 */
        protected void setPreupdateProperties() {
            super.setPreupdateProperties();
            // Captures the map reference only, not a copy; this is sound because pending edits
            // always work on a copied map from getPendingProbes, so the old map is never mutated
            // afterwards.
            _oldProbes = _probes;
        }
        
        /**
		 * Records the probes after the update.
		 */
        protected void setPostupdateProperties() {
            super.setPostupdateProperties();
            _newProbes = _probes;
        }
        
        /**
		 * Hook called to undo a transaction.
		 */
		protected void applyPreupdateValues() throws WmiNoUpdateAccessException {
			// Restores the probe map before the superclass undo so listeners fired by it see the
			// restored probes.
			_probes = this._oldProbes;
            super.applyPreupdateValues();
		}
		
		/**
		 * Hook custom code to redo a transaction.
		 */
		protected void applyPostupdateValues() throws WmiNoUpdateAccessException {
			_probes = this._newProbes;
			super.applyPostupdateValues();
		}
		
		/**
		 * Attempts to undo the current transaction.
		 */
		public void undo() throws WmiNoUpdateAccessException {
			super.undo();
			VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
			if(dockPanel != null) {
				Iterator<VmProjectManagerPalette> palettes = dockPanel.getProjectManagerPaletteIterator();
				while(palettes.hasNext()) {
					palettes.next().undoAction(this.model.getDocument());
				}
			}
		}
		
		/**
		 * Attempts to redo the current transaction.
		 */
		public void redo() throws WmiNoUpdateAccessException {
			super.redo();
			VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
			if(dockPanel != null) {
				Iterator<VmProjectManagerPalette> palettes = dockPanel.getProjectManagerPaletteIterator();
				while(palettes.hasNext()) {
					palettes.next().redoAction(this.model.getDocument());
				}
			}
		}
	}
	
	public WmiUndoableEdit createUndoableEdit() {
		return new VmDocumentEdit(this);
    }
    
    /**
	 * Hook to allow a model to prepare for the commit process. 
	 * This gets called after all values have been copied from 
	 * the pending model, but before they are committed. 
	 * 
	 * @throws WmiNoUpdateAccessException if you have a problem
	 */
    public void prepareForEditCommit() throws WmiNoUpdateAccessException{
        super.prepareForEditCommit();
        if(this.pending instanceof VmDocumentModel) {
            VmDocumentModel pendd = (VmDocumentModel) this.pending;
            // Adopts the pending probe map as the committed one; VmDocumentEdit then records this
            // map as the post-update state.
            this._probes = pendd._probes;
        }
    }


	private VmMapleSimVersionInfo _versionInfo = null;
	public void setVersionInfo(VmMapleSimVersionInfo info) {
		_versionInfo = info;
	}
	
	public VmMapleSimVersionInfo getMapleSimVersionInfo() {
		return _versionInfo;
	}

	public List<WindowConfig> getPlotWindowConfig() {
		return _plotWindowConfig;
	}


	public void setPlotWindowConfig(final List<WindowConfig> plotWindowConfig) {
		_plotWindowConfig = plotWindowConfig;
	}
	
	public void addWindowConfigs(List<WindowConfig> plotWindows) {
		_plotWindowConfig.addAll(plotWindows);
	}

	/**
	 * Returns whether this document's current attachments are armed
	 * for update.
	 */
	public boolean isAttachmentUpdateArmed() {
		return _attachmentUpdateArmed;
	}
	
	
	/**
	 * Sets whether this document's current attachments are armed
	 * for update.
	 * 
	 * @param enabled
	 */
	public void setAttachmentUpdateArmed(boolean enabled) {
		_attachmentUpdateArmed = enabled;
	}
	
	public MsgCanvasInfo getConstructInfo(){
		return _constructInfo;
	}
	
	public MsgCanvasInfo getPlaybackInfo(){
		return _playbackInfo;
	}
	
	public void addMetaData(String key, String value) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		this.prepareForAttributeAddition();
		VmMetaDataAttribute.MetaDataGetSetDelegate.addMetaData(this, key, value);
	}
	
	
	public String getMetaData(String key) throws WmiNoReadAccessException{
		return VmMetaDataAttribute.MetaDataGetSetDelegate.getMetaData(this, key);
	}
	
	
	public Iterator<String> getMetaDataAttributeNames() throws WmiNoReadAccessException{
		return VmMetaDataAttribute.MetaDataGetSetDelegate.getKeys(this);
	}
	
	private Map<String,float[]> _cachedFrame = new HashMap<String, float[]>();
	
	/**
	 * Returns frame data associated with the name.
	 *
	 * @param name  The "path" to the model being used as a key to the
	 * frame data.
	 * @return An array of frame data.
	 */
	public float[] getFrame(String name) {
		return _cachedFrame.get(name);
	}
	/**
	 * Returns the entire frame cache.
	 * @return The hash map that stores all of the frame information
	 */ 
	public Map<String, float[]> getFrameCache(){
		return _cachedFrame;
	}
	
	/**
	 * Stores frame data associated with the name.
	 *
	 * @param name  The "path" to the model being used as a key to the
	 * frame data.
	 * @param data An array of frame data.
	 */
	public void setFrame(String name, float[] data) {
		_cachedFrame.put(name, data);
	}
	
	public void dirtyFramesStartingWith(String prefix) {
		Iterator<String> it = _cachedFrame.keySet().iterator();
		while (it.hasNext()) {
			String s = it.next();
			if (s.startsWith(prefix))
				_cachedFrame.get(s)[12]=1;
		}
	}
	
	public void writeFrames(Writer w) throws IOException {
		// Writes one line per frame, key then comma-separated floats, the format readFrames
		// parses.
		for (String key : _cachedFrame.keySet()) {
			w.append(key);
			float[] arr = _cachedFrame.get(key);
			for (float f : arr) {
				w.append(',');
				w.append(Float.toString(f));
			}
			w.append('\n');
		}
	}
	
    public void readFrames(InputStream in) throws IOException {
    	// Set first so the next update uses the loaded frames instead of recomputing positions.
    	_visDataLoadedSinceLastUpdate = true;
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = r.readLine()) != null) {
			String[] parts = line.split(",");
			// Only lines with a key and exactly 13 floats are loaded; other lines are skipped
			// silently. A malformed number throws NumberFormatException and stops the read.
			if (parts.length == 14) {
				String key = parts[0];
				float[] value = new float[13];
				for (int i=1; i<14; ++i) {
					value[i-1] = Float.parseFloat(parts[i]);				
				}
				_cachedFrame.put(key, value);
			}
		}    	
    }
    
    public void autoremoveUnusedSubsystems(boolean state){
    	this._autoremoveUnusedSubsystems = state;
    }
    
    public boolean releaseUnreferencedSubsystems() 
    throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        HashSet<String> retained = new HashSet<String>();
        // The literal "Main" is always kept even if a subclass uses another root name; index 0 is
        // protected by the removal loop either way.
        retained.add(MAIN_MODEL_NAME);    
        int childCount = getChildCount();
        for(int i=0; i<childCount; i++){
        	WmiModel child = getChild(i); 
        	if(child instanceof VmSubmodel){
        		VmSubmodel submodel = (VmSubmodel) child;
        		boolean found = false;
        		if(submodel.isLibrary()){
        			WmiAttributeSet attr = submodel.getAttributesForRead();
        			if(attr instanceof VmSubmodelAttributeSet){
        			    // Library submodels of type 0, 2 or 3 are not retained by themselves; they
        			    // survive only when an icon references them. Other library types and
        			    // shared submodels are always kept.
        			    switch(((VmSubmodelAttributeSet)attr).getType()) {
        			        case VmSubmodel.MODEL_TYPE_INDEX:
        			        case VmSubmodel.BLOCK_TYPE_INDEX:
        			        case VmSubmodel.CONNECTOR_TYPE_INDEX: break;
        			        default:  found = true;
        			    }
        			}
        		}
        		else if(submodel.isShared()){
        		   found = true;
        		}       		
        		if(found){
        		    retained.add(submodel.getModelName());
        		}
        		VmDiagramModel diagram = submodel.getDiagramCanvas();
        		int j = 0;
        		int jcount = diagram.getChildCount();
        		while(j<jcount){
        			WmiModel node = diagram.getChild(j);   			
        			if(node instanceof VmIconModel){
        			    retained.add(((VmIconModel)node).getModelName());
        			}
        			j++;
        		}    		
        	}
        }
        boolean removedSubsystems = false;
        // Walks backwards so removeChild(i) does not shift indices still to visit, and stops
        // before index 0 so the root subsystem is never removed.
        for(int i=childCount-1; i>0; i--) {
        	WmiModel child = getChild(i); 
        	if(child instanceof VmSubmodel) {
        		String modelName = ((VmSubmodel) child).getModelName();
        		boolean remove = !retained.contains(modelName);
        		if(remove) {
        			removeChild(i);
        			for(SubsystemRemovalListener listener : _subsystemRemovalListeners) {
        				listener.removeSubsystemNotification(this, modelName);
        			}
        			removedSubsystems = true;
        		}
        	}
        }
        // Removing a subsystem can leave models that only it referenced unreferenced, so the scan
        // repeats until a pass removes nothing. Each pass removes at least one child, so the
        // recursion ends.
        if(removedSubsystems) {
          // recurse, to handle dependent subsystem removal
          releaseUnreferencedSubsystems();
        }
        return removedSubsystems;
    }
    
    public static void addSubsystemRemovalListener(SubsystemRemovalListener l) {
    	if(!_subsystemRemovalListeners.contains(l)) {
    		_subsystemRemovalListeners.add(l);
    	}
    }
    
    public static void removeSubsystemRemovalListener(SubsystemRemovalListener l) {
    	_subsystemRemovalListeners.remove(l);
    }

	public void setVisDataLoaded() {
		_visDataLoadedSinceLastUpdate = true;
	}
	
}
