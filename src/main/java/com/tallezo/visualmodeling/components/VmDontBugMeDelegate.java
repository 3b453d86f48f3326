/*
 * Connects the base don't-bug-me delegate to the application's worksheet properties and to one
 * fixed property group, for the tag passed to the constructor.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.worksheet.application.WmiWorksheetProperties;
import com.tallezo.worksheet.dialog.WmiDontBugMeDelegate;

public class VmDontBugMeDelegate extends WmiDontBugMeDelegate  
{
    public VmDontBugMeDelegate(String aTag)
    {
        super(aTag);
    }

    /* (non-Javadoc)
     * @see com.tallezo.worksheet.dialog.WmiDontBugMeDelegate#getProperties()
     */
    protected WmiWorksheetProperties getProperties()
    {
        return VmProperties.getWorksheetPropertiesDelegate();
    }

    /* (non-Javadoc)
     * @see com.tallezo.worksheet.dialog.WmiDontBugMeDelegate#getPropertiesGroupName()
     */
    protected String getPropertiesGroupName()
    {
        // The same group name is returned for every tag.
        return "Confirmation Dialogs";
    }
}
