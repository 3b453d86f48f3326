// Stand-in for the framework's marker interface of views that scroll their own content.
package com.tallezo.mathdoc.view;

public interface WmiScrollableContainerView {
}
