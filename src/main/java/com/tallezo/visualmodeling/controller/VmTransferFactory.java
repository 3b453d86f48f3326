/*
 * Builds clipboard contents from a selection in the active document view and pastes such contents
 * back into it. A drawing selection is turned into one Dag string. That string holds the selected
 * components, the submodels they reference (followed recursively, with non-library ones
 * serialized), data attachments written to temp files, per-submodel Modelica code and version
 * info. pasteNative parses the string, loads it into a scratch canvas, renames components,
 * connections, probes and submodels there to avoid clashes, and only then appends the result to
 * the active diagram or icon canvas with a cascading offset. Text selections are exported as
 * MathML, HTML and plain text; text pastes become either a centred text box or content spliced at
 * the caret. Both paste paths work under the document write lock, commit through document.update
 * with the paste undo name, and leave the pasted models to a pending position handler that selects
 * them.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.edit.WmiTransfer;
import com.tallezo.mathdoc.controller.insert.InsertMathStructureCommand;
import com.tallezo.mathdoc.controller.insert.MathInsertUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiBoundsMarker;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.connection.VmDagAdjustor;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.io.modelica.VmVersionUpdateHandler;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.io.reader.VmHTMLReader;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.io.writer.VmHTMLwriter;
import com.tallezo.visualmodeling.io.writer.VmPlainTextWriter;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmScalableModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The purpose of this class is to provide a <code>Transferable</code>
 * for a Visual Modeling document.
 * 
 */
public class VmTransferFactory {

	/**
	 * Native clipboard flavor; its payload is the Dag text built by createDrawingTransferable,
	 * which pasteNative parses back with DagBuilder.createDag.
	 */
	public static final DataFlavor NATIVE_FLAVOR = new DataFlavor("application/x-java-maple-sim;class=java.lang.String", "MapleSim");
	/**
	 * Text flavors produced by VmTextTransfer: HTML_FLAVOR for html-wrapped content, MATHML_FLAVOR
	 * for content that is exactly one math element, and PLAIN_TEXT offered alongside either of
	 * them or alone.
	 */
	public static final DataFlavor HTML_FLAVOR = new DataFlavor("application/x-java-maple-sim-html; class=java.lang.String", "MapleHTML");
	public static final DataFlavor MATHML_FLAVOR = new DataFlavor("application/mathml-presentation+xml; class=java.lang.String", "MathML Presentation");
	public static final DataFlavor PLAIN_TEXT = new DataFlavor("text/plain; class=java.lang.String", "HTML");

	/**
	 * Undo label used for every document.update and undo edit made by a paste in this class; it is
	 * read once from the edit resource bundle when the class loads.
	 */
	private static final String UNDO_NAME = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.edit.resources.Edit").getStringForKey("Edit.Paste.undo");

	/* controls how much the paste location is offset from the 
	 * selection bounding box, when we know this information
	 */
	protected static final int PASTE_OFFSET = 10;
	/**
	 * Upper bound of the cascade: getOffsetTransform wraps _pasteOffset modulo this value, so
	 * successive pastes are shifted by 10, 20, 30 and then 10 again.
	 */
	protected static final int MAX_PASTE_OFFSET = 40;

	/**
	 * Offset for the next paste. It is static, so it is shared by every factory instance and every
	 * document. Copying a drawing selection resets it to PASTE_OFFSET, and each loaded native
	 * paste advances it through getOffsetTransform.
	 */
	private static int _pasteOffset = PASTE_OFFSET;

	/**
	 * Compile-time switch for printDebug; while it is false, the debug strings are still built by
	 * the callers but never printed.
	 */
	private static final boolean ENABLE_DEBUG_REPORTS = false;

	/**
	 * Per document, the submodel keys for which the user chose Duplicate in
	 * SubsystemConversionDialog; later pastes of those keys into the same document duplicate
	 * without asking. Being a WeakHashMap, an entry does not by itself keep an otherwise
	 * unreferenced document alive.
	 */
	private static WeakHashMap<VmDocumentModel, Set<String>> doNotConvertSet = new WeakHashMap<VmDocumentModel, Set<String>>();

	public VmTransferFactory()
	{
		super();
	}

	/**
	 * Serializes one model into a Dag, both for selected drawing models and for referenced
	 * submodels; a null result makes the caller leave that model out of the clipboard content.
	 */
	protected Dag createDagFromModel(WmiModel model) throws WmiNoReadAccessException
	{
		return VmDagWriter.createDag(model);
	}

	/**
	 * Counterpart of createDagFromModel: reads a Dag into the given parent. It is used for the
	 * scratch canvas and for each pasted submodel, so subclasses that change the writer should
	 * change this reader to match.
	 */
	protected void loadModelFromDag(Dag dag, WmiModel parent) 
			throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException
	{
		VmDagReader.loadModel(dag, parent);
	}

	/**
	 * Factory hook for pasted submodels; the base ignores the Dag and returns an empty submodel,
	 * which loadModel then fills with loadModelFromDag.
	 */
	protected VmSubmodel createNewSubModel(VmDocumentModel document, Dag submodelDag)
	{
		return new VmSubmodel(document);
	}

	/**
	 * Scratch canvas used when pasting onto a VmDiagramModel; keeping the same kind lets
	 * updateIcons, which only handles diagram canvases, apply version rules to the pasted icons.
	 */
	protected VmCanvasModel createNewDiagramModel(VmDocumentModel document)
	{
		return new VmDiagramModel(document);
	}

	/**
	 * Scratch canvas used when the paste target is any canvas other than a VmDiagramModel, such as
	 * the icon layer.
	 */
	protected VmCanvasModel createNewIconCanvasModel(VmDocumentModel document)
	{
		return new VmCanvasModel(document);
	}

	/**
	 * Runs after a successful native paste while the write lock is still held. It resolves icons
	 * across the document, then scans the top-level children for a submodel whose name starts with
	 * DFP. and refreshes the global parameters for that name and the inspector.
	 */
	protected void performPostProcessing(VmDocumentModel document)
		throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		VmModelReader.resolveIcons(document);

