/*
 * Gathers string metadata attached to a visual-model document, its submodels, and the icons and
 * connections on each submodel's diagram. The metadata is grouped by the id prefix of each
 * attribute name into trees of `AttributeCollection`, one tree per id, whose nesting mirrors
 * document, submodel and figure. The `contexts` and `names` arrays are shared between `format` and
 * `collectAttributes` and describe the current nesting path, so `format` must set them before each
 * `collectAttributes` call. Each tree is then written as one XML zip entry. Sorted maps keep ids,
 * attribute keys and child names in ascending order in the output.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmMetaDataSupport;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the meta data into the zip archive.
 * 
 * The meta data is written as a series of xml entries, one per meta data id. The id is the
 * part of each meta data attribute name before the first "/"; the rest is the attribute name.
 */
public class VmMetaDataWriter
{
    // get the correct new line marker
    private static final String NEWLINE = System.getProperty("line.separator");
    
    /**
     * Writes the meta data for the specified document.
     * @param doc document whose models can have meta data attached to them.
     * @throws WmiNoReadAccessException 
     */
    public static void format(WmiMathDocumentModel doc, ZipWriter writer)
        throws WmiNoReadAccessException 
    {
        // Because this is a `TreeMap`, zip entries are written in ascending id order.
        Map<String, AttributeCollection> map = new TreeMap<>();
        // context and name fields are only used for formatting document objects. 
        // the order will follow the order of the XML file.
        int maxLevels = 4;
        // The array index is the nesting depth: 0 for the document, 1 for a submodel, 2 for an
        // icon or connection. Slot 3 is never assigned, so it stays null and always ends the walk
        // in `collectAttributes`.
        String[] contexts = new String[maxLevels]; // 0-based
        String[] names = new String[maxLevels];
        
        // Any other document type collects nothing, so no entries are written.
        if(doc instanceof VmDocumentModel)
        {
            VmDocumentModel vmDoc = ((VmDocumentModel) doc);
            contexts[0] = "model";
            // `contexts[1]` is still null here, so document-level metadata lands directly in each
            // id's root collection.
            collectAttributes(vmDoc, map, contexts, names);
            int numCharts = doc.getChildCount();
            for(int c = 0; c < numCharts; ++c)
            {
                WmiModel chartModel = doc.getChild(c);
                if(chartModel instanceof VmSubmodel)
                {
                    VmSubmodel chart = (VmSubmodel) chartModel;
                    contexts[1] = "subsystem";
                    names[1] = chart.getModelName();
                    // Depth 2 is cleared before the chart's own attributes are collected.
                    // Otherwise the previous chart's last figure would become their parent.
                    names[2] = null;
                    contexts[2] = null;
                    collectAttributes(chart, map, contexts, names);
                    VmDiagramModel diagram = chart.getDiagramCanvas();
                    int numFigures = diagram.getChildCount();
                    for(int f = 0; f < numFigures; ++f)
                    {
                        WmiModel figModel = diagram.getChild(f);
                        if(figModel instanceof VmIconModel)
                        {
                            VmIconModel icon = (VmIconModel) figModel;
                            // Depth 2 is overwritten for each icon or connection; figures of any
                            // other type are skipped and contribute no metadata.
                            contexts[2] = "component";
                            names[2] = icon.getComponentName();
                            collectAttributes(icon, map, contexts, names);
                        }
                        else if(figModel instanceof VmConnectionModel)
                        {
                            VmConnectionModel connector = (VmConnectionModel) figModel;
                            contexts[2] = "connection";
                            names[2] = connector.getConnectionName();
                            collectAttributes(connector, map, contexts, names);
                        }
                    }
                }
            }
        }
        
        for(String key : map.keySet())
        {
            try
            {
                // Each id gets one entry whose name is the id followed by "/metadata". An
                // `IOException` from these calls is logged and the loop moves on, so the remaining
                // ids are still written.
                writer.createEntry(key + "/metadata", "xml");
                map.get(key).write(writer);
                writer.closeEntry();
            }
            catch(IOException e)
            {
                WmiErrorLog.log(e);
            }
        }
    }
    
