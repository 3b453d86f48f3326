/*
 * Builds the inspector model trees for plotting: a panel that edits one plot's title, x expression
 * and primary and secondary y variables, and a panel showing a grid of plots with column count and
 * show-window controls. It also holds helpers that format variable names for display and collect
 * the names of variables measured by active probes. Each builder takes a write lock on the
 * inspector document unless the caller already owns one, and releases only a lock it took.
 * Listeners on fields, lists and buttons write user edits back into PlotConfig, WindowConfig or
 * the shared variable lists, then ask the inspector to rebuild or replace the window group.
 * Variable lists are positional: a selector row's index inside its parent group is its index in
 * the backing list, so adds and removes change both together.
 */
package com.tallezo.visualmodeling.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VmPlotInspector;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonGroup;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorLabelModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorToggleButtonModel;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.worksheet.controller.insert.WmiWorksheetInsertTable;
import com.tallezo.worksheet.model.WmiWorksheetTableModel;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class ConfigUtils {
	/**
	 * Base name of the resource package loaded into _resources; each *_LABEL and *_KEY constant
	 * below is a key looked up in it.
	 */
	public static final String RESOURCES = "com.tallezo.visualmodeling.plot.resources.Plot";

	private static final String PLOT_NAME_LABEL_KEY = "Plot_Name_Label_Key";

	private static final String X_AXIS_VALUE_LABEL = "X_Axis_Label_Key";

	private static final String PRIMARY_Y_AXIS_EXPRESSION_LABEL = "Primary_Axis_Label_Key";

	private static final String SECONDARY_Y_AXIS_EXPRESSION_LABEL = "Secondary_Y_Axis_Label_Key";

	private static final String ADD_VARIABLE_LABEL = "Add_Variable_Label";

	private static final String REMOVE_VARIABLE_LABEL = "Remove_Variable_Label";
	
	private static final String EMPTY_PLOT_LABEL = "Empty_Plot_Label";
	
	private static final String PLOT_WINDOW_COLUMNS_LABEL = "Plot_Window_Columns_Label";
	
	private static final String DEFAULT_PLOT_WINDOW_MESSAGE = "Default_Plot_Window_Message";
	
	private static final String SHOW_WINDOW_LABEL = "Show_Plot_Window_Label";
	
	/**
	 * Passed as a string in the "size" attribute of each toggle button in the plot grid.
	 */
	private static final int BUTTON_TEXT_SIZE = 13;

	/**
	 * Loaded once when the class initialises; getResource and every label lookup in this class
	 * share it.
	 */
	private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
	
	public static WmiResourcePackage getResources() {
		return _resources;
	}
	
	public static String getResource(String key) {
		return _resources.getStringForKey(key);
	}
	
	 
	/**
	 * Removes every match of the regex pat from s; a bad pattern is logged and s is returned
	 * unchanged. Example: strip("`a`.b", "\\`") gives "a.b".
	 */
	private static String strip(String s, String pat) {
		String result = s;
		try {
			result = s.replaceAll(pat, "");

		} catch (PatternSyntaxException pe) {
			System.err.println("Bad regex >" + pat + "<");
			WmiErrorLog.log(pe);
		}
		return result;
	}
	 
	/**
	 * Creates the inspector group used to edit the supplied plot configuration.
	 */
	public static VmInspectorGroupModel createPlotConfigInspector(final VmPlotInspector inspector, 
																  final PlotConfig pc) {
		VmInspectorDocumentModel doc = inspector.getInspectorDocument();
		VmInspectorGroupModel result = null;
		
		// Records whether the caller already holds the write lock, so the finally block releases
		// only a lock taken here; if no lock can be had, null is returned.
		boolean hasWriteLock = WmiModelLock.ownsWriteLock(doc);
		if (hasWriteLock || WmiModelLock.writeLock(doc, true)) {

			try {
				result = new VmInspectorGroupModel(doc);
				result.addAttribute("orientation", "vertical");
				
				// Add the 'name' group
				VmInspectorGroupModel nameGroup = new VmInspectorGroupModel(doc);
				VmInspectorLabelModel label = new VmInspectorLabelModel(doc, _resources.getStringForKey(PLOT_NAME_LABEL_KEY));
				// Add the EditField
				VmInspectorEditFieldModel nameEditField = new VmInspectorEditFieldModel(doc);
				// WriteLockAction runs this under a write lock; the rebuild keeps the grid button
				// label in step with the new title.
				nameEditField.addUpdateListener(new WriteLockAction() {
					public void doAction(VmInspectorEditFieldModel evt) throws WmiNoReadAccessException {
						pc.setTitle(evt.getAllText());
						inspector.rebuildWindowGroup();
					}
				});
				// Setting the field value comes after attaching the listener.
				nameEditField.setValue(pc.getTitle());
				nameGroup.addAttribute("orientation", "horizontal");
				nameGroup.appendChild(label);
				nameGroup.appendChild(nameEditField);
				result.appendChild(nameGroup);

				// Add the view list for the x-axis
				List xExpressions = new ArrayList<String>() {
					
					private static final long serialVersionUID = 1L;

					public String set(int index, String element) {
						
						pc.setXExpression(String.valueOf(element));
						
						return super.set(index, element);
					}
					
				};
				
				xExpressions.add(pc.getXExpression());
				// With removable false and no add button, the single x selector gets no remove
				// button (its index is 0) and no add button.
				result.appendChild(createVariableInspector(xExpressions, inspector, 
					_resources.getStringForKey(X_AXIS_VALUE_LABEL), false, false));

				
				
				// Add the view list for the primary y-axis
				result.appendChild(createVariableInspector(
					pc.getY1Vars(),
					inspector,
					_resources.getStringForKey(PRIMARY_Y_AXIS_EXPRESSION_LABEL), false, true));
				
				// Add the view list for the secondary y-axis
					List y2Vars = pc.getY2Vars();
					
					// The secondary axis panel appears only when the config has a y2 list;
					// removable true gives every row a remove button, the first included.
					if (y2Vars != null) {
						result.appendChild(createVariableInspector(
								y2Vars,
								inspector,
								_resources.getStringForKey(SECONDARY_Y_AXIS_EXPRESSION_LABEL), true, true));
					}
					
			} 
			catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
				
			}
			catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			}
			finally {
				if (!hasWriteLock) {
					WmiModelLock.writeUnlock(doc);
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds a highlighted vertical group: a header row with the label, an indented group with one
	 * selector row per entry of vars, and an optional add button. Row i gets a remove button when
	 * removable is true or i is above 0. With vars null only the header is built.
	 */
	private static VmInspectorGroupModel createVariableInspector(
		final List<String> vars, 
		final VmPlotInspector inspector, 
		String label,
		boolean removable,
		boolean addButtonEnabled) throws WmiNoWriteAccessException,
												   WmiNoReadAccessException {

		VmInspectorDocumentModel doc = inspector.getInspectorDocument();
		
		// create the container
		final VmInspectorGroupModel result = new VmInspectorGroupModel(doc);
		result.addAttribute("highlight", "true");
		result.addAttribute("orientation", "vertical");
		result.addAttribute("left", 0);
		result.addAttribute("right", 0);
		result.addAttribute("top", 0);
		result.addAttribute("bottom", 0);
		result.addAttribute("Justification", 2);

		// create the header label
		VmInspectorLabelModel vil = new VmInspectorLabelModel(doc, label);
		
		// The group that will contain the variable groups	
		final VmInspectorGroupModel varGroup = vars != null ? new VmInspectorGroupModel(doc) : null;
		
		if (varGroup != null) {
			varGroup.addAttribute("Justification", 2);
			varGroup.addAttribute("left", 40);
			for (int i  = 0; i < vars.size(); i++) {
				// Rows are appended in list order, so child index i in varGroup matches
				// vars.get(i).
				varGroup.appendChild(createVariableGroup(varGroup, vars, vars.get(i), removable || i > 0, inspector));
			}
		}
		
		// Add the 'add' button group
		VmInspectorGroupModel addButtonGroup = null;
		
		if (addButtonEnabled) {
			if (varGroup != null) {
				VmInspectorButtonModel addbutton = new VmInspectorButtonModel(doc, _resources.getStringForKey(ADD_VARIABLE_LABEL));
				addButtonGroup = new VmInspectorGroupModel(doc);
				addButtonGroup.appendChild(addbutton);
				addButtonGroup.addAttribute("bottom", 5);
				addbutton.addButtonListener(new VmInspectorButtonModel.VmInspectorButtonListener() {
				
					// Appends "" to vars and a matching removable row at the end, so list and
					// child positions stay aligned; update refreshes the document. The lock is
					// taken only when not already held and released only if taken.
					public void actionPerformed(VmInspectorButtonModel evt) {
						WmiMathDocumentModel doc = varGroup.getDocument();
						boolean hasWriteLock = WmiModelLock.hasLock(doc, 1);
						if (hasWriteLock || WmiModelLock.writeLock(doc, true)) {
				
							try {
								vars.add("");
								VmInspectorGroupModel amg = createVariableGroup(varGroup, vars, "", true, inspector);
								varGroup.appendChild(amg);
								doc.update(null);
							} 
							catch (WmiNoWriteAccessException wae) {
								WmiErrorLog.log(wae);
							} 
							catch (WmiNoUpdateAccessException e) {
								WmiErrorLog.log(e);
							} 
							catch (WmiNoReadAccessException e) {
								WmiErrorLog.log(e);
							}
							finally {
								if (!hasWriteLock) {
									WmiModelLock.writeUnlock(doc);
								}
							}
						}
					}
				
					public void stateChanged() {
				
					}
				
				});
			}
		}
		
		// The header row holds only the label.
		VmInspectorGroupModel horizontal = new VmInspectorGroupModel(doc);
		horizontal.addAttribute("orientation", "horizontal");
		horizontal.addAttribute("gap", 10);
		horizontal.appendChild(vil);
		result.appendChild(horizontal);
		if (varGroup != null) {
			result.appendChild(varGroup);
		}
		if (addButtonGroup != null) {
			result.appendChild(addButtonGroup);
		}
		return result;
	}

	/**
	 * 
	 * @param vars      - List of variables backing the selectors in the parent group
	 * @param selected  - The currently select variable
	 * @param removable - Should a remove button also be created
	 * @param inspector - The plot inspector supplying the selectable variables
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	private static VmInspectorGroupModel createVariableGroup(
		final VmInspectorGroupModel parentGroup,
		final List<String> vars, 
		String selected, 
		boolean removable, final VmPlotInspector inspector) throws WmiNoWriteAccessException, 
		                                                 WmiNoReadAccessException {
		
		// One horizontal row: a variable selector, plus a remove button when removable is true.
		VmInspectorDocumentModel doc = (VmInspectorDocumentModel)parentGroup.getDocument();
		
		final VmInspectorGroupModel result = new VmInspectorGroupModel(doc);
		result.addAttribute("orientation", "horizontal");
		result.addAttribute("gap", 10);
		result.addAttribute("top", 0);
		result.addAttribute("bottom", 0);
		result.addAttribute("left", 0);
		result.addAttribute("right", 0);

		List variableList = inspector.getVariableList();
		// Time is always the first option; formatVariableName shows ":-t" as "t".
		variableList.add(0, ":-t"); // add time variable to the front of the list
		VmInspectorListProxyModel vlm = getVariableSelector(doc, variableList, selected);
		// The listener needs parentGroup to find this row's position, which is the index it writes
		// into vars.
		vlm.addUpdateListener(new VariableSelectionListener(parentGroup, vars, inspector));
		result.appendChild(vlm);

		if (removable) {
			VmInspectorButtonModel rbutton;
			rbutton = new VmInspectorButtonModel(doc, _resources.getStringForKey(REMOVE_VARIABLE_LABEL));
			rbutton.addButtonListener(new VmInspectorButtonModel.VmInspectorButtonListener() {
			
				public void actionPerformed(VmInspectorButtonModel evt) {
					
					// Runs under a write lock taken here unless already held, and released only if
					// taken here.
					boolean hasWriteLock = WmiModelLock.hasLock(evt, 1);
					if (hasWriteLock || WmiModelLock.writeLock(evt, true)) {
						
					    try {
					    	// The index is looked up at click time, not captured at creation,
					    	// because removing earlier rows shifts later ones. Example: rows A, B,
					    	// C; after A is removed, B is at 0, so removing B removes vars[0].
					    	int index = getIndex();
					        // The list entry and the row are removed at the same index, keeping
					        // the two aligned.
					        vars.remove(index);
					        parentGroup.removeChild(result);
					        parentGroup.getDocument().update(null);
					    }
						catch (WmiNoReadAccessException nre) {
							WmiErrorLog.log(nre);
						}
					    catch (WmiNoWriteAccessException e) {
					    	WmiErrorLog.log(e);
					    }
					    catch (WmiModelIndexOutOfBoundsException e) {
					    	WmiErrorLog.log(e);
					    }
					    catch (WmiNoUpdateAccessException e) {
					    	WmiErrorLog.log(e);
					    }
					    finally {
							if (!hasWriteLock) {
								WmiModelLock.writeUnlock(evt);
							}
						}
					}
				}

				private int getIndex() throws WmiNoReadAccessException {
					return parentGroup.indexOf(result);
				}
			
				public void stateChanged() {
			
				}
			
			});
	
			result.appendChild(rbutton);
			
		}
		return result;
	}

	/**
	 * Generate a list of variable display names from the supplied list of names.
	 * 
	 * @param doc        - The document to use to host the inspectors
	 * @param variables  - A list of String representing the variable names
	 * @param selectedVar - The currently selected variable name
	 * 
	 * @return A list model to allow the user to select from a list of variable names.
	 * @throws WmiNoReadAccessException 
	 * @throws WmiNoWriteAccessException 
	 */
	@SuppressWarnings("unchecked")
	private static VmInspectorListProxyModel<String> getVariableSelector(WmiMathDocumentModel doc, List<String> variables, String selectedVar) 
	                                                                                                throws WmiNoWriteAccessException,
                                                                                                           WmiNoReadAccessException {
		VmInspectorEditFieldModel option = null;
		
		// Each option displays the formatted name, while setValue maps the option to the raw name
		// so getSelectedValue yields the raw name. Example: variables [":-t", "Main.a.b"] with
		// selectedVar "Main.a.b" sets index 1; with an unknown selectedVar the trailing blank
		// option, index 2, is selected.
		VmInspectorListProxyModel ps = new VmInspectorListProxyModel<String>(doc);
		int count = 0;
		boolean hasMatch = false;
		for (String var : variables) {
			option = new VmInspectorEditFieldModel(doc);
			if (var.equals(selectedVar)) {
				// If the list holds the selected name more than once, the last match's index wins.
				ps.addAttribute("index", count);
				hasMatch = true;
			}
			option.setValue(formatVariableName(var));
			option.addAttribute("editable", false);
			ps.appendChild(option);
			ps.setValue(option, var);
			count++;
		}
		// The trailing blank option gets no associated value.
		option = new VmInspectorEditFieldModel(doc);
		option.setValue("");
		ps.appendChild(option);

		// With no match, select the trailing empty entry
		if (!hasMatch){
			ps.setSelectedIndex(count);
		}
		
		return ps;
	}
	
	/**
	 * Format the supplied variable name into something that looks prettier
	 * 
	 * Strip off the leading Main. and replace the next '.' with a ':'
	 * @param s - A variable name
	 * @return A nicer looking version of the supplied variable name
	 */
	public static String formatVariableName(String s) {
		// Example trace: "[`Main.r1.v`]" loses its brackets to become "`Main.r1.v`", loses the
		// backticks to become "Main.r1.v", loses "Main." to become "r1.v", and ends as "r1: v". A
		// name with no dot after the prefix, such as "Main.x", ends as "x".
		String result = null;
		if (s.equals(":-t")) {
			result = "t";
		}
		else {
			StringBuffer varBuff = new StringBuffer(s);

			int len = varBuff.length();
			// An empty name is returned unchanged.
			if (len < 1) {
				return s;
			}   
			boolean hasBlocks = false;
			if (varBuff.charAt(0) == '[') {
				hasBlocks = true;
				varBuff.deleteCharAt(0);
				len = varBuff.length();
			}
			// A trailing ']' is removed only when a leading '[' was removed, so "a]" keeps its
			// bracket.
			if (varBuff.charAt(len - 1) == ']' && hasBlocks) {
				varBuff.deleteCharAt(len - 1);
				len = varBuff.length();
			}
			// Now remove the ` characters
			result = strip(varBuff.toString(), "\\`");

			if (result.startsWith("Main.")) {
				result = result.substring(5);

				// Now strip the second '.'
				int index = result.indexOf(".");

				// Only the first dot after the prefix is replaced, and with ": " including a
				// space, so "a.b.c" becomes "a: b.c".
				if (index > 0) {
					String prefix = result.substring(0, index);
					String suffix = result.substring(index + 1);
					result = prefix + ": " + suffix;
				}
			}
		}
		return result;
	}
	
	public static VmInspectorGroupModel createPlotWindowInspector(final VmPlotInspector inspector, final WindowConfig config) {
		VmInspectorGroupModel window = null;
		
		// The lists are populated before the row and column counts are read.
		config.populateLists();
		int rowCount = config.getRowCount();
		int colCount = config.getColCount();
		boolean useDefaultModel = config instanceof WindowConfig.DefaultWindowConfig;

		if (rowCount > 0 && colCount > 0) {
			
			// test each cell in last row of table to see if it contains something
			// if so, add an extra row for a new plot
			if (!useDefaultModel && rowCount > 0) {
				boolean createNewPlot = true;
				int lastRowIndex = rowCount - 1;
				for (int i = 0; i < colCount; i++) {
					PlotConfig pc = config.get(lastRowIndex, i);
					if (pc != null && !pc.isEmpty()) {
						createNewPlot = false;
						break;
					}
				}
				
				if (!createNewPlot) {
					rowCount++;
				}
			}
	
			// Make sure lists are populated
			config.get(rowCount - 1, colCount - 1);
		}
		
		VmInspectorDocumentModel doc = inspector.getInspectorDocument();
		boolean hasWriteLock = WmiModelLock.ownsWriteLock(doc);
		if (hasWriteLock || WmiModelLock.writeLock(doc, true)) {
			try {
				window = new VmInspectorGroupModel(doc);
				VmInspectorGroupModel selectorGroup = new VmInspectorGroupModel(doc);
				// Filled row by row, the order in which createTable receives the cells.
				List buttons = new ArrayList(rowCount * colCount);
		
				// Create an action listener that will be applied to each of the buttons 
				VmInspectorButtonModel.VmInspectorButtonListener listener = new VmInspectorButtonModel.VmInspectorButtonListener() {
					public void actionPerformed(VmInspectorButtonModel button) {
						if (button.getAssociatedValue() instanceof PlotConfig) {
							inspector.activeButtonUpdate(button);
						}
					}
					public void stateChanged() {
		
					}
				};
		
				// Create a button group so that only one of the buttons is selected at a time
				VmInspectorButtonGroup group = new VmInspectorButtonGroup();
			
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < colCount; c++) {
						PlotConfig pc = config.get(r, c);
						// Empty cells of an editable config are filled with new empty configs and
						// stored, so every slot can be edited; null cells of the default config
						// add nothing to buttons.
						if (pc == null && !useDefaultModel) {
							pc = PlotConfig.createEmptyConfig();
							config.setPlot(pc, r, c);
						}
						if (pc != null) {
							// The label is the trimmed title, else the y1 expression, else the
							// empty-plot label, and is then passed through formatVariableName.
							String displayName = pc.getTitle();
							if (displayName != null) {
								displayName = displayName.trim();
							}
							if (displayName == null || displayName.length() < 1) {
								displayName = PlotConfig.toUnicode(pc.getY1Expression());
							}
							else {
								displayName = PlotConfig.toUnicode(displayName);
							}
							if (displayName == null || displayName.length() < 1) {
								displayName = _resources.getStringForKey(EMPTY_PLOT_LABEL);
							}
						displayName = formatVariableName(displayName);
						// The default config shows read-only fields instead of toggle buttons, so
						// no plot can be selected for editing.
						if (useDefaultModel) {
							VmInspectorEditFieldModel field = new VmInspectorEditFieldModel(doc);
							field.setValue(displayName);
							field.addAttribute("editable", false);
							field.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, "40");
							buttons.add(field);
						} else {
							VmInspectorButtonModel button = new VmInspectorToggleButtonModel(doc, displayName);
							button.addAttribute("size", Integer.toString(BUTTON_TEXT_SIZE));
							button.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, "40");
							button.setAssociatedValue(pc);
							button.addButtonListener(listener);
							group.addButton(button);
							buttons.add(button);
						}
					}
				}
			}
	
			selectorGroup.appendChild((WmiWorksheetTableModel) WmiWorksheetInsertTable.createTable(doc, rowCount, colCount, buttons));
			
			window.appendChild(selectorGroup);
			VmInspectorGroupModel width = new VmInspectorGroupModel(doc);
			String colLabel = _resources.getStringForKey(PLOT_WINDOW_COLUMNS_LABEL);
			VmInspectorLabelModel widthLabel = new VmInspectorLabelModel(doc, colLabel);
			// Add the EditField
			final VmInspectorEditFieldModel widthEditField = new VmInspectorEditFieldModel(doc);
			// The field starts at the current column count; WindowResizeListener rebuilds the
			// whole window group when it changes.
			widthEditField.setValue(Integer.toString(colCount));
			widthEditField.addUpdateListener(new WindowResizeListener(window, inspector, config));
			width.appendChild(widthLabel);
			width.appendChild(widthEditField);
			width.addAttribute("orientation", "horizontal");
			
			window.appendChild(width);

			VmInspectorGroupModel displayWindow = new VmInspectorGroupModel(doc);
			String showLabelString = _resources.getStringForKey(SHOW_WINDOW_LABEL);
			VmInspectorButtonModel showWindow = new VmInspectorButtonModel(doc, showLabelString, VmInspectorButtonModel.ButtonType.Checkbox);
			showWindow.setSelected(config.getDisplayWindowState());
			showWindow.addButtonListener(new VmInspectorButtonModel.VmInspectorButtonListener() {
				// Stores the checkbox state in the config and marks the button dirty so the update
				// redraws it.
				public void actionPerformed(VmInspectorButtonModel button) {
					WmiMathDocumentModel doc = button.getDocument();
					WmiModelLock.writeLock(doc, true);
					try {
						boolean displayWindow = button.getSelected(); 
						config.setDisplayWindowState(displayWindow);
						doc.markDirty(button);
						doc.update(null);
					} 
					catch (WmiNoWriteAccessException e) {
						WmiErrorLog.log(e);
					} 
					catch (WmiNoUpdateAccessException e) {
						WmiErrorLog.log(e);
					} 
					finally {
						WmiModelLock.writeUnlock(doc);
					}
				}
				public void stateChanged() {
				}
			});
			
			displayWindow.appendChild(showWindow);
			displayWindow.addAttribute("orientation", "horizontal");
			
			window.appendChild(displayWindow);
			
			// With the default config, a read-only message is appended below the controls.
			if (useDefaultModel) {
				VmInspectorGroupModel messageGroup = new VmInspectorGroupModel(doc);
				VmInspectorEditFieldModel msg = new VmInspectorEditFieldModel(doc);
				messageGroup.appendChild(msg);
				messageGroup.addAttribute("top", 10);
				messageGroup.addAttribute("left", 0);
				msg.setValue(_resources.getStringForKey(DEFAULT_PLOT_WINDOW_MESSAGE));
				msg.addAttribute("editable", false);
				window.appendChild(messageGroup);
			}
			}
			catch (WmiNoReadAccessException nre) {
				WmiErrorLog.log(nre);
				// On a lock failure null is returned instead of a partial window.
				window = null;
			}
		    catch (WmiNoWriteAccessException wae) {
		    	WmiErrorLog.log(wae);
		    	window = null;
		    }
			finally {
				if (!hasWriteLock) {
					WmiModelLock.writeUnlock(doc);
				}
			}
		}
		return window;
	}
	
	/**
	 * Collects the names of all variables measured by the active probes of the document.
	 * 
	 * @param doc - The document holding the probes
	 * @return The sorted list of probed variable names
	 */
	public static List<String> extractProbedVariables(VmDocumentModel doc) {
		// A null document yields an empty list.
		List result = new ArrayList();
		if (doc == null) {
			return result;
		}
		Iterator probes = doc.getProbes();
		while (probes.hasNext()) {
			VmProbeModel probe = (VmProbeModel) probes.next();
			VmDocumentModel probeDoc = (VmDocumentModel) probe.getDocument();
			// Each probe's document is read-locked unless a lock is already held; a probe whose
			// document cannot be locked is skipped.
			boolean hasLock = WmiModelLock.hasLock(probeDoc, 1);
			if (!hasLock && !WmiModelLock.readLock(probeDoc, true)) {
				continue;
			}
			try {
				WmiAttributeSet attrs = probe.getAttributesForRead();
				// Probes whose attribute set is of another type skip the active and context
				// checks.
				if (attrs instanceof VmProbeModel.ProbeAttributeSet) {
					VmProbeModel.ProbeAttributeSet probeAttrs = (VmProbeModel.ProbeAttributeSet) attrs;
					if (!probeAttrs.isActive()) {
						// Continuing from inside the try still runs the finally block, so the read
						// lock is released.
						continue;
					}
					// Skip probes attached inside an inactive component
					String context = probeAttrs.getContext();
					if (context != null && context.length() > 0 && !isActive(probeDoc, context)) {
						continue;
					}
				}
				ProbeInfo info = probe.getProbeInfo();
				if (info == null) {
					continue;
				}
				String probeName = probe.getProbeName();
				// With an empty first pin, the name comes from the probe's context instead of its
				// probe name.
				if (info.getPin1().length() == 0) {
					probeName = probe.getContext();
				}
				// Names take the form "Main.<probe>.<component>", which formatVariableName later
				// shows as "<probe>: <component>".
				String prefix = "Main." + probeName + ".";
				for (ProbeComponent component : info.getProbedComponents()) {
					int[] dimensions = component.getDimensions();
					int size = 0;
					if (dimensions != null && dimensions.length > 0) {
						// Only the first dimension is used; a missing or zero size lists the
						// component once, unindexed.
						size = dimensions[0];
					}
					if (size < 1) {
						result.add(prefix + component.getDisplayName());
						continue;
					}
					// Vector quantities list each probed element, 1-based
					for (int i = 0; i < size; i++) {
						if (component.isProbed(i)) {
							// Example: dimensions [3] with elements 0 and 2 probed gives "x[1]"
							// and "x[3]".
							result.add(prefix + component.getDisplayName() + "[" + (i + 1) + "]");
						}
					}
				}
			}
			catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}
			finally {
				if (!hasLock) {
					WmiModelLock.readUnlock(probeDoc);
				}
			}
		}
		if (result.size() > 1) {
			// Lists with fewer than two names skip sorting.
			Collections.sort(result, new VmSimulationGraph.ProbeNameComparitor());
		}
		return result;
	}
	
	private static boolean isActive(VmDocumentModel doc, String context) throws WmiNoReadAccessException {
		boolean active = false;
		// Example: context "a::b" becomes the path "a.b"; a document with no "Main" submodel
		// yields false.
		String path = context.replaceAll("::", ".");
		VmSubmodel main = doc.getSubmodel("Main");
		if (main != null) {
			active = isActive(main, path);
		}
		return active;
	}
	
	/**
	 * Walks the dotted component path through the submodels and reports whether
	 * every component along it is active.
	 */
	private static boolean isActive(VmSubmodel submodel, String path) throws WmiNoReadAccessException {
		boolean active = true;
		int index = path.indexOf(".");
		// name is the first path segment and rest the remainder, or null when there is no dot past
		// the start.
		String name = index > 0 ? path.substring(0, index) : path;
		String rest = index > 0 ? path.substring(index + 1) : null;
		VmDiagramModel canvas = submodel.getDiagramCanvas();
		int childCount = canvas.getChildCount();
		for (int i = 0; i < childCount; i++) {
			WmiModel child = canvas.getChild(i);
			if (child instanceof VmIconModel) {
				String componentName = ((VmIconModel) child).getComponentName();
				int lastDot = componentName.lastIndexOf(".");
				// Icon component names are compared by their last dotted segment only.
				if (lastDot > 0) {
					componentName = componentName.substring(lastDot + 1);
				}
				if (componentName.equals(name)) {
					VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet) child.getAttributesForRead();
					if (!attrs.isActive()) {
						return false;
					}
					if (rest != null) {
						String modelName = attrs.getModelName();
						VmSubmodel nested = ((VmDocumentModel) submodel.getDocument()).getSubmodel(modelName);
						if (nested != null) {
							// The remaining path is checked inside the submodel named by this
							// icon's model name. Example: "r1.c2" finds icon r1, then looks for c2
							// in r1's submodel.
							return isActive(nested, rest);
						}
					}
					return active;
				}
			}
		}
		// A segment with no matching icon, or an icon whose nested submodel is missing, counts as
		// active.
		return active;
	}
	
	/**
	 * Wraps an edit field update in a lock: notifyUpdate takes the lock unless one of lockType is
	 * already held, runs doAction, logs access errors, and releases only a lock it took. If the
	 * lock cannot be had, doAction is skipped.
	 */
	private abstract static class UpdateAction implements VmInspectorEditFieldModel.EditFieldUpdateListener {
		private int lockType = 0;
		
		
		protected UpdateAction(int lockType) {
			this.lockType = lockType;
		}

		public abstract void doAction(VmInspectorEditFieldModel evt) throws WmiNoReadAccessException, WmiNoWriteAccessException;
		
		public void notifyUpdate(VmInspectorEditFieldModel evt) {
			boolean hasLock = WmiModelLock.hasLock(evt, lockType);
			if (hasLock || getLock(evt)) {
				try {
					doAction(evt);
				}
				catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				}
				catch (WmiNoWriteAccessException e) {
					WmiErrorLog.log(e);
				}
				finally {
					if (!hasLock) {
						releaseLock(evt);
					}
				}
			}
		}
		
		// lock type 1 is a write lock, 0 a read lock
		private boolean getLock(WmiModel evt) {
			boolean result = false;
			// Lock types other than 0 or 1 fall through to false, so doAction runs only when a
			// lock is already held.
			switch (lockType) {
			case 1: result = WmiModelLock.writeLock(evt, true);
			break;
			case 0: result = WmiModelLock.readLock(evt, true);
			}
			return result;
		}

		private void releaseLock(WmiModel evt) {
			switch (lockType) {
			case 1: WmiModelLock.writeUnlock(evt);
			break;
			case 0: WmiModelLock.readUnlock(evt);
			}			
		}
	}
	
	public static abstract class WriteLockAction extends UpdateAction {
		public WriteLockAction() {
			super(1);
		}
	}
	
	public static abstract class ReadLockAction extends UpdateAction {
		public ReadLockAction() {
			super(0);
		}
	}
	
	private static class VariableSelectionListener implements VmInspectorListModel.VmListUpdateListener {

		private VmInspectorGroupModel _parentGroup;
		private List<String> _vars;
		private VmPlotInspector _insp;
		
		public VariableSelectionListener(VmInspectorGroupModel parentGroup, List<String> vars, VmPlotInspector insp) {
			_parentGroup = parentGroup;
			_vars = vars;
			_insp = insp;
		}
		
		/**
		 * A write lock is always taken here and released in the finally block; if it cannot be
		 * had, the change is ignored.
		 */
		public void notifyUpdate(VmInspectorListModel evt) {
			WmiMathDocumentModel doc = (WmiMathDocumentModel)evt.getDocument();
			boolean hasWriteLock = WmiModelLock.writeLock(doc, true);
			if (hasWriteLock) {

				try {				
					String selected = (String) ((VmInspectorListProxyModel)evt).getSelectedValue();
					int index = getIndex(evt);
					if (index >= 0) {
						// The selected raw name replaces the entry at this row's position; for the
						// x list, the overridden set also writes it into the PlotConfig.
						_vars.set(index, selected);

						if (_insp != null) {
							_insp.rebuildWindowGroup();
						}
					}
				}
				catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				}
				finally {
					WmiModelLock.writeUnlock(doc);
				}
			}
		}

		/**
		 * Walks up from the list to the child of _parentGroup that contains it, because the list
		 * sits inside a row that may also hold a remove button; returns -1 when the list is not
		 * under _parentGroup.
		 */
		private int getIndex(VmInspectorListModel evt) throws WmiNoReadAccessException {
			int index = -1;
			
			// Make sure searching from the list model within the group.
			// there can be another edit field or something else in the group
			WmiModel child = evt;
			WmiCompositeModel parent = child.getParent();
			while (parent != _parentGroup && parent != null) {
				child = parent;
				parent = child.getParent();
			}
			if (parent != null) {
				index = parent.indexOf(child);
			}
			
			return index;
		}
	}
	
	private static class WindowResizeListener implements VmInspectorEditFieldModel.EditFieldUpdateListener {

		private WindowConfig _config;
		private VmInspectorGroupModel _group;
		private VmPlotInspector _inspector;
		public WindowResizeListener(VmInspectorGroupModel group, VmPlotInspector inspector, WindowConfig config) {
			_group = group;
			_inspector = inspector;
			_config = config;
		}
		
		public void notifyUpdate(VmInspectorEditFieldModel evt) {
			WmiMathDocumentModel doc = evt.getDocument();
			WmiModelLock.writeLock(doc, true);
			try {
				WmiCompositeModel parent = _group.getParent();
				int index = parent.indexOf(_group);
				if (index < 0) {
					// Returning inside the try still runs the finally block, which releases the
					// lock.
					return;
				}
				
				int colCount = 0;
				try {
					// Text that does not parse is treated as 0.
					colCount = Integer.parseInt(evt.getAllText());
				}
				catch (NumberFormatException nfe) {
					colCount = 0;
				}
				// A positive count reshapes the grid, rebuilds the window group and swaps it into
				// the same slot of the parent; zero, a negative number or bad text beeps and puts
				// the current column count back in the field.
				if (colCount > 0) {
					reshapeTable(colCount);
					
					if (_config instanceof WindowConfig.DefaultWindowConfig) {
						((WindowConfig.DefaultWindowConfig) _config).setColumnCount(colCount);
					}
					VmInspectorGroupModel window = ConfigUtils.createPlotWindowInspector(_inspector, _config);
					parent.replaceChild(window, index);
					_inspector.setReplacementWindowGroup(window); 
				}
				else {
					Toolkit.getDefaultToolkit().beep();
					evt.setValue(Integer.toString(_config.getColCount()));
				}
				doc.update(null);
			}
		    catch (WmiNoReadAccessException e) {
		    	WmiErrorLog.log(e);
		    }
		    catch (WmiNoWriteAccessException e) {
		    	WmiErrorLog.log(e);
		    }
		    catch (WmiModelIndexOutOfBoundsException e) {
		    	WmiErrorLog.log(e);
		    }
			catch (WmiNoUpdateAccessException e) {
		    	WmiErrorLog.log(e);
			}
			finally {
				WmiModelLock.writeUnlock(doc);
			}
		}

		/**
		 * Packs the non-empty plots in row-major order into rows of the target width, padding the
		 * last row with empty configs; empty plots are dropped. Example: 5 plots at width 2 gives
		 * 5/2 = 2 rows, and since 4 < 5 a third row [p5, empty]. With no plots, one empty config
		 * gives a single row. Nothing changes when the width is already the target.
		 */
		private void reshapeTable(int targetColCount) {
			List<List<PlotConfig>> newRows = new ArrayList<List<PlotConfig>>();
			List<PlotConfig> cells = new ArrayList<PlotConfig>();

			int curColCount = _config.getColCount();
			if (curColCount != targetColCount) {
				
				int curRowCount = _config.getRowCount();
				
				for (int r = 0; r < curRowCount; r++) {
					for (int c = 0; c < curColCount; c++) {
						PlotConfig config = _config.get(r, c);
						if (config != null && !config.isEmpty()) {
							cells.add(config);
						}
					}
				}
				
				int count = cells.size();
				if (count == 0) {
					cells.add(PlotConfig.createEmptyConfig());
					count++;
				}

				int newRowCount = count / targetColCount;
				if ((targetColCount * newRowCount) < count) {
					newRowCount++;
				}
				
				int off = 0;
				for (int i =0; i <newRowCount; i++) {
					List<PlotConfig> row = new ArrayList<PlotConfig>();
					newRows.add(row);
					for (int n = 0; n < targetColCount; n++, off++) {
						if (off < count) {
							row.add(cells.get(off));
						}
						else {
							row.add(PlotConfig.createEmptyConfig());
						}
					}
				}
				
				_config.setConfig(newRows);
			}
		}
	}
}
