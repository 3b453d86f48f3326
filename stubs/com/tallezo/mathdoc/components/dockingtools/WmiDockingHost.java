// Stand-in for the framework's docking host: a container that dockables are docked into.
package com.tallezo.mathdoc.components.dockingtools;

public interface WmiDockingHost {

    void dock(WmiDockable dockable);

    void undock(WmiDockable dockable);
}
