package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VmDuplicateModelTest
 *
 * Check the MapleModels for duplication.
 *
 */


public class VmDuplicateModelTest extends VmDiagnosticsTest {
    /**
     * Never read in the shown code; flipping it changes nothing here.
     */
    private static final boolean DEBUG_LOGGING = false;

    private static VmDuplicateModelTest _instance = null;

    /**
     * Create the test object.
     */
    public static void activateTest() {
        // Only the first call creates the test; the constructor registers itself, so a second
        // instance would run the check twice per subsystem.
        if (_instance == null) {
            new VmDuplicateModelTest();
        }
    }

    private VmDuplicateModelTest() {
        // Set before registration so later activateTest calls see an instance even if registration
        // throws.
        _instance = this;

        addSubsystemTest(this);  // The engine to use to run the test.
    }

    /**
     * A simple map of hashcodes to a list of VmSubmodels. The idea is that
     * the caluclated hashcode should be unique, so this list should only be
     * 1 item long.
     */
    private Map<Integer, List<VmSubmodel>> _bins = new HashMap<Integer, List<VmSubmodel>>();

    /**
     * Setup the bins.
     *
     * @param doc the document being checked.
     */
    protected void reinitialize(VmDocumentModel doc) {
        // Bins hold only the current document's subsystems; without this clear, a rerun would
        // compare against stale models from a previous pass.
        _bins.clear();
    }

    /**
     * Now we have the bins setup, we can look for dups in each!
     *
     * @param doc the document being checked.
     *
     * @throws WmiNoReadAccessException thrown if access denied.
     */
    protected void processResults(VmDocumentModel doc) throws WmiNoReadAccessException {
        // Only bins with two or more entries go further; equal hash codes are a hint, not proof,
        // so testForDuplicates still checks structural equivalence.
        for (Integer intVal : _bins.keySet()) {
            // Unboxing then reboxing gives an equal Integer key, so the lookup finds the same bin.
            List<VmSubmodel> bin = _bins.get(intVal.intValue());

            int size = bin.size();
            if (size > 1) {
                // ok, inspect this more closely
                testForDuplicates(doc,bin);
            }
        }
    }

    /**
     * Run the test - just bin the subsystems based on their hashcodes.
     *
     * @param sm the subsystem being checked.
     *
     * @throws WmiNoReadAccessException thrown if not readable.
     */
    protected void runSubsystemTest(VmSubmodel sm) throws WmiNoReadAccessException {
        VmSubmodel.VmSubmodelAttributeSet atts;
        // Subsystems marked to skip diagnostics never enter a bin, so they can neither report nor
        // be reported as duplicates.
        atts = (VmSubmodel.VmSubmodelAttributeSet)sm.getAttributesForRead();
        if (atts.getSkipDiagnostics())
            return;

        int hashCode = sm.structuralHashCode();
        // Hash collisions between unlike subsystems share a bin; that is why the bin is later
        // checked pairwise.
        List<VmSubmodel> theBin = _bins.get(hashCode);
        if (theBin == null) {
            theBin = new ArrayList<VmSubmodel>();
            _bins.put(hashCode, theBin);
        }

        theBin.add(sm);
    }

