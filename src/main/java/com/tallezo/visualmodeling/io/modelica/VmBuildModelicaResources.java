/*
 * Compiles Modelica property files into binary search-tree files, writing them to a "build"
 * directory that sits beside the source directory. process() runs fixed steps: four resource
 * kinds, each for "en" and "ja", then the palette definitions. Each step gathers key/value pairs
 * into one map, with English loaded first and the target language laid over it. It then builds a
 * VmRadixSearchTree from that map and saves it as <name>_<language>.bin. An IOException that
 * reaches process() skips the remaining steps and is printed.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.visualmodeling.util.VmRadixSearchTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileSystemView;

/**
 * This class processes the Modelica resources (definitions of the Modelica
 * palette, translation of model names and parameters) into compiled
 * binary files that can later be quickly loaded into searchable trie
 * structures.
 * 
 */
public class VmBuildModelicaResources {
    private static final boolean VERBOSE_PRINT = false;
    /**
     * Root of the recursive search for resource files; its parent directory holds the "resources"
     * and "build" directories.
     */
    private String _sourceDir;
    
    public VmBuildModelicaResources(String sourceDir) {
        _sourceDir = sourceDir;
    }
    
    public void process() {
        // Output and palette inputs resolve against the parent of the source directory, so
        // sourceDir "/work/modelica/src" yields files such as
        // "/work/modelica/build/model_name_en.bin".
        File parentFile = new File(_sourceDir).getParentFile();
        
        try {
            System.out.println("processing model names...");
            process(parentFile, "model_name", "en");
            process(parentFile, "model_name", "ja");
            
            System.out.println("processing model descriptions...");
            process(parentFile, "model_description", "en");
            process(parentFile, "model_description", "ja");
            
            System.out.println("processing parameter names...");
            process(parentFile, "parameter_name", "en");
            process(parentFile, "parameter_name", "ja");
            
            System.out.println("processing parameter descriptions...");
            process(parentFile, "parameter_description", "en");
            process(parentFile, "parameter_description", "ja");
            
            System.out.println("processing palette definitions...");
            processPalette(parentFile, "en");
            processPalette(parentFile, "ja");
            
            System.out.println("done");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * For "ja", the English files are loaded first and the Japanese files second into the same
     * map, so translated keys replace English values and untranslated keys keep them. For "en",
     * only the English files are read.
     */
    private void process(File parentDir, String resourceName, String language) throws IOException {
        Map resources = new HashMap();
        
        System.out.println("    loading resource files: " + (resourceName + "_en.properties"));
        
        // Starts the walk with an empty prefix so that top-level directory names become prefixes
        // without a leading dot.
        process(_sourceDir, resourceName + "_en.properties", "", resources);
        if (!language.equals("en")) process(_sourceDir, resourceName + "_" + language + ".properties", "", resources);
        
        System.out.println("    indexing resources");
        VmRadixSearchTree searchTree = new VmRadixSearchTree(resources);
        
        String builtFileName = resourceName + "_" + language + ".bin";
        File builtDir = new File(parentDir, "build");
        // mkdir creates only the last directory level, so the parent directory must already exist.
        if (!builtDir.exists()) builtDir.mkdir();
        
        System.out.println("    saving indexed file");
        
        searchTree.save(new File(builtDir, builtFileName).getAbsolutePath());
    }
    
    /**
     * Process all files in the given <b>packageName</b> with
     * the given <b>fileName</b> and load them into the given map.
     * 
     * @param packageName
     * @param fileName
     * @param prefix
     * @param map
     * @throws IOException
     */
    private void process(String packageName, String fileName, String prefix, Map<String, String> map) throws IOException {
        // Walks the directory tree depth-first and loads every file named exactly fileName,
        // prefixing its keys with the dotted path of the directories below the start. For example,
        // src/Modelica/Blocks/model_name_en.properties gets the prefix "Modelica.Blocks", so its
        // key "Gain" is stored as "Modelica.Blocks.Gain".
        File packageFile = new File(packageName);
        
        FileSystemView fileSystemView = FileSystemView.getFileSystemView();
        // Passing true hides files the platform treats as hidden, so those are neither searched
        // nor loaded.
        File[] packageContents = fileSystemView.getFiles(packageFile, true);
        for (int i = 0; i < packageContents.length; i++) {
            File entry = packageContents[i];
            String entryName = entry.getName();
            if (entry.isDirectory()) {
                String prefix2 = prefix;
                if (prefix2.length() > 0) {
                    prefix2 += "." + entryName;
                } else {
                    prefix2 = entryName;
                }
                process(entry.getAbsolutePath(), fileName, prefix2, map);
            } else if (entryName.equals(fileName)) {
                load(entry, prefix, map);
            }
        }
    }
    
    /**
     * Load the translation strings from the given <b>nlsname</b>
     * file into the map.
     * 
     * @param nlsname
     * @param prefix
     * @param map
     */
    public static void load(File nlsname, String prefix, Map<String, String> map) throws IOException {
        // Parses a UTF-8 properties-style file line by line into the map. A key that is already
        // present is overwritten, and overlaying one language on another depends on this.
        try {
            FileInputStream in = new FileInputStream(nlsname);
            InputStreamReader inr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(inr);

            String line = br.readLine();
            while (line != null) {
                line = line.trim();
                
                // Ignore comments
                if (line.startsWith("#") || line.startsWith("_")) {
                    line = br.readLine();
                    continue;
                }
                
                // Deal with lines terminated by \ characters
                while (line.endsWith("\\")) {
                    // Drops the trailing backslash and appends the next line, trimmed. If the file
                    // ends first, the partial line is kept as it is.
                    line = line.substring(0, line.length() - 1);
                    String newpart = br.readLine();
                    if (newpart == null) {
                        break;
                    }
                    line = line + newpart.trim();
                }
                
                if (line.length() > 0) {
                    int equalsPos = line.indexOf("=");
                    // Requiring a position above zero drops lines without '=' and lines that start
                    // with '='. The split is at the first '=', so "a=b=c" gives key "a" and value
                    // "b=c".
                    if (equalsPos > 0) {
                        String key = line.substring(0, equalsPos).trim();
                        String value = line.substring(equalsPos + 1).trim();
                        // The palette passes null, so its keys are stored exactly as written, with
                        // no prefix.
                        if (prefix != null) {
                            key = prefix + "." + key;
                        }
                        map.put(key, value);
                    }
                }
                line = br.readLine();
            }
            br.close();
            inr.close();
            in.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Processes the Modelica palette definitions.
     * 
     * @param parentDir
     * @param language
     * @throws IOException
     */
    private void processPalette(File parentDir, String language) throws IOException {
        // Puts the hierarchy and the palette names into one map. Names load after the hierarchy,
        // so a name key equal to a hierarchy key replaces the hierarchy value.
        Map definitions = new HashMap();
        
        File resourceDir = new File(parentDir, "resources");
        load(new File(resourceDir, "palette_hierarchy.properties"), null, definitions);
        
        // We first load English, then language. So English is baseline, replaced
        // with the particular translation, for any untranslated entries. This 
        //  means that the source can be partially localized.
        File paletteEn = new File(resourceDir, "palette_names_en.properties");
        // Unlike the hierarchy file, each names file is optional and is skipped when it does not
        // exist.
        if (paletteEn.exists()) {
            load(paletteEn, null, definitions);
        }
        if (!language.equals("en")) {
            File paletteLang = new File(resourceDir, "palette_names_" + language + ".properties");
            if (paletteLang.exists()) {
                load(paletteLang, null, definitions);
            }
        }
        
        VmRadixSearchTree searchTree = new VmRadixSearchTree(definitions);
        
        String builtFileName = "palette_" + language + ".bin";
        File builtDir = new File(parentDir, "build");
        if (!builtDir.exists()) builtDir.mkdir();
        searchTree.save(new File(builtDir, builtFileName).getAbsolutePath());
    }
    
    /**
     * Expects exactly one argument, the source directory; any other count only prints the usage
     * line.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage:  VmBuildModelicaResources sourceDir");
        } else {
            String sourceDir = args[0];
            VmBuildModelicaResources builder = new VmBuildModelicaResources(sourceDir);
            builder.process();
        }
    }
}
