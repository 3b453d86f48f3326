// Stand-in for the framework's expression tree node: a type code, child nodes and a data string.
package com.tallezo.client.dag;

public interface Dag {

    int getType();

    int getLength();

    Dag getChild(int index);

    Dag[] getChildrenAsArray();

    void setChild(int index, Dag child);

    void setChildren(Dag[] children);

    void addChild(Dag child);

    String getData();

    String getDataOnly();

    Dag getAttributes();

    Dag copy();

    Dag deepCopy();

    /**
     * A node of the type with the children and the data (kept as its text). The flag is taken
     * for the framework's signature; the program always passes false and it changes nothing.
     */
    static Dag createDag(int type, Dag[] children, Object data, boolean flag) {
        String text = data == null ? null : data.toString();
        if (type == 38) {
            return new RtableNode(children, text);
        }
        if (type == 8) {
            return new NameNode(text, children);
        }
        return new BranchDag(type, children, text);
    }
}