    /**
     * Check for actual duplicates!
     *
     * @param doc the document being checked.
     * @param list a bin of subsystems that may or may not be duplicates!
     *
     * @throws WmiNoReadAccessException thrown if not readable
     */
    private void testForDuplicates(VmDocumentModel doc, List<VmSubmodel> list) throws WmiNoReadAccessException {
        // Consumes the list: every model compared or matched is removed, and the loop ends when at
        // most one remains.
        VmSubmodel sm;

        // Cached once per bin, but the candidate changes each outer pass, so later passes reuse
        // the first candidate's references.
        String[] candidateRefs = null;
        VmSubmodel candidate;
        while (list.size() > 1 ) {
            // Remove the "best" model from the list
            // Candidate the first 'shared' subsystem, else the last
            // subsystem.
            candidate = getCandidate(list);
            int size = list.size();
            for (int i=0;i<size;i++) {
                if (list.get(i) == candidate) {
                    list.remove(i);  // no longer available!
                    break;
                }
            }

            // Now compare the candidate to each of the other subsystems in
            // the list. Yes, this is O(n^2) in the worst case..
            boolean equivalent;
            // Walks backwards so removing index i does not shift the models still to be visited.
            for (int i=list.size()-1;i>=0;i--) {
                sm = list.get(i);
                equivalent = candidate.structurallyEquivalent(sm);

                if (equivalent) {
                    String candidateName;
                    String smName;
                    String warningKey = null;

                    boolean group = false;
                    boolean create = false;

                    smName = sm.getModelName();  // initially
                    candidateName = candidate.getModelName();

                    // Shared candidate plus shared match gives warning3 with model names; shared
                    // candidate plus unshared match offers grouping; otherwise both become
                    // locations and a new shared is offered.
                    if (candidate.isShared()) {
                        if (sm.isShared()) {
                            // both shared - create a shared from shared
                            warningKey = "duplicate_subsystem_warning3";
                        }
                        else {
                            // only candidate shared, so group the sm into a
                            // named shared!
                            warningKey = "duplicate_subsystem_warning";
                            smName = getLocation(sm);
                            group = true;
                        }
                    }
                    else {

                        // neither is shared, so create named based on candidate
                        warningKey = "duplicate_subsystem_warning2";
                        smName = getLocation(sm);
                        candidateName = getLocation(candidate);
                        create = true;
                    }

                    // Always true here, since every branch sets a key.
                    if (warningKey != null) {
                        // A null location means no icon was found for the subsystem; "?" keeps the
                        // message text filled.
                        if (smName == null)
                            smName = "?";
                        if (candidateName == null)
                            candidateName = "?";

                        if (candidateRefs == null) {
                            candidateRefs = VmDiagnosticTools.findReferences(candidate);
                        }
                        String[] refs = VmDiagnosticTools.findReferences(sm);

                        // With no references for either side, no message is posted, but the match
                        // is still removed below.
                        if (refs != null && candidateRefs != null) {
                            // Example: 2 candidate refs and 3 match refs give a 5-entry array,
                            // candidate refs first.
                            String theRefs[] = new String[candidateRefs.length+refs.length];
                            System.arraycopy(candidateRefs, 0, theRefs, 0, candidateRefs.length);
                            System.arraycopy(refs, 0, theRefs, candidateRefs.length, refs.length);
                            String description = VmDiagnosticTools.getLocation(doc, theRefs);
                            VmDiagnosticsMessage vdm;
                            vdm = VmDiagnosticsMessage.addMessage(doc, getResource(warningKey, new String[] {smName, candidateName}), description);
                            vdm.setSeverity(VmDiagnosticsMessage.Severity.Info);
                            vdm.setSources(theRefs);
                            if (group) {
                                vdm.addFix(new VmGroupToSharedFix(sm, candidate, smName));
                            }
                            if (create) {
                                vdm.addFix(new VmCreateSharedFix(sm, candidate, smName, candidateName));
                            }
                            vdm.addFix(new VmIgnoreSubsystemWarning(sm, smName));

                            vdm.addFix(new VmSubsystemWarningHelp());
                        }
                    }
                    // A matched model leaves the list whether or not a message was posted;
                    // unmatched ones stay for the next outer pass.
                    list.remove(i);  // no longer available!
                }
            }
        }
    }

    /**
     * Returns a dotted icon path to one place where sm is used, or null if no other subsystem has
     * an icon naming it.
     */
    private String getLocation(VmSubmodel sm) throws WmiNoReadAccessException {
        // we need to find the location (icon name) of this subsystem
        // in another component subsystem. Of course, it is possible that there
        // are multiple locations of this same subsystem - don't sweat it.
        // Just find one, use it, and move on...
        String name = null;
        VmIconModel ico = null;

        String subsystemName = sm.getModelName();
        VmDocumentModel doc;
        doc = (VmDocumentModel)sm.getDocument();
        // Only direct children of the document are searched, and only their diagram's direct
        // children.
        int count = doc.getChildCount();
        VmSubmodel tempSub;
        for (int i=0;i<count;i++) {
            WmiModel avail = doc.getChild(i);
            if (avail instanceof VmSubmodel) {
                tempSub = (VmSubmodel)avail;
                if (tempSub != sm) {
                    VmDiagramModel diagram = tempSub.getDiagramCanvas();
                    int subCount = diagram.getChildCount();
                    for (int j=0;j<subCount;j++) {
                        WmiModel target = diagram.getChild(j);
                        if (target instanceof VmIconModel) {
                            ico = (VmIconModel)target;
                            // target subsystem of this icon?
                            if (subsystemName.equals(ico.getModelName())) {
                                name = ico.getComponentName();
                                // A shared parent ends the path; otherwise the parent's own
                                // location is prefixed recursively, so a cycle of unshared
                                // subsystems would not terminate.
                                if (tempSub.isShared()) {
                                    // this one is it!
                                    // But we do need to prepend the
                                    // the shared name if it's not 'Main'
                                    if (!tempSub.getModelName().equals("Main"))
                                        name = tempSub.getModelName()+"."+name;
                                    // Breaks only the inner icon loop; the outer loop goes on and
                                    // a later match overwrites name.
                                    break;
                                }
                                // not shared, so iterate
                                // unless shared, there is only ever 1 icon
                                // that maps to this subsystem, I think.
                                String nm = getLocation(tempSub);
                                if (nm != null)
                                    name = nm+"."+name;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Example: "Main.A.B" becomes "A.B".
        if (name != null) {
            // Paths are awfully long. Trim the Main
            // back to nothing.
            if (name.startsWith("Main.")) {
                name = name.substring("Main.".length());
            }
        }

        return name;
    }

    /**
     * Returns the first shared model, else the last in the list, or null when the list is empty.
     */
    private VmSubmodel getCandidate(List<VmSubmodel> list) throws WmiNoReadAccessException {
        VmSubmodel cand = null;

        if (list.size() > 0) {
            for (VmSubmodel sm : list) {
                cand = sm;
                if (sm.isShared())
                    break;
            }
        }

        return cand;
    }

}
