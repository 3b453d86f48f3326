package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.dialog.WmiDialogTextField;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.controller.VmNameCompletion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * This class is a search field used to find classes by fullname.  The fullname
 * for a particular class is <library-name>.<class-name>, for example Physical.Resistor.
 * Searches can be done on either of the parts of the fullname.
 */
public class VmClassSearchField extends WmiDialogTextField implements KeyListener{

    private static final long serialVersionUID = -9179394841182779655L;

	/**
     * The maximum number of menu items the popup can have.
     */
    public static final int MAX_COMPLETIONS = 20;

    /**
     * this stores the last active popup.  Necessary so that it can be hidden when its
     * no longer available
     */
    private JPopupMenu _menu = null;
    
    /**
     * Any interested listeners to the search field.  This will allow the owners of this
     * search field to be notified of the update, and provide different responses.
     */
    private List<SearchFieldListener> _searchListeners = new ArrayList<SearchFieldListener>();
    
    /**
     * Updating the search field title from the popup menu will triger a document update, so we will need to 
     * ignore the document update otherwise you end up looping.  We don't want to ignore the update to the field
     * after typing because then the popup wouldn't be made visible.
     */
    private boolean _ignoreUpdate = false;
    
    /**
     * The full name of the active class.
     */
    private String _activeClassName = null;
    
    /**
     * When the menu is being updated by key pressing, we run into some issues with updating the caret position due to both
     * the update coming from the menu and the field.  This stores where the caret should be after the next update (i.e. after
     * the menu has been set visible).
     */
    private int _updateCaretPos = -1;
    
    /**
     * Simple constructor.
     * @param columns -- the number of columns this field will use.
     */
    protected VmClassSearchField(int columns) {
        this(columns, SwingUtilities.LEFT);
    }
    
    /**
     * Constructor.
     * @param columns -- the number of columns this field will use.
     * @param popupAlignment the alignment to use when displaying the popup menu.  Must be one fo javax.swing.SwingUtilities.
     */
    protected VmClassSearchField(int columns, int popupAlignment) {
        super(columns);
        // The listener registers itself on this field's document and key events in its
        // constructor, so the new instance needs no reference kept.
        this.new ClassFieldListener(this, popupAlignment);
        addKeyListener(this);
    }
    
    /**
     * Called when the field is clicked on and needs to be updated.  All listeners will be notified, but the
     * choose dialog should be the one that makes actual selection updates.
     * @param fullName -- the full name of the new active class
     */
    protected void updateField(String fullName) {
        setText(VmButton.getButtonTitle(fullName));
        _activeClassName = fullName;
        setToolTipText(VmButton.getButtonTooltip(fullName));
        
        Iterator<SearchFieldListener> iter = _searchListeners.iterator();
        while(iter.hasNext()){
            SearchFieldListener next = iter.next();
            next.searchFieldUpdateNotification();
        }
    }
    
    /**
     * Add a new listener to be notified when the search field has been updated.
     * @param listener -- the newly interested listener.
     */
    public void addListener(SearchFieldListener listener){
        _searchListeners.add(listener);
    }
    
    /**
     * Remove a listener that was once listening to the update of the search field.
     * @param listener -- the listener that used to listen but no longer does.
     */
    public void removeListener(SearchFieldListener listener){
        _searchListeners.remove(listener);
    }
    
    /**
     * Get the full name of the active class.  This will return null if the field has been updated
     * via any means other than clicking one of the search items.
     * @return the active class.
     */
    public String getActiveClassName(){
        return _activeClassName;
    }
    
    /**
     * Listen to key presses in the main search field.  If the down key is pressed, and we have results,
     * the down key will make them visible, and have the invoker set to this field.  That way, the two
     * will allow us to share the listeners.
     */
    @Override
    public void keyTyped(KeyEvent kEvent) {
        //nothing
    }
    
