/*
 * Ant task that builds a Modelica library archive (the target file) from a build directory. Ant
 * calls the setters, then execute. execute checks three required settings and sets the kernel
 * startup arguments. For the "Modelica" package it first writes the class hierarchy into
 * buildDir/build, then extracts each listed class when a source is set, then builds the resources
 * and writes the target file. Failures in single classes and in the final save are gathered and
 * thrown together as one BuildException, so one bad class does not stop the rest.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.MapleServerSocket;
import com.tallezo.util.commandlineoptions.CommandOptionException;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.io.File;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class VmBuildMsimlibTask extends Task{

	/**
	 * Separates the collected error messages.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	
	static{
		// default Modelica version
		System.setProperty("Modelica.version", "Modelica 3.1");
	}
	
	private String _buildDir = null;
	private String _targetFile = null;
	private String _modelicaSource = null;
    private String _packagePrefix = "Modelica";
    /**
     * When true, the content query runs in SkipPackges mode; otherwise it uses ExtractAll.
     */
    private boolean _skipPackages = true;
    private boolean _verbose = false;
    
    public void setBuildDir(String buildDir){
    	_buildDir = buildDir;
    }
    
    public void setTargetFile(String targetFile){
    	_targetFile = targetFile;
    }
    
    public void setModelicaSource(String modelicaSource){
    	_modelicaSource = modelicaSource;
    }
	
    /**
     * parseBoolean gives true only for "true" in any letter case; any other text, including null,
     * gives false.
     */
    public void setVerbose(String verbose){
    	_verbose = Boolean.parseBoolean(verbose);
    }
    
    public void setSkipPackages(String skipPackages){
    	_skipPackages = Boolean.parseBoolean(skipPackages);
    }
    
    /**
     * Kept as a JVM-wide system property rather than a field, and that property is what execute
     * checks below.
     */
    public void setMaplepath(String maplePath){
    	System.setProperty("maple.bin.path", maplePath);
    }
    
    /**
     * @param modelicaPackage The name of the Modelica package to process, ie: "Modelica".
     */
    public void setModelicaPackage(String modelicaPackage){
    	_packagePrefix = modelicaPackage;
    }
    
    public void execute() throws BuildException{
		if (_buildDir == null){
			throw new BuildException("buildDir not set.");
		}
		if (_targetFile == null){
			throw new BuildException("targetFile not set.");
		}
		if (System.getProperty("maple.bin.path") == null){
			throw new BuildException("maplePath not set.");
		}
		
		// A CommandOptionException is ignored, so the build goes on with whatever startup
		// arguments the socket already had.
		try{
			MapleServerSocket.setStartupArguments(VisualModeler.getKernelStartupArguments());
		} catch (CommandOptionException e){
		}
		
		// Collects every error from the steps below; if it is non-empty at the end, its text
		// becomes the BuildException message.
		StringBuffer errorBuffer = new StringBuffer();
		
		try{
			System.out.println("Processing " + _buildDir + "...");
	
			/////////////////////////////////////////////////////////////
			// extract the class hierarchy (only for the standard library)
			if (_packagePrefix.equals("Modelica")){
				// VmExtractClassHierarchy saves model_dependencies.bin and model_replacements.bin
				// into this folder. The same folder is then passed on at the next step, so
				// hierarchy.execute() must run first.
				File buildFolder = new File(_buildDir, "build");
				
				// get the class hierarchy and the partial models and interfaces
				System.out.println("Extracting class hierarchy...");
				VmExtractClassHierarchy hierarchy = new VmExtractClassHierarchy();
				hierarchy.setTargetDir(buildFolder.getAbsolutePath());
				hierarchy.setModelicaPackage("Modelica");
				hierarchy.setVerbose(_verbose);
				hierarchy.execute();
				VmExtractModelicaClass.setModelDependencies(buildFolder.getAbsolutePath());
				
			}
			
			/////////////////////////////////////////////////////////////
			// generate the MPL files for the library classes
			// this is an optional step, if no Modelica source is provided, its ignored
			if (_modelicaSource != null){
				String modelicaPath = new File(VmModelicaLibrary.MODELICA_ROOT_DIR).getAbsolutePath();
				String modelicaVersion = VmModelicaLibrary.CURRENT_MODELICA_VERSION;
				
				System.out.println("Modelica path = " + modelicaPath);
				System.out.println("Modelica version = " + modelicaVersion);
				
				// extract the target classes
					
				System.out.println("Querying contents of Modelica library...");
				Iterator classNames = VmModelicaContentQuery.getContents(_packagePrefix,
						_skipPackages ? VmModelicaContentQuery.ExtractMode.SkipPackges : VmModelicaContentQuery.ExtractMode.ExtractAll);

				// generate the mpl files
				System.out.println("Generating MPLs...");
				// When the query returns null, no classes are extracted, and resources and the
				// library are still built.
				if (classNames != null){
					while (classNames.hasNext()){
						String modelicaClass = (String)classNames.next();
						// skip the MultiBody, StateGraph and example classes
						if (modelicaClass.startsWith("Modelica.Mechanics.MultiBody") || 
							modelicaClass.startsWith("Modelica.StateGraph") ||
							modelicaClass.indexOf("Example") > 0){
							continue;
						}
						
						try{
							VmExtractModelicaClass.extractClass(modelicaClass, _buildDir);
						} catch (Exception e){
							// A newline is put in only before the first error, so the whole list
							// starts on its own line after the exception text.
							if (errorBuffer.length() == 0){
								errorBuffer.append(NEWLINE);
							}
							errorBuffer.append("Error: unable to extract class " + modelicaClass + NEWLINE);
						}
					}
				}
			}
	
			System.out.println("Extracting resources ...");
			File resourcesFolder = new File(_buildDir, "resources");
			VmBuildModelicaResources resources = new VmBuildModelicaResources(resourcesFolder.getAbsolutePath());
			resources.process();
	
			System.out.println("Building msimlib...");
			VmBuildModelicaLibrary library;
			try{
				library = new VmBuildModelicaLibrary(_buildDir, _targetFile);
				library.process();
			} catch (Exception e){
				// This message gets no trailing newline, unlike the per-class ones.
				errorBuffer.append("Error:  unable to save " + _targetFile);
			}
		} catch (Throwable e){
			e.printStackTrace();
			errorBuffer.append("Error: " + e);
		}
		if (errorBuffer.length() > 0){
			throw new BuildException(errorBuffer.toString());
		}
    }

    /**
     * Builds every path from the MAPLE_ROOT environment variable. If a folder is missing, it only
     * prints a message and still runs the task. execute also needs maple.bin.path, which must
     * already be set as a system property.
     */
    public static void main(String[] args){
    	File mapleRoot = new File(System.getenv("MAPLE_ROOT"));
    	File toolboxSource = new File(mapleRoot, "toolbox_source");
    	File mapleSimSource = new File(toolboxSource, "MapleSim");
    	File buildResources = new File(mapleSimSource, "BuildResources");
    	File modelica31Resources = new File(buildResources, "Modelica3.1");
    	File annotatedModels = new File(modelica31Resources, "AnnotatedModels");
    	File msimlibFolder = new File(modelica31Resources, "msimlibs");
    	File modelicaMsimlib = new File(msimlibFolder, "Modelica.msimlib");
    	File modelicaSourceFolder = new File(mapleSimSource, "modelica");
    	
    	if (!mapleRoot.exists() || !modelicaSourceFolder.exists() || !annotatedModels.exists()){
    		System.out.println("Something is missing");
    	}
    	
    	VmBuildMsimlibTask task = new VmBuildMsimlibTask();
    	task.setBuildDir(annotatedModels.getAbsolutePath());
    	task.setTargetFile(modelicaMsimlib.getAbsolutePath());
    	task.setModelicaSource(modelicaSourceFolder.getAbsolutePath());
    	task.execute();
    }
}
