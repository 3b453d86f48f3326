/*
 * Extends the list model with a side table that ties each edit field model in the list to a value
 * of type T, so that the current selection can be turned into that value. getSelectedValue reads
 * the selected index from the attributes, takes the child at that index and looks it up in the
 * table. setValue, getValue and remove maintain the table, and getFields walks its keys.
 */
package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class VmInspectorListProxyModel<T> extends VmInspectorListModel
{

    /**
     * Weak keys: an entry disappears once its field model is no longer strongly referenced
     * elsewhere, even without a call to remove.
     */
    private Map<VmInspectorEditFieldModel, T> _map = new WeakHashMap<VmInspectorEditFieldModel, T>();


    public VmInspectorListProxyModel(WmiMathDocumentModel model)
    {
        super(model);

    }


    public void setValue(VmInspectorEditFieldModel key, T value)
    {
        _map.put(key, value);
    }


    /**
     * Returns null when the attributes are not a list attribute set, when the selected child is
     * not an edit field, or when no value was set for it; for example, selected index 2 looks up
     * whatever getChild(2) returns.
     */
    @SuppressWarnings("unchecked")
    public T getSelectedValue() throws WmiNoReadAccessException
    {
        T result = null;
        WmiAttributeSet selectedIndexAttribute = this.getAttributesForRead();
        if(selectedIndexAttribute instanceof VmInspectorListModel.VmInspectorListAttributeSet)
        {
            VmInspectorListModel.VmInspectorListAttributeSet listAttributes = (com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel.VmInspectorListAttributeSet) selectedIndexAttribute;
            int index = listAttributes.getSelectedIndex();
            WmiModel model = this.getChild(index);
            if(model instanceof VmInspectorEditFieldModel)
            {
                result = _map.get((VmInspectorEditFieldModel) model);
            }

        }
        return result;
    }


    public void remove(VmInspectorEditFieldModel field)
    {
        _map.remove(field);
    }


    public T getValue(VmInspectorEditFieldModel field)
    {
        return _map.get(field);
    }


    /**
     * Iterates the table's keys, not the model's children, so the order follows the hash map
     * rather than the list; remove drops that field's mapping.
     */
    private class ListIterator implements Iterator
    {

        private Iterator<VmInspectorEditFieldModel> _listIterator;
        private VmInspectorEditFieldModel _index;


        public ListIterator()
        {
            _listIterator = _map.keySet().iterator();
        }


        public boolean hasNext()
        {

            return _listIterator.hasNext();

        }


        public Object next()
        {

            return _listIterator.next();
        }


        public void remove()
        {
            _listIterator.remove();

        }

    }


    public Iterator<VmInspectorEditFieldModel> getFields()
    {

        return new ListIterator();
    }

}
