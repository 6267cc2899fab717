/*
 * Collects the path elements nested in paths inside a trafIT root during a SAX parse. Each path
 * gets every route element met while it is open, and it is added to paths on close. Two flags
 * track the enclosing elements. startDocument resets all state, so paths holds only the last
 * parsed document.
 */
package com.cymelia.ot.rules;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public
class TrafitReader extends DefaultHandler {
	private boolean	isTrafit;
	private boolean	isPaths;
	/**
	 * Null until parsing starts; replaced at each startDocument.
	 */
	public LinkedList<Path> paths;
	private Path	path;
	

	public TrafitReader() {
		super();
	}


	@Override
	public void startDocument() {
		isTrafit=false;
		isPaths=false;
		path=null;
		paths=new LinkedList<Path>();
	}


	@Override
	public void endDocument() {
	}


	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attr) {
		// Routes are captured at any depth under an open path, and a route outside a path is
		// ignored.
		if (path!=null) //se siamo già dentro ad un percorso
		{
			if (name.equals("route"))
				{
					Route r=new Route();
					r.documentname=attr.getValue("documentname");
					r.id=attr.getValue("id");
					r.name=attr.getValue("name");
					path.routes.add(r);
				}
		}
		if (isPaths&&name.equals("path"))
		{
			path=new Path();
			path.name=attr.getValue("name");
			path.documentName=attr.getValue("documentname");
			path.id=attr.getValue("id");
		}
		// Flags are set after the checks above, so the element that opens a level is not itself
		// handled as content.
		if (isTrafit&&name.equals("paths"))
			isPaths=true;
		if (!isTrafit&&name.equals("trafIT"))
			isTrafit=true;
	}


	@Override
	public void endElement(String uri, String localName, String name) {
		if (name.equals("trafIT"))
			isTrafit=false;
		if (isPaths&&name.equals("paths"))
			isPaths=false;
		if (path!=null&&name.equals("path"))
		{
			// A path is kept only when its end tag is seen.
			paths.add(path);
			path=null;
		}
	}


	@Override
	public void characters(char[] ch, int start, int length) {
	}


	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}


	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}


	@Override
	public void endPrefixMapping(String prefix) {
	}


	@Override
	public void warning(SAXParseException spe) {
		// Show warnings to the user and continue parsing
		System.out.println("Warning at line "+spe.getLineNumber());
		System.out.println(spe.getMessage());
	}


	public void fatalError(SAXParseException spe) throws SAXException {
	    System.out.println("Fatal error at line "+spe.getLineNumber());
	    System.out.println(spe.getMessage());
	    // Rethrowing aborts the parse; warnings above only print and continue.
	    throw spe;
	}

}
