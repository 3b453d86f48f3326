/*
 * Loads help-topic ".i" files from a chosen directory tree into two side-by-side trees, one for
 * Japanese files and one for English, each built from the path in the file's TOC entry. Only the
 * Japanese tree can be edited. Selecting one of its nodes puts the node's label in a text field,
 * and Apply renames the node and merges siblings that now share a label. When the window closes,
 * the Japanese tree is walked to rebuild every entry's TOC path from its node labels and rewrite
 * its file. The nodes, the edit field and the active node are shared state among the selection,
 * caret and button handlers.
 */
package com.tallezo.visualmodeling.application.tools;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TOCbuilder extends JFrame implements TreeSelectionListener, CaretListener,
		WindowListener {

	private static final long serialVersionUID = 7724972059486351585L;

	/**
	 * System line separator, so each rewritten file uses the platform's line ending.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	// two views are shown side by side
	// edits are done using the Japanese view
	// the English view is shown for reference

	private JTree _japaneseTOC;

	/**
	 * Shown for reference only; nothing in it is ever stored.
	 */
	private JTree _englishTOC;

	private JButton _applyButton;

	private JButton _cancelButton;

	private JTextField _editField;

	/**
	 * Node whose label the edit field shows and Apply renames; null when nothing is selected.
	 */
	private TOCtreeNode _activeNode = null;

	private static class TOCtreeNode implements TreeNode {

		private TOCtreeNode _parent;

		private String _label;

		private List<TOCtreeNode> _children = new ArrayList<TOCtreeNode>();

		/**
		 * Set only on the node at the end of an entry's TOC path; a non-null entry is what makes
		 * the node a leaf.
		 */
		private TOCentry _entry = null;

		private TOCtreeNode(String label, TOCtreeNode parent) {
			_label = label;
			_parent = parent;
			if (_parent != null) {
				_parent.addChild(this);
			}
		}

		@Override
		public String toString() {
			return _label;
		}

		private void addChild(TOCtreeNode child) {
			_children.add(child);
		}

		/**
		 * Returns the first child with an equal label, or null; insert relies on this to reuse an
		 * existing branch.
		 */
		private TOCtreeNode getChild(String label) {
			TOCtreeNode result = null;
			for (TOCtreeNode child : _children) {
				if (child._label.equals(label)) {
					result = child;
					break;
				}
			}
			return result;
		}

		private void removeChild(TOCtreeNode child) {
			_children.remove(child);
		}

		/**
		 * Recursive descent, scan the tree structure to store the complete TOC
		 * path associated with the leaf
		 */
		private void store() {
			store(null);
		}

		/**
		 * Recursive descent, scan the tree structure to store the complete TOC
		 * path associated with the leaf
		 * 
		 * @param path
		 */
		private void store(String path) {
			// The root gets "" so its own label never appears in a path, its children start fresh,
			// and deeper nodes join with "/". Example: root, then "Models", then "Pump" gives
			// "Models/Pump". Children are stored before this node's own entry.
			String label = null;
			if (path == null) {
				label = "";
			} else if (path.equals("")) {
				label = _label;
			} else {
				label = path + "/" + _label;
			}
			for (TOCtreeNode child : _children) {
				child.store(label);
			}
			if (_entry != null) {
				// The entry's TOC is replaced by the path rebuilt from the current labels, so
				// renames made in the tree reach the file here.
				_entry._TOC = label;
				_entry.store();
			}
		}

		// TreeNode

		public Enumeration children() {
			return new TOCtreeEnum(this);
		}

		public boolean getAllowsChildren() {
			return !(_entry != null);
		}

		public TreeNode getChildAt(int index) {
			return _children.get(index);
		}

		public int getChildCount() {
			return _children.size();
		}

		public int getIndex(TreeNode child) {
			return _children.indexOf(child);
		}

		public TreeNode getParent() {
			return _parent;
		}

		public boolean isLeaf() {
			return _entry != null;
		}

		/**
		 * Walks the live child list by index, so it reflects children added or removed after it
		 * was created.
		 */
		private static class TOCtreeEnum implements Enumeration<TOCtreeNode> {

			private TOCtreeNode _node;

			private int index = 0;

			private TOCtreeEnum(TOCtreeNode node) {
				_node = node;
			}

			// Enumeration

			public boolean hasMoreElements() {
				return index < _node.getChildCount();
			}

			public TOCtreeNode nextElement() {
				TOCtreeNode result = (TOCtreeNode) _node.getChildAt(index);
				index++;
				return result;
			}
		}
	}

	public static class TOCentry {

		private File _file;

		private String _topic;

		private String _alias;

		private String _TOC;

		private String _priority;

		private String _active;

		/**
		 * Reads the whole file as Shift_JIS text, then takes each non-empty line of the form
		 * KEY{value}. Example: "\TOC{Models/Pump}" gives key "\TOC" and value "Models/Pump". A
		 * line whose "{" is at position 0 or has no "}" is ignored, and unknown keys are dropped.
		 * Read errors are only printed, leaving the fields null.
		 */
		public TOCentry(File file) {
			_file = file;

			try {
				StringBuffer contents = new StringBuffer();
				char[] buffer = new char[1024];
				InputStreamReader in = new InputStreamReader(new FileInputStream(_file), "Shift_JIS");
				int n = in.read(buffer);
				while (n >= 0) {
					if (n > 0) {
						contents.append(buffer, 0, n);
					}
					n = in.read(buffer);
				}

				// Splitting on CR and LF as separate delimiters skips the empty tokens between
				// them, so CRLF and LF files parse alike.
				StringTokenizer st = new StringTokenizer(contents.toString(), "\r\n");
				while (st.hasMoreTokens()) {
					String line = st.nextToken();
					int j = line.indexOf("{");
					if (j > 0) {
						int k = line.indexOf("}", j);
						if (k > 0) {
							String value = line.substring(j + 1, k);
							String key = line.substring(0, j);
							if (key.equals("\\TOPIC")) {
								_topic = value;
							} else if (key.equals("\\ALIAS")) {
								_alias = value;
							} else if (key.equals("\\TOC")) {
								_TOC = value;
							} else if (key.equals("\\PRIORITY")) {
								_priority = value;
							} else if (key.equals("\\ACTIVE")) {
								_active = value;
							}
						}
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public File getFile() {
			return _file;
		}

		public void setFile(File file) {
			_file = file;
		}

		public String getTopic() {
			return _topic;
		}

		public void setTopic(String topic) {
			_topic = topic;
		}

		public String getTOC() {
			return _TOC;
		}

		public void setTOC(String toc) {
			_TOC = toc;
		}

		@Override
		public String toString() {
			// The absolute path, then the TOC path indented on a second line.
			StringBuffer sb = new StringBuffer();
			sb.append(_file.getAbsolutePath());
			sb.append(NEWLINE);
			sb.append("  ");
			sb.append(_TOC);
			sb.append(NEWLINE);

			return sb.toString();
		}

		/**
		 * Overwrites the file with only the five known keys, in a fixed order, and skips null
		 * fields, so lines the constructor did not recognize are not kept.
		 */
		public void store() {
			try {
				FileOutputStream out = new FileOutputStream(_file.getAbsolutePath());
				StringBuffer sb = new StringBuffer();

				if (_topic != null) {
					sb.append("\\TOPIC{");
					sb.append(_topic);
					sb.append("}");
					sb.append(NEWLINE);
				}
				if (_alias != null) {
					sb.append("\\ALIAS{");
					sb.append(_alias);
					sb.append("}");
					sb.append(NEWLINE);
				}
				if (_TOC != null) {
					sb.append("\\TOC{");
					sb.append(_TOC);
					sb.append("}");
					sb.append(NEWLINE);
				}
				if (_priority != null) {
					sb.append("\\PRIORITY{");
					sb.append(_priority);
					sb.append("}");
					sb.append(NEWLINE);
				}
				if (_active != null) {
					sb.append("\\ACTIVE{");
					sb.append(_active);
					sb.append("}");
					sb.append(NEWLINE);
				}

				out.write(sb.toString().getBytes("Shift-JIS"));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private TOCbuilder(File root) {
		List<File> contents = new ArrayList<File>();
		Container c = getContentPane();

		// Each tree starts with just a root node named here; the root label is left out of the
		// stored paths.
		_japaneseTOC = createJTree("japanese TOC");
		_englishTOC = createJTree("english TOC");

		boolean hasErrors = false;

		// collect the set of topics

		loadFiles(root, contents);

		// load each file into the tree

		for (File f : contents) {
			TOCentry topic = new TOCentry(f);
			String filename = f.getName();
			DefaultTreeModel tm = null;
			// Files ending in "_ja.i" go to the editable Japanese tree and every other ".i" file
			// to the English tree. A read-only Japanese file is flagged here and reported once the
			// window is shown.
			if (filename.endsWith("_ja.i")) {
				if (!f.canWrite()) hasErrors = true;
				tm = (DefaultTreeModel) _japaneseTOC.getModel();
			} else {
				tm = (DefaultTreeModel) _englishTOC.getModel();
			}
			insert(tm, topic);
		}

		// force the model to perform layout

		DefaultTreeModel model = (DefaultTreeModel) _japaneseTOC.getModel();
		TreeNode root2 = (TreeNode) model.getRoot();
		model.nodeStructureChanged(root2);

		model = (DefaultTreeModel) _englishTOC.getModel();
		root2 = (TreeNode) model.getRoot();
		model.nodeStructureChanged(root2);

		// Only the Japanese tree has a listener, so selecting a node in the English tree changes
		// nothing.
		_japaneseTOC.addTreeSelectionListener(this);

		JScrollPane japaneseTOCScroll = new JScrollPane(_japaneseTOC);
		JScrollPane englishTOCScroll = new JScrollPane(_englishTOC);
		JPanel treePanel = new JPanel();
		treePanel.setLayout(new GridLayout(1, 2, 10, 10));
		treePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		treePanel.add(japaneseTOCScroll);
		treePanel.add(englishTOCScroll);

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout());
		controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		_editField = new JTextField(50);
		_applyButton = new JButton("Apply");
		_cancelButton = new JButton("Cancel");
		controlPanel.add(_editField);
		controlPanel.add(_applyButton);
		controlPanel.add(_cancelButton);
		_editField.addCaretListener(this);
		_applyButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				doApply();
			}
		});
		_cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				doCancel();
			}
		});

		c.setLayout(new BorderLayout());

		c.add(treePanel, BorderLayout.CENTER);
		c.add(controlPanel, BorderLayout.SOUTH);

		pack();
		// The window is at least 800 by 600 and centered on the screen bounds, e.g. a 1920 by 1080
		// screen gives x 560 and y 240.
		Dimension prefSize = getPreferredSize();
		if (prefSize.width < 800) prefSize.width = 800;
		if (prefSize.height < 600) prefSize.height = 600;
		Rectangle graphicsBounds = getGraphicsConfiguration().getBounds();
		setBounds((graphicsBounds.width - prefSize.width) / 2,
				(graphicsBounds.height - prefSize.height) / 2, prefSize.width, prefSize.height);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(this);

		setVisible(true);

		if (hasErrors) {
			JOptionPane
					.showMessageDialog(
							this,
							"<html><body>At least one _ja.i file is not writable<br>Run \"<b>p4 edit .../*_ja.i</b>\" in a console window<br>from the root of your sandbox<br>before proceeding</body></html>",
							"Error", JOptionPane.ERROR_MESSAGE);
			// Exits before any file has been written.
			System.exit(0);
		}
	}

	/**
	 * Create an initially empty TOC tree
	 * 
	 * @param rootname
	 * @return the new tree
	 */
	private JTree createJTree(String rootname) {
		JTree tree = new JTree();
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		model.setRoot(new TOCtreeNode(rootname, null));
		return tree;
	}

	/**
	 * Load the topic into the given model, according to its path information
	 * 
	 * @param model
	 * @param topic
	 */
	private void insert(DefaultTreeModel model, TOCentry topic) {
		// Each "/"-separated part of the TOC path selects or creates one child level. Empty parts
		// are skipped, so an empty path puts the entry on the root. A later entry with the same
		// path replaces the earlier one on that node.
		TOCtreeNode parent = (TOCtreeNode) model.getRoot();
		String path = topic._TOC;
		if (path != null) {
			StringTokenizer st = new StringTokenizer(path, "/");
			while (st.hasMoreTokens()) {
				String key = st.nextToken();
				TOCtreeNode n = parent.getChild(key);
				if (n == null) {
					n = new TOCtreeNode(key, parent);
				}
				parent = n;
			}
			if (parent != null) {
				parent._entry = topic;
			}
		} else {
			// An entry with no TOC key is not placed in the tree, so closing the window never
			// rewrites its file.
			System.err.println(topic._file + " is missing TOC entry");
		}
	}

	/**
	 * Recursive descent of directories, adds .i files to the given list
	 * 
	 * @param parent
	 * @param files
	 */
	private void loadFiles(File parent, List<File> files) {
		// listFiles returns null for a path that is not a readable directory.
		File[] children = parent.listFiles();
		// Only file names ending in ".i" are kept, from every level below the chosen directory.
		for (File f : children) {
			if (f.isDirectory()) {
				loadFiles(f, files);
			} else {
				String name = f.getName();
				if (name.endsWith(".i")) {
					files.add(f);
				}
			}
		}
	}

	private void doApply() {
		storeSelected();
	}

	private void doCancel() {
		fetchSelected();
	}

	/**
	 * Cancel works through here as well: it reloads the field from the selected node's current
	 * label, which drops the pending text.
	 */
	private void fetchSelected() {
		synchronized (_japaneseTOC.getTreeLock()) {
			TreePath tp = _japaneseTOC.getSelectionPath();
			TOCtreeNode selnode = null;
			if (tp != null) {
				selnode = (TOCtreeNode) tp.getLastPathComponent();
				_activeNode = selnode;
				if (selnode != null) {
					_editField.setText(selnode._label);
				}
			} else {
				_editField.setText("");
				_applyButton.setEnabled(false);
				_cancelButton.setEnabled(false);
				_activeNode = null;
			}
		}
	}

	/**
	 * Renames the active node, then merges siblings that now share a label; only nodes holding an
	 * entry keep their place beside a sibling of the same label.
	 */
	private void storeSelected() {
		// Nothing changes unless the text differs from the label. Other files see the new label
		// only when the tree is stored on closing.
		if (_activeNode != null) {
			String value = _editField.getText();
			synchronized (_japaneseTOC.getTreeLock()) {
				if (!value.equals(_activeNode._label)) {
					_activeNode._label = value;
					TOCtreeNode parent = _activeNode._parent;
					mergeDuplicateEntries(parent);
					DefaultTreeModel tm = (DefaultTreeModel) _japaneseTOC.getModel();
					tm.nodeStructureChanged(parent);
				}
			}
		}
	}

	// TreeSelectionListener

	public void valueChanged(TreeSelectionEvent arg0) {
		// A pending edit to the previously active node is applied first, so moving to another node
		// commits the typed text without Apply.
		storeSelected();
		fetchSelected();
	}

	// CaretListener

	public void caretUpdate(CaretEvent arg0) {
		boolean enabled = false;
		if (_activeNode != null) {
			// Apply and Cancel are enabled only while the field differs from the active node's
			// label.
			enabled = !_editField.getText().equals(_activeNode._label);
		}
		_applyButton.setEnabled(enabled);
		_cancelButton.setEnabled(enabled);
	}

	// WindowListener

	public void windowActivated(WindowEvent e) {
	}

	/**
	 * DISPOSE_ON_CLOSE follows windowClosing, so this exit comes after the tree has been stored.
	 */
	public void windowClosed(WindowEvent e) {
		if (e.getSource() == this) {
			System.exit(1);
		}
	}

	public void windowClosing(WindowEvent e) {
		DefaultTreeModel tm = (DefaultTreeModel) _japaneseTOC.getModel();
		TOCtreeNode root = (TOCtreeNode) tm.getRoot();
		// Rewrites every Japanese entry reachable from the root with its current path.
		root.store();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public static void main(String[] args) {
		// A look-and-feel failure is only printed, and the default one is kept.
		String laf = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(laf);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Select root directory for help pages");
		// Dismissing the directory chooser ends the program without opening the window.
		if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) System.exit(0);
		File f = fc.getSelectedFile();
		new TOCbuilder(f);
	}

	/**
	 * Walk down the given tree, ensuring that duplicate nodes are merged
	 * 
	 * @param parentNode
	 */
	private void mergeDuplicateEntries(TOCtreeNode parentNode) {
		// Groups the children by label, keeping their order within each group, so the first node
		// in child order survives the merge.
		Map<String, List<TOCtreeNode>> map = new HashMap<String, List<TOCtreeNode>>();
		int n = parentNode.getChildCount();
		for (int i = 0; i < n; i++) {
			TOCtreeNode node = (TOCtreeNode) parentNode.getChildAt(i);
			String key = node._label;
			List<TOCtreeNode> values = map.get(key);
			if (values == null) {
				values = new ArrayList<TOCtreeNode>();
				map.put(key, values);
			}
			values.add(node);
		}
		for (String key : map.keySet()) {
			List<TOCtreeNode> values = map.get(key);
			n = values.size();
			if (n > 1) {
				TOCtreeNode firstNode = values.get(0);
				// Each duplicate without an entry hands its children to the first node and is
				// removed from the parent.
				for (int i = 1; i < n; i++) {
					TOCtreeNode duplicateNode = values.get(i);
					// A node holding an entry stays, so its file is still stored with the new path.
					if (duplicateNode._entry != null) continue;
					int childCount = duplicateNode.getChildCount();
					for (int j = 0; j < childCount; j++) {
						TOCtreeNode child = (TOCtreeNode) duplicateNode.getChildAt(j);
						firstNode.addChild(child);
						child._parent = firstNode;
					}
					parentNode.removeChild(duplicateNode);
				}
				// The moved children may now share labels with the first node's own children, so
				// that level is merged too. Example: renaming "B" to "A", where both have a child
				// "x", leaves one "A" holding two "x" nodes, which this call then merges.
				mergeDuplicateEntries(firstNode);
			}
		}
	}
}
