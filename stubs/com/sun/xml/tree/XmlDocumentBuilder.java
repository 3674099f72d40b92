// Stand-in for the old com.sun.xml.tree.XmlDocumentBuilder, in its plainest working form: hooked
// to a Parser by setParser, it hands back the parser's last JDK DOM Document as an XmlDocument.
package com.sun.xml.tree;

import com.sun.xml.parser.Parser;

import org.w3c.dom.Document;

public class XmlDocumentBuilder
{
	private Parser parser;
	private XmlDocument xmlDoc;

	/** Parsing is always namespace-unaware here, so the flag changes nothing. */
	public void setDisableNamespaces(boolean disable)
	{
	}

	public void setParser(Parser parser)
	{
		this.parser = parser;
	}

	public XmlDocument getDocument()
	{
		Document doc = parser == null ? null : parser.getDocument();
		if (doc == null)
			return null;
		if (xmlDoc == null || xmlDoc.document != doc)
			xmlDoc = new XmlDocument(doc);
		return xmlDoc;
	}
}
