/*
 * Static helpers that work on dotted component paths rooted at "Main". findReferences walks the
 * diagram tree from the Main submodel and lists the path of each icon that instantiates a given
 * model. getLocation reduces a set of source paths to their common prefix and maps it onto the
 * deepest matching subsystem path in the document. Model reads happen under a read lock on the
 * document that is released in a finally block, and a WmiNoReadAccessException is logged instead
 * of thrown.
 */
package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.List;

public class VmDiagnosticTools {

    /**
     * If Main holds an icon "Tank" of model M and an icon "Sub" whose submodel holds "Tank2" of
     * model M, findReferences on M returns "Main.Tank" and "Main.Sub.Tank2". A failed lock leaves
     * whatever was collected so far, possibly nothing.
     */
    public static String[] findReferences(VmSubmodel submodel) {
        List<String> references = new ArrayList<String>();
        VmDocumentModel document = (VmDocumentModel) submodel.getDocument();
        WmiModelLock.readLock(document, true);
        try {
            VmSubmodel mainModel = document.getSubmodel("Main");
            collectReferences(submodel.getModelName(), mainModel.getDiagramCanvas(), "Main.", references);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(document);
        }
        
        String[] retVal = new String[references.size()];
        references.toArray(retVal);
        
        return retVal;
    }
    
    /**
     * Depth-first over the direct children of parent. An icon of the target model ends its branch
     * with prefix plus its name; any other icon whose model is a submodel of the document is
     * descended with its name and a dot added to the prefix. Icons of the target model are not
     * descended into, and icons whose model is not a submodel are skipped.
     */
    private static void collectReferences(String modelName, VmDiagramModel parent, String prefix, List<String> references) throws WmiNoReadAccessException {
        int childCount = parent.getChildCount();
        for( int i=0; i<childCount; i++ ) {
            WmiModel child = parent.getChild(i);
            if( child instanceof VmIconModel ) {
                VmIconModel icon = (VmIconModel) child;
                String componentName = icon.getComponentName();
                // Only the part after the last dot is used, e.g. "lib.Tank" becomes "Tank";
                // because the test is index > 0, a name starting with its only dot is kept whole.
                int index = componentName.lastIndexOf(".");
                if( index > 0 ) {
                    componentName = componentName.substring(index+1);
                }
                String childModelName = icon.getModelName();
                if( childModelName.equals(modelName) ) {
                    references.add(prefix + componentName);
                } else {
                    VmDocumentModel document = (VmDocumentModel) parent.getDocument();
                    VmSubmodel subsystem = document.getSubmodel(childModelName);
                    if( subsystem != null ) {
                        collectReferences(modelName, subsystem.getDiagramCanvas(), prefix + componentName + ".", references);
                    }
                }
            }
        }
    }
    
    /**
     * With sources "Main.A.B.x" and "Main.A.B.y" the common prefix is "Main.A.B", which is
     * resolved against the document. When trimming changed nothing, as for a single source
     * "Main.A.x", the resolved path loses its last part so the result names the subsystem holding
     * the source: "Main.A". Null or empty sources give "", which resolves to "Main".
     */
    public static String getLocation(VmDocumentModel docModel, String[] sources) {
        String location = "";
        boolean untrimmed = false;
        if( (sources != null) && (sources.length > 0) ) {
            location = sources[0];
            for (int i=1; i<sources.length; i++ ) {
                location = trimPath(location, sources[i]);
            }
            if( location.equals(sources[0]) ) {
                untrimmed = true;
            }
        }
        
        // Resolving before dropping the last part means only names that exist in the document are
        // counted; the second resolve makes the shortened path a valid subsystem path too.
        location = getSubsystemName(docModel, location);
        
        if( untrimmed ) {
            // get the parent model instead
            int index = location.lastIndexOf(".");
            if( index > 0 ) {
                location = location.substring(0,index);
            }
        }
        
        location = getSubsystemName(docModel, location);
        
        return location;
    }
    
    /**
     * Cuts path1 back to the last dot before the first differing character. "Main.A.Bx" against
     * "Main.A.By" differ at index 8, the dot before it is at 6, giving "Main.A". When one path is
     * a prefix of the other, the cut starts from the end of path1: "Main.A" against "Main.A.B"
     * gives "Main". Identical paths come back unchanged, and a cut with no dot before it gives "".
     */
    private static String trimPath(String path1, String path2) {
        String trimmedPath = path1;
        
        // find the first position where the paths differ
        int index = -1;
        
        int minLength = Math.min(path1.length(), path2.length());
        for( int i=0; i<minLength; i++ ) {
            if( path1.charAt(i) != path2.charAt(i) ) {
                index = i;
                break;
            }
        }
        
        if( (index > 0) || (path1.length() != path2.length()) ) {
            if( index < 0 ) {
                // one is a proper substring of the other
                index = path1.length()-1;
            }
            // trim back to the last '.'
            index = path1.lastIndexOf(".", index);
            if( index > 0 ) {
                // there are still parts, return the first part
                trimmedPath = path1.substring(0,index);
            } else {
                // return no parts
                trimmedPath = "";
            }
        }
            
        return trimmedPath;
    }
    
    /**
     * Walks the path from Main one name at a time, appending each name found and stepping into the
     * submodel it instantiates, and stops at the first name not found. The last segment is
     * appended only if it is a component of the model reached, so "Main.A.Z" with no Z inside A
     * gives "Main.A". The result starts with "Main" even when the lock fails.
     */
    private static String getSubsystemName(VmDocumentModel docModel, String path) {
        String subsystem = "Main";
        
        WmiModelLock.readLock(docModel, true);
        try {
            VmSubmodel model = docModel.getSubmodel("Main");
            
            // trim the first 'Main.' (if there is one)
            String finalSource = path;
            if (finalSource.startsWith("Main.")) {
                finalSource = finalSource.substring("Main.".length());
            }
            
            int index = finalSource.indexOf(".");
            while( index > 0 ) {
                String componentName = finalSource.substring(0, index);
                finalSource = finalSource.substring(index+1);
                VmIconModel iconModel = model.getDiagramCanvas().findComponent(componentName);
                if( iconModel != null ) {
                    subsystem += "." + componentName;
                    model = docModel.getSubmodel(iconModel.getModelName());
                    // A component whose model is not a submodel stops the walk, and the null model
                    // also skips the final check below.
                    if( model == null ) {
                        break;
                    }
                    index = finalSource.indexOf(".");
                } else {
                    break;
                }
                
            }
            if( finalSource.length() > 0 && model != null ) {
                // make sure the component exists at the end of the path
                if( model.getDiagramCanvas().findComponent(finalSource) != null ) {
                    subsystem += "." + finalSource;
                }
            }

        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(docModel);
        }
        
        return subsystem;
    }

}
