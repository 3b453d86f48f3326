package com.tallezo.visualmodeling.controller.file.dialog;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDecoratedPalette;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmModelicaImportPalette;
import com.tallezo.visualmodeling.components.VmPalette;
import com.tallezo.visualmodeling.components.VmUserPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPalette;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.file.VmFileOpen;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.modelica.VmModelicaParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This class is used to manage which palettes are visible in the palette manager.
 *
 */
public class VmLibraryManagementDlg extends VmDialog implements ListSelectionListener {

    /**
     * Generated serial UID 
     */
    private static final long serialVersionUID = -8420582277220242196L;
    // resources...
    private static final String RESOURCE_PATH = "com.tallezo.visualmodeling.controller.file.resources.File"; //$NON-NLS-1$
    private static final WmiResourcePackage RESOURCES = WmiResourcePackage.getResourcePackage(RESOURCE_PATH);
    private static final String COMPONENT_RESOURCE_PATH = "com.tallezo.visualmodeling.components.resources.Components";//$NON-NLS-1$
    // constants...
    public static final int SELECTED_COLUMN = 1;
    public static final int ICON_COLUMN = 0;
    public static final int NAME_COLUMN = 2;
    // fields...
    private LibraryTable _table = null;
    private JButton _remove = null;
    private static String _addFilename = null;
    private static Object _addMonitor = new Object();
    private static List<String> _ignorePaletteList;
    
    static {
        WmiResourcePackage componentsPackage = WmiResourcePackage.getResourcePackage(COMPONENT_RESOURCE_PATH);
        _ignorePaletteList = new ArrayList<String>();
        _ignorePaletteList.add(WmiDialog.mapResource(componentsPackage, "Model_Tree_Label"));           //$NON-NLS-1$
        _ignorePaletteList.add(WmiDialog.mapResource(componentsPackage, "Stored_Results_Label"));      //$NON-NLS-1$
        _ignorePaletteList.add(WmiDialog.mapResource(componentsPackage, "Subsystem_Library_Label"));   //$NON-NLS-1$
    }
    
    public VmLibraryManagementDlg(Frame owner) {
        super(owner, true);
        
        // The title is a resource key that the dialog resolves.
        setTitle("LIBRARY_MANAGEMENT_TITLE"); //$NON-NLS-1$
        layoutDialog();
    }

