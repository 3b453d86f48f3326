// Stand-in for the framework's rectangular table contents: the dimensions and the entries,
// stored column by column.
package com.tallezo.client.dag;

public class RtableData implements RtableDagData {

    private final int[] _dimensions;
    private final Dag[] _entries;

    RtableData(int[] dimensions, Dag[] entries) {
        _dimensions = dimensions;
        _entries = entries;
    }

    public int[] getDimensions() {
        return _dimensions.clone();
    }

    public Dag getDagAt(int index) {
        return _entries[index];
    }

    public Dag getDagAt(int row, int column) {
        return _entries[column * _dimensions[0] + row];
    }

    public float getFloatAt(int index) {
        Dag entry = _entries[index];
        if (!DagUtil.isNumeric(entry)) {
            throw new NumberFormatException(DagBuilder.lPrint(entry));
        }
        return (float) DagUtil.parseDouble(entry);
    }
}
