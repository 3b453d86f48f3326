// Stand-in for the framework's rectangular table (array/matrix) node.
package com.tallezo.client.dag;

public interface RtableDag extends Dag {

    int getOrder();

    RtableData getTableData();
}
