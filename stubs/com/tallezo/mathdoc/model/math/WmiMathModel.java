// Stand-in for the framework's typeset math model.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiModel;

public interface WmiMathModel extends WmiModel {
}
