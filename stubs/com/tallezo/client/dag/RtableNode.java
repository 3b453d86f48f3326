// Stand-in for the framework's rectangular table node. Its children are the storage order (an
// integer), the dimensions (a list of integers) and the entries (a list, column by column).
package com.tallezo.client.dag;

class RtableNode extends BranchDag implements RtableDag {

    private final int _order;
    private final RtableData _table;

    RtableNode(Dag[] children, String data) {
        super(38, children, data);
        if (getLength() == 3 && DagUtil.isInt(getChild(0)) && DagUtil.isList(getChild(1)) && DagUtil.isList(getChild(2))) {
            Dag dimensionList = getChild(1);
            int[] dimensions = new int[dimensionList.getLength()];
            for (int i = 0; i < dimensions.length; i++) {
                dimensions[i] = DagUtil.parseInt(dimensionList.getChild(i));
            }
            _order = DagUtil.parseInt(getChild(0));
            _table = new RtableData(dimensions, getChild(2).getChildrenAsArray());
        } else {
            _order = 0;
            _table = new RtableData(new int[] { getLength() }, getChildrenAsArray());
        }
    }

    public int getOrder() {
        return _order;
    }

    public RtableData getTableData() {
        return _table;
    }
}
