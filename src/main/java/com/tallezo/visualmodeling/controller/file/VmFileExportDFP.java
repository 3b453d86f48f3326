package com.tallezo.visualmodeling.controller.file;

/**
 * Command to export or save Visual Modeling files to a ".dfp" file type
 *
 */
public class VmFileExportDFP extends VmAbstractTextExport
{
	private static final long serialVersionUID = -3518221816420769017L;



	public VmFileExportDFP() 
	{
		super("File.ExportDFP");
	}

	
	/**
	 * Get the appropriate file extension for a DFP file.
	 * 
	 * @return The appropriate file extension for a DFP file.
	 */
	protected String getFileExtension() {
		return "dfp";
	}


	/**
	 * Get a format description, suitable for file dialog file type.
	 * 
	 * This would be "Dynaflex Pro (DFP) files"
	 * 
	 * @return The format description
	 */
	protected String getFormatDescription() {
		return "Dynaflex Pro (DFP) files";
	}


	/**
	 * Get the saved text flavor (should be the same as the extension for files)
	 * 
	 * @return The text flavor we need to save, if necessary
	 */
	protected String getTextFlavor() {
		// The text flavor is the file extension "dfp", as with the Modelica export.
		return getFileExtension();
	}
	
}
