// Stand-in for the framework's general expression tree node.
package com.tallezo.client.dag;

import java.util.Arrays;

public class BranchDag implements Dag {

    private final int _type;
    private Dag[] _children;
    private final String _data;
    private Dag _attributes;

    BranchDag(int type, Dag[] children, String data) {
        _type = type;
        _children = children == null ? new Dag[0] : children.clone();
        _data = data;
    }

    public int getType() {
        return _type;
    }

    public int getLength() {
        return _children.length;
    }

    public Dag getChild(int index) {
        return index >= 0 && index < _children.length ? _children[index] : null;
    }

    public Dag[] getChildrenAsArray() {
        return _children.clone();
    }

    public void setChild(int index, Dag child) {
        _children[index] = child;
    }

    public void setChildren(Dag[] children) {
        _children = children == null ? new Dag[0] : children.clone();
    }

    public void addChild(Dag child) {
        _children = Arrays.copyOf(_children, _children.length + 1);
        _children[_children.length - 1] = child;
    }

    public String getData() {
        return _data;
    }

    public String getDataOnly() {
        return _data;
    }

    public Dag getAttributes() {
        return _attributes;
    }

    void setAttributes(Dag attributes) {
        _attributes = attributes;
    }

    public Dag copy() {
        BranchDag result = (BranchDag) Dag.createDag(_type, _children, _data, false);
        result._attributes = _attributes;
        return result;
    }

    public Dag deepCopy() {
        Dag[] children = new Dag[_children.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = _children[i] == null ? null : _children[i].deepCopy();
        }
        BranchDag result = (BranchDag) Dag.createDag(_type, children, _data, false);
        result._attributes = _attributes == null ? null : _attributes.deepCopy();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Dag)) {
            return false;
        }
        Dag dag = (Dag) other;
        return _type == dag.getType() && java.util.Objects.equals(_data, dag.getData())
                && Arrays.equals(_children, dag.getChildrenAsArray());
    }

    @Override
    public int hashCode() {
        return 31 * (31 * _type + java.util.Objects.hashCode(_data)) + Arrays.hashCode(_children);
    }

    @Override
    public String toString() {
        return DagBuilder.lPrint(this);
    }
}
