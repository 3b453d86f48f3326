// Stand-in for the worksheet's "don't ask me again" helper: remembers, in the worksheet settings
// under the dialog's tag, the answer given when the user ticked "don't show again".
package com.tallezo.worksheet.dialog;

import com.tallezo.worksheet.application.WmiWorksheetProperties;
import com.tallezo.worksheet.model.WmiWorksheetPropertiesManager;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

public class WmiDontBugMeDelegate {

    private final String _tag;
    private AbstractButton _toggle;

    public WmiDontBugMeDelegate(String tag) {
        _tag = tag;
    }

    public static AbstractButton createDontBugMeButton() {
        return new JCheckBox("Do not show this message again");
    }

    /** The check box that says whether the answer is to be remembered. */
    public void setToggleButton(AbstractButton toggle) {
        _toggle = toggle;
    }

    protected WmiWorksheetProperties getProperties() {
        return WmiWorksheetPropertiesManager.getInstance().getProperties();
    }

    protected String getPropertiesGroupName() {
        return "Dont Bug Me";
    }

    /** The remembered answer, or null when the dialog is to be shown. */
    public Integer getRememberedAnswer() {
        WmiWorksheetProperties properties = getProperties();
        String value = properties != null ? properties.getProperty(getPropertiesGroupName(), _tag, false) : null;
        if (value != null) {
            try {
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                // not a remembered answer
            }
        }
        return null;
    }

    /** Remembers the answer when the check box is ticked. */
    public void answerGiven(int answer) {
        WmiWorksheetProperties properties = getProperties();
        if (_toggle != null && _toggle.isSelected() && properties != null) {
            properties.setProperty(getPropertiesGroupName(), _tag, Integer.toString(answer), true);
        }
    }
}
