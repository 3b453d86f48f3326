/*
 * Applies a dag's data string as a name. On a connection it becomes the connection name. On a
 * probe the entry name decides its use: "pin1", "pin2" and "reversed" update the probe's
 * ProbeInfo, and any other entry is stored as the CONNECTION_NAME_KEY attribute. Other components
 * are returned unchanged.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.io.IOException;

public class VmNameReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException, IOException
	{
		// Read before the type checks, so the same string serves every branch below.
		String connectionName = dag.getData();

		if (component instanceof VmConnectionModel) {
			((VmConnectionModel)component).setConnectionName(connectionName);
		} else if (component instanceof VmProbeModel) {
			VmProbeModel probeModel = (VmProbeModel)component;

			if (name.equals("pin1")) {
				ProbeInfo info = getProbeInfo(probeModel);
				info.setPin1(connectionName);
			} else if (name.equals("pin2")) {
				ProbeInfo info = getProbeInfo(probeModel);
				info.setPin2(connectionName);
				if (connectionName == null || connectionName.equals("")) {
					// an empty second pin means the probe is attached
					// directly to a port, so mark it as a port tap
					probeModel.addAttribute(VmProbeModel.PROBE_TYPE_KEY, VmProbeModel.ProbeType.PortTap);
				}
			} else if (name.equals("reversed")) {
				ProbeInfo info = getProbeInfo(probeModel);
				// Only the exact text "true" marks the probe as reversed.
				info.setReversed(connectionName.equals("true"));
			} else {
				// set the name as an attribute
				probeModel.addAttribute(VmProbeModel.CONNECTION_NAME_KEY, connectionName);
			}
		}

		return component;
	}

	/**
	 * Creates and attaches an empty ProbeInfo when the probe has none, so the pin and reversed
	 * setters always have an object to write to.
	 */
	private ProbeInfo getProbeInfo(VmProbeModel probe) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		ProbeInfo info = probe.getProbeInfo();

		if (info == null) {
			info = new ProbeInfo(null, null, null, null);
			probe.setProbeInfo(info);
		}
		return info;
	}
}
