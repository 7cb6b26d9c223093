package util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds one XML document (the add* methods, then toString() with its prolog) and reads parsed
 * ones (the static methods). Attributes are given as name/value pairs; a pair whose value is
 * null is left out.
 */
public class XMLParser {

	private final Document doc;

	private String encoder = "utf-8";

	public XMLParser() {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param encoder the encoding named in the prolog
	 */
	public void setEncoder(String encoder) {
		this.encoder = encoder;
	}

	/**
	 * Adds the root element.
	 */
	public Node addTag(String tag, String... attrValuePairs) {
		Element e = doc.createElement(tag);
		appendAttrValues(e, attrValuePairs);
		// A document takes one root element; a second call makes appendChild throw a DOMException.
		doc.appendChild(e);
		return e;
	}

	public Node addTag1(String tag, String attr, String val) {
		return addTag(tag, attr, val);
	}

	public Node addTag2(String tag, String attr1, String val1, String attr2, String val2) {
		return addTag(tag, attr1, val1, attr2, val2);
	}

	/**
	 * Adds a child element to parent.
	 * @param tagAndPairs the tag, then attribute name/value pairs
	 */
	public Node add_tag_parent(Node parent, String... tagAndPairs) {
		// tagAndPairs[0] is the tag, so an empty array throws ArrayIndexOutOfBoundsException.
		Element e = doc.createElement(tagAndPairs[0]);
		// Pairs start at index 1; a trailing name with no value is ignored, as is a pair whose
		// value is null.
		for (int i = 1; i + 1 < tagAndPairs.length; i += 2) {
			if (tagAndPairs[i + 1] != null) {
				e.setAttribute(tagAndPairs[i], tagAndPairs[i + 1]);
			}
		}
		parent.appendChild(e);
		return e;
	}

	/**
	 * Adds a child element holding text.
	 */
	public Node add_tag_parent_val(Node parent, String tag, String text) {
		Node e = add_tag_parent(parent, tag);
		e.appendChild(doc.createTextNode(text));
		return e;
	}

	public void appendAttrValues(Node node, String... pairs) {
		// node must be an Element, or the cast throws; a trailing name without a value is skipped.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				((Element) node).setAttribute(pairs[i], pairs[i + 1]);
			}
		}
	}

	/**
	 * @return the document with its XML prolog
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoder + "\"?>");
		write(doc.getDocumentElement(), sb);
		return sb.toString();
	}

	private static void write(Node n, StringBuilder sb) {
		// An empty document has no root element, so toString() then yields the prolog alone.
		if (n == null) {
			return;
		}
		if (n.getNodeType() == Node.TEXT_NODE) {
			sb.append(escape(n.getNodeValue()));
			return;
		}
		sb.append('<').append(n.getNodeName());
		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
		}
		// An element without children is written self-closing, e.g. <a x="1"/>.
		if (!n.hasChildNodes()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			write(c, sb);
		}
		sb.append("</").append(n.getNodeName()).append('>');
	}

	private static String escape(String s) {
		// & goes first, or the & of the other entities would be escaped again: "<" becomes "&lt;",
		// not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Parses len bytes of b from off; NUL padding after the document is ignored.
	 * @return the child nodes of the document, or null if it can't be parsed
	 */
	public static NodeList ParseBuffer(byte[] b, int off, int len) {
		// Clamps len to the bytes after off, e.g. off 2 and len 100 on a 10-byte array gives 8.
		len = Math.min(len, b.length - off);
		// Trailing NUL bytes are dropped, since the parser rejects content after the root element.
		while (len > 0 && b[off + len - 1] == 0) {
			len--;
		}
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(b, off, len));
			// These are the document's children, so the root element is one of them, not the node
			// returned.
			return d.getChildNodes();
		} catch (Exception e) {
			// Any failure, in configuration or parsing, yields null, so callers check for null.
			return null;
		}
	}

	/**
	 * @return the first child element of node called name, or null
	 */
	public static Node FindSubNode_1(Node node, String name) {
		if (node == null) {
			return null;
		}
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Adds the child elements of node called name to out.
	 * @return how many were found
	 */
	public static int FindSubNodes_1(Node node, String name, Vector<Node> out) {
		int count = 0;
		if (node != null) {
			for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name)) {
					out.add(c);
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * @return the attribute's value, or null if node hasn't it
	 */
	public static String GetAttrVal(Node node, String attr) {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		Element e = (Element) node;
		// hasAttribute tells a missing attribute from an empty one; getAttribute alone returns ""
		// for both.
		return e.hasAttribute(attr) ? e.getAttribute(attr) : null;
	}

	public static String getAttrVal(Node node, String attr, String def) {
		String v = GetAttrVal(node, attr);
		return v != null ? v : def;
	}

	/**
	 * @return the attribute from the first child element of node that has it, or null
	 */
	public static String GetAttrVal_Chid(Node node, String attr) {
		// node must not be null here, unlike in FindSubNode_1 and GetAttrVal.
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			String v = GetAttrVal(c, attr);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/**
	 * @return the text of node
	 */
	public static String getNodeVal(Node node) {
		// getTextContent joins the text of all descendants, not only direct text children.
		return node.getTextContent();
	}
}
