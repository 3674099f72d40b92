// Stand-in for the old com.sun.xml.tree.XmlDocument, in its plainest working form: a thin wrapper
// around one JDK DOM Document; write() serializes it with the JDK's javax.xml.transform,
// keeping the DOCTYPE's public and system ids.
package com.sun.xml.tree;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XmlDocument
{
	final Document document;

	XmlDocument(Document document)
	{
		this.document = document;
	}

	public Element getDocumentElement()
	{
		return document.getDocumentElement();
	}

	public Element createElement(String tagName)
	{
		return document.createElement(tagName);
	}

	public Text createTextNode(String data)
	{
		return document.createTextNode(data);
	}

	public Node replaceChild(Node newChild, Node oldChild)
	{
		return document.replaceChild(newChild, oldChild);
	}

	public void write(OutputStream out) throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DocumentType doctype = document.getDoctype();
			if (doctype != null)
			{
				if (doctype.getPublicId() != null)
					t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				if (doctype.getSystemId() != null)
					t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}
			t.transform(new DOMSource(document), new StreamResult(out));
			out.flush();
		}
		catch (TransformerException e)
		{
			throw new IOException(e.toString());
		}
	}
}
