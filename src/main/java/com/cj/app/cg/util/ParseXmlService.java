/*
 * Parses a whole XML stream with the platform DOM parser. It copies the trimmed text of the root's
 * direct version, name and url children into a map.
 */
package com.cj.app.cg.util;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the update file: &lt;update&gt;&lt;version/&gt;&lt;name/&gt;&lt;url/&gt;&lt;/update&gt;.
 */
public class ParseXmlService {
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream).getDocumentElement();
		NodeList childNodes = root.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node childNode = childNodes.item(j);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				String name = childNode.getNodeName();
				// Other element names, deeper elements and text between elements are skipped. A
				// missing child leaves its key absent, and a repeated one keeps the last text.
				if ("version".equals(name) || "name".equals(name) || "url".equals(name)) {
					hashMap.put(name, childNode.getTextContent().trim());
				}
			}
		}
		return hashMap;
	}
}
