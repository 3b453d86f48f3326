/*
 * Debugging helpers that print model structure to standard output. nameTest prints each ancestor
 * of a probe model. printChildren walks a composite model depth first, printing one formatted line
 * per model and indenting each level four more spaces, but it does not descend into library
 * submodels. Both take a read lock only when the current thread does not already own the write
 * lock, and they release only a lock they took themselves.
 */
package com.tallezo.visualmodeling.util;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.Iterator;

public class VmUtils {
    
    private static final String INDENT = "    ";

    /**
     * Each component goes through StringBuffer.append(Object), so its string form is added, and an
     * empty argument list leaves res unchanged.
     */
    public static void appendAll(StringBuffer res, Object ... components) {
        for (Object c : components) {
            res.append(c);
        }
    }
    
    /**
     * This method prints all ancestors of the given probe model.
     * 
     * Used for testing only.
     * 
     * @param sm
     */
    public static void nameTest(VmProbeModel sm) {
        boolean lockedHere = false;
        boolean alreadyLocked = WmiModelLock.ownsWriteLock(sm);
        
        // Owning the write lock already permits reading, so no read lock is requested in that
        // case.
        if (alreadyLocked)
            lockedHere = true;
        else 
            lockedHere = WmiModelLock.readLock(sm, true);

        // If readLock returns false, nothing is printed and no unlock is attempted.
        if (lockedHere)
        {
            try
            {
                // matchAllModels makes every ancestor qualify, so each one is printed.
                for (Iterator<?> parents = WmiModelSearcher.searchAncestors(sm, WmiModelSearcher.matchAllModels()).iterator(); parents.hasNext();) {
                    WmiModel parent = (WmiModel) parents.next();
                    System.out.println("VmUtils.nameTest() parent " + parent);
                }
            } catch (WmiNoReadAccessException e)
            {
                e.printStackTrace();
            } finally
            {
                // Only a lock taken by this call is released, so a caller's write lock stays in
                // place.
                if ( ! alreadyLocked)
                    WmiModelLock.readUnlock(sm);
            }
        }
    }

    /**
     * Print every child, but don't print submodels in a library context; these should be treated
     * as atomic. 
     * 
     * @param wcm
     */
    public static void printChildren(WmiCompositeModel wcm) {
        printChildren(wcm, "");
    }
    
    private static void printChildren(WmiCompositeModel wcm, String indent) {

        final boolean lockedHere;
        // Each recursive call repeats this lock check on its own composite while the parent's lock
        // is still held.
        final boolean alreadyLocked = WmiModelLock.ownsWriteLock(wcm);

        if (alreadyLocked)
            lockedHere = true;
        else 
            lockedHere = WmiModelLock.readLock(wcm, true);

        if (lockedHere) {
            try
            {
                // The composite's own line comes before its children, at the current indent.
                format(wcm, indent);

                boolean isLibraryCM = false;
                if (wcm instanceof VmSubmodel) {
                    VmSubmodel sm = (VmSubmodel)wcm;
                    VmSubmodel.VmSubmodelAttributeSet sas = (VmSubmodel.VmSubmodelAttributeSet) sm.getAttributesForRead();
                    // A library submodel still gets its own line, but its children are skipped.
                    isLibraryCM = sas.isLibrary();
                }
                // For example, the top call uses "", children get four spaces, and grandchildren
                // get eight.
                String nextIndent = indent + INDENT;

                if ( ! isLibraryCM) {
                    int nChildren = wcm.getChildCount();
                    for (int i = 0; i < nChildren; i++) {
                        WmiModel c = wcm.getChild(i);
                        // Composite children recurse with their own locking, while leaf models are
                        // formatted directly.
                        if (c instanceof WmiCompositeModel) {
                            printChildren((WmiCompositeModel)c, nextIndent);
                        }
                        else
                            format(c, nextIndent);
                    }
                }
            } catch (WmiNoReadAccessException e)
            {
                // ignored
            } finally
            {
                // Runs even after WmiNoReadAccessException, so a read lock taken here is always
                // released.
                if ( ! alreadyLocked)
                    WmiModelLock.readUnlock(wcm);
            }
        }

    }

    /**
     * Builds one line per model. A submodel shows "LibraryModel " or "Submodel: " followed by its
     * name, a probe shows "Probe: ", its name and a trailing arrow marker, and any other model
     * shows its string form.
     */
    private static void format(WmiModel model, String indent) throws WmiNoReadAccessException {
        StringBuffer res = new StringBuffer();
        if (model instanceof VmSubmodel) {
            VmSubmodel vwm = (VmSubmodel)model;
            VmSubmodel.VmSubmodelAttributeSet sas = (VmSubmodel.VmSubmodelAttributeSet) vwm.getAttributesForRead();
            boolean isLibrary = sas.isLibrary();
            String name = vwm.getModelName();
            appendAll(res, indent, isLibrary ? "LibraryModel " : "Submodel: " , name);
        }
        else if (model instanceof VmProbeModel) {
            String probeName = ((VmProbeModel)model).getProbeName();
            appendAll(res, indent, "Probe: ", probeName, "<<<<<<<<--------------------------------------");
        }
        else
            appendAll(res, indent, model);

        System.out.println(res);
    }

}
