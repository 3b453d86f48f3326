// Stand-in for the framework's marker interface of views that keyboard navigation can step into.
package com.tallezo.mathdoc.view;

public interface WmiTraversableView {
}