		// We should request that the Inspector is updated on paste only when there are DFPs involved.
		int count = document.getChildCount();
		for ( int i = 0; i < count; i++ )
		{
			WmiModel childModel = document.getChild( i );

			if ( childModel instanceof VmSubmodel )
			{
				VmSubmodel submodel = (VmSubmodel) childModel;
				String modelName = submodel.getModelName();

				if ( modelName.startsWith( "DFP." ) )
				{
					document.updateGlobalParameters( modelName );

					
					// With no dock panel, only the global parameter update is made.
					VmDockPanel panel = VisualModelerFrameWindow.getDockPanel(); 
					if ( panel != null )
					{
						panel.invalidateInspector();
					}
				
					// Stops at the first matching submodel in child order, so at most one name is
					// refreshed per paste.
					break;
				}
			}
		}
	}

	/**
	 * Returns name unchanged when target is null, i.e. when no existing submodel clashes.
	 * Otherwise it asks the document for a component name built from the name without trailing
	 * digits plus a space: a clash on Gear3 calls createComponentName with Gear followed by a
	 * space.
	 */
	public static String generateReplacementName(VmDocumentModel document, VmSubmodel target, String name) 
		throws WmiNoReadAccessException
	{
		printDebug("resolve submodel " + name);
		
		String resolved = name;
		
		if (target != null)
		{
			printDebug(name + " is already in use");
			String modelBaseName = VmTransferFactory.getBaseName(name);
			resolved = document.createComponentName(modelBaseName.trim() + " ");
		}
		printDebug("load " + resolved);
		
		return resolved;
	}

	/**
	 * Chooses the export by selection type. A drawing selection yields the native Dag flavor, any
	 * other non-null selection yields text flavors when supportsTextAnnotationTransfer allows it,
	 * and a null selection yields null.
	 */
	public Transferable createTransferable(WmiMathDocumentView documentView)
	{
		WmiTransfer transfer = null;
		WmiSelection selection = documentView.getSelection();

		if (selection instanceof WmiDrawingSelection)
		{
			transfer = createDrawingTransferable(documentView);
		}
		else if (supportsTextAnnotationTransfer() && selection != null)
		{
			transfer = VmTextTransfer.createTransferable(documentView);
		}

		return transfer;
	}

	/**
	 * Subclasses return false to switch off both the text export in createTransferable and the
	 * text fallback in pasteNative.
	 */
	protected boolean supportsTextAnnotationTransfer()
	{
		return true;
	}
	
	/**
	 * Serializes the selected drawing models under a read lock. It returns null when the view is
	 * not a VmDocumentView, when the lock is not obtained, when a read fails, or when no selected
	 * model produced a Dag.
	 */
	private WmiTransfer createDrawingTransferable(WmiMathDocumentView documentView)
	{
		// Copying starts a new cascade, so the first paste of this content is offset by
		// PASTE_OFFSET.
		_pasteOffset = VmTransferFactory.PASTE_OFFSET;

		VmTransferable transferable = null;
		WmiSelection selection = documentView.getSelection();
		WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;

		if (documentView instanceof VmDocumentView)
		{
			VmDocumentView vmView = (VmDocumentView)documentView;
			VmDocumentModel document = (VmDocumentModel)vmView.getModel();

			if (WmiModelLock.readLock(document, true))
			{
				try
				{
					List<Dag> dags = new ArrayList<Dag>();
					// Keyed by model name, this collects each selected icon's submodel and every
					// document submodel nested inside it, so the paste side can rebuild subsystems
					// the target does not have.
					Map<String, VmSubmodel> submodelReferences = new HashMap<String, VmSubmodel>();
					List<Dag> attachmentDags = new ArrayList<Dag>();
					Iterator<?> selectionItr = drawingSelection.getViewIterator();

					while (selectionItr.hasNext())
					{
						WmiView selectedView = (WmiView)selectionItr.next();
						if (!(selectedView instanceof G2DView))
						{
							// Only graphical views carry models that are serialized; other views
							// in the selection are ignored.
							continue;
						}
						G2DView g2DSelectedView = (G2DView)selectedView;
						WmiModel selectedModel = g2DSelectedView.getModel();

						if (selectedModel instanceof VmIconModel)
						{
							VmIconModel iconModel = (VmIconModel)selectedModel;
							String name = iconModel.getModelName();
							if (!submodelReferences.containsKey(name))
							{
								addSubmodelReferences(document, submodelReferences, name);
							}
						}

						Dag dag = createDagFromModel(selectedModel);
						if (dag != null)
						{
							dags.add(dag);
						}
					}

					// A second pass over the selection gathers data attachments named by icon
					// parameters, including icons inside nested submodels. These are placed in
					// attachmentDags ahead of the Custom: attachments added further down.
					createDagsForDataAttachments(document, drawingSelection.getViewIterator(), attachmentDags);

					if (dags.size() > 0)
					{
						String dagString = null;
						Dag[] dagArray = new Dag[dags.size()];
						dags.toArray(dagArray);

						// Packs the component Dags into the content entry, a type-20 pair whose
						// first child is the name content; loadModel looks entries of this shape
						// up by that name.
						Dag componentsDag = Dag.createDag(30, dagArray, null, false);
						Dag contentDag = Dag.createDag(20, new Dag[] {DagUtil.createNameDag("content"), componentsDag}, null, false);
						List<Dag> submodelDags = new ArrayList<Dag>();
						List<Dag> modelicaDags = new ArrayList<Dag>();

						// For each referenced submodel, a Custom: attachment named after the model
						// is exported even for library submodels, while the submodel Dag and its
						// Modelica code are exported only for non-library ones.
						Iterator<String> keys = submodelReferences.keySet().iterator();
						while (keys.hasNext())
						{
							String key = keys.next();
							VmSubmodel submodelReference = submodelReferences.get(key);
							VmAttachment attachment = document.getAttachment("Custom:" + submodelReference.getModelName());
							if (attachment != null)
							{
								try
								{
									Dag attachmentDag = createAttachmentDag(attachment);
									if (attachmentDag != null)
									{
										attachmentDags.add(attachmentDag);
									}
								}
								catch (IOException ex)
								{
									WmiErrorLog.log(ex);
								}
							}
							WmiAttributeSet attr = submodelReference.getAttributesForRead();
							if (!((VmSubmodel.VmSubmodelAttributeSet)attr).isLibrary())
							{
								Dag submodelDag = createDagFromModel(submodelReference);

								if (submodelDag != null)
								{
									// Each submodel is stored as a pair of its reference key and
									// its Dag; loadModel reads these back into a key-to-submodel
									// map.
									submodelDags.add(
											Dag.createDag(
													20,
													new Dag[] {DagUtil.createNameDag(key), submodelDag},
													null,
													false));
								}
								String modelicaCode = ((VmSubmodel.VmSubmodelAttributeSet)attr).getModelica();
								if (modelicaCode != null)
								{
									Dag modelicaCodeStringDag = DagUtil.createStringDag(modelicaCode);
									// Stored as a two-element list of model name and code, the
									// shape populateMap expects when it reads the modelica entry.
									Dag modelicaPairDag = DagUtil.createListDag(new Dag[] {DagUtil.createStringDag(submodelReference.getModelName()),  modelicaCodeStringDag});
									modelicaDags.add(modelicaPairDag);
								}
							}
						}

						Dag versionDag = createVersionDag();
						Dag wholeModelDag;

						// Extended layout: content, submodels, optional attachments and optional
						// modelica entries, then version. The submodels entry is written whenever
						// this branch is taken, with an empty list when only attachments are
						// present.
						if (submodelDags.size() > 0 || attachmentDags.size() > 0)
						{
							Dag submodelReferenceListDag = null;
							Dag submodelDag = null;
							Dag attachmentDag = null;

							dagArray = new Dag[submodelDags.size()];
							submodelDags.toArray(dagArray);

							submodelReferenceListDag = Dag.createDag(30, dagArray, null, false);
							submodelDag = Dag.createDag(
									20,
									new Dag[] {DagUtil.createNameDag("submodels"), submodelReferenceListDag},
									null,
									false);
							
							List<Dag> modelDagArray = new ArrayList<Dag>();
							modelDagArray.add(contentDag);
							modelDagArray.add(submodelDag);
							
							if(attachmentDags.size() > 0)
							{
								dagArray = new Dag[attachmentDags.size()];
								attachmentDags.toArray(dagArray);

								attachmentDag = DagUtil.createListDag(dagArray);
								attachmentDag = DagUtil.createEquationDag(DagUtil.createNameDag("attachments"), attachmentDag);
								modelDagArray.add(attachmentDag);
							}
							
							if(modelicaDags.size() > 0)
							{
								dagArray = new Dag[modelicaDags.size()];
								modelicaDags.toArray(dagArray);
								
								Dag modelicaCodeListDag = DagUtil.createListDag(dagArray);
								modelicaCodeListDag = DagUtil.createEquationDag(DagUtil.createNameDag("modelica"), modelicaCodeListDag);
								modelDagArray.add(modelicaCodeListDag);
							}
							
							modelDagArray.add(versionDag);

							dagArray = new Dag[modelDagArray.size()];
							modelDagArray.toArray(dagArray);
							
							wholeModelDag = Dag.createDag(29, dagArray, null, false);

						}
						else
						{
							// Minimal layout with only content and version, used when there are
							// neither submodels nor attachments to carry.
							wholeModelDag = Dag.createDag(29, new Dag[] {contentDag, versionDag}, null, false);
						}
						// The dotm text becomes the native flavor payload.
						dagString = DagBuilder.createDotm(wholeModelDag);
						String lPrintDag = DagBuilder.lPrint(wholeModelDag);
						transferable = new VmTransferable(dagString, lPrintDag);
					}
				}
				catch (WmiNoReadAccessException e)
				{
					WmiErrorLog.log(e);
				}
				finally
				{
					// Released in finally, so a failed read does not leave the document
					// read-locked.
					WmiModelLock.readUnlock(document);
				}
			}
		}
		return transferable;
	}

	/**
	 * Walks the selection again and gathers attachment Dags for each selected icon. The shared
	 * attachments list keeps an attachment from being exported twice when several icons, or nested
	 * icons, refer to it.
	 */
	private void createDagsForDataAttachments(
			VmDocumentModel document, Iterator<WmiView> selectionIterator, List<Dag> dags)
		throws WmiNoReadAccessException 
	{
		List<VmAttachment> attachments = new ArrayList<VmAttachment>();
		while (selectionIterator.hasNext())
		{
			WmiView selectedView = selectionIterator.next();
			WmiModel selectedModel = selectedView.getModel();

			if (selectedModel instanceof VmIconModel)
			{
				getDataSetAttachments(document, (VmIconModel)selectedModel, attachments, dags);
			}
		}
	}

	/**
	 * Adds a Dag for each attachment named by one of the icon's attachment-typed parameters, then
	 * recurses into the icons on the icon's submodel diagram canvas, so nested components
	 * contribute their attachments too.
	 */
	private void getDataSetAttachments(
			VmDocumentModel document, VmIconModel icon, List<VmAttachment> attachments,
			List<Dag> attachmentDags) throws WmiNoReadAccessException
	{
		List<VmSubmodel.VmModelParameter> parameters = icon.getParameters();

		if (parameters != null)
		{
			for (VmSubmodel.VmModelParameter parameter : parameters)
			{
				// Three parameter type names are treated as attachment references; the data of the
				// parameter's value Dag is used as the attachment name to look up in the document.
				if (
						parameter.getType().equals("MapleSimDataAttachment") ||
						parameter.getType().equals("MapleSimAttachment") ||
						parameter.getType().equals("MapleSim.Attachment"))
				{
					String attachmentName = null;
					Dag dataDag = parameter.getValue();
					
					if(dataDag != null)
					{
						attachmentName = dataDag.getData();
					}
					else
					{
						attachmentName = "";
					}
					
					VmAttachment attachment = document.getAttachment(attachmentName);

					// The contains check deduplicates across the whole selection and the
					// recursion. A failed temp-file write is logged and that attachment is left
					// out.
					if (attachment != null && !attachments.contains(attachment))
					{
						try
						{
							attachments.add(attachment);
							Dag attachmentDag = createAttachmentDag(attachment);

							if (attachmentDag != null)
							{
								attachmentDags.add(attachmentDag);
							}
						}
						catch (IOException ex)
						{
							WmiErrorLog.log(ex);
						}
					}
				}
			}
		}
		VmDiagramModel canvas = icon.getSubmodel().getDiagramCanvas();
		for (int i = 0; i < canvas.getChildCount(); i++)
		{
			WmiModel child = canvas.getChild(i);
			if (child instanceof VmIconModel)
			{
				getDataSetAttachments(document, (VmIconModel)child, attachments, attachmentDags);
			}
		}

		return;
	}

	/**
	 * Writes the attachment bytes to a temp file and returns a three-element list: absolute path,
	 * file name with extension, and integer category. The paste side reads the bytes back from
	 * that path, so the content can only be pasted while the file exists; deleteOnExit removes it
	 * when the JVM exits.
	 */
	private Dag createAttachmentDag(VmAttachment attachment) throws IOException
	{
		Dag dag = null;
		// temp file prefixes need at least three characters
		String prefix = attachment.getName();
		// File.createTempFile rejects prefixes shorter than three characters, so a name such as ab
		// becomes ab___.
		if (prefix.length() < 3)
		{
			prefix = prefix + "___";
		}
        File temp = File.createTempFile(prefix, "." + attachment.getExtension());
        temp.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(temp);
        
        if (fos != null)
        {
    		fos.write(attachment.getData());
    		fos.close();
        }
		String pathField = temp.getAbsolutePath();
		int category = attachment.getCategory();

		dag = DagUtil.createListDag(new Dag[] {DagUtil.createStringDag(pathField), DagUtil.createStringDag(attachment.getName() + "." + attachment.getExtension()), DagUtil.createIntDag(category)});

		return dag;
	}

	/**
	 * Records the current version as four name=value pairs under the name version;
	 * parseVersionInfo reads the same four labels and keeps the defaults for any that are missing.
	 */
	private Dag createVersionDag()
	{
		VmMapleSimVersionInfo version = VmMapleSimVersionInfo.getCurrentVersion();
		Dag dag;

		dag = DagUtil.createListDag(new Dag[]
           {
			createEquationDag("MapleSimMajorVersion", version.getMajorVersionNumber()),
			createEquationDag("MapleSimMinorVersion", version.getMinorVersionNumber()),
			createEquationDag("ModelicaVersion", version.getModelicaVersion()),
			createEquationDag("MapleSimVariant", version.getMapleSimVariant())
		});

		return DagUtil.createEquationDag(DagUtil.createNameDag("version"), dag);
	}

	private Dag createEquationDag(String name, int value)
	{
		return DagUtil.createEquationDag(DagUtil.createNameDag(name), DagUtil.createIntDag(value));
	}

	private Dag createEquationDag(String name, String value)
	{
		return DagUtil.createEquationDag(DagUtil.createNameDag(name), DagUtil.createStringDag(value));
	}
	
	/**
	 * Recursively adds the submodel named modelName and every submodel used by icons on its
	 * diagram canvas. The containsKey guard keeps repeated and circular references from being
	 * visited twice, and names with no submodel in the document are skipped.
	 */
	private void addSubmodelReferences(VmDocumentModel document, Map<String, VmSubmodel> submodels, String modelName) throws WmiNoReadAccessException
	{
		if (!submodels.containsKey(modelName))
		{
			VmSubmodel submodel = document.getSubmodel(modelName);
			if (submodel != null)
			{
				submodels.put(modelName, submodel);
				VmCanvasModel diagramCanvas = submodel.getDiagramCanvas();
				if (diagramCanvas != null)
				{
					int count = diagramCanvas.getChildCount();
					for (int i=0; i<count; i++)
					{
						WmiModel child = diagramCanvas.getChild(i);
						if (child instanceof VmIconModel)
						{
							VmIconModel icon = (VmIconModel)child;
							addSubmodelReferences(document, submodels, icon.getModelName());
						}
					}
				}
			}
		}
	}

	// This method is the entry point to paste in MapleSim
	public boolean pasteNative(Transferable contents)
	{
		// Ends true only when native content was loaded and committed, or when the text fallback
		// succeeded; read, flavor and lock failures are logged rather than thrown.
		boolean result = false;
		WmiMathDocumentView documentView = WmiMathDocumentView.getActiveDocumentView();

		try
		{
			// Native data is fetched only when the flavor is offered; otherwise flavorData stays
			// null and control falls through to the text fallback.
			Object flavorData = contents.isDataFlavorSupported(NATIVE_FLAVOR) ? contents.getTransferData(NATIVE_FLAVOR) : null;

			if (flavorData instanceof String)
			{
				Dag dag = DagBuilder.createDag((String)flavorData);
	
				if (documentView instanceof VmDocumentView)
				{
					VmDocumentView vmView = (VmDocumentView)documentView;
					VmCanvasModel canvas = null;
					WmiMathDocumentModel document = (WmiMathDocumentModel)vmView.getModel();
	
					// Waits for the write lock; the load, post-processing, update and diagnostics
					// all run inside it, and finally releases it.
					if (WmiModelLock.writeLock(document, true))
					{
						try
						{
							String context = vmView.getDiagramContext();
							VmSubmodel submodel = vmView.getActiveModel();
							int activeTab = vmView.getActiveLayer();
	
							// 0: diagram layer, 1: icon layer
							switch (activeTab)
							{
								case 0:
									canvas = submodel.getDiagramCanvas();
									break;
								case 1:
									canvas = submodel.getIconCanvas();
									break;
							}
							boolean loaded = false;
							// An active layer other than 0 or 1 leaves canvas null, so nothing is
							// loaded and the result stays false.
							if (canvas != null)
							{
								// The handler is installed before loading so loadModel can
								// register each pasted model and probe with it; its updatePosition
								// later selects the views of those models.
								PasteSelectionUpdateHandler selectionHandler = new PasteSelectionUpdateHandler(documentView);
								documentView.setPendingPositionUpdateHandler(selectionHandler);
								loaded = loadModel(dag, canvas, context, selectionHandler);
							}
							if (loaded)
							{
								// Post-processing, the commit and diagnostics run only after
								// loadModel reports success; it returns false for a refused
								// component, a cancelled conversion dialog or missing content.
								performPostProcessing((VmDocumentModel)document);
								document.update(UNDO_NAME);
								if (document instanceof VmDocumentModel)
								{
									VmDiagnosticsTest.runDiagnostics((VmDocumentModel)document);
								}
								result = true;
							}
						}
						catch (WmiNoReadAccessException ex)
						{
							WmiErrorLog.log(ex);
						}
						catch (WmiNoWriteAccessException ex)
						{
							WmiErrorLog.log(ex);
						}
						catch (WmiNoUpdateAccessException ex)
						{
							WmiErrorLog.log(ex);
						}
						finally
						{
							WmiModelLock.writeUnlock(document);
						}
					}
				}
			}
			else if (supportsTextAnnotationTransfer())
			{
				// Fallback order for text is HTML, then MathML, then PLAIN_TEXT, then the standard
				// string flavor; the first one offered is used.
				if (contents.isDataFlavorSupported(HTML_FLAVOR))
				{
					flavorData = contents.getTransferData(HTML_FLAVOR);
				}
				else if (contents.isDataFlavorSupported(MATHML_FLAVOR))
				{
					flavorData = contents.getTransferData(MATHML_FLAVOR);
				}
				else if (contents.isDataFlavorSupported(PLAIN_TEXT))
				{
					flavorData = contents.getTransferData(PLAIN_TEXT);
				}
				else if (contents.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
					flavorData = contents.getTransferData(DataFlavor.stringFlavor);
				}
				if (flavorData instanceof String)
				{
					result = pasteText((String)flavorData);
				}
			}
		}
		catch (IOException ex)
		{
			WmiErrorLog.log(ex);
		}
		catch (UnsupportedFlavorException ex)
		{
			WmiErrorLog.log(ex);
		}
		return result;
	}

	/**
	 * Pastes text or HTML into the active view. The content is first loaded into a new, zero-sized
	 * drawing container. Depending on the selection and position marker, that container is then
	 * inserted as a text box, or its paragraph contents are spliced in at the caret. Success
	 * commits with document.update; otherwise the pending updates are reverted.
	 */
	private boolean pasteText(String content)
	{
		boolean result = false;
		WmiMathDocumentView documentView = WmiMathDocumentView.getActiveDocumentView();
		
		if (documentView != null)
		{
			WmiMathDocumentModel document = (WmiMathDocumentModel)documentView.getModel();
			
			WmiModelLock.writeLock(document, true);
			try
			{
				G2DDrawingContainerModel top = new WmiDrawingContainerModel(document);
				// A 2x2 all-zero data array gives the container an empty initial geometry;
				// insertTextBox later positions it from the bounds it has after loading.
				float[][] data = {
						{0f, 0f},
						{0f, 0f}
				};
				top.setDataArray(GfxArrayFactory.createSingleStructureArrayF(data, true));

				WmiAttributeSet attributeSet = top.getAttributes();
				if (attributeSet instanceof G2DDrawingContainerModel.G2DDrawingContainerAttributeSet)
				{
					G2DDrawingContainerModel.G2DDrawingContainerAttributeSet containerAttributes = (G2DDrawingContainerModel.G2DDrawingContainerAttributeSet)attributeSet;
					containerAttributes.setFixedWidth(true);
					containerAttributes.setOutline(null);

					top.setAttributes(attributeSet);
				}

				WmiParagraphModel group = null;
				// Reuses a paragraph the container may already have as its first child, or appends
				// one, so loadContent always has a paragraph to fill.
				if (top.getChildCount() > 0 && top.getChild(0) instanceof WmiParagraphModel)
				{
					group = (WmiParagraphModel)top.getChild(0);
				}
				else
				{
					group = new WmiParagraphModel(document);
					top.appendChild(group);
				}
				WmiFontAttributeSet fAttr = new WmiFontAttributeSet();
				// Pasted text takes the font attributes of the text model holding the caret; in
				// every other case it uses a default font set.
				if (documentView.getPositionMarker() instanceof WmiCaret)
				{
					WmiCaret caret = (WmiCaret)documentView.getPositionMarker();
					WmiModelPosition position = caret.getModelPosition();
					WmiModel parentTextModel = position.getModel();
					if (parentTextModel instanceof WmiTextModel)
					{
						
						WmiTextModel textModel = (WmiTextModel)parentTextModel;
						// the text model is the direct parent of the insertion point, so we really should
						// get the font attributes off it
						fAttr = (WmiFontAttributeSet)textModel.getAttributesForRead();
					}
				}
				// From here on, top is the source for both the text-box path and the caret-splice
				// path.
				VmHTMLReader.loadContent(content, top, group, fAttr, new WmiLayoutAttributeSet());
				WmiSelection selection = documentView.getSelection();
				WmiPositionMarker marker = documentView.getPositionMarker();
				// With no selection the marker decides: a bounds marker inserts the container as a
				// text box, a caret splices its contents in place, and any other marker leaves
				// result false, so the paste is reverted.
				if (selection == null)
				{
					WmiView parentView;
					if (marker instanceof WmiBoundsMarker)
					{
						result = insertTextBox(documentView, top);
					}
					else if (marker instanceof WmiCaret)
					{
						// The paragraph children of the container are inserted, not the container
						// itself.
						WmiModel[] extractedModels = extractTextInsertModels(top);
						// simply add the models to the math structure
						// if this is a math structure
						parentView = marker.getView();
						WmiModel model = parentView.getModel();
						// Inside math, the text children are tokenized by toMath and inserted as
						// one math structure.
						if (model instanceof WmiMathModel)
						{
							WmiMathWrapperModel mathModel = toMath(model, extractedModels);
							result = InsertMathStructureCommand.performInsert(documentView, mathModel, null);
						}
						else
						{
							// otherwise split the model at the caret and insert the extracted models there
							int insertionPoint = marker.getOffset();
							// A negative marker offset on a text view means the end of the view.
							// The view's start offset is then added because a text view may show
							// only part of its model: view start 10 and caret offset 3 give model
							// offset 13.
							if (insertionPoint < 0 && parentView instanceof WmiTextView)
							{
								insertionPoint = ((WmiTextView)parentView).getLength();
							}
							if (parentView instanceof WmiTextView)
							{
								insertionPoint += ((WmiTextView)parentView).getStartOffset();
							}
							WmiCompositeModel parent = model.getParent();
							// The index returned by splitModel is where the extracted models are
							// added in the parent.
							int index = WmiModelUtil.splitModel(model, insertionPoint);
							parent.addChildren(extractedModels, index);
							// When nothing was extracted, no pending position is set, but the
							// paste still counts as done.
							if (extractedModels.length > 0)
							{
								WmiModelPosition position = new WmiModelPosition(extractedModels[extractedModels.length-1], -1);
								documentView.setPendingPosition(position);
							}
							result = true;
						}
					}
				}
				else if (selection instanceof WmiDrawingSelection)
				{
					// Clears the drawing selection first; the selected drawing objects are not
					// removed, and the text goes in as a new text box.
					documentView.setSelection(null);
					result = insertTextBox(documentView, top);
				}
				else
				{
					// we have a text selection: in math, wrap the selection and replace it
					// with the pasted content; otherwise delete it and paste again
					
					WmiUndoManager manager = document.getUndoManager();
					boolean inMath = false;

					// With no marker, inMath stays false and the non-math branch is taken.
					if (marker != null)
					{
						inMath = ((WmiView)marker.getView()).getModel() instanceof WmiMathModel;
					}

					if (inMath)
					{
						// A null position from wrapSelection leaves result false, so the pending
						// updates are reverted.
						WmiModelPosition pendingPosition = MathInsertUtil.wrapSelection(documentView);
						if (pendingPosition != null)
						{
							WmiModel selectionModel = pendingPosition.getModel();
							WmiMathWrapperModel wrapperModel;
							WmiCompositeModel parent = selectionModel.getParent();
							int index = parent.indexOf(selectionModel);
							WmiModel[] extractedModels = extractTextInsertModels(top);
							wrapperModel = toMath(selectionModel, extractedModels);

							// A math wrapper is replaced one-for-one by the new wrapper; any other
							// model is replaced by the new wrapper's children, spliced in at the
							// same index.
							if (selectionModel instanceof WmiMathWrapperModel)
							{
								parent.replaceChild(wrapperModel, index);
							}
							else
							{
								// extract children, and use them to replace the selection
								int childCount = wrapperModel.getChildCount();
								
								WmiModel[] children = new WmiModel[childCount];
								for (int i=0; i<childCount; i++)
								{
									children[i] = wrapperModel.getChild(i);
								}
								parent.replaceChildren(children, index, 1);
							}
							documentView.resetSelectionOnUpdate();
							result = true;
						}
					}
					else
					{
						// use undo manager to wrap everything up into an edit, and then
						// simply start typing.
						manager.beginEdit(UNDO_NAME);
						// Deletes the selected text and re-enters pasteText to insert at the
						// resulting position, all inside one undo edit; the early return leaves
						// the commit to the inner call.
						selection.replaceSelection("");
						result = pasteText(content);
						manager.endEdit();
						return result;
					}
				}
				
				// On failure the pending updates are reverted instead of committed.
				if (result)
				{
					document.update(UNDO_NAME);
				}
				else
				{
					document.revertPendingUpdates();
				}
			}
			catch (WmiNoReadAccessException ex)
			{
				WmiErrorLog.log(ex);
			}
			catch (WmiNoWriteAccessException ex)
			{
				WmiErrorLog.log(ex);
			}
			catch (WmiNoUpdateAccessException ex)
			{
				WmiErrorLog.log(ex);
			}
			catch (WmiModelIndexOutOfBoundsException ex)
			{
				WmiErrorLog.log(ex);
			}
			finally
			{
				WmiModelLock.writeUnlock(document);
			}
		}
		
		return result;
	}
	
	/**
	 * Appends the text container to the canvas of the active layer, centres it there and registers
	 * it with a new pending selection handler. Returns false when the view is not a VmDocumentView
	 * or the layer has no canvas.
	 */
	private boolean insertTextBox(WmiMathDocumentView documentView, G2DDrawingContainerModel top) 
		throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		boolean result = false;
		if (documentView instanceof VmDocumentView)
		{
			VmDocumentView vmView = (VmDocumentView)documentView;
			// insert the text container into the active canvas
			VmSubmodel submodel = vmView.getActiveModel();
			int activeLayer = vmView.getActiveLayer();
			
			VmCanvasModel parent = null;
			if (activeLayer == 0)
			{
				parent = submodel.getDiagramCanvas();
			}
			else if (activeLayer == 1)
			{
				parent = submodel.getIconCanvas();
			}
			
			if (parent != null)
			{
				parent.appendChild(top);
				result = true;
			}
			
			// Centring example: a canvas spanning x 0 to 400 has its centre at 200, so a container
			// 100 wide gets x = 200 - 50 = 150; width and height are kept.
			Rectangle2D canvasRect = parent.getBounds2D();
			Rectangle2D containerRect = top.getBounds2D();
			
			top.setBoundingBox(
					(float)(canvasRect.getCenterX() - (containerRect.getWidth()/2)), 
					(float)(canvasRect.getCenterY() - (containerRect.getHeight()/2)), 
					(float)containerRect.getWidth(), 
					(float)containerRect.getHeight());
			
			PasteSelectionUpdateHandler selectionHandler = new PasteSelectionUpdateHandler(documentView);
			documentView.setPendingPositionUpdateHandler(selectionHandler);
			selectionHandler.add(top);
		}
		return result;
	}
	
	/**
	 * Flattens the container by one level: the children of each top-level paragraph are collected
	 * in order and non-paragraph children are dropped. Returns an empty array, never null, when
	 * nothing is found.
	 */
	private WmiModel[] extractTextInsertModels(G2DDrawingContainerModel top) throws WmiNoReadAccessException
	{
		WmiModel[] result = null;
		List<WmiModel> extractedModels = new ArrayList<WmiModel>();
		int count = top.getChildCount();
		for (int i=0; i<count; i++)
		{
			WmiModel child = top.getChild(i);
			if (child instanceof WmiParagraphModel)
			{
				WmiParagraphModel paragraph = (WmiParagraphModel)child;
				int paragraphCount = paragraph.getChildCount();
				for (int j=0; j<paragraphCount; j++)
				{
					WmiModel paragraphChild = paragraph.getChild(j);
					extractedModels.add(paragraphChild);
				}
			}
		}
		result = new WmiModel[extractedModels.size()];
		extractedModels.toArray(result);
		return result;
	}
	
	/**
	 * Builds a new math wrapper using the font attributes of model, or defaults when it has none.
	 * Text models are tokenized into math; a resulting math wrapper is unpacked, so its children
	 * are appended directly, and any other kind of child is dropped. For example, text a+b
	 * contributes the tokenized children of a+b to one flat wrapper.
	 */
	private WmiMathWrapperModel toMath(WmiModel model, WmiModel[] children) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		WmiMathWrapperModel result = null;
		WmiMathDocumentModel document = model.getDocument();
		WmiFontAttributeSet fontAttributeSet;
		WmiAttributeSet attributeSet = model.getAttributesForRead();
		if (attributeSet instanceof WmiFontAttributeSet)
		{
			fontAttributeSet = (WmiFontAttributeSet)attributeSet;
		}
		else
		{
			fontAttributeSet = new WmiFontAttributeSet();
		}
		WmiMathContext mathContext = new WmiMathContext(fontAttributeSet);

		result = new WmiMathWrapperModel(document);
		if (children != null)
		{
			for (int i=0; i<children.length; i++)
			{
				WmiModel child = children[i];
				if (child instanceof WmiTextModel)
				{
					child = MathTokenizer.tokenize(document, mathContext, ((WmiTextModel)child).getAllText());
				}
				if (child instanceof WmiMathWrapperModel)
				{
					WmiMathWrapperModel parsedMath = (WmiMathWrapperModel)child;
					int count = parsedMath.getChildCount();
					for (int j=0; j<count; j++)
					{
						result.appendChild(parsedMath.getChild(j));
					}
				}
			}
		}
		return result;
	}

	// Loads the pasted DAG into the target canvas
	private boolean loadModel(Dag dag, VmCanvasModel targetCanvas, String context, PasteSelectionUpdateHandler selectionHandler) 
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException
	{
		// Everything is first loaded into a scratch canvas of the target's kind and renamed there,
		// so clashes are resolved before the pasted models reach the target; new submodels, probes
		// and attachments go to the document.
		VmDocumentModel document = (VmDocumentModel)targetCanvas.getDocument();

		VmCanvasModel intermediateCanvas = null;
		if (targetCanvas instanceof VmDiagramModel)
		{
			intermediateCanvas = createNewDiagramModel(document);
		}
		else
		{
			intermediateCanvas = createNewIconCanvasModel(document);
		}

		// attachmentMap maps a temp file path to its file name and category; modelicaCode maps a
		// submodel key to its code.
		Map<String, List<String>> attachmentMap = new HashMap<String, List<String>>();
		Map<String, String> modelicaCode = new HashMap<String, String>();
		Dag contentDag = null;
		Dag submodelDag = null;
		VmMapleSimVersionInfo versionInfo = null;

		if (targetCanvas != null)
		{
			// The full layout is a type-29 list of named type-20 entries, and unknown names are
			// ignored. A bare type-20 pair is accepted too, but only when it is the content entry.
			if (dag.getType() == 29)
			{
				int elementCount = dag.getLength();

				for (int i=0; i < elementCount; i++)
				{
					Dag element = dag.getChild(i);
					if (element.getType() == 20)
					{
						String lhs = element.getChild(0).getData();
						if (lhs != null && lhs.equals("content"))
						{
							contentDag = element.getChild(1);
						}
						else if (lhs != null && lhs.equals("submodels"))
						{
							submodelDag = element.getChild(1);
						}
						else if (lhs != null && lhs.equals("version"))
						{
							versionInfo = parseVersionInfo(element);
						}
						else if (lhs != null && lhs.equals("attachments"))
						{
							populateAttachmentMap(element, attachmentMap);
						}
						else if (lhs != null && lhs.equals("modelica"))
						{
							populateMap(element, modelicaCode);
						}
					}
				}
			}
			else if (dag.getType() == 20)
			{
				String lhs = dag.getChild(0).getData();
				if (lhs != null && lhs.equals("content"))
				{
					contentDag = dag.getChild(1);
				}
			}

			// Without a content entry nothing is pasted, and false is returned.
			if (contentDag != null)
			{
				loadModelFromDag(contentDag, intermediateCanvas);

				StringBuffer warningMessage = new StringBuffer();

				// Content with no version entry is treated as the default version when the update
				// rules are applied.
				if (versionInfo == null)
				{
					versionInfo = VmMapleSimVersionInfo.getDefaultVersion();
				}

				if (contentDag != null)
				{
					// updateIcons - apply versioning rules
					updateIcons(intermediateCanvas, warningMessage, versionInfo);
				}

				Set<String> icons = new HashSet<String>();
				Map<String, String> nameMap = new HashMap<String, String>();
				Map<String, String> connectionNameMap = new HashMap<String, String>(); // Maps original names to new names
				Set<String> iconNames = new HashSet<String>();

				List<WmiModel> orphanModels = new ArrayList<WmiModel>();
				String oldName;
				String newName;
				int childCount = intermediateCanvas.getChildCount();

				// Build Old -> New name mapping map
				for (int i = 0; i < childCount; i++)
				{
					// Only on a diagram target: the target must allow each icon's model, and every
					// component name is made unique against the target and against the names
					// already chosen in this paste; nameMap records old name to new name.
					WmiModel model = intermediateCanvas.getChild(i);
					if (model instanceof VmIconModel)
					{
						VmIconModel iconModel = (VmIconModel)model;
						String name = iconModel.getModelName();
						if (targetCanvas instanceof VmDiagramModel)
						{
							// A single refused component aborts the whole paste with a beep before
							// anything has been added to the target.
							if (!((VmDiagramModel)targetCanvas).enableComponentInsert(name))
							{
								Toolkit.getDefaultToolkit().beep();
								return false;
							}
							oldName = iconModel.getComponentName();
							// Example: pasting R1 onto a canvas that already has R1 gives R2, or
							// the next free number.
							newName = getReplacementName(document, (VmDiagramModel)targetCanvas, oldName, iconNames);
							iconModel.setComponentName(null);
							iconModel.setComponentName(newName);
							icons.add(iconModel.getModelName());

							nameMap.put(oldName, newName);
						}
					}
				}

				// Update all the parameter values that reference components
				for (int i = 0; i < childCount; i++)
				{
					// Parameter and override values that name a pasted component, such as R1.v
					// after R1 became R2, are rewritten to the new name; setAttributes is called
					// only when a value changed.
					WmiModel model = intermediateCanvas.getChild(i);
					if (model instanceof VmIconModel)
					{
						boolean needsUpdate = false;
						VmIconModel iconModel = (VmIconModel)model;
						VmIconModel.VmIconAttributeSet attrSet = (VmIconModel.VmIconAttributeSet)iconModel.getAttributes();

						List<? extends VmSubmodel.VmModelProperty> parameters = attrSet.getParameters();
						if (parameters != null) 
						{
							needsUpdate |= updateValues(parameters, nameMap);
						} 

						List<? extends VmSubmodel.VmModelProperty> overrides = attrSet.getOverrides();
						if (overrides != null) 
						{
							needsUpdate |= updateValues(overrides, nameMap);
						}

						if (needsUpdate)
						{
							iconModel.setAttributes(attrSet);                    	
						}
					}
				}

				Set<String> usedNames = new HashSet<String>();
				// Set connection names
				for (int i = 0; i < childCount; i++)
				{
					// Connections are renamed and re-pointed at the renamed components on a
					// diagram target. On any other target, or when an endpoint's component is not
					// part of the paste, the connection is queued for removal.
					WmiModel child = intermediateCanvas.getChild(i);
					if (child instanceof VmConnectionModel)
					{
						VmConnectionModel connection = (VmConnectionModel)child;
						String connectionName = connection.getConnectionName();
						boolean remove = true;

						if (targetCanvas instanceof VmDiagramModel)
						{
							remove = false;
							newName = ((VmDiagramModel)targetCanvas).assignConnectionName(connection, getBaseName(connectionName), usedNames);
							connectionNameMap.put(connectionName, newName);

							// Update the reference of the endpoint names
							String startPinName = getReplacementPinName(connection.getStartPinName(), nameMap);
							String endPinName = getReplacementPinName(connection.getEndPinName(), nameMap);

							if (startPinName != null && endPinName != null)
							{
								connection.setStartPinName(startPinName);
								connection.setEndPinName(endPinName);
							}
							else
							{
								// One or both of the corresponding endpoints are missing
								remove = true;
							}
						}
						if (remove)
						{
							orphanModels.add(connection);
							// Dropping the map entry keeps connection-cut probes that refer to a
							// removed connection from being renamed.
							connectionNameMap.remove(connectionName);
						}
					}
				}

				// Remove connections which are orphaned or left unprocessed.
				// This can happen when the target canvas is not a diagram model
				// or in the case of the missing endpoints.

				for (WmiModel model : orphanModels)
				{
					// Removal happens after the scan so the indices used while iterating stay
					// valid.
					try
					{
						intermediateCanvas.removeChild(model);
					}
					catch (WmiModelIndexOutOfBoundsException ex)
					{
						WmiErrorLog.log(ex);
					}
				}

				// The list is reused below for probes.
				orphanModels.clear();

				// Probes are renamed where needed and moved from the canvas to the document
				Set<VmProbeModel> additionalProbes = new HashSet<VmProbeModel>();
				// Names of the probes already in the document. A pasted probe that clashes is
				// renumbered from its base name plus 1 upward: against an existing Probe1, Probe1
				// tries Probe1, then Probe2.
				Set<String> probeNames = new HashSet<String>();
				Iterator<VmProbeModel> probes = document.getProbes();

				while (probes.hasNext())
				{
					VmProbeModel probe = probes.next();
					probeNames.add(probe.getProbeName());
				}

				childCount = intermediateCanvas.getChildCount();

				for (int i=0; i < childCount; i++)
				{
					WmiModel model = intermediateCanvas.getChild(i);

					if (model instanceof VmProbeModel)
					{
						VmProbeModel probeModel = (VmProbeModel)model;
						String probeName = probeModel.getProbeName();

						if (probeNames.contains(probeName))
						{
							String baseName = getBaseName(probeName);
							int count = 1;
							newName = baseName + Integer.toString(count++);
							while (probeNames.contains(newName))
							{
								newName = baseName + Integer.toString(count++);
							}
							probeModel.setProbeName(newName);
							probeNames.add(newName);
						}
						// Every pasted probe takes the current diagram context and is moved from
						// the scratch canvas to the document's probe list; it is still offset and
						// selected at the end.
						probeModel.setContext(context);
						VmProbeModel.ProbeAttributeSet probeAttrSet = (VmProbeModel.ProbeAttributeSet)probeModel.getAttributes();
						VmProbeModel.ProbeType type = probeAttrSet.getType();
						String connectionName = probeAttrSet.getConnectionName();

						// Connection-cut probes follow the connection rename map. Other probes
						// follow the component map, first on the full name and then on the part
						// before the last dot, so R1.p becomes R2.p when R1 became R2.
						if (type == VmProbeModel.ProbeType.ConnectionCut)
						{
							newName = connectionNameMap.get(connectionName);

							if (newName != null)
							{
								probeAttrSet.setConnectionName(newName);
								probeModel.addAttributes(probeAttrSet);
							}
						}
						else
						{
							newName = nameMap.get(connectionName);
							if (newName == null)
							{
								// The name may be a pin of a renamed component: rename the part before the last dot
								int dotidx = connectionName.lastIndexOf(".");

								if (dotidx > 0)
								{
									String prefix = connectionName.substring(0, dotidx);

									newName = nameMap.get(prefix);
									if (newName != null)
									{
										newName = newName + connectionName.substring(dotidx);
									}
								}
							}
							if (newName != null)
							{
								probeAttrSet.setConnectionName(newName);
								probeAttrSet.getProbeInfo().setPin1(newName);
								probeModel.addAttributes(probeAttrSet);
							}
						}
						probeModel.setParent(document);
						document.addProbe(context, probeModel);

						additionalProbes.add(probeModel);
						orphanModels.add(probeModel);
					}
				}

				for (WmiModel model : orphanModels)
				{
					try
					{
						intermediateCanvas.removeChild(model);
					}
					catch (WmiModelIndexOutOfBoundsException ex)
					{
						WmiErrorLog.log(ex);
					}
				}
				orphanModels.clear();
				Map<String, String> renameMap = new HashMap<String, String>();
				List<VmSubmodel> newSubModels = new ArrayList<VmSubmodel>();

				// Each type-20 entry of the submodels list is a key and a submodel Dag. Every
				// submodel is loaded, version-updated and parameter-resolved before any naming
				// decision is made.
				if (submodelDag != null)
				{
					int modelCount = submodelDag.getLength();
					Map<String, VmSubmodel> submodels = new HashMap<String, VmSubmodel>();

					for (int i=0; i < modelCount; i++)
					{
						Dag element = submodelDag.getChild(i);

						if (element.getType() == 20)
						{
							Dag modelNameDag = element.getChild(0);
							String modelName = modelNameDag.getData();
							Dag modelDag = element.getChild(1);

							VmSubmodel model = createNewSubModel(document, modelDag);
							loadModelFromDag(modelDag, model);
							updateIcons(model, warningMessage, versionInfo);

							VmModelReader.resolveSubsystemParameters(model);
							submodels.put(modelName, model);
						}
					}

					// Subclass hook that can inspect the loaded submodels before they are named
					// and merged.
					examineSubmodels(submodels.values());

					// Order the submodels by their nesting depth
					Map<String, String> decomposition = createDependencyMap(submodels);
					// Outer submodels come before nested ones, so an outer decision (reuse,
					// convert or duplicate) can mark its nested submodels through
					// unmarkedDependents and alwaysAdd before they are reached.
					List<String> orderedKeys = topologicalSort(submodels.keySet(), decomposition);
					String name;
					// unmarkedDependents holds keys nested in a submodel being reused, which are
					// then reused without asking; alwaysAdd holds keys that must be duplicated
					// without asking.
					Set<String> unmarkedDependents = new HashSet<String>();
					Set<String> alwaysAdd = new HashSet<String>();
					for (String key : orderedKeys)
					{
						VmSubmodel modelSubmodel = submodels.get(key);
						VmSubmodel target = document.getSubmodel(key);
						// A clash with an existing submodel of the same key yields a new name;
						// with no clash the key is kept.
						name = generateReplacementName(document, target, key);
						updateModelName(document, modelSubmodel, name);
						resolveParameters(modelSubmodel);
						String code = modelicaCode.get(key);

						if (code != null)
						{
							VmSubmodel.VmSubmodelAttributeSet attrSet = (VmSubmodel.VmSubmodelAttributeSet)modelSubmodel.getAttributes();
							attrSet.setModelica(code);
							modelSubmodel.setAttributes(attrSet);
						}
						// Three cases: no existing submodel, an existing one that equals the
						// pasted one, or an existing one that differs.
						if (target == null)
						{
							// If the model is not already in the document, then add it and resolve any conflicts
							// with icon references
							printDebug("register " + name);
							newSubModels.add(modelSubmodel);

							// Overwrite references to non-existent model references
							if (!key.equals(name))
							{
								printDebug("update model references");
								renameMap.put(key, name);
							}
						}
						else if (target.equals(modelSubmodel))
						{
							// Equal and already shared, or nested in a submodel being reused: the
							// existing submodel is reused, the pasted copy is dropped, and every
							// key whose dependency path starts with this key is marked for silent
							// reuse.
							if (target.isShared() || unmarkedDependents.contains(key))
							{
								for (String dependency : decomposition.keySet())
								{
									String value = decomposition.get(dependency);
									if (value != null && value.startsWith(key))
									{
										unmarkedDependents.add(dependency);
									}
								}
								printDebug(key + " and " + name + " are identical");
								printDebug("release " + name);
							}
							else
							{
								// Equal but not shared: unless an earlier Duplicate choice for
								// this document or an enclosing duplicate decides the case, the
								// user is asked whether to make the existing submodel shared or to
								// duplicate it.
								SubsystemConversionDialog dlg = null;
								SubsystemConversionDialog.Operation operation = SubsystemConversionDialog.Operation.Duplicate;
								Set<String> noPrompt = doNotConvertSet.get(document);
								if (noPrompt != null && noPrompt.contains(key))
								{
									printDebug("Skipping convert to shared dialog for " + key + ".");
									newSubModels.add(modelSubmodel);
									renameMap.put(key, name);
									markDependenciesForAutoDuplicate(modelSubmodel, alwaysAdd);
								}
								else if (alwaysAdd.contains(key))
								{
									printDebug("Automatically duplciating " + key + ".");
									newSubModels.add(modelSubmodel);
									renameMap.put(key, name);									
								}
								else
								{
									dlg = new SubsystemConversionDialog(key, decomposition);
									// 0: the dialog was confirmed
									if (dlg.showDialog() == 0)
									{
										operation = dlg._operation;
										switch(operation)
										{
											case Convert:
												// Convert marks the existing submodel shared and
												// reuses it; its dependents are then reused
												// silently, as in the shared case.
												target.setShared(true);
												printDebug("converting " + key + " to a library subsystem");
												for (String dependency : decomposition.keySet())
												{
													String value = decomposition.get(dependency);
													if (value != null && value.startsWith(key))
													{
														unmarkedDependents.add(dependency);
													}
												}
												break;
											case Duplicate:
												// Duplicate adds the renamed copy and remembers the
												// choice for this document, so the next paste of
												// this key does not ask. It also forces every
												// non-library, non-shared submodel used inside the
												// copy to be duplicated.
												printDebug(key + " is not a shared library submodel.  Creating a duplicate.");
												newSubModels.add(modelSubmodel);
												renameMap.put(key, name);
												noPrompt = doNotConvertSet.get(document);
												if (noPrompt == null)
												{
													noPrompt = new HashSet<String>();
													doNotConvertSet.put(document, noPrompt);
												}
												noPrompt.add(key); 
												markDependenciesForAutoDuplicate(modelSubmodel, alwaysAdd);
												break;
										}
									}
									else
									{
										// Cancelling reverts the pending document updates and
										// aborts the whole paste.
										document.revertPendingUpdates();
										return false;
									}
								}
							}
						}
						else
						{
							// If the model already exists with different values, then rename the new 
							// model to be unique and add it to the document.
							newSubModels.add(modelSubmodel);
							printDebug("register " + name);
							printDebug("update model references");
							renameMap.put(key, name);
							// Names of non-library, non-shared submodels used inside the copy are
							// added to alwaysAdd, so when they are reached they are duplicated
							// without a dialog.
							markDependenciesForAutoDuplicate(modelSubmodel, alwaysAdd);
						}
					}
				}

				// Resolve subsystem parameter values of the subsystems used by the pasted icons
				for (String model : icons)
				{
					// Uses the model names recorded while renaming components, so submodels that
					// already existed in the document and are used by pasted icons are resolved
					// too.
					VmSubmodel submodel = document.getSubmodel(model);
					if (submodel != null)
					{
						VmModelReader.resolveSubsystemParameters(submodel);
					}
				}

				// Resolve sub-model references
				resolveModelReferences(document, renameMap, newSubModels, intermediateCanvas);

				// Filter the list of models which should be pasted
				filterPastableModels(document, targetCanvas, intermediateCanvas, newSubModels);

				// Append new models to the document
				for (WmiModel model : newSubModels)
				{
					// New submodels are appended only after all renames and filtering are final,
					// in the order the sorted keys produced.
					document.appendChild(model);
				}

				// Append attached data files
				Iterator<String> iter = attachmentMap.keySet().iterator();
				while (iter.hasNext()) 
				{
					String path = iter.next();
					List<String> infoList = attachmentMap.get(path);

					// Only well-formed entries are used. An attachment whose name already exists
					// in the document is not replaced, and the file is read only if it still
					// exists directly in the temp directory. Example: Table.csv gives name Table
					// and extension csv, while a file name with no dot gets an empty extension.
					if (infoList != null && infoList.size() == 2)
					{
						String filename = infoList.get(0);
						int index = filename.lastIndexOf(".");
						String ext = index > 0 ? filename.substring(index+1) : "";
						String name = index > 0 ? filename.substring(0, index) : filename;
						String type = infoList.get(1);

						// Add the data to this document
						if (document.getAttachment(name) == null) 
						{
							File file = new File(path);

							if (file.exists() && isInTempDirectory(file))
							{
								FileInputStream fis = new FileInputStream(file);
								byte[] data = new byte[(int)file.length()];
								fis.read(data);
								fis.close();					

								VmAttachment attachment = new VmAttachment(name, ext, data, document);
								attachment.setCategory(Integer.parseInt(type));
								document.attachDocument(attachment);
							}
						}
					}
				}

				// One offset is taken per paste and applied to every added model and probe, so
				// repeated pastes cascade instead of stacking on top of each other.
				AffineTransform pasteTransform = getOffsetTransform();
				WmiModel[] additions = new WmiModel[intermediateCanvas.getChildCount()];
				childCount = intermediateCanvas.getChildCount();

				for (int i = 0; i < childCount; i++)
				{
					WmiModel model = intermediateCanvas.getChild(i);
					additions[i] = model;
					selectionHandler.add(model);
					// Scalable models apply the full transform, drawing containers are shifted by
					// its translation only, and other models are added unmoved.
					if (model instanceof VmScalableModel)
					{
						((VmScalableModel)model).applyTransform(pasteTransform);
					}
					else if (model instanceof WmiDrawingContainerModel)
					{
						WmiDrawingContainerModel aModel = (WmiDrawingContainerModel)model;
						Rectangle2D bounds = aModel.getBounds2D();
						aModel.setBoundingBox(
								(float)(bounds.getX() + pasteTransform.getTranslateX()), 
								(float)(bounds.getY() + pasteTransform.getTranslateY()), 
								(float)bounds.getWidth(), 
								(float)bounds.getHeight());
					}
				}

				for (VmProbeModel model : additionalProbes)
				{
					selectionHandler.add(model);
					model.applyTransform(pasteTransform);
				}

				// The target canvas changes only here, after every rename, removal and document
				// addition has been made.
				targetCanvas.appendChildren(additions);
				cleanOrphanedConnections(document);

				// Version-rule warnings are printed only when debug reports are enabled.
				if (warningMessage.length() > 0)
				{
					printDebug(warningMessage.toString());
				}

				return true;
			}
		}

		return false;
	}

	// Attachment files of a copied selection are written with File.createTempFile
	private static boolean isInTempDirectory(File file) throws IOException
	{
		// Canonical paths resolve links and relative parts before the comparison. Only a file
		// directly inside the temp directory passes, not one in a subdirectory.
		File tempDirectory = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(tempDirectory);
	}

	/**
	 * Reads the attachments entry: each three-element list of path, file name and category becomes
	 * a map entry keyed by path. Lists of other lengths and null paths are skipped, and a repeated
	 * path keeps the last entry.
	 */
	private static void populateAttachmentMap(Dag dag, Map<String, List<String>> map)
	{
		Dag equationRHS = dag.getChild(1);
		int length = equationRHS.getLength();

		for (int j=0; j < length; j++)
		{
			Dag fileElement = equationRHS.getChild(j);
			if (fileElement.getLength() == 3)
			{
				String path = fileElement.getChild(0).getData();
				String filename = fileElement.getChild(1).getData();
				String type = fileElement.getChild(2).getData();
				List<String> infoList = new ArrayList<String>();
				infoList.add(filename);
				infoList.add(type);

				if (path != null)
				{
					map.put(path, infoList);
				}
			}
		}
	}

	/**
	 * Reads the modelica entry: each two-element list of key and code is stored, and entries with
	 * a null key or value are skipped.
	 */
	private static void populateMap(Dag dag, Map<String, String> map)
	{
		Dag equationRHS = dag.getChild(1);
		int length = equationRHS.getLength();

		for (int j=0; j < length; j++)
		{
			Dag modelicaElement = equationRHS.getChild(j);
			if (modelicaElement.getLength() == 2)
			{
				String key = modelicaElement.getChild(0).getData();
				String value = modelicaElement.getChild(1).getData();

				if (key != null && value != null)
				{
					map.put(key, value);
				}
			}
		}
	}

	/**
	 * Rewrites every property value Dag that names a member of a renamed component, and returns
	 * whether any value changed. Only type-8 name Dags with a dot after the first character are
	 * touched, and only the part before the first dot is looked up: with R1 mapped to R3, R1.i
	 * becomes R3.i while a bare R1 is left as is.
	 */
	public static boolean updateValues(final List<? extends VmSubmodel.VmModelProperty> properties, final  Map<String, String> componentRenameMap)
	{
		boolean isModified = false;
		VmDagAdjustor adjustor = new VmDagAdjustor()
		{
			@Override
			protected Dag postfixUpdate(Dag dag)
			{
				Dag replacement = dag;

				// 8: name dag
				if (dag.getType() == 8)
				{
					String value = dag.getData();
					if (value != null)
					{
						int index = value.indexOf(".");
						if (index > 0) 
						{
							String key = value.substring(0, index);
							if (componentRenameMap.containsKey(key))
							{
								replacement = DagUtil.createNameDag(componentRenameMap.get(key) + value.substring(index));
							}
						}
					}
				}

				return replacement;
			}
		};

		Iterator<? extends VmSubmodel.VmModelProperty> paramIter = properties.iterator();
		Dag dag;

		while (paramIter.hasNext())
		{
			VmSubmodel.VmModelProperty param = paramIter.next();

			dag = param.getValue();

			if (dag != null)
			{
				Dag replacementDag = adjustor.update(dag);

				// A change is detected by reference; any Dag other than the original is stored
				// back into the property.
				if (replacementDag != dag)
				{
					param.setValue(replacementDag);
					isModified = true;
				}
			}
		}

		return isModified;
	}

	/**
	 * Starts from the default version and overrides each field whose label appears. A right-hand
	 * side that is not a list leaves all the defaults.
	 */
	private VmMapleSimVersionInfo parseVersionInfo(Dag dag)
	{
		VmMapleSimVersionInfo defaultInfo = VmMapleSimVersionInfo.getDefaultVersion();
		int major = defaultInfo.getMajorVersionNumber();
		int minor = defaultInfo.getMinorVersionNumber();
		String modelica = defaultInfo.getModelicaVersion();
		String variant = defaultInfo.getMapleSimVariant();

		Dag versionEquationList = dag.getChild(1);

		if (DagUtil.isList(versionEquationList))
		{
			int length = versionEquationList.getLength();
			for (int i = 0; i < length; i++)
			{
				Dag element = versionEquationList.getChild(i);
				if (DagUtil.isEquation(element))
				{
					Dag labelDag = element.getChild(0);
					Dag valueDag = element.getChild(1);

					if (DagUtil.isNameNamed(labelDag, "MapleSimMajorVersion"))
					{
						major = DagUtil.parseInt(valueDag);
					}
					else if (DagUtil.isNameNamed(labelDag, "MapleSimMinorVersion"))
					{
						minor = DagUtil.parseInt(valueDag);
					}
					else if (DagUtil.isNameNamed(labelDag, "ModelicaVersion"))
					{
						modelica = valueDag.getData();
					}
					else if (DagUtil.isNameNamed(labelDag, "MapleSimVariant"))
					{
						variant = valueDag.getData();
					}
				}
			}
		}

		return new VmMapleSimVersionInfo(major, minor, modelica, variant);
	}

	/**
	 * Applies the version update rules to the icons directly on a diagram canvas, either the model
	 * itself or a submodel's diagram canvas; for any other model, such as an icon canvas, nothing
	 * happens. Warnings are appended to warningMessage.
	 */
	private void updateIcons(WmiModel model, StringBuffer warningMessage, VmMapleSimVersionInfo versionInfo) 
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		VmDiagramModel diagramModel = null;

		if (model instanceof VmDiagramModel)
		{
			diagramModel = (VmDiagramModel)model;
		}
		else if (model instanceof VmSubmodel)
		{
			diagramModel = ((VmSubmodel)model).getDiagramCanvas();
		}

		if (diagramModel != null)
		{
			int childCount = diagramModel.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				WmiModel child = diagramModel.getChild(i);
				if (child instanceof VmIconModel)
				{
					VmVersionUpdateHandler.applyRules((VmIconModel)child, warningMessage, versionInfo);
				}
			}
		}
	}
	/**
	 * Orders the model names: names without an entry in the decomposition map come
	 * first, followed by the nested names sorted by their nesting depth.
	 * 
	 * @param modelNames the names of the pasted models
	 * @param decomposition maps a model name to its dotted nesting path
	 * @return List in order
	 */	
	private List<String> topologicalSort(Set<String> modelNames, Map<String, String> decomposition) throws WmiNoReadAccessException
	{
		List<String> result = new ArrayList<String>();
		Set<String> tmp = new HashSet<String>();
		tmp.addAll(modelNames);
		// Keys absent from the decomposition are top-level submodels; they come first, in HashSet
		// order.
		tmp.removeAll(decomposition.keySet());
		result.addAll(tmp);

		// Handle each level in the queue
		ArrayList<List<String>> levels = new ArrayList<List<String>>();

		for (String key :  decomposition.keySet())
		{
			// Determine the max index of the level
			String value = decomposition.get(key);
			// The level is the number of dots in the path: A.B gives 1 and A.B.C gives 2.
			// createDependencyMap always writes at least one dot, so level 0 stays empty and is
			// skipped below.
			int level = 0;

			for (int i = value.indexOf(".", 0); i >= 0; i = value.indexOf(".", i+1))
			{
				level++;
			}
			// Add stripped keys to the level queue

			while (level >= levels.size())
			{
				// Expand the list of levels so it is at least as large as the max 
				// level we are trying to insert at.
				levels.add(null);
			}
			List<String> data = levels.get(level);
			if (data == null)
			{
				data = new ArrayList<String>();
				levels.set(level, data);
			}

			data.add(key);
		}

		Iterator<List<String>> keyIter = levels.iterator();
		List<String> list;
		while (keyIter.hasNext())
		{
			list = keyIter.next();
			if (list != null)
			{
				result.addAll(list);
			}
		}

		return result;
	}

	/**
	 * Maps each pasted submodel used inside another pasted submodel to its dotted nesting path.
	 * For pasted A containing B containing C, the first pass gives B to A.B and C to B.C; the loop
	 * then expands C to A.B.C by replacing the first segment until no entry changes.
	 */
	private Map<String, String> createDependencyMap(Map<String, VmSubmodel> newModels) throws WmiNoReadAccessException
	{
		Map<String, String> depMap = new HashMap<String, String>();
		Map<String, Set<String>> iconReferencesMap = new HashMap<String, Set<String>>();
		Set<String> modelNames = newModels.keySet();

		// Extract the submodels from each icon, and store a mapping from model name to 
		// a list of the submodels that model uses.
		Iterator<String> iter = modelNames.iterator();
		while (iter.hasNext())
		{
			String name = iter.next();
			VmSubmodel model = newModels.get(name);
			Set<String> submodelNames = new HashSet<String>();
			iconReferencesMap.put(name, submodelNames);
			VmDiagramModel targetCanvas = model.getDiagramCanvas();
			int childCount = targetCanvas.getChildCount();

			for (int i = 0; i < childCount; i++)
			{
				WmiModel child = targetCanvas.getChild(i);
				if (child instanceof VmIconModel)
				{
					VmIconModel iconModel = (VmIconModel)child;
					String referencedModel = iconModel.getModelName();
					submodelNames.add(referencedModel);
				}
			}
		}

		// Walk over the list of submodel names and eliminate any
		// submodel references that are not new.  Then, create a map from
		// each referenced submodel name to "referencingModel.submodelName".
		Iterator<String> modelIter = iconReferencesMap.keySet().iterator();
		while (modelIter.hasNext())
		{
			String name = modelIter.next();
			Set<String> submodelNames = iconReferencesMap.get(name);
			// References to submodels that are not part of the paste are dropped. A submodel used
			// by several pasted models keeps only the last path written.
			submodelNames.retainAll(modelNames);
			Iterator<String> submodelNameIter = submodelNames.iterator();
			while (submodelNameIter.hasNext())
			{
				String submodelName = submodelNameIter.next();
				depMap.put(submodelName, name + "." + submodelName);
			}
		}

		// Resolve any namespace references if there are any.
		boolean noReplacements = false;
		int index;
		while (!noReplacements)
		{
			noReplacements = true;
			Set<String> keys = depMap.keySet();
			Iterator<String> keyIter = keys.iterator();
			String key;
			String value;
			String prefix;
			String replacement;
			while (keyIter.hasNext())
			{
				key = keyIter.next();
				value = depMap.get(key);
				index = value.indexOf(".");
				if (index > 0) 
				{
					prefix = value.substring(0, index);
					replacement = depMap.get(prefix);
					if (replacement != null)
					{
						depMap.put(key, replacement + value.substring(index));
						noReplacements = false;
					}
				}
			}
		}

		return depMap;
	}

	/**
	 * Adds to alwaysAdd the names of every non-library, non-shared document submodel used by icons
	 * on the model's diagram canvas, recursing into each of them.
	 */
	private void markDependenciesForAutoDuplicate(VmSubmodel model, Set<String> alwaysAdd) throws WmiNoReadAccessException
	{
		VmDiagramModel canvas = model.getDiagramCanvas();
		int childCount = canvas.getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			WmiModel child = canvas.getChild(i);
			if (child instanceof VmIconModel)
			{
				VmIconModel iconModel = (VmIconModel)child;
				String modelName = iconModel.getModelName();
				VmSubmodel submodel = ((VmDocumentModel)iconModel.getDocument()).getSubmodel(modelName);
				if (submodel != null && !submodel.isLibrary() && !submodel.isShared())
				{
					alwaysAdd.add(modelName);
					markDependenciesForAutoDuplicate(submodel, alwaysAdd);
				}
			}
		}
	}
	/**
	 * Returns a translation by the current paste offset and advances the
	 * offset for the next paste.
	 * @return the translation transform
	 */
	protected AffineTransform getOffsetTransform()
	{
		AffineTransform transform = AffineTransform.getTranslateInstance(_pasteOffset, _pasteOffset);

		// Each paste is offset a little further, wrapping around at MAX_PASTE_OFFSET
		_pasteOffset += PASTE_OFFSET;
		// Example: 10 becomes 20, then 30, then 40 % 40 = 0, which is reset to 10.
		_pasteOffset %= MAX_PASTE_OFFSET;

		if (_pasteOffset == 0)
		{
			_pasteOffset = PASTE_OFFSET;
		}
		
		return transform;
	}

	/**
	 * updates all the references of renamed models (references resulting from renaming a model to avoid
	 * a collision) all throughout the model
	 */
	protected void resolveModelReferences(VmDocumentModel document, Map<String, String> renameMap, List<VmSubmodel> newSubModels, VmCanvasModel intermediateCanvas) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// processedIcons makes each icon renamed at most once: with renames A to B and B to C, an
		// icon already changed from A to B is not changed again to C.
		Set<VmIconModel> processedIcons = new HashSet<VmIconModel>();
		String oldName;
		String newName;

		if (!renameMap.isEmpty())
		{
			Iterator<String> iter = renameMap.keySet().iterator();

			// Walk over the rename map and find all the references.
			// If the reference is found in the list of new models, update
			// the reference.  Remember which icons were processed
			// so they are not processed a second time.
			while (iter.hasNext())
			{
				oldName = iter.next();
				newName = renameMap.get(oldName);

				// References are updated both in the scratch canvas and inside each new submodel.
				updateModelReferences(oldName, newName, intermediateCanvas, processedIcons);

				Iterator<VmSubmodel> newIter = newSubModels.iterator();
				while (newIter.hasNext())
				{
					VmSubmodel newModel = newIter.next();

					updateModelReferences(oldName, newName, newModel, processedIcons);
				}
			}
		}
	}

	private void updateModelReferences(String oldName, String newName, WmiModel model, Set<VmIconModel> processedIcons) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Icons are renamed when their model name matches. Submodels are searched only through
		// their diagram canvas, and library submodels are skipped; other composites are searched
		// child by child.
		if (model instanceof VmIconModel)
		{
			VmIconModel referringIcon = (VmIconModel)model;

			if (!processedIcons.contains(referringIcon)) // if it isn't already processed
			{
				String iconModelName = referringIcon.getModelName();

				if (oldName.equals(iconModelName))
				{
					printDebug ("Changing sybsystem for " + referringIcon.getModelName() + " from " + iconModelName + " to " + newName);

					referringIcon.setModelName(newName);
					
					processedIcons.add(referringIcon);
				}
			}
		}
		else if (model instanceof VmSubmodel)
		{
			VmSubmodel submodel = (VmSubmodel)model;

			if (!((VmSubmodel.VmSubmodelAttributeSet)(submodel.getAttributesForRead())).isLibrary()) 
			{
				printDebug ("Resolving model references for subsystem " + submodel.getModelName());

				updateModelReferences(oldName, newName, submodel.getDiagramCanvas(), processedIcons);
			}
		} 
		else if (model instanceof WmiCompositeModel)
		{
			WmiCompositeModel modelComposite = (WmiCompositeModel)model;
			int childCount = modelComposite.getChildCount();

			for (int i=0; i < childCount; i++ )
			{
				updateModelReferences(oldName, newName, modelComposite.getChild(i), processedIcons);
			}
		}
	}

	private String getReplacementName(VmDocumentModel document, VmDiagramModel targetCanvas, String key, Set<String> allNames) throws WmiNoReadAccessException
	{
		// Returns key when neither the target canvas nor this paste uses it; otherwise the base
		// name plus the first free number from 1. With R1 on the canvas and R2 already chosen in
		// this paste, R1 gives R3. The result is added to allNames so later components of the same
		// paste avoid it.
		String newName = key;
		boolean done = false;

		while (!done)
		{
			// If the name is free, it is kept and recorded in allNames. The outer loop always
			// ends after a single pass.
			if (targetCanvas.findComponent(key) != null || allNames.contains(key))
			{
				String baseName = getBaseName(key);
				int count = 1;
				newName = baseName + count;

				while (targetCanvas.findComponent(newName) != null || allNames.contains(newName))
				{
					newName = baseName + (++count);
				}
				allNames.add(newName);
				newName = baseName + count;
				done = true;
			}
			else
			{
				newName = key;
				allNames.add(newName);
				done = true;
			}
		}

		return newName;
	}
	/**
	 * Returns the component name without its trailing digits
	 */
	protected static String getBaseName(String componentName)
	{
		// Scans back from the end: Gear12 gives Gear, while an all-digit name such as 123 never
		// reaches a non-digit and is returned whole.
		int length = componentName.length();
		String baseName = componentName;
		char next;

		for (int i = length; i > 0; i--)
		{
			next = componentName.charAt(i-1);

			if (Character.isDigit(next))
			{
				continue;
			}
			else
			{
				baseName = componentName.substring(0, i);
				break;
			}
		}
		return baseName;
	}

	/**
	 * Maps a pin reference through the component rename map: R1.p becomes R2.p when R1 maps to R2,
	 * and a name without a dot is looked up whole. Returns null for a null pin or an unmapped
	 * component, which makes loadModel remove the connection.
	 */
	private String getReplacementPinName(String pinName, Map<String, String> nameMap)
	{
		String replacement = null;

		if (pinName != null)
		{
			int index = pinName.indexOf('.');
			if (index > 0)
			{
				String prefix = pinName.substring(0, index);
				String suffix;

				replacement = nameMap.get(prefix);
				suffix = pinName.substring(index);
				if (replacement != null)
				{
					replacement = replacement + suffix;
				}
			}
			else
			{
				replacement = nameMap.get(pinName);
			}
		}

		return replacement;
	}

	/**
	 * For a submodel, recurses into its diagram canvas. For a canvas, resolves each icon's
	 * parameters and then recurses into the document submodel the icon refers to, so nested
	 * subsystems are resolved too.
	 */
	private void resolveParameters(WmiCompositeModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		if (model instanceof VmSubmodel)
		{
			resolveParameters (((VmSubmodel)model).getDiagramCanvas());
		}
		else if (model != null)
		{
			int childCount = model.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				WmiModel child = model.getChild(i);
				if (child instanceof VmIconModel)
				{
					VmIconModel iconModel = (VmIconModel)child;
					iconModel.resolveParameters();
					String modelName = iconModel.getModelName();
					VmDocumentModel docModel = (VmDocumentModel)iconModel.getDocument();
					VmSubmodel submodel = docModel.getSubmodel(modelName); 
					if (submodel != null)
					{
						resolveParameters(submodel);
					}
				}
			}
		}
	}

	/**
	 * Hook for renaming a pasted submodel; the base only sets the model name.
	 */
	protected void updateModelName(VmDocumentModel document, VmSubmodel modelSubmodel, String newName) 
			throws WmiNoWriteAccessException, WmiNoReadAccessException
	{
		modelSubmodel.setModelName(newName);                    		
	}

	/**
	 * Called after all renames and before the new submodels are appended, so entries removed from
	 * newModels never reach the document.
	 */
	protected void filterPastableModels(VmDocumentModel document,
			VmCanvasModel activeCanvas,
			VmCanvasModel intermediateCanvas,
			List<VmSubmodel> newModels) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Override this if you want to filter constants and other not allowed icons
	}

	/**
	 * Called after the pasted models have been appended to the target canvas.
	 */
	protected void cleanOrphanedConnections(VmDocumentModel document) 
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Override this to prune orphaned connections.
	}

	protected void examineSubmodels(Collection<VmSubmodel> models) 
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Override this to perform additional checks on the submodels being pasted in
	}

	// Prints only if we are in debug mode
	private static void printDebug(String text) 
	{
		if (ENABLE_DEBUG_REPORTS)
		{
			System.out.println(text);
		}
	}

	/**
	 * Asks whether an existing submodel equal to a pasted one should become shared or be
	 * duplicated. okAction stores the choice in _operation, which loadModel reads when showDialog
	 * returns 0.
	 */
	private static class SubsystemConversionDialog extends VmMessageDialog
	{
		private static final long serialVersionUID = -581915858783814529L;

		enum Operation
		{
			Convert,
			Duplicate
		};

		public SubsystemConversionDialog(String name, Map<String, String> decompositions)
		{
			super(
					"com.tallezo.visualmodeling.controller.edit.resources.Edit", 
					VisualModelerFrameWindow.getInstance());

			_name = name;

			// With a nesting path, the message also names the enclosing path, which is the path
			// without its last segment: A.B.C for C shows A.B.
			String values = decompositions.get(name);
			setMessageType(104);
			if(values == null)
			{
				setMessage("convert_to_lib_message", name);
			}
			else
			{
				int index = values.lastIndexOf(".");
				if (index > 0)
				{
					values = values.substring(0, index);
				}
				setMessage("convert_to_lib_message2", new String[] {name, values});
			}
			setOptionType(1);
		}

		@Override
		protected JComponent createMessage()
		{
			JPanel wrapper = new JPanel(new BorderLayout());
			JComponent label = super.createMessage();
			wrapper.add(label, BorderLayout.NORTH);

			_convert = createRadioButton("convert_button_label", _name);
			_duplicate = createRadioButton("duplicate_button_label", _name);
			ButtonGroup radios = new ButtonGroup();
			radios.add(_convert);
			radios.add(_duplicate);
			// Convert is preselected.
			_convert.setSelected(true);

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
			panel.add(_convert);
			panel.add(_duplicate);

			wrapper.add(panel, BorderLayout.SOUTH);

			return wrapper;
		}

		@Override
		protected void okAction()
		{
			// The choice is recorded before the base class action runs.
			_operation = _convert.isSelected() ? Operation.Convert : Operation.Duplicate;
			super.okAction();
		}

		private String _name;
		private JRadioButton _convert;
		private JRadioButton _duplicate;
		private Operation _operation;
	}

	/**
	 * Builds the text flavors for a document selection under a read lock; a selection without both
	 * end models yields a transfer with no flavors.
	 */
	private static class VmTextTransfer extends WmiTransfer
	{
		public static WmiTransfer createTransferable(WmiMathDocumentView documentView)
		{
			VmTextTransfer transfer = new VmTextTransfer();
			WmiSelection selection = documentView.getSelection();
			WmiModel startModel = selection.getStartModel();
			WmiModel endModel = selection.getEndModel();
			int startOffset = selection.getStartOffset();
			int endOffset = selection.getEndOffset();

			if (startModel != null && endModel != null)
			{
				WmiMathDocumentModel document = (WmiMathDocumentModel)documentView.getModel();

				if (WmiModelLock.readLock(document, true))
				{
					try
					{
						// Both hierarchies are stacks with the root on top, so popping while the
						// tops match strips the shared ancestors, and commonDepth counts them.
						Stack<WmiModel> startHierarchy = getHierarchy(startModel);
						Stack<WmiModel> endHierarchy = getHierarchy(endModel);
						int commonDepth = 0;

						// Strip the ancestors shared by both ends of the selection
						while (!startHierarchy.isEmpty() && !endHierarchy.isEmpty()
								&& startHierarchy.peek() == endHierarchy.peek())
						{
							startHierarchy.pop();
							endHierarchy.pop();
							commonDepth++;
						}

						WmiCompositeModel parent;
						int endIndex;
						int startIndex;
						// An empty start stack means both ends are the same model, or the start
						// model is an ancestor of the end model; the range is then that single
						// model's index. Otherwise the first non-shared ancestors give the start
						// and end indices under the common parent, with -1 as the end index when
						// the end model is an ancestor of the start.
						if (startHierarchy.isEmpty())
						{
							parent = startModel.getParent();
							startIndex = endIndex = parent.indexOf(startModel);
						}
						else
						{
							WmiModel startAncestor = startHierarchy.pop();
							parent = startAncestor.getParent();
							startIndex = parent.indexOf(startAncestor);
							if (endHierarchy.isEmpty())
							{
								endIndex = -1;
							}
							else
							{
								endIndex = parent.indexOf(endHierarchy.pop());
							}
						}

						// A range inside one text model is copied as plain text only. A negative
						// end offset means the end of the text, so hello with start 1 and end -1
						// gives ello; an empty or inverted range adds no flavor.
						if (startModel == endModel && startModel instanceof WmiTextModel)
						{
							WmiTextModel textModel = (WmiTextModel)startModel;
							if (endOffset < 0)
							{
								endOffset = textModel.getLength();
							}
							if (startOffset >= 0 && startOffset < endOffset)
							{
								String allText = textModel.getAllText();
								transfer.addDataFlavor(VmTransferFactory.PLAIN_TEXT, allText.substring(startOffset, endOffset));
							}
						}
						else
						{
							// Other selections are cut out as a transfer model and written as HTML
							// and as plain text. The result is offered as MathML if the HTML is
							// one math element, as HTML if it is wrapped in html tags, and as
							// plain text in every case.
							WmiTransferModel transferModel = new WmiTransferModel(parent, startIndex, endIndex);
							WmiModelPath startPath = new WmiModelPath(startModel);
							WmiModelPath endPath = new WmiModelPath(endModel);
							trimStartPath(transferModel, startPath, commonDepth, startOffset);
							trimEndPath(transferModel, endPath, commonDepth, endOffset, startOffset);

							if (transferModel != null)
							{
								StringBuffer htmlBuffer = new StringBuffer();
								VmHTMLwriter.saveContent(transferModel, htmlBuffer, new WmiFontAttributeSet(), new WmiLayoutAttributeSet());
								StringBuffer textBuffer = new StringBuffer();
								VmPlainTextWriter.saveContent(transferModel, textBuffer);
								String html = htmlBuffer.toString();
								String text = textBuffer.toString();
								String mathML = extractMathML(html);

								if (mathML != null)
								{
									transfer.addDataFlavor(VmTransferFactory.MATHML_FLAVOR, mathML);
									transfer.addDataFlavor(VmTransferFactory.PLAIN_TEXT, text);
								}
								else if (isHTML(html))
								{
									transfer.addDataFlavor(VmTransferFactory.HTML_FLAVOR, html);
									transfer.addDataFlavor(VmTransferFactory.PLAIN_TEXT, text);
								}
								else
								{
									transfer.addDataFlavor(VmTransferFactory.PLAIN_TEXT, text);
								}
							}
						}
					}
					catch (WmiNoReadAccessException ex)
					{
						WmiErrorLog.log(ex);
					}
					catch (WmiNoWriteAccessException ex)
					{
						WmiErrorLog.log(ex);
					}
					finally
					{
						WmiModelLock.readUnlock(document);
					}
				}
			}
			return transfer;
		}

		private static boolean isHTML(String content)
		{
			// Counts as HTML only when the whole string starts with the html start tag and ends
			// with the html end tag.
			return content.startsWith("<html>") && content.endsWith("</html>");
		}

		// Returns the content as a single MathML element, or null if it is not one
		private static String extractMathML(String content)
		{
			String result = null;
			if (content.startsWith("<html>") && content.endsWith("</html>"))
			{
				// 6 and 7 are the lengths of the html start and end tags.
				content = content.substring(6, content.length() - 7);
			}
			// The indexOf check from position 5 rejects content that holds a second math element;
			// a bare math start tag without attributes gets the MathML namespace attribute added.
			if (content.startsWith("<math") && content.endsWith("</math>") && content.indexOf("<math", 5) < 0)
			{
				result = content;
				if (content.startsWith("<math>"))
				{
					result = "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">" + result.substring(6);
				}
			}
			return result;
		}

		/**
		 * Pushes the model and then each parent up to the root, leaving the root on top.
		 */
		private static Stack<WmiModel> getHierarchy(WmiModel model) throws WmiNoReadAccessException
		{
			Stack<WmiModel> hierarchy = new Stack<WmiModel>();
			while (model != null)
			{
				hierarchy.push(model);
				model = model.getParent();
			}
			return hierarchy;
		}
	}

	/**
	 * Clipboard wrapper for the native Dag text; only NATIVE_FLAVOR is registered.
	 */
	public static class VmTransferable extends WmiTransfer implements Transferable, ClipboardOwner
	{
		public VmTransferable(String dagString, String lPrintDag)
		{
			addDataFlavor(VmTransferFactory.NATIVE_FLAVOR, dagString);
		}
	}

	/**
	 * Collects the models added by a paste; when updatePosition is called, it selects the views of
	 * those models in this document view.
	 */
	private static class PasteSelectionUpdateHandler implements WmiPositionUpdateHandler
	{
		private PasteSelectionUpdateHandler(WmiMathDocumentView docView)
		{
			_docView = docView;
		}

		public void updatePosition() throws WmiNoReadAccessException
		{
			// Walks each model's observer chain and keeps only the views belonging to this
			// document view, so other views showing the same model are not selected.
			G2DSelection selection = new WmiDrawingSelection(_docView);
			for (WmiModel model : _models)
			{
				WmiModelObserver observing = model.getObserver();
				while (observing != null)
				{
					if (observing instanceof WmiView)
					{
						WmiView observingView = (WmiView)observing;
						if (observingView.getDocumentView() == _docView)
						{
							selection.add(observingView);
						}
					}
					observing = observing.getNextObserver();
				}
			}

			// The selection tool is pointed at the canvas view holding the first selected view,
			// and then the document selection is replaced.
			G2DView firstSelectedView = selection.getFirstSelectedView();
			if (firstSelectedView != null)
			{
				WmiCompositeView parentView = firstSelectedView.getParentView();
				if (parentView instanceof VmCanvasView)
				{
					VmCanvasView vmParent = (VmCanvasView)parentView;
					_docView.getDrawingToolContext().getSelectionTool().setSelection(vmParent, selection);
				}
			}
			_docView.setSelection(selection);

		}

		private void add(WmiModel model)
		{
			_models.add(model);
		}

		private WmiMathDocumentView _docView;
		private List<WmiModel> _models = new ArrayList<WmiModel>();
	}
}
