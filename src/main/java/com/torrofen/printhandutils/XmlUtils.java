/*
 * Provides thin DOM helpers on the default DocumentBuilderFactory: parsing a stream or file,
 * creating an empty document, finding child or descendant elements, and appending elements with
 * text. Every call builds a new factory and builder, so the class holds no state. The lookups
 * differ on a missing element: the element lookups give null, getChildText gives null, and
 * getFirstNodeValue gives "".
 */
package com.torrofen.printhandutils;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Helpers for reading and writing DOM elements. */
public class XmlUtils {

	/** The text content of the element and all its descendants. */
	public static String getText(Element element) {
		return element.getTextContent();
	}

	public static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static Document parse(InputStream in) throws Exception {
		// The default factory is not namespace-aware, so element names are matched exactly as
		// written, prefix included.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	public static Document getDocument(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/** The first child element of that name, or null (also for a null parent). */
	public static Element getChildElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct children are examined, in document order; text and comment nodes are
			// skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	/** The text of the first child element of that name, or null when there is none. */
	public static String getChildText(Element parent, String name) {
		Element child = getChildElement(parent, name);
		return child == null ? null : child.getTextContent();
	}

	/** The text of the first element of that name below the node, or "" when there is none. */
	public static String getFirstNodeValue(Node node, String name) {
		// getElementsByTagName searches all descendants in document order, not just the children.
		// node must be an Element, or the cast throws ClassCastException.
		NodeList list = ((Element) node).getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	/** The first element of that name below the node, or null. */
	public static Element getFirstElement(Element node, String name) {
		NodeList list = node.getElementsByTagName(name);
		// This can return a grandchild when no direct child has the name, unlike getChildElement,
		// which looks at children only.
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	public static Element addElement(Element parent, String name) {
		// The element is created by the parent's own document, because DOM refuses to append a
		// node that belongs to another document.
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/** A child element holding the text (empty for null). */
	public static Element addTextElement(Element parent, String name, String text) {
		Element child = addElement(parent, name);
		// With null text the element gets no text node at all.
		if (text != null) {
			child.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		return child;
	}

	public static Element appendElement(Element parent, String name) {
		return addElement(parent, name);
	}

	/**
	 * The three-argument form adds its text exactly as addTextElement does.
	 */
	public static Element appendElement(Element parent, String name, String text) {
		return addTextElement(parent, name, text);
	}
}
