/*
 * Builds the end arrowhead of a line from a sequence value and stores it in the line's attribute
 * set. It fills a map of named values through the inherited extractParameterEntry, offering each
 * entry a positional default name. It then reads the handle, fill, rotate and lineend entries from
 * that map. An empty sequence leaves the existing arrowhead untouched.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.ExpseqDagFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowhead;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowheadAttributes;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultLineAttributeSet;
import com.tallezo.visualmodeling.model.VmLineModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmEndArrowReader extends VmParametersReader {
    /**
     * The order matters, because the entry at index i is offered the name at index i as its
     * default key.
     */
    private String[] DEFAULT_ENTRY = {"handle", "fill", "rotate", "lineend"};
    protected Dag EMPTY_DAG = ExpseqDagFactory.createExpseqDag(new Dag[0]);

    public WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (parent instanceof VmLineModel) {
            // An empty expression sequence means there is no arrowhead to set
            if (!data.equals(EMPTY_DAG)){
            	G2DArrowhead aHead = getArrowHead(data);
            	G2DDefaultLineAttributeSet attrSet = (G2DDefaultLineAttributeSet) ((VmLineModel) parent).getAttributes();
            	attrSet.setEndArrowhead(aHead);
            	((VmLineModel) parent).setAttributes(attrSet);
            }
        }
        return parent;
    }
    
    protected G2DArrowhead getArrowHead(Dag data) {
        int len = data.getLength();
        Map<String, Dag> map = new HashMap<String, Dag>();
        for (int i = 0; i < len; i++) {
            List<String> def = new ArrayList<String>();
            // Entries past the fourth are offered null as their default name.
            extractParameterEntry(data, i, i < DEFAULT_ENTRY.length ? DEFAULT_ENTRY[i] : null, map, def);
        }
        // All four keys must end up in the map. If rotate is missing, map.get returns null and
        // getData throws NullPointerException. Rotate is true only when its text equals "true" in
        // any letter case, so a value such as "1" gives false.
        G2DArrowheadAttributes attribs = new G2DArrowheadAttributes(DagUtil.parseInt(map.get("fill")),
        		Boolean.parseBoolean(map.get("rotate").getData()),
        		DagUtil.parseFloat(map.get("lineend")));
        int handle = DagUtil.parseInt(map.get("handle"));
        return new G2DArrowhead(handle, attribs);
    }
}
