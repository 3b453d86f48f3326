package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.LinkedList;

/**
 * Base class for model behind instances of buttons used in inspectors.
 */

public class VmInspectorButtonModel extends VmInspectorLabelModel {

    // bit-masks to the state field
    public static final int ARMED;

    public static final int ENABLED;

    public static final int PRESSED;

    public static final int ROLLOVER;

    public static final int SELECTED;

    public static final int IGE_SHIFT;

    public static final int IGE_STATE;

    private static int bitIndex = 0;
    static {
        // Bits are handed out in declaration order, so ARMED=1, ENABLED=2, PRESSED=4, ROLLOVER=8
        // and SELECTED=16; inserting a new flag before SELECTED shifts every later mask and the
        // IGE field.
        ARMED = (1 << bitIndex++);
        ENABLED = (1 << bitIndex++);
        PRESSED = (1 << bitIndex++);
        ROLLOVER = (1 << bitIndex++);
        SELECTED = (1 << bitIndex++);
        // The ignore-guess-enforce index occupies the two bits just above the last flag, so
        // IGE_SHIFT is 5 here.
        IGE_SHIFT = bitIndex;
        // Two bits hold values 0 to 3, which covers IGNORE_INDEX to ENFORCE_INDEX; with the shift
        // of 5 the mask is 0x60.
        IGE_STATE = (0x3 << bitIndex);
    }

    /**
     * These are the values stored in the IGE_STATE bits, not masks; incrementIGEindex cycles
     * through them in this order.
     */
    public static final int IGNORE_INDEX = 0;
    public static final int GUESS_INDEX = 1;
    public static final int ENFORCE_INDEX = 2;

    /**
     * button state - eg can be ARMED | ENABLED | PRESSED
     */
    protected int state = ENABLED;

    private VmInspectorButtonGroup _group;

    private Object _associatedValue = null;

    private ButtonType _buttonType = ButtonType.Plain;

    // determines whether (if true) the action listener is fired upon pressed event
    // otherwise is fired upon released event
    private boolean _fireOnPressed = false;

    // list of listeners which have registered with this button
    private LinkedList<VmInspectorButtonListener> _listeners = new LinkedList<VmInspectorButtonListener>();

    /**
     * public accessor to the type of the button
     *
     * @return the type of this button.
     */
    public ButtonType getType() {
        return _buttonType;
    }

    /**
     * The type of a button
     */
    public static enum ButtonType {

        /**
         * A button that may be clicked but is not maintained in a "selected"-state, or "off"-state.
         * An example would be OK button where repeated pressing the button does not flip between
         * available states (only one state is applicable).
         */
        Plain,

        /**
         * A button that may be clicked and is maintained in a "selected"-state once this button
        * has selected been, or "off"-state respectively.  An example would be a secondary model root
         * whereby pressing the button toggles between showing the hidden model or not.
         */
        Toggle,

        Radio,

        Checkbox,

        IgnoreGuessEnforce;

        /**
         * Default constructor for the enum.
         */
        private ButtonType() {
        }

    }

    /**
     * Minimal constructor.
     *
     * @param document the model to which this button instance is added to.
     * @param text the text label on the button.
     */
    public VmInspectorButtonModel(WmiMathDocumentModel document, String text) {
        // Every button gets its own fresh VmInspectorButtonAttributeSet; the label constructor
        // then adds the Dialog font family to it.
        super(document, text, new VmInspectorButtonAttributeSet());
    }

    /**
     * Constructor which allows specification of the type of the button,
     * e.g. whether this button is a single-click button or a toggle button.
     *
     * @param document the model to which this button instance is added to.
     * @param text the text label on the button.
     * @param type the type of the button, e.g. whether this button is a single-click button or a toggle button.
     */
    public VmInspectorButtonModel(WmiMathDocumentModel document, String text, ButtonType type) {
        // The type is set after construction, so the model is briefly Plain while the superclass
        // constructor runs.
        this(document, text);
        _buttonType = type;
    }

    /**
     * Fire state change on underlying listeners.
     */
    protected void fireStateChange(){
        notifyListeners();
    }

