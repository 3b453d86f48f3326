// Stand-in for the worksheet's "don't ask me again" message dialog: not shown again (its
// remembered answer is returned instead) once the user ticked its check box.
package com.tallezo.worksheet.dialog;

import com.tallezo.mathdoc.dialog.WmiMessageDialog;

import javax.swing.JFrame;

public class WmiDontBugMeDialog extends WmiMessageDialog {

    private static final long serialVersionUID = 1L;

    /** Remembers the answer; the subclass sets it, with its tag. */
    protected WmiDontBugMeDelegate delegate;

    public WmiDontBugMeDialog(String resourcePath, JFrame parent) {
        super(resourcePath, parent);
    }

    public int showDialog() {
        Integer remembered = delegate != null ? delegate.getRememberedAnswer() : null;
        if (remembered != null) {
            return remembered;
        }
        int answer = super.showDialog();
        // A cancelled dialog (answer 1) is asked again next time.
        if (delegate != null && answer != 1) {
            delegate.answerGiven(answer);
        }
        return answer;
    }
}
