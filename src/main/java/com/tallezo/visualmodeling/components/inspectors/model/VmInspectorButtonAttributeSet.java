package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiEnumeratedAttributeKey;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;

import java.util.HashMap;

public class VmInspectorButtonAttributeSet extends WmiFontAttributeSet
{
    /**
     * The BORDER key value. This key determines which border decoration is drawn around the
     * button. If no border is required, the value is {@link #BORDER_NONE} otherwise
     * {@link #BORDER_ROUND_RECT} draws a rounded rectangle around the button.
     * 
     */
    public static final String BORDER = "border"; //$NON-NLS-1$
    /**
     * Key value for no border decoration
     */
    public static final String BORDER_NONE = "None"; //$NON-NLS-1$
    /**
     * Key value for a rounded rectangle border decoration
     */
    public static final String BORDER_ROUND_RECT = "RoundRect"; //$NON-NLS-1$
    private static final String[] BORDER_STYLES = { BORDER_NONE, BORDER_ROUND_RECT };
    /**
     * Positions of the styles in BORDER_STYLES.
     */
    private static final int BORDER_NONE_INDEX = 0;
    private static final int BORDER_ROUND_RECT_INDEX = 1;

    /**
     * keyMap and KEYS are static, so every instance shares one key map and one key list.
     */
    private static HashMap<String, WmiAttributeKey> keyMap = null;

    private static WmiAttributeKey[] KEYS = null;
    public HashMap<WmiAttributeSet, WmiAttributeSet> getCache()
    {
        // Returns null, so attribute sets of this class get no shared cache.
        return null;
    }

    protected HashMap<String, WmiAttributeKey> getKeyMap()
    {
        return keyMap;
    }

    public WmiAttributeKey[] getKeys()
    {
        // KEYS is built lazily on first call, extending the parent keys with the minimum width and
        // border keys; BACKGROUND_KEY is not part of this list.
        if (KEYS == null)
        {
            KEYS = createExtendedKeySet(super.getKeys(), new WmiAttributeKey[] { MINIMUM_WIDTH_KEY,
                    BORDER_KEY });
        }
        return KEYS;
    }

    protected void setKeyMap(HashMap<String, WmiAttributeKey> keyMap)
    {
        VmInspectorButtonAttributeSet.keyMap = keyMap;
    }

    private boolean _armed; // Button is depressed
    private int _minimumWidth; // minimum display width
    private int _background; // The background color
    private boolean _opaque; // Indicate the background color is user defined
    private int _border; // Index of the decoration to add around the button


    /**
     * The minimum width key indicates the minimum display width for a button.
     */
    public static WmiAttributeKey MINIMUM_WIDTH_KEY = new MinimumWidthKey();
    /**
     * The BACKGROUND_KEY key indicates the background colour of a button.
     */
    public static WmiAttributeKey BACKGROUND_KEY = new BackgroundKey();
    /**
     * Key indicating the border style to decorate the button. Currently supported values are
     * {@link #BORDER_NONE} and {@link #BORDER_ROUND_RECT}.
     */

    public static WmiAttributeKey BORDER_KEY = new BorderKey();

    public static enum BorderStyle
    {
        None, RoundRect
    };

    
    /**
     * Query the pressed state of a Button definition.
     * @return true if the Button is depressed, otherwise false
     */
    public boolean getArmed()
    {
        return _armed;
    }
    
    public void setArmed( boolean arm ){
        _armed = arm;
    }
    public int getMinimumWidth()
    {
        return _minimumWidth;
    }

    public void setMinimumWidth(int width)
    {
        _minimumWidth = width;
    }

    public void setBackground(int background)
    {
        this._background = background;
        // Any explicit background marks the set as opaque, even when the value equals the key's
        // default.
        this._opaque = true;
    }

    /**
     * Remove any user-defined background settings.  After this call, isOpaque() will be false.
     */
    public void resetBackground()
    {
        // The stored colour is kept; only the opaque flag changes, so getBackground still returns
        // the old value.
        this._opaque = false;
    }

