package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.controller.view.docfolder.VmCreateAttachmentFromTemplateDialog;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Property manager for reading and writing the attachments of the simulation model.
 */
public class VmAttachmentPropertyManager implements WmiPropertyManager {
	private MapleSimECModel _model;
	
	public VmAttachmentPropertyManager(MapleSimECModel model) {
		super();
		_model = model;
	}


	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
	 * 
	 * Returns the temporary file path of the active attachment's data, or the list
	 * of all attachment names when there is no active attachment.
	 */
	public Object getProperty() throws WmiPropertyException,
			WmiNoReadAccessException {

		// Without a simulation model the property reads as an empty list rather than null, so
		// callers always get a list or a path.
		VmDocumentModel model = _model.getSimulationModel();
		if (model == null) {
			return DagUtil.createListDag(new Dag[] {});
		} 
		
		int listSize = model.numAttachments();
		String fileName = _model.getActiveAttachment();
		
		
		// single attachment -> path of a file holding its data
		if (fileName != null && fileName.length() != 0) {
			VmAttachment attachment = model.getAttachment(fileName);
			if (attachment != null) {
				try {
					
					// Write the data out to a temporary file.
					File temp = File.createTempFile("maplesim", "." + attachment.getExtension());
					FileOutputStream stream = new FileOutputStream(temp);
					stream.write(attachment.getData());
					stream.close();
					
					// Use the filepath to gain access to the contents of the attachment
					return DagUtil.createStringDag(temp.getAbsolutePath());
					
				} catch (FileNotFoundException e) {
					WmiErrorLog.log(e);
				} catch (IOException e) {
					WmiErrorLog.log(e);
				}
			
			}
			
			// Reached when the active name matches no attachment or writing the temporary file
			// failed; both read as an empty list.
			return DagUtil.createListDag(new Dag[] {});
			// no active attachment -> names of all attachments
		} else {
			// Names are rebuilt with their extension, so an attachment "data" with extension "csv"
			// is listed as "data.csv"; with an empty extension it is listed as "data".
			Dag[] filenames = new Dag[listSize];
			for (int i = 0;i < listSize; i++) {
				VmAttachment attachment = model.getAttachment(i);
				String name = attachment.getName();
				String extension = attachment.getExtension();
				if (extension != null && extension.length() > 0) name += "." + extension;			
				filenames[i] = DagUtil.createStringDag(name);
			}
			return DagUtil.createListDag(filenames);
		}
	}


	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
	 * 
	 * no-op
	 */
	public boolean resetProperty() throws WmiPropertyException,
			WmiNoReadAccessException, WmiNoWriteAccessException {
		return false;
	}

	/************************************************************************************
	 * Sets attachment data from a list Dag:
	 * 		[filename, data]
	 * 		[filename, data, category]
	 * 		[filename, data, category, "string"]
	 * 		Note: category is optional; if it is not a string, the attachment is assigned
	 * 		to a category automatically.
	 * 		Note: if the fourth element is "string", the data is stored as plain text,
	 * 		otherwise it is stored in dotm format.
	 *  
	 *************************************************************************************/
	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
	 */
	public boolean setProperty(Object value) throws WmiBadPropertyValueException,
			WmiNoReadAccessException, WmiNoWriteAccessException {
		
		// Get the parameters.
		Dag data = null;
		Dag filename = null;
		String category = null;
		String isString = "false";	// indicates if the data is stored as a plain string.
		
		
		// make sure the data passed in was a list
		if (value instanceof Dag) {

			Dag dag = (Dag) value;
			
			if (DagUtil.isList(dag)) {
				
				// We'll at least need the filename and the data, so check to see if they're
				// there
				if (dag.getLength() >= 2) {
					
					// first parameter is the name of the file
					filename = dag.getChild(0);
					
					
					// The fourth element is compared without regard to case, so "String" and
					// "STRING" also select plain-text storage.
					if (dag.getLength() >= 4) {
						Dag dag3 = dag.getChild(3);
						if (dag3 != null) {
							String data3 = dag3.getData();
							if (data3 != null && data3.equalsIgnoreCase("string")) {
								isString = "true";
							} 
						}
					}
					
					// When the data element is null the buffer stays empty and the attachment is
					// stored with zero bytes.
					StringBuffer buf = new StringBuffer();
					data = dag.getChild(1);
					if (data != null) {
						if ("true".equals(isString)) {
							buf.append(data.getData());
						} else {
							DagBuilder.writeDotm(buf, data);
						}
					}
					
					// third parameter is the category of the attachment.
					if (dag.getLength() >= 3) {
						// A category that is not a string Dag leaves category null, which later
						// makes setAttachment pick the category automatically.
						if (DagUtil.isString(dag.getChild(2))) {
							category = dag.getChild(2).getData();
						}
					}
					String fileName = filename.getData();
					// A list shorter than two elements never gets here and the method returns
					// false without touching the model.
					VmDocumentModel model = _model.getSimulationModel();
					if (model == null) return false;
					return setAttachment( model, fileName, buf.toString(), category);
				}
			}
		}

		return false;
	}
	