    private static void collectAttributes(
            VmMetaDataSupport model,
            Map<String, AttributeCollection> map,
            String[] contexts,
            String[] names
    )
        throws WmiNoReadAccessException
    {
        // The raw iterator's elements are cast to `String`. A null iterator means the model has no
        // metadata.
        Iterator keys = model.getMetaDataAttributeNames();
        if(keys != null)
        {
            while (keys.hasNext())
            {
                String metaKey = (String) keys.next();
                int idx = metaKey.indexOf("/");
                // `idx > 0` requires a non-empty id before the first slash, so names with no slash
                // or a leading slash are skipped. Example: "doc/author" gives id "doc" and key
                // "author". The value is looked up with the full name.
                if(idx > 0)
                {
                    String id = metaKey.substring(0, idx);
                    String key = metaKey.substring(idx+1);
                    String value = model.getMetaData(metaKey);
                    int level = 0;
                    AttributeCollection collection = map.get(id);
                    if (collection == null)
                    {
                        // The root collection always takes `contexts[0]` ("model"). It is created
                        // only when some object first has metadata under that id.
                        collection = new AttributeCollection(contexts[level]);
                        map.put(id, collection);
                    }
                    // The pre-increment starts at depth 1 and descends, creating missing children,
                    // until a null context is reached. Example: an icon with contexts
                    // model/subsystem/component and names Chart1/R1 goes root, then child
                    // "Chart1", then child "R1", and the attribute is stored there.
                    while(contexts[++level] != null)
                    {
                        String name = names[level];
                        AttributeCollection child = collection.getChild(name);
                        if (child == null)
                        {
                            child = new AttributeCollection(contexts[level]);
                            collection.addChild(name, child);
                        }
                        collection = child;
                    }
                    // A repeated key in the same collection replaces the earlier value.
                    collection.addAttribute(key, value);
                }
            }
        }
    }
    
    /**
     * Represents one XML element: `_context` is the tag name, attributes are keyed by attribute
     * name, and nested elements are keyed by child name, all sorted.
     */
    private static class AttributeCollection
    {
        private Map<String, String> _attributes;
        private Map<String, AttributeCollection> _children;
        private String _context;
        
        public AttributeCollection(String context)
        {
            _attributes = new TreeMap<>();
            _children = new TreeMap<>();
            _context = null;
            
            _context = context;
        }
        
        public void addAttribute(String key, String value)
        {
            _attributes.put(key, value);
        }
        
        public AttributeCollection getChild(String name)
        {
            return _children.get(name);
        }
        
        public void addChild(String name, AttributeCollection child)
        {
            _children.put(name, child);
        }
        
        /**
         * The root element is written at indent 0 with no name attribute.
         */
        public void write(ZipWriter writer)
        {
            write(writer, null, 0);
        }
        
        /**
         * Writes recursively: an opening tag with an optional name, then attribute elements and
         * then child elements, both indented four more spaces, then a closing tag at the original
         * indent. Example: root "model" with attribute "author" and child "Chart1" gives
         * "<model>", an indented attribute line, an indented "<subsystem name = "Chart1" >" block,
         * and finally "</model>".
         */
        public void write(ZipWriter writer, String name, int indentLevel)
        {
            String indent = getIndentStr(indentLevel);
            
            // write my header and name
            writer.write(indent);
            writer.write("<");
            writer.write(_context);
            if (name != null)
            {
                // Names and values below are written with XML special characters escaped.
                writer.write(" name = \"");
                writer.write(VmHTMLwriter.toXMLSafe(name));
                writer.write("\" ");
            }
            writer.write(">");
            writer.write(NEWLINE);
            
            // write the attributes
            indentLevel += 4;
            indent = getIndentStr(indentLevel);
            for(String key : _attributes.keySet())
            {
                // format each attribute
                writer.write(indent);
                writer.write("<attribute name = \"");
                writer.write(VmHTMLwriter.toXMLSafe(key));
                writer.write("\" value = \"");
                writer.write(VmHTMLwriter.toXMLSafe(_attributes.get(key)));
                writer.write("\"/>");
                writer.write(NEWLINE);
            }
            
            // write the children
            for(String key : _children.keySet())
            {
                AttributeCollection child = _children.get(key);
                child.write(writer, key, indentLevel);
            }
            
            // write my footer
            indentLevel -= 4;
            indent = getIndentStr(indentLevel);
            writer.write(indent);
            writer.write("</");
            writer.write(_context);
            writer.write(">");
            writer.write(NEWLINE);
        }
        
        /**
         * Returns `indentLevel` spaces; 0 gives an empty string.
         */
        private String getIndentStr(int indentLevel)
        {
            // create the indent string
            char[] chars = new char[indentLevel];
            Arrays.fill(chars, ' ');
            return new String(chars);
        }
    }
}
