/*
 * Renames name nodes after the superclass adjustment, including names it flattened from x[1] style
 * indexing. A name equal to mapFrom becomes mapTo, and a dotted name keeps its tail. For example,
 * with mapFrom "a" and mapTo "b", "a.x.y" becomes "b.x.y", while "ab.x" is unchanged.
 */
package com.tallezo.visualmodeling.connection;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

public class VmNameMappingAdjustor extends VmTableRefAdjustor {

    private String _mapFrom;

    private String _mapTo;

    public VmNameMappingAdjustor(String mapFrom, String mapTo) {
        _mapFrom = mapFrom;
        _mapTo = mapTo;
    }

    @Override
    protected Dag postfixUpdate(Dag in) {
        Dag val;
        val = super.postfixUpdate(in);
        if (val.getType() == 8) {
            String id = val.getData();
            if (id != null) {
                if (id.equals(_mapFrom)) {
                    val = DagUtil.createNameDag(_mapTo);
                } else {
                    int dot = id.indexOf(".");
                    // Only the text before the first dot is compared, and a name starting with a
                    // dot is never mapped.
                    if (dot > 0) {
                        String head = id.substring(0, dot);
                        if (_mapFrom.equals(head)) {
                            val = DagUtil.createNameDag(_mapTo + id.substring(dot));
                        }
                    }
                }
            }
        }
        return val;
    }

    @Override
    protected boolean applyNameFormatting() {
        return false;
    }
}
