/*
 * Reads and writes a small XML property file, META-INF/sonyreader.xml, inside an EPUB zip archive,
 * which holds a store id and an entitlement id. read opens the archive, finds that entry, parses
 * it with a DOM parser and copies the text of property elements named storeid and entitlementid
 * into an EpubProperties. It returns null for a missing or malformed entry and for the exceptions
 * it catches. write builds the same XML shape in memory and hands the bytes to
 * ZipFileUtil.addOrReplaceFile.
 */
package com.draratro.drbd.reader.java.content.epub;

import com.draratro.drbd.java.util.zip.ZipFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EpubPropertyFile {
	/**
	 * Holder for the two ids; either one stays null if the file has no property with its name.
	 */
	public static class EpubProperties {
		public String storeId;

		public String entitlementId;

		public String getEntitlementId() {
			return entitlementId;
		}

		public String getStoreId() {
			return storeId;
		}

		public void setEntitlementId(String entitlementId) {
			this.entitlementId = entitlementId;
		}

		public void setStoreId(String storeId) {
			this.storeId = storeId;
		}

		@Override
		public String toString() {
			return "EpubProperties(" + entitlementId + ":" + storeId + ")";
		}
	}

	/**
	 * Returns null unless the name ends in .epub ignoring case, the archive has the entry, and the
	 * entry parses with a properties root that has at least one child node. For example, Book.EPUB
	 * passes the extension check because the name is lower-cased first.
	 */
	public static EpubProperties read(String filename) {
		EpubProperties result = null;

		if (filename == null || !filename.toLowerCase().endsWith(".epub")) {
			return null;
		}

		ZipFile zipFile = null;
		InputStream inputStream = null;

		try {
			zipFile = new ZipFile(filename);

			// Matches entry names exactly; the opened stream stays open and is closed in the
			// finally block together with the zip file.
			for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();

				if ("META-INF/sonyreader.xml".equals(entry.getName())) {
					inputStream = zipFile.getInputStream(entry);
					break;
				}
			}
			if (inputStream == null) {
				return null;
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities in the archive's XML from being resolved
			factory.setExpandEntityReferences(false);
			// setFeature throws for parsers that lack these features; parsing then goes on with
			// the factory's other settings.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// The parser does not support these features
			}
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				return null;
			}

			Node document = null;
			try {
				document = builder.parse(inputStream);
			} catch (SAXException e) {
				return null;
			}

			// Takes the first child of the document node as root, so a comment or doctype before
			// the root element makes this check fail and read return null.
			Node root = document.getFirstChild();
			if (root == null || !"properties".equals(root.getNodeName())) {
				return null;
			}

			// Child nodes include whitespace text nodes, so this check only rejects a root with no
			// children at all; the loop skips any node not named property.
			NodeList properties = root.getChildNodes();
			if (properties.getLength() == 0) {
				return null;
			}

			EpubProperties epubProperties = new EpubProperties();
			for (int i = 0; i < properties.getLength(); i++) {
				Node property = properties.item(i);

				if ("property".equals(property.getNodeName())) {
					String value = property.getTextContent();

					NamedNodeMap attributes = property.getAttributes();
					Node attributeNode = attributes.getNamedItem("name");
					String name = attributeNode.getNodeValue();

					// Names other than these two are ignored, and a later property with the same
					// name overwrites an earlier one, e.g. storeid A then storeid B leaves storeId
					// as B.
					if ("storeid".equals(name)) {
						epubProperties.setStoreId(value);
					} else if ("entitlementid".equals(name)) {
						epubProperties.setEntitlementId(value);
					}
				}
			}
			result = epubProperties;
		} catch (IOException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		} finally {
			// This cleanup runs on the early returns as well; close errors are swallowed so they
			// cannot replace the returned value.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignore exception
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					// Ignore exception
				}
			}
		}
		return result;
	}

	/**
	 * Returns true only when ZipFileUtil reports success; parser setup, transformer and I/O
	 * failures give false.
	 */
	public static boolean write(String filename, EpubProperties epubProperties) {
		boolean result = false;

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			return false;
		}

		// root elements
		Document doc = docBuilder.newDocument();
		doc.setXmlVersion("1.0");
		doc.setXmlStandalone(true);

		// The namespace is added as a plain xmlns attribute; read matches only the node name
		// properties, so it does not depend on this value.
		Element rootElement = doc.createElement("properties");
		Attr xmlnsAttr = doc.createAttribute("xmlns");
		xmlnsAttr.setNodeValue("http://xmlns.sony.net/e-book/2013/service");
		rootElement.getAttributes().setNamedItem(xmlnsAttr);
		doc.appendChild(rootElement);

		Element storeIdElement = doc.createElement("property");
		storeIdElement.setTextContent(epubProperties.getStoreId());
		Attr storeIdAttr = doc.createAttribute("name");
		storeIdAttr.setNodeValue("storeid");
		storeIdElement.getAttributes().setNamedItem(storeIdAttr);
		rootElement.appendChild(storeIdElement);

		// Both property elements are always written, storeid first and then entitlementid,
		// whatever their values.
		Element entitlementIdElement = doc.createElement("property");
		entitlementIdElement.setTextContent(epubProperties.getEntitlementId());
		Attr entitlementIdAttr = doc.createAttribute("name");
		entitlementIdAttr.setNodeValue("entitlementid");
		entitlementIdElement.getAttributes().setNamedItem(entitlementIdAttr);
		rootElement.appendChild(entitlementIdElement);

		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// The default Transformer serializes the DOM into an in-memory buffer, and the whole
			// buffer then adds or replaces the entry at the same path read looks for.
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult streamResult = new StreamResult(baos);
			transformer.transform(source, streamResult);

			result = ZipFileUtil.addOrReplaceFile(filename, "META-INF/sonyreader.xml", baos.toByteArray());
		} catch (TransformerException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		return result;
	}
}
