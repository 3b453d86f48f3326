/*
 * Turns the ZIPC and external-state-transition components of a simulation graph into Modelica
 * block declarations. getBlocks renames each such component in the graph to a generated block name
 * and keeps its parameters, and getModelica then prints a block of that name. The block has one
 * parameter per component parameter plus fixed input, output and state vectors. A String parameter
 * names a document attachment: its bytes are written to a temporary library file, and an
 * annotation points at that file. The file extension includes the kernel word size, which is
 * queried once and cached.
 */
package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.KernelListener;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmModelicaDagFormatter;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VmZipcBlock implements VmExportConstants
{
	private String _name;
	private List<VmSubmodel.VmModelParameter> _params;
	private VmDocumentModel _docModel;
	
	/**
	 * Shared by all instances and left null until a query returns a positive word size, so a
	 * failed or zero result is queried again on the next call.
	 */
	private static Integer _wordSize = null;
	private static final VmModelicaDagFormatter MODELICA_DIMENSION_FORMATTER = new VmModelicaDagFormatter(true);
	private static final VmModelicaDagFormatter MODELICA_FORMATTER = new VmModelicaDagFormatter(false); 
	
	private VmZipcBlock(VmDocumentModel docModel, String name, List<VmSubmodel.VmModelParameter> params)
	{
		_docModel = docModel;
		_name = name;
		_params = params;
	}
	
	public static List<VmZipcBlock> getBlocks(VmDocumentModel docModel, VmSimulationGraph graph)
	{
		
		List<VmZipcBlock> result = new ArrayList<VmZipcBlock>();
		// One counter is shared by both component kinds, so names stay unique across them, e.g. a
		// ZIPC, then an EST, then a ZIPC give __Tallezo_ZIPC1, __Tallezo_EST2 and
		// __Tallezo_ZIPC3.
		int counter = 0;
		// Names are numbered in the order the graph's iterator returns components; other class
		// names are skipped and do not advance the counter.
		for(Iterator i = graph.getComponentNames(); i.hasNext();)
		{
			VmGraphComponent comp = graph.getComponent((String)i.next());
			String className = comp.getClassName();
			if (className.equals("ZIPC"))
			{
				String zipcName = "__Tallezo_ZIPC" + ++counter;
				// override class name
				comp.setClassName(zipcName);
				result.add(new VmZipcBlock(docModel, zipcName, comp.getParameters()));
			}
			else if (className.equals("Tallezo.ExternalStateTransition"))
			{
				String extName = "__Tallezo_EST" + ++counter;
				// override class name
				comp.setClassName(extName);
				result.add(new VmZipcBlock(docModel, extName, comp.getParameters()));
			}
		}
		return result;
	}
	
	public String getModelica()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("block ");
		buffer.append(_name);
		buffer.append(NEWLINE);
		String attachmentLocation = null;
		String attachmentName = null;
		for(VmSubmodel.VmModelParameter param : _params)
		{
			String paramType = param.getType();
			// Each String parameter with a value overwrites the attachment name and location, so
			// only the last such parameter ends up in the annotation.
			if (paramType.equals("String"))
			{
				String value = param.getValue().getData();
				if (value != null)
				{
					attachmentName = getAttachmentName(value);
					attachmentLocation = storeAttachment(attachmentName);
				}
			}
			buffer.append("    ");
			buffer.append("parameter ");
			buffer.append(paramType);
			buffer.append(" ");
			buffer.append(VmModelicaNameFormatter.formatName(param.getName()));
			Dag dims = param.getDimensions();
			if (dims != null)
			{
				MODELICA_DIMENSION_FORMATTER.print(dims, buffer);
			}
			buffer.append(" = ");
			// The parameter's resolved value is refined first, then references to other parameters
			// in the same list are resolved before printing.
			Dag value = VmSyntaxTools.refineSyntax(VmSimulationGraph.getResolvedValue(param));
			Dag symbolicValue = VmSimulationGraph.resolveSymbolicNames(param.getName(), value, _params);
			MODELICA_FORMATTER.print(symbolicValue, buffer);
			
			buffer.append(";");
			buffer.append(NEWLINE);
		}
		buffer.append("    ");
		// The vector sizes nIn, nOut and nState must be supplied as parameters of the component,
		// since the block declares no other names for them.
		buffer.append("input Real inVec[nIn];");
		buffer.append(NEWLINE);
		buffer.append("    ");
		buffer.append("discrete output Real outVec[nOut];");
		buffer.append(NEWLINE);
		buffer.append("    ");
		buffer.append("discrete Real stateVec[nState];");
		buffer.append(NEWLINE);
		if (attachmentLocation != null)
		{
			buffer.append("    ");
			// Replace with generic file separator
			int index = attachmentLocation.indexOf("\\");
			// Replaces one backslash per pass, e.g. C:\t\a.dll becomes C:/t\a.dll and then
			// C:/t/a.dll.
			while (index >= 0)
			{
				attachmentLocation = attachmentLocation.substring(0, index) + "/" + attachmentLocation.substring(index + 1);
				index = attachmentLocation.indexOf("\\");
			}
			buffer.append("annotation(__Tallezo_ExternalStateTransition(Library(source=\"");
			buffer.append(attachmentName);
			buffer.append("\", target=\"");
			buffer.append(attachmentLocation);
			buffer.append("\")));");
			buffer.append(NEWLINE);
		}
		buffer.append("end ");
		buffer.append(_name);
		buffer.append(";");
		buffer.append(NEWLINE);
		return buffer.toString();
	}

	/**
	 * Appends the platform library extension, including the kernel word size
	 * when known, to the given name.
	 */
	private String getAttachmentName(String value)
	{
		// For value lib on Linux with word size 64 the result is lib.so64; on Mac the word size is
		// 0, giving lib.so.
		String platformExt = "dll"; // Default to Windows
		if (!RuntimePlatform.isWindows())
		{
			platformExt = "so";
		}
		int wordSize = getWordSize();
		if (wordSize > 0)
		{
			platformExt = platformExt + "" + wordSize;
		}
		return value + "." + platformExt;
	}
	
	private String storeAttachment(String attachmentName)
	{
		String result = "";
		VmAttachment attachment = _docModel.getAttachment(attachmentName);
		if (attachment != null)
		{
			try
			{
				String ext = ".dll";
				// The temp file extension is .so only if ".so" occurs after the first character of
				// the name, otherwise .dll.
				if (attachmentName.indexOf(".so") > 0)
				{
					ext = ".so";
				}
				File storeFile = File.createTempFile("tmp", ext);
				FileOutputStream out = new FileOutputStream(storeFile);
				out.write(attachment.getData());
				out.close();
				// Returns the absolute path of the written copy, or the empty string if the
				// document has no such attachment or writing fails.
				result = storeFile.getAbsolutePath();
			}
			catch (FileNotFoundException ex)
			{
				WmiErrorLog.log(ex);
			}
			catch (IOException ioEx)
			{
				WmiErrorLog.log(ioEx);
			}
		}
		return result;
	}
	
	/**
	 * Returns the word size of the kernel. The value is cached after the first
	 * successful query. This method returns 0 on Mac.
	 * 
	 * @return 0 if the default is to be used, otherwise the kernel word size
	 */
	public static int getWordSize()
	{
		int wordSize = 0;
		// Mac skips the kernel query entirely and always reports 0.
		if (!RuntimePlatform.isMac())
		{
			if (_wordSize == null)
			{
				// For runtime platforms other then Mac, need to get kernel size.
				VmMathEngine.VmEngineConnection conn = VmMathEngine.getConnection();
				int kernelId = conn.getKernelID();
				final WordSizeQuery query = new WordSizeQuery(kernelId, null);

				// process() evaluates the command on the kernel; update() stores the parsed result
				// that getWordSize then reads.
				query.process();
				wordSize = query.getWordSize();
				if (wordSize > 0)
				{
					_wordSize = wordSize;
				}
				// The connection is released only after the result has been read from the query.
				conn.release();
			}
			else
			{
				wordSize = _wordSize.intValue();
			}
		}
		return wordSize;
	}
	
	private static class WordSizeQuery extends BlockingEvaluation
	{

		private int _wordSize = 0;
		public WordSizeQuery(int kernelId, KernelListener listener)
		{
			super(kernelId, listener);
		}

		protected String getCommand()
		{
			return "kernelopts(wordsize);";
		}

		protected void update()
		{
			Object pendingResult = this.getPendingResult();
			if (pendingResult instanceof Dag)
			{
				Dag wordSizeDag = (Dag)pendingResult;
				// unwrap a single-element sequence
				if (wordSizeDag.getType() == 29 && wordSizeDag.getLength() == 1)
				{
					wordSizeDag = wordSizeDag.getChild(0);
				}
				// If the pending result is not a Dag, _wordSize keeps its initial 0, which callers
				// treat as the default.
				_wordSize = DagUtil.parseInt(wordSizeDag);
			}
		}
		
		public int getWordSize()
		{
			return _wordSize;
		}
	}

}
