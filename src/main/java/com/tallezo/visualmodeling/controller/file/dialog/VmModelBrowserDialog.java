/*
 * Modal column browser for picking a Modelica class by name. Column 0 lists the sorted library
 * keys, and choosing a row whose class has children starts a ClassLoader on a new thread for the
 * next column. Its constructor adds or trims columns, shows Loading in the target column and
 * scrolls right. Its run method waits until every column has painted, builds the list off the
 * event thread, then on the event thread stores it in _data and resyncs the columns from the
 * target on. _data, _panels, _panelCount and _loadGeneration are shared by these steps, and
 * getSelection gives the chosen name after the dialog closes.
 */
package com.tallezo.visualmodeling.controller.file.dialog;

import com.tallezo.mathdoc.dialog.WmiSpringUtilities;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VmClassSearchField;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VmModelBrowserDialog extends VmFileDialog {

	private static final long serialVersionUID = 4950708730833504519L;
	/**
	 * Number of columns that are never removed; columns at this index or beyond are created by
	 * ClassLoader on demand and dropped again when a load targets an earlier column.
	 */
	private static final int COLUMN_COUNT = 3;
	private static final int CELL_HEIGHT = 60;
	private static final Dimension BUTTON_ICON_SIZE = new Dimension(CELL_HEIGHT, CELL_HEIGHT);
	private static final Dimension ICON_BASE_SIZE = new Dimension(300, 300);
	private static final int BROWSE_PANEL_WIDTH = 200;
	private static final int BROWSE_PANEL_HEIGHT = 400;
	private static final int BUTTON_PANEL_TOP_MARGIN = 10;

	/**
	 * Shared empty model, since a null name adds no rows. Columns with nothing loaded use it, and
	 * the trimming loop in ClassLoader compares against it by identity.
	 */
	private static final ModelListData DEFAULT_LIST_DATA = new ModelListData(null);
	private HashMap<String, Icon> _iconCache = new HashMap<String, Icon>();
	private String _selection = null;
	private ArrayList<ModelListData> _data;
	/**
	 * After columns past COLUMN_COUNT are removed, _panels can be longer than _panelCount and hold
	 * nulls, so loops over _panels.length check for null.
	 */
	private BrowserPanel[] _panels = new BrowserPanel[COLUMN_COUNT];
	private int _panelCount = COLUMN_COUNT;
	private JPanel _browserPanel;
	private JScrollBar _horizontalScroller;
	/**
	 * Incremented by each new ClassLoader; a load whose generation no longer matches when its
	 * result reaches the event thread is discarded.
	 */
	private int _loadGeneration = 0;
	
	public VmModelBrowserDialog(Frame owner) {
		this(owner, "Default_Model_Browser_Title");
	}
	
	public VmModelBrowserDialog(Frame owner, String title) {
		super(owner);
		_data = new ArrayList<ModelListData>();
		
		setTitle(title);
		layoutDialog();
		// The first load uses the empty name, which fills column 0 with library keys; only its run
		// method executes on the new thread.
		new Thread(new ClassLoader("", 0)).start();
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
	 */
	@Override
	protected void addComponents() {
		Container contentPane = this.getContentPane();
		JPanel searchPanel = createSearchPanel();
		JPanel browserPanel = createBrowserPanel();
		JPanel buttonPanel = createButtonsPanel(BUTTON_PANEL_TOP_MARGIN);
		
		// Layout the components in the dialog
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		contentPane.setLayout(layout);
		// Three rows in one column: the search field kept at its own size at the right, the
		// browser filling the spare space, and the buttons at the right below it.
		constraints.gridy = 0; constraints.gridx = 0; constraints.gridheight = 1; constraints.gridwidth = 1;
		constraints.weighty = 1.0; constraints.weightx = 1.0; constraints.fill = java.awt.GridBagConstraints.NONE;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		contentPane.add(searchPanel, constraints);

		constraints.gridy = 1; constraints.fill = java.awt.GridBagConstraints.BOTH;
		constraints.anchor = java.awt.GridBagConstraints.CENTER;
		contentPane.add(browserPanel, constraints);
		
		constraints.gridy = 2;
		constraints.gridx = 0;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		constraints.fill = java.awt.GridBagConstraints.NONE;
		contentPane.add(buttonPanel, constraints);		
	}
	
	
	/**
	 * Layout a panel containing 1 or more JScrollPanes containing lists of MSL models
	 */
	private JPanel createBrowserPanel() {
		
		_browserPanel = new JPanel();
		BoxLayout layout = new BoxLayout(_browserPanel, BoxLayout.X_AXIS);
		_browserPanel.setLayout(layout);
		for (int index = 0; index < COLUMN_COUNT; index++) {
			_panels[index] = new BrowserPanel(index);
			_browserPanel.add(_panels[index]);
		}

		JPanel interiorPanel = new JPanel();
		// Only a horizontal bar is shown because each column scrolls vertically on its own; a unit
		// or block step moves exactly one column width.
		JScrollPane scroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		_horizontalScroller = scroller.getHorizontalScrollBar();
		_horizontalScroller.setUI(new VmScrollBarUI());
		_horizontalScroller.setBlockIncrement(BROWSE_PANEL_WIDTH);
		_horizontalScroller.setUnitIncrement(BROWSE_PANEL_WIDTH);
		
		scroller.getViewport().add(_browserPanel);
		interiorPanel.add(scroller);
		return interiorPanel;
	}
	
	private JPanel createSearchPanel() {
		JPanel searchPanel = new JPanel();
		SpringLayout panelLayout = new SpringLayout();
		searchPanel.setLayout(panelLayout);	
		searchPanel.add(createLabel("Search_Label"));
		searchPanel.add(new SearchField(10));
		WmiSpringUtilities.makeCompactGrid(searchPanel, 1, 2, 0, 0, 5, 5);
		return searchPanel;
				
	}

	protected void cancel() {
		_selection = null;
		this.dispose();
	}
	
	/**
	 * Takes the first column that has a selection; valueChanged clears the selection in other
	 * columns that had one, so the row picked last is normally the one found.
	 */
	protected void accept() {
		_selection = null;
		for (int index = 0; index < _panels.length; index++) {
			String selection = (_panels[index] != null) ? _panels[index].getSelection() : null;
			if (selection != null) {
				_selection = selection;
				break;
			}
		}			
		this.dispose();
	}

	public String getSelection() {
		return _selection;
	}

	/**
	 * A row of the first column is a library's key, which a library written by Create Library
	 * holds no class of, so it is looked up by key; other rows are class names.
	 */
	private static VmModelicaLibrary findLibrary(String key) {
		VmModelicaLibrary lib = VmModelicaLibrary.getLibrary(key);
		return (lib != null) ? lib : VmModelicaLibrary.findLibrary(key);
	}
	
	private class SearchField extends VmClassSearchField {

		private static final long serialVersionUID = -582339600827168228L;

		protected SearchField(int size) {
			super(size, 4);
		}

		@Override
		protected void updateField(String selection) {
			// A name picked through the search field becomes the result directly and closes the
			// dialog, bypassing the columns.
			_selection = selection;
			VmModelBrowserDialog.this.dispose();
		}		
	}
	/**
	 * One load of a column's contents. The constructor runs on the creating thread and changes the
	 * Swing components directly; in the shown code it is created during dialog construction or
	 * from valueChanged.
	 */
	private class ClassLoader implements Runnable {
		private String _name;
		private int _index;
		private int _generation;
		
		private ClassLoader(String name, int index) {
			_name = name;
			_index = index;
			// Taking a new generation here makes any earlier load that is still running stale.
			_generation = ++_loadGeneration;
			
			// Pads _data with empty models so the later _data.set at _index has a slot; for
			// example, size 1 and index 2 adds two entries.
			while (_data.size() <= _index) {
				_data.add(DEFAULT_LIST_DATA);
			}
			boolean layoutChanged = false;
			
			if (_index >= _panels.length) {
				BrowserPanel[] newPanels = new BrowserPanel[_index + 1];
				System.arraycopy(_panels, 0, newPanels, 0, _panels.length);
				_panels = newPanels;
			}

			// Adds columns from the current count up to the target; with _panelCount 3 and _index
			// 4 this creates columns 3 and 4 and leaves _panelCount at 5.
			for (int idx = _panelCount; idx <= _index; idx++) {
				_panels[idx] = new BrowserPanel(idx);
				synchronized (_browserPanel.getTreeLock()) {
					_browserPanel.add(_panels[idx]);
					layoutChanged = true;
					_panelCount++;
				}
			}
			// The target column loses its selection and is marked unpainted, so run waits until it
			// has repainted with the Loading message.
			_panels[index].reset();
			_panels[index].setMessage("Loading...");
			_panels[index].repaint();
			
			// Walks back over columns after the target: those at or past COLUMN_COUNT are dropped,
			// earlier ones get the empty model. With five columns and a load for column 1, columns
			// 4 and 3 are removed and column 2 is emptied.
			for (int idx = _data.size() - 1; idx > _index; idx--) {
				if (idx >= COLUMN_COUNT) {
					_data.remove(idx);
					_browserPanel.remove(_panels[idx]);
					layoutChanged = true;
					_panels[idx] = null;
					_panelCount--;
				} else if (_data.get(idx) != DEFAULT_LIST_DATA) {
					_data.set(idx, DEFAULT_LIST_DATA);
				}
			}
			
			if (layoutChanged) {
				_browserPanel.revalidate();
			}
			// Deferred to the event thread so it runs after the current event work, scrolling the
			// view to the rightmost column.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_horizontalScroller.setValue(_horizontalScroller.getMaximum());
				}
			});			

		}
		
		public void run() {
			// Wait until every panel has been painted at least once
			boolean disabled;
			do {
				disabled = false;
				// Spins without sleeping until paint has set the volatile _isInitialized flag of
				// each column; reset cleared that flag for the target column.
				for (int index = 0; index < _panelCount; index++) {
					if (!_panels[index].resyncEnabled()) {
						disabled = true;
						break;
					}
				}
			} while (disabled);

			// The rows are built here on the worker thread, so a slow library lookup does not hold
			// up the event thread.
			final ModelListData data = new ModelListData(_name);
			// The columns are filled and resynced on the event thread, so a choice made there
			// cannot fall between the new rows showing and their column being resynced.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// A newer load has replaced this one; its columns are no longer current.
					if (_generation != _loadGeneration) {
						return;
					}
					_data.set(_index, data);
					for (int index = _index + 1; index < _data.size(); index++) {
						_data.set(index, DEFAULT_LIST_DATA);
					}

					// Resyncing each column from the target to the last one reinstalls its model
					// from _data, clears its selection and removes the Loading message.
					for (int index = _index; index < _panelCount; index++) {
						if (_panels[index] != null) {
							_panels[index].resync();
						}
					}
				}
			});
		}

	}
	
	/**
	 * One column's list. It reads its rows from _data by column index instead of keeping its own
	 * model, and picking a row can start the load for the next column.
	 */
	private class ModelList extends JList implements ListSelectionListener {
		private static final long serialVersionUID = 6127070990580675271L;
		private int _index;
		private volatile boolean _isInitialized = false;
		/**
		 * Index of the row last acted on. valueChanged compares against it, so repeated events for
		 * the same row start only one load.
		 */
		private int _selectedIndex = -1;
		private String _message = null;
		
		private ModelList(int index) {
			super();
			_index = index;
			setCellRenderer(new ModelListCellRenderer());
			addListSelectionListener(this);
			setFixedCellHeight(CELL_HEIGHT);
		}
		
		private void setMessage(String message) {
			_message = message;
		}

		/**
		 * Returns this column's current _data entry, or the empty model when _data is shorter, so
		 * resyncModel picks up new data by passing this result to setModel.
		 */
		@Override
		public ListModel getModel() {
			int index = _index;
			return (_data.size() > index ? _data.get(index) : DEFAULT_LIST_DATA);
		}
		
		/**
		 * ModelListData ignores listeners and fires no change events, so calling setModel again is
		 * how the list sees new rows.
		 */
		private void resyncModel() {
			setModel(getModel());			
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (_message != null) {
				Font font = g.getFont();
				FontRenderContext  fontRenderContext = new FontRenderContext(new AffineTransform(), false, true);
				Rectangle2D bounds = font.getStringBounds(_message, fontRenderContext);
				// Places the message near the centre; in a list 200 pixels wide, a string 80
				// pixels wide starts at (200 - 40) / 2 = 80.
				int labelX = ((getWidth() - (int) (0.5 * bounds.getWidth())) / 2);
				int labelY = ((getHeight() + (int) (0.5 * bounds.getHeight())) / 2);
				g.drawString(_message, labelX, labelY);
			}
			
			// Records the first paint, which ClassLoader.run waits for before loading.
			_isInitialized = true;
			
		}
		
		/**
		 * Clears the selection in every other column whose _selectedIndex is set, so the selection
		 * read by accept comes from this column.
		 */
		public void valueChanged(ListSelectionEvent e) {
			for (int idx = 0; idx < _panels.length; idx++) {
				BrowserPanel panel = _panels[idx];
				if (panel != null) {
					ModelList mdl = panel._model;
					if (mdl != this && mdl != null && mdl._selectedIndex >= 0) {
						panel.resync();
					}
				}
			}

			// Negative indexes come from cleared selections and are ignored. A newly picked row
			// whose class has children loads them into the next column; for example, a pick in
			// column 0 fills column 1.
			int newIndex = getSelectedIndex();
			if ((newIndex != _selectedIndex) && (newIndex >= 0)){				
				_selectedIndex = newIndex;
				Object selectedObject = getModel().getElementAt(_selectedIndex);
				if (selectedObject != null) {				
					String key = selectedObject.toString();
					VmModelicaLibrary lib = findLibrary(key);
					if (lib != null && lib.hasChildren(key)) {
						new Thread(new ClassLoader(key, _index + 1)).start();
					}
				}
			}
		}

		private class ModelListCellRenderer extends JLabel implements ListCellRenderer {
			
			Color stripeColor = new Color(237, 243, 254);
			
			Color focusCol = new Color(56, 117, 215);
			Color focusColFG = Color.WHITE;
			
			Color regularLabel = UIManager.getColor("Label.foreground");
			
			private static final long serialVersionUID = 2698361329546713222L;
			
			public ModelListCellRenderer() {
				super();
				setOpaque(true);
			}

			public Component getListCellRendererComponent(
					JList list,
					Object value,
					int index,
					boolean isSelected,
					boolean cellHasFocus) {
				
				// Set the label text
				String key = value.toString();
				// The label is the alias property for the key when one exists, otherwise the part
				// after the last dot, so A.B.C shows as C; a key with no dot is shown whole.
				int lastDot = key.lastIndexOf('.');			
				String alias = VmProperties.getProperty("alias", key);
				if (alias != null) {
					setText(alias);
				} else {
					setText(lastDot < 0 ? key : key.substring(lastDot + 1));
				}
				
				// Set the icon
				Icon icon = _iconCache.get(key);
				// Icons are cached per key, but only non-null images are stored, so a key with no
				// icon is looked up again on every render.
				if (icon == null) {
					BufferedImage image = findLibrary(key).getIconImage(key);
					if (image != null) {
						icon = new ImageIcon(image);
						_iconCache.put(key, icon);
					}
				}
				setIcon(icon);
				
				// Focused cells, and selected cells where isMac_10_2 holds, get the highlight
				// colours; other rows alternate stripe and white, with stripe on row 0.
				if(cellHasFocus || (RuntimePlatform.isMac_10_2() && isSelected)) {
					setBackground(focusCol);
					setForeground(focusColFG);
				} else {
					setBackground(index % 2 == 0 ? stripeColor : Color.WHITE);
					setForeground(regularLabel);
				}
				
				return this;
			}
			
		}
	}

	/**
	 * A list model built once from a name: null gives no rows, the empty string gives every
	 * library key, and any other name gives that class's children.
	 */
	private static class ModelListData extends ArrayList<String> implements ListModel {
		private String _name;
		private static final long serialVersionUID = 8940434017328959157L;
		
		private ModelListData(String name) {
			_name = name;
			populateList();
		}
		
		private void populateList() {
			if (_name != null) {
				if (_name.equals("")) {
					// Follows the chain of libraries from the first one through getNextLibrary,
					// then sorts the keys as strings.
					VmModelicaLibrary lib = VmModelicaLibrary.getFirstLibrary();
					ArrayList<String> libNames = new ArrayList<String>();
					while (lib != null) {
						libNames.add(lib.getKey());
						lib = lib.getNextLibrary();
					}
					String[] names = new String[libNames.size()];
					libNames.toArray(names);
					Arrays.sort(names);
					for (String name : names) {
						this.add(name);
					}
				} else {
					// A null children array leaves the list empty.
					String[] children = findLibrary(_name).getChildren(_name);
					if (children != null) {
						for (int idx = 0; idx < children.length; idx++) {
							this.add(children[idx]);
						}
					}
				}				
			}
		}

		/**
		 * Listeners are dropped because the rows never change after construction; new rows reach a
		 * list only as a new instance passed to setModel.
		 */
		public void addListDataListener(ListDataListener l) {
		}

		public Object getElementAt(int index) {
			return this.get(index);
		}

		public int getSize() {
			return size();
		}

		public void removeListDataListener(ListDataListener l) {
		}
	}
	
	private class BrowserPanel extends JScrollPane {
		
		private static final long serialVersionUID = 3954872457579153486L;
		
		JScrollPane _scroller;
		String _path;
        ModelList _model;
        
        /**
         * Each column is a scroll pane that wraps one ModelList; the index passed on tells that
         * list which _data entry it shows.
         */
        private BrowserPanel(int index) {
        	super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			getVerticalScrollBar().setUI(new VmScrollBarUI());
    		JViewport viewport = getViewport();
    		viewport.setBackground(Color.WHITE);
    		viewport.setOpaque(true);
    		_model = new ModelList(index);
    		viewport.add(_model);
    		// Equal minimum, maximum and preferred sizes keep each column at 200 by 400 inside the
    		// horizontal BoxLayout.
    		Dimension scrollerSize = new Dimension(BROWSE_PANEL_WIDTH, BROWSE_PANEL_HEIGHT);
    		setMinimumSize(scrollerSize);
    		setMaximumSize(scrollerSize);
    		setPreferredSize(scrollerSize);
        }
        
        /**
         * Clearing _isInitialized makes a pending ClassLoader.run wait until this column paints
         * again.
         */
        public void reset() {
        	_model.clearSelection();
        	_model.removeAll();
        	_model._selectedIndex = -1;
        	_model._isInitialized = false;
        }
        
        /**
         * Resetting _selectedIndex means the next pick of any row, even the same row as before,
         * starts a new load; the message is then cleared and the model reinstalled from _data.
         */
        public void resync() {
        	_model._selectedIndex = -1;
			_model.setMessage(null);
        	_model.clearSelection();
			_model.resyncModel();
        }
        
        public boolean resyncEnabled() {
        	return this._model._isInitialized;
        }
        
        public void setMessage(String str) {
        	_model.setMessage(str);
        }
        
        /**
         * Returns the selected row's name, or null when nothing is selected.
         */
        public String getSelection() {
        	String selection = null;
        	if (_model.getSelectedIndex() >= 0) {
        		Object selectedObj = _model.getSelectedValue();
        		if (selectedObj != null) {
        			selection = selectedObj.toString();
        		}
        	}
        	return selection;
        }
	}

}
