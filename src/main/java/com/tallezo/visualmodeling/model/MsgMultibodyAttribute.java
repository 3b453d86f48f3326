/*
 * Keeps two maps for each body key: a float array giving its position, and a flag saying whether
 * it is assembled. A key with no flag counts as assembled. removeBody clears a key from both maps.
 * removeAllBut prunes every assembled key outside a kept set, together with the positions whose
 * keys start with that name. clone copies both maps shallowly, so the copies share the same float
 * arrays.
 */
package com.tallezo.visualmodeling.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class MsgMultibodyAttribute implements Cloneable{
    private HashMap<String, float[]> positionMap;
    private HashMap<String, Boolean> assembledMap;

    public MsgMultibodyAttribute(){
        positionMap = new HashMap<String, float[]>();
        assembledMap = new HashMap<String, Boolean>();
    }
    
    public float[] getPosition(String key){
        return positionMap.get(key);
    }
    
    public void setPosition(String key, float[] position){
        positionMap.put(key, position);
    }
    
    /**
     * A missing entry defaults to true, so bodies that were never marked read as assembled.
     */
    public boolean isAssembled(String key){
        Boolean isAssembled = assembledMap.get(key);
        
        if(isAssembled == null){
            isAssembled = true;
        }
        
        return isAssembled;
    }
    
    public void setAssembled(String key, boolean assembled){
        assembledMap.put(key, assembled);
    }
    
    public void removeBody(String key){
        positionMap.remove(key);
        assembledMap.remove(key);
    }

    /**
     * HashMap.keySet is a live view, so removing a name through it also removes that position
     * entry.
     */
    public Collection<String> getPositionNames(){
        return positionMap.keySet();
    }
    
    public Collection<String> getAssembledNames(){
        return assembledMap.keySet();
    }
    
    @SuppressWarnings("unchecked")
    public MsgMultibodyAttribute clone(){
        MsgMultibodyAttribute clone = new MsgMultibodyAttribute();
        
        clone.assembledMap = (HashMap<String, Boolean>) assembledMap.clone();
        // HashMap.clone is shallow, so changing a position array's contents through either object
        // shows in both.
        clone.positionMap = (HashMap<String, float[]>) positionMap.clone();
        
        return clone;
    }

    public void clear() {
        assembledMap.clear();
        positionMap.clear();
    }

    /**
     * Only names found in assembledMap drive removal, so a position key with no matching assembled
     * name survives even when it is absent from submodelNames. Names are gathered into a separate
     * set first because removing from a map while iterating its keySet would throw
     * ConcurrentModificationException.
     */
    public void removeAllBut(HashSet<String> submodelNames) {
        HashSet<String> removeNames = new HashSet<String>();
        
        for(String key : assembledMap.keySet()){
            if(!submodelNames.contains(key)){
                removeNames.add(key);
            }
        }
        
        for(String removeName : removeNames){
            assembledMap.remove(removeName);
            
            HashSet<String> removeChildren = new HashSet<String>();
            for(String key : positionMap.keySet()){
                // Prefix matching skips keys that belong to a kept submodel with a longer name,
                // e.g. removing "A" keeps "AB" positions when "AB" is kept.
                if (key.startsWith(removeName) && !belongsToLongerName(key, removeName, submodelNames)){
                    removeChildren.add(key);
                }
            }
            for(String key : removeChildren){
                positionMap.remove(key);
            }
        }
        
        
    }

    /**
     * For key "AB.x", removeName "A" and kept names {"AB"}: "AB" is longer than "A" and the key
     * starts with "AB", so the method returns true and the position is kept.
     */
    private static boolean belongsToLongerName(String key, String removeName, HashSet<String> submodelNames){
        for(String name : submodelNames){
            if(name.length() > removeName.length() && key.startsWith(name)){
                return true;
            }
        }
        return false;
    }
}
