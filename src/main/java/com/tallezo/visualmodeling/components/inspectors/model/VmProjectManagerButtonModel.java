package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * Like a button model, except always sets the label to blank. Also, takes a string that is the name of the icon to use.
 * The model also loads in a tooltip text
 */
public class VmProjectManagerButtonModel extends VmInspectorButtonModel
{

    /**
     * Icon paths are taken relative to this folder and made absolute with a leading slash.
     */
    private static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/";


    /**
     * @param iconPath
     *            In relation to resources/
     */
    public VmProjectManagerButtonModel(WmiMathDocumentModel model, final String iconPath, final String tooltip)
    {
        // The label is always blank; the icon takes its place.
        super(model, "");

        initialize(iconPath, tooltip);
    }


    /**
     * @param iconPath
     *            In relation to resources/
     */
    public VmProjectManagerButtonModel(WmiMathDocumentModel model, final String iconPath, final String tooltip,
            ButtonType type)
    {
        super(model, "", type);

        initialize(iconPath, tooltip);
    }


    /**
     * If the write lock cannot be taken, nothing is set and the model keeps its default
     * attributes. A write error is logged and not thrown, and the lock is always released.
     */
    public void initialize(final String iconPath, final String tooltip)
    {
        if(!WmiModelLock.writeLock(this, true))
        {
            return;
        }

        try
        {
            VmProjectManagerButtonAttributeSet modelAttributes = new VmProjectManagerButtonAttributeSet();
            // For example, an icon path "a.png" becomes
            // "/com/tallezo/visualmodeling/components/resources/a.png".
            modelAttributes.setIconPath("/" + RESOURCES + iconPath);
            modelAttributes.setTooltipText(tooltip);

            setAttributes(modelAttributes);
        }
        catch(WmiNoWriteAccessException nwae)
        {
            WmiErrorLog.log(nwae);
        }
        finally
        {
            WmiModelLock.writeUnlock(this);
        }
    }


    @Override
    public WmiModelTag getTag()
    {
        return VmInspectorTag.VM_PROJECTMANAGER_BUTTON_TAG;
    }


    @Override
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new VmProjectManagerButtonAttributeSet();
    }
}
