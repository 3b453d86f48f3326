/*
 * Modal Swing dialog that lets the user pick a .mw template, either from a locale-specific
 * template directory or by browsing, give it a unique name, and attach it to the document model.
 * The template list is read from disk only while the static _defaultTemplateDir is null, and the
 * results are kept in static fields shared by every instance. Among them, _localizedTemplates maps
 * each display name back to its file base name. Choosing a list entry (valueChanged) or browsing
 * (displayTemplatesFileDialog) fills _templateName and _templateDir and enables the name field and
 * create button. createAttachment then attaches the file, sets its category, writes the attachment
 * data to a cached temporary file through getFileOnDisk, launches it and closes the dialog.
 */
package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to support creating a new attachment from a template.
 * 
 */
public class VmCreateAttachmentFromTemplateDialog extends VmDialog implements ListSelectionListener
{

	private static final long serialVersionUID = -3988578376056574603L;
	private static String RESOURCES = "com.tallezo.visualmodeling.controller.view.resources.View";
	private static final String TEMPLATE_RESOURCE_DIR = "com.tallezo.visualmodeling.controller.view.resources.Template";
	/**
	 * Supplies display names for templates, looked up by the template's base name with all spaces
	 * removed.
	 */
	private static final WmiResourcePackage TEMPLATE_PKG = WmiResourcePackage
			.getResourcePackage(TEMPLATE_RESOURCE_DIR);

	private JList _templateList = null;
	private JTextField _attachmentNameField = null;
	private JButton _createButton = null;

	/**
	 * Shared by all instances; filled once by createTemplateListModel and reused by later dialogs
	 * without rereading the directory.
	 */
	private static ArrayList<String> _templates;
	private static String _defaultTemplateDir;
	/**
	 * Keys are the names shown in the list (localized or base), values are the file base names
	 * without ".mw".
	 */
	private static Map<String, String> _localizedTemplates = new HashMap<String, String>();

	/**
	 * File name including its extension, combined with _templateDir in createAttachment to locate
	 * the template.
	 */
	private String _templateName = null;
	private String _templateDir = null;

	// maps attachments to the temporary files they were written to
	private static HashMap<VmAttachment, String> _filecache;

	/**
	 * Must be non-null before generateAttachmentName or createAttachment run, since both call it
	 * without a null check.
	 */
	protected VmDocumentModel _docModel;

	/**
	 * Sets neither the document nor the layout, unlike the two-argument constructor.
	 */
	public VmCreateAttachmentFromTemplateDialog(Frame owner)
	{
		super(owner);
	}

	/**
	 * Modal; the document is set before layoutDialog so the title and later name generation see
	 * the model.
	 */
	public VmCreateAttachmentFromTemplateDialog(VmDocumentModel model, Frame owner)
	{
		super(owner, true);
		setDocument(model);
		this.layoutDialog();
	}

	/**
	 * Removes a file from the file cache.
	 * 
	 * @param attachment the attachment whose cached file entry is dropped
	 */
	public static void clearFromFileCache(VmAttachment attachment)
	{
		// The cache is created lazily by getFileOnDisk, so it can still be null here.
		if (_filecache != null)
		{
			_filecache.remove(attachment);
		}
	}

	public void setDocument(VmDocumentModel model)
	{
		_docModel = model;
		String title = mapResourceKey("DOCFOLDER_TITLE");
		if (_docModel != null)
		{
			// For example "Title" and model "Pump" give "Title Pump"; with a null model only the
			// resource title is used.
			title += " " + _docModel.getModelName();
		}
		this.setTitle(title);
	}

	protected String getResourcePath()
	{
		return RESOURCES;
	}

