// Stand-in for the framework's marker of a component (such as a palette) that can be docked
// into a WmiDockingHost.
package com.tallezo.mathdoc.components.dockingtools;

public interface WmiDockable {
}