    public void addButtonListener(VmInspectorButtonListener listener) {
        // Adding the same listener twice has no effect, so each listener is notified at most once
        // per event.
        synchronized(_listeners) {
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeButtonListener(VmInspectorButtonListener listener) {
        synchronized(_listeners) {
            if (_listeners.contains(listener)) {
                _listeners.remove(listener);
            }
        }
    }

    private void notifyListeners() {
        // The list is copied under the lock and the callbacks run outside it, so a listener may
        // add or remove listeners while being notified without a concurrent modification.
        VmInspectorButtonListener[] listeners = null;
        synchronized(_listeners) {
            listeners = new VmInspectorButtonListener[_listeners.size()];
            _listeners.toArray(listeners);
        }
        if (listeners != null) {
            for(VmInspectorButtonListener listener : listeners) {
                listener.stateChanged();
            }
        }
    }

    /**
     * Fire action on underlying listeners.
     */
    public void fireActionPerformed(){
        // Same snapshot pattern as notifyListeners; listeners receive this button as the source.
        VmInspectorButtonListener[] listeners = null;
        synchronized(_listeners) {
            listeners = new VmInspectorButtonListener[_listeners.size()];
            _listeners.toArray(listeners);
        }
        if (listeners != null) {
            for(VmInspectorButtonListener listener : listeners) {
                listener.actionPerformed(this);
            }
        }
    }

    /**
     * retrieves the armed-state of this button - this provides the web
     * browser-like behaviour of reversing a button combination (e.g. check/uncheck)
     * only when the left mouse button is pressed over an enabled button, and then is
     * released over the button again.
     *
     * @return boolean on whether or not this button is armed.
     */
    public boolean getArmed() {
        return (state & ARMED) != 0;
    }


    public boolean getEnabled() {
        return (state & ENABLED) != 0;
    }

    public boolean getPressed() {
        return (state & PRESSED) != 0;
    }

    public boolean getRollover() {
        return (state & ROLLOVER) != 0;
    }

    public boolean getSelected() {
        return (state & SELECTED) != 0;
    }

    /**
     * determines whether (if true) the action listener is fired upon pressed event
     * otherwise is fired upon released event
     */
    public boolean getFireOnMousePressed() {
        return _fireOnPressed;
    }

    /**
     * Sets the flag which determines whether action listener is fired upon pressed event,
     * otherwise is fired upon released event (if supplied flag set to false).
     *
     * @param fireOnPressed boolean on how the action listener should be invoked.
     */
    public void setFireOnMousePressed(Boolean fireOnPressed) {
        // Auto-unboxing the Boolean argument throws NullPointerException on null.
        _fireOnPressed = fireOnPressed;
    }

    /**
     * retrieves the current state of the ignore-guess-enforce button model.
     *
     * @return an integer with three available values: IGNORE_INDEX, GUESS_INDEX, or ENFORCE_INDEX.
     */
    public int getIGEindex() {
        // Example: with a state of 0x42 (ENABLED plus bit 6), (0x42 & 0x60) >> 5 gives 2,
        // ENFORCE_INDEX.
        return (state & IGE_STATE) >> IGE_SHIFT;
    }

    /**
     * increments the ignore-guess-enforce state of the button model.
     */
    public void incrementIGEindex() throws WmiNoWriteAccessException{
        // Wraps around: ENFORCE_INDEX is followed by IGNORE_INDEX, so repeated calls cycle through
        // 0, 1, 2.
        int toRet = getIGEindex();
        toRet++;
        if (toRet > ENFORCE_INDEX) {
             toRet = IGNORE_INDEX;
        }
        setIGEindex(toRet);
    }

    /**
     * Sets the ignore-guess-enforce state of the button model.
     *
     * @param index the value to which the inded of IGE-button is set, can be one
     * of the following: IGNORE_INDEX, GUESS_INDEX, or ENFORCE_INDEX.
     *
     * @throws WmiNoWriteAccessException
     */
    public void setIGEindex(int index) throws WmiNoWriteAccessException {
        // unset any previous state, then set the new state by shifting
        // index by IGE_SHIFT
        state &= ~IGE_STATE;
        // The index is not range-checked; a value above 3 spills into bits outside IGE_STATE, and
        // a negative value sets high bits.
        state |= (index << IGE_SHIFT);
        // Unlike the other setters, this marks the document dirty instead of notifying button
        // listeners, and it does so even when the index is unchanged.
        WmiMathDocumentModel doc = this.getDocument();
        if (doc != null) {
            doc.markDirty(this);
        }
    }

    /**
     * Sets the armed-state of this button - this provides the web
     * browser-like behaviour of reversing a button combination (e.g. check/uncheck)
     * only when the left mouse button is pressed over an enabled button, and then is
     * released over the button again.
     *
     * @param armed boolean on whether or not this button is armed.
     */
    public void setArmed(boolean armed) {
        // A disabled button cannot be armed or disarmed, and listeners are notified only on a real
        // change.
        if ( (getArmed() != armed) && getEnabled() ) {
            if (armed) {
                state |= ARMED;
            }
            else {
                state &= ~ARMED;
            }
            fireStateChange();
        }
    }

    /**
     * Sets the enabled-state of this button.
     *
     * @param enabled boolean on whether or not this button is enabled.
     */
    public void setEnabled(boolean enabled) {
        // Listeners are not notified when the value is unchanged.
        if (getEnabled() == enabled) {
            return;
        }
        if (enabled) {
            state |= ENABLED;
        }
        else {
            // Clearing PRESSED and ARMED directly, rather than through their setters, means
            // disabling fires no action event and only one state change.
            state &= ~ENABLED;
            // since button is disabled make sure it is not armed or pressed
            state &= ~PRESSED;
            state &= ~ARMED;
        }
        fireStateChange();
    }

    /**
     * sets the pressed-state of the button.
     *
     * @param pressed boolean on whether or not this button is pressed.
     */
    public void setPressed(boolean pressed) {
        // Disabled buttons ignore press changes, which is why setEnabled clears PRESSED itself.
        if ( (pressed != getPressed()) && getEnabled() ) {
            if (pressed) {
                state |= PRESSED;
            }
            else {
                state &= ~PRESSED;
            }
            // The action fires only while armed, and only on the edge chosen by _fireOnPressed:
            // pressing when it is true, releasing when it is false. The action is delivered before
            // the state change.
            if ((getPressed() == _fireOnPressed) &&
                    getArmed()) {
                fireActionPerformed();
            }
            fireStateChange();
        }
    }

    /**
     * sets the rolledover-state of the button.
     *
     * @param rollover boolean on whether or not this button is in a rolledover-state.
     */
    public void setRollover(boolean rollover) {
        // Rollover is tracked even while disabled, unlike the other flags.
        if (rollover == getRollover()) {
            return;
        }
        if (rollover) {
            state |= ROLLOVER;
        }
        else {
            state &= ~ROLLOVER;
        }
        fireStateChange();
    }

    /**
     * sets the selected-state of the button.
     *
     * @param selected boolean on whether or not this button is in a selected-state.
     */
    public void setSelected(boolean selected) {
        // Selection cannot change while the button is disabled, so a group must enable a button
        // before selecting or clearing it.
        if ( (selected != getSelected()) && getEnabled() ) {
            if (selected) {
                state |= SELECTED;
            }
            else {
                state &= ~SELECTED;
            }
            fireStateChange();
        }
    }

    /**
     * an associated value specific to this button (handy for button group
     * which need to retrieve selected button together with corresponding
     * value associated with this button.
     *
     * @return an object which is associated with this button (eg can be a string on a radio button).
     */
    public Object getAssociatedValue() {
        return _associatedValue;
    }

    /**
     * an associated value specific to this button (handy for button group
     * which need to retrieve selected button together with corresponding
     * value associated with this button.
     *
     * @param value an object to be associated with this button (eg can be a string on a radio button).
     */
    public void setAssociatedValue(Object value) {
        _associatedValue = value;
    }

    public void setButtonGroup(VmInspectorButtonGroup group) {
        _group = group;
    }

    public VmInspectorButtonGroup getButtonGroup() {
        return _group;
    }

    /**
     * accessor tag of the model.
     *
     * @return the tag associated with this model.
     */
    public WmiModelTag getTag() {
        return VmInspectorTag.VM_BUTTON_TAG;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new VmInspectorButtonAttributeSet();
    }

    /**
     *
     * An interface of methods which need to be implemented by the caller to determine how
     * a click on a given button needs to be handled
     */
    public static interface VmInspectorButtonListener {

        /**
         * determines what actions are executed whenever button is clicked/moved over/released
         */
        public abstract void actionPerformed(VmInspectorButtonModel sourceButton);

        /**
         * determines what actions are to be executed whenever a button's state changes.
         */
        public abstract void stateChanged();

    }

    /**
     * An adapter for the button method, where only methods-of-interest are to be implemented.
     * A good example of when such an adapter is used: when stateChanged is not to be
     * implemented, etc.
     */
    public static abstract class VmInspectorButtonAdapter implements VmInspectorButtonListener {

        /**
         * determines what actions are executed whenever button is clicked/moved over/released
         */
        public void actionPerformed(VmInspectorButtonModel sourceButton) {
            // base implementation - needs to be overriden
        }

        /**
         * determines what actions are to be executed whenever a button's state changes.
         */
        public void stateChanged() {
            // base implementation - needs to be overriden
        }

    }

}
