// Stand-in for the worksheet's help launcher: whatever opens a help window for a topic.
package com.tallezo.worksheet.help;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;

public interface WmiHelpLauncher {
    void launchHelp(String topic, WmiMathDocumentModel docModel);
}
