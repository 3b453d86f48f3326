/*
 * Switches the icons, connections and probes in the current canvas selection between active and
 * inactive. The direction comes from a majority count in isSetOperation, which both doCommand and
 * the menu listener use, so the menu label names the action that invoking will perform. After the
 * attributes change, the document model is updated once. The command is enabled only when the
 * selection holds at least one such view and the document view is not immutable.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmProbeView;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class VmEnableDisableCommand extends VmEditCommand
{
	private static final long serialVersionUID = -3027696281019134012L;

	public static final String COMMAND_NAME = "Edit.Enable";

	/**
	 * These are the labels for the "set" and "reset" directions and for a selection that has no
	 * icon, connection or probe.
	 */
	private String _enableName;
	private String _disableName;
	private String _inactiveName;

	public VmEnableDisableCommand()
    {
        super(VmEnableDisableCommand.COMMAND_NAME);
		_enableName = getResource("Edit.Enable.Set.menuitem");
	    _disableName = getResource("Edit.Enable.Reset.menuitem");
	    _inactiveName = getResource("Edit.Enable.Inactive.menuitem");
    }

    /**
     * Called when the object that registered this command is invoked.
     */
    // This does not turn an icon on or off but rather sets it to active or inactive
	public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object source = evt.getSource();

		// isEnabled is checked again here, so invoking the command on an immutable document or on
		// an unsuitable selection does nothing.
		if ((source instanceof WmiView) && isEnabled((WmiView) source)) {
			WmiMathDocumentView docView = ((WmiView)source).getDocumentView();
			WmiSelection selection = docView.getSelection();

			if (selection instanceof G2DSelection) {
				// The result is null when the selection has no icon, connection or probe; the
				// method then returns before any update call.
				Boolean activate = isSetOperation(docView);
				if (activate == null) {
					return;
				}

				// For each view of a matching type, the attribute set is read, its active flag is
				// set, and the set is passed back through setAttributes. Views of other types, and
				// attribute sets of an unexpected class, are skipped.
				Iterator views = ((G2DSelection)selection).getViewIterator();

				if (views != null) {
					while (views.hasNext()) {
						WmiView view = (WmiView)views.next();

						if (view instanceof VmIconView) {
							WmiModel model = view.getModel();
							WmiAttributeSet atts = model.getAttributes();
							if (atts instanceof VmIconModel.VmIconAttributeSet) {
								VmIconModel.VmIconAttributeSet iconAtts = (VmIconModel.VmIconAttributeSet)atts;
								iconAtts.setActive(activate.booleanValue());
								model.setAttributes(iconAtts);
							}
						} else if (view instanceof VmConnectionView) {
							WmiModel model = view.getModel();
							WmiAttributeSet atts = model.getAttributes();
							if (atts instanceof VmConnectionModel.ConnectionAttributeSet) {
								VmConnectionModel.ConnectionAttributeSet connAtts = (VmConnectionModel.ConnectionAttributeSet)atts;
								connAtts.setActive(activate.booleanValue());
								model.setAttributes(connAtts);
							}
						} else if (view instanceof VmProbeView) {
							WmiModel model = view.getModel();
							WmiAttributeSet atts = model.getAttributes();
							if (atts instanceof VmProbeModel.ProbeAttributeSet) {
								VmProbeModel.ProbeAttributeSet scopeAtts = (VmProbeModel.ProbeAttributeSet)atts;
								scopeAtts.setActive(activate.booleanValue());
								model.setAttributes(scopeAtts);
							}
						}
					}
				}

				// mark the document dirty
				WmiMathDocumentModel model = (WmiMathDocumentModel)(docView.getModel());
				try {
                    // The update call is made once, after all views have changed; a refused update
                    // is logged rather than thrown to the caller.
                    model.update(getResource(5));
				} catch (WmiNoUpdateAccessException e) {
					WmiErrorLog.log(e);
				}
			}
		}
	}

	/**
	 * Decides whether the operation should be "set" (active) or "reset" (inactive): it is "set"
	 * when the inactive components in the selection outnumber the active ones.
	 * @param canvasView the document view whose selection to test
	 * @return true/false if the operation should be set/reset or null if neither
	 */
	private Boolean isSetOperation(WmiMathDocumentView canvasView) {

		// For example, two inactive icons and one active connection give 2 > 1, which is true, so
		// all three become active. A tie of one and one gives false, so both become inactive. With
		// no matching views, both counts stay 0 and the result is null.
		int activeCount = 0;
		int inactiveCount = 0;

		// retrieve the current selection
		WmiSelection selection = canvasView.getSelection();

		if (selection instanceof G2DSelection) {
			Iterator views = ((G2DSelection)selection).getViewIterator();

			if (views != null) {
				while (views.hasNext()) {
					WmiView view = (WmiView)views.next();

					if (view instanceof VmIconView) {
						VmIconView iconView = (VmIconView)view;
						if (iconView.isActive()) {
							activeCount++;
						} else {
							inactiveCount++;
						}
					} else if (view instanceof VmConnectionView) {
						VmConnectionView connView = (VmConnectionView)view;
						if (connView.isActive()) {
							activeCount++;
						} else {
							inactiveCount++;
						}
					} else if (view instanceof VmProbeView) {
						VmProbeView scopeView = (VmProbeView)view;
						if (scopeView.isActive()) {
							activeCount++;
						} else {
							inactiveCount++;
						}
					}
				}
			}
		}

		// set when the inactive components outnumber the active ones
		return ((inactiveCount > 0 || activeCount > 0) ? (inactiveCount > activeCount) : null);
	}

	/**
	 * Called when deciding if the object this command is registered to should be enabled or
	 * disabled.  Enabled when the selection contains an icon, connection or probe and the
	 * document is not immutable.
	 */
	public boolean isEnabled(WmiView e) {
	   	
        // The loop stops at the first icon, connection or probe view, because it needs to know
        // only that at least one exists.
        boolean enabled = false;

        if (e != null) {
            WmiMathDocumentView canvasView = (WmiMathDocumentView)e.getDocumentView();
            if (canvasView != null) {
	            WmiSelection selection = canvasView.getSelection();

	            if (selection instanceof G2DSelection) {
	                Iterator views = ((G2DSelection)selection).getViewIterator();

		            if (views != null) {
		               while (enabled == false && views.hasNext()) {
		                   WmiView view = (WmiView)views.next();

		                   if (view instanceof VmIconView) {
			                   enabled = true;
		                   } else if (view instanceof VmConnectionView) {
			                   enabled = true;
		                   } else if (view instanceof VmProbeView) {
			                   enabled = true;
		               	   }
		               }
	                }
			        // Immutability is checked only after the type scan and only for a
			        // VmDocumentView; other document view types are enabled on the type check
			        // alone.
			        if (canvasView instanceof VmDocumentView) {			                	
				        enabled &= !((VmDocumentView)canvasView).isImmutable();
			        }
	            }
            }
        }

        return enabled;
	}



	/**
	 * Register the menu listener that updates the text of the menu item
	 */
	public void addMenuListeners(JMenu menu, JMenuItem menuItem) {
		super.addMenuListeners(menu, menuItem);

		menu.addMenuListener(new VmEnableDisableListener(menuItem));
	}

	private class VmEnableDisableListener implements MenuListener {

		private JMenuItem _item;

		private VmEnableDisableListener(JMenuItem item) {
			this._item = item;
		}

		public void menuCanceled(MenuEvent e) {}

		public void menuDeselected(MenuEvent e) {}

	    /**
	     * The label is rebuilt on every menu open from the active document view's selection;
	     * immutability is not considered here, so it affects only whether the item is enabled, not
	     * its text.
	     */
	    public void menuSelected(MenuEvent e) {
			WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();

			WmiMathDocumentModel docModel = null;
			if (docView != null)
				docModel = (WmiMathDocumentModel) docView.getModel();

			String name = _inactiveName;

			if (docModel != null) {
				Boolean activate = isSetOperation(docView);
				if (activate != null) {
					name = (activate.booleanValue() ? _enableName : _disableName);
				}
			}
			// As in the undo label, the tilde's index is taken before removal, so the mnemonic is
			// the character that followed it, and no mnemonic is set on Mac.
			int mnemonicIndex = name.indexOf("~");
			if (mnemonicIndex >= 0) {
				name = name.replace("~", "");
				if (!RuntimePlatform.isMac()) {
					char mnemonic = name.charAt(mnemonicIndex);
					_item.setMnemonic(mnemonic);
				}
			}
			_item.setText(name);
		}
	}

}
