/*
 * Builds an EPUB 2 package in memory and writes it out as a zip archive. The add methods fill the
 * manifest with per-prefix ids, add XHTML files to the spine, and list in bookFiles the files to
 * copy from tmpDir; nav points are held in an EpubNcx. saveToFile then writes mimetype,
 * container.xml, toc.ncx, content.opf, style.css and each book file under OPS/. Metadata, css and
 * tmpDir are read only inside saveToFile, so they must be set before it runs.
 */
package com.brimefen.fb2epub;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

public class EpubFile
{
	public String title = "";
	public byte css[];
	public String tmpDir;
	public ArrayList<String> authors = new ArrayList<String>();
	public ArrayList<String> languages = new ArrayList<String>();
	public ArrayList<String> coverImages = new ArrayList<String>();
	public ArrayList<EpubManifestItem> manifestItems = new ArrayList<EpubManifestItem>();
	public ArrayList<EpubSpineItem> spineItems = new ArrayList<EpubSpineItem>();
	/**
	 * Per-prefix counters for nextId.
	 */
	private HashMap<String, Integer> idCounters = new HashMap<String, Integer>();
	/**
	 * Relative names that saveToFile copies from tmpDir into OPS/; the stylesheet and the
	 * generated XML files are not listed here.
	 */
	public ArrayList<String> bookFiles = new ArrayList<String>();
	/**
	 * Random per instance; it appears in dc:identifier and in toc.ncx, and Converter also uses it
	 * as the temporary directory name.
	 */
	public String uuid;
	
	private EpubNcx ncx;
	
	
	  public EpubFile ()
	  {
		  uuid = UUID.randomUUID().toString();
		  ncx = new EpubNcx();
		  // The manifest id "ncx" is what the spine's toc="ncx" attribute refers to.
		  addManifestItem("ncx","toc.ncx","application/x-dtbncx+xml");
	  }

	public void addAuthor(String aut)
	{
		authors.add(aut);
	}

	public void addLanguage(String lang)
	{
		languages.add(lang);
	}
	
	/**
	 * Counters start at 1 separately for each prefix: "xhtml" gives "xhtml1", then "xhtml2", while
	 * "img" begins again at "img1".
	 */
	private String nextId(String prefix)
	{
		if (!idCounters.containsKey(prefix))
		{
			idCounters.put(prefix, 1);
		}
		Integer counter = idCounters.get(prefix);
		String nextId = prefix + counter;
		idCounters.put(prefix, counter+1);
		return nextId;
	}
	
	public void addXhtml(String fn)
	{
		bookFiles.add(fn);
		String itemId = nextId("xhtml");
		addManifestItem(itemId,fn,"application/xhtml+xml");
		addSpineItem(itemId, true);
	}
	/**
	 * Same as addXhtml except that the spine entry is created with linear set to false.
	 */
	public void addNotesXhtml(String fn)
	{
		bookFiles.add(fn);
		String itemId = nextId("xhtml");
		addManifestItem(itemId,fn,"application/xhtml+xml");
		addSpineItem(itemId, false);
	}
	
	public void addCss(String fn)
	{
		String itemId = nextId("css");
		addManifestItem(itemId,fn,"text/css");
	}
	
	/**
	 * Returns the manifest id, which Converter later passes to addCoverId as cover metadata.
	 */
	public String addImage(String fn, String mediaType)
	{
		bookFiles.add(fn);
		String imgId = nextId("img");
		addManifestItem(imgId,fn,mediaType);
		return imgId;
	}
	
	public void addCoverId(String coverId)
	{
		coverImages.add(coverId);
	}
	
