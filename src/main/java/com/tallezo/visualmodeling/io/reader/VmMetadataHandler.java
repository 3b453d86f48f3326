/*
 * Attaches metadata from a SAX-parsed XML section to models of the document. The namespace is the
 * prefix of the section string before its first "/". Elements must come in order: model,
 * subsystem, component and connection elements choose the current target, and each later attribute
 * element adds name/value metadata to that target. Components and connections are found only in
 * the diagram canvas of the most recent subsystem element. The document write lock is held for the
 * handling of each element.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmMetaDataSupport;
import com.tallezo.visualmodeling.model.VmSubmodel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides a SAX Parser handler to process
 * a meta data section of a VM document.
 *
 * The section consists of XML elements naming the model,
 * subsystems, components and connections; the attributes
 * listed under them are attached as meta data to the
 * matching models.
 */
public class
		VmMetadataHandler extends DefaultHandler
{
	private VmDocumentModel _docModel;
	private String _namespace = null;
	/**
	 * Target for attribute elements. It stays set across elements until another model, subsystem,
	 * component or connection element replaces it, and it may become null when a lookup finds
	 * nothing.
	 */
	private VmMetaDataSupport _element = null;
	private VmDiagramModel _activeDiagram = null;


	public
			VmMetadataHandler(VmDocumentModel docModel, String metadataSection)
	{
		_docModel = docModel;
		int pos = metadataSection.indexOf("/");
		// Requires at least one character before the slash. "abc/def" gives "abc", while "def" or
		// "/def" leaves the namespace null.
		if (pos > 0)
			_namespace = metadataSection.substring(0,pos);
	}

	public void
			startElement(String namespaceURI, String localName, String name, Attributes attrs) throws SAXException
	{
		// Without a namespace every element is ignored.
		if (_namespace == null)
			return;

		WmiModelLock.writeLock(_docModel, true);
		try {
			if (name.equals("model"))
				_element = _docModel;

			else if (name.equals("subsystem"))
			{
				String nm = attrs.getValue("name");
				_element = _docModel.getSubmodel(nm);
				// A subsystem that does not resolve to a VmSubmodel clears the active diagram, so
				// later component and connection elements are not looked up.
				_activeDiagram = (_element instanceof VmSubmodel) ?
						((VmSubmodel) _element).getDiagramCanvas() : null;
			}

			else if (name.equals("component"))
			{
				String nm = attrs.getValue("name");
				if (_activeDiagram != null)
					_element = _activeDiagram.findComponent(nm);
			}

			else if (name.equals("connection"))
			{
				String nm = attrs.getValue("name");
				if (_activeDiagram != null)
					_element = _activeDiagram.findConnection(nm);
			}

			else if (name.equals("attribute"))
			{
				String nm = attrs.getValue("name");
				String value = attrs.getValue("value");
				// The key is the namespace and attribute name joined by a slash; namespace "abc"
				// with name "x" gives "abc/x".
				if (_element != null)
					_element.addMetaData(_namespace+"/"+nm, value);
			}

		} catch (WmiNoReadAccessException ex) {
			// Access failures are logged, not rethrown, so the parser goes on to the next element,
			// and the finally block still releases the lock.
			WmiErrorLog.log(ex);
		} catch (WmiNoWriteAccessException ex) {
			WmiErrorLog.log(ex);
		} finally {
			WmiModelLock.writeUnlock(_docModel);
		}
	}

}
