/*
 * Shows a message dialog whose title and text keys come from the components resource package, with
 * fixed message-type and option-type codes passed to the VmMessageDialog base.
 */
package com.tallezo.visualmodeling.components;

public class VmResourceUpdatedDialog extends VmMessageDialog {

	private static final long serialVersionUID = 8097740590403511479L;

	private static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
	private static final String TITLE_KEY = "resource_updated_title";
	private static final String TEXT_KEY = "resource_updated_text";

	public VmResourceUpdatedDialog() {
		super(RESOURCES);
		setTitle(TITLE_KEY);
		setMessage(TEXT_KEY);
		setMessageType(104);
		setOptionType(6);
	}
}
