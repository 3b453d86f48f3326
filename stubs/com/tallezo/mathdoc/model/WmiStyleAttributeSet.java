// Stand-in for the framework's named style of a document.
package com.tallezo.mathdoc.model;

public class WmiStyleAttributeSet extends WmiFontAttributeSet {
}
