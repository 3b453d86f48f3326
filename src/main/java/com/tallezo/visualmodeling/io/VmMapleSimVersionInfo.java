package com.tallezo.visualmodeling.io;

import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

/**
 * Utility class for querying MapleSim version-number information.
 * In particular, it is used to resolve differences in the file format
 * between MapleSim versions.
 *
 */
public class VmMapleSimVersionInfo implements VmExportConstants
{
	public static final String MANIFEST_FILENAME = "MapleSimVersion.manifest";


	private static final String RESOURCE_DIR = "com.tallezo.visualmodeling.io.modelica.resources.Version"; //$NON-NLS-1$

	private static final WmiResourcePackage RESOURCE_PKG = WmiResourcePackage.getResourcePackage(RESOURCE_DIR);
	
	private String _libraryModelicaVersion;
	
	private String _libraryMapleSimVariant;
	
	private int _MapleSimMajorVersion;
	
	private int _MapleSimMinorVersion;

	/**
	 * Constructs a VmMapleSimVersion instance populated with the default
	 * version values from the resource package.
	 */
	public VmMapleSimVersionInfo()
	{
		_libraryModelicaVersion = getString("defaultModelicaVersion"); //$NON-NLS-1$
		_libraryMapleSimVariant = getString("defaultModelicaVariant"); //$NON-NLS-1$
		_MapleSimMajorVersion = getInt("defaultMapleSimMajorVersion"); //$NON-NLS-1$
		_MapleSimMinorVersion = getInt("defaultMapleSimMinorVersion"); //$NON-NLS-1$
	}

	/**
	 * Constructs a VmMapleSimVersionInfo record.
	 *
	 * @param majorVersionNumber   A value corresponding to the major version-number of the current release of MapleSim.
	 * @param minorVersionNumber   A value corresponding to the minor version-number of the current release of MapleSim.
	 * @param modelicaVersion      The version of the modelica library supported by the MapleSim version number.
	 * @param MapleSimVariant      A string corresponding to MapleSim modelica model version.
	 */
	public VmMapleSimVersionInfo(int majorVersionNumber, int minorVersionNumber, String modelicaVersion,
		String MapleSimVariant)
	{
		_MapleSimMajorVersion = majorVersionNumber;
		_MapleSimMinorVersion = minorVersionNumber;
		_libraryMapleSimVariant = MapleSimVariant;
		_libraryModelicaVersion = modelicaVersion;
	}

	/**
 	 * Constructs a VmMapleSimVersionInfo instance from a zip file entry.
 	 * Major- or minor-version values that cannot be parsed are ignored.
 	 * 
	 * @param zipModel      The zip file from which to load the entry.
	 * @param manifestEntry The zip entry to load and parse.
	 * 
	 * @throws IOException  If there is an issue reading the version information.
	 */
	public VmMapleSimVersionInfo(ZipFile zipModel, ZipEntry manifestEntry)
		throws IOException
	{
		// The manifest is decoded as UTF-8 and split on CR and LF, so both Unix and Windows line
		// endings parse the same way.
		byte[] info = VmModelReader.loadContent(zipModel, manifestEntry);

		String manifestStr = new String(info, "UTF-8"); //$NON-NLS-1$
		StringTokenizer tokenizer = new StringTokenizer(manifestStr, "\r\n", false); //$NON-NLS-1$

		while (tokenizer.hasMoreTokens())
		{
			String assignment = tokenizer.nextToken();

			// Ignore comments.
			if (assignment.startsWith("#")) //$NON-NLS-1$
			{
				continue;
			}
			
			assignment = assignment.trim();

			// Ignore blank lines
			if (assignment.length() == 0)
			{
				continue;
			}

			// Does this line contain a valid assignment statement?
			int assignIndex = assignment.indexOf("="); //$NON-NLS-1$
			// Index 0 means the name is empty, so "=3" is skipped as well as lines with no '='.
			if (assignIndex > 0)
			{
				// Only the first '=' splits the line, so "ModelicaVersion=a=b" gives the value
				// "a=b".
				String varName = assignment.substring(0, assignIndex);
				String varValue = assignment.substring(assignIndex + 1);

				varName = varName.trim();
				varValue = varValue.trim();

				// Names match case-insensitively, and a key that appears again overrides the
				// earlier value.
				if(varName.compareToIgnoreCase("MapleSimMajorVersion") == 0) //$NON-NLS-1$
			    {
					try
			        {
			            // An unparsable number keeps the field's prior value, which is 0 because
			            // this constructor never loads the defaults.
			            int majorVersionNumber = Integer.parseInt(varValue);
			            _MapleSimMajorVersion = majorVersionNumber;
			        }
			        catch (NumberFormatException nfe)
			        {
			        }
					
			    }
				else if(varName.compareToIgnoreCase("MapleSimMinorVersion") == 0) //$NON-NLS-1$
			    {
					try
			        {
			            int minorVersionNumber = Integer.parseInt(varValue);
			            _MapleSimMinorVersion = minorVersionNumber;
			        }
			        catch (NumberFormatException nfe)
			        {
			        }
			    }
				else if(varName.compareToIgnoreCase("ModelicaVersion") == 0) //$NON-NLS-1$
			    {
					_libraryModelicaVersion = varValue;
			    }
				else if(varName.compareToIgnoreCase("MapleSimVariant") == 0) //$NON-NLS-1$
			    {
					_libraryMapleSimVariant = varValue;
			    }
			}
		}
	}

