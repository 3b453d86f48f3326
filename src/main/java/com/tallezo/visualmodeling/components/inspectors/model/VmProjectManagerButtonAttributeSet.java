/*
 * Adds an icon path and tooltip text to the inspector button attributes, each reachable by name
 * through a string attribute key. IconPathKey and TooltipTextKey cast the set they are given and
 * call its getters and setters, and addAttributes copies both fields when merging another set of
 * this type.
 */
package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;

public class VmProjectManagerButtonAttributeSet extends VmInspectorButtonAttributeSet
{

    private String _iconPath;
    private String _tooltip;

    public final static String ICON_PATH = "iconPath";
    public final static String TOOLTIP_TEXT = "tooltip";
    /**
     * Shared key instances; each key's constructor gives an empty string as its default.
     */
    public static WmiAttributeKey ICON_PATH_KEY = new IconPathKey();
    public static WmiAttributeKey TOOLTIP_TEXT_KEY = new TooltipTextKey();


    public String getIconPath()
    {
        return _iconPath;
    }


    public void setIconPath(String iconPath)
    {
        this._iconPath = iconPath;
    }


    public String getTooltipText()
    {
        return _tooltip;
    }


    public void setTooltipText(String tooltipText)
    {
        this._tooltip = tooltipText;
    }


    /**
     * Runs the inherited merge first, then copies both fields from another set of this type,
     * replacing the current values even when the source holds null; a set of another type changes
     * only what the inherited merge changes.
     */
    public void addAttributes(WmiAttributeSet attributes)
    {
        super.addAttributes(attributes);

        if(attributes instanceof VmProjectManagerButtonAttributeSet)
        {
            VmProjectManagerButtonAttributeSet buttonAttributes = (VmProjectManagerButtonAttributeSet) attributes;
            _iconPath = buttonAttributes._iconPath;
            _tooltip = buttonAttributes._tooltip;
        }
    }


    public static class IconPathKey extends WmiStringAttributeKey
    {

        public IconPathKey()
        {
            super(ICON_PATH, "");
        }


        /**
         * Expects a VmProjectManagerButtonAttributeSet; any other set makes the cast throw
         * ClassCastException.
         */
        public String getStringValue(WmiAttributeSet set)
        {
            return ((VmProjectManagerButtonAttributeSet) set).getIconPath();
        }


        public void setStringValue(WmiAttributeSet set, String value)
        {
            ((VmProjectManagerButtonAttributeSet) set).setIconPath(value);
        }

    }


    public static class TooltipTextKey extends WmiStringAttributeKey
    {

        public TooltipTextKey()
        {
            super(TOOLTIP_TEXT, "");
        }


        /**
         * Like IconPathKey, this casts without a check, so it too needs a
         * VmProjectManagerButtonAttributeSet.
         */
        public String getStringValue(WmiAttributeSet set)
        {
            return ((VmProjectManagerButtonAttributeSet) set).getTooltipText();
        }


        public void setStringValue(WmiAttributeSet set, String value)
        {
            ((VmProjectManagerButtonAttributeSet) set).setTooltipText(value);
        }

    }
}