	@Override
	protected void addComponents()
	{
		JPanel pnlMain = new JPanel();
		pnlMain.setBorder(new EmptyBorder(5, 5, 10, 5));
		pnlMain.setLayout(new BorderLayout());

		JPanel pnlNorth = new JPanel();
		TitledBorder attachmentsTitledBorder = new TitledBorder(mapResourceKey("SELECT_ATTACHMENT_TITLE"));
		pnlNorth.setBorder(attachmentsTitledBorder);
		pnlNorth.setLayout(new BoxLayout(pnlNorth, BoxLayout.Y_AXIS));

		JPanel pnlTemplateList = new JPanel();
		_templateList = new JList();
		// With single selection, getSelectedIndex in valueChanged identifies the one chosen
		// template.
		_templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_templateList.addListSelectionListener(this);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(_templateList);
		scrollPane.setPreferredSize(new Dimension(320, 150));

		// Built from the static template state; on a later dialog this skips the disk scan and
		// only re-sorts the cached names.
		DefaultListModel templateListModel = this.createTemplateListModel();
		_templateList.setModel(templateListModel);

		pnlTemplateList.add(scrollPane);
		pnlNorth.add(pnlTemplateList);

		JPanel pnlBrowser = new JPanel(new BorderLayout());
		JPanel pnlBrowserButton = new JPanel();
		JLabel lblTemplates = new JLabel(mapResourceKey("BROWSE_TEMPLATES_LABEL"));
		JButton btnBrowseTemplates = new JButton(mapResourceKey("BROWSE_BUTTON_LABEL"));
		btnBrowseTemplates.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				displayTemplatesFileDialog();
			}
		});
		pnlBrowserButton.add(lblTemplates);
		pnlBrowserButton.add(btnBrowseTemplates);
		pnlBrowser.add(pnlBrowserButton, BorderLayout.WEST);
		pnlNorth.add(pnlBrowser);

		JPanel pnlSouth = new JPanel(new BorderLayout());
		pnlSouth.setBorder(new EmptyBorder(5, 0, 0, 0));
		JPanel pnlAttachmentName = new JPanel();
		JLabel lblAttachmentName = new JLabel(mapResourceKey("ATTACHMENT_FIELD_LABEL"));
		_attachmentNameField = new JTextField("", 30);
		_attachmentNameField.setEnabled(false); // disabled until template is
												// chosen
		pnlAttachmentName.add(lblAttachmentName);
		pnlAttachmentName.add(_attachmentNameField);
		pnlSouth.add(pnlAttachmentName, BorderLayout.NORTH);

		JPanel pnlButtons = new JPanel(new BorderLayout());
		JPanel pnlButtonsGrid = new JPanel();
		pnlButtonsGrid.setBorder(new EmptyBorder(5, 15, 0, 0));
		pnlButtonsGrid.setLayout(new BoxLayout(pnlButtonsGrid, BoxLayout.X_AXIS));
		_createButton = new JButton(mapResourceKey("CREATE_ATTACHMENT_BUTTON_LABEL"));
		_createButton.setEnabled(false); // disabled until template is chosen
		_createButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				createAttachment();
			}
		});
		pnlButtonsGrid.add(_createButton);

		JPanel pnlSpaceHolder = new JPanel();
		pnlSpaceHolder.setMaximumSize(new Dimension(10, 1));
		pnlButtonsGrid.add(pnlSpaceHolder);
		pnlButtonsGrid.add(this.createCancelButton());
		pnlButtons.add(pnlButtonsGrid, BorderLayout.EAST);
		pnlSouth.add(pnlButtons, BorderLayout.SOUTH);

		pnlMain.add(pnlNorth, BorderLayout.CENTER);
		pnlMain.add(pnlSouth, BorderLayout.SOUTH);
		this.add(pnlMain);

	}

	private DefaultListModel createTemplateListModel()
	{
		DefaultListModel model = new DefaultListModel();
		// Directory search, for example with base "/opt/t" and locale "de": try "/opt/t_de", then
		// "/opt/t_en", then "/opt/t"; if none is a directory, the list holds only the no-templates
		// message.
		if (_defaultTemplateDir == null)
		{
			_templates = new ArrayList<String>();
			String locale = mapResourceKey("DOCFOLDER_LOCALE");
			if (locale == null)
			{
				// An empty locale makes the first candidate the base name followed by a bare
				// underscore.
				locale = "";
			}
			_defaultTemplateDir = System.getProperty("maplesim.templates");
			if (_defaultTemplateDir == null)
			{
				_defaultTemplateDir = "c:\\" + "templates";
			}
			File localTemplateDir = new File(_defaultTemplateDir + "_" + locale);
			if (!localTemplateDir.isDirectory())
			{
				// For "en" the English directory was already tried as the first candidate, so the
				// search goes straight to the base directory.
				if (locale == null || !locale.equals("en"))
				{
					localTemplateDir = new File(_defaultTemplateDir + "_en");
				}

				if (!localTemplateDir.isDirectory())
				{
					localTemplateDir = new File(_defaultTemplateDir);
				}

				if (!localTemplateDir.isDirectory())
				{
					// No templates
					model.addElement(mapResourceKey("NO_TEMPLATES_MESSAGE"));
					return model;
				}
			}
			else
			{
				// Only a found locale directory is recorded in _defaultTemplateDir; the English
				// and base fallbacks leave it at the base path.
				_defaultTemplateDir += "_" + locale;
			}

			String[] templateNames = localTemplateDir.list();
			for (int i = 0; i < templateNames.length; i++)
			{
				// Only ".mw" files become templates; other files and subdirectories are ignored.
				if (templateNames[i].endsWith(".mw"))
				{
					int dotMWindex = templateNames[i].lastIndexOf(".mw");
					// "Pump Model.mw" gives "Pump Model", and the bundle key tried is "PumpModel".
					String filteredTemplateName = templateNames[i].substring(0, dotMWindex);
					String localizedName = _localizedTemplates.get(filteredTemplateName);
					if (localizedName == null)
					{
						String unSpacedName = filteredTemplateName.replaceAll(" ", "");
						localizedName = TEMPLATE_PKG.getStringForKey(unSpacedName);
						if (localizedName != null)
						{
							// Stored under the display name so valueChanged can map the shown
							// string back to the file base name.
							_localizedTemplates.put(localizedName, filteredTemplateName);
						}
						else
						{
							_localizedTemplates.put(filteredTemplateName, filteredTemplateName);
						}

					}
					if (localizedName != null)
					{
						filteredTemplateName = localizedName;
					}
					_templates.add(filteredTemplateName);
				}
			}
		}

		// Each time the list is built, any directory picked earlier by browsing is replaced with
		// the default directory.
		_templateDir = _defaultTemplateDir;

		// populate the model
		SortedSet<String> sortedTemplates = new TreeSet<String>();
		for (String template : _templates)
		{
			sortedTemplates.add(template);
		}

		for (String template : sortedTemplates)
		{
			model.addElement(template);
		}
		return model;
	}

	private void displayTemplatesFileDialog()
	{
		JFileChooser fileChooser = new VmFileChooser();
		// Opens in the default template directory, which may be the base path rather than the one
		// actually listed.
		fileChooser.setCurrentDirectory(new File(_defaultTemplateDir));
		fileChooser.setApproveButtonText(mapResourceKey("ATTACH_NEW_LABEL"));
		fileChooser.setDialogTitle(mapResourceKey("BROWSE_TEMPLATES_LABEL"));

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File chosenTemplate = fileChooser.getSelectedFile();
			if (chosenTemplate != null)
			{
				// Keeps the full file name, with whatever extension it has, so createAttachment
				// opens exactly the file that was chosen.
				_templateDir = chosenTemplate.getParent();
				_templateName = chosenTemplate.getName();
				String suggestedName = chosenTemplate.getName();
				int dotPosn = suggestedName.lastIndexOf('.');
				// "report.v2.mw" gives "report.v2"; a name that starts with its only dot, such as
				// ".mw", is kept whole because dotPosn is 0.
				if (dotPosn > 0)
				{
					suggestedName = suggestedName.substring(0, dotPosn);
				}
				suggestedName = generateAttachmentName(suggestedName);
				_attachmentNameField.setText(suggestedName);
				_attachmentNameField.setEnabled(true);
				_createButton.setEnabled(true);
			}
		}
	}

	/**
	 * called when a new attachment template name has been selected from the
	 * list.
	 */
	public void valueChanged(ListSelectionEvent lse)
	{
		int index = _templateList.getSelectedIndex();
		ListModel templateModel = _templateList.getModel();
		if (templateModel != null && index >= 0)
		{
			String selection = (String) templateModel.getElementAt(index);
			// A string with no map entry, such as the no-templates message, gives a null key, an
			// empty suggested name and thus a rejected create.
			String templateKey = _localizedTemplates.get(selection);
			_templateName = templateKey + ".mw";
			String suggestedName = generateAttachmentName(templateKey);
			_attachmentNameField.setText(suggestedName);
			_attachmentNameField.setEnabled(true);
			_createButton.setEnabled(true);
		}
	}

	/**
	 * Appends the smallest counter from 1 that is free; if "Pump1" and "Pump2" exist, "Pump"
	 * becomes "Pump3". A null input returns "".
	 */
	private String generateAttachmentName(String suggestedName)
	{
		String attachmentName = "";
		if (suggestedName != null)
		{
			int attachmentCount = 1;
			while (_docModel.getAttachment(suggestedName + attachmentCount) != null)
			{
				attachmentCount++;
			}
			attachmentName = suggestedName + attachmentCount;
		}
		return attachmentName;
	}

	private void createAttachment()
	{
		// The ".mw" extension is always appended, so the user types only the base name.
		String attachmentName = _attachmentNameField.getText() + ".mw";
		// The duplicate check runs before the empty check, and both show a message and leave the
		// dialog open.
		if (_docModel.getAttachment(attachmentName) != null)
		{
			// the given name is already the name of an attachment
			VmMessageDialog message = new VmMessageDialog("");
			message.setMessage(mapResourceKey("DUPLICATE_ATTACHMENT_MESSAGE"));
			message.setMessageType(102);
			message.setVisible(true);
			return;
		}
		else if (_attachmentNameField.getText().trim().equals(""))
		{
			VmMessageDialog message = new VmMessageDialog("");
			message.setMessage(mapResourceKey("EMPTY_ATTACHMENT_MESSAGE"));
			message.setMessageType(102);
			message.setVisible(true);
			return;
		}
		File f = new File(_templateDir, _templateName);
		// If the template is missing from the chosen directory, fall back to
		// the English template directory:
		if (!f.exists() && _templateDir != null && !_templateDir.endsWith("_en"))
		{
			// With _templateDir "/opt/t", this looks in "/opt/t_en".
			File enFile = new File(_templateDir + "_en", _templateName);
			if (enFile.exists())
			{
				f = enFile;
			}
		}
		try
		{
			_docModel.attachDocument(attachmentName, f.getAbsolutePath());
			VmAttachment a = _docModel.getAttachment(attachmentName);
			// Every attachment starts in the documents category; the loop below moves it only when
			// the list's current selection maps to the base name "Custom Component".
			a.setCategory(VmAttachment.DOCUMENTS_CATEGORY);

			// Read from the list even when the template came from browsing, so the category
			// follows whatever entry is selected.
			String templateSelected = (String) _templateList.getSelectedValue();
			for (String key : _localizedTemplates.keySet())
			{
				String value = _localizedTemplates.get(key);
				if (key.equals(templateSelected))
				{
					if (value.equals("Custom Component"))
					{
						a.setCategory(VmAttachment.CUSTOM_COMPONENTS_CATEGORY);
					}
				}
			}

			_docModel.setDocumentChanged();
			_docModel.setAttachmentOpened();
			if (a != null)
			{
				// The attachment's data is written to a temporary file, which is then opened by
				// the launcher registered for its extension.
				File file = getFileOnDisk(a);
				if (file != null)
				{
					ExternalLauncher.getLauncher(a.getExtension()).launch(file, a);
				}
			}

			// The dialog is disposed before the palette refresh, so the new attachment appears
			// after the dialog closes.
			this.dispose();
			VmAttachmentsPalette.refreshTreeContents();
		}
		catch (FileNotFoundException e)
		{
			// The file is not found on disk
			VmMessageDialog message = new VmMessageDialog("");
			message.setMessage(mapResourceKey("UNABLE_TO_OPEN_ATTACHMENT"));
			message.setMessageType(102);
			message.setVisible(true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			VmMessageDialog message = new VmMessageDialog("");
			message.setMessage(mapResourceKey("UNABLE_TO_CREATE_ATTACHMENT"));
			message.setMessageType(102);
			message.setVisible(true);
		}
	}

	/**
	 * Reuses the cached temporary path while the file is still readable; otherwise writes the
	 * attachment data to a new temporary file and caches that path.
	 */
	public static File getFileOnDisk(VmAttachment attachment) throws IOException
	{
		if (_filecache == null)
		{
			_filecache = new HashMap<VmAttachment, String>();
		}
		// see if we have it cached
		String cached = _filecache.get(attachment);
		File file = null;
		if (cached != null)
		{
			file = new File(cached);
		}
		if (cached == null || !(file.canRead()))
		{
			// not cached, or the cached file can no longer be read
			String fname = stripCustom(attachment.getName());
			// "ab" becomes "abmsim", meeting the three-character prefix minimum of
			// File.createTempFile.
			if (fname.length() < 3)
			{
				// createTempFile requires a prefix of at least three characters
				fname += "msim";
			}
			// if it contains a path, toss it or createTempFile will fail.
			int pos = fname.lastIndexOf("/");
			if (pos >= 0)
			{
				fname = fname.substring(pos + 1);
			}
			// The suffix is "." plus the extension, and createTempFile adds a unique part between
			// prefix and suffix.
			file = File.createTempFile(fname, "." + attachment.getExtension());
			FileOutputStream out = new FileOutputStream(file);
			out.write(attachment.getData());
			out.close();
			// The absolute path is stored so a later call finds the file regardless of the working
			// directory.
			_filecache.put(attachment, file.getAbsolutePath());
		}
		return file;
	}

	/**
	 * "Custom:Pump" gives "Pump"; other names are returned unchanged, and name must be non-null.
	 */
	public static String stripCustom(String name)
	{
		String customPrefix = "Custom:";
		if (name.startsWith(customPrefix))
		{
			name = name.substring(customPrefix.length());
		}
		return name;
	}
}
