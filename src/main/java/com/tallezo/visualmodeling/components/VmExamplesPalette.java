/*
 * Fills the examples palette from the library's palette manifest once the palette asks for its
 * buttons. The work is deferred to the event dispatch thread. Manifest lines of the form
 * "resource=label" become example buttons right away. Lines of the form "resource=Package:label"
 * are gathered first and then shown under one package button per package, with packages and labels
 * in sorted order.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.Container;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Example palette window.
 * <p>
 * Responsible for population of the example buttons.
 * 
 */
public class VmExamplesPalette extends VmDecoratedPalette {

	private static final long serialVersionUID = -222832775582077779L;

	private static final Icon EXAMPLES_PALETTE_ICON = WmiComponentUtil
			.getImageIcon("com/tallezo/visualmodeling/components/resources/diagram.png");

	public VmExamplesPalette(String id, String name, VmModelicaLibrary lib, VmDockPanel panel) {
		super(id, name, lib, panel);
	}

	@Override
	public Icon getIcon() {
		return EXAMPLES_PALETTE_ICON;
	}

	/**
	 * Populates the button panel
	 */
	@Override
	protected void populateButtonPanel() {
		// run ResourceLoader later on the event dispatch thread
		SwingUtilities.invokeLater(new ResourceLoader());
	}

	private class ResourceLoader implements Runnable {
		public void run() {
			// Nothing is added when the palette has no library.
			if (_lib != null) {
				load();
			}
		}

		public void load() {
			Container c = getContent();
			Set<String> packageNames = new TreeSet<String>();
			Map<String, Set<String>> packages = new HashMap<String, Set<String>>();
			Map<String, String> names = new HashMap<String, String>();

			// For example, "Pend=Mechanics: Pendulum" gives the resource "Pend", the package
			// "Mechanics" and the label "Pendulum".
			for (Iterator<String> i = _lib.getPaletteManifest(); i.hasNext();) {
				String line = i.next();
				// Lines starting with an underscore are skipped.
				if (line.startsWith("_")) {
					// rsrc is private
					continue;
				}
				int index = line.indexOf("=");
				// Lines without "=", or with "=" as their first character, are ignored.
				if (index > 0) {
					String resourcename = line.substring(0, index).trim();
					String label = line.substring(index + 1).trim();
					index = label.indexOf(":");
					// A label with no colon, or with a leading colon, is added to the palette
					// directly as an example button.
					if (index > 0) {
						String packageName = label.substring(0, index);
						label = label.substring(index + 1).trim();
						if (!packages.containsKey(packageName)) {
							packageNames.add(packageName);
							packages.put(packageName, new TreeSet<String>());
						}
						Set<String> b = packages.get(packageName);
						// Resources are keyed by package and label, so each package keeps its own
						// resource for a label.
						names.put(packageName + ":" + label, resourcename);
						// A repeated label in the same package yields one button, and the last
						// resource listed for it wins.
						b.add(label);
					} else {
						VmExampleButton exampleButton = new VmExampleButton(_lib, resourcename, label, _dockPanel);
						addButton(exampleButton);
					}
				}
			}

			// populate palette
			for (Iterator<String> i = packageNames.iterator(); i.hasNext();) {
				String packageName = i.next();
				VmPackageButton pb = new VmPackageButton(packageName, packageName, _lib, _dockPanel, null);
				c.add(pb);
				for (Iterator<String> j = packages.get(packageName).iterator(); j.hasNext();) {
					String label = j.next();
					String resource = names.get(packageName + ":" + label);
					VmExampleButton eb = new VmExampleButton(_lib, resource, label, _dockPanel);
					pb.addButton(eb);
				}
			}
			// Revalidates the palette after the components are added, so the new buttons are laid
			// out.
			revalidate();
		}
	}
}