    /*
     * (non-Javadoc)
     * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
     */
    @Override
    protected void addComponents() {
        Container pane = getContentPane();

        pane.setLayout(new BorderLayout());
        
        pane.add(createHelpLabel(), BorderLayout.CENTER);
        pane.add(createLibraryToggleTable(), BorderLayout.NORTH);
        pane.add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Creates a panel containing the explanatory label shown under the table.
     * 
     * @return the panel holding the label
     */
    private JPanel createHelpLabel() {
        JPanel labelPanel = new JPanel();
        JLabel l = createLabel("PALETTE_VISIBILITY_LABEL");    //$NON-NLS-1$
        Font f = l.getFont();
        int size = f.getSize();
        // The help text is drawn two points smaller, except with CJK fonts, where it keeps its
        // full size.
        if (!RuntimeLocale.usesCJKFont()) {
            size -= 2; 
        }
        l.setFont(f.deriveFont(Font.PLAIN, size));

        l.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        labelPanel.setLayout( new BoxLayout(labelPanel, BoxLayout.Y_AXIS) );
        labelPanel.add(l);
        labelPanel.add(Box.createVerticalStrut(4));
        return labelPanel;
    }

    /**
     * Creates the table panel for library management
     * 
     * @return a JPanel containing the table to manage library names
     */
    private JPanel createLibraryToggleTable() {
        JPanel tablePanel = new JPanel();
        tablePanel.setBackground(Color.WHITE);
        tablePanel.setOpaque(true);
        tablePanel.setLayout(new BorderLayout());
        tablePanel.setBorder( BorderFactory.createLineBorder(Color.BLACK) );

		// Create JTable
		Set<String> libraryNames = this.getPalettes();
        _table = new LibraryTable(libraryNames);

        JScrollPane scroller = new JScrollPane(_table);
        _table.setShowGrid(false);
        _table.setIntercellSpacing( new Dimension(0, 0) );
        _table.getSelectionModel().addListSelectionListener(this);

        tablePanel.add(scroller, BorderLayout.CENTER);
        
        return tablePanel;
    }
    
    /**
     * Creates the panel holding the add, remove, OK and cancel buttons.
     * @return the button panel
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        
        final int buttonSpacing = 5;
        
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton add = createButton("ADD_LIBRARY_LABEL");  //$NON-NLS-1$
        add.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                add();   		    // add user library to the list 
            }
        });
        
        _remove = createButton("REMOVE_LIBRARY_LABEL");  //$NON-NLS-1$
        // The remove button stays disabled until a selection qualifies for it.
        _remove.setEnabled(false); 
        _remove.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                 _table.markSelectedItemsForDeletion();
                 updateButtonsFromSelection();
            }
        });
        
        buttonPanel.add(add);
        buttonPanel.add( Box.createHorizontalStrut(buttonSpacing) );

        buttonPanel.add(_remove);
        buttonPanel.add( Box.createHorizontalGlue() );
        
        WmiDialogButton okButton = createOKButton();
        WmiDialogButton cancelButton = createCancelButton();
        
        // Swap positions for OK/Cancel
        if (RuntimePlatform.isMac()) {
            buttonPanel.add(cancelButton);
            buttonPanel.add( Box.createHorizontalStrut(buttonSpacing));
            buttonPanel.add(okButton);
               
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add( Box.createHorizontalStrut(buttonSpacing));
            buttonPanel.add(cancelButton);
        }
        
        return buttonPanel;
    }
    
    /**
     * @return the names of the palettes to list, sorted ignoring case
     */
    private Set<String> getPalettes() {
        // Sorting ignores case, so two palette names that differ only in case appear as a single
        // row.
        Set<String> set = new TreeSet<String>( new CaseInsensitiveStringComparator() );
        
        for (Iterator<String> it = VmPalette.getPaletteNames(); it.hasNext(); ) {
            String name = it.next();
            VmPalette palette = VmPalette.getPalette(name);

            // Palettes that are listed in _ignorePaletteList, that have no palette object, or that
            // belong to the project manager are left out of the table.
            if (name != null && 
                !_ignorePaletteList.contains( name ) &&
                palette != null &&
                !(palette instanceof VmProjectManagerPalette) ) {
                set.add( name );
            }
        }
        return set;
    }
    
    /*
     * (non-Javadoc)
     * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
     */
    protected String getResourcePath() {
        return VmLibraryManagementDlg.RESOURCE_PATH;
    }

    /**
     * @see WmiDialog#okAction()
     */
    protected void okAction() {
        // The dialog closes only when the update was not cancelled.
        if ( _table.updatePalettes() ) {
            super.okAction();
        }
    }
    
    /**
     * a way to add to the palettes disply...
     */
    protected void add() {

        // Use the File.OpenLibrary command, if it exists, otherwise cons up
        // our own.. 
        WmiCommand command = WmiCommand.getCommandInstance("File.OpenLibrary");//$NON-NLS-1$

        if (command == null) {
            command = new AddLibraryCommand();
        }
        
        try {
            // The command stores the chosen file in _addFilename under this same monitor. The lock
            // is reentrant on this thread, so reading and clearing the field here is consistent
            // with that write.
            synchronized( _addMonitor) {
                command.doCommand(null);
                if ( _addFilename != null ) {
                    _table.addUserLibrary(_addFilename);
                    // The field is cleared after use so the next add does not reuse a stale file.
                    _addFilename = null;
                }
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
    }
    
    public void valueChanged(ListSelectionEvent event) {
        updateButtonsFromSelection();
    }

    /**
     * @param selectedRow the table row
     * @return the palette named in the row, or null if the row is out of range
     */
    private VmPalette getPaletteForEntryAt(int selectedRow) {
        VmPalette palette = null;

        if (selectedRow >= 0 && selectedRow < _table.getRowCount()) {
            palette = VmPalette.getPalette(_table.getModel().getValueAt(selectedRow, NAME_COLUMN).toString());
        }
        
        return palette;
    }

    private Set<Integer> getSelectedRowSet() {
        int[] selectedRows = _table.getSelectedRows();
        Set<Integer> selectedRowsSet = new HashSet<Integer>();
        
        for (int i = 0; i < selectedRows.length; i++) {
            selectedRowsSet.add(new Integer(selectedRows[i]));
        }
        
        return selectedRowsSet;
    }

    /**
     * Find the index of a component in a container.
     * 
     * @param container the container
     * @param component the component to find
     * @return int index of the component, or -1 is not a member.
     */
    private static int getIndex( Container container, Component component ) {
         
        int index = -1;
        int limit = container.getComponentCount();
        
        for ( int i = 0; i < limit; i++ ) {
            if ( container.getComponent(i) == component ) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Removes a palette, and the decoration following it, from its container.
     * 
     * @param palette the palette to remove
     */
    public static void removePaletteGui( VmPalette palette ) {
        Container container = palette.getParent();
        
        if (container != null ) {
            synchronized(container.getTreeLock() ) {

                // Remove palette.
                
                // A decoration component may follow the palette in its container;
                // it is removed together with the palette.
                
                int paletteIndex = getIndex(container, palette);
                int max = container.getComponentCount();
                
                // The palette must be found and must not be the last component, so that a
                // following component exists. With 5 components, index 4 is skipped and index 3
                // checks component 4.
                if (paletteIndex >= 0 && paletteIndex < (max - 1) ) {
                    Component nextComponent = container.getComponent(paletteIndex + 1);
                    
                    // Only a component that is not itself a palette is treated as this palette's
                    // decoration, so the next palette is never removed.
                    if (!(nextComponent instanceof VmPalette) ) {
                        // remove decoration
                        container.remove(nextComponent);
                    }
                }
                // The decoration goes first, because once the palette is removed its index no
                // longer locates the following component.
                container.remove(palette);
                                       	
                // Release the palette
                palette.release();
            }
        }
    }
    
    /**
     * Updates the enabled state and the label of the remove button from the current selection.
     */
    private void updateButtonsFromSelection() {
        boolean customSelection = true;
        boolean selection       = false;
        boolean delete          = false;
        boolean undelete        = false;

        // Enable the button if there is a selection, 
        for (Integer selectedRow : getSelectedRowSet()) {
            selection = true;
            VmPalette palette = getPaletteForEntryAt(selectedRow);

            // Newly added rows count as removable even before a palette exists for them.
            if (palette instanceof VmUserPalette || palette instanceof VmModelicaImportPalette ||
                _table._model.isNewlyAdded(selectedRow)) {
                LibraryTable.TableEntry entry = _table._model._entries.get(selectedRow);
                
                if (entry._deleteScheduled) {
                    delete = true;
                } else {
                    undelete = true;
                }
                
            } else {
                // There are items in the selection which cannot be used with the remove
                // button, so disable it
                customSelection = false;
                break;
            }
        }

        if (_remove != null) {
            // Enable only if all of the selected entries are user libraries.
            _remove.setEnabled( selection && customSelection && (undelete ^ delete ) );
            // When every selected entry is already scheduled for deletion, the button offers to
            // undo the removal instead.
            if ( selection && customSelection && !undelete) {
                _remove.setText(RESOURCES.getStringForKey("UNREMOVE_LIBRARY_LABEL")); //$NON-NLS-1$
            } else {
                _remove.setText(RESOURCES.getStringForKey("REMOVE_LIBRARY_LABEL")); //$NON-NLS-1$
            }
        }
    }

    private static class DeleteFileFailureDialog extends VmDialog {

        /**
         * Generated serial version UID
         */
        private static final long serialVersionUID = 6264951059149534283L;

        File _file;

        public DeleteFileFailureDialog(File file) {
            super(VisualModelerFrameWindow.getInstance());

            setTitle("File_Delete_Failure.title");
            _file = file;
            layoutDialog();
        }

        @Override
        protected void addComponents() {
            Container contentPane = getContentPane();

            contentPane.setLayout(new BorderLayout());

            JLabel label = createLabel("File_Delete_Failure.message", VmSyntaxTools.normalizePathname(_file.getAbsolutePath()));
            contentPane.add(label, BorderLayout.CENTER);

            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.CENTER));
            JButton retry = createButton("Retry.label");
            panel.add(retry);
            retry.addActionListener(new ActionListener(){

                public void actionPerformed(ActionEvent e) {
                    // The failure dialog closes only when the retry actually deletes the file;
                    // otherwise it stays open for another attempt.
                    if (_file.delete()) {
                        dispose();
                    }
                }
                
            });
            
            panel.add(createCancelButton());

            contentPane.add(panel, BorderLayout.SOUTH);
        }

        @Override
        protected String getResourcePath() {
            return COMPONENT_RESOURCE_PATH;
        }
    }

    /**
     * Question for the user about whether to delete the .msimlib file for a library, and whether to apply this choice for
     * all future libraries to be deleted, or not.
     * 
     */
    public static class DeleteMSimLibFileQuestion extends VmDialog {

        /**
         * Generated serial version UID
         */
        private static final long serialVersionUID = 2799923319015901662L;

        /**
         * Constants describing which button out of the three was pressed
         */
        public enum ButtonPressed {
            Apply,
            ApplyToAll,
            Cancel
        };

        private String fname;
        ButtonPressed button = null;
        private JRadioButton yesButton;
        
        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
         */
        @Override
        protected String getResourcePath() {
            return RESOURCE_PATH;
        }

        /**
         * @param owner the owning frame
         * @param msimlibFilename .msimlib filename that we are querying the user about
         */
        public DeleteMSimLibFileQuestion(Frame owner, String msimlibFilename) {
            super(owner, true);
            fname = msimlibFilename;

            setTitle("LIB_MGMT_CONFIRM_TITLE"); //$NON-NLS-1$
            layoutDialog();
        }

        @Override
        protected void addComponents() {
            WmiResourcePackage resourcePackage = WmiResourcePackage.getResourcePackage(RESOURCE_PATH);
            Container contentPane = this.getContentPane();
            contentPane.setLayout(new BorderLayout());
            
            JTextArea descriptionLabel = new JTextArea();
            descriptionLabel.setEditable(false);
            descriptionLabel.setText(resourcePackage.getStringForKey("LIB_MGMT_CONFIRM_QUESTION", VmSyntaxTools.normalizePathname(fname)));
            descriptionLabel.setBackground(contentPane.getBackground());
            contentPane.add(descriptionLabel, BorderLayout.NORTH);
            
            JRadioButton noButton = createRadioButton("LIB_MGMT_CONFIRM_NO"); //$NON-NLS-1$
            // "No" is selected by default, so the file is kept unless the user chooses otherwise.
            noButton.setSelected(true);
            yesButton = createRadioButton("LIB_MGMT_CONFIRM_YES"); //$NON-NLS-1$

            ButtonGroup bg = new ButtonGroup();
            bg.add(noButton);
            bg.add(yesButton);
            
            JPanel radioButtonPanel = new JPanel();
            radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.Y_AXIS));
            radioButtonPanel.add(noButton);
            radioButtonPanel.add(yesButton);
            contentPane.add(radioButtonPanel, BorderLayout.CENTER);

            JButton applyButton = createButton("LIB_MGMT_CONFIRM_APPLY"); //$NON-NLS-1$
            applyButton.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    button = ButtonPressed.Apply;
                    okAction();
                }
            });

