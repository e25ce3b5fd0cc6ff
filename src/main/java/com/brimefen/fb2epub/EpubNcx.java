/*
 * Builds an NCX navigation document in memory. Callers set uuid, title and authors, add top-level
 * NavPoint entries and nest children under them, then call generateXml once everything is in
 * place. generateXml writes the head metadata, the optional title, one docAuthor per author and
 * the navMap. Each NavPoint writes itself and then its children recursively, and the whole
 * document comes back as a string. Serializer errors surface as RuntimeException.
 */
package com.brimefen.fb2epub;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class EpubNcx {
	
	/**
	 * One navigation entry, tied to its EpubNcx as an inner class; its children are written inside
	 * its own navPoint element, so nesting in the list becomes nesting in the output.
	 */
	public class NavPoint
	{
		public String pointId;
		public String content;
		public String label;
		public int playOrder;
		
		ArrayList<NavPoint> navPoints;
		
		public NavPoint(String id, String url, String label, int playOrder)
		{
			navPoints = new ArrayList<NavPoint>();
			pointId = id;
			this.content = url;
			this.label = label;
			this.playOrder = playOrder;
		}
		
		/**
		 * Returns the new child so the caller can nest further entries under it; playOrder is
		 * stored as given and is not checked for order or uniqueness.
		 */
		public NavPoint addNavPoint(String id, String url, String name, int playOrder)
		{
			NavPoint np = new NavPoint(id, url, name, playOrder);
			navPoints.add(np);
			return np;
		}
		
		/**
		 * Label comes first, then content, then children, so nested navPoints land inside this
		 * element after its src.
		 */
		public void serialize(XmlSerializer serializer)
		{
			try {
				serializer.startTag("", "navPoint");
				serializer.attribute("", "id", pointId);
				serializer.attribute("", "playOrder", String.valueOf(playOrder));
				
				serializer.startTag("", "navLabel");
				serializer.startTag("", "text");
				serializer.text(label);
				serializer.endTag("", "text");
				serializer.endTag("", "navLabel");
				
				serializer.startTag("", "content");
				serializer.attribute("", "src", content);
				serializer.endTag("", "content");
				
				for (NavPoint np : navPoints)
					np.serialize(serializer);
				
				serializer.endTag("", "navPoint");
			} catch (Exception e){
				throw new RuntimeException(e);
			}
		}
	}
	
	public String uuid;
	public ArrayList<String> authors;
	public String title;
	public ArrayList<NavPoint> navPoints;
	
	public EpubNcx()
	{
		authors = new ArrayList<String>();
		navPoints = new ArrayList<NavPoint>();
	}
	
	/**
	 * Writes an empty meta element; the caller must already have an enclosing element such as head
	 * open.
	 */
	public void addMetaItem(XmlSerializer serializer, String name, String content) throws IOException
	{
		serializer.startTag("", "meta");
		serializer.attribute("", "name", name);
		serializer.attribute("", "content", content);
		serializer.endTag("", "meta");
	}

	public void addTextItem(XmlSerializer serializer, String name, String content) throws IOException
	{
		serializer.startTag("", name);
		
		serializer.startTag("", "text");
		serializer.text(content);
		serializer.endTag("", "text");
		
		serializer.endTag("", name);
	}
	
	public NavPoint addNavPoint(String id, String url, String name, int playOrder)
	{
		NavPoint np = new NavPoint(id, url, name, playOrder);
		this.navPoints.add(np);
		return np;
	}
	
	/**
	 * A fresh serializer and writer are used on every call, so it can run again after more entries
	 * are added; a null uuid is concatenated as the text null after the urn prefix.
	 */
	public String generateXml()
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(writer);
			
			serializer.startDocument("utf-8", true);
			
			serializer.startTag("", "ncx");
			serializer.attribute("", "xmlns", "http://www.daisy.org/z3986/2005/ncx/");
			serializer.attribute("", "version", "2005-1");
			
			serializer.startTag("", "head");
			addMetaItem(serializer, "dtb:uid", "urn:uuid:" + uuid);
			// Only the uid depends on fields; these three head values are constants.
			addMetaItem(serializer, "dtb:depth", "1");
			addMetaItem(serializer, "dtb:totalPageCount", "0");
			addMetaItem(serializer, "dtb:maxPageNumber", "0");
			serializer.endTag("", "head");
			
			// docTitle is left out when no title was set, and an empty authors list writes no
			// docAuthor.
			if (title != null)
				addTextItem(serializer, "docTitle", title);
			
			for (String a : authors)
			{
				addTextItem(serializer, "docAuthor", a);
			}
			
			serializer.startTag("", "navMap");
			for (NavPoint np : navPoints)
			{
				np.serialize(serializer);
			}
			serializer.endTag("", "navMap");
			
			serializer.endTag("", "ncx");
			
			// The output is complete once endDocument returns; the DOCTYPE insertion below depends
			// on the output containing a CRLF, and with none replaceFirst returns the string
			// unchanged.
			serializer.endDocument();
			
			// insert the DOCTYPE after the XML declaration line
			return writer.toString().replaceFirst("\r\n", "\r\n<!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\">\r\n");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