	public static boolean setAttachment(VmDocumentModel model, String filename, String data, String category) {
		
		if (filename == null) return false;
		
		String extension = "data";
		// The last dot splits name and extension, so "a.b.csv" becomes name "a.b" and extension
		// "csv"; a name without a dot keeps the extension "data".
		int index = filename.lastIndexOf('.');
		if (index >= 0) {
			extension = filename.substring(index + 1);
			filename =  filename.substring(0, index);
		}
		
		// Lookup is by the name without its extension, so "x.csv" and "x.txt" refer to the same
		// attachment.
		VmAttachment test = model.getAttachment(filename);
		
		// Replacing keeps the existing extension and category, and it does not refresh the
		// palettes; only new attachments are categorised and refreshed.
		if (test != null) {
			// Replaces an existing attachment.
			test.setData(data.toString().getBytes());			
			VmCreateAttachmentFromTemplateDialog.clearFromFileCache(test);			
		} else {
			VmAttachment attachment = new VmAttachment (filename, extension, data.toString().getBytes(), model);
			
			if (category == null) {
				VmModelReader.assignAttachmentToCategory(model, attachment);
			} else {
				parseAttachmentCategory(category, attachment);				
			}

			model.attachDocument(attachment);		

		   	VmAttachmentsPalette.refreshTreeContents();		   	
		   	// update the parameterset
		   	VmParameterSetsPalette.refreshParameterSets();
		}
		

		return true;
	}
	
	/**
	 * Sets the category of the attachment from the given category name.
	 * Unknown names select the default category.
	 * 
	 * @param path The category name.
	 * @param attachment The attachment whose category is set.
	 */
	private static void parseAttachmentCategory(String path, VmAttachment attachment) {
		
		// Ensure the name of the path is as expected.
		path = path.toLowerCase().trim();
		
		if (path.equals("customcomponents"))
		{
			attachment.setCategory(VmAttachment.CUSTOM_COMPONENTS_CATEGORY);
		}
		else if (path.equals("datasets"))
		{
			attachment.setCategory(VmAttachment.DATA_SETS_CATEGORY);
		}
		else if (path.equals("cadimages"))
		{
			attachment.setCategory(VmAttachment.CAD_IMAGES_CATEGORY);
		}
		else if (path.equals("internal"))
		{
			attachment.setCategory(VmAttachment.INTERNAL_CATEGORY);
		}
		else if (path.equals("other"))
		{
			attachment.setCategory(VmAttachment.OTHER_CATEGORY);
		}
		else
		{
			// Any unrecognised name, including an empty one, falls back to category 0.
			attachment.setCategory(VmAttachment.DOCUMENTS_CATEGORY);
		}
	}
}