            JButton toAllButton = createButton("LIB_MGMT_CONFIRM_APPLY_TO_ALL"); //$NON-NLS-1$
            toAllButton.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    button = ButtonPressed.ApplyToAll;
                    okAction();
                }
            });

            JButton cancelButton = createButton("LIB_MGMT_CONFIRM_CANCEL"); //$NON-NLS-1$
            cancelButton.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    button = ButtonPressed.Cancel;
                    cancelAction();
                }
            });
            
            final int spaceBetweenButtons = 5;

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

            buttonPanel.add(applyButton);
            buttonPanel.add(Box.createHorizontalStrut(spaceBetweenButtons));
            buttonPanel.add(toAllButton);
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(cancelButton);
            contentPane.add(buttonPanel, BorderLayout.SOUTH);
        }

        /**
         * @return the button that was pressed in the dialog box.
         */
        public ButtonPressed getButtonPressed() {
            return button;
        }

        /**
         * @return this method will return true if we should delete the file.  This is based on which radio
         * button the user pressed in the dialog.
         */
        public boolean deleteFile() {
            // This reports the radio choice only. It is independent of which button closed the
            // dialog.
            return yesButton.isSelected();
        }
    }

    private static class CaseInsensitiveStringComparator implements Comparator<String> {
        public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
        }        
    }
    
    /**
     * The command to add a user library to the definitions.  It overrides the
     * command File.OpenLibrary so it will open the file open dialog on the 
     * filter of the msimlib library.
     *
     */
    private static class AddLibraryCommand extends VmFileOpen {
        
        /**
         * Generated serial version ID.
         */
        private static final long serialVersionUID = 4613699922159433423L;

        /**
         * Private constructor.
         */
        @SuppressWarnings("unchecked")
        private AddLibraryCommand() {
            super("File.OpenLibrary");//$NON-NLS-1$
        }

        /**
         * Do the command in the specified event.
         * 
         * @param e the ActionEvent that spawned the command.
         * 
         * @throws WmiNoReadAccessException if the user does not have
         * read access.
         * @throws WmiNoWriteAccessException if the user does not have
         * write access.
         */
        public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // A null filename means no file was chosen, and nothing is handed over.
            String filename = getLoadFilename();
            if (filename != null) {
                openLibrary( filename );
            }
        }

        /**
         * Return the array of file filters to use when displaying the file chooser.
         * 
         * @return the array of file filters.
         */
        @SuppressWarnings("unchecked")
        protected FileFilter[] getFileFilters() {
            // Only files with the msimlib extension are offered in the chooser.
            FileFilter[] filters = {new VmFileOpen.VmLoadFilter("msimlib", getResource("msimlib.description"))};  //$NON-NLS-1$ //$NON-NLS-2$
            return filters;
        }

        /**
         * @param filename the chosen library file, handed over to the dialog
         */
        private void openLibrary( final String filename ) {
            synchronized ( _addMonitor) {
                _addFilename = filename;
            }
        }
    }
    
    /*
     * Table class...
     */
    private class LibraryTable extends JTable {
        private static final long serialVersionUID = 4589689798196658695L;
        private LibraryTableModel _model = null;
        
        private LibraryTable( Set<String> libraries ) {
            super();
       
            this.setModel( _model = new LibraryTableModel() );
            _model.setNames( libraries );

            // We don't really need a header
            this.setTableHeader(null);
            LibraryTableCellRenderer renderer = new LibraryTableCellRenderer();

            // The loop covers the three columns given by getColumnCount.
            for ( int i = 0; i < 3; i++ ) {
                getColumnModel().getColumn(i).setCellRenderer(renderer);                        
            }
            this.setDefaultRenderer( this.getClass(), new LibraryTableCellRenderer());
            
            this.addMouseListener(new LibraryTableMouseListener());
        }

        /*
         * Overridden so that the table fils the visible viewport
         */
        public boolean getScrollableTracksViewportHeight() {
            // The table stretches to the viewport height only when its rows are shorter than the
            // viewport. Otherwise it scrolls.
            return     getParent() instanceof JViewport && 
                getPreferredSize().height < getParent().getHeight();
        }

        /**
         * Sets up the column widths of this table.
         * 
         *  @see javax.swing.JComponent#doLayout()
         */  
        public void doLayout() {
            // Automatic resizing is turned off so the fixed widths set here are not redistributed.
            setAutoResizeMode(AUTO_RESIZE_OFF);
            
            int width = 25;
            TableColumn column = getColumnModel().getColumn(SELECTED_COLUMN);
            column.setPreferredWidth( width );
            column.setMinWidth(width);
            column.setMaxWidth(width);
            column.setWidth(width);

            width = 20;            
            column = getColumnModel().getColumn(ICON_COLUMN);
            column.setPreferredWidth(width);
            column.setMinWidth(width);
            column.setMaxWidth(width);
            column.setWidth(width);
            
            // The name column takes whatever width is left after the two fixed columns. For
            // example, a table 300 wide gives 300 - 25 - 20 = 255.
            width = this.getWidth() - 25 - 20;
            column = getColumnModel().getColumn(NAME_COLUMN);
            column.setPreferredWidth(width);
            column.setMinWidth(width);
            column.setMaxWidth(width);
            column.setWidth(width);

        }

        /**
         * Applies the enabled flags of the table to the palettes' visibility.
         * 
         * @param revalidateRoots collects the containers of the changed palettes
         */
        private void updatePaletteVisibility(final  Set<Container> revalidateRoots) {
            int count = _model.getRowCount();
            for ( int i = 0; i < count; i++ ) {
                String paletteName = _model.getValueAt(i).toString();
                VmPalette palette = VmPalette.getPalette( paletteName );

                if ( palette != null && palette.isVisible() != _model.isEnabled(i) ) {
                    boolean visible = _model.isEnabled(i);
                    Container parent = palette.getParent();
                    
                    if ( parent != null ) {
 
                        // these calls should be atomic because we don't want to do weird things with the palette
                        synchronized( parent.getTreeLock() ) {

                            palette.setVisible(visible);
                            VmProperties.setBooleanProperty("palette", paletteName, visible );//$NON-NLS-1$
                            
                            // Possible decorative element is next to palette, set its visibility.
                            int nextIndex = VmLibraryManagementDlg.getIndex(parent, palette) + 1;
                            
                            int max = parent.getComponentCount();
                            // getIndex returns -1 when the palette is not in the parent, which
                            // gives nextIndex 0. The check nextIndex > 0 rejects that case, so the
                            // decoration of the first component is never touched by mistake.
                            if (nextIndex > 0 && nextIndex < max) {
                                Component nextComponent = parent.getComponent(nextIndex);
                                
                                if (!(nextComponent instanceof VmPalette) ) {
                                    nextComponent.setVisible(visible);
                                }
                            }
                            

                        }
                    }
                    // Only a non-null parent is added, so the later revalidation loop never
                    // receives a null container.
                    if ( parent != null ) {
                        revalidateRoots.add(parent);
                    }
                }
            }
        }

        /**
         * Delete the .MLA file corresponding to the given table entry.
         * 
         * @param entry this is the entry for which we are to delete the MLA file.
         */
        private void deleteMLAFile(TableEntry entry) {
            File mlaFile = new File(entry._filename);
            
            if (mlaFile.exists() && mlaFile.canRead()) {
                try {
                    ZipFile zipFile = new ZipFile(mlaFile);
                    try {
                        String entryPath = null;
                        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                            ZipEntry next = entries.nextElement();
                            String name = next.getName();
                            
                            // Only the first archive entry under "parse/" decides which extracted
                            // file is removed. For example, "parse/Foo.mo" resolves to "Foo.mo" in
                            // the library directory.
                            if (name.startsWith("parse/")) { //$NON-NLS-1$
                                entryPath = name.substring("parse/".length()); //$NON-NLS-1$
                                break;
                            }
                        }
                        
                        if (entryPath != null) {
                            // Delete the file
                            File modelicaLibDir = new File(VmProperties.getModelicaLibraryLocation());
                            File f = new File(modelicaLibDir, entryPath);
                            
                            // Entry paths come from inside the archive, so the resolved file must
                            // lie under the Modelica library directory before it is deleted.
                            if (isInsideDirectory(modelicaLibDir, f) && f.exists() && f.canWrite()) {
                                if (f.delete()) {
                                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmLibraryManagementDlg.class, "Deleted "+f.getAbsolutePath());
                                } else {
                                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmLibraryManagementDlg.class, "Failed to delete "+f.getAbsolutePath());
                                }
                            }
                        }
                    } finally {
                        // The archive is closed even when the scan or the delete throws.
                        zipFile.close();
                    }
                } catch (ZipException e1) {
                    WmiErrorLog.log(e1);
                    
                } catch (IOException e1) {
                    WmiErrorLog.log(e1);
                }
            }
        }

        /**
         * @param dir the base directory
         * @param file the file to test
         * @return true if the file lies below the base directory
         * @throws IOException if a canonical path cannot be determined
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // A separator is appended before the prefix test, so that a directory "/x/lib" does
            // not match a file under "/x/library". A file equal to the directory itself also fails
            // the test.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        }

        /**
         * Deletes the HTML documentation for this table entry
         * @param entry the entry whose documentation directory is removed
         */
        void deleteHtmlDocumentation(TableEntry entry) {
            File htmlDir = new File(VmProperties.getModelicaDocumentationLocation());
            File f = new File(htmlDir, entry._name);
            
            if (f.exists() && f.isDirectory() && f.canWrite()) {
                VmModelicaParser.deleteDirectory(f);
            }
        }

        private void deleteEntry(final Set<Container> revalidateRoots, VmPalette palette, TableEntry entry, boolean delete) {
            Container parent = palette.getParent();

            if ( parent != null ) {

                VmLibraryManagementDlg.removePaletteGui(palette);
                revalidateRoots.add(parent);
                
                // A user library and a Modelica import library are stored under different property
                // groups. Each entry is removed only from its own group.
                if (entry._userLib) {
                    // Remove the palette from the properties file
                    VmProperties.deleteProperty("user library", entry._name); //$NON-NLS-1$
                } else if (entry._modelicaLib) {
                    VmProperties.deleteProperty("Modelica import library", entry._name); //$NON-NLS-1$
                }
                
                if (entry._modelicaLib) {
                    deleteMLAFile(entry);
                    deleteHtmlDocumentation(entry);
                }
                
                // The library file is removed only when the user chose to delete it. The library
                // is closed first in both branches, so the file is released before the delete is
                // tried.
                if (delete && entry._filename != null) {

                    File fileToDelete = new File(entry._filename);

                    VmModelicaLibrary lib = palette.getLibrary();
                    if (lib != null) {
                        lib.closeLibrary();
                    } else {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmLibraryManagementDlg.class, "Unable to locate library for "+fileToDelete.getAbsolutePath());
                    }
                    
                    // Delete the library file itself
                    if (fileToDelete.delete()) {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmLibraryManagementDlg.class, "Deleted "+fileToDelete.getAbsolutePath());
                    } else {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmLibraryManagementDlg.class, "Failed to delete "+fileToDelete.getAbsolutePath());
                        // The retry dialog is shown only for the library file itself, not for the
                        // extracted file or the documentation.
                        new DeleteFileFailureDialog(fileToDelete).setVisible(true);
                    }
                } else {
                    VmModelicaLibrary lib = palette.getLibrary();
                    if (lib != null) {
                        lib.closeLibrary();
                    }
                }

                // Remove the entry from the underlying model - MUST DO THIS AFTER ACCESSING THE PALETTE.
                TableModel model = _table.getModel();

                if (model instanceof LibraryTableModel) {
                    ((LibraryTableModel)model).remove(entry);
                }
                
                // Unlink the parsed library, if one is registered
                VmModelicaLibrary lib = VmModelicaLibrary.findLibrary("parse/" + entry._name); //$NON-NLS-1$
                if (lib != null) {
                    lib.unlink();
                }
            }
        }
        
        private boolean deleteMsimLibs(final Set<Container> revalidateRoots, List<TableEntry> deletions) {

            boolean asked = false;
            boolean delete = false;

            for (TableEntry entry : deletions) {
                VmPalette palette = VmPalette.getPalette(entry._name);
                // An entry whose palette no longer exists is skipped without asking the user
                // anything.
                if (palette != null) {
                    if (!asked) {
                        VmLibraryManagementDlg.DeleteMSimLibFileQuestion dlg = new VmLibraryManagementDlg.DeleteMSimLibFileQuestion(VisualModelerFrameWindow.getInstance(), entry._filename);
                        
                        dlg.setVisible(true);
                        
                        DeleteMSimLibFileQuestion.ButtonPressed button = dlg.getButtonPressed();

                        // After "apply to all" the same choice is used for the remaining entries
                        // without asking again.
                        if (button == VmLibraryManagementDlg.DeleteMSimLibFileQuestion.ButtonPressed.Apply) {
                            ; // do nothing
                        } else if (button == VmLibraryManagementDlg.DeleteMSimLibFileQuestion.ButtonPressed.ApplyToAll) {
                            asked = true;
                        } else if (button == VmLibraryManagementDlg.DeleteMSimLibFileQuestion.ButtonPressed.Cancel) {
                            return false;
                        }
                        // When the dialog is closed without pressing any button, button is null
                        // and the code falls through to here, so the radio choice is still
                        // applied.
                        delete = dlg.deleteFile();
                    }
                    
                    deleteEntry(revalidateRoots, palette, entry, delete);
                }
            }
            return true;
        }
        
        /**
         * This will update the open palettes.  This may involve deleting a palette or adding a new one.  We
         * may or may not delete the msimlib file too.
         * 
         * @return false if the user cancelled the update
         */
        private boolean updatePalettes() {
            final Set<Container> revalidateRoots = new HashSet<Container>();

            List<TableEntry> deletions = _model.getDeletedPalettes();

            // The visibility changes and additions run only if the user did not cancel the
            // deletion questions.
            boolean continueUpdate = deleteMsimLibs(revalidateRoots, deletions);
            
            if (continueUpdate) {
                // Change visibility...
                updatePaletteVisibility(revalidateRoots);         

                
                // Now add palettes for newly added libraries
                for ( TableEntry entry : _model.getAddedPalettes() ) {
                    // A library that was added and then scheduled for deletion in the same session
                    // gets no palette.
                    if (!deletions.contains(entry)) {
                        String name = entry._name;
                        String filename = entry._filename;

                        VmDockPanel panel = VisualModelerFrameWindow.getDockPanel();
                        
                        // A file that the parser recognises as a Modelica library is stored and
                        // loaded as an import library and has its contents extracted. Any other
                        // file is treated as a plain user library.
                        if (VmModelicaParser.getModelicaLibraryName(filename) != null) {
                            // a new modelica library
                            VmProperties.setProperty("Modelica import library", name, filename); //$NON-NLS-1$
                            LibraryLoader.loadModelicaImportPalette(panel, name, name);

                            // extract the contents of the new library
                            VmModelicaParser.extractModelicaLibContents(new File(filename));
                        } else {
                            VmProperties.setProperty("user library", name, filename); //$NON-NLS-1$
                            LibraryLoader.loadUserPalette( panel, name, name );
                        
                        }
                    }
                }
            } else {
                // Action cancelled
                clearSelection();
                this.invalidate();
                this.validate();
                this.repaint();
            }

            // These must be done after the actual updates.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    for( Container parent : revalidateRoots ) {
                        parent.invalidate();
                        parent.validate();
                        parent.repaint();
                    }
                }
            });
            
            return continueUpdate;
        }
        
        /**
         * Toggles the deleteScheduled flag on the selected rows.
         */
        private void markSelectedItemsForDeletion() {
            _model.markSelectedItemsForDeletion();
        }
        
        /**
         * @param filename the library file to add to the table
         */
        private void addUserLibrary(String filename) {
            _model.add(filename);
        }
        
        /**
         * This is a naieve custom cell renderer to get the table to look like a list.
         */
        private class LibraryTableCellRenderer extends DefaultTableCellRenderer {
            
            private static final long serialVersionUID = -3247772860121452893L;
            
            private JCheckBox _check;
            private JLabel _label;
            private JLabel _icon;
            private Color SELECTION_BACKGROUND;
            private Font _baseFont = null;
            private Font _boldFont = null;
            private Font _strikeFont = null;
            
            /**
             * Constructor..
             */
            public LibraryTableCellRenderer() {
                super();
                // This colour is used as the background of selected cells in every column.
                SELECTION_BACKGROUND = new Color(0xBFCFED);
                _check = new JCheckBox();
                
                _check.setText("");
                _check.addActionListener( new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // The check box assumes that the check has been done and sets
                        // itself selected base on this assumption.
                        int selectedRow = _table.getSelectedRow();
                        // This toggles the selected row, not necessarily the row under the click.
                        // The mouse listener can also toggle the same click, so the two handlers
                        // both act on one event.
                        _model.setEnabled(selectedRow, !_model.isEnabled(selectedRow));
                    }
                    
                });
                _check.setHorizontalAlignment(CENTER);
                
                _baseFont = _check.getFont().deriveFont(Font.PLAIN);
                _boldFont = _baseFont.deriveFont(Font.BOLD);
                
                // The strikethrough font copies the base font's attributes so that it keeps the
                // same family and size.
                Map<TextAttribute,Object> attributes = new HashMap<TextAttribute, Object>(_baseFont.getAttributes());
                attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);

                _strikeFont = new Font(attributes);

                
                _label = new JLabel();
                _icon = new JLabel();
                _icon.setHorizontalAlignment(CENTER); 
   
            }
            
            /**
             * The renderer components are shared across all cells, so opacity is reset on every
             * call to keep a selection background from carrying over to unselected cells.
             */
            private void highlight(JComponent cell, boolean isSelected) {
                cell.setOpaque(false);
                if (isSelected) {
                    cell.setOpaque(true);
                    cell.setBackground(SELECTION_BACKGROUND);
                } 
            }
            
            // Renders the check box, the icon or the name depending on the column.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column) {

                if (column == SELECTED_COLUMN) {
                    Object selected = null;
                    
                    if (value instanceof Boolean ) {
                        selected = (Boolean)value;
                    } else {
                        // A value that is not a Boolean is parsed from its text, so anything other
                        // than "true" (ignoring case) shows unchecked. A null value here would
                        // throw.
                        selected = Boolean.parseBoolean( value.toString());
                    }
                    
                    // The box is shown as checked only when both the cell value and the model's
                    // enabled flag are true.
                    _check.setSelected( ((Boolean)selected).booleanValue() && _model.isEnabled(row));
                    highlight( _check, isSelected );
                    return _check;
                                       
                } else if (column == ICON_COLUMN) {
                    VmPalette palette = getPaletteForEntryAt(row);

                    // Only decorated palettes have an icon. The cell is blanked for the others
                    // because the label component is reused between rows.
                    if (palette instanceof VmDecoratedPalette) {
                        Icon icon = ((VmDecoratedPalette)palette).getIcon();
                        _icon.setIcon( icon );
                    } else {
                        _icon.setIcon(null);
                    }
                    highlight( _icon, isSelected );

                    return _icon;
                    
                } else if (column == NAME_COLUMN) {
                    String name = "";

                    if (value != null) {
                        name = value.toString();
                    }
                    
                    // Strike through entries scheduled for deletion, bold newly added ones
                    
                    if (_model.isUserOrModelicaLib(row)) {
                        if (_model.isDeletionScheduled(row)) {
                            _label.setFont( _strikeFont );
                            
                        } else if (_model.isNewlyAdded(row)) {
                            _label.setFont(_boldFont);
                        } else {
                            _label.setFont( _baseFont );
                        }
                    } else {
                        _label.setFont( _baseFont );
                    }
                    
                    highlight( _label, isSelected );
                    _label.setText( name );
                    return _label;
                }
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        }
        
        /**
         * Naieve implementation of a table entry class.  This makes it possible to deal with a single table entry in the
         * UI.  This also greatly simplifies the process of selecting specific entries in the library table.
         */
        private class TableEntry {

            String _name = null;
            /**
             * Shipped libraries have no file, so _filename is null for them.
             */
            private String _filename = null;
            private boolean _enabled;
            private boolean _userLib;
            private boolean _modelicaLib;
            private boolean _deleteScheduled;
            
            public TableEntry( String name, boolean enabled, boolean userLib ) {
                this(name, enabled, userLib, false);
            }

            public TableEntry( String name, String filename, boolean enabled, boolean userLib, boolean modelicaLib ) {
                this(name, enabled, userLib, modelicaLib);
                _filename = filename;
            }
            
            public TableEntry( String name, boolean enabled, boolean userLib, boolean modelicaLib ) {
                _name = name;
                _enabled = enabled;
                _userLib = userLib;
                _modelicaLib = modelicaLib;
                // A new entry is never scheduled for deletion; the flag is set only through the
                // remove button.
                _deleteScheduled = false;
            }
        }
        
        /*
         * The model class for the new table...
         */
        private class LibraryTableModel extends AbstractTableModel {

            private static final long serialVersionUID = -4342113847749179483L;
            private List<TableEntry> _entries = new ArrayList<TableEntry>();
            private List<TableEntry> _deletions = new ArrayList<TableEntry>();
            private List<TableEntry> _additions = new ArrayList<TableEntry>();
            private List<TableModelListener> _listeners = new ArrayList<TableModelListener>();
         
            public LibraryTableModel() {
            }

            public int getColumnCount() {
                return 3;
            }

            public void setNames(Set<String> libraries) {
                for ( String name : libraries ) {
                    VmPalette palette = VmPalette.getPalette(name);
                    // A name without a palette is listed as hidden.
                    boolean visible = palette != null && palette.isVisible();
                    
                    boolean userLibrary = palette instanceof VmUserPalette;
                    boolean modelicaLibrary = palette instanceof VmModelicaImportPalette;
                    
                    if (userLibrary || modelicaLibrary) {
                        // For user and Modelica palettes this requires getLibrary() to return a
                        // library, otherwise the call throws.
                        String filename = palette.getLibrary().getFileName();
                        _entries.add(new TableEntry( name, filename, visible, userLibrary, modelicaLibrary ));
                    } else {
                        // shipped libraries don't have associated files
                        _entries.add( new TableEntry( name, visible, userLibrary ) );
                    }
               }
            }

            public void addTableModelListener(TableModelListener l) {
                // A listener is registered only once, so it never receives the same event twice.
                if (!_listeners.contains(l)) {
                    _listeners.add(l);
                }
            }

            public Object getValueAt( int row ) {
                // Column 2 is the name column.
                return getValueAt( row, NAME_COLUMN);
            }
            
            /*
             * @see javax.swing.table.TableModel#getValueAt(int, int)
             */
            public Object getValueAt(int row, int column) {
                Object obj = null;
                if ( row >= 0 && row < _entries.size() ) {
                    TableEntry entry = _entries.get( row );
                    switch( column ) {
                        case ICON_COLUMN:
                            // The icon column gets a fixed placeholder value, because the renderer
                            // looks up the icon from the palette instead.
                            obj = "o"; //$NON-NLS-1$
                            break;
                        case SELECTED_COLUMN:
                            obj = Boolean.valueOf(entry._enabled);
                            break; 
                        case NAME_COLUMN:
                            obj = entry._name;
                            break;
                    }        
                }               
                return obj;
            }
            
            /**
             * @param row
             * @return true if the row in question is schedule to betaken offline
             */
            public boolean isDeletionScheduled(int row) {
                boolean selected = false;
                
                if (row >= 0 && row < _entries.size()) {
                    selected = _entries.get( row )._deleteScheduled;
                }
                return selected;
            }
            
            /**
             * @param row
             * @return True if the row in question has been added to the table recently
             */
            public boolean isNewlyAdded(int row) {
                boolean result = false;
                
                if (row >= 0 && row < _entries.size()) {
                    TableEntry entry = _entries.get(row);
                    result = _additions.contains(entry);
                }
                
                    
                return result;
            }
                
            /**
             * @param row the row to query
             * @return true if the row in question is enabled or false if it isnt or row is out of range
             */
            public boolean isEnabled(int row) {
                boolean selected = false;
                
                if (row >= 0 && row < _entries.size()) {
                    selected = _entries.get( row )._enabled;
                }
                return selected;
            }
            
            public boolean isUserOrModelicaLib(int row) {
                boolean result = false;
                
                if (row >= 0 && row < _entries.size()) {
                    TableEntry entry = _entries.get(row); 
                    result = entry._userLib || entry._modelicaLib;
                }
                
                return result;
            }

            /**
             * Sets a given row's enabled flag.
             * @param row the row to change
             * @param selected the value to change the selection to
             */
            public void setEnabled(int row, boolean selected ) {
                if (row >= 0 && row < _entries.size()) {
                    _entries.get( row )._enabled = selected;
                }
            }
            
            /**
             * Remove the entry scheduled for deletion with the same name from the table model.
             * @param toDelete the entry to remove
             */
            public void remove(TableEntry toDelete) {

                for (TableEntry entry : _entries) {
                    // Only an entry that is scheduled for deletion and has the same name is
                    // removed. The break is required because removing from the list inside a
                    // for-each loop would throw ConcurrentModificationException on the next step.
                    if (entry._deleteScheduled && entry._name.equals(toDelete._name)) {
                        _entries.remove(entry);
                        break;
                    }
                }
            }

            private void add( String filename ) {
                File file = new File( filename );
                String modelicaLibraryName = VmModelicaParser.getModelicaLibraryName(filename);
                boolean modelicaLibrary = modelicaLibraryName != null;
                
                File libdir = null;

                // Don't add libraries with the same library name.
                if (modelicaLibrary && (libdir = VmModelicaParser.getUserLibFile(modelicaLibraryName)) != null && libdir.exists()) {
                    VmMessageDialog dlg = new VmMessageDialog(RESOURCE_PATH);
                    dlg.setMessageType(102);
                    dlg.setMessage("Import_LoadErrorMessage");
                    dlg.setTitle("Import_LoadErrorTitle");
                    dlg.setVisible(true);
                } else {
                
                    String name = file.getName();
                    // The extension is removed only when the dot is not the first character.
                    // "lib.msimlib" becomes "lib", while ".msimlib" stays as it is.
                    int idx = name.lastIndexOf(".");//$NON-NLS-1$
                    if ( idx > 0 ) {
                        name = name.substring(0,idx);
                    }
    
                    int lastRow = _entries.size();
                    
                    // The other palettes are sorted so insert this table entry in appropriate place    
                    int insertionIndex = _entries.size();
                    for ( int i = 0; i < _entries.size(); i++ ) {
                        String paletteName = _entries.get(i)._name;

                        // The entry goes before the first row whose name sorts after it, ignoring
                        // case. An equal name goes after the existing row, and if no row sorts
                        // after it, the entry goes at the end.
                        if ( name.compareToIgnoreCase( paletteName ) < 0 ) {
                            insertionIndex = i;
                            break;
                        }    
                    }
    
                    TableEntry entry = new TableEntry( name, filename, true, true, false );
                    
                    // The entry list is changed and listeners are notified while holding the
                    // table's tree lock, so the insert and its event are not interleaved with
                    // painting.
                    synchronized ( _table.getTreeLock() ) {
                        if ( insertionIndex == lastRow ) {
                            _entries.add(entry);
                        } else {
                            _entries.add(insertionIndex, entry);
                        }
                        fireUpdateNotification(TableModelEvent.INSERT, insertionIndex);
                        
                        // Recording the entry here is what makes it count as newly added, both for
                        // the bold font and for creating a palette on OK.
                        this._additions.add(entry);
                    }
                    
                    // Reformat the table...
                    _table.invalidate();
                    _table.revalidate();
                    _table.clearSelection();
                    _table.repaint();        
                }
            }
            

            public int getRowCount() {
                return _entries.size();
            }

            public void removeTableModelListener(TableModelListener l) {
                _listeners.remove(l);                
            }


            private void markSelectedItemsForDeletion() {
                boolean forceClear = false;
                // Walk the rows from last to first so that removing a cancelled addition by index
                // leaves the indices still to be visited unchanged.
                for (int i = _entries.size() - 1; i >= 0; i--) {
                    if (_table.isRowSelected(i)) {
                        TableEntry entry = _entries.get(i);
                        
                        boolean isUser = entry._userLib || entry._modelicaLib;

                        // An entry added in this session is dropped from the table at once instead
                        // of being scheduled for deletion, because nothing has been written for it
                        // yet.
                        if (_additions.contains(entry)) {
                            // Can cancel additions
                            _additions.remove(entry);
                            // This is the same list as _entries, reached through the outer dialog.
                            VmLibraryManagementDlg.this._table._model._entries.remove(i);
                            // Removing rows shifts the rest of the table, so the selection is
                            // cleared afterwards to keep it from pointing at the wrong entries.
                            forceClear=true;
                        } else if (isUser) {
                            // Pressing remove on an entry already scheduled for deletion
                            // unschedules it, so the remove button also works as an undo.
                            entry._deleteScheduled = !entry._deleteScheduled;
                            if (entry._deleteScheduled) {
                                _deletions.add(entry);
                            } else {
                                _deletions.remove(entry);
                            }
                        }
                    }
                }
                _table.repaint();
                // The selection is cleared only when rows were removed; toggling the deletion flag
                // keeps the rows in place.
                if (forceClear) {
                    _table.getSelectionModel().clearSelection();
                }
                VmLibraryManagementDlg.this.repaint();
            }

            /**
             * @return The list of palettes that should be removed when the update process is completed
             */
            private List<TableEntry> getDeletedPalettes() {
                return _deletions;
            }
            
            /**
             * @return The list of entries added since the dialog was opened
             */
            private List<TableEntry> getAddedPalettes() {
                return _additions;
            }
            /**
             * Sends Table listeners notification that an element has been 
             * changed.
             * @param id the event type
             * @param index the changed row
             */
            private void fireUpdateNotification(int id, int index) {
                // The event covers the single inserted row and uses column 0.
                TableModelEvent event = new TableModelEvent(_table.dataModel, index, index, 0, id);
                for (TableModelListener listener : _listeners) {
                    listener.tableChanged(event);
                }
            }
        }
        /*
         * Mouse listener for double-click support, to check and uncheck a
         * table item in the palette management table.
         */
        private class LibraryTableMouseListener extends MouseAdapter {
        
            public void mouseClicked(MouseEvent me) {
                TableColumnModel model = _table.getColumnModel();
                // The row is computed from a uniform row height. For example, y = 45 with a row
                // height of 16 gives row 2.
                int row = me.getY() / _table.getRowHeight();
                int column = model.getColumnIndexAtX(me.getX()); 
                Set<Integer> selectedRows = getSelectedRowSet();

                if (me.getClickCount() == 2) {

                    // A double click toggles the row only if that row is selected, so a click on
                    // an empty area below the rows does nothing.
                    if (selectedRows.contains(new  Integer(row))) {
                        boolean enabled = _model.isEnabled(row);
                        _model.setEnabled(row, !enabled);
                        _table.repaint();
                    }

                } else if (me.getClickCount() == 1) {

                    // A single click toggles the row only when it lands in the check box column of
                    // a selected row.
                    if (selectedRows.contains(new  Integer(row)) && column == SELECTED_COLUMN) {
                        boolean enabled = _model.isEnabled(row);
                        _model.setEnabled(row, !enabled);
                        _table.repaint();
                    }
                }
                super.mouseClicked(me);
            }

        }
    }
}
