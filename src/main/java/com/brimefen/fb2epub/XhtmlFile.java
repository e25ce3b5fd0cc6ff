/*
 * Builds an XHTML page in memory. The constructor writes the declaration, a head with an empty
 * title and a link to style.css, and opens body. Callers then append content through the public
 * serializer, and saveFile closes body and the document and writes the text to a file.
 */
package com.brimefen.fb2epub;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class XhtmlFile {
	public XmlSerializer serializer;
	private StringWriter stringWriter;
	public String filename;
	
	
	public XhtmlFile() throws IOException
	{
		serializer = Xml.newSerializer();
		stringWriter = new StringWriter();
		
		// Indenting is off, so the output is written without added whitespace.
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", false);
		serializer.setOutput(stringWriter);
		serializer.startDocument("utf-8", true);
		serializer.startTag("","html");
		serializer.attribute("", "xmlns", "http://www.w3.org/1999/xhtml");
		serializer.startTag("","head");
		serializer.startTag("","title");
		serializer.endTag("","title");
		serializer.startTag("","link");
		serializer.attribute("","rel", "stylesheet");
		serializer.attribute("","href", "style.css");
		serializer.attribute("","type", "text/css");
		serializer.endTag("","link");
		serializer.endTag("","head");
		serializer.startTag("", "body");
	}
	public void saveFile(String path) throws IOException
	{
		// The serializer is nulled after the first save, so later calls do nothing and further
		// writes through the field are no longer possible.
		if(serializer!=null)
		{
			serializer.endTag("", "body");
			serializer.endDocument();
			serializer.flush();
			try(FileOutputStream fileos = new FileOutputStream(new File(path)))
			{
				fileos.write(stringWriter.toString().getBytes());
			}
			serializer = null;
			stringWriter = null;
		}
	}
}