    public int getBackground()
    {
        return this._background;
    }

    /**
     * Returns true if this attribute set contains an explicit definition of the background color,
     * as set by a call to setBackground.
     */
    public boolean isOpaque()
    {
        return this._opaque;
    }

    public int getBorder()
    {
        return _border;
    }

    /*
     * setBorder(int borderStyle) sets the style of the border as an index such as BORDER_NONE_INDEX
     * or BORDER_ROUND_RECT_INDEX.
     */
    public void setBorder(int borderStyle)
    {
        this._border = borderStyle;
    }

    
    public void addAttributes(WmiAttributeSet set)
    {
        super.addAttributes(set);
        if(set instanceof VmInspectorButtonAttributeSet ){
            VmInspectorButtonAttributeSet atset = (VmInspectorButtonAttributeSet) set;
            // Background, width, opaque flag and border are copied from the other set; _armed is
            // left unchanged.
            this._background = atset._background;
            this._minimumWidth = atset._minimumWidth;
            this._opaque = atset._opaque;
            this._border = atset._border;
        }
    }

    private static class BorderKey extends WmiEnumeratedAttributeKey
    {
        protected BorderKey()
        {
            super(BORDER, BORDER_STYLES, BORDER_NONE_INDEX);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.mathdoc.model.WmiAttributeKey#getIntValue(com.tallezo.mathdoc.model.WmiAttributeSet)
         */
        public int getIntValue(WmiAttributeSet atts)
        {
            int val = 0;
            if (atts instanceof VmInspectorButtonAttributeSet)
            {
                // A set that is not a VmInspectorButtonAttributeSet reads as 0, and writes to it
                // are ignored.
                val = ((VmInspectorButtonAttributeSet) atts)._border;
            }
            return val;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.mathdoc.model.WmiAttributeKey#setIntValue(com.tallezo.mathdoc.model.WmiAttributeSet,
         * int)
         */
        public void setIntValue(WmiAttributeSet atts, int borderValue)
        {
            if (atts instanceof VmInspectorButtonAttributeSet)
            {
                ((VmInspectorButtonAttributeSet) atts)._border = borderValue;
            }
        }
    }


    public static class OpaqueKey extends WmiBooleanAttributeKey {
        public OpaqueKey()
        {
            super("opaque", false);
        }

        public boolean getBooleanValue(WmiAttributeSet attr)
        {
            // The cast is unchecked and throws ClassCastException for any other attribute set
            // type.
            return ((VmInspectorButtonAttributeSet) attr)._opaque;
        }

        public void setBooleanValue(WmiAttributeSet attr, boolean b)
        {
            ((VmInspectorButtonAttributeSet) attr)._opaque = b;
        }

    }    

    public static class BackgroundKey extends WmiIntAttributeKey
    {
        public BackgroundKey()
        {
            // Default is 0xFFFFFF: 255 in each of the low, middle and high bytes.
            super("background", 255 + (255 << 8) + (255 << 16));
        }
        
        public int getIntValue(WmiAttributeSet attr)
        {
            return ((VmInspectorButtonAttributeSet) attr)._background;
        }

        public void setIntValue(WmiAttributeSet attr, int i)
        {
           ((VmInspectorButtonAttributeSet) attr)._background = i;
        }
    }

    public static class MinimumWidthKey extends WmiIntAttributeKey
    {
        public MinimumWidthKey()
        {
            // Stored under the key name "size" with a default of 12.
            super("size", 12);
        }

        public int getIntValue(WmiAttributeSet attr)
        {
            return ((VmInspectorButtonAttributeSet) attr).getMinimumWidth();
        }

        public void setIntValue(WmiAttributeSet attr, int i)
        {
            ((VmInspectorButtonAttributeSet) attr).setMinimumWidth(i);
        }
    }
 
}
