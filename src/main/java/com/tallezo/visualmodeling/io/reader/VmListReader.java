package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.controller.view.probes.DifferentiatedProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads probe lists: odims sets the dimensions, all and probed set component lists, and other
 * names decode but store nothing.
 */
public class VmListReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException, IOException
	{

		if (component instanceof VmProbeModel) {
			VmProbeModel probe = (VmProbeModel)component;
			ProbeInfo probeInfo = probe.getProbeInfo();

			// Creates empty probe info on first use so the setters below always have a target.
			if (probeInfo == null) {
				probeInfo = new ProbeInfo(null, null, null, null);
				probe.setProbeInfo(probeInfo);
			}

			if (name.equals("odims") && DagUtil.isList(dag)) {
				probeInfo.setDimensions(dag);
			} else {
				List probeList = new ArrayList();

				// A non-list dag yields an empty list, which still replaces any earlier list for
				// all or probed.
				if (DagUtil.isList(dag)) {
					for (int i = 0; i < dag.getLength(); i++) {
						Dag child = dag.getChild(i);
						ProbeComponent comp = decodeComponent(child);

						if (comp != null) {
							probeList.add(comp);
						}
					}
				}

				if (name.equals("all")) {
					probeInfo.setAllComponents(probeList);
				} else if (name.equals("probed")) {
					probeInfo.setProbedComponents(probeList);
				}
			}
		}

		return component;
	}

	// Expected layout of a component list:
	//
	// children 0 to 4 hold the basic component fields; a differentiated component has its
	// inner component as child 5; an optional dims list may follow, and an optional
	// trailing OUTER(...) call holds the outer name.
	private ProbeComponent decodeComponent(Dag component)
	{
		if (DagUtil.isList(component)) {
			String outerName = null;
			Dag dims = null;
			int length = component.getLength();

			// outer name is optional; if we see it in the list, grab it and remove it
			if (length > 0 && DagUtil.isFunctionNamed(component.getChild(length-1),
					"OUTER")) {
				Dag[] funArgs = DagUtil.getFunctionArguments(component.getChild(length-1));
				// funArgs is indexed without a length check, so OUTER must have at least one
				// argument; a non-string first argument leaves outerName null.
				if (DagUtil.isString(funArgs[0])) {
					outerName = funArgs[0].getData();
				}
				length--;
			}

			// same as for outer: if we have dimensions available, grab them; they may be missing
			// from the component, hence handled this way
			if (length > 6) {
				// If there are more nodes than expected, there must be dims in here
				dims = component.getChild(6);
				length--;
			} else if (length == 6) {
				// if there are exactly 6 child nodes here, we cannot for certain say whether the last is dims, since
				// that is also the format for a differentiated pin, hence we verify that there is at least one
				// list object of content in the first member of the list --> dims
				Dag entry = component.getChild(5);
				if (DagUtil.isList(entry) && entry.getLength() > 0 && DagUtil.isList(entry.getChild(0))) {
					dims = entry;
					length--;
				}
			}
			// Here the fields are read from fixed indices 0 to 3, so at least four children are
			// required.
			if (length < 6) {
				// If there isn't enough for the most inner list, we have to create a regular component
				ProbeComponent newComp = new ProbeComponent(component.getChild(1).getData(),
						component.getChild(2).getData(),
						component.getChild(0).getData(),
						component.getChild(3).getData().equals("true"));
				// Uses the full length, not the trimmed one, so a trailing OUTER or dims counts
				// toward the display name check.
				if (component.getLength() >= 5) {
					newComp.setDisplayName(component.getChild(4).getData());
				}
				setDims(newComp, dims);
				newComp.setOuterName(outerName);
				return newComp;
			} else {
				// If there are enough elements, we have to create a differentiated component
				ProbeComponent inner = decodeComponent(component.getChild(5));
				// An inner child that is not a list decodes to null, so a plain component is
				// returned and the display name, dims and outer name are dropped.
				if (inner == null) {
					return new ProbeComponent(component.getChild(1).getData(),
							component.getChild(2).getData(),
							component.getChild(0).getData(),
							component.getChild(3).getData().equals("true"));
				}
				ProbeComponent newComp = new DifferentiatedProbeComponent(component.getChild(1).getData(),
						component.getChild(2).getData(),
						component.getChild(0).getData(),
						component.getChild(3).getData().equals("true"),
						inner);
				newComp.setDisplayName(component.getChild(4).getData());
				setDims(newComp, dims);
				newComp.setOuterName(outerName);
				return newComp;
			}
		}

		return null;
	}

	/**
	 * Extracts the probe data from the Dag and applies it to the component
	 *
	 * @param pc  The component whose data is to be updated
	 * @param dims The probe data: a list whose first element lists the probed flags
	 *             and whose last element is the dimension
	 */
	private void setDims(ProbeComponent pc, Dag dims)
	{
		if (dims == null || !DagUtil.isList(dims)) {
			return;
		}

		// first, grab the last element; set dimensions for component
		int[] compDims = new int[]{DagUtil.parseInt(dims.getChild(dims.getLength() - 1))};
		pc.setDimensions(compDims);

		// then grab the 'first' list and use it to set probed values for each element
		Dag elements = dims.getChild(0);
		// Each flag is true only when the child is the name true; the index matches the element
		// position.
		for (int elementIdx = 0; elementIdx < elements.getLength(); elementIdx++) {
			pc.setProbed(elementIdx, DagUtil.isNameNamed(elements.getChild(elementIdx), "true"));
		}
	}

}
