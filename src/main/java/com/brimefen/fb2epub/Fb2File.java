/*
 * Reads a FictionBook XML file and collects title, authors, cover references, languages, body
 * structure and embedded binaries. readFB2File parses the file with a namespace-aware DOM parser
 * and runs XPath queries whose ns and l prefixes FB2NamespaceContext resolves, filling the public
 * lists. Bodies go to Fb2Body, which detaches titles, epigraphs and sections from the parsed tree.
 * Each binary with an id is Base64-decoded, written into the given directory under a generated
 * name and indexed by its id. The lists are never cleared, so a second call appends to them.
 */
package com.brimefen.fb2epub;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Fb2File {
	
	/**
	 * Numbers saved binaries in write order; it is never reset, so file names stay distinct across
	 * calls on one instance.
	 */
	private int imageCounter = 0;
	public String title;
	public ArrayList<String> authors;
	/**
	 * Binary ids taken from coverpage image links, with the # removed.
	 */
	public ArrayList<String> coverPages; 
	public ArrayList<String> languages;
	public HashMap<String, Fb2Binary> binaries;
	public ArrayList<Fb2Body> bodies; 
	
	private String tmpDir;
	
	public Fb2File() {
		authors = new ArrayList<String>();
		coverPages = new ArrayList<String>();
		languages = new ArrayList<String>();
		binaries = new HashMap<String, Fb2Binary>();
		bodies = new ArrayList<Fb2Body>();
		
	}
	
	/**
	 * Decodes with android.util.Base64 using the DEFAULT flags.
	 */
	private byte[] base64Decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
	
	/**
	 * Resolves ns to the FictionBook 2.0 namespace and l to XLink for the XPath queries; any other
	 * prefix gives null, and both reverse lookups return null.
	 */
	private static class FB2NamespaceContext implements NamespaceContext {
		@Override
		public String getNamespaceURI(String prefix) {
			if ("ns".equals(prefix)) {
				return "http://www.gribuser.ru/xml/fictionbook/2.0";
			} else if ("l".equals(prefix)) {
				return "http://www.w3.org/1999/xlink";
			}
			return null;
		}
	
		@Override
		public String getPrefix(String namespaceURI) {
			return null;
		}
	
		@Override
		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}
	}	
	/**
	 * tmpAppDir must be an existing writable directory, because each decoded binary is written
	 * there directly; the method returns true or throws.
	 */
	public boolean readFB2File(String filename, String tmpAppDir) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		
		tmpDir = tmpAppDir;
	
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// refuse external entities where the parser supports it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		Document doc = db.parse(filename);
		
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		
		xpath.setNamespaceContext(new FB2NamespaceContext());

		XPathExpression expr = xpath.compile("//ns:FictionBook/ns:description/ns:title-info/ns:book-title/text()");
		
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		int i;
		// With several book-title text nodes the loop keeps the last one, and title stays null
		// when there are none.
		for (i = 0; i < nodes.getLength(); i++)
		{
			title = nodes.item(i).getNodeValue();
		}
		
		expr = xpath.compile("//ns:FictionBook/ns:description/ns:title-info/ns:author");
		
		nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (i = 0; i < nodes.getLength(); i++)
		{
			String firstName = null, lastName = null, middleName = null, nickname = null;
			Node node = nodes.item(i).getFirstChild();
			// Only element children of author are read, and a repeated name part keeps its last
			// value.
			while (node != null)
			{
				if (node.getNodeType() != Node.ELEMENT_NODE)
				{
					node = node.getNextSibling();
					continue;
				}
				
				String name = node.getNodeName();
				
				if ("first-name".equals(name))
				{
					firstName = node.getTextContent();
				}
				
				if ("middle-name".equals(name))
				{
					middleName = node.getTextContent();
				}
				
				if ("last-name".equals(name))
				{
					lastName = node.getTextContent();
				}
				
				if ("nickname".equals(name))
				{
					nickname = node.getTextContent();
				}
				
				node = node.getNextSibling();
			}
			
			// Parts join in the order first, middle, quoted nickname, last, each after the first
			// with a leading space: first Anna, nickname Ace and last Lee give Anna "Ace" Lee.
			// Only a last name gives " Lee" with a leading space, and an author with no parts adds
			// an empty string.
			String author = "";
			if (firstName != null)
				author += firstName;
			
			if (middleName != null)
				author += " " + middleName;
			
			if (nickname != null)
				author += " \"" + nickname + "\"";
			
			if (lastName != null)
				author += " " + lastName;
			
			authors.add(author);
		}
		
		expr = xpath.compile("//ns:FictionBook/ns:description/ns:title-info/ns:coverpage/ns:image");
		
		nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		
		

		for (i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element)nodes.item(i);
			
			NamedNodeMap attributes = element.getAttributes();
			Attr hrefAttribute = (Attr) attributes.getNamedItemNS("http://www.w3.org/1999/xlink", "href");
			if (hrefAttribute != null) {
				String coverPage = hrefAttribute.getValue();
				// replaceFirst drops the first # wherever it sits in the value: #cover.jpg becomes
				// cover.jpg.
				coverPage = coverPage.replaceFirst("#", "");
				coverPages.add(coverPage);
			}
		}
		
		expr = xpath.compile("//ns:FictionBook/ns:description/ns:title-info/ns:lang/text()");
		nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		
		for (i = 0; i < nodes.getLength(); i++)
		{
			languages.add(nodes.item(i).getNodeValue());
		}
		
		expr = xpath.compile("//ns:FictionBook/ns:body");
		
		nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		// Constructing each Fb2Body detaches children from the parsed document, so this step
		// changes the DOM.
		for (i = 0; i < nodes.getLength(); i++)
		{
			Fb2Body body = new Fb2Body(nodes.item(i));
			bodies.add(body);
		}
		
		
		expr = xpath.compile("//ns:FictionBook/ns:binary");
		
		nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (i = 0; i < nodes.getLength(); i++) {
			Element binary = (Element)nodes.item(i);
			
			// With no content-type a binary is taken as a gif, the suffix's default below.
			String binaryId = null, contentType = "image/gif";
			
			NamedNodeMap attributes = binary.getAttributes();
			
			// Both id and content-type are looked up first in the FictionBook namespace, then as
			// plain unprefixed attributes.
			Attr attrNodeId = (Attr)attributes.getNamedItemNS("http://www.gribuser.ru/xml/fictionbook/2.0", "id");
			if (attrNodeId == null) {
				attrNodeId = (Attr)attributes.getNamedItem("id");
			}
			
			if (attrNodeId != null) {
				binaryId = attrNodeId.getValue();
			}
			
			Attr attrContentType = (Attr)attributes.getNamedItemNS("http://www.gribuser.ru/xml/fictionbook/2.0", "content-type");
			
			if (attrContentType == null) {
				attrContentType = (Attr)attributes.getNamedItem("content-type");
			}
			
			if (attrContentType != null) {
				contentType = attrContentType.getValue();
			}
			
			// Binaries without an id are skipped, and no file is written for them.
			if (binaryId != null) {
				String text = binary.getTextContent();
				
				byte [] decoded = base64Decode(text);
				if (decoded != null) {
					
					Fb2Binary bin = new Fb2Binary();
					String imageName;
					// The suffix comes from substrings of the content type, with later checks
					// winning: image/jpeg and image/jpg both give jpg, the latter also becoming
					// image/jpeg; image/svg+xml gives svg, and anything unmatched keeps gif.
					String suffix="gif";
					if (contentType.contains("jpeg")) suffix="jpg";
					if (contentType.contains("jpg")) {suffix="jpg"; contentType = "image/jpeg";}
					if (contentType.contains("png")) suffix="png";
					if (contentType.contains("svg")) suffix="svg";
					// With imageCounter at 3 and a png type the name is pic0003.png; the counter
					// advances only for binaries that decoded.
					imageName = String.format("pic%04d", imageCounter);
					imageCounter++;
	
	
					imageName += "."+suffix; 
					bin.bin_id = binaryId;
					bin.contentType = contentType;
					bin.filename = imageName;
					
					// The file is written before the entry goes into binaries, and any existing
					// file of that name is overwritten.
					String full = tmpDir+ "/"+imageName;
					
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(full));
					os.write(decoded);
					os.flush();
					os.close();
					
					// A repeated id replaces the earlier map entry, while the earlier file stays
					// on disk under its own name.
					binaries.put(binaryId, bin);
				}
			}
		}
		return true;
	}
}
