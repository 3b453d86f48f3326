/*
 * Builds a zipped library from a source directory by turning every ".mpl" file under its "mpl"
 * subtree into a shared library submodel of one document model. The kernel connection opened by
 * startKernel must exist before loading, because each file's text is sent to the kernel and
 * loadDagFromMPL blocks on a ModelListener until a Dag result or an error arrives. When an
 * "overrides" file exists for a class, the original Dag loses its graphics calls, the override
 * loses its listed declarations, and the override's diagram and icon content is moved into the
 * submodel built from the original. After loading, images from "include" are restored, the
 * document is written to the target zip by a VmModelFormatter, and this object, registered as
 * content writer, adds the prebuilt resources from "build" and the files listed in "include".
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelConnectionEvent;
import com.tallezo.client.KernelConnectionListener;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelInterfaceProperties;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.MapleServerSocket;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.util.commandlineoptions.CommandOptionException;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.ZipWriter;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

public class VmBuildModelicaLibrary implements KernelConnectionListener, VmModelFormatter.ZipContentWriter {
	

	private static final boolean DEBUG_PARAMETER_PRUNING = false;
	
	private static final int BUFFER_LENGTH = 10000;
	
	/**
	 * When true, only submodels loaded in this run are saved, and the extra "parse/" and "html"
	 * entries are added.
	 */
	private boolean _isUserLibImport = false;
	
	/**
	 * Dotted class names of every submodel appended by load; the user-library formatter filters on
	 * this set.
	 */
	Set<String> _newClassNames = new HashSet<String>();
	
	/**
	 * Data strings of a type-20 node's first child that cause trimNonGraphics to drop that node
	 * from an override.
	 */
	private static final String[] TRIM_OVERRIDE_EQUATIONS = new String[] {"partial", "parameters", "description", "state", "imports", "extends", "dims"};
	/**
	 * Data strings of a type-18 node's first child that trimNonGraphics drops from an override.
	 */
	private static final String[] TRIM_OVERRIDE_FUNCTIONS = new String[] {"connection"};
	
	/**
	 * Function names whose type-18 nodes trimGraphics removes from the original file before an
	 * override's graphics are merged in.
	 */
	private static final String[] GRAPHICS_FUNCTIONS = new String[] {"line", "text", "textBox", "oval", "rectangle", "polygon", "icon"};
	
	/**
	 * Static, so it applies to every instance and to the static ModelListener's console output.
	 */
	private static boolean _showProgress = true;
	
	private VmDocumentModel _docModel = null;
	
	private String _sourceDir = null;
	private String _targetFilename = null;
	
 
    protected KernelConnection       _connection;
	/**
	 * Static because the static ModelListener reads it in processGet; it is replaced on each
	 * setConnection.
	 */
	private static KernelInterfaceProperties _properties;
	protected boolean _connectionSuccessful = false;
    /**
     * Stays at -999 until startKernel reserves a connection id; loadDagFromMPL evaluates against
     * this id.
     */
    protected int _kernelId = -999;
    
    
    /**
     * Set only through setUserLibraryImport; stored in the zip under "parse/".
     */
    private File _dotmVersion = null;
    public VmBuildModelicaLibrary(String sourceDir, String targetFilename) {
    	
    	_docModel = new VmDocumentModel(false);
    	// Library submodels are appended without being used by any diagram, so they must not be
    	// removed automatically.
    	_docModel.autoremoveUnusedSubsystems(false);
    	
    	_sourceDir = sourceDir;
    	_targetFilename = targetFilename;
    	
    }
    
    
    /**
     * Changes the static flag, so it affects all instances and must be called before process to
     * silence loading output.
     */
    public static void showPrgress(boolean show){
    	_showProgress = show;
    }
    
    
    /**
     * Must be called before process, because process reads the flag while choosing the formatter.
     */
    public void setUserLibraryImport(File file){
    	_dotmVersion = file;
    	_isUserLibImport = true;
    }
    
    
    /**
     * Order matters: the kernel starts first, every file is loaded, and then images, update and
     * saving run under one write lock.
     */
    public void process(){
    	if (_showProgress){
    		System.out.println("loading models...");
    	}
    	
    	
     	startKernel();
     	
    	// An empty root path makes a file directly under "mpl" take its bare file name as class
    	// name.
    	process(_sourceDir + "/mpl", "");
    	
    	// The lock is released in the finally block, including on the early returns in the catch
    	// blocks.
    	WmiModelLock.writeLock(_docModel, true);
    	try{
			loadImages(_sourceDir);
			_docModel.update(null);
			
			ZipWriter writer = null;
			VmModelFormatter formatter = null;
			
			if (_isUserLibImport){
				// Saves only submodels whose names were recorded by load, leaving any other
				// submodels out of the zip.
				formatter = new VmModelFormatter(){
					protected boolean shouldSaveSubmodel(VmSubmodel submod) throws WmiNoReadAccessException {
						return _newClassNames.contains(submod.getModelName());
					};
				};
				
				formatter.addExtraFile("parse/", _dotmVersion);
				File htmlDir = new File(_sourceDir, "html");
				if (htmlDir.exists()){
					formatter.addExtraFile("html", htmlDir);
				}
			}
			else{
				formatter = new VmModelFormatter();
			}
			
			if (formatter != null){
				formatter.setLibrarySave(true);
				// Registers this object so the formatter can call save(ZipWriter) to add the
				// resource entries.
				formatter.addContentWriter(this);
				if (_showProgress){
					System.out.println("saving " + _targetFilename);
				}
				
				writer = new ZipWriter(_targetFilename);
				formatter.format(writer, _docModel);
			}
		} catch (WmiNoUpdateAccessException e) {
			handleFileError(e);
			return;
		} catch (WmiNoReadAccessException e) {
			handleFileError(e);
			return;
		} catch (WmiFormatException e) {
			handleFileError(e);
			return;
		} catch (FileNotFoundException e) {
			handleFileError(e);
			return;
		}
		
		finally{
			WmiModelLock.writeUnlock(_docModel);
		}
    }
    
    private void handleFileError(Exception e){
		VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.controller.file.resources.File");
		dialog.setMessage("Import_SaveError", _targetFilename);
		dialog.setVisible(true);
		WmiErrorLog.log(e);
    }
    
	/**
	 * A missing or empty resource file is skipped without error, because loadBinary returns null
	 * for it.
	 */
	public void save(ZipWriter writer) {
		if (_showProgress){
			System.out.println("adding resources...");
		}

		save(writer, "model_name_en.bin");
		save(writer, "model_description_en.bin");
		save(writer, "parameter_name_en.bin");
		save(writer, "parameter_description_en.bin");
		save(writer, "parameter_description_ja.bin");
		save(writer, "palette_en.bin");
		save(writer, "palette_ja.bin");
		save(writer, "model_dependencies.bin");
		save(writer, "model_replacements.bin");

		File includedDir = new File(_sourceDir, "include");
		if (includedDir.exists()){
			// getFiles with true hides hidden files and lists only the top level, so
			// subdirectories are not descended.
			File[] files = FileSystemView.getFileSystemView().getFiles(includedDir, true);
			if (files != null){
				for (File f : files){
					save(writer, f);
				}
			}
		}

		if (_showProgress){
			System.out.println("save complete");
		}
	}
    /**
     * Resolves a resource name inside the "build" subdirectory of the source directory.
     */
    private void save(ZipWriter writer, String name){
		File buildDir = new File(_sourceDir, "build");
		File file = new File(buildDir, name);
		save(writer, file);
	}
	/**
	 * Each "X.image" file in "include" becomes an image paint keyed by "X"; for example,
	 * "gear.image" is stored under "gear". The map is handed to restoreImages even when empty.
	 */
	private void loadImages(String dir) throws WmiNoReadAccessException{
		File includedDir = new File(dir, "include");
		Map<String, G2DPaintValue> map = new HashMap<String, G2DPaintValue>();
		if (includedDir.exists() && includedDir.isDirectory()){
			File[] files = FileSystemView.getFileSystemView().getFiles(includedDir, true);
			for (File f  : files){
				String name = f.getName();
				
				int dot = name.lastIndexOf(".");
				// dot > 0 skips names that begin with the dot, such as ".image", which have no
				// root name.
				if (dot > 0){
					String ext = name.substring(dot + 1);
					String rootName = name.substring(0, dot);
					if (ext.equals("image")){
						byte[] bytes = loadBinary(f);
						G2DPaintValue paint = G2DPaintValue.createImagePaintValue(bytes);
						map.put(rootName, paint);
					}
				}
			}
		}
		
		VmModelReader.restoreImages(_docModel, map);		
	}
	
	/**
	 * Returns the whole file as one array, or null if the file is missing, empty or fails to open.
	 * Each non-empty read grows the array by copying: a 25000-byte file read in 10000-byte chunks
	 * yields arrays of 10000, 20000 and 25000 bytes.
	 */
	private byte[] loadBinary(File file){
		byte[] bytes = null;
		if (file.exists()){
			
			try {
				FileInputStream stream = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(stream);
				
				byte[] buff = new byte[BUFFER_LENGTH];
				
				int count = bis.read(buff);
			
			
				while (count > -1){
					// A zero-length read adds nothing and leaves bytes unchanged.
					if (count > 0){
						
						int newLen = count;
						if (bytes != null){
							newLen += bytes.length;
						}
						
						byte[] newbuff = new byte[newLen];
						if (bytes != null){
							System.arraycopy(bytes, 0, newbuff, 0, bytes.length);
							System.arraycopy(buff, 0, newbuff, bytes.length, count);
						}
						else{
							System.arraycopy(buff, 0, newbuff, 0, count);
						}
						
						bytes = newbuff;
					}
				
					count = bis.read(buff);
				}
				
				stream.close();
				bis.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
		return bytes;
	}
	/**
	 * The zip entry is named after the file name alone, without its directory. A write failure is
	 * rethrown unchecked after the entry is closed, while a failure closing the entry is only
	 * printed.
	 */
	private void save(ZipWriter writer, File file){
		byte[] bytes = loadBinary(file);
		
		try{
			if (bytes != null){
				try{
					writer.createEntry(file.getName());
					writer.writeBinary(bytes);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				finally{
					writer.closeEntry();
				}
			}
		}catch (IOException ie){
			ie.printStackTrace();				
		}
	}
 
   

	/**
	 * A rejected command-line option only skips setting the startup arguments, and startup
	 * continues. The connection id is reserved before the connection is created, with this object
	 * as the listener that receives setConnection and processConnection.
	 */
	private void startKernel() {
    	try{
    		MapleServerSocket.setStartupArguments(VisualModeler.getKernelStartupArguments());
    	}
    	catch(CommandOptionException e){
    		//ignore
    	}
		KernelProxy proxy = KernelProxy.getInstance();
		_kernelId = proxy.getNextConnectionID(true);
		proxy.createKernelConnection(this);
	}
	
	

	
	/**
	 * Recursively walks the directory, extending the dotted root path at each subdirectory. For
	 * example, mpl/Electrical/Analog/Resistor.mpl is loaded with root path "Electrical.Analog".
	 */
	private void process(String dir, String rootPath){
		File mDir = new File(dir);
		File[] files = FileSystemView.getFileSystemView().getFiles(mDir, true);
		
		for(File f : files){
			String name = f.getName();
			if (f.isDirectory()){
				String subRoot = rootPath;
				if (subRoot.length() > 0){
					subRoot += "." + name;
				}
				else{
					subRoot = name;
				}
				
				process(f.getAbsolutePath(), subRoot);
			}
			else{
				int dot = name.lastIndexOf(".");
				if (dot > 0){
					String ext = name.substring(dot + 1);
					// The extension must be exactly "mpl"; other cases and extensions are ignored.
					if (ext.equals("mpl")){
						load(f, rootPath);
					}
				}
			}
		}
	}
	
	/**
	 * The class name is the root path plus the file name without extension, such as
	 * "Electrical.Analog" plus "Resistor.mpl" giving "Electrical.Analog.Resistor".
	 */
	private void load(File file, String rootPath){
		String name = file.getName();
		int dot = name.lastIndexOf(".");
		String rootName = name;
		if (dot > 0){
			rootName = name.substring(0, dot);
		}
		
		String className = rootPath;
		if (className.length() > 0){
			className += "." + rootName;
		}
		else{
			className = rootName;
		}
		
		Dag dag = loadContents(file);
		// A read failure or kernel error yields null, so the file is skipped and its name is not
		// recorded.
		if (dag == null){
			return;
		}
		
		VmSubmodel submodel;
		try {
			submodel = new VmSubmodel(_docModel);

			WmiModelLock.writeLock(_docModel, true);
			try {
				File override = getOverride(className);
				if (override != null) {
					Dag overrideDag = loadContents(override);
					if (overrideDag == null){
						// Returns without adding the class when the override cannot be parsed; the
						// finally block still releases the lock.
						return;
					}
					Dag graphics = trimGraphics(dag);
					Dag dataChunk = trimNonGraphics(overrideDag);

					VmSubmodel graphics2 = new VmSubmodel(_docModel);
					VmSubmodel data = new VmSubmodel(_docModel);

					VmDagReader.loadModel(graphics, graphics2);
					VmDagReader.loadModel(dataChunk, data);

					transferGraphicalContent(data, graphics2);
					// The merged submodel is written back to a Dag so that the common loadModel
					// path below handles both cases.
					dag = VmDagWriter.createDag(graphics2);
				}

				VmDagReader.loadModel(dag, submodel);

				submodel.addAttribute("library", true);
				submodel.addAttribute("shared", true);
				submodel.setModelName(className);

				// Runs before the append, so the submodel never appears in the document with
				// StateSelect parameters.
				removeStateSelectParams(submodel);

				_docModel.appendChild(submodel);
				// Reached only after a successful append, so a submodel that failed to load is not
				// saved by the user-library formatter.
				_newClassNames.add(className);
			} catch (WmiNoReadAccessException e) {
				e.printStackTrace();
			} catch (WmiNoWriteAccessException e) {
				e.printStackTrace();
			} finally {
				WmiModelLock.writeUnlock(_docModel);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Matches are collected first and removed in a second pass, so the list is never changed while
	 * its iterator is in use. The attributes are written back only when at least one parameter was
	 * removed.
	 */
	private void removeStateSelectParams(VmSubmodel model) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		VmSubmodel.VmSubmodelAttributeSet atts = (VmSubmodel.VmSubmodelAttributeSet)model.getAttributes();
		List params = atts.getParameters();
		List toRemoves = null;
		
		if (params != null){
			Iterator it = params.iterator();
			while(it.hasNext()){
				VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)it.next();
				if (param.getType().equals("StateSelect")){
					if (toRemoves == null){
						toRemoves = new ArrayList();
					}
					toRemoves.add(param);
				}
			}
			
			if (toRemoves != null){
				it = toRemoves.iterator();
				while(it.hasNext()){
					params.remove(it.next());
				}
				
				atts.setParameters(params);
				model.setAttributes(atts);
			}
		}
			
	}
	
	private Dag loadContents(File file){
		Dag dag = null;

		
		try {
			FileInputStream stream = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(stream);

			StringBuffer buff = new StringBuffer();
			byte[] buffer = new byte[4096];
			int read = bis.read(buffer);
			
			while (read != -1) {
					buff.append(new String(buffer, 0, read, "UTF-8"));
				read = bis.read(buffer);
			}

			String mpl = buff.toString().trim();
			if (!mpl.endsWith(";")) {
				mpl += ";";
			}
			int firstIndex = 0;
			int length = mpl.length();
			if (length > 0) {
				// trim does not remove U+FEFF, so the mark is still the first character here.
				if (mpl.charAt(0) == '\uFEFF') {
					firstIndex++;
				}
			}
			if (firstIndex > 0) {
				mpl = mpl.substring(firstIndex);
			}
			dag = loadDagFromMPL(mpl);

			bis.close();
			stream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return dag;
	}

	/**
	 * Maps a dotted class name to a path under "overrides": "A.B.C" is looked up as
	 * overrides/A/B/C.mpl, and "R" as overrides/R.mpl. If a package directory is missing,
	 * overrideDir points at that missing directory after the break, so the final check returns
	 * null.
	 */
	private File getOverride(String className){
		File overrideFile = null;

		File overrideDir = new File(_sourceDir, "overrides");

		if (overrideDir.exists() && overrideDir.isDirectory()){
			String subDirName = className;
			int index = subDirName.indexOf(".");

			while(index > 0){
				String part = subDirName.substring(0, index);
				overrideDir = new File(overrideDir, part);
				if (overrideDir.exists() && overrideDir.isDirectory()){
					subDirName = subDirName.substring(index + 1);
					index = subDirName.indexOf(".");
				}
				else{
					break;
				}
			}

			if (overrideDir.exists() && overrideDir.isDirectory()){
				subDirName = subDirName + ".mpl";
				overrideFile = new File(overrideDir, subDirName);
				if (!overrideFile.exists()){
					overrideFile = null;
				}
			}
		}
		return overrideFile;
	}
	/**
	 * The diagram canvases are merged in order, while the destination's icon canvas is replaced
	 * wholesale by the source's icon children.
	 */
	private void transferGraphicalContent(VmSubmodel src, VmSubmodel dest) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		VmCanvasModel sDiagram = src.getDiagramCanvas();
		VmCanvasModel dDiagram = dest.getDiagramCanvas();

		transferGraphicalContent(sDiagram, dDiagram);

		VmCanvasModel sIcon = src.getIconCanvas();
		VmCanvasModel dIcon = dest.getIconCanvas();

		try{
			dIcon.removeChildren(0,  dIcon.getChildCount());
		}catch (WmiModelIndexOutOfBoundsException ie){
			ie.printStackTrace();
		}

		int count = sIcon.getChildCount();
		WmiModel[] children = new WmiModel[count];
		for (int i=0; i < count; i++){
			children[i] = sIcon.getChild(i);
			// Each child is detached from the source canvas before it is appended to the
			// destination.
			children[i].setParent(null);
		}

		dIcon.appendChildren(children);
	}

	/**
	 * Pairs destination icons with source icons in order, and inserts the non-icon source children
	 * that precede each paired source icon just after the previous paired destination icon. Source
	 * children after the last paired icon are appended at the end. For example, source [L1, I1,
	 * L2, I2, L3] and destination [J1, J2] give [L1, J1, L2, J2, L3], with the destination keeping
	 * its own icons.
	 */
	private void transferGraphicalContent(VmCanvasModel sc, VmCanvasModel dc) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		int dStartChildIndex = -1;
		int lastSCIndexAltered = -1;
		boolean found = true;

		int countS = sc.getChildCount();
		int countD = dc.getChildCount();

		while (dStartChildIndex < (countD - 1)){

			found = false;
			for (int d = dStartChildIndex + 1; d < countD; d++){
				WmiModel dc2 = dc.getChild(d);
				if (dc2 instanceof VmIconModel){
					for (int s = lastSCIndexAltered + 1; s < countS; s++){
						WmiModel sc2 = sc.getChild(s);
						if (sc2 instanceof VmIconModel){
							// The number of source children between the previously paired source
							// icon and this one.
							int otherCount = s - lastSCIndexAltered -1;

							if (otherCount > 0){
								WmiModel[] models = new WmiModel[otherCount];
								for (int k=0; k < otherCount; k++){
									models[k] = sc.getChild(lastSCIndexAltered + k + 1);
								}

								try {
									dc.addChildren(models, dStartChildIndex + 1);
									// Inserting shifts the current icon right, so d and countD
									// move by the number inserted.
									d += otherCount;
									countD += otherCount;
								} catch (WmiModelIndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
							lastSCIndexAltered = s;
							found = true;
							break;
						}
					}

					// Set even when no source icon remains, so later passes start after this
					// destination icon.
					dStartChildIndex = d;
				}
			}

			if (found){
				countD = dc.getChildCount();
			}
			else{
				// A pass that pairs nothing ends the loop, since further passes would find the
				// same result.
				break;
			}
		}

		// Turns the last paired source index into the first unpaired one; with no pairing, -1
		// becomes 0, so all source children are appended.
		lastSCIndexAltered += 1;

		if (lastSCIndexAltered < countS){
			int newCount = countS - lastSCIndexAltered;

			if (newCount > 0){
				WmiModel[] models = new WmiModel[newCount];
				for (int i=0; i < newCount; i++){
					models[i] = sc.getChild(lastSCIndexAltered + i);
				}
				dc.appendChildren(models);
			}
		}
	}

	private Dag trimGraphics(Dag root){
		return trim(root, null, GRAPHICS_FUNCTIONS);
	}
	private Dag trimNonGraphics(Dag root){
		return trim(root, TRIM_OVERRIDE_EQUATIONS, TRIM_OVERRIDE_FUNCTIONS);
	}
	/**
	 * Trims bottom-up, copy-on-write: children are trimmed first, and an unchanged subtree is
	 * returned as the same object. A null return tells the parent to drop that child, and a
	 * changed node is rebuilt with the original type and data.
	 */
	private Dag trim(Dag root, String[] badEquations, String[] badFunctions) {
		
		Dag newDag = root;
		
		int count = root.getLength();
		Dag[] newChildren = null;
		boolean nulls = false;
		for (int i=0; i < count; i++){
			Dag oldChild = root.getChild(i);
			Dag newChild = trim(oldChild, badEquations, badFunctions);
			
			if (newChild == null){
				nulls = true;
			}
			
			if (oldChild != newChild){
				
				if (newChildren == null){
					// The child array is copied lazily on the first change, so unchanged nodes
					// allocate nothing.
					newChildren = new Dag[count];
					for (int k=0; k < count; k++){
						newChildren[k] = root.getChild(k);
					}
				}
				
				newChildren[i] = newChild;
			}
		}
		
		if (nulls){
			// nulls is set only for a child that changed, so newChildren is filled by the time it
			// is compacted here.
			int newCount = 0;
			
			for (int i=0; i < count; i++){
				Dag child = newChildren[i];
				if (child != null){
					newCount++;
				}
			}
			
			Dag[] newArray = new Dag[newCount];
			
			for(int i=0, k=0; i < count; i++){
				Dag child = newChildren[i];
				if (child != null){
					newArray[k] = child;
					k++;
				}
			}
			
			
			newChildren = newArray;
		}
		
		if (newChildren != null){
			newDag = Dag.createDag(root.getType(), newChildren, root.getData(), false);
		}
		
		
		if (badEquations != null){
			// A type-20 node is dropped when its first child is of type 8 and that child's data is
			// in badEquations.
			if (newDag.getType() == 20){
				Dag knd = newDag.getChild(0);
				if (knd.getType() == 8){
					String val = knd.getData();
					for (int i=0; i < badEquations.length; i++){
						String tst = badEquations[i];
						if (val.equals(tst)){
							newDag = null;
							break;
						}
					}
				}
			}
		}
		
		if (badFunctions != null){
			if (newDag != null){
				// A type-18 node is dropped when its first child is of type 8 and that child's
				// data is in badFunctions.
				if (newDag.getType() == 18){
					Dag knd = newDag.getChild(0);
					if (knd.getType() == 8){
						String val = knd.getData();
						for (int i=0; i < badFunctions.length; i++){
							String tst = badFunctions[i];
							if (val.equals(tst)){
								newDag = null;
								break;
							}
						}
					}
				}
			}
		}
		
		
		
		// a two-argument Float(...) call is replaced by a dag of type 4 holding both arguments
		if (newDag != null && newDag.getType() == 18){
			Dag funcName = newDag.getChild(0);
			if (funcName.getType() == 8){
				String name = funcName.getData();
				if (name != null && name.equals("Float")){
					Dag seq = newDag.getChild(1);
					// Only exactly two arguments are rewritten; calls with any other argument
					// count are kept.
					if (seq.getLength() == 2){
						Dag[] array = new Dag[2];
						array[0] = seq.getChild(0);
						array[1] = seq.getChild(1);
						
						newDag = Dag.createDag(4, array, null, false);
					}
				}
			}
		}
		
		return newDag;
	}
	public static void main(String[] args){
		
		if (args.length < 2){
			System.out.println("Usage:  VmBuildMoelicaLibrary sourceDir targetFilename");
			return;
		}
		
		String sourceDir = args[0];
		String targetFilename = args[1];
		
		VmBuildModelicaLibrary bml = new VmBuildModelicaLibrary(sourceDir, targetFilename);
		
		bml.process();
		// Exits even when process returned early after a save error.
		System.exit(0);
	}
	
	/**
	 * Sends the text to the kernel for parsing and blocks until the listener reports completion.
	 * The result stays null when the kernel reported an error.
	 */
	private Dag loadDagFromMPL(String mpl){
        Dag retval = null;

        ModelListener listener = new ModelListener();
        listener.setMpl(mpl);
        synchronized (listener) { // lock it first, as the calls to evaluate
            // and getInterface both result in
            // listeners being called, and if we have
            // not locked the listener yet, we run
            // the risk of having it notified before
            // we start waiting
            KernelProxy.getInstance().evaluate(getKernelID(), listener, mpl, MapleNumbers.MRF_MapleParseText2Dotm);

            // Waiting in a loop copes with wakeups that arrive before completion; an interrupt is
            // logged and waiting continues.
            while (!listener.evaluationComplete()) {
                try {
                    listener.wait();
                } catch (InterruptedException ex) {
                    WmiErrorLog.log(ex);
                }
            }

            retval = listener.getResult();
        }
        return retval;
	}

	 public KernelConnection getConnection() {
	        return _connection;
	 }
	
	
	 public int getKernelID() {
	        return _kernelId;
	 }


	 public void processConnection(KernelConnectionEvent event) {
	        _connectionSuccessful = true;

	 }


	 public void processDisconnection(KernelConnectionEvent event) {
	 }

	 /**
	  * Every ModelListener answers kernel get requests through the properties object created here.
	  */
	 public void setConnection(KernelConnection connection) {
		 _connection = connection;
		 _properties = new KernelInterfaceProperties(_connection);
	 }
	 
	 /**
	  * One listener serves one evaluation, and the thread in loadDagFromMPL waits on its monitor
	  * until updateNotify is called.
	  */
	 private static class ModelListener extends VmKernelAdapter
	 {
	        private static final int ERROR_CODE_OFFSET = 102;
	        private boolean _evaluationComplete = false;
	        private Dag _result = null;
	        private String _mpl = null;

	               
	        /**
	         * Synchronized so that notifyAll holds the same monitor the evaluating thread waits
	         * on.
	         */
	        public synchronized void updateNotify() {
	            _evaluationComplete = true;
	            this.notifyAll();
	        }

	        /**
	         * A type-29 result with exactly one child is replaced by that child; with any other
	         * length it is kept whole.
	         */
	        public boolean processRealMath(KernelEvent e) {

	        	_result = e.getDag();

	        	if (_result.getType() == 29) {
	        		if (_result.getLength() == 1) {
	        			_result = _result.getChild(0);
	        		}
	        	}

	        	updateNotify();
	        	return true;
	        }

	        public boolean processComputationStateChange(KernelEvent e) {

	        	return true;
	        }

	        public boolean processGet(KernelEvent e)
	        {
	            _properties.createGetReply(e.getDag(), e);
	            return true;
	        }
	        

	        public boolean processError(KernelEvent e) {
	            KernelErrorResult.FormattedErrorMessage errorMessage = KernelErrorResult.parseErrorMessage(e);
	            
	            if (_showProgress){
	            	System.err.println(errorMessage.getText());
	            }
	            
	            // The warning level minus the offset is used as the length of the source prefix to
	            // print; for example, a level of 150 prints the first 48 characters.
	            int len = errorMessage.getWarningLevel();
	            len = len - ERROR_CODE_OFFSET;
	            if (len > 0){
	            	if (_showProgress){
	            		System.out.println(_mpl.substring(0, len));
	            	}
	            }
	            
	            // now we need to ensure that we unblock the thread waiting on the
	            // results of the evaluation.
	            updateNotify();
	            return true;
	        }

	        public boolean evaluationComplete() {
	            return _evaluationComplete;
	        }

	        public Dag getResult() {
	            return _result;
	        }
	        public void setMpl(String mpl){
	        	_mpl = mpl;
	        }
	    }
}