    @Override
    public void keyPressed(KeyEvent kEvent) {
        if(kEvent.getKeyCode() == KeyEvent.VK_DOWN){
            // Re-shows the popup with this field as invoker only when another component owns it,
            // so focus and keys stay shared with the field; the event is consumed only in that
            // case.
            if(_menu != null && _menu.getInvoker() != this){
                _menu.setVisible(false);
                _menu.setInvoker(this);
                _menu.setVisible(true);
                kEvent.consume();
            }
        }
    }
    
    @Override
    public void keyReleased(KeyEvent kEvent) {
        //nothing
    }
    
    
    /**
     * A listener for when the search field is updated, allowing other objects to react to such actions.
     */
    public interface SearchFieldListener{
        
        /**
         * Called when the search field has been updated, allowing listeners to react.
         */
        public void searchFieldUpdateNotification();
        
        /**
         * called when the search is complete, and we poulate the menu.
         */
        public void searchCompleteNotification(int numItems);
    }
    
    /**
     * A menu item used by the completion menu.
     *
     */
    private static class SearchFieldMenuItem extends JMenuItem {
        
        /**
         * The full name
         */
        String _fullName;
        
        /**
         * Constructor
         * @param fullName -- the full name of the item to create.  This will be converted to a button title.
         */
        public SearchFieldMenuItem(String fullName) {
            super();
            _fullName = fullName;
            setText(VmButton.getButtonTitle(fullName));
        }
        
        /**
         * get the full name of the item.
         * @return the full name of the item.
         */
        public String getFullName(){
            return _fullName;
        }
    }
    
    /**
     * An adapter used to listen to the GUI field, plus various other components when popping up.
     * 
     * @see VmClassSearchField
     *
     */
    protected class ClassFieldListener extends KeyAdapter implements DocumentListener, KeyListener{
        
        /**
         * The field these listeners are attached to.
         */
        private VmClassSearchField _field;
        
        /**
         * The alignment to use in the popup when its shown.
         */
        int _alignment = SwingUtilities.LEFT;
        
        /**
         * a Constructor
         * @param field -- the associated search field
         * @param alignment -- the alignment to use when showing the popup menu.
         */
        ClassFieldListener(VmClassSearchField field, int alignment){
            this(field);
            _alignment = alignment;
        }
        
        /**
         * Create a ClassFieldListener to listen to the provided field component.
         * @param field -- the field to listen to
         */
        ClassFieldListener(VmClassSearchField field){
            _field = field;
            Document doc = field.getDocument();
            doc.addDocumentListener(this);
            field.addKeyListener(this);
        }
        
        @Override
        public void insertUpdate(DocumentEvent e) {
            queueUpdate();
        }
        
        @Override
        public void removeUpdate(DocumentEvent e) {
            queueUpdate();
        }
        
        @Override
        public void changedUpdate(DocumentEvent e) {
            queueUpdate();
        }
        
        /**
         * Document events fire while the document is locked for the edit, so the completion update
         * is deferred until after the edit completes and the text is readable.
         */
        private void queueUpdate(){
            SwingUtilities.invokeLater(
                    new Runnable(){
                        @Override
                        public void run(){
                            update();
                        }
                    }
            );
        }
        
        @Override
        public void keyPressed(KeyEvent kEvent){
            if(kEvent.getKeyCode() == KeyEvent.VK_ENTER){
                if(_menu != null){
                    int numSubComps = _menu.getComponentCount();
                    for(int i = 0; i < numSubComps; i++){
                        Component curComp = _menu.getComponent(i);
                        if(curComp instanceof SearchFieldMenuItem){
                            SearchFieldMenuItem nextItem = (SearchFieldMenuItem)curComp;
                            if(nextItem.isArmed()){
                                //we found the highlighted item
                                String fullName = nextItem.getFullName();
                                // Set before updateField, whose setText fires document events; the
                                // queued update then sees the flag and skips rebuilding the popup.
                                _ignoreUpdate = true;
                                _field.updateField(fullName);
                                break;
                            }
                        }
                    }
                    // The popup is hidden on Enter whether or not an item was armed.
                    _menu.setVisible(false);
                }
            } 
        }
        
