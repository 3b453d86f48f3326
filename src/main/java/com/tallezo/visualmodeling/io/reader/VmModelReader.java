package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmResultsManagement;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.controller.edit.VmBasicManhattanizer;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.modelica.VmVersionUpdateHandler;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;
import com.tallezo.visualmodeling.msg.io.MsgCanvasInfoParser;
import com.tallezo.visualmodeling.msg.io.MsgImportParser;
import com.tallezo.visualmodeling.plot.WindowConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads a zipped model document into a VmDocumentModel. Dag entries become submodels, and the
 * other entries supply attachments, images, plot configuration, results and source text. An
 * instance keeps state from its loads in _loadSuccessfull, _versionInfo and _updateDetails, so
 * loadModel creates a fresh reader per call.
 */
public class VmModelReader {
	private static final int BUFFER_LENGTH = 1024;
	private static final String NEWLINE = System.getProperty("line.separator");
	private static final boolean FORCE_MSG_LOAD;
	/**
	 * Only ever set to false, never back to true, so once any load by this instance fails it keeps
	 * reporting failure.
	 */
	private boolean _loadSuccessfull = true;
	private VmMapleSimVersionInfo _versionInfo = null;
	
	/** buffer for accumulating details of any updates made to the loading model */
	protected StringBuffer _updateDetails = new StringBuffer();
	
	static {
		// Read once at class load. Only a case-insensitive "true" enables it; any other value, or
		// an absent property, leaves it false.
		String s = System.getProperty("force.msg.load");
		boolean b = false;
		if(s != null) {
			b = (s.compareToIgnoreCase("true") == 0);
		}
		FORCE_MSG_LOAD = b;
	}
	
	public VmModelReader() {
	}
	
	public boolean wasLoadSuccessfull() {
		return _loadSuccessfull;
	}
	
	public VmDocumentModel load(String filePath) {
		return this.load(filePath, null);
	}
	
	protected VmDocumentModel createNewModel() {
		return VmFileNewModel.createNewModel();
	}
	
	/**
	 * Synchronized on the class, so concurrent callers of this entry point load one file at a
	 * time, each with its own reader.
	 */
	public static synchronized VmDocumentModel loadModel(String filePath, VmDocumentModel wmiModel) {
		VmModelReader modelReader = new VmModelReader();
		return modelReader.load(filePath, wmiModel);
	}
	
	public VmDocumentModel load(String filePath, VmDocumentModel wmiModel) {
		return load(filePath, wmiModel, false);
	}
	
