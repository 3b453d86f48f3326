// Stand-in for the framework's name node; with no engine present a name has no assigned value.
package com.tallezo.client.dag;

class NameNode extends BranchDag implements NameDag {

    NameNode(String name, Dag[] children) {
        super(8, children, name);
    }

    public Dag getAssignedValue() {
        return null;
    }
}