	/**
	 * Configures the VmMapleSimVersionInfo instance with the current version (and variant number, etc.)
	 * of the Modelica library bundled with MapleSim.
	 */
	public void markUpdated()
	{
		// Replaces every field, so any values read from a manifest are lost.
		_libraryModelicaVersion = VmModelicaLibrary.CURRENT_MODELICA_VERSION;
		_libraryMapleSimVariant = getString("currentModelicaVariant"); //$NON-NLS-1$

		_MapleSimMajorVersion = getInt("currentMapleSimMajorVersion"); //$NON-NLS-1$
		_MapleSimMinorVersion = getInt("currentMapleSimMinorVersion");		 //$NON-NLS-1$
	}

	
	public int getMajorVersionNumber()
	{
		return _MapleSimMajorVersion;
	}
	
	public int getMinorVersionNumber()
	{
		return(_MapleSimMinorVersion);
	}
	
	public String getModelicaVersion()
	{
		return _libraryModelicaVersion;
	}
	
	
	public String getMapleSimVariant()
	{
		return _libraryMapleSimVariant;
	}
	
	/**
	 * Gets an VmMapleSimVersion instance populated with the default version values.
	 */
	public static VmMapleSimVersionInfo getDefaultVersion()
	{
		return new VmMapleSimVersionInfo();
	}
	
	/**
	 * Gets an VmMapleSimVersion instance corresponding to the current
	 * release of Maplesim, including the version of Modelica shipped by Maplesim. 
	 */
	public static VmMapleSimVersionInfo getCurrentVersion()
	{
		VmMapleSimVersionInfo currentVersion = new VmMapleSimVersionInfo();
		currentVersion.markUpdated();
		
		return currentVersion;
	}

	private String getString(String key)
	{
		return RESOURCE_PKG.getStringForKey(key);
	}

	private int getInt(String key)
	{
		// A missing or non-numeric resource value yields 0 rather than an error.
		int result = 0;
		String val = RESOURCE_PKG.getStringForKey(key);
		try
		{
			if (val != null)
			{
				result = Integer.parseInt(val.trim());
			}
		}
		catch (NumberFormatException e)
		{
			result = 0;
		}

		return result;
	}

	/**
	 * Displays a warning message indicating that the model file the user attempted to load
	 * was MapleSim version is newer than the current version. 
	 * Unless the user chooses to continue, the document is closed.
	 * 
	 * @param vmDoc  The currently loaded document.
	 */
	public void displayNewerVersionWarning(VmDocumentModel vmDoc)
	{
		final VmMessageDialog dialog = new VmMessageDialog(RESOURCE_DIR, VisualModelerFrameWindow.getInstance());
        final VmDocumentModel vmDocument = vmDoc;
		dialog.setTitle("WARNING"); //$NON-NLS-1$
		// The message type and option type are passed as raw codes to VmMessageDialog, whose
		// meaning is defined there.
		dialog.setMessageType(105);
		dialog.setMessage("NEWER_FILE_WARNING"); //$NON-NLS-1$
		dialog.setOptionType(2);

        // The dialog is deferred to the Swing event thread, so this method returns before the user
        // answers and the document may close later.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int choice = dialog.showDialog();
                // Any answer other than 2 closes the document, including dismissing the dialog.
                if (choice != 2)
                {
                    WmiModelObserver obs = vmDocument.getObserver();
                    // Walks the observer chain and stops at the first WmiView; only that view's
                    // document is closed.
                    while (obs != null)
                    {
                        if (obs instanceof WmiView)
                        {
                            WmiMathDocumentView docView = ((WmiView)obs).getDocumentView();
                            if (docView instanceof VmDocumentView)
                            {
                                VisualModelerFrameWindow.closeDocument((VmDocumentView)docView);
                            }
                            VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
                            if (frame != null)
                            {
                                frame.repaint();
                            }
                            break;
                        }
                        obs = obs.getNextObserver();
                    }
                }
            }
        });
	}
	
	/**
	 * Determines whether the version of MapleSim used to create the model file
	 * requires uses the old-style Manhattanization algorithm.
	 * 
	 * Note that the manifest stores the version number that was current when the file
	 * was saved. MapleSim 3.2.2 will store the following version-info in the manifest:
	 * majorVersion=3
	 * minorVersion=2
	 * 
	 * @return true if the file was saved by MapleSim 3.2 or earlier, and 
	 * requires repair (fix) by manhattanization, or false otherwise.
	 */
	public boolean requiresManhattanizationFix()
	{
		boolean result = false;
		// Examples: 2.x is true, 3.0 through 3.2 are true, 3.3 and 4.0 are false.
		if (_MapleSimMajorVersion < 3)
		{
			result = true;
		}
		else if (_MapleSimMajorVersion == 3)
		{
			if (_MapleSimMinorVersion <= 2)
			{
				result = true;
			}
		}

		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuffer toStringBuf = new StringBuffer();
		toStringBuf.append("MapleSimMajorVersion = "); //$NON-NLS-1$
		toStringBuf.append(_MapleSimMajorVersion);
		// Output uses the same key = value lines the manifest constructor parses, one field per
		// line.
		toStringBuf.append(NEWLINE);
		toStringBuf.append("MapleSimMinorVersion = "); //$NON-NLS-1$
		toStringBuf.append(_MapleSimMinorVersion);
		toStringBuf.append(NEWLINE);
		toStringBuf.append("ModelicaVersion = "); //$NON-NLS-1$
		toStringBuf.append(_libraryModelicaVersion);
		toStringBuf.append(NEWLINE);
		toStringBuf.append("MapleSimVariant = "); //$NON-NLS-1$
		toStringBuf.append(_libraryMapleSimVariant);
		toStringBuf.append(NEWLINE);

		return toStringBuf.toString();	
	}
}