	/**
	 * When the path is null or names no existing file, nothing is read, the given model (possibly
	 * null) is returned as is, and the success flag is not touched. Otherwise the whole read runs
	 * under the document's write lock, which the inner finally releases before any outer catch
	 * runs.
	 */
	public VmDocumentModel load(String filePath, VmDocumentModel wmiModel, boolean ignoreUserLibs) {
		File model = null;

		if (filePath != null) {
			model = new File(filePath);
		}
		if ((model != null) && model.exists()) {
			if (wmiModel == null) {
				wmiModel = createNewModel();
			}

			// The buffer belongs to the instance; clearing it stops details from a previous load
			// being attached to this one.
			_updateDetails.setLength(0); // clean it up
			
			try {
				WmiModelLock.writeLock(wmiModel, true);
				
				try {
					// Opens the archive separately to fill _versionInfo before any entry is
					// processed, since later steps dereference _versionInfo without a check.
					loadVersionInfo(model);
					ZipFile zipModel = new ZipFile(model);

					// let's go through the files
					Enumeration e = zipModel.entries();
					// With ignoreUserLibs the first dag entry gets no special treatment: it gets a
					// new submodel and its own file name, and library entries with a user palette
					// are skipped from the start.
					boolean firstPass = !ignoreUserLibs;
					boolean readMFile = false;
					Map images = new HashMap();

					while (e.hasMoreElements()) {
						// get a list of files
						ZipEntry entry = (ZipEntry) e.nextElement();
						String entryName = entry.getName();

						// get the file name and extension off the file
						int lastDotLocation = entryName.lastIndexOf('.');
						// Entries with no dot, or whose only dot is the first character, are
						// ignored entirely.
						if (lastDotLocation > 0) {
							String fileName = entryName.substring(0, lastDotLocation);
							String extension = entryName.substring(lastDotLocation + 1);

							// Only after the first dag entry: entries whose base name matches a
							// library with a user palette are skipped, so those library models are
							// not loaded from this file.
							if (!firstPass) {
								VmModelicaLibrary library = VmModelicaLibrary.findLibrary(fileName);
								if (library != null) {
									if (library.getUserPalette() != null) {
										continue;
									}
								}
							}
							//Add any m, mpl files.
							if (extension.equals("m") || extension.equals("mpl")) {
								// once an m file has been read, skip any mpl files
								if (readMFile) {
									// Every .m entry is loaded. An .mpl entry is loaded only if no
									// .m entry came before it in zip order, so an .mpl that
									// precedes the .m files is still read.
									if (extension.equals("mpl")) {
										continue;
									}
								} else if (extension.equals("m")){
									// if it's .m kind file, we want to make sure only one read
									readMFile = true;
								}
								Dag root;
								if (extension.equals("m")) {
									root = loadDag(zipModel, entry);
								} else {
									root = loadDagFromMPL(wmiModel, zipModel, entry);
								}
								VmSubmodel subModel = null;

								// The first dag entry reuses child 0 when the document already has
								// children. Every later dag entry, or the first one when the
								// document is empty, gets a new submodel appended.
								if (!firstPass || (wmiModel.getChildCount() <= 0)) {
									subModel = createSubModel(wmiModel, root);
									wmiModel.appendChild(subModel);
								} else {
									// right now the inital model is always the first child
									subModel = (VmSubmodel) wmiModel.getChild(0);
								}

								// assign the model name if you can
								String modelName = fileName;
								// On the first pass the root submodel takes the document's default
								// root name instead of the file name, unless useFixedRootModelName
								// is overridden to return false.
								if(firstPass && useFixedRootModelName()) {
									modelName = wmiModel.getDefaultRootSubsystemName();
								}
								subModel.setModelName(modelName);
								wmiModel.registerComponentName(modelName);

								// initialize the contained models - this is loading
								loadModel(root, subModel);

								// Must be cleared after the first dag entry, or every later one
								// would also land in child 0 and take the root name.
								firstPass = false;
							} else	if (extension.startsWith("meta-")) {
								byte[] content = loadContent(zipModel, entry);

								// The attachment name is the entry name up to its first dot, and
								// the extension is what follows "meta-". For example,
								// "run1.plot.meta-plot" gives name "run1" and extension "plot".
								String nameString = entryName.substring(0, lastDotLocation);
								int firstPeriod = nameString.indexOf(".");
								if(firstPeriod > -1) {
									nameString = nameString.substring(0, firstPeriod);
								}
								VmAttachment attachment = createAttachment(nameString, extension.substring((new String("meta-")).length()), content, wmiModel);
								wmiModel.attachDocument(attachment);
								
								// set attachment timestamp (from zip entry)
								if (attachment.getExtension().equals(".params")) {
									// The zip entry time is kept as the timestamp only for
									// attachments whose extension reads ".params".
									attachment.setTimestamp(new Date(entry.getTime()));
								}
							} else if (extension.equals("image")) {
								// Keyed by the entry name without ".image". restoreImages later
								// swaps these in for fills that refer to an image by that name.
								images.put(fileName, G2DPaintValue.createImagePaintValue(loadContent(zipModel, entry)));
							} else if (entryName.equals("display.xml")) {
								InputStream configStream = zipModel.getInputStream(entry);
								// An entry with nothing available is closed without parsing.
								if (configStream.available() > 0) {
									try {
										SAXParserFactory factory = SAXParserFactory.newInstance();
										// External general and parameter entities are turned off,
										// so the parser does not fetch content from outside the
										// archive.
										factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
										factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
										SAXParser saxParser = factory.newSAXParser();
										VmConfigHandler configHandler = new VmConfigHandler(wmiModel);
										saxParser.parse(configStream, configHandler);
										configStream.close();
										
										// check if the new configs file specifies anything about the default configuration
										boolean foundDefault = false;
										boolean showDefault = configHandler.getShowDefaultConfig();
										int cols = configHandler.getDefaultColumns();
										List configList = wmiModel.getPlotWindowConfig();
										for (Iterator it = configList.iterator(); it.hasNext();) {
											WindowConfig config = (WindowConfig) it.next();
											// Only the first default config in the document's list
											// gets the file's show flag and column count.
											if (config instanceof WindowConfig.DefaultWindowConfig) {
												foundDefault = true;
												config.setDisplayWindowState(showDefault);
												((WindowConfig.DefaultWindowConfig)config).setColumnCount(cols);
												break;
											}
										}
										
										// A new default config is created only when none exists
										// and the main window with a plot inspector is present. It
										// goes to index 0, so it precedes the configs read from
										// the file.
										if (!foundDefault && VisualModelerFrameWindow.getInstance() != null &&
												VisualModelerFrameWindow.getDockPanel().getPlotInspector() != null) {
											WindowConfig config = new WindowConfig.DefaultWindowConfig(wmiModel);
											config.setDisplayWindowState(showDefault);
											configList.add(0, config);
										}
										
										// File configs are appended after any existing ones,
										// including the default.
										configList.addAll(configHandler.getConfigs());
										
									} catch (ParserConfigurationException ex) {
										WmiErrorLog.log(ex);
									} catch (SAXException ex) {
										WmiErrorLog.log(ex);
									}
								} else {
									configStream.close();
								}
							} else if (entryName.equals(VmResultsManagement.RESULTS_FILENAME)) {
								readResults(zipModel, entry, wmiModel);
							} else if (entryName.equals("visData.csv")) {
								try {
									InputStream is = zipModel.getInputStream(entry);
									wmiModel.readFrames(is);
									is.close();
								} catch (Throwable t) {
									// Throwables that are not Exceptions are only written to the
									// console log; nothing here marks the load as failed.
									if(t instanceof Exception) {
										WmiErrorLog.log((Exception)t);
									} else {
										WmiConsoleLog.logMessage(this, t.getMessage());
									}
								}
							} else if (entryName.equals("MsgSettings.xml")) {
								// Parsed only when the main window exists or force.msg.load is
								// set, so loads without a window skip it. Parse failures are
								// printed and otherwise ignored.
								if(FORCE_MSG_LOAD || VisualModelerFrameWindow.getInstance() != null) {
								try {
										//	reads in the MSG-specific settings
										MsgImportParser mip = new MsgImportParser(wmiModel);
										InputStream is = zipModel.getInputStream(entry);
										mip.parse(is, wmiModel, 0);
										is.close();
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							} else if (entryName.equals("3DViewSettings.xml")) {
								if(FORCE_MSG_LOAD || VisualModelerFrameWindow.getInstance() != null) {
								try {
										MsgCanvasInfoParser mip = new MsgCanvasInfoParser();
										InputStream is = zipModel.getInputStream(entry);
										if(is != null) {
											mip.parse(is, wmiModel, 0);
											is.close();
										}
									} catch (WmiModelIndexOutOfBoundsException e1) {
										WmiErrorLog.log(e1);
									} catch (WmiParseException e2) {
										WmiErrorLog.log(e2);
									} catch (Throwable t) {
										WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, t.toString());
									}
								}
								
							} 	
						}
					}

					// read model source (if available)
					e = zipModel.entries();
					// This second scan runs after the first pass has created every submodel. It
					// attaches each .mo entry's text as "sourceModelica" to the submodel named by
					// the entry's base name; entries with no matching submodel are skipped.
					while (e.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) e.nextElement();
						String entryName = entry.getName();
						int lastDot = entryName.lastIndexOf('.');
						if (lastDot > 0) {
							String ext = entryName.substring(lastDot + 1);
							if (ext.equals("mo")) {
								VmSubmodel subModel = wmiModel.getSubmodel(entryName.substring(0, lastDot));
								if (subModel != null) {
									byte[] content = loadContent(zipModel, entry);
									subModel.addAttribute("sourceModelica", new String(content, "UTF-8"));
								}
							}
						}
					}
					
					// Relies on readResults having added the results during the first pass.
					// Afterwards, a missing categories entry gives null content, but the
					// extension-based categories are still assigned.
					processResultsAttachments(wmiModel, zipModel);
					//
					// read attachment categories (if available)
					loadAttachmentCategories(wmiModel, loadContent(zipModel, zipModel.getEntry("AttachmentCategories.txt")));
					
					// The parameter set content is read but not used here.
					loadContent(zipModel, zipModel.getEntry("parameterset.xml"));

					// load parameter descriptions
					loadParameterSetDescriptions(wmiModel, zipModel);
					
					// A file saved by a newer version loses its results: a higher major, or the
					// same major with a higher minor; patch levels are not compared. For example,
					// version 5.0 reading a 5.1 file discards results, while reading a 4.9 file
					// keeps them and may apply the manhattanization fix.
					if (testMapleSimVersion()) {
						// check version of saved file
						if (_versionInfo == null) {
							_versionInfo = VmMapleSimVersionInfo.getDefaultVersion();
						}
						wmiModel.setVersionInfo(_versionInfo);
						
						// compare with current version
						boolean discardResults = false;
						VmMapleSimVersionInfo currentVersion = VmMapleSimVersionInfo.getCurrentVersion();
						
						// check if saved file is newer than current version
						if (currentVersion.getMajorVersionNumber() < _versionInfo.getMajorVersionNumber()) {
							discardResults = true;
						} else if (currentVersion.getMajorVersionNumber() == _versionInfo.getMajorVersionNumber()) {
							if (currentVersion.getMinorVersionNumber() < _versionInfo.getMinorVersionNumber()) {
								discardResults = true;
							}
						}
						
						if (discardResults) { // file was saved by a newer version of MapleSim
							// The warning needs a frame window, but the results are discarded
							// either way.
							if (VmFrameWindow.getInstance() != null) {
								_versionInfo.displayNewerVersionWarning(wmiModel);
							}
							wmiModel.discardResults();
						} else { // loading file created/saved by older version of MapleSim
							if (_versionInfo.requiresManhattanizationFix()) {
								VmBasicManhattanizer.apply(wmiModel);
							}
						}
					}
					
					if (images.size() > 0) {
						restoreImages(wmiModel, images);
					}
					
					// Runs before resolveIcons, so library types it inserts can be found there
					// instead of being replaced with the unknown type.
					resolveSubsystemParameters(wmiModel);
					resolveBrokenConnections(wmiModel);
					
					// Version update rules are skipped, via a null buffer, when the current
					// Modelica version is 2.2.1 or the file was saved with a Modelica 3 version.
					StringBuffer updates = _updateDetails;
					if(VmModelicaLibrary.CURRENT_MODELICA_VERSION.equals("Modelica 2.2.1")) {
						updates = null;
					}
					if(_versionInfo.getModelicaVersion().startsWith("Modelica 3")) {
						updates = null;
					}
					resolveIcons(wmiModel, updates, _versionInfo);
					resolveSimulationSettings(wmiModel);
					resolveProbes(wmiModel);
					loadMetaData(wmiModel, zipModel);
					
					VmSubmodel mainModel = wmiModel.getSubmodel("Main");
					if (mainModel != null) {
						mainModel.addAttribute("shared", Boolean.FALSE);
					}
					
					// Marked saved after the final update, so changes made while loading do not
					// show the document as modified.
					wmiModel.update(null);
					wmiModel.documentSaved(); // mark model as not modified
					
					zipModel.close();
					
					// Details collected by resolveIcons are shown to the user when a window exists
					// and stored as a "version_update" text attachment. The version info is then
					// marked updated and the buffer emptied.
					if (_updateDetails.length() > 0) {
						String updateDetails = _updateDetails.toString();
						// provide user feedback
						if (VisualModelerFrameWindow.getInstance() != null) {
							VmVersionUpdateHandler.displayPendingUpdateMessage(filePath, updateDetails, wmiModel);
						}
						
						VmAttachment updateDetailsAttachment = createAttachment("version_update", "txt", updateDetails.getBytes("UTF-8"), wmiModel);
						wmiModel.attachDocument(updateDetailsAttachment);
						_updateDetails.setLength(0);
						_versionInfo.markUpdated();
						wmiModel.setVersionInfo(_versionInfo);
					}
					
				} catch (WmiNoReadAccessException e) {
					// Access exceptions mark the load as failed and are logged without a dialog.
					// Any other exception reaches the outer catch and shows CANNOT_READ.
					_loadSuccessfull = false;
					WmiErrorLog.log(e);
				} catch (WmiNoWriteAccessException e) {
					_loadSuccessfull = false;
					WmiErrorLog.log(e);
				} catch (WmiNoUpdateAccessException e) {
					_loadSuccessfull = false;
					WmiErrorLog.log(e);
				} finally {
					WmiModelLock.writeUnlock(wmiModel);
				}
			} catch (Exception e) {
				_loadSuccessfull = false;
				WmiErrorLog.log(e);
				displayErrorDialog("CANNOT_READ");
			}
			
			// Errors recorded by the dag reader also mark failure, even when no exception was
			// thrown. This check runs after an exception as well.
			List loadErrors = VmDagReader.getLoadErrors(wmiModel);
			if(loadErrors != null && loadErrors.size() > 0) {
				_loadSuccessfull = false;
				this.displayErrorDialog("LOAD_ERROR");
			}
		}
		// The model is returned even when loading failed; callers check wasLoadSuccessfull.
		return wmiModel;
	}

