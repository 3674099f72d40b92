// Stand-in for the old com.sun.xml.parser.Parser, in its plainest working form: it hands the
// parsing to the JDK's javax.xml.parsers (namespace-unaware, coalescing, entities expanded,
// non-validating) and keeps the resulting DOM Document for an XmlDocumentBuilder to pick up.
package com.sun.xml.parser;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Parser
{
	private EntityResolver resolver;
	private Document document;

	public void setEntityResolver(EntityResolver resolver)
	{
		this.resolver = resolver;
	}

	public void parse(InputSource in) throws SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setCoalescing(true);
		factory.setExpandEntityReferences(true);
		factory.setValidating(false);
		DocumentBuilder db;
		try
		{
			db = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
		if (resolver != null)
			db.setEntityResolver(resolver);
		document = db.parse(in);
	}

	/** The Document built by the last parse; read by XmlDocumentBuilder.getDocument(). */
	public Document getDocument()
	{
		return document;
	}
}
