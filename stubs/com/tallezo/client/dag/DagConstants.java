// Stand-in for the framework's shared constant expression tree nodes.
package com.tallezo.client.dag;

public class DagConstants {

    public static final Dag EMPTY = DagUtil.createExpSeqDag(null);
    public static final Dag ZERO = DagUtil.createIntDag(0);
    public static final Dag ONE = DagUtil.createIntDag(1);
    public static final Dag MINUS_ONE = DagUtil.createIntDag(-1);
    public static final Dag NAME_TRUE = DagUtil.createNameDag("true");
}
