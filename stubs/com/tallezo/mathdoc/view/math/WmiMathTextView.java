// Stand-in for the framework's interface of views that show a piece of math text (a token).
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiPositionedView;

public interface WmiMathTextView extends WmiPositionedView {
    String getText() throws WmiNoReadAccessException;
}
