/*
 * Entry point for rerouting a schematic diagram, plus helpers that resolve pin names to components
 * and classify connectors. updateRouting sorts the chosen models into icons and connections, then
 * hands the connections to a VmKosterStokConnectionRouter built on the whole diagram, whose
 * updateRouting does the routing. The helpers work by name: a pin name made of a component name,
 * optionally followed by a bracketed index and a dotted port suffix, is cut back to the component
 * name and looked up on a diagram.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VmSchematicRouter
{
	/**
	 * When models is non-null only those models are rerouted; otherwise every child of
	 * the diagram is used.
	 */
	public static void updateRouting(VmDiagramModel diagram, List<? extends WmiModel> models)
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		List<VmIconModel> icons = new ArrayList<VmIconModel>();
		List<VmConnectionModel> connections = new ArrayList<VmConnectionModel>();
		List<WmiModel> textModelList = new ArrayList<WmiModel>();

		// Copies the given models into a new list so the caller's list is not changed; models that
		// are neither icons nor connections are dropped by the loop below.
		List<WmiModel> modelList = new ArrayList<WmiModel>();
		if (models != null) {
			modelList.addAll(models);
		} else {
			int childCount = diagram.getChildCount();
			for (int ix = 0; ix < childCount; ix++) {
				modelList.add(diagram.getChild(ix));
			}
		}
		for (Iterator<WmiModel> modelIter = modelList.iterator(); modelIter.hasNext(); ) {
			WmiModel model = modelIter.next();

			if (model instanceof VmIconModel) {
				icons.add((VmIconModel)model);
			} else if (model instanceof VmConnectionModel) {
				connections.add((VmConnectionModel)model);
			}
		}

		updateComponentPositions(diagram, icons);
		updateConnectionRouting(diagram, connections);
	}

	private static void updateComponentPositions(VmDiagramModel diagram, List<VmIconModel> icons)
	{
	}


	private static void updateConnectionRouting(VmDiagramModel diagram, List<VmConnectionModel> connections)
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		VmKosterStokConnectionRouter orthoRouter = new VmKosterStokConnectionRouter(diagram, connections);
		orthoRouter.updateRouting();
	}

	/**
	 * A port counts as a terminal only if it is a connector whose attributes are not protected;
	 * any non-connector gives false.
	 */
	public static boolean isTerminal(VmIconModel modulePort)
			throws WmiNoReadAccessException
	{
		boolean isTerminal = false;

		if (modulePort.isConnector()) {
			VmIconModel.VmIconAttributeSet attributes =
					(VmIconModel.VmIconAttributeSet)modulePort.getAttributesForRead();
			isTerminal = !attributes.isProtected();
		}

		return isTerminal;
	}

	public enum ConnectorType
	{
		Input, Output, Bidirectional
	}

	/**
	 * Resolves a port name to a direction. For a dotted name such as "amp.in", it finds component
	 * amp here, opens the submodel named by its model and recurses with "in" on that submodel's
	 * diagram. For a plain name, it searches the model name, case-insensitively, for "input"
	 * first, then "output". The result stays Bidirectional when the component or submodel is
	 * missing or neither word appears.
	 */
	public static ConnectorType getConnectorType(VmDiagramModel diagram, String portName)
			throws WmiNoReadAccessException
	{
		ConnectorType type = ConnectorType.Bidirectional;

		VmIconModel port = getComponent(diagram, portName);
		if (port != null) {
			String modelName = port.getModelName();

			VmDiagramModel subDiagram;
			// Only the first dot splits the name, so "a.b.c" recurses with "b.c" and can descend
			// several levels; a dot at index 0 takes the plain-name branch.
			int pos = portName.indexOf(".");
			if (pos > 0) {
				portName = portName.substring(pos + 1);
				VmDocumentModel document = (VmDocumentModel)port.getDocument();
				VmSubmodel submodel = document.getSubmodel(modelName);
				if (submodel != null) {
					subDiagram = submodel.getDiagramCanvas();
					type =  getConnectorType(subDiagram, portName);
				}
			} else {
				String lowerCaseModel = modelName.toLowerCase();
				if (lowerCaseModel.indexOf("input") >= 0) {
					type = ConnectorType.Input;
				} else if  (lowerCaseModel.indexOf("output") >= 0) {
					type = ConnectorType.Output;
				}
			}
		}

		return type;
	}

	private static void placeComponents(List<VmIconModel> icons)
	{

	}

	private static void placeComponent(VmIconModel icon)
	{

	}

	/**
	 * Cuts the name at the first dot, then at the first '[', and looks up what remains; for
	 * example, "r1[2].p" becomes "r1[2]" and then "r1". A separator at index 0 is left in place.
	 */
	public static VmIconModel getComponent(VmDiagramModel diagram, String portName)
			throws WmiNoReadAccessException
	{
		int pos = portName.indexOf(".");
		if (pos > 0) {
			portName = portName.substring(0, pos);
		}

		pos = portName.indexOf("[");
		if (pos > 0) {
			portName = portName.substring(0, pos);
		}

		return diagram.getIcon(portName);
	}

	/**
	 * True if any connection in root's parent diagram joins root and mod in either direction,
	 * judged by the components named in its start and end pin names; root's parent must be a
	 * VmDiagramModel for the cast to succeed.
	 */
	public static boolean isConnected(VmIconModel root, VmIconModel mod)
			throws WmiNoReadAccessException
	{
		boolean connected = false;
		
		VmDiagramModel diagram = (VmDiagramModel)root.getParent();
		int childCount = diagram.getChildCount();
		for (int ix = 0; ix < childCount; ix++) {
			WmiModel child = diagram.getChild(ix);
			if (child instanceof VmConnectionModel) {
				VmConnectionModel connection = (VmConnectionModel)child;

				VmIconModel start = getComponent(diagram, connection.getStartPinName());
				VmIconModel end = getComponent(diagram, connection.getEndPinName());
				if (root == start) {
					// The |= keeps the flag true once it is set, while the loop still scans every
					// remaining child.
					connected |= mod == end;
				} else if (mod == start) {
					connected |= root == end;
				}
			}
		}

		return connected;
	}

}
