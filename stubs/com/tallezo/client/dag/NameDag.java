// Stand-in for the framework's name node, which may carry the value the engine assigned to it.
package com.tallezo.client.dag;

public interface NameDag extends Dag {

    Dag getAssignedValue();
}
