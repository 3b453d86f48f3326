// Stand-in for the framework's plot model.
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiModel;

public interface PlotModel extends WmiModel {
}
