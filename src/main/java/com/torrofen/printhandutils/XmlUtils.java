package com.torrofen.printhandutils;

import org.w3c.dom.Element;

/** Helpers for reading DOM elements. */
public class XmlUtils {

	/** The text content of the element and all its descendants. */
	public static String getText(Element element) {
		return element.getTextContent();
	}

}
