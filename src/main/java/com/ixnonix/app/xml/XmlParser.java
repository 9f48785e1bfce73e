package com.ixnonix.app.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlParser {

	/**
	 * Parses an XML reply. A reply that is not well-formed XML is reported as a
	 * ParserConfigurationException too, so callers have one failure to handle.
	 */
	public static Document StringToDocument(String xml) throws ParserConfigurationException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new ParserConfigurationException(e.getMessage());
		}
	}
}
