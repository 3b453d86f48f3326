// Stand-in for the framework's selection of a run of text between two positions.
package com.tallezo.mathdoc.view;

public interface WmiViewPathInterval extends WmiSelection {
}