	/**
	 * A connection with a null data array is removed when a pin name is missing. Otherwise the
	 * manhattanizer is rerun on its parent diagram under a read lock.
	 */
	private void resolveBrokenConnections(VmDocumentModel wmiModel) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
		Iterator iter = WmiModelSearcher.searchDepthFirstForward(wmiModel, WmiModelSearcher.matchModelTag(VmModelTag.VM_CONNECTION_TAG)).iterator();
		while (iter.hasNext()) {
			WmiModel current = (WmiModel) iter.next();
			VmConnectionModel connection = (VmConnectionModel) current;
			
			String start = connection.getStartPinName();
			String end = connection.getEndPinName();
			if(connection.getDataArrayForRead() == null) {
				if(start == null || end == null) {
					// the array is likely null because one of the start or end pins was not found
					connection.getParent().removeChild(connection);
				}
				else {
					// the array might possibly still be null if one of the endpoints was originally disconnected
					// so re-execute the manhattanizer
					WmiModelLock.readLock(wmiModel, true);
					try {
						VmBasicManhattanizer.apply((VmDiagramModel)(connection.getParent()));
					}
					finally {
						WmiModelLock.readUnlock(wmiModel);
					}
				}
			}
		}
	}
	
	/**
	 * A missing manifest entry gives a default-constructed version info rather than null.
	 */
	private void loadVersionInfo(File model) throws ZipException, IOException {
		ZipFile zipModel = new ZipFile(model);
		ZipEntry entry = zipModel.getEntry("MapleSimVersion.manifest");
		if(entry != null) {
			_versionInfo = new VmMapleSimVersionInfo(zipModel, entry);
		}
		else {
			_versionInfo = new VmMapleSimVersionInfo();
		}
		
		zipModel.close();
	}
	
	/**
	 * Reads in the VmResultModels saved in the MM file.
	 * 
	 * @param zipModel The zipfile from which to read all the entries.
	 * @param entry The zipEntry containing the results data.
	 * @param wmiModel The model containing the results.
	 * @throws IOException
	 * @throws WmiNoReadAccessException
	 */
	private void readResults(ZipFile zipModel, ZipEntry entry, VmDocumentModel wmiModel) throws IOException, WmiNoReadAccessException {

		byte[] resultsContent = loadContent(zipModel, entry);
		BufferedReader reader = new BufferedReader(new StringReader(new String(resultsContent, "UTF-8")));
		String data = reader.readLine();
		try {
			// parse names and display names
			while(data != null && data.indexOf(" ") > -1) {
				// Each line is "name displayName", split at the first space: "res1 My run" gives
				// name "res1" and display name "My run". Reading stops at the end or at the first
				// line without a space.
				String name = data.substring(0, data.indexOf(" "));
				String displayName = data.substring(data.indexOf(" ") + 1);
				VmResultModel result = new VmResultModel(wmiModel);
				result.setName(name);
				result.setDisplayName(displayName);
				
				// Saved results are always kept.
				result.markToKeep(true);

				// add file references
				String plotName = findAttachmentNameStartsWithEndsWith(zipModel, name, ".plot.meta-plot");
				// Attachment names are matched by prefix, so a result "res1" also matches entries
				// of "res10", and the first in zip order wins. A missing attachment is stored as
				// "".
				result.setPlotCommandAttachmentName(plotName != null ? plotName : "");
				String stateName = findAttachmentNameStartsWithEndsWith(zipModel, name, ".m.meta-m");
				result.setStateDataAttachmentName(stateName != null ? stateName : "");
				String s = findAttachmentNameStartsWithEndsWith(zipModel, name, ".map.meta-map");
				result.setPortMappingAttachmentName(s != null ? s : "");
				s = findAttachmentNameStartsWithEndsWith(zipModel, name, ".paramset.meta-paramset");
				result.setParametersAttachmentName(s != null ? s : "");
				s = findAttachmentNameStartsWithEndsWith(zipModel, name, ".viz.meta-viz");
				result.setVisualizationCommandAttachmentName(s != null ? s : "");
				s = findAttachmentNameStartsWithEndsWith(zipModel, name, ".log.meta-log");
				result.setLogAttachmentName(s != null ? s : "");
				s = findAttachmentNameStartsWithEndsWith(zipModel, name, ".cam.meta-cam");
				result.setCameraAttachmentName(s != null ? s : "");
				
				// A result with neither a plot nor a state attachment is dropped.
				if (!plotName.equals("") ||
						!stateName.equals("")) {  // result should have at least one of these
					wmiModel.addResult(result);
				}
				
				data = reader.readLine();
			}
		} catch (NumberFormatException e) {
			WmiErrorLog.log(e);
		}
		// All of the document's results are passed to the window, not only those read here.
		VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
		if (window != null) {
			window.addResults(wmiModel.getResults());
		}
	}
	
	/**
	 * Finds name of zip entry that starts with a string (return it w/o ext) and ends with string (include in return).
	 *  All searches are case sensitive.  
	 *
	 * @param zipModel
	 * @param startsWith
	 * @param endsWith
	 * @return Returns first found string that matches the search conditions minus substring starting with .meta-'.
	 * (Attachment name). Returns empty string if nothing found.
	 */
	private String findAttachmentNameStartsWithEndsWith(ZipFile zipModel, String startsWith, String endsWith) {
		String result = "";
		
		Enumeration<? extends ZipEntry> entries = zipModel.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			if (name.startsWith(startsWith) && name.endsWith(endsWith)) {
				// Cuts at the last ".meta-": "res1.plot.meta-plot" gives "res1.plot".
				result = name.substring(0, name.lastIndexOf(".meta-"));
				break;
			}
		}
		
		return result;
	}

	/**
	 * For each result, sums the compressed sizes of its attachment entries and takes the timestamp
	 * from the first one that exists.
	 */
	private void processResultsAttachments(VmDocumentModel wmiModel, ZipFile zipModel) {

		List<VmResultModel> results = wmiModel.getResults();
		String ms = ".meta-";
		for (VmResultModel result : results) {
			float filesize = 0;
			String name, extension;
			
			name = result.getPlotCommandAttachmentName();
			extension = "plot";  // actual plot command instructions
			ZipEntry entry = zipModel.getEntry(name + ms + extension);
			if (entry != null) {
				filesize += entry.getCompressedSize();
			}
			
			name = result.getStateDataAttachmentName();
			extension = "m";
			ZipEntry entry2 = zipModel.getEntry(name + ms + extension);
			if (entry2 != null) {
				filesize += entry2.getCompressedSize();
			}
			
			name = result.getPortMappingAttachmentName();
			extension = "port";
			ZipEntry entry3 = zipModel.getEntry(name + ms + extension);
			if (entry3 != null) {
				filesize += entry3.getCompressedSize();
			}
			
			name = result.getParametersAttachmentName();
			extension = "paramset";
			ZipEntry entry4 = zipModel.getEntry(name + ms + extension);
			if (entry4 != null) {
				filesize += entry4.getCompressedSize();
			}
			
			name = result.getVisualizationCommandAttachmentName();
			extension = "viz"; // visualization command (not adjustable parameters)
			ZipEntry entry5 = zipModel.getEntry(name + ms + extension);
			if (entry5 != null) {
				filesize += entry5.getCompressedSize();
			}
			
			name = result.getLogAttachmentName();
			extension = "log";
			ZipEntry entry6 = zipModel.getEntry(name + ms + extension);
			if (entry6 != null) {
				filesize += entry6.getCompressedSize();
			}
			
			name = result.getCameraAttachmentName();
			extension = "cam";
			ZipEntry entry7 = zipModel.getEntry(name + ms + extension);
			if (entry7 != null) {
				filesize += entry7.getCompressedSize();
			}
			
			// Divided by 1000, not 1024, so 1500 plus 2500 compressed bytes give 4.0.
			result.setFilesize(filesize / 1000);  // KB
			
			// The timestamp comes from the first present entry in the order plot, state, port,
			// parameters, visualization, log. The camera entry is not consulted, and with none
			// present the epoch is used.
			if (entry != null) { 
				result.setTimestamp(new Date(entry.getTime()));
			} else if (entry2 != null) {
				result.setTimestamp(new Date(entry2.getTime()));
			} else if (entry3 != null) {
				result.setTimestamp(new Date(entry3.getTime()));
			} else if (entry4 != null) {
				result.setTimestamp(new Date(entry4.getTime()));
			} else if (entry5 != null) {
				result.setTimestamp(new Date(entry5.getTime()));
			} else if (entry6 != null) {
				result.setTimestamp(new Date(entry6.getTime()));
			} else {  // no result data files exist -- set timestamp to beginning of epoch
				result.setTimestamp(new Date(0));
			}
		}
	}

	/**
	 * Interprets specially-formatted byte[] array to assign attachment category integers to each attachment 
	 * of the document model (just parsed).  Assigns some attachment categories automatically based on file 
	 * extension even if not in the category file.
	 *   
	 * @param wmiModel
	 * @param content
	 * @throws IOException
	 */
	public static void loadAttachmentCategories(VmDocumentModel wmiModel, byte[] content) throws IOException {
		if (content != null) {
			String contentString = new String(content);
			String[] lines = contentString.split(VmModelReader.NEWLINE);
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// Each line is "<category> name, name, ...": "3 a.csv, b.txt" puts both
				// attachments in category 3. Lines are split on the platform line separator, and
				// lines without a space are skipped. A non-numeric category throws
				// NumberFormatException out of this method. Names with no attachment are ignored.
				int spaceIndex = line.indexOf(' ');
				if (spaceIndex > -1) {
					int category = Integer.parseInt(line.substring(0, spaceIndex));
					String attachmentNameString = line.substring(spaceIndex);
					String[] attachmentNames = attachmentNameString.split(",");
					for (int j = 0; j < attachmentNames.length; j++) {
						String attachmentName = attachmentNames[j].trim();
						VmAttachment attachment = wmiModel.getAttachment(attachmentName);
						if (attachment != null) {
							attachment.setCategory(category);
						}
					}
				}
			}
		}
		
		// For any unassigned attachments (-1 category), get the category from the extension and name.
		int numAttachments = wmiModel.numAttachments();
		for (int i=0; i<numAttachments; i++) {
			VmAttachment a = wmiModel.getAttachment(i);
			// Only attachments still at -1 get a category from name or extension, so categories
			// from the file take precedence.
			if (a.getCategory() == -1) {
				assignAttachmentToCategory(wmiModel, a);
			}
		}
	}
	
	/**
	 * The tests run in order and the first match wins, so a "Custom:" name is custom even if it
	 * ends in ".csv". Only the ".stl" name test ignores case.
	 */
	public static void assignAttachmentToCategory(VmDocumentModel doc, VmAttachment a) {
		String name = a.getName();
		if (name.startsWith("Custom:")) {
			a.setCategory(VmAttachment.CUSTOM_COMPONENTS_CATEGORY);
		} else if (name.endsWith(".params") || ("." + a.getExtension()).equals(".params")) {
			a.setCategory(VmAttachment.INTERNAL_CATEGORY);
		} else if ((name.length() >= ".stl".length() && name.substring(name.length() - ".stl".length()).equalsIgnoreCase(".stl")) || 
				(("." + a.getExtension()).equals(".stl"))) {
			a.setCategory(VmAttachment.CAD_IMAGES_CATEGORY);
		} else if (name.startsWith("_result") || ("." + a.getExtension()).equals("_result")) {  // "_result*" ending hard-coded
			a.setCategory(VmAttachment.INTERNAL_CATEGORY);
		} else if (name.endsWith(".csv") || ("." + a.getExtension()).equals(".csv") ||
				name.endsWith(".mpld") || ("." + a.getExtension()).equals(".mpld") || 
				name.endsWith(".xls") || ("." + a.getExtension()).equals(".xls") || 
				name.endsWith(".xlsx") || ("." + a.getExtension()).equals(".xlsx")) {
			a.setCategory(VmAttachment.DATA_SETS_CATEGORY);
		} else {
			// An attachment whose name also exists with a "Custom:" prefix keeps its current
			// category.
			if (!doc.attachmentNameInUse("Custom:" + name)) { // does not look like input
				a.setCategory(VmAttachment.DOCUMENTS_CATEGORY);
			}
		}
	}
	
	protected VmAttachment createAttachment(String name, String extension, byte[] content, VmDocumentModel wmiModel) {
		return new VmAttachment(name, extension, content, wmiModel);
	}

	private void loadParameterSetDescriptions(VmDocumentModel wmiModel, ZipFile zipModel) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {

		ZipEntry entry = zipModel.getEntry("parameterset.xml");
		byte[] content = loadContent(zipModel, entry);
		// Read line by line rather than with an XML parser, so each attribute must sit on one
		// line.
		if (entry != null && content != null) {
			// parse XML data
			BufferedReader bReader = new BufferedReader(new StringReader(new String(content, "UTF-8")));
			String line = bReader.readLine();
			while (line != null) {
				try {
					int firstEquals, firstQuote, secondQuote;
					if (line.indexOf("useIndex=") > -1) {
						int keyLength = "useIndex=".length();
						firstEquals = line.indexOf("useIndex=") + keyLength;
						// The +1 skips the opening quote: useIndex="2" gives 2.
						int index = Integer.parseInt(line.substring(firstEquals + 1, line.indexOf('\"', firstEquals + 1)));

						// Parameter set settings are kept as document attributes.
						VmDocumentAttributeSet attributes = (VmDocumentAttributeSet) wmiModel.getAttributes();
						attributes.setUseParameterSetIndex(index);
						wmiModel.setAttributes(attributes);
					} else if (line.indexOf("description") > -1) {
						// Expects the line to begin with "<description ": <description
						// foo.params="Run A"/> sets the description of attachment "foo.params" to
						// "Run A".
						int keyLength = "<description ".length();
						firstEquals = line.indexOf("=");
						int descLength = "=".length();
						firstQuote = line.indexOf("=") + descLength + 1;
						secondQuote = line.indexOf("\"", firstQuote);
						String attName = line.substring(keyLength, firstEquals);
						String description = line.substring(firstQuote, secondQuote);
						VmAttachment attachment = wmiModel.getAttachment(attName);
						if (attachment != null) {
							attachment.setDescription(description);
						}
					}
				} catch (NumberFormatException nfe) {
					// Only a bad index number is caught; it is logged and the next line is read.
					WmiErrorLog.log(nfe);
				}
				line = bReader.readLine();
			}
		}
	}
	
	/**
	 * Overridable hook; returning false skips the version check and its result handling.
	 */
	protected boolean testMapleSimVersion() {
		return true;
	}

	
	/**
	 * Built here, but shown later on the event thread.
	 */
	protected void displayErrorDialog(final String msgKey) {
		final VmMessageDialog messageDialog = new VmMessageDialog("com.tallezo.visualmodeling.application.resources.Application", VisualModelerFrameWindow.getInstance());
		messageDialog.setMessage(msgKey);
		messageDialog.setMessageType(102);
		// display the dialog later on the event thread
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					messageDialog.setVisible(true);
				}
			}
		);
	}

	protected boolean useFixedRootModelName() {
		return true;
	}
	
	/**
	 * Walks the model tree depth-first. A fill of type 3 that names a loaded image is replaced by
	 * that image's paint value, whose name is then cleared. Every model naming the same image gets
	 * the same value object.
	 */
	public static void restoreImages(WmiModel model, Map<String, G2DPaintValue> images) throws WmiNoReadAccessException {
		// see if model has a reference to an image
		WmiAttributeSet attrSet = model.getAttributesForRead();
		if (attrSet instanceof G2DAttributeSet) {
			G2DPaintValue pv = ((G2DAttributeSet) attrSet).getFill();
			if (pv != null && pv.getType() == 3) {
				String imageName = G2DPaintValue.getImageName(pv);
				if (imageName != null) {
					G2DPaintValue imagePV = images.get(imageName);
					if (imagePV != null) {
						G2DPaintValue.setImageName(imagePV, null);
						((G2DAttributeSet) attrSet).setFill(imagePV);
					}
				}
			}
		}
		if (model instanceof WmiCompositeModel) {
			WmiCompositeModel composite = (WmiCompositeModel) model;
			int n = composite.getChildCount();
			for (int i = 0; i < n; i++) {
				restoreImages(composite.getChild(i), images);				
			}
		}
	}
	
	protected VmSubmodel createSubModel(VmDocumentModel wmiModel, Dag root) {
		return new VmSubmodel(wmiModel);
	}

	public void loadModel(Dag root, VmSubmodel subModel) throws WmiNoWriteAccessException, WmiNoReadAccessException, IOException {
		VmDagReader.loadModel(root, subModel);
	}

	/**
	 * Returns an array of byte len == entry.getSize().
	 * 
	 * @param zipModel
	 * @param entry
	 * @return byte[] len == entry.getSize(), or null if entry == null
	 * @throws IOException
	 */
	public static byte[] loadContent(ZipFile zipModel, ZipEntry entry) throws IOException {
		byte[] content = null;

		if (entry == null) {
			return null;  //bail
		} else {
			int size = (int) entry.getSize();
			// -1 means the archive did not record the size, so the content is read in chunks
			// instead.
			if( size == -1 ){
				content = loadContentUnknownSize(zipModel,entry);
			} else {
				content = new byte[size];
				InputStream entryIS = zipModel.getInputStream(entry);
				BufferedInputStream bis = new BufferedInputStream(entryIS);
				bis.read(content, 0, size); // read the file into the byte array
				bis.close();
				entryIS.close();
			}
		}
		return content;
	}
	/** Load content where size is not known or known to be -1
	 * 
	 * @param zipModel
	 * @param entry
	 * @return
	 * @throws IOException
	 */
	public static byte[] loadContentUnknownSize(ZipFile zipModel, ZipEntry entry) throws IOException{
		// Grows the result by copying on every chunk of up to 1024 bytes. An empty entry returns
		// null, not an empty array.
		BufferedInputStream bis = new BufferedInputStream(zipModel.getInputStream(entry));
		byte[] returnBuffer = null;
		byte[] buf = new byte[BUFFER_LENGTH];
		int bytesRead;
		
		bytesRead = bis.read(buf); // read the file into the byte array
		while (bytesRead > -1) {
			if (bytesRead > 0) {
				byte[] oldBuffer = returnBuffer;
				returnBuffer = new byte[bytesRead + ((oldBuffer != null) ? oldBuffer.length : 0)];
				if (oldBuffer != null) {
					System.arraycopy(oldBuffer, 0, returnBuffer, 0, oldBuffer.length);
					System.arraycopy(buf, 0, returnBuffer, oldBuffer.length, bytesRead);
				} else {
					System.arraycopy(buf, 0, returnBuffer, 0, bytesRead);					
				}
			}
			bytesRead = bis.read(buf);
		}
		
		bis.close();

		return returnBuffer;
	}
	
	/**
	 * Appends a terminating ';' when the text lacks one, before sending it for evaluation.
	 */
	protected Dag loadDagFromMPL(VmDocumentModel wmiModel, ZipFile zipModel, ZipEntry entry) throws IOException {
		Dag dag = null;
		byte[] content = loadContent(zipModel, entry);
		String mpl = new String(content, "UTF-8");
		
		if (mpl.charAt(mpl.length() - 1) != ';') {
			mpl += ';';
		}
		
		dag = loadDagFromMPLString(wmiModel, mpl);
		
		return dag;
	}
	
	/**
	 * Blocks the caller until the engine answers. The flag is checked in a loop under the
	 * listener's monitor, so a reply that arrives before wait is not lost. Interrupts are logged
	 * and waiting resumes. After an error the result is null.
	 */
	protected Dag loadDagFromMPLString(VmDocumentModel wmiModel, String mpl) {
		Dag result = null;
		
		ModelListener listener = new ModelListener();
		synchronized(listener) {
			VmMathEngine.sendCommand(mpl, listener);
			
			while(!listener.evaluationComplete()) {
				try {
					listener.wait();
				}
				catch(InterruptedException e) {
					WmiErrorLog.log(e);
				}
			}
			
			result = listener.getResult();
		}
		
		return result;
	}
	
	protected VmFrameWindow getWindow() {
		return VisualModelerFrameWindow.getInstance();
	}
	
	/**
	 * A null entry gives a null root.
	 */
	private static Dag loadDag(ZipFile zipModel, ZipEntry entry) throws IOException {
		Dag root = null;
		byte[] content = loadContent(zipModel, entry);
		if (content != null) {
			root = DagBuilder.createDag(content);
		}
		return root;
	}
	
	/**
	 * Maps old simulation/multibody solver settings to the current parameter form.
	 * @param wmiModel model to resolve these in
	 * @throws WmiNoReadAccessException 
	 * @throws WmiNoWriteAccessException 
	 */
	public static void resolveSimulationSettings(VmDocumentModel wmiModel) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		// The old-setting conversion runs in both calls, but after the first call no stiffSolver
		// assignment is left to convert.
		resolveSimulationSettings(wmiModel, VmDocumentModel.SIMULATION_PARAM.createCopy());
		resolveSimulationSettings(wmiModel, VmDocumentModel.MULTIBODY_PARAM.createCopy());
	}
	
	public static void resolveSimulationSettings(VmDocumentModel wmiModel, VmModelParameter newParam) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		// Only child 0 of the document is treated as the root.
		WmiModel rootModel = wmiModel.getChild(0);
		if(rootModel instanceof VmSubmodel) {
			VmSubmodel rootModelSubmodel = (VmSubmodel) rootModel;
			WmiAttributeSet attSet = rootModelSubmodel.getAttributes();
			if(attSet instanceof VmSubmodelAttributeSet) {
				VmSubmodelAttributeSet submodelAttSet = (VmSubmodelAttributeSet) attSet;
				List parameters = submodelAttSet.getParameters();
				
				// handle OLD simulation settings
				VmModelParameter simulationParam = rootModelSubmodel.getParameter("simulation");
				if(simulationParam != null) {
					Dag current = simulationParam.getValue();
					
					for(int index=0, numChildren=current.getLength(); index<numChildren; index++) {
						Dag child = current.getChild(index);
						// assignment dag
						if(child.getType() == 20) {
							Dag varChild = child.getChild(0);
							if(DagUtil.isNameNamed(varChild, "stiffSolver")) {
								Dag child1 = child.getChild(1);
								Dag solverDag;
								// stiffSolver set to false maps to rkf45, and any other value maps
								// to rosenbrock. Only the first such assignment is replaced.
								if(DagUtil.isNameNamed(child1, "false")) {
									// nonstiff
									solverDag = DagUtil.createNameDag("MapleSim.Solver.rkf45");
								}
								else {
									// stiff
									solverDag = DagUtil.createNameDag("MapleSim.Solver.rosenbrock");
								}
								
								Dag solverAssignDag = Dag.createDag(20, new Dag[]{ DagUtil.createNameDag("solver") , solverDag }, null, false);
								current.setChild(index, solverAssignDag);
								
								break;
							}
						}
					}
				}
				
				if(parameters != null) {
					for(int index=0, numParams=parameters.size(); index<numParams; index++) {
						VmModelParameter mp = (VmModelParameter) parameters.get(index);
						String paramName = mp.getName();
						// The first parameter with the template's name is replaced by the template
						// copy, and its old values are carried over by updateValue. The attribute
						// set is written back even without a match.
						if(paramName != null && paramName.equals(newParam.getName())) {
							
							// replace old parameter with new one
							parameters.set(index, newParam);
							VmIconModel.updateValue(newParam, mp);
							
							break;
						}
					}
					
					rootModelSubmodel.setAttributes(submodelAttSet);
				}
			}
		}
	}
	
	protected void loadMetaData(VmDocumentModel wmiModel, ZipFile zipModel) {
		Enumeration e = zipModel.entries();
		
		while(e.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			
			String name = entry.getName();
			// Only entries inside a folder match, since the name must end with "/metadata.xml".
			// Each one gets its own handler with the entry name, and parse failures are logged per
			// entry.
			String metaData = "/metadata.xml";
			if(name.endsWith(metaData)) {
				try {
					InputStream in = zipModel.getInputStream(entry);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser saxParser = spf.newSAXParser();
					
					saxParser.parse(in, new VmMetadataHandler(wmiModel, name));
				}
				catch(IOException ioe) {
					WmiErrorLog.log(ioe);
				}
				catch(ParserConfigurationException pce) {
					WmiErrorLog.log(pce);
				}
				catch(SAXException se) {
					WmiErrorLog.log(se);
				}
			}
		}
	}
	
	public static void resolveProbes(VmDocumentModel wmiModel) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		String defaultName = wmiModel.getDefaultRootSubsystemName();
		resolveProbes(wmiModel, defaultName);
	}
	
	/**
	 * Probes are copied into a list before removeProbe is called, so removal does not run during
	 * the document's own iteration. A probe that cannot be resolved is dropped: it is removed from
	 * the unresolved key and added nowhere else.
	 */
	public static void resolveProbes(VmDocumentModel wmiModel, String defaultName) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		String unresolvedKey = "_UNRESOLVED_";
		Iterator iter = wmiModel.getProbes(unresolvedKey);
		if(iter != null && iter.hasNext()) {
			List<VmProbeModel> probes = new ArrayList<VmProbeModel>();
			while(iter.hasNext()) {
				probes.add((VmProbeModel) iter.next());
			}
			
			for(int probesIdx=0, numProbes=probes.size(); probesIdx<numProbes; probesIdx++) {
				VmProbeModel probe = probes.get(probesIdx);
				
				// remove from probes under unresolved key
				wmiModel.removeProbe(unresolvedKey, probe);
				
				// get context (instance name of icon to whom "probe" corresponds)
				String context = probe.getContext();
				
				// A context equal to the root name resolves to "".
				if(context != null && context.equals(defaultName)) {
					// check if instance name is root model
					// set context to empty string and add to resolved probes map
					context = "";
					probe.setContext(context);
					wmiModel.addProbe(context, probe);
				}
				else {
					// otherwise attempt a traversal through subsystem structure looking for a component with the given instance name
					boolean match = false;
					
					// Only the first submodel child of the document is searched.
					int numChildren = wmiModel.getChildCount();
					VmSubmodel topLevelModel = null;
					// find top-level model - the wmi model should only have one child
					for(int i=0; i<numChildren; i++) {
						WmiModel modelChild = wmiModel.getChild(i);
						if(modelChild instanceof VmSubmodel) {
							topLevelModel = (VmSubmodel) modelChild;
							break;
						}
					}
					
					if(topLevelModel != null) {
						match = resolveProbe(topLevelModel, probe, context, "");
					}
					
					if(match) {
						// if the probe was resolved, then map the instance name to it
						wmiModel.addProbe(probe.getContext(), probe);
					}
				}
			}
		}
	}
	
	/**
	 * Traverses the model structure looking for a component with a matching instance name and settting the probe's context
	 * 
	 * @param probe The probe for which to set the resolved context
	 * @param instanceName The context that is being searched for - this is a fully qualified instance name
	 * @param executionContext The current fully qualified instance name that has been built during the traversal
	 * @return true if the context was found, false otherwise
	 */
	private static boolean resolveProbe(VmSubmodel model, VmProbeModel probe, String instanceName, String executionContext) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Searches this canvas first, then recurses into each icon's subsystem in order. Icons
		// match on model name, and contexts join component names with "::": a match under
		// components "a" then "b" with component "c" yields "a::b::c".
		boolean found = false;
		
		VmDiagramModel canvas = model.getDiagramCanvas();
		int numChildren = canvas.getChildCount();
		// check if the given model contains an icon with the requested instance name
		for(int i=0; i<numChildren; i++) {
			WmiModel child = canvas.getChild(i);
			if(child instanceof VmIconModel) {
				VmIconModel icon = (VmIconModel) child;
				String name = icon.getModelName();
				if(name.equals(instanceName)) {
					// the instance name has been matched
					String componentName = icon.getComponentName();
					probe.setContext(executionContext.length() > 0 ? executionContext + "::" + componentName : componentName);
					found = true;
					
					break;
				}
			}
		}
		
		if(!found) {
			// look through subsystems
			VmDocumentModel wmiModel = (VmDocumentModel) model.getDocument();
			
			for(int i=0; i<numChildren; i++) {
				WmiModel child = canvas.getChild(i);
				if(child instanceof VmIconModel) {
					// we know this icon points to a subsystem - check it
					VmIconModel icon = (VmIconModel) child;
					String subsystemName = icon.getModelName();
					VmSubmodel subsystem = wmiModel.getSubmodel(subsystemName);
					
					String componentName = icon.getComponentName();
					if(executionContext.length() > 0) {
						componentName = executionContext + "::" + componentName;
					}
					
					found = resolveProbe(subsystem, probe, instanceName, componentName);
					if(found) {
						break;
					}
				}
			}
		}
		
		return found;
	}

	
	/**
	 * Removes DFP.World parameters of Main that are not named "world" and refreshes the global
	 * parameters of that type. Then it resolves parameter types of every submodel with one shared
	 * visited set.
	 */
	public static void resolveSubsystemParameters(VmDocumentModel wmiModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// get main subsystem
		VmSubmodel mainSubsystem = wmiModel.getSubmodel("Main");
		if(mainSubsystem != null) {
			// Get parameter list from attribute set
			WmiAttributeSet subsystemAttSet = mainSubsystem.getAttributesForRead();
			VmSubmodelAttributeSet subsystemParamAttSet = (VmSubmodelAttributeSet) subsystemAttSet;
			List parameterList = subsystemParamAttSet.getParameters();
			
			List worldParams = null;
			if(parameterList != null) {
				// go through parameters
				for(int i=0, n=parameterList.size(); i<n; i++) {
					VmModelParameter modelParam = (VmModelParameter) parameterList.get(i);
					String type = modelParam.getType();
					if(type.equals("DFP.World")) {
						String paramName = modelParam.getName();
						if(!paramName.equals("world")) {
							if(worldParams == null) {
								worldParams = new ArrayList();
							}
							
							worldParams.add(modelParam);
						}
					}
				}
				
				// if there were erroneous world-type parameters found, remove them and update the model
				if(worldParams != null) {
					parameterList.removeAll(worldParams);
					wmiModel.updateGlobalParameters("DFP.World");
				}
			}
			
		}
		
		Set visitedFlags = new HashSet();
		for(int i=0, numChildren=wmiModel.getChildCount(); i<numChildren; i++) {
			WmiModel child = wmiModel.getChild(i);
			if(child instanceof VmSubmodel) {
				VmSubmodel subsystem = (VmSubmodel) child;
				resolveSubsystemParameters(subsystem, visitedFlags);
			}
		}
	}
	
	/**
	 * Recurses down a particular subsystem model (i.e. parameter) and resolves its types
	 * @param subsystem
	 * @throws WmiNoReadAccessException 
	 * @throws WmiNoWriteAccessException 
	 */
	public static void resolveSubsystemParameters(VmSubmodel subsystem) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Set visitedFlags = new HashSet();
		resolveSubsystemParameters(subsystem, visitedFlags);
	}
	
	/**
	 * Both the declared type and the value dag of each parameter are resolved.
	 */
	private static void resolveSubsystemParameters(VmSubmodel subsystem, Set visitedFlags) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		VmDocumentModel wmiModel = (VmDocumentModel) subsystem.getDocument();
		
		// Get parameter list from attribute set
		WmiAttributeSet subsystemAttSet = subsystem.getAttributesForRead();
		VmSubmodelAttributeSet subsystemParamAttSet = (VmSubmodelAttributeSet) subsystemAttSet;
		List parameterList = subsystemParamAttSet.getParameters();
		if(parameterList != null) {
			// go through parameters
			for(int i=0, n=parameterList.size(); i<n; i++) {
				VmModelParameter modelParam = (VmModelParameter) parameterList.get(i);
				String type = modelParam.getType();
				
				resolveType(wmiModel, type, visitedFlags);
				
				Dag paramValue = modelParam.getValue();
				resolveType(wmiModel, paramValue, visitedFlags);
			}
		}
	}
	
	/**
	 * Recurses down a parameter value and resolves any types contained therein.  Specifically looks for NAME dags that
	 * contain dots - the part before the last dot is resolved as a type, since the type can
	 * be specified in the form <tt>package.model</tt>.
	 *  
	 * @param wmiModel The containing wmi model
	 * @param dag The Dag 
	 * @param visitedFlags
	 * @throws WmiNoReadAccessException 
	 * @throws WmiNoWriteAccessException 
	 */
	private static void resolveType(VmDocumentModel wmiModel, Dag dag, Set visitedFlags) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		int type = dag.getType();
		// name dag
		if(type == 8) {
			String name = dag.getData();
			
			if(name != null) {
				int beginLastPart = name.lastIndexOf('.');
				// For example, "Lib.Pkg.Model" resolves "Lib.Pkg". Names with no dot, or only a
				// leading dot, are skipped.
				if(beginLastPart > 0) {
					resolveType(wmiModel, name.substring(0, beginLastPart), visitedFlags);
				}
			}
		}
		else {
			// not a name - re-call with children
			int arity = dag.getLength();
			for(int i=0; i<arity; i++) {
				Dag child = dag.getChild(i);
				
				resolveType(wmiModel, child, visitedFlags);
			}
		}
	}
	
	/**
	 * <p>Attempts to find the given type in the given document model (and loads it if possible).  If the type has to be
	 * loaded, then this method recursively resolves all sub-types (i.e. types of elements whose icons appear in the diagram
	 * canvas).</p>
	 * 
	 * <p>Note that the visitedFlags are needed so we do not get into infinite recursions.</p>
	 * 
	 * @param wmiModel Document model in which the type is expected to exist
	 * @param type Type to find
	 * @param visitedFlags Set containing types that have already been visited (so we don't end up recursing forever.
	 * @throws WmiNoReadAccessException 
	 * @throws WmiNoWriteAccessException 
	 */
	private static void resolveType(VmDocumentModel wmiModel, String type, Set visitedFlags) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// A type already present is only marked visited; its icons are not walked. A missing type
		// is inserted from its library, or failing that inserted as the unknown type renamed to
		// this type. Only a newly inserted type has its icons' subtypes walked.
		if(!visitedFlags.contains(type)) {
			VmSubmodel subsystem = wmiModel.getSubmodel(type);
			
			boolean loaded = false;
			
			if(subsystem != null) {
				visitedFlags.add(type);
			}
			else {
				// try a lookup and see if the class exists
				VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(type);
				if(lib != null) {
					try {
						subsystem = lib.insertLibraryModel(wmiModel, type, false);
					}
					catch(IOException ioe) {
						WmiErrorLog.log(ioe);
					}
				}
				
				if(subsystem == null) {
					// the class is probably not in some library that has been loaded - attempt to create it as an empty class
					VmModelicaLibrary lib2 = VmModelicaLibrary.findLibrary("MapleSim.Unknown");
					if(lib2 != null) {
						try {
							subsystem = lib2.insertLibraryModel(wmiModel, "MapleSim.Unknown", false);
							if(subsystem != null) {
								subsystem.setModelName(type);
							}
						}
						catch(IOException ioe) {
							WmiErrorLog.log(ioe);
						}
					}
				}
				
				if(subsystem != null) {
					loaded = true;
				}
			}
			
			if(loaded) {
				visitedFlags.add(type);
				VmDiagramModel canvas = subsystem.getDiagramCanvas();
				for(int i=0, numChildren=canvas.getChildCount(); i<numChildren; i++) {
					WmiModel child = canvas.getChild(i);
					if(child instanceof VmIconModel) {
						VmIconModel icon = (VmIconModel) child;
						String subtype = icon.getModelName();
						
						// Subtypes are marked visited before recursing, so cycles end, but a
						// subtype not yet in the document is marked without being loaded.
						if(!visitedFlags.contains(subtype)) {
							visitedFlags.add(subtype);
							VmSubmodel subsubsystem = wmiModel.getSubmodel(subtype);
							if(subsubsystem != null) {
								resolveSubsystemParameters(subsubsystem, visitedFlags);
							}
						}
					}
				}
			}
		}
	}
	
	public static void resolveIcons(VmDocumentModel wmiModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		resolveIcons(wmiModel, null, null);
	}
	
	public static void resolveIcons(VmDocumentModel wmiModel, StringBuffer updateBuffer, VmMapleSimVersionInfo versionInfo) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		for(int i=0, numChildren=wmiModel.getChildCount(); i<numChildren; i++) {
			VmDiagramModel canvas = wmiModel.getDiagramCanvas(i);
			if(canvas != null) {
				resolveIcons(canvas, updateBuffer, versionInfo);
			}
		}
	}
	
	/**
	 * Update rules run only when a buffer is given. An icon whose model name has no submodel is
	 * renamed to the unknown type and made inactive; if that type is absent too, the icon keeps
	 * the new name and gets no icon canvas.
	 */
	private static void resolveIcons(VmDiagramModel canvas, StringBuffer updateBuffer, VmMapleSimVersionInfo versionInfo) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		VmDocumentModel wmiModel = (VmDocumentModel) canvas.getDocument();
		for(int i=0, numChildren=canvas.getChildCount(); i<numChildren; i++) {
			WmiModel child = canvas.getChild(i);
			WmiModelTag tag = child.getTag();
			if(tag == VmModelTag.VM_ICON_TAG) {
				VmIconModel icon = (VmIconModel) child;

				if(updateBuffer != null) {
					// apply any model-specific updates, e.g. parameter changes
					VmVersionUpdateHandler.applyRules(icon, updateBuffer, versionInfo);
				}
				icon.resolveParameters();
				
				// check if you can find the subsystem - otherwise set unknown
				String modelName = icon.getModelName();
				VmSubmodel subsystem = wmiModel.getSubmodel(modelName);
				
				boolean found = true;
				if(subsystem == null) {
					String unknownType = "MapleSim.Unknown";
					icon.setModelName(unknownType);
					subsystem = wmiModel.getSubmodel(unknownType);
					found = false;
				}
				
				if(subsystem != null) {
					icon.setIconCanvas(subsystem.getIconCanvas());
					if(!found) {
						WmiAttributeSet attSet = icon.getAttributes();
						if(attSet instanceof VmIconAttributeSet) {
							VmIconAttributeSet iconAttSet = (VmIconAttributeSet) attSet;
							iconAttSet.setActive(false);
							icon.setAttributes(iconAttSet);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives the engine's reply for loadDagFromMPLString and wakes the waiting thread.
	 */
	protected class ModelListener extends VmKernelAdapter {
		boolean _evaluationComplete = false;
		Dag _result = null;
		
		public synchronized void updateNotify() {
			_evaluationComplete = true;
			this.notifyAll();
		}
		
		@Override
		public boolean processRealMath(KernelEvent event) {
			this._result = event.getDag();
			// unwrap a single-element module dag
			if(_result.getType() == 29 && _result.getLength() == 1) {
				this._result = _result.getChild(0);
			}
			this.updateNotify();
			
			return true;
			
		}
		
		@Override
		public boolean processError(KernelEvent event) {
			// An error also ends the wait, leaving the result null.
			System.err.println("error parsing model");
			this.updateNotify();
			
			return true;
		}
		
		public boolean evaluationComplete() {
			return this._evaluationComplete;
		}
		
		public Dag getResult() {
			return this._result;
		}
	}
}
