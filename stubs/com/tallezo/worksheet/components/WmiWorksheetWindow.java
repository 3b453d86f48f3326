// Stand-in for the worksheet's window interface: a window showing worksheets, in a frame.
package com.tallezo.worksheet.components;

import javax.swing.JFrame;

public interface WmiWorksheetWindow {

    JFrame getFrameWindow();
}
