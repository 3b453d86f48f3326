package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.connection.simulation.VmGraphComponent;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * An abstract base class used to transform a VmGraphComponent<br>
 */
abstract class Transformer {

	/**
	 * Given a component and a VmDocumentModel, transform the component
	 * using the data in the VmDocumentModel
	 * 
	 * @param component
	 * @param doc
	 */
	public abstract void transform(VmGraphComponent component, VmDocumentModel doc);
	
	
	// Look for the given attachment in doc
	// and store the result into a tempfile (with the proper extension)
	// The name of the tempfile will be returned, or an empty string if the attachment is not found or an error occurs
	String storeAttachment(VmModelParameter param, VmDocumentModel doc){
	
		// Stays empty when no attachment matches or writing fails, so callers must treat an empty
		// path as "not found".
		String result = "";
		String attachmentName = param.getValue().getData();
		
		// Every attachment is scanned with no early exit; if several share the name, each is
		// written out and the last one's path wins.
		for(int i = 0; i < doc.numAttachments(); i++){
			VmAttachment attach = doc.getAttachment(i);
			
			if(attach.getName().equals(attachmentName)){
				// found the data file
				try {
					// The temp file keeps the attachment's extension so readers that go by suffix
					// recognise it; it is not deleted here.
					File tmp = File.createTempFile("tmp", "." + attach.getExtension());
					FileOutputStream out = new FileOutputStream(tmp);
					// If write throws, close is skipped and the stream stays open until collected.
					out.write(attach.getData());
					out.close();
					result = tmp.getAbsolutePath();

				} catch (FileNotFoundException e) {
					WmiErrorLog.log(e);
				} catch (IOException e) {
					WmiErrorLog.log(e);
				}
			}
		}
		return result;
	}
	
	
	// Add a parameter with the given name and Dag value
	protected void add(List<VmModelParameter> list, String name, Dag value){
		list.add(new VmModelParameter(name, "", value, ""));
	}

	
}
