// Stand-in for the framework's factory of expression sequence nodes.
package com.tallezo.client.dag;

public class ExpseqDagFactory {

    public static Dag createExpseqDag(Dag[] children) {
        return DagUtil.createExpSeqDag(children);
    }
}
