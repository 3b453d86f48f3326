/*
 * Supplies the visual-modeling side of license handling to WmiLicenseHandler: first-launch state,
 * the message dialog type, the product name, and a last-warning value persisted in VmProperties
 * under Dialog/LastLicenseWarning. getKernelID reports the connected engine's kernel ID, or -1
 * once a startup failure is flagged.
 */
package com.tallezo.visualmodeling.connection;

import com.tallezo.mathdoc.activation.WmiLicenseHandler;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VmMessageDialog;

/**
 * Class to handle license requests related to the Maplesim connection to Maple.
 * 
 */
public class VmLicenseHandler extends WmiLicenseHandler {

	// shared license lock
	private static final Object MONITOR = new Object();

	/**
	 * Returns one shared static object, so every caller synchronizing on it contends for the same
	 * lock.
	 */
	public static Object getLicenseLock() {
		return MONITOR;
	}

	protected boolean isFirstLaunch() {
		return VmProperties.isFirstLaunch();
	}

	protected WmiMessageDialog createMessageDialog(String message) {
		return new VmMessageDialog(message);
	}
	
	private static final int DAYS_BEFORE_EXPIRY_TO_AFFECT_TOOLBAR = 15;

    protected int getLastWarning() {
		int lastWarning = DAYS_BEFORE_EXPIRY_TO_AFFECT_TOOLBAR;
		String lastWarningStr = VmProperties.getProperty("Dialog", "LastLicenseWarning");
		// An unset, empty or non-numeric property falls back to 15; for example "7" yields 7 and
		// "abc" yields 15.
		if (!(lastWarningStr == null || lastWarningStr.length() == 0)) {
			try {
				lastWarning = Integer.parseInt(lastWarningStr);
			} catch (NumberFormatException nfe) {
				// use default
				lastWarning = DAYS_BEFORE_EXPIRY_TO_AFFECT_TOOLBAR;
			}
		}
		return lastWarning;
	}

    protected void setLastWarning(int lastWarning) {
        VmProperties.setProperty("Dialog", "LastLicenseWarning", Integer.toString(lastWarning));
    }
	
	public String webStoreProductName() {
		return "MapleSim";
	}
	
	public int getKernelID() {
		int kernelID = -1;
		if (!_startupFailure) {
			// The connection is released right after the ID is read.
			VmMathEngine.VmEngineConnection engine = VmMathEngine.getConnection();
			kernelID = engine.getKernelID();
			engine.release();
		}
		return kernelID;
	}


}
