package com.tallezo.visualmodeling.components.inspectors.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The border style of a button's attributes.
 */
public class VmInspectorButtonAttributeSetTest {

    @Test
    public void borderSetToItsDefaultIsNone() {
        VmInspectorButtonAttributeSet set = new VmInspectorButtonAttributeSet();
        set.addAttribute(VmInspectorButtonAttributeSet.BORDER_KEY, null);
        assertEquals(VmInspectorButtonAttributeSet.BORDER_NONE, set.getAttribute(VmInspectorButtonAttributeSet.BORDER_KEY));
    }
}
