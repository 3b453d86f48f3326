/*
 * Turns table components of a simulation graph into generated lookup-table models, and rewrites
 * attachment parameters of other components into data file paths. The static getLookupTables walks
 * every component once. For each table component it sets a new MSIMLookup class name, strips the
 * table parameters, stores the data attachment through the document model and builds the matching
 * subclass, which then emits Modelica text. One map, shared across the whole walk, stores each
 * attachment file once per call. The dfp.full system property, read per instance, chooses between
 * the command-based piecewise form and the blackbox interpolation form.
 */
package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class VmLookupTable implements VmExportConstants
{
	/**
	 * Resource bundle from which the missing-table console message is looked up.
	 */
	private static String RESOURCE_PATH = "com.tallezo.visualmodeling.connection.resources.Connection";

	private String _classname;
	private String _datafile;
	private int _column;
	private int _degree;
	
	/**
	 * True only when the dfp.full system property parses as true, case-insensitively through
	 * Boolean.valueOf. It switches getCommand and getModelica together, so the two stay
	 * consistent.
	 */
	private boolean _full;
	
	public VmLookupTable(String classname, String datafile, int column, int degree)
	{
		_classname = classname;
		// Backslashes become forward slashes, so "C:\data\t.csv" is kept as "C:/data/t.csv" in the
		// generated strings; datafile must not be null.
		_datafile = datafile.replace("\\", "/");
		_column = column;
		_degree = degree;
		
		String full = System.getProperty("dfp.full");
		_full = (full!=null) ? Boolean.valueOf(full).booleanValue() : false;
	}

	public String getClassName()
	{
		return _classname;
	}
	
	public String getDatafile()
	{
		return _datafile;
	}
	
	public int getColumn()
	{
		return _column;
	}
	
	public int getDegree()
	{
		return _degree;
	}

	public String toString() {
		return _classname+": "+getCommand();
	}
	
	public abstract String getVar();
	
	/**
	 * Returns null when full mode is off, so callers must treat a null command as meaning no
	 * piecewise generation.
	 */
	public final String getCommand()
	{
		if (_full)
		{
			return getCommandString();
		}
		return null;
	}
	
	public abstract String getModelicaBlackbox(String command);
	
	public abstract String getModelicaPiecewise(String command);
	
	/**
	 * Builds the Maple call from the data file, the column, the subclass's variable name and the
	 * degree. For a 1D table on "a.csv" with column 2 and degree 1 it yields Lookup1D("a.csv",2,
	 * u, 1, true);.
	 */
	public String getCommandString()
	{
		return "MapleSim:-Modelica:-GenerateModelica:-LookupTables:-Lookup1D(\"" + getDatafile() + "\"," + getColumn() + ", " + getVar() + ", " + getDegree() + ", true);";
	}
	
	/**
	 * In full mode the given command is embedded in the piecewise model. Every blackbox form shown
	 * ignores the command and calls the interpolation function on the data file instead.
	 */
	public final String getModelica(String command)
	{
		if (_full)
		{
			return getModelicaPiecewise(command);
		}
		return getModelicaBlackbox(command);
	}
	
	/**
	 * Changes the graph's components in place: table components get new class names and trimmed
	 * parameter lists, and attachment parameters elsewhere are replaced by stored file paths.
	 * Returns the tables in the order the graph's name iterator yields components; an empty graph
	 * gives an empty list.
	 */
	public static List<VmLookupTable> getLookupTables(VmDocumentModel model, VmSimulationGraph graph)
	{
		// Counter for generated class names; the pre-increment makes the first table MSIMLookup1,
		// the second MSIMLookup2, and so on.
		int index = 0;
		List<VmLookupTable> ltables = new ArrayList<VmLookupTable>();
		
		Iterator<String> components = graph.getComponentNames();
		
		// Keyed by attachment base name and extension, so a file used by several components is
		// stored only once in a single call.
		Map<String, String> attachmentstore = new HashMap<String, String>();
		while (components.hasNext())
		{
			VmGraphComponent c = graph.getComponent(components.next());
			String compclass = c.getClassName();
			
			// Any class under "Tallezo.Tables." counts, so an unlisted table class falls through
			// to the time table branch below.
			if (compclass.startsWith("Tallezo.Tables.") || compclass.equals("Tallezo.LookupTable1D") || compclass.equals("Tallezo.TimeLookupTable"))
			{
				// create a new lookup table
				
				String newclass = "MSIMLookup"+(++index);
				// The component now refers to the generated class, so the table's Modelica must be
				// emitted under this same newclass name.
				c.setClassName(newclass);
				
				List<VmModelParameter> parameters = c.getParameters(); 

				VmModelParameter column = null;
				VmModelParameter skiprows = null;
				VmModelParameter data = null;
				VmModelParameter smoothness = null;
				VmModelParameter offset = null;
				VmModelParameter startTime = null;
				// Defaults used when a parameter is absent: linear degree 1, zero offset and zero
				// start time.
				int degree = 1;
				double offsetNum = 0;
				double startTimeNum = 0;

				// get the parameters
				Iterator<VmModelParameter> iter = parameters.iterator();
				while (iter.hasNext())
				{
					VmModelParameter current = iter.next();
					if (current.getName().equals("column"))
					{
						column = current;
					}
					else if (current.getName().equals("skiprows"))
					{
						skiprows = current;	
					}
					else if (current.getName().equals("data"))
					{
						data = current;
					}
					else if (current.getName().equals("smoothness"))
					{
						smoothness = current;
						// Any smoothness other than LinearSegments raises the degree to 3; when
						// there is no smoothness parameter the degree stays 1.
						if (!DagUtil.isNameNamed(current.getValue(), "Modelica.Blocks.Types.Smoothness.LinearSegments"))
						{
							degree = 3;
						}
					}
					else if (current.getName().equals("offset"))
					{
						offset = current;
						
						// A non-numeric offset value leaves offsetNum at 0 without any message.
						if (DagUtil.isNumeric(current.getValue()))
						{
							offsetNum = DagUtil.parseDouble(current.getValue());
						}
					}
					else if (current.getName().equals("startTime"))
					{
						startTime = current;
						
						if (DagUtil.isNumeric(current.getValue()))
						{
							startTimeNum = DagUtil.parseDouble(current.getValue());
						}
					}
				}

				// remove the parameters we don't want to propagate through.
				List<VmModelParameter> newparams = new ArrayList<VmModelParameter>();
				// A copy is edited so that the used parameters can be removed from it and the
				// result installed with setParameters at the end.
				newparams.addAll(parameters);
				if (column!=null)
				{
					newparams.remove(column);
				}
				if (skiprows!=null)
				{
					newparams.remove(skiprows);
				}
				if (smoothness!=null)
				{
					newparams.remove(smoothness);
				}
				if (offset!=null)
				{
					newparams.remove(offset);
				}
				if (startTime!=null)
				{
					newparams.remove(startTime);
				}

				// Stays empty when there is no data parameter, and the empty value triggers the
				// Table_Not_Found message below.
				String savedFilename = "";
				// Name used in the store key when the id has no period and the document has no
				// such attachment, which gives the key "none.".
				String filename = "none";
				String extension = "";
				if (data!=null)
				{
					newparams.remove(data);
					
					// get the attachment
					String attachid = data.getValue().getData();
					
					// An id with a period is split at its last period, so "run.1.csv" gives name
					// "run.1" and extension "csv"; an id without a period is looked up as a
					// document attachment.
					int period = attachid.lastIndexOf(".");
					if (period>-1)
					{
						filename = attachid.substring(0, period);
						extension = attachid.substring(period+1);
					}
					else
					{
						// get the attachment from the document
						VmAttachment a = model.getAttachment(attachid);
						if (a!=null)
						{
							filename = a.getName();
							extension = a.getExtension();
						}
					}
					
					// do I already know this file?
					savedFilename = attachmentstore.get(filename + "." + extension);
					if (savedFilename == null)
					{
						// store the attachment and get the datafile path to use in the Modelica
						savedFilename = model.storeAttachment(filename, extension);
						
						// store this filename
						attachmentstore.put(filename + "." + extension, savedFilename);
					}
				}				
				c.setParameters(newparams);
			
				// Reported only when a frame window and a console panel exist, so runs without the
				// window skip the message; the table is still created with an empty data file.
				if ((savedFilename.length()==0) && (VisualModelerFrameWindow.getInstance()!=null))
				{
					VmConsolePanel instance = VisualModelerFrameWindow.getConsolePanel();
					if (instance!=null)
					{
						WmiResourcePackage pckg = WmiResourcePackage.getResourcePackage(RESOURCE_PATH);
						String message =  WmiMessageDialog.mapResource(pckg, "Table_Not_Found", new String[]{c.getComponentName()});
						instance.addInfoMessage(DagUtil.createStringDag(message));
					}
				}
				
				// Column and skip rows default to 0 when their parameters are absent.
				int col = 0;
				if (column!=null)
				{
					col = DagUtil.parseInt(column.getValue());
				}

				int skip = 0;
				if (skiprows!=null)
				{
					skip = DagUtil.parseInt(skiprows.getValue());
				}
				
				VmLookupTable table = null;
				// Both the short and the Tables-prefixed 1D class names map to the 1D table; a 2D
				// table gets no column and no skip rows.
				if (compclass.equals("Tallezo.LookupTable1D") || compclass.equals("Tallezo.Tables.LookupTable1D"))
				{
					table = new VmLookupTable1D(newclass, savedFilename, col, degree, skip);
				}
				else if (compclass.equals("Tallezo.Tables.LookupTable2D"))
				{
					table = new VmLookupTable2D(newclass, savedFilename, degree);
				}
				else if (compclass.equals("Tallezo.Tables.VoltageTable"))
				{
					table = new VmLookupTableVoltage(newclass, savedFilename, col, degree, offsetNum, startTimeNum, skip);
				}
				else if (compclass.equals("Tallezo.Tables.CurrentTable"))
				{
					table = new VmLookupTableCurrent(newclass, savedFilename, col, degree, offsetNum, startTimeNum, skip);
				}
				else
				{
					table = new VmLookupTableTime(newclass, savedFilename, col, degree, offsetNum, startTimeNum, skip);
				}
				
				ltables.add(table);
			}
			else
			{
				// check for attachment parameters
				List<VmModelParameter> parms = c.getParameters();
				if (parms!=null)
				{
					Iterator<VmModelParameter> iter = parms.iterator();
					// Created on the first attachment parameter, so a component without one keeps
					// its parameter list untouched.
					List<VmModelParameter> newparams = null;
					while (iter.hasNext())
					{
						VmModelParameter current = iter.next();
						
						String type = current.getType();
						if ((type!=null) &&
						    (type.equals("MapleSimDataAttachment") || type.equals("MapleSimAttachment") || type.equals("MapleSim.Attachment")))
						{
							
							if (newparams==null)
							{
								newparams = new ArrayList<VmModelParameter>();
								newparams.addAll(parms);
							}

							// kill the old parameter
							newparams.remove(current);
							
							Dag value = current.getValue();
							if (value==null)
							{
								continue;
							}
							
							// get the attachment
							String attachid = value.getData();
							
							String filename = "";
							String extension = "";
							int period = attachid.lastIndexOf(".");
							if (period>-1)
							{
								filename = attachid.substring(0, period);
								extension = attachid.substring(period+1);
							}
							else
							{
								// get the attachment from the document
								VmAttachment a = model.getAttachment(attachid);
								if (a!=null)
								{
									filename = a.getName();
									extension = a.getExtension();
								}
							}
							
							// do I already know this file?
							String savedFilename = attachmentstore.get(filename + "." + extension);
							if (savedFilename == null)
							{
								// store the attachment and get the datafile path to use in the Modelica
								savedFilename = model.storeAttachment(filename, extension);
								
								// store this filename
								attachmentstore.put(filename + "." + extension, savedFilename);
							}
							
							// put in the path to the data file instead
							savedFilename = savedFilename.replace('\\', '/');
							
							// The new parameter is appended, so attachment parameters move to the
							// end of the component's list, keeping their name, type and comment.
							newparams.add(new VmModelParameter(current.getName(), current.getType(), DagUtil.createStringDag(savedFilename), current.getComment()));
						}
					}
					
					if (newparams!=null)
					{
						c.setParameters(newparams);					
					}
				}
			}
		}

		return ltables;
	}
}
