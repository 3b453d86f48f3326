/*
 * Shows a modal dialog that lists a document model's attachments and lets the user open, remove,
 * rename, save and attach files, and add new attachments from template files on disk. The list
 * shows names from getAttachmentNames, so its row positions index that filtered list rather than
 * the model, and each action maps the selected row back through getAttachment or removeAttachment.
 * Static state is shared by every dialog in the process: the template list and directory are
 * scanned once, the localized-name map persists, and temporary files written for opening are
 * cached per attachment. Confirmations and name prompts are modal nested dialogs that report back
 * through the _confirmed flag or a returned name.
 */
package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.Slashifier;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmResultsManagement;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The Class VmDocFolderDialog.
 */
public class VmDocFolderDialog extends VmDialog {
    
	private static final long serialVersionUID = 1L;
	/** Template directory resources */
    private static final String TEMPLATE_RESOURCE_DIR = "com.tallezo.visualmodeling.controller.view.resources.Template";
    /**
     * Looked up once; populateTemplates asks it for a display name per template file, keyed by the
     * file base name with spaces removed.
     */
    private static final WmiResourcePackage TEMPLATE_PKG = WmiResourcePackage.getResourcePackage(TEMPLATE_RESOURCE_DIR);
    /**
     * Maps a template's display name to its file base name without ".mw", so doNew can turn a
     * combo entry back into a file name; templates with no localized name map their base name to
     * itself.
     */
    private static Map<String, String> _localizedTemplates = new HashMap<String, String>();
    /** Current document model. */
    protected VmDocumentModel _docModel;
    /** List of attachments */
    protected JList _alist;
    /**
     * Model behind _alist; holds the displayed names with any "Custom:" prefix stripped, or a
     * single placeholder row when nothing is listed.
     */
    private DefaultListModel _attachments;
    /**
     * Set to true only through setConfirmed from a confirmation dialog's okAction; callers reset
     * it to false before showing such a dialog and read it after the modal dialog returns.
     */
    private boolean _confirmed;
    private JComboBox _ntemplate;
    /**
     * Created lazily by getFileOnDisk; maps an attachment to the absolute path of the temporary
     * file last written for it.
     */
    private static HashMap<VmAttachment, String> _filecache;

    /**
     * Display names in combo order, so a combo index is also an index into this list, which doNew
     * relies on.
     */
    private static ArrayList<String> _templates;
    /**
     * Stays null until the first populateTemplates call sets it, and its being non-null makes
     * later calls skip the disk scan; it gains "_" plus the locale only when the localized
     * directory exists.
     */
    private static String _templatedir;
    /**
     * Static; each addComponents call replaces it with the new dialog's checkbox, and
     * getAttachmentNames filters only while it is non-null and unchecked.
     */
    protected static JCheckBox _showall;
    
    /**
     * Instantiates a new document folder dialog with no current document.
     *
     * @param owner the owner
     */
    public VmDocFolderDialog(Frame owner) {
    	// With a null document the title carries no model name and the list shows only the
    	// placeholder row.
    	this(null, owner);
    }
    
    /**
     * Instantiates a new document folder dialog.
     * 
     * @param document the document
     * @param owner the owner
     */
    public VmDocFolderDialog(VmDocumentModel document, Frame owner) {
        super(owner, true);
        // setDocument runs before layoutDialog so _docModel and the title are in place before the
        // dialog is laid out.
        setDocument(document);
        layoutDialog();
    }
    
    /**
     * Sets the document to act on.
     * 
     * @param document the new document
     */
    public void setDocument(VmDocumentModel document) {
        _docModel = document;
        // The title is the resource text, a space and the model name, e.g. the text followed by "
        // Pump" for a model named Pump; with no document only the resource text is used.
        String title = mapResourceKey("DOCFOLDER_TITLE");
        if (_docModel != null) {
			title += " " + _docModel.getModelName();
		}
		setTitle(title);
    }
    
    protected String getResourcePath() {
        return "com.tallezo.visualmodeling.controller.view.resources.View";
    }
    
    /**
     * Create the button for creating a new document from a template
     *
     * @return true to create it; false if not wanted
     */
    protected boolean createNewTemplateButton() {
    	// Hook for subclasses: returning false leaves out the New button, the template combo and
    	// the More button, though the combo is still created and filled.
    	return true;
    }

    /**
     * Builds the attachment list with its optional show-all checkbox on the left, the template row
     * and action buttons on the right, and the Close button below.
     */
    protected void addComponents() {
        Container content = getContentPane();
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);
        GridBagConstraints c = new GridBagConstraints();
        
        _alist = new JList();
        // The prototype string fixes cell width and height instead of measuring every entry.
        _alist.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxx");
        _alist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _attachments = new DefaultListModel();
        _alist.setModel(_attachments);
        // Fills the list now; the last call in this method repeats the fill once the show-all
        // checkbox exists, so its filter is applied.
        updateAttachmentList();
        
