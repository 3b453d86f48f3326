package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil.ICType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class that provides static helper methods for positioning views
 * along their path to ground.
 *
 */
public class MsgPathToGroundUtil {

	private MsgPathToGroundUtil()
	{
	}

	public static final String FRAME_B = ".frame_b";
	public static final String FRAME_A = ".frame_a";

    /**
     * Runs one layout pass in three phases: new views first, then new connections, then every
     * other changed model. Views handled by an earlier phase are excluded from later ones, so each
     * view is positioned at most once per pass.
     */
    public static void updateModelPositions(Set<WmiModel> allModels, HashSet<MsgConstructView> viewsToUpdate, HashSet<MsgConnection> connectionsToUpdate) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        Set<WmiModel> thisIterationModels = new HashSet<WmiModel>();
        thisIterationModels.addAll(allModels);
        for (MsgConstructView view : viewsToUpdate)
        {
            // New views are positioned by processNewViews. They are removed here so
            // processChangedModels does not compare them against cached positions again.
            thisIterationModels.remove(view.getModel());
        }
        processNewViews(viewsToUpdate);

        HashSet<MsgConstructView> sequentialViews = processNewConnections(connectionsToUpdate, viewsToUpdate);
        // The result of processNewConnections is reused as the "already handled" set for the last
        // phase, so the new views are added to it.
        sequentialViews.addAll(viewsToUpdate);
        processChangedModels(thisIterationModels, sequentialViews);
    }

	/** Repositions the views of the changed models whose position parameters no longer match their cached positions.
	 * @param changedModels the models that have changed
	 * @param sequentialViews the views already processed; views moved here are added to it
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
    private static void processChangedModels(Set<WmiModel> changedModels, HashSet<MsgConstructView> sequentialViews) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
        for (WmiModel model : changedModels)
		{ 
			WmiModelObserver observer = model.getObserver();
			while (observer != null)
			{	
				if ((observer instanceof MsgConstructView) && 
					(((MsgConstructView)observer).getParentView() == null || sequentialViews.contains((MsgConstructView)observer))) {
					//this view has been processed. It is thrown out early to avoid
					//checking if it has changed when we don't have to.
					observer = observer.getNextObserver();
					continue;
				} else if ((observer instanceof MsgRigidBodyView) || 
					(observer instanceof MsgFlexibleBeamView)) {
					MsgConstructView view = (MsgConstructView)observer;
					MsgMassPosition newPos = MsgViewUtil.getPositionFromParams(view); 
					if (newPos.isDefinedParametically() ||
							newPos.equals(view.getCachedPosition())) {
						//no work is needed here.
					} else {
						ICType icEnforced = newPos.getIcEnforced();
						if (icEnforced == ICType.ENFORCE || 
							(icEnforced == ICType.GUESS && !hasPathToGround(view))) {
	
							/*
							 * Move the body to the position given by its initial conditions.
							 */
							Vector3f v;
							if(newPos.getTranType() == ICType.ENFORCE || newPos.getTranType() == ICType.GUESS) {
								v = newPos.getV();
							} else {
								//use the old translation
								v = view.getCachedPosition().getV();
							}
							Quaternion q;
							if(newPos.getRotType() == ICType.ENFORCE || newPos.getRotType() == ICType.GUESS) {
								q = newPos.getQ();
							} else {
								//use the old rotation
								q = view.getCachedPosition().getQ();
							}
							view.updateMultibodyParam(v, q);
							if(view.assembled() && !view.isDisabled()) {
								TreeSet<PortView> changed = updateBasedOnStartingView(view);
								for (PortView portView : changed) {
									sequentialViews.add(portView.getView());
								}
							}
						}
					}
				} else if (observer instanceof MsgFixedFrameView) {
					MsgFixedFrameView view = (MsgFixedFrameView)observer;
					MsgFixedFrameView.MsgFixedFramePosition newPos = view.getPositionFromParams(); 
					if (newPos.isDefinedParametically() ||
							view.getCachedPosition().equals(newPos)) {
						//no work is needed here.
					} else {
                        view.updateMultibodyParam(newPos.getV(), newPos.getQ());
                        TreeSet<PortView> changed = updateBasedOnStartingView(view);
                        for (PortView portView : changed) {
                            sequentialViews.add(portView.getView());
                        }
					}
				} if(observer instanceof MsgJointView) {
					MsgJointView view = (MsgJointView)observer;
					if(view.modelChangedSinceLayout() && view.assembled() && view.getParentView() != null && !view.isDisabled()) {
						HashSet<MsgConstructView> groundViews = getGroundViews(view);
						if(groundViews.size() > 1) {
							//the joint is connected to more than one ground
							view.setAssembled(false);
						} else if (groundViews.size() == 1) {
							//the parameters may have changed. Join with other parts
							updateBasedOnStartingView(groundViews.iterator().next());
						} else {
							//must be a guess or a joint floating in space. 
							updateBasedOnStartingView(view);
						}
					} 
				}
				observer = observer.getNextObserver();
			}
		}
	}

	    	
    /**
     * Does nothing for a null connection. The start side is tried first, and the end side only if
     * the start side was not a single real joint.
     */
    private static void doOneStepIK(MsgConnection conn) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		if(conn == null)
			return;
        Set<PortView> startSet = conn.getParent().getConnected(conn.getStartName());
        Set<PortView> endSet = conn.getParent().getConnected(conn.getEndName());
		if(!doOneStepIKHelp(startSet, endSet)) {
			doOneStepIKHelp(endSet, startSet);
		}
    }

	/**
	 * Only acts when exactly one port view is on the first side and it belongs to a real joint.
	 * The joint is then inverse-solved against the first port view on the other side. The return
	 * value reports whether such a joint was found, even when the other side is empty and nothing
	 * was solved.
	 */
	private static boolean doOneStepIKHelp(Set<PortView> firstSet, Set<PortView> secondSet) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		boolean clobbered = false;
		if(firstSet.size() == 1) {
			PortView firstView = firstSet.iterator().next();
			MsgConstructView view = firstView.getView();
			if(isRealJoint(view)) {
				clobbered = true;
				//this connection clobbers the actual joint so solve it against the first view on the other side
				if(!secondSet.isEmpty()) {
					PortView secondView = secondSet.iterator().next();
					String secondConnString = secondView.getPort();
					// The port name is reduced to its suffix from the last dot. For example
					// "body1.frame_a" becomes ".frame_a", matching the form of FRAME_A and
					// FRAME_B. A name with no dot, or a dot only at index 0, is used as it stands.
					int index = secondConnString.lastIndexOf('.');
					if(index > 0) {
						secondConnString = secondConnString.substring(index);
					}
					MsgPosition secondPosition = secondView.getView().getCachedPositionAsPosition(secondConnString);
					MsgPosition firtPosition = view.getCachedPosition();
					MsgPosition secondFrame;
					MsgPosition firstFrame;
					// The other side's frame is the joint's first frame when it connects to the
					// joint's first port. Otherwise the joint's own cached position takes the
					// first slot.
					if(firstView.getPort().endsWith(view.getFirstPort())) {
						firstFrame = secondPosition;
						secondFrame = firtPosition;
					} else {
						firstFrame = firtPosition;
						secondFrame = secondPosition;
					}
					((MsgJointView)view).inverseSolve(firstFrame, secondFrame);
				}
			}
		}
		return clobbered;
	}

	/**
	 * Returns every view connected to a processed connection, so processChangedModels skips them.
	 * A connected group is handled once, even when several new connections touch it.
	 */
	private static HashSet<MsgConstructView> processNewConnections(HashSet<MsgConnection> connections, HashSet<MsgConstructView> dontProcess) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		HashSet<MsgConstructView> alreadyProcessed = new HashSet<MsgConstructView>();
		for (MsgConnection newConn : connections)
		{
			if(newConn.isComplete()) {
                Collection<PortView> startSet = newConn.getParent().getConnected(newConn.getStartName());
				if(startSet.isEmpty()) {
					//the connection is not hooked up.
				} else {
					MsgConstructView view = startSet.iterator().next().getView();
					if(dontProcess.contains(view) || alreadyProcessed.contains(view))
						continue;

					doOneStepIK(newConn);
					
					HashSet<MsgConstructView> groundViews = getGroundViews(view); 
					if(groundViews.size() == 1) {
						updateBasedOnStartingView(groundViews.iterator().next());
					} else if(groundViews.size() > 1) {
						for (MsgConstructView groundV : groundViews) {
							HashSet<MsgConstructView> ptgViews = getGroundViews(groundV);
							while(ptgViews.size() > 1) {
								boolean breakout = false;
								for (Iterator<MsgConstructView> it = getConnected(groundV).iterator(); it
										.hasNext();) {
									MsgConstructView connected = it.next();
									if(isRealJoint(connected)) {
										connected.setAssembled(false);
										ptgViews = getGroundViews(groundV);
										breakout = true;
										break;
									}
								}
								if(!breakout) {
									//no real joints. disassemble the other grounds.
									for (MsgConstructView ptg : ptgViews) {
										if(ptg != groundV) {
											ptg.setAssembled(false);
										}
									}
								}
								updateBasedOnStartingView(groundV);
								ptgViews = getGroundViews(groundV);
							}
						}
					} else {
						//no ground views, so start from a guess view
						MsgConstructView starting = null; 

						// starting is always null here. The guess view is preferred, and the
						// connection's own start view is the fallback.
						if (starting == null) {
                            HashSet<MsgConstructView> guessViews = findGuessViews(view);
							if (guessViews.size() > 0)
								starting = guessViews.iterator().next();
						}
						if (starting == null) {
							starting = view;
						}
						updateBasedOnStartingView(starting);
					}
					alreadyProcessed.addAll(getConnected(view));
				}
			}
		}
		return alreadyProcessed;
	}

	/**
	 * The new views are grouped into connected sets, so each group is laid out once from a single
	 * starting view. The start is chosen in this order: a ground, then a guess view, then a rigid
	 * body or flexible beam, then any member.
	 */
	private static void processNewViews(HashSet<MsgConstructView> views) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
        ArrayList<HashSet<MsgConstructView>> sets = new ArrayList<HashSet<MsgConstructView>>();
		for (MsgConstructView newView : views)
		{
			boolean found = false;
            for (HashSet<MsgConstructView> set : sets)
			{
				// A view already inside a collected set belongs to a group that is already
				// recorded.
				if (set.contains(newView))
				{
					found = true;
				}
			}
			if (!found)
			{
				sets.add(getConnected(newView));
			}
		}

        for (HashSet<MsgConstructView> set : sets)
		{
			MsgConstructView someView = set.iterator().next();
			MsgConstructView startingView = getGroundView(someView);
			if (startingView == null) {
				//no ground views, so try a guess view
                HashSet<MsgConstructView> guessViews = findGuessViews(someView);
				if (guessViews.size() > 0)
					startingView = guessViews.iterator().next();
			}
			if (startingView == null) {
				//no guess views. Try a rigid body or flexible beam view.
                for (MsgConstructView newView : set) {
					if ((newView instanceof MsgFlexibleBeamView) || 
							(newView instanceof MsgRigidBodyView)) {
						startingView = newView;
						break;
					}
				}				
			}
			if (startingView == null) {
				//couldn't find a good place to start. So pick the first thing in the set and 
				//configure everything based off of it.
				startingView = someView;
			}
			updateBasedOnStartingView(startingView);
		}
	}



	/**
	 * Expects a parent view whose model carries a "shared" attribute. Initial conditions may be
	 * written back only when they are not enforced and the attribute is exactly the string
	 * "false".
	 */
	public static boolean mayUpdateICs(MsgConstructView view)
			throws WmiNoReadAccessException {
		MsgMassPosition pos = MsgViewUtil.getPositionFromParams(view);
        Object shared = view.getParentView().getModel().getAttributesForRead().getAttribute("shared");
		return pos.getIcEnforced() != ICType.ENFORCE && "false".equals(shared);
	}

	/** Positions everything connected to the starting view, walking outward from it port by port.
	 * @param startingView The view where the positioning should begin. 
	 * @return the port views that were processed
	 * @throws WmiNoWriteAccessException 
	 * @throws WmiNoReadAccessException 
	 */
	private static TreeSet<PortView> updateBasedOnStartingView (MsgConstructView startingView) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // TreeSets give the walk a fixed order by PortView ordering. The walk ends when every port
        // added to available is also in processed.
        TreeSet<PortView> available = new TreeSet<PortView>();
        TreeSet<PortView> processed = new TreeSet<PortView>();

        if (startingView instanceof MsgRigidBodyView || startingView instanceof MsgFlexibleBeamView) {
			String ptf = startingView.getFirstPort();
			startingView.updateMultibodyParam(MsgViewUtil.getPositionFromParams(startingView), ptf);
			available.add(new PortView(startingView.getName() + ptf, startingView));
		} else if (startingView instanceof MsgFixedFrameView) {
			String ptf = startingView.getFirstPort();
			startingView.updateMultibodyParam(((MsgFixedFrameView)startingView).getPositionFromParams(), ptf);
			available.add(new PortView(startingView.getName() + ptf, startingView));
		} else {
			available.add(new PortView(startingView.getName() + startingView.getFirstPort(), startingView));
			//its a set of one
		}

        while (available.size() > processed.size())
		{
            PortView currViewPort = getANotInB(available, processed);
            MsgConstructView currView = currViewPort.getView();
            String currPortString = currViewPort.getPort();

            // The positions computed by the walk are written back into the InitPos and InitAng
            // model parameters. For a flexible beam this happens only when it is reached through
            // its first port.
            if ((currView instanceof MsgRigidBodyView || (currView instanceof MsgFlexibleBeamView && currPortString.endsWith(currView.getFirstPort())))
                    && mayUpdateICs(currView))
            {
                MsgMassPosition pos = MsgViewUtil.getPositionFromParams(currView);
                MsgPosition newPos = currView.getCachedPositionAsPosition(currView.getFirstPort());
                // Parameters are rewritten only when they differ noticeably from the cached
                // position. This avoids a model change for every body on every pass.
                if(pos.subtract(newPos).isAproxZero()) {
					//already up to date
				} else {
					MsgViewUtil.updateModel3FloatParameter(currView.getModel(), newPos.getV(), "InitPos");
					VmIconModel model = (VmIconModel)currView.getModel();
					List modelParamters = model.getParameters();
					MsgViewUtil.RotationType type = null;
					Iterator it = modelParamters.iterator();
					while(it.hasNext()) {
						VmSubmodel.VmModelParameter pram = (VmSubmodel.VmModelParameter) it.next();
						if("RotType".equals(pram.getName())) {
							type = MsgViewUtil.parseRotType(MsgViewUtil.getDagTriple(pram.getValue()));
						}
					}
					if(type == null) {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, MsgPathToGroundUtil.class, "no rotation type found");
						// Without a RotType parameter the angles cannot be converted, so the whole
						// walk stops here after logging the error.
						break;
					}
					float newRot[] = MsgViewUtil.quaternionToAngles(newPos.getQ(), type.toArray());
					if(newRot != null) {
						if(newRot[1] < -3.141492653589793) {
						} else if(newRot[1] > 3.141492653589793) {
						}
						
					}
					// newRot is used here even when quaternionToAngles returned null.
					MsgViewUtil.updateModel3FloatParameter(model, new Vector3f(newRot[0], newRot[1], newRot[2]), "InitAng");
					
				}
            }
			if(currView instanceof MsgJointView) {
				MsgJointView jView = (MsgJointView)currView;
				ConnectedState conA = jView.getConnectedState(jView.getFirstPort());
				ConnectedState conB = jView.getConnectedState(jView.getSecondPort());
				// A joint grounded at both ends cannot be placed from either side, so it is
				// unassembled instead of being solved.
				if(conA == ConnectedState.GROUND && conB == ConnectedState.GROUND) {
					//both ends of the joint are grounded
					jView.setAssembled(false);
				} else if(currPortString.endsWith(jView.getFirstPort())) {
					MsgPosition newFrameB = jView.forwardSolveB(currView.getCachedPositionAsPosition(jView.getFirstPort()));
					jView.updateMultibodyParam(newFrameB, jView.getSecondPort());
					available.add(new PortView(jView.getName() + jView.getSecondPort(), jView));
				} else {
					MsgPosition newFrameA = jView.forwardSolveA(currView.getCachedPositionAsPosition(jView.getSecondPort()));
					jView.updateMultibodyParam(newFrameA, jView.getFirstPort());
					available.add(new PortView(jView.getName() + jView.getFirstPort(), jView));
				}
			}
            // Every port wired to the current port takes that port's frame, so connected frames
            // coincide. Its views are queued as well, and TreeSet ignores ports that are already
            // queued.
            Collection<PortView> connected = ((MsgPartAssemblyView)currView.getParentView()).getConnected(currPortString);
			String port = getPort(currPortString, currView);
            MsgPosition frameAPos = currView.getCachedPositionAsPosition(port);
            for (PortView portView : connected)
			{
				portView.getView().updateMultibodyParam(frameAPos, getPort(portView.getPort(), portView.getView()));
            }
            available.addAll(connected);
            processed.add(currViewPort);
		}
        return processed;
	}

	private static String getPort(String portName, MsgConstructView view)
	{
		if (portName.endsWith(view.getFirstPort()))
		{
			return view.getFirstPort();
		}
		else
			return view.getSecondPort();
	}

    /**
     * Only views that are not yet sequenced and are assembled are moved and recorded. The port
     * suffix is obtained by removing the view name from the front of the port string.
     */
    public static void addConnected(Map<MsgConstructView, PortView> sequencedViews, PortView currViewPort, MsgPosition frameAPos) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		String currPortString = currViewPort.getPort();
		MsgConstructView startingPart = currViewPort.getView();

        Collection<PortView> connected = ((MsgPartAssemblyView)startingPart.getParentView()).getConnected(currPortString);
        for (PortView portView : connected)
		{
			if (!sequencedViews.containsKey(portView.getView()))
			{
				MsgConstructView view = portView.getView();
				if(view.assembled()) {
					view.updateMultibodyParam(frameAPos.getV(), frameAPos.getQ(), portView.getPort().substring(view.getName().length()));
					sequencedViews.put(portView.getView(), portView);
				}
			}
		}
	}

    /**
     * Returns the first element of a that is not in b, or null when b holds every element of a.
     */
    public static PortView getANotInB(Collection<PortView> a, Set<PortView> b)
	{
        for (PortView current : a)
		{
			if (!b.contains(current))
			{
				return current;
			}
		}
		return null;
	}

	/**
	 * Fixed frames are always ground. Bodies and beams count as ground only when their initial
	 * conditions are enforced.
	 */
	public static boolean isGround(MsgConstructView partView) throws WmiNoReadAccessException
	{
		if (partView instanceof MsgFixedFrameView) {
			return true;
		} else if(partView instanceof MsgRigidBodyView || partView instanceof MsgFlexibleBeamView) {
			if(MsgViewUtil.getPositionFromParams(partView).getIcEnforced() == ICType.ENFORCE) {
				return true;
			}
		} 
		return false; 
	}

	/**
	 * Breadth-style walk over port connections. It returns the starting view together with every
	 * view reachable from it. The seen set ensures each view is expanded once, so cycles end.
	 */
	public static HashSet<MsgConstructView> getConnected(MsgConstructView startingView) throws WmiNoReadAccessException
	{
		
		MsgPartAssemblyView viewContext = (MsgPartAssemblyView)startingView.getParentView();
		HashSet<MsgConstructView> seen = new HashSet<MsgConstructView>();
		seen.add(startingView);
		String[] portNamesC = startingView.getPortNames();
		for (int i1 = 0; i1 < portNamesC.length; i1++)
		{ 
			Collection<PortView> portViews = viewContext.getConnected(portNamesC[i1]);
			while(!portViews.isEmpty()) { 
				PortView next = portViews.iterator().next(); 
				// The element is removed before expanding, so the loop ends when no unseen views
				// remain.
				portViews.remove(next);
				MsgConstructView nextView = next.getView();
				if(!seen.contains(nextView)) {
					seen.add(nextView);
					if(nextView == null) {
						//nothing further to follow
					} else {
						MsgPartAssemblyView nViewContext = (MsgPartAssemblyView)nextView.getParentView();
						String[] portNames = nextView.getPortNames();
						for (int i = 0; i < portNames.length; i++)
						{
							portViews.addAll(nViewContext.getConnected(portNames[i]));
						}
					}
				}
			}
		}
        return seen;
	}

	
	public static boolean hasPathToGuess(MsgConstructView startingPart)  throws WmiNoReadAccessException 
	{
        HashSet<MsgConstructView> guessViews = findGuessViews(startingPart);
		return !guessViews.isEmpty();
	}

    /**
     * Returns the bodies and beams in the connected group whose rotation or translation initial
     * condition is a guess.
     */
    public static HashSet<MsgConstructView> findGuessViews(MsgConstructView startingPart) throws WmiNoReadAccessException
	{
        Set<MsgConstructView> connecteds = getConnected(startingPart);
        HashSet<MsgConstructView> toReturn = new HashSet<MsgConstructView>();

        for (MsgConstructView view : connecteds)
        {
            if ((view instanceof MsgRigidBodyView || view instanceof MsgFlexibleBeamView) &&
                    (view.getICType("MechRotTree") == ICType.GUESS ||
                            view.getICType("MechTranTree") == ICType.GUESS))
            {
                toReturn.add(view);
            }
        }
        return toReturn;
	}
	
	/**
	 * Returns the first body or beam in the group with an enforced rotation or translation, or
	 * null. With several candidates, the one returned depends on hash-set order.
	 */
	public static MsgConstructView getPathToEnforcedView(MsgConstructView startingPart)  throws WmiNoReadAccessException 
	{
		Set<MsgConstructView> connecteds = getConnected(startingPart);
		for (MsgConstructView view : connecteds)
		{
			if ((view instanceof MsgRigidBodyView || view instanceof MsgFlexibleBeamView) && 
					(view.getICType("MechRotTree") == ICType.ENFORCE || 
					view.getICType("MechTranTree") == ICType.ENFORCE))
			{
				return view;
			}
		}
		return null;
	}
	
	/**
	 * Determines if the given part has a path to ground.
	 * @param startingPart Part to find path to ground.
	 * @return returns true if a path to ground is found.
	 * @throws WmiNoReadAccessException 
	 */
	public static boolean hasPathToGround(MsgConstructView startingPart)  throws WmiNoReadAccessException 
	{
        HashSet<MsgConstructView> groundViews = getGroundViews(startingPart);
		return !groundViews.isEmpty();
	}

	/**
	 * find a single ground view connected to the starting part
	 * @param startingPart
	 * @return a ground view, or null if there is none
	 * @throws WmiNoReadAccessException
	 */
	public static MsgConstructView getGroundView(MsgConstructView startingPart)  throws WmiNoReadAccessException 
	{
        HashSet<MsgConstructView> groundViews = getGroundViews(startingPart);
		if(groundViews.isEmpty()) {
			return null;
		} else {
			// When several grounds exist, the one returned depends on hash-set iteration order.
			return groundViews.iterator().next();
		}
	}
	
	/**
	 * Find all the ground views connected to the starting part.
	 * @param startingPart the part to search from
	 * @return set of ground views connected to the starting part
	 * @throws WmiNoReadAccessException
	 */
	public static HashSet<MsgConstructView> getGroundViews(MsgConstructView startingPart) throws WmiNoReadAccessException
	{
		Set<MsgConstructView> connecteds = getConnected(startingPart);
		HashSet<MsgConstructView> ptg = new HashSet<MsgConstructView>();
		for (MsgConstructView view : connecteds)
		{
			if (isGround(view))
			{
				ptg.add(view);
			}
		}
		return ptg;
	}
	
	static public enum ConnectedState {
		GROUND,
		LOOP,
		RB_GUESS,
		FB_GUESS,
		IGNORE
	}
	
	/**
	 * Determines if this view is a real joint. Some views, such as the rigid body frame
	 * and the flexible beam, are joint views without being real joints, so instanceof MsgJointView
	 * alone is not enough.
	 * 
	 * @param view The view to query for being a real joint. Null is ok and will return false
	 * @return True iff the view is a real joint.
	 */
	public static boolean isRealJoint(WmiView view) {
		return view instanceof MsgJointView && 
				!(view instanceof MsgRigidBodyFrameView) && 
				!(view instanceof MsgFlexibleBeamView);
	}
}
