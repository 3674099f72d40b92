// Stand-in for the old com.sun.xml.parser.Resolver, in its plainest working form: a catalog of
// public ids mapped to local URLs. Mapped ids resolve to their URL; any other external entity
// that is not a local file resolves to an empty document, so nothing is fetched from the network.
package com.sun.xml.parser;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Resolver implements EntityResolver
{
	private final Map<String, String> catalog = new HashMap<String, String>();

	public void registerCatalogEntry(String publicId, String url)
	{
		catalog.put(publicId, url);
	}

	public InputSource resolveEntity(String publicId, String systemId)
	{
		String url = publicId == null ? null : catalog.get(publicId);
		if (url != null)
			return new InputSource(url);
		// No public id and a local file: let the parser read it as usual.
		if (publicId == null && systemId != null && systemId.startsWith("file:"))
			return null;
		InputSource empty = new InputSource(new StringReader(""));
		empty.setPublicId(publicId);
		empty.setSystemId(systemId);
		return empty;
	}

	public static InputSource createInputSource(File file)
	{
		return new InputSource(file.toURI().toString());
	}
}