	/**
	 * Writes mimetype uncompressed, as EPUB requires. A STORED entry needs its size, compressed
	 * size and CRC set before putNextEntry, or ZipOutputStream throws. The string length equals
	 * the byte count because the text is ASCII.
	 */
	private void writeMimeType(ZipOutputStream zip) throws IOException
	{
	    String mimeContent = "application/epub+zip";
	    byte[] mimeBytes = mimeContent.getBytes("UTF-8");
	    
	    ZipEntry zipEntry = new ZipEntry("mimetype");
	    zipEntry.setMethod(ZipEntry.STORED);
	    zipEntry.setSize(mimeContent.length());
	    zipEntry.setCompressedSize(mimeContent.length());
	    CRC32 crc32 = new CRC32();
	    crc32.reset();
	    crc32.update(mimeBytes);
	    zipEntry.setCrc(crc32.getValue());
	    zip.putNextEntry(zipEntry);
	    zip.write(mimeBytes);		
	    zip.closeEntry();
	}
	
	public void saveToFile(String epubPath) throws IOException
	{
	    //Generating EPUB structure
	    try(ZipOutputStream out = new ZipOutputStream (new FileOutputStream(epubPath)))
	    {
	    	// mimetype has to be the first entry, so it is written before anything else.
	    	writeMimeType(out);

	    	// Deflater.DEFLATED equals 8, and setLevel takes it as compression level 8 for all
	    	// later entries.
	    	out.setLevel(Deflater.DEFLATED);
	    	
	    	out.putNextEntry(new ZipEntry("META-INF/container.xml"));
	    	// getBytes() uses the platform default charset, which is UTF-8 on Android, matching
	    	// the utf-8 declaration.
	    	out.write(generateContainerXml().getBytes());
	    	out.closeEntry();
	    	
	    	// The NCX is given its metadata just before it is generated, because nothing sets
	    	// these fields earlier.
	    	ncx.title = title;
	    	ncx.authors = authors;
	    	ncx.uuid = uuid;
	    	
	    	out.putNextEntry(new ZipEntry("OPS/toc.ncx"));
	    	out.write(ncx.generateXml().getBytes());
	    	out.closeEntry();
	    	
	    	out.putNextEntry(new ZipEntry("OPS/content.opf"));
	    	out.write(generateOpfXml().getBytes());
	    	out.closeEntry();
	    	
	    	out.putNextEntry(new ZipEntry("OPS/style.css"));
	    	// Throws if css is null, which fails the whole archive.
	    	out.write(css);
	    	out.closeEntry();
	    	
	    	for (String fname : bookFiles)
	    	{
	        	out.putNextEntry(new ZipEntry("OPS/"+fname));
		        byte[] buffer = new byte[4096];
	            try(FileInputStream fi = new FileInputStream(new File(tmpDir+"/"+fname))) {
	                // Copies in chunks of 4096 bytes until available() reports zero or read
	                // returns nothing.
	                while (fi.available() > 0)
	                {
	                     int readSize = fi.read(buffer);
	                     if (readSize <= 0)
	                     {
	                     	break;
	                     }
	                     out.write(buffer, 0, readSize);
	                }
	           }
	           catch (IOException e) 
	           {
	        	   // A file that cannot be read fails the whole EPUB.
	        	   Log.e("Fb2Epub", "Failed to read entry "+ fname +": " + e.getMessage());
	        	   throw e;
	           }
	           out.closeEntry();
	    	}
	    }


	    catch(Exception e)
	    {
	      // Errors are printed, then passed on, so the caller can report the failed EPUB.
	      e.printStackTrace();
	      throw e;
	    }
	}
	
	public String generateContainerXml()
	{
		// container.xml points readers to OPS/content.opf; serializer errors are rethrown
		// unchecked.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try 
		{ 
		 	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	    	serializer.setOutput(writer);
	    	serializer.startDocument("utf-8", true);
	    	
	    	serializer.startTag("", "container");
	    	serializer.attribute("", "xmlns", "urn:oasis:names:tc:opendocument:xmlns:container");
	    	serializer.attribute("", "version", "1.0");
	    	
	    	serializer.startTag("", "rootfiles");
	    	
	    	serializer.startTag("", "rootfile");
	    	serializer.attribute("", "media-type", "application/oebps-package+xml");
	    	serializer.attribute("", "full-path", "OPS/content.opf");
	    	serializer.endTag("", "rootfile");
	    	
	    	serializer.endTag("", "rootfiles");
	    	
	    	serializer.endTag("", "container");
	    	serializer.endDocument();
	    	return writer.toString();
		}
	    catch (Exception e)
	    {
	    	throw new RuntimeException(e);
	    }
	}
	
