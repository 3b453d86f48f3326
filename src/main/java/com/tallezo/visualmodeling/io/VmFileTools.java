package com.tallezo.visualmodeling.io;

import com.tallezo.util.WmiConsoleLog;

import java.io.File;

/**
 * A very small library of file tools.
 */
public class VmFileTools
{
	
	/**
	 *  Executes File.delete() within a try/catch block.
	 *  
	 * @param target the file to be deleted.
	 * @return true if the delete was successful, or false otherwise.
	 */
	static public boolean delete(File target)
	{
		boolean result = false;
		// A null or missing target returns false without calling delete, so false does not tell
		// "absent" apart from "could not delete".
		if (target != null && target.exists())
		{
			try
			{
				result = target.delete();
			}
			catch (SecurityException e)
			{
				// A security failure is logged and reported as false rather than thrown to the
				// caller.
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmFileTools.class, e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Executes File.mkdirs() within a try/catch block.
	 * @param target the file to create with directories as necessary.
	 * @return true if the operation was successful, false otherwise.
	 */
	static public boolean mkdirs(File target)
	{
		boolean result = false;
		if (target != null)
		{
			try
			{
				// mkdirs returns false when the directory already exists, so callers cannot treat
				// false alone as failure.
				result = target.mkdirs();
			}
			catch (SecurityException e)
			{
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmFileTools.class, e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the last modified time of the file to the current time, and returns true on success.
	 * 
	 * @param target the file to touch.
	 * @return true if the operation was successful, false otherwise.
	 */
	public static boolean touch(File target)
	{
		boolean result = false;
		if (target != null)
		{
			try
			{
				// Returns false on a null target, on a security failure, or when the file system
				// refuses the new time.
				result = target.setLastModified(System.currentTimeMillis());
			}
			catch (SecurityException e)
			{
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmFileTools.class, e.getMessage());
			}
		}
		
		return result;
	}
}