        /**
         * Update all the listeners
         */
        private void update(){
            // The flag is cleared one event later rather than at once, so every update queued by
            // the same setText still runs after it and is skipped.
            if(_ignoreUpdate){
                SwingUtilities.invokeLater(
                        new Runnable(){
                            @Override
                            public void run(){
                                _ignoreUpdate = false;
                            }
                        }
                );
            } else {
                _activeClassName = null;
                Document doc = _field.getDocument();
                try {
                    // Captured before the popup is shown, because showing it and requesting focus
                    // can move the caret; displayPopup restores this position afterwards.
                    _updateCaretPos = _field.getCaretPosition();
                    // Matching is done on lower-cased text, so the search ignores case in what was
                    // typed.
                    Iterator<String> options = VmNameCompletion.getCompletions(doc.getText(0, doc.getLength()).toLowerCase(), MAX_COMPLETIONS);
                    
                    // Any earlier popup is always discarded, so at most one popup exists and a
                    // stale one never stays visible.
                    if(_menu != null){
                        _menu.setVisible(false);
                        _menu = null;
                    }
                    
                    int numOptions = 0;
                    // A null iterator reports zero items; an empty but non-null one reports
                    // MAX_COMPLETIONS instead of zero, and no popup is shown.
                    if(options != null){
                        if(options.hasNext()){
                            numOptions = displayPopup(options);
                        } else {
                            // Listeners receive MAX_COMPLETIONS here, not the number of matches.
                            numOptions = MAX_COMPLETIONS;
                        }
                    }
                    for(SearchFieldListener next : _searchListeners){
                        next.searchCompleteNotification(numOptions);
                    }
                    
                } catch (BadLocationException e) {
                    WmiErrorLog.log(e);
                }
            }
        }
        
        /**
         * Displays the popup item based on the provided iterator
         * @param iter -- iterator of full names for the completions
         * @return the number of items in the popup menu
         */
        private int displayPopup(Iterator<String> iter) {
            // Returns how many names the iterator gave; this is also the number of menu items.
            int numOptions = 0;
            _menu = new JPopupMenu();
            while(iter.hasNext()){
                numOptions++;
                JMenuItem next = new SearchFieldMenuItem(iter.next());
                ActionListener menuListener = new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent actEvent){
                        Object source = actEvent.getSource();
                        if(source instanceof SearchFieldMenuItem){
                            SearchFieldMenuItem item = (SearchFieldMenuItem)source;
                            String fullName = item.getFullName();
                            // Same guard as the Enter path, so a click choice does not trigger a
                            // new completion search.
                            _ignoreUpdate = true;
                            _field.updateField(fullName);
                        }
                    }
                };
                next.addActionListener(menuListener);
                _menu.add(next);
            }
            int menuX, menuY;
            
            //if necessary, move the popup so that it matrches the right edge of the field.
            menuX = 0;
            if(_alignment == SwingUtilities.RIGHT){
                // With right alignment the popup's right edge lines up with the field's; for
                // example, a 200 wide field and a 150 wide menu give x = 50, and a wider menu
                // gives a negative x.
                menuX = _field.getWidth() - _menu.getPreferredSize().width;
            }
            // Placed directly below the field.
            menuY = _field.getHeight();
            
            _menu.show(_field, menuX, menuY);
            // Focus goes back to the field so typing can continue while the popup is open.
            _field.requestFocus();
            SwingUtilities.invokeLater(
                    new Runnable(){
                        @Override
                        public void run(){
                            int length = _field.getDocument().getLength();
                            // The stored position is clamped to the current text length, since the
                            // text may have shrunk before this runs and setCaretPosition rejects
                            // positions past the end.
                            if(length < _updateCaretPos){
                                _updateCaretPos = length;
                            }
                            _field.setCaretPosition(_updateCaretPos);
                        }
                    }
            );
            _menu.addMouseListener(new MenuMouseListener());
            return numOptions;
        }
        
        private class MenuMouseListener extends MouseAdapter {
            @Override
            public void mouseEntered(MouseEvent mEvent){
                // re-show the popup with the field as its invoker
                _menu.setVisible(false);
                _menu.setInvoker(_field);
                _menu.setVisible(true);
            }
        }
    }
}