	private void addManifestItem(String id, String href, String media_type)
	{
		manifestItems.add(new EpubManifestItem(id,href,media_type));
	}
	private void addSpineItem(String ref, boolean linear)
	{
		spineItems.add(new EpubSpineItem(ref,linear));
	}
	
	/**
	 * The cover meta's content is a manifest id, and the identifier's id "BookId" matches the
	 * package's unique-identifier attribute.
	 */
	private void generateMetadata(XmlSerializer serializer) throws IOException
	{
		serializer.startTag("", "metadata");
    	serializer.attribute("", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
    	serializer.attribute("", "xmlns:opf", "http://www.idpf.org/2007/opf");

    	if (title != null)
    	{
	    	serializer.startTag("", "dc:title");
	    	serializer.text(title);
	    	serializer.endTag("", "dc:title");
    	}
    	for (String author : authors)
    	{
	    	serializer.startTag("", "dc:creator");
	    	serializer.attribute("", "opf:role", "aut");
	    	serializer.text(author);
	    	serializer.endTag("", "dc:creator"); 
    	}
    	
    	for (String language : languages)
    	{
	    	serializer.startTag("", "dc:language");
	    	serializer.text(language);
	    	serializer.endTag("", "dc:language"); 
    	}
    	for (String coverImage : coverImages)
    	{
	    	serializer.startTag("", "meta");
	    	serializer.attribute("", "name", "cover");
	    	serializer.attribute("", "content", coverImage);
	    	serializer.endTag("", "meta"); 
    	}

    	if (uuid != null)
    	{
	    	serializer.startTag("", "dc:identifier");
	    	serializer.attribute("", "id", "BookId");
	    	serializer.text("urn:uuid:"+uuid);
	    	serializer.endTag("", "dc:identifier");
    	}

    	serializer.endTag("", "metadata");
	}

	private String generateOpfXml()
	{
		// Manifest items appear in the order they were added, starting with the ncx entry; spine
		// items likewise keep their order of addition.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try 
		{ 
		 	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	    	serializer.setOutput(writer);
	    	serializer.startDocument("utf-8", true);
	    	
	    	serializer.startTag("", "package");
	    	serializer.attribute("", "xmlns", "http://www.idpf.org/2007/opf");
	    	serializer.attribute("", "version", "2.0");
	    	serializer.attribute("", "unique-identifier", "BookId");
	    	
	    	//serializing metadata
	    	generateMetadata(serializer);
	    	
	    	//serializing manifest
	    	serializer.startTag("", "manifest");
	    	for (EpubManifestItem mi : manifestItems)
	    	{
	    		mi.serialize(serializer);
	    	}
	    	serializer.endTag("", "manifest");
	    	
	    	serializer.startTag("", "spine");
	    	serializer.attribute("", "toc", "ncx");
	    	for (EpubSpineItem si : spineItems)
	    	{
	    		si.serialize(serializer);
	    	}
			serializer.endTag("", "spine");
	    	
	    	serializer.endTag("", "package");
	    	
	    	
	    	serializer.endDocument();
	    	return writer.toString();
		}
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
	    }
	}

	/**
	 * The returned NavPoint lets the caller attach child nav points beneath it.
	 */
	public EpubNcx.NavPoint addNavPoint(String id,String url, String label, int playOrder)
	{
		return ncx.addNavPoint(id,url,label,playOrder);
	}
	

}
