// Stand-in for the framework's key of an attribute that takes one of a list of named values;
// the value is the index, written as the name.
package com.tallezo.mathdoc.model;

public abstract class WmiEnumeratedAttributeKey extends WmiAbstractAttributeKey {
    private final String[] _options;

    public WmiEnumeratedAttributeKey(String name, String[] options, int defaultIndex) {
        super(name, Integer.valueOf(defaultIndex));
        _options = options;
    }

    public abstract int getIntValue(WmiAttributeSet set);

    public abstract void setIntValue(WmiAttributeSet set, int value);

    public Object getValue(WmiAttributeSet set) {
        int index = getIntValue(set);
        return index >= 0 && index < _options.length ? _options[index] : Integer.valueOf(index);
    }

    public void setValue(WmiAttributeSet set, Object value) {
        int index = ((Integer) getDefaultValue()).intValue();
        if (value instanceof Number) {
            index = ((Number) value).intValue();
        } else if (value != null) {
            String text = value.toString().trim();
            boolean found = false;
            for (int i = 0; i < _options.length && !found; i++) {
                if (_options[i].equalsIgnoreCase(text)) {
                    index = i;
                    found = true;
                }
            }
            if (!found) {
                try {
                    index = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    // keeps the default
                }
            }
        }
        setIntValue(set, index);
    }
}