        _alist.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        JScrollPane sp = new JScrollPane(_alist);
        // A double click opens the selected row just as the Open button does.
        _alist.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				if (e.getClickCount() == 2) {
					doOpen();
				}
			}        	
        });
        JPanel south = new JPanel();
        south.setLayout(new BorderLayout());
        south.add(sp, BorderLayout.CENTER);
        // An override may return null; nothing is added then, and getAttachmentNames lists every
        // attachment.
        _showall = createShowAllCheckbox();
        if (_showall != null)
        {
        	south.add(_showall, BorderLayout.SOUTH);
        }
        // One GridBagConstraints object is reused for every add, so a field not reset before a
        // later add keeps the value set earlier.
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.gridy = 0;
        c.gridx = 0;
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(south, c);
        JPanel button_panel1 = new JPanel();
        button_panel1.setLayout(gridbag);
        _ntemplate = new JComboBox();
        // Must follow the combo's creation, since populateTemplates adds its items to _ntemplate.
        populateTemplates();
        if (createNewTemplateButton())
        {
	        JButton b = createButton("NEWDOC_LABEL");
	        c.anchor = GridBagConstraints.WEST;
	        // These insets stay in c for the action-button column below; when this block is
	        // skipped those buttons get the constraint's default zero insets.
	        c.insets = new Insets(5, 5, 5, 5);
	        c.gridy = 0;
	        c.gridx = 0;
	        c.fill = GridBagConstraints.NONE;
	        button_panel1.add(b, c);
	        c.gridx = 1;
	        c.fill = GridBagConstraints.HORIZONTAL;
	        button_panel1.add(_ntemplate, c);
	        b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doNew();
				}
	        });
	        JButton brbtn = createButton("MORE_LABEL");
	        c.gridy = 1;
	        button_panel1.add(brbtn, c);
	        brbtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doBrowseTemplates();
				}
	        });
        }
        
        JButton attach_button = createButton("ATTACH_LABEL");
        attach_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAttach();
			}
        });
        
        JButton open_button = createButton("OPEN_SELECTED_LABEL");
        open_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOpen();
			}
        });
        
        JButton remove_button = createButton("REMOVE_SELECTED_LABEL");
        remove_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doRemove();
			}
        });
        
        JButton rename_button = createButton("RENAME_SELECTED_LABEL");
        rename_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doRename();
			}
        });
        
        JButton saveas_button = createButton("SAVE_SELECTED_LABEL");
        saveas_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
        });
        
        // button_panel2 stacks the template row in row 0 above the action-button column in row 1.
        JPanel button_panel2 = new JPanel();
        button_panel2.setLayout(gridbag);
        JPanel button_panel = new JPanel();
        button_panel.setLayout(gridbag);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        button_panel2.add(button_panel1, c);
        c.gridy = 1;
        button_panel2.add(button_panel, c);

        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridy = 0;
        button_panel.add(open_button, c);
        c.gridy = 1;
        button_panel.add(remove_button, c);
        c.gridy = 2;
        button_panel.add(rename_button, c);
        c.gridy = 3;
        button_panel.add(attach_button, c);
        c.gridy = 4;
        button_panel.add(saveas_button, c);

        // The button column sits right of the list with zero weight, so resizing gives the extra
        // space to the list.
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.;
        c.weighty = 0.;
        c.fill = GridBagConstraints.NONE;
        panel.add(button_panel2, c);
        
        // holder puts the main panel in row 0 and the Close button, anchored east, in row 1.
        JPanel holder = new JPanel();
        holder.setLayout(new GridBagLayout());
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.gridy = 0;
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 5, 5, 5);
        holder.add(panel, c);

        JButton btn = createButton("CLOSE_LABEL");
        btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close goes through okAction, the dialog's accept path.
				okAction();
			}
		});
        c.gridy = 1;
        c.weightx = 0.0;
        c.weighty = 0.;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.VERTICAL;
        holder.add(btn, c);
        
        content.add(holder);

        updateAttachmentList();
    } // addComponents()
    
    /**
     * Create the check box that toggles display of all attachments.
     *
     * @return the check box, or null if not wanted
     */
    protected JCheckBox createShowAllCheckbox()
    {
    	// Starts unchecked, so hidden kinds of attachment stay filtered out until the user ticks
    	// it; every toggle rebuilds the list.
    	JCheckBox box = new JCheckBox(mapResourceKey("SHOWALL_LABEL"), false);
    	box.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
            	updateAttachmentList();
            }
        });
    	return box;
    }
    
    private void populateTemplates()
    {
    	// Scans the disk only on the first call in the process; later dialogs reuse _templates and
    	// only refill their own combo below.
    	if (_templatedir == null)
    	{
            _templates = new ArrayList<String>();
            // Example: with locale "fr" the directories tried are "<base>_fr", "<base>_en", then
            // "<base>"; with "en" the second try is skipped, since "<base>_en" was already the
            // first.
            String localeStr = mapResourceKey("DOCFOLDER_LOCALE");
            if (localeStr == null)
            {
            	localeStr = "";
            }
        	_templatedir = System.getProperty("maplesim.templates");
        	// Default base directory when the system property is unset.
        	if (_templatedir == null) _templatedir = "c:\\templates";
        	File dir = new File(_templatedir+"_"+localeStr);
        	if (!dir.isDirectory())
        	{
        		if (localeStr == null || !localeStr.equals("en"))
        		{
        			// first fall back to English templates
        			dir = new File(_templatedir+"_en");
        		}
        		if (!dir.isDirectory())
        		{
        			// then fall back to non-localized templates (ie. also English)
        			dir = new File(_templatedir);
        		}
        		// If no candidate directory exists the scan ends with _templates empty, yet
        		// _templatedir is already set, so later calls do not scan again.
        		if (!dir.isDirectory()) return;
        	}
        	else
        	{
        		// _templatedir gets the suffix only here; after a fallback it keeps the plain
        		// base, and doNew then retries "<base>_en" itself.
        		_templatedir += "_"+localeStr;
        	}
            String files[] = dir.list();
            for (int i = 0; i < files.length; i++) {
                // Only ".mw" files become templates; the base name drops the last ".mw", e.g.
                // "Motor Demo.mw" gives "Motor Demo".
                if (files[i].endsWith(".mw")) {
                	int end = files[i] .lastIndexOf(".mw");
                    String temp = files[i].substring(0, end);
                    String localized = _localizedTemplates.get(temp);
                    if (localized == null)
                    {
                    	// need to localize template name if possible
                    	String key = temp.replaceAll(" ", "");
                    	// The key is the base name without spaces, so "Motor Demo" is looked up as
                    	// "MotorDemo"; a hit is stored as display name to base name so doNew can
                    	// reverse it.
                    	localized = TEMPLATE_PKG.getStringForKey(key);
                    	if (localized != null)
                    	{
                    		_localizedTemplates.put(localized, temp);
                    	}
                    	else
                    	{
                    		_localizedTemplates.put(temp, temp);
                    	}
                    }
                    if (localized != null)
                    {
                    	temp = localized;
                    }
                    _templates.add(temp);
                }
            }
    	}
        // Runs on every call, so each dialog's combo gets the same entries in the same order as
        // _templates.
        for (int i = 0; i < _templates.size(); i++) {
            _ntemplate.addItem(_templates.get(i));
        }
    }
    
    private int getNumAttachments()
    {
    	// Counts the filtered names, so with only hidden attachments and show-all off this returns
    	// 0 and the placeholder row appears.
    	List attach = getAttachmentNames();
    	if (attach == null) return 0;
    	return attach.size();
    }
    
    /**
     * Gets the attachment shown at the given list position.
     *
     * @param index position in the displayed list
     * @return the attachment
     */
    protected VmAttachment getAttachment(int index)
    {
		// index is a displayed row resolved through the same filtered name list, so the filter
		// must not change between display and this call; the model lookup uses the full name with
		// any "Custom:" prefix.
		String name = getAttachmentNames().get(index);
		return _docModel.getAttachment(name);	
    }
    
    /**
     * Removes the attachment shown at the given list position.
     *
     * @param index position in the displayed list
     */
    protected void removeAttachment(int index)
    {
		// Removes the first model attachment with that name by its model index, because display
		// rows and model indices differ once entries are hidden.
		String name = getAttachmentNames().get(index);
		for (int i = 0; i < _docModel.numAttachments(); i++)
		{
			if (_docModel.getAttachment(i).getName().equals(name))
			{
				_docModel.removeAttachment(i);
				break;
			}
		}    	
    }
    
    /**
     * Gets list of attachment names to display.
     *
     * @return the attachment names
     */
    protected List<String> getAttachmentNames()
    {
    	// With no document the count is 0 and an empty list is returned.
    	int num = _docModel == null ? 0 : _docModel.numAttachments();
    	List<String> names = new ArrayList<String>();
    	for (int i = 0; i < num; i++)
    	{
    		boolean include = true;
    		VmAttachment vma = _docModel.getAttachment(i);
        	// Filtering applies only when a checkbox exists and is unchecked; ticking it lists
        	// every attachment in model order.
        	if (_showall != null && !_showall.isSelected())
        	{
        		String ext = vma.getExtension();
            	String name = vma.getName();
            	// hide custom components
            	if (name.startsWith("Custom:"))
        		{
        			include = false;
        		}
            	// hide param files
        		else if (ext.equals("params"))
        		{
        			include = false;
        		}
        		// hide plot result files
        		else if (name.startsWith(VmResultsManagement.RESULT_FILE_PREFIX))
        		{
        			include = false;
        		}
        	}
        	if (include)
        	{
        		names.add(vma.getName());
        	}
     	}
    	return names;
    }
    
    private void updateAttachmentList() {
        // Shows a padded placeholder row and disables the list so the placeholder cannot be chosen
        // as an attachment.
        if (getNumAttachments() == 0) {
            _attachments.clear();
            _attachments.add(0, "      " + mapResourceKey("NO_ATTACHMENTS_LABEL") + "      ");
            _alist.setEnabled(false);
        } else {
            _attachments.clear();
            List names = getAttachmentNames();
            Iterator it = names.iterator();
            int index = 0;
            while (it.hasNext())
            {
            	// The displayed text loses its "Custom:" prefix, but rows keep the order of
            	// getAttachmentNames, which every row-index lookup depends on.
            	String name = stripCustom((String)it.next());
            	_attachments.add(index ++, name);
            }
            _alist.setEnabled(true);
        }
    } // updateAttachmentList
    
    /**
     * Called from the nested confirmation dialogs' okAction to record acceptance in this dialog.
     */
    private void setConfirmed()
    {
    	_confirmed = true;
    }
    
    /**
     * Open selected attachment.
     */
    protected void doOpen() {
        // -1 means no row is selected, and the method does nothing.
        int index = _alist.getSelectedIndex();
        if (index == -1) {
            return;
        }
        
        VmAttachment att = getAttachment(index);
        
        // pass VmAttachment to external launcher
        try {
			openAttachment(_docModel, att);
			// The folder dialog closes only after the attachment was handed to the launcher
			// without an I/O error.
			dispose();
		} catch (FileNotFoundException fnfe) {
			
			// FileNotFoundException is a subclass of IOException, so it has to be caught first;
			// both branches show the same message.
			VmMessageDialog msg = new VmMessageDialog("");
        	msg.setMessage(mapResourceKey("UNABLE_TO_OPEN_ATTACHMENT"));
        	msg.setMessageType(102);
        	msg.setVisible(true);
		} catch (IOException ioe){
			VmMessageDialog msg = new VmMessageDialog("");
        	msg.setMessage(mapResourceKey("UNABLE_TO_OPEN_ATTACHMENT"));
        	msg.setMessageType(102);
        	msg.setVisible(true);
		}
    } // doOpen
    
    /**
     * Strip the Custom: prefix from an attachment name, if present.
     * 
     * @param att - String name from attachment list
     * @return if a custom prefix exists, the string with it removed,
     *         otherwise the original string
     */
    public static String stripCustom(String att)
    {
    	// Example: "Custom:Gear" returns "Gear", while "Gear" is returned unchanged.
    	if (att.startsWith("Custom:"))
		{
    		return att.substring("Custom:".length());
		}
    	else
    	{
    		return att;
    	}
    }
    
    /**
     * Get a temporary file for a specified attachment. The file is cached
     * and reused while it is still readable.
     * 
     * @param att specified attachment
     * @return temp <code>File</code> 
     * @throws IOException
     */
	public static File getFileOnDisk(VmAttachment att)
	  throws IOException
	{
		// A cached path is reused while the file is still readable; otherwise the attachment's
		// bytes go to a new temp file and the map entry is replaced.
		if (_filecache == null) _filecache = new HashMap<VmAttachment, String>();
		String path = _filecache.get(att);
		File file = null;
		if (path != null) file = new File(path);
		if (path == null || !file.canRead())
		{
			String prefix = stripCustom(att.getName());
			// File.createTempFile rejects prefixes shorter than three characters, so short names
			// are padded, e.g. "Custom:ab" becomes "ab" and then "abmsim".
			if (prefix.length() < 3)
			{
				prefix += "msim";
			}
			// Keeps only the text after the last "/", so a name like "docs/readme" gives the
			// prefix "readme".
			int slash = prefix.lastIndexOf("/");
			if (slash >= 0)
			{
				prefix = prefix.substring(slash+1);
			}
			// The temp name is the prefix, generated characters, a "." and the attachment's
			// extension, so the launched file carries the right extension.
			file = File.createTempFile(prefix, "." + att.getExtension());
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(att.getData());
			fos.close();
			_filecache.put(att, file.getAbsolutePath());
		}
		return file;
	}
	
	/**
	 * Drop cached file for an attachment (if any) so it is recreated
	 * next time getFileOnDisk is called.
	 * 
	 * @param att the att
	 */
	public static void deleteCache(VmAttachment att)
	{
		// Only forgets the path; this method leaves the temp file on disk, and the next
		// getFileOnDisk call writes a fresh one.
		if (_filecache != null) _filecache.remove(att);
	}
	
	/**
	 * Open an attachment with its associated application.
	 *
	 * @param document Attachment's document
	 * @param att the att
	 * @throws IOException 
	 */
	public static void openAttachment(VmDocumentModel document, VmAttachment att) throws IOException {
		// Mark the document as having an opened attachment
        document.setAttachmentOpened();
		
		// The opened flag above is set even when att is null and nothing is launched.
		if (att == null) return;
		File file = getFileOnDisk(att);
        if (file != null) {
        	// The launcher is chosen by the attachment's extension and receives both the temp file
        	// and the attachment.
        	ExternalLauncher.getLauncher(
        			att.getExtension()).launch(file, att);
        }
	}
    
    private void doBrowseTemplates()
    {
    	// Browsing starts in the template directory set by populateTemplates.
    	JFileChooser fd = new VmFileChooser();
         
        fd.setCurrentDirectory(new File(_templatedir));
        
        fd.setApproveButtonText(mapResourceKey("ATTACH_NEW_LABEL"));
        fd.setDialogTitle(mapResourceKey("BROWSE_TEMPLATES_LABEL"));

        int retVal = fd.showOpenDialog(this);

        if (retVal == JFileChooser.APPROVE_OPTION) {
            File file = fd.getSelectedFile();
            if (!file.isDirectory()) {
                try {
                    String docName = file.getName();
                    // The default name drops the last extension only when the dot is not the first
                    // character, e.g. "Motor.mw" gives "Motor" while ".mw" stays whole.
                    int dot = docName.lastIndexOf('.');
                    if (dot > 0)
                    {
                    	docName = docName.substring(0, dot);
                    }
                	NameQueryDialog nd = new NameQueryDialog(docName, this,
                			"ENTER_DOCUMENT_NAME");
                	nd.setVisible(true);
                	// null means the name prompt was cancelled, and nothing is attached.
                	docName = nd.getName();
                	if (docName != null)
                	{
                		// The chosen file is attached under the entered name, then the list is
                		// rebuilt and the document marked changed.
                		_docModel.attachDocument(docName, file.getAbsolutePath());
                        updateAttachmentList();
                        _docModel.setDocumentChanged();
                	}
                } catch (IOException e) {
                	VmMessageDialog msg = new VmMessageDialog("");
                	msg.setMessage(mapResourceKey("UNABLE_TO_ATTACH"));
                	msg.setMessageType(102);
                	msg.setVisible(true);
                }
            } else {
            	// Choosing a directory reports the same failure message as an I/O error.
            	VmMessageDialog msg = new VmMessageDialog("");
            	msg.setMessage(mapResourceKey("UNABLE_TO_ATTACH"));
            	msg.setMessageType(102);
            	msg.setVisible(true);
            }
        }
    }

    private void doNew() {
        int index = _ntemplate.getSelectedIndex();
        if (index == -1) {
            return;
        }
        // The combo holds display names; the map turns one back into its file base name, and a
        // name with no entry is used as it is.
        String key = _templates.get(index);
        String localized = _localizedTemplates.get(key);
        if (localized != null) key = localized;
        // Looks first in _templatedir, which carries a locale suffix only when the localized
        // directory was found.
        File file = new File(_templatedir, key + ".mw");
        
        // The English fallback uses the mapped file name.
        if (!file.exists() && _templatedir != null && !_templatedir.endsWith("_en"))
        {
        	// fall back to the English template
        	File enFile = new File(_templatedir+"_en", key + ".mw");
        	// The English file replaces the path only if it exists; otherwise the first path is
        	// kept.
        	if (enFile.exists())
        	{
        		file = enFile;
        	}
        }
        
        // The name prompt defaults to the display name, not the file base name.
        String docName = _templates.get(index);
    	NameQueryDialog nd = new NameQueryDialog(docName, this,
    			"ENTER_DOCUMENT_NAME");
    	nd.setVisible(true);
    	docName = nd.getName();
    	if (docName != null)
    	{
	        try {
	            _docModel.attachDocument(docName, file.getAbsolutePath());
	            updateAttachmentList();
	            _docModel.setDocumentChanged();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	VmMessageDialog msg = new VmMessageDialog("");
	        	msg.setMessage(mapResourceKey("UNABLE_TO_CREATE_ATTACHMENT"));
	        	msg.setMessageType(102);
	        	msg.setVisible(true);
	        }
    	}
    }
    
    private void doRename()
    {
    	// Works on the model attachment behind the selected row, using its full name, "Custom:"
    	// prefix included, as the prompt's default.
    	int index = _alist.getSelectedIndex();
    	if (index == -1) return;
    	String oldName = getAttachment(index).getName();
        String oldExt = "";
        int dot = oldName.lastIndexOf('.');
        // The extension is the text after the last dot, or empty without one, e.g. "plot.csv"
        // gives "csv".
        if (dot >= 0) oldExt = oldName.substring(dot+1);
        String name = null;
    	boolean more = true;
    	// Re-prompts until the user cancels, keeps the extension, or confirms the change;
    	// declining a confirmation opens the name prompt again.
    	while (more)
    	{
            NameQueryDialog nd = new NameQueryDialog(oldName, this,
        			"ENTER_DOCUMENT_NAME");
            nd.setVisible(true);
        	name = nd.getName();
        	if (name == null) return;
        	String newExt = "";
            dot = name.lastIndexOf('.');
        	if (dot >= 0) newExt = name.substring(dot+1);
        	// Example: renaming "plot.csv" to "plot.txt" changes "csv" to "txt" and asks for
        	// confirmation, while "plot2.csv" goes straight through.
        	if (!newExt.equals(oldExt))
        	{
        		// Reset before the modal dialog so only an OK in this dialog counts.
        		_confirmed = false;
                // Modal dialog with a label and the default buttons whose okAction records
                // acceptance in the outer dialog before closing.
                class ConfirmDialog extends VmDialog
                {
					private static final long serialVersionUID = 0L;

					public ConfirmDialog(JDialog owner)
                    {
                    	super(owner, true);
                        setTitle(mapResourceKey("CONFIRM_RENAME"));
                    	layoutDialog();
                    }

            		@Override
            		protected String getResourcePath() {
                        return "com.tallezo.visualmodeling.controller.view.resources.View";
                    }

            		@Override
					protected void okAction() {
            			// Sets the outer dialog's flag, which the loop reads once setVisible
            			// returns.
            			VmDocFolderDialog.this.setConfirmed();
						super.okAction();
					}

					protected void addComponents()
            		{
            			getContentPane().setLayout(new GridLayout(2, 1));
            			getContentPane().add(createLabel("CONFIRM_RENAME_LABEL"));
            			getContentPane().add(createDefaultButtonsPanel());
            		}
                }
                VmDialog cd = new ConfirmDialog(this);
                cd.setVisible(true);
                // On decline, continue skips more = false and the prompt is shown again.
                if (!_confirmed) continue;
        	}
        	else if (!oldName.equals(name) && oldName.startsWith("Custom:"))
        	{
        		// Reached only with the extension unchanged: renaming a "Custom:" attachment to
        		// any other name needs its own confirmation.
        		_confirmed = false;
                class ConfirmDialog extends VmDialog
                {
					private static final long serialVersionUID = 0L;

					public ConfirmDialog(JDialog owner)
                    {
                    	super(owner, true);
                        setTitle(mapResourceKey("CONFIRM_RENAME"));
                    	layoutDialog();
                    }

            		@Override
            		protected String getResourcePath() {
                        return "com.tallezo.visualmodeling.controller.view.resources.View";
                    }

            		@Override
					protected void okAction() {
            			VmDocFolderDialog.this.setConfirmed();
						super.okAction();
					}

					protected void addComponents()
            		{
            			getContentPane().setLayout(new GridLayout(2, 1));
            			getContentPane().add(createLabel("CONFIRM_RENAMECUSTOM_LABEL"));
            			getContentPane().add(createDefaultButtonsPanel());
            		}
                }
                VmDialog cd = new ConfirmDialog(this);
                cd.setVisible(true);
                if (!_confirmed) continue;
            }
            // Reached when no confirmation was needed or the user confirmed.
            more = false;
    	}
    	// An unchanged name leaves the model and its changed flag untouched.
    	if (!oldName.equals(name))
    	{
	        // The row index still points to the same attachment, because the list is not rebuilt
	        // before this line.
	        getAttachment(index).setName(name);
	        updateAttachmentList();
	        _docModel.setDocumentChanged();
    	}
    }

    private void doRemove() {
        int index = _alist.getSelectedIndex();
        if (index == -1) {
            return;
        }
        // Reset so an earlier confirmation cannot trigger a removal without a new OK.
        _confirmed = false;
        class ConfirmDialog extends VmDialog
        {
			private static final long serialVersionUID = 0L;

			public ConfirmDialog(JDialog owner)
            {
            	super(owner, true);
                setTitle(mapResourceKey("CONFIRM_REMOVAL"));
            	layoutDialog();
            }

    		@Override
    		protected String getResourcePath() {
                return "com.tallezo.visualmodeling.controller.view.resources.View";
            }

    		@Override
			protected void okAction() {
    			VmDocFolderDialog.this.setConfirmed();
				super.okAction();
			}

			protected void addComponents()
    		{
    			getContentPane().setLayout(new GridLayout(2, 1));
    			getContentPane().add(createLabel("CONFIRM_REMOVAL_LABEL"));
    			getContentPane().add(createDefaultButtonsPanel());
    		}
        }
        VmDialog cd = new ConfirmDialog(this);
        cd.setVisible(true);
        // Only an OK in the confirmation dialog removes; closing or cancelling it leaves the
        // attachment.
        if (_confirmed)
        {
        	// Removes by name, then rebuilds the rows so their indices match the model again.
        	removeAttachment(index);
        	updateAttachmentList();
        	_docModel.setDocumentChanged();
        }
    } // doRemove
    
    private void doSave()
    {
      // Create a file chooser
        String docMgrDir = VmProperties.getProperty("system", "DocfolderDir");
    	// docMgrDir is the last directory used by attach or save, stored in the "system" property
    	// group.
    	JFileChooser fd = new VmFileChooser();
        
    	// docMgrDir is checked for null here, as in the static doAttach.
    	if (docMgrDir != null) fd.setCurrentDirectory(new File(docMgrDir));
        
        fd.setApproveButtonText(mapResourceKey("SAVE_LABEL"));
        fd.setDialogTitle(mapResourceKey("SAVE_AS_LABEL"));
        
        int index = _alist.getSelectedIndex();
        // Returns before the chooser is shown when no row is selected.
        if (index == -1) return;

        VmAttachment att = getAttachment(index);
        String fname = att.getName();
        // Adds the extension only to names with no dot at all, e.g. "notes" with extension "txt"
        // suggests "notes.txt".
        if (fname.indexOf('.') == -1)
        {
            fname += "." + att.getExtension();
        }
        fd.setSelectedFile(new File(fd.getCurrentDirectory(), fname));

        // An open-style chooser with the save label is shown, so the user picks or types the
        // target file.
        int retVal = fd.showOpenDialog(this);

        if (retVal == JFileChooser.APPROVE_OPTION) {
            File fn = fd.getSelectedFile();
            if (!fn.isDirectory()) { 
                try {
                    // Writes the attachment's bytes over any existing file at that path.
                    FileOutputStream fos = new FileOutputStream(fn);
                    fos.write(att.getData());
                    fos.close();
                    if (fn.getParent() != null)
                    {
                    	// remember location for next time
                        VmProperties.setProperty("system", "DocfolderDir", 
                        		fn.getParent());
                    }
                } catch (IOException e) {
                	VmMessageDialog msg = new VmMessageDialog("");
                	msg.setMessage(mapResourceKey("UNABLE_TO_SAVE", new String[] { Slashifier.slashify(fn.getAbsolutePath())}));
                	msg.setMessageType(102);
                	msg.setVisible(true);
                }
            } else {
            	// Choosing a directory shows the save failure message without a path argument.
            	VmMessageDialog msg = new VmMessageDialog("");
            	msg.setMessage(mapResourceKey("UNABLE_TO_SAVE"));
            	msg.setMessageType(102);
            	msg.setVisible(true);
            }
        }
    } // doSave

    
    private void doAttach() {
    	// Passes this dialog so the chooser is parented here and uses its strings; the list is
    	// rebuilt afterward since an attachment may have been added or replaced.
    	doAttach(_docModel, this, null);
    	updateAttachmentList();
    }

    /**
     * Show a file browser panel and attach the selected file.
     * Display a warning if the new attachment would replace an
     * existing attachment.
     *
     * @param docModel document to attach to
     * @param description description to use for files of this type
     * @param filter extension filter (multiple extensions can be separated by spaces)
     * @return the full path to the file attached, or null if cancelled
     */
    public static String doAttach(VmDocumentModel docModel, String description, String filter) {
        FileAttachmentFilter fff = null;
        // A filter is built only from a non-null extension string; otherwise the chooser keeps its
        // default filter.
        if (filter != null)
        {
        	fff = new FileAttachmentFilter(description, filter);
        }
    	// No dialog is passed, so the overload below creates one to act as chooser parent and
    	// supply resource strings.
    	return doAttach(docModel, null, fff);
    }

    /**
     * Show a file browser panel and attach the selected file.
     * Display a warning if the new attachment would replace an
     * existing attachment.
     *
     * @param docModel document to attach to
     * @param dialog an instance of <code>VmDocFolderDialog</code>
     * @param filter optional filter
     * @return path of attachment added (or null if cancelled)
     */
    public static String doAttach(VmDocumentModel docModel, VmDocFolderDialog dialog, FileFilter filter) {
        String file = null;
    	// The new folder dialog only supplies the chooser parent and resource strings; this method
    	// does not make it visible.
    	if (dialog == null)
    	{
    		dialog = new VmDocFolderDialog(docModel, VmFrameWindow.getInstance());
    	}

        String docMgrDir = VmProperties.getProperty("system", "DocfolderDir");
    	
    	JFileChooser fd = new VmFileChooser();
        if (docMgrDir != null) fd.setCurrentDirectory(new File(docMgrDir));
        
        fd.setApproveButtonText(dialog.mapResourceKey("ATTACH_LABEL"));
        fd.setDialogTitle(dialog.mapResourceKey("ATTACH_TITLE"));
    	
        if (filter != null)
        {
        	fd.setFileFilter(filter);
        }
        
        int retVal = fd.showOpenDialog(dialog);
        
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File fn = fd.getSelectedFile();
            // Directories and missing or unreadable files end the call with null and no change.
            if (!fn.isFile() || !fn.canRead()) return null;
        	try {
                boolean proceed = true;
                String attachName = fn.getName();
                // Duplicates are found by the chosen file's simple name, e.g. attaching
                // "/data/run.csv" clashes with an existing "run.csv".
                if (docModel.getAttachment(attachName) != null) {
                	// display warning
                    VmMessageDialog vmsg = new VmMessageDialog("");
                    vmsg.setMessage(dialog.mapResourceKey("REPLACE_DUPLICATE_ATTACHMENT"));
                    vmsg.setMessageType(105);
                    // Only a showDialog reply of 2 removes the old attachment and goes on; any
                    // other reply leaves the document as it was.
                    vmsg.setOptionType(2);
                    
                    if (vmsg.showDialog() == 2) {
                        // delete the current attachment
                    	docModel.removeAttachment(attachName);
                    }
                    else {
                        proceed = false;
                    }
                }
                if (proceed) {
                	// The absolute path recorded here is the value the method returns.
                	file = fn.getAbsolutePath();
                	docModel.attachDocument(file);
                    docModel.setDocumentChanged();
                    // The directory is remembered for the next attach or save chooser.
                    if (fn.getParent() != null)
                    {
                    	// remember directory for next time
                        VmProperties.setProperty("system", "DocfolderDir", 
                        		fn.getParent());
                    }
                }
            } catch (IOException e) {
                VmMessageDialog vmsg = new VmMessageDialog("");
                vmsg.setMessage(dialog.mapResourceKey("UNABLE_TO_ATTACH"));
                vmsg.setMessageType(102);
                vmsg.setVisible(true);
            }
        }
        return file;
    } // doAttach
    
    /**
     * Implementation of FileFilter to handle multiple file extensions.
     */
    protected static class FileAttachmentFilter extends FileFilter {

        // private vars
        private String _description;
        List<String> _extList;
        
        /**
         * Instantiates a new file attachment filter.
         *
         * @param description description of the filter
         * @param exts applicable extensions (separated by spaces)
         */
        protected FileAttachmentFilter(String description, String exts) {
            // Splits the extension string on whitespace, e.g. "csv txt" gives ["csv", "txt"]; a
            // token written as ".csv" would never match in accept.
            _extList = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(exts);
            
            while (st.hasMoreTokens()) {
                _extList.add(st.nextToken());
            }
            
            String extensions[] = new String[_extList.size()];
            _extList.toArray(extensions);
            
            // null description acceptable for this
            if (description == null) {
                description = "";
            }
            _description = description;
        }
        
        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
         */
        public boolean accept(File f) {
            boolean checkPassed = false;
            String name = f.getName();
            // The extension is the text after the last dot, compared ignoring case, so "Run.CSV"
            // matches "csv"; a dot at position 0, as in ".csv", counts as no extension.
            int pindex = name.lastIndexOf(".");
            if (pindex > 0) {
                String extn = name.substring(pindex + 1);
                
                Iterator it = _extList.iterator();
                while (it.hasNext()) {
                    String ext = (String)it.next();
                    checkPassed |= extn.equalsIgnoreCase(ext);
                }
            }
            // Directories always pass so the user can navigate through them in the chooser.
            checkPassed |= f.isDirectory();
            return checkPassed;
        }

        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#getDescription()
         */
        public String getDescription() {
            return _description;
        }
    } // Class FileAttachmentFilter
    
    /**
     * Dialog for querying the user for a name.
     */
    class NameQueryDialog extends VmDialog {
		private static final long serialVersionUID = 0L;
		/**
		 * Holds the initial name until OK copies the text field into it, or null after cancel.
		 */
		private String _name;
        private JTextField _namef;

        /**
         * Instantiates a new name query dialog.
         *
         * @param initialName initial name value
         * @param parent parent dialog
         * @param titleKey resource key for title text
         */
        public NameQueryDialog(String initialName, JDialog parent, String titleKey) {
            super(parent, true);
            setTitle(mapResourceKey(titleKey));
            
            // A null initial name becomes "" because addComponents calls length() on _name to
            // select the text.
            if (initialName == null)
            {
            	_name = "";
            }
            else
            {
            	_name = initialName;
            }
            layoutDialog();                      
        }
        
        protected String getResourcePath() {
            return "com.tallezo.visualmodeling.controller.view.resources.View";
        }
        
        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
         */
        protected void okAction() {
            // The typed text is read only when OK is pressed.
            _name = _namef.getText();
            super.okAction();
        }

        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#cancelAction()
         */
        protected void cancelAction() {
            // null tells callers such as doNew, doRename and doBrowseTemplates that the prompt was
            // cancelled.
            _name = null;
            super.cancelAction();
        }
        
        /**
         * Get the entered name.
         *
         * @return the name, or null if cancelled
         */
        public String getName() {
            // Overrides Component.getName, so on this dialog it returns the entered name rather
            // than a component name.
            return _name;
        }
        
        protected void addComponents() {
            getContentPane().setLayout(new GridLayout(2, 1));
            
            _namef = new JTextField(20);
            _namef.setText(_name);
            // Selects the whole initial text so typing replaces it.
            _namef.setSelectionStart(0);
            _namef.setSelectionEnd(_name.length());
      
            getContentPane().add(_namef);
            getContentPane().add(createDefaultButtonsPanel());
        } // addComponents
    } // Class NameQueryDialog
    
} // Class VmDocFolderDialog
