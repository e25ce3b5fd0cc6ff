/*
 * Converts a parsed FB2 book into an EPUB in two passes over its bodies and sections. The first
 * pass decides which XhtmlFile each body and section goes into and records every element id with
 * its file (filesMap, idsMap). The second pass writes the XHTML, so a link can point into a file
 * that is written later. Each non-notes section gets its own chapter file, while all sections of
 * the body named "notes" share one notes.xhtml, which is added to the spine last. css must be set
 * before convert, because EpubFile writes those bytes out as style.css.
 */
package com.brimefen.fb2epub;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Converter
{
	/**
	 * Raw stylesheet bytes, handed unchanged to EpubFile.css; a null value makes saveToFile fail.
	 */
	public byte css[];
	/**
	 * Parent directory; convert creates the per-book temporary directory inside it.
	 */
	public String workDir;
	public String tmpDir;
	/**
	 * Maps an FB2 binary id to its manifest id, such as "img1"; only cover pages use it, to mark
	 * cover images in the metadata.
	 */
	private HashMap<String, String> imagesIdsMap = new HashMap<String, String>();
	/**
	 * Maps an FB2 binary id to its image filename; the cover page, body covers and toImg look
	 * images up here, and an id that is missing writes no image.
	 */
	private HashMap<String, String> imagesFilenamesMap = new HashMap<String, String>();
	/**
	 * Maps an element id to the XHTML filename that will hold it. mapIds fills it before any
	 * content is written, so toAnchor can turn "#n1" into "notes.xhtml#n1".
	 */
	private HashMap<String, String> idsMap = new HashMap<String, String>();
	/**
	 * Chapter files in creation order; this order becomes the spine order and the order in which
	 * the files are saved.
	 */
	private ArrayList<XhtmlFile> files = new ArrayList<XhtmlFile>();
	/**
	 * Keys are both Fb2Body and Fb2Section objects, hence the Object key type; the writing pass
	 * and the navigation pass read the file chosen here in the mapping pass.
	 */
	private HashMap<Object, XhtmlFile> filesMap = new HashMap<Object, XhtmlFile>();
	private int pageCounter = 1;
	private int sectionCounter = 1;
	/**
	 * The chapter file that unmapped content goes into; only nextChapterFile replaces it.
	 */
	private XhtmlFile currentFile;
	private XhtmlFile notesFile;
	private Fb2Body notesBody;
	/**
	 * Shared by the whole navigation tree, so numbers follow depth-first reading order rather than
	 * restarting at each level.
	 */
	private int playOrder = 1; 
	
	public Converter(String wDir)
	{
		this.workDir = wDir;
	}
	
	/**
	 * Yields "sec0001", "sec0002", and so on, for sections that have no id; %04d pads to four
	 * digits, but larger numbers still print in full.
	 */
	private String nextSectionId()
	{
		String secId = String.format("sec%04d",sectionCounter);
		sectionCounter++;
		return secId;
	}
	
	/**
	 * The first call gives "ch0001.xhtml". Every file created here joins files, so it is added to
	 * the spine and saved even if nothing is ever written into it.
	 */
	private void nextChapterFile() throws IOException
	{
		String currentFilename = String.format("ch%04d.xhtml",pageCounter);
		pageCounter++;
		currentFile = new XhtmlFile();
		currentFile.filename = currentFilename;
		files.add(currentFile);
	}

	public void convert(String fb2Name, String epubName) throws IOException
	{
		Fb2File fb2 = new Fb2File();
		EpubFile epub = new EpubFile();
		// Each EpubFile has a fresh random uuid, so every conversion gets its own temporary
		// directory; saveToFile later reads every image and chapter file back from here.
		tmpDir = workDir + "/" + epub.uuid;
		File directory = new File(tmpDir);
		directory.mkdirs();
		epub.css = css;
		// A chapter file must exist before the cover loop, because generateCoverXhtml writes into
		// currentFile.
		nextChapterFile();
		
		//Parsing FB2 file
		try
		{
			// Any exception from parsing, whatever its type, comes out as a RuntimeException with
			// a fixed message.
			fb2.readFB2File(fb2Name, tmpDir);
		} catch (Exception e) {
	    	throw new RuntimeException("Failed to parse FB2 file");
		}
		
		//Saving to EPUB
		epub.title = fb2.title;
		for (String author : fb2.authors)
		{
			epub.addAuthor(author);
		}
		
		for (String language : fb2.languages)
		{
			epub.addLanguage(language);
		}
		
		// Only the manifest entry is added here; the bytes come from the css field when the
		// archive is written, not from tmpDir.
		epub.addCss("style.css");
		
		//Adding images 
		for (Fb2Binary binary : fb2.binaries.values())
		{
			String imageId = epub.addImage(binary.filename, binary.contentType);
			imagesIdsMap.put(binary.bin_id,imageId);
			imagesFilenamesMap.put(binary.bin_id,binary.filename);
		}
		
		//Cover images
		for (String cover_id : fb2.coverPages)
		{
			// A cover id with no matching binary is skipped. A cover that matches is written into
			// the current file, and a new file is then started, so the cover page stands alone.
			if (imagesIdsMap.containsKey(cover_id))
			{
				epub.addCoverId(imagesIdsMap.get(cover_id));
			}
			if (imagesFilenamesMap.containsKey(cover_id))
			{
				generateCoverXhtml(imagesFilenamesMap.get(cover_id));
				nextChapterFile();
			}
		}
		
		//Mapping sections
		for (Fb2Body body: fb2.bodies)
		{
			boolean notes = false;
			if ("notes".equalsIgnoreCase(body.name)) 
			{
				notesBody = body;
				notesFile = new XhtmlFile();
				notesFile.filename = "notes.xhtml";
				// The notes body gets a file that is kept out of files, so it is neither numbered
				// as a chapter nor added to the spine by the loop below.
				filesMap.put(body, notesFile);
				notes = true;
			} 
			else
			{
				// A regular body's cover, title and epigraphs go into the current file; a new file
				// is then started, so its first section begins in a separate file.
				filesMap.put(body, currentFile);
				nextChapterFile();
			}
			for (Fb2Section sec : body.sections)
			{
				// Passing null makes mapSection give each section its own chapter file; passing
				// notesFile puts all notes sections in that one file.
				mapSection(sec, notes?notesFile:null);
			}
		}

		//Writing body content 
		for (Fb2Body body: fb2.bodies)
		{
			if (!"notes".equalsIgnoreCase(body.name)) 
			{
				writeBodyCover(body);
				for (Fb2Section sec : body.sections)
				{
					writeSectionXhtml(sec,1,true);
				}
			}
		}
		
		//Footnotes if available
		if (notesBody != null)
		{
			writeBodyCover(notesBody);
			for (Fb2Section sec : notesBody.sections)
			{
				// save is false because notesFile is saved once by the final save loop rather than
				// after each section.
				writeSectionXhtml(sec,1,false);
			}
			
		}
		
		//Adding XHTML files to epub
		for (XhtmlFile file : files)
		{
			// Spine order follows files; the notes file is appended afterwards as a non-linear
			// spine item.
			epub.addXhtml(file.filename);
		}
		if (notesBody != null) epub.addNotesXhtml(notesFile.filename);
		
		//Generating navigation
		for (Fb2Body body: fb2.bodies)
		{
			if (!"notes".equalsIgnoreCase(body.name))
			{
				for (Fb2Section sec : body.sections)
				{
					// Only top-level sections of non-notes bodies become root nav points;
					// addSubsectionNavigation nests the deeper ones. For example, section A with
					// subsections A1 and A2, then section B, get play orders 1, 2, 3 and 4.
					String label = sec.plaintextTitle();
					String id = sec.id;
					String filename = filesMap.get(sec).filename;
					String url = filename + "#" + id;
					EpubNcx.NavPoint nav = epub.addNavPoint(id, url, label, playOrder);
					playOrder++;
					addSubsectionNavigation(sec,nav);
				}
			}
		}
		
		//Saving content
		for (XhtmlFile xhtml : files)
		{
			xhtml.saveFile(tmpDir+"/"+xhtml.filename);
		}
		if (notesFile != null)
		{
			notesFile.saveFile(tmpDir+"/"+notesFile.filename);
		}
	    
	    // EpubFile copies book files from tmpDir, so the field must be set before saveToFile.
	    epub.tmpDir = this.tmpDir;
		epub.saveToFile(epubName);
		
	}
	
	private void addSubsectionNavigation(Fb2Section section, EpubNcx.NavPoint np)
	{
		// Recurses depth first, giving each child a play order before its own children and
		// attaching it under the nav point of its parent section.
		for (Fb2Section sec : section.sections)
		{
			String label = sec.plaintextTitle();
			String id = sec.id;
			String filename = filesMap.get(sec).filename;
			String url = filename + "#" + id;
			EpubNcx.NavPoint nav = np.addNavPoint(id, url, label, playOrder);
			playOrder++;
			addSubsectionNavigation(sec,nav);
		}
	}

	
	private void writeBodyCover(Fb2Body body) throws IOException
	{
		// Uses the file assigned in the mapping pass. The "cover" class attribute attaches to
		// whatever element that file's serializer has open, so nothing may be written into that
		// file before this call.
		XhtmlFile xhtml = filesMap.get(body);
		String img = body.image;
		String imgsrc = null;
		if (img != null && imagesFilenamesMap.containsKey(img))
			imgsrc = imagesFilenamesMap.get(img);
		xhtml.serializer.attribute("", "class", "cover");
		if (imgsrc != null) 
		{
			//Container div
			xhtml.serializer.startTag("", "div");
			xhtml.serializer.attribute("", "class", "illustration");
			//Image container
			xhtml.serializer.startTag("", "img");
	    	xhtml.serializer.attribute("", "src", imgsrc);
	    	xhtml.serializer.attribute("", "alt", imgsrc);
	    	xhtml.serializer.endTag("", "img");
	    	//End container div
	    	xhtml.serializer.endTag("", "div");
		}
		if (body.title != null)
		{
    		//Container div
			xhtml.serializer.startTag("", "div");
			xhtml.serializer.attribute("", "class", "title1");
			// Title children are written with the prefix "title", so a <p> inside the title
			// becomes <p class="p-title">.
			for (Node n = body.title.getFirstChild();n != null;n = n.getNextSibling())
	    	{
	    		toXhtml(xhtml, n, "title");  
	    	}
			//End container div
	    	xhtml.serializer.endTag("", "div");
		}
		// Epigraphs are converted with no prefix, so an <epigraph> becomes <div class="epigraph">.
		for (Node epigraphNode : body.epigraphs)
		{
			toXhtml(xhtml, epigraphNode);
		}
	}
	
	private void writeSectionXhtml(Fb2Section section, int level, boolean save) throws IOException
	{
		// Sections missing from filesMap write nothing; every section reached through mapSection
		// is present.
		if (filesMap.containsKey(section))
		{
			// Caps the depth, so title classes run only from title1 to title6; a section nested
			// seven deep still uses title6.
			if (level > 6) level = 6;

			XhtmlFile xhtml = filesMap.get(section);
			//Set section id as id of current div container
			xhtml.serializer.startTag("", "div");
			xhtml.serializer.attribute("", "id", section.id);
			xhtml.serializer.attribute("", "class", "section");
			
			if (section.title != null)
			{
				String titleClass = String.format("title%d",level);
				//Add title div container
				xhtml.serializer.startTag("", "div");
				xhtml.serializer.attribute("", "class", titleClass);
		    	for (Node n = section.title.getFirstChild();n != null;n = n.getNextSibling())
		    	{
		    		toXhtml(xhtml, n, "title");  
		    	}
		    	//Add end title div tag
		    	xhtml.serializer.endTag("", "div");
			}
			//Adding epigraph if present
			for (Node epigraphNode : section.epigraphs)
			{
				toXhtml(xhtml, epigraphNode);
			}
			//If there are no subsections then add all html
			if (section.sections.size() == 0)
			{
				// The whole section node is converted; a nested section element in it adds only
				// its children, through toXhtml.
				toXhtml(xhtml, section.node);
				xhtml.serializer.endTag("", "div");
		        
			}
			//Otherwise write contained subsections
			else
			{
				//Ending current container div
				xhtml.serializer.endTag("", "div");
				for (Fb2Section s : section.sections)
				{
					writeSectionXhtml(s,level+1,save);
				}
			}
			// When save is true the file is saved after every section; later sections in the same
			// file simply overwrite it with more content.
			if (save) xhtml.saveFile(tmpDir+"/"+xhtml.filename);
		}
	}

	
	
	private void toXhtml(XhtmlFile xhtml, Node node) throws IOException
	{
		toXhtml(xhtml, node, null);
	}

	/**
	 * Dispatches on the lowercased tag name. prefix reaches only the element handled here, because
	 * children always recurse without one. Unlisted elements keep their original tag and all
	 * attributes. Text and CDATA become escaped text, and other node kinds, such as comments, are
	 * dropped.
	 */
	private void toXhtml(XhtmlFile xhtml, Node node, String prefix) throws IOException
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element e = (Element)node;
			String name = e.getTagName().toLowerCase();
			if ("section".equals(name))
			{
				for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling())
				{
					toXhtml(xhtml, kid);  
				}
			}
			else if ("style".equals(name)) toClassedElement(xhtml, node, "span", prefix);
			else if ("strikethrough".equals(name)) toElement(xhtml, node,"del");
			else if ("emphasis".equals(name)) toElement(xhtml, node,"em");
			else if ("code".equals(name)) toElement(xhtml, node,"code");
			else if ("epigraph".equals(name) || "poem".equals(name)  || "stanza".equals(name) || "cite".equals(name))
				toClassedElement(xhtml, node,"div", prefix);
			else if ("p".equals(name) || "annotation".equals(name) || "empty-line".equals(name) || "text-author".equals(name) || "code".equals(name) 
					|| "title".equals(name) || "v".equals(name) || "subtitle".equals(name))
			{
				// These become paragraphs classed by their source tag: an empty-line gives <p
				// class="empty-line">, and a v inside a stanza gives <p class="v">.
				toClassedElement(xhtml, node,"p", prefix);
			}
			else if ("a".equals(name)) toAnchor(xhtml, node);
			else if ("image".equals(name)) toImg(xhtml, node);
			else
			{
				xhtml.serializer.startTag("", e.getTagName());
				if (e.hasAttributes())
				{
					NamedNodeMap attributes = e.getAttributes();
					for (int i=0;i<attributes.getLength();i++)
					{
						Attr attr = (Attr)attributes.item(i);
						xhtml.serializer.attribute("", attr.getName(), attr.getValue());
					}
				}

				for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) 
				{
					toXhtml(xhtml, kid);  
				}
				xhtml.serializer.endTag("", e.getTagName());
			}
		} 
		else if (node.getNodeType() == Node.CDATA_SECTION_NODE || node.getNodeType() == Node.TEXT_NODE)
		{
			xhtml.serializer.text(node.getTextContent());
		}
	}
	private void toElement(XhtmlFile xhtml, Node node, String name) throws IOException
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element e = (Element)node;
			xhtml.serializer.startTag("", name);
        	if (e.hasAttributes())
        	{
				NamedNodeMap attributes = e.getAttributes();
				for (int i=0;i<attributes.getLength();i++)
				{
					Attr attr = (Attr)attributes.item(i);
					xhtml.serializer.attribute("", attr.getName(), attr.getValue());
				}
        	}
        	for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling())
        	{
        		toXhtml(xhtml, kid);  // recurse
        	}
        	xhtml.serializer.endTag("", name);

		}
	}
	
	/**
	 * Copies only the id attribute and drops all others. The class is the source tag name with "-"
	 * and the prefix appended when a prefix is given, for example "p-title".
	 */
	private void toClassedElement(XhtmlFile xhtml, Node node, String name, String prefix) throws IOException
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element e = (Element)node;
			xhtml.serializer.startTag("", name);
			if (e.hasAttributes())
			{
				Attr attr = (Attr)e.getAttributes().getNamedItem("id");
				if (attr != null)
				{
					xhtml.serializer.attribute("", "id", attr.getValue());
				}
			}
			// Keeps the source tag's original case, unlike the lowercased name used for dispatch.
			String className = e.getTagName();
			if (prefix != null)
			{
				className = className + "-" + prefix;
			}
			xhtml.serializer.attribute("", "class", className);
        	for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling())
        	{
        		toXhtml(xhtml, kid);  // recurse
        	}
        	xhtml.serializer.endTag("", name);
		}
	}	
	
	/**
	 * Reads the target from any attribute whose name contains "href", such as l:href, removes one
	 * leading "#", and lets the last matching attribute win. href is written only for ids recorded
	 * in idsMap; any other target, including an external URL, gives an <a> without href.
	 */
	private void toAnchor(XhtmlFile xhtml, Node node) throws IOException
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element e = (Element)node;
			String href = null;
			if (e.hasAttributes())
			{
				NamedNodeMap attributes = e.getAttributes();
				for (int i=0;i<attributes.getLength();i++)
				{
					Attr attr = (Attr)attributes.item(i);
					if (attr.getName().contains("href"))
					{
						href = attr.getValue();
						if (href.startsWith("#"))
						{
							href = href.replaceFirst("#", "");
						}
					}
				}
			}
			xhtml.serializer.startTag("", "a");
			if (href != null && idsMap.containsKey(href))
			{
				String filename = idsMap.get(href);
				xhtml.serializer.attribute("", "href", filename + "#" + href);
			}
        	for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling())
        	{
        		toXhtml(xhtml, kid);  // recurse
        	}
        	xhtml.serializer.endTag("", "a");
		}
		
	}

	/**
	 * An image whose parent is body or section is treated as a block and wrapped in
	 * div.illustration; under any other parent, such as a paragraph, it is a bare img. An href
	 * missing from imagesFilenamesMap writes nothing at all.
	 */
	private void toImg(XhtmlFile xhtml, Node node) throws IOException
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			boolean inline = true;
			//Check if image should be inline or section-only
			Node parent = node.getParentNode();
			if (parent.getNodeType() == Node.ELEMENT_NODE)
			{
				String name = parent.getNodeName().toLowerCase();
				if ("body".equals(name) || "section".equals(name))
				{
					inline = false;
				}
			}
				
			Element e = (Element)node;
			String href = null;
			if (e.hasAttributes())
			{
				NamedNodeMap attributes = e.getAttributes();
				for (int i=0;i<attributes.getLength();i++)
				{
					Attr attr = (Attr)attributes.item(i);
					if (attr.getName().contains("href"))
					{
						href = attr.getValue();
						if (href.startsWith("#"))
						{
							href = href.replaceFirst("#", "");
						}
					}
				}
			}
			if (href != null && imagesFilenamesMap.containsKey(href))
			{
				String filename = imagesFilenamesMap.get(href);
				//Container div
				if (!inline)
				{
					xhtml.serializer.startTag("", "div");
					xhtml.serializer.attribute("", "class", "illustration");
				}
				//Image container
				xhtml.serializer.startTag("", "img");
		    	xhtml.serializer.attribute("", "src", filename);
		    	xhtml.serializer.attribute("", "alt", filename);
		    	xhtml.serializer.endTag("", "img");
		    	//End container div
		    	if (!inline) xhtml.serializer.endTag("", "div");
			}
        	
		}
		
	}

	private void mapIds(Node node)
	{
		// Reads currentFile, so it must run before nextChapterFile moves on to the next file.
		mapIds(node, currentFile.filename);
	}

	
	
	private void mapIds(Node node, String filename)
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element e = (Element)node;
    		NamedNodeMap attributes = e.getAttributes();
    		
    		//Add id if present
    		if (attributes != null)
    		{
    			Attr attr = (Attr)attributes.getNamedItem("id");
    			if (attr != null)
    			{
    				String val = attr.getValue();
    				// Duplicate ids overwrite each other, so a link resolves to the file of the
    				// last element mapped with that id.
    				idsMap.put(val, filename);
    			}
    		}
    		
    		
        	// Subsections were taken out of the node when it was read, so mapSection records their
        	// ids when it reaches them.
        	for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) 
        	{
	       		mapIds(child, filename);
        	}
		}
	}

	/**
	 * Gives a section without an id a generated one, then assigns the section and its element ids
	 * to a file. When file is null, a new chapter is started after the section's own ids are
	 * recorded, so its subsections land in the following files: section A with subsection A1 maps
	 * to chN and chN+1.
	 */
	private void mapSection(Fb2Section section, XhtmlFile file) throws IOException
	{
		if (section.id == null || section.id.equals(""))
		{
			section.setId(nextSectionId());
		}
		filesMap.put(section,file==null?currentFile:file);
		
		if (file != null) mapIds(section.node, file.filename);
		else
		{
			mapIds(section.node);
			//Add new page file for next section
			nextChapterFile();
		}
		
		for (Fb2Section subsection : section.sections)
		{
			//Mapping section
			mapSection(subsection, file);
		}
	}

	   /**
	    * Writes into currentFile; the caller must start a new file afterwards, or following
	    * content shares the cover page.
	    */
	   public void generateCoverXhtml(String filename) throws IOException
	   {
			//Container div
			currentFile.serializer.startTag("", "div");
			currentFile.serializer.attribute("", "class", "illustration");
			//Image container
			currentFile.serializer.startTag("", "img");
	    	currentFile.serializer.attribute("", "src", filename);
	    	currentFile.serializer.attribute("", "alt", filename);
	    	currentFile.serializer.endTag("", "img");
	    	//End container div
	    	currentFile.serializer.endTag("", "div");
	   }
	   
		/**
		 * Deletes the direct children of tmpDir, then the directory itself; before convert has set
		 * tmpDir it does nothing.
		 */
		public void cleanup()
		{
			if (tmpDir != null)
			{
				Log.i("Fb2Epub","tmp Directory: " + tmpDir);
				File dir = new File(tmpDir);
				if (dir.isDirectory())
				{
					String[] children = dir.list();
			        for (int i = 0; i < children.length; i++) 
			        {
			            new File(dir, children[i]).delete();
			        }
				}
		        dir.delete();
			}
		}
}
