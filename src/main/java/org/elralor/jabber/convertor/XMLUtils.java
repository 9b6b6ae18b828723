package org.elralor.jabber.convertor;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * Text content of the first element of that tag name below parent, or null when there is
	 * none (an exported user may lack Email or Name).
	 */
	public static String getElementTextContent(Element parent, String tagName) {
		NodeList nodeList = parent.getElementsByTagName(tagName);
		if (nodeList.getLength() == 0) {
			return null;
		}
		return nodeList.item(0).getTextContent();
	}
}
