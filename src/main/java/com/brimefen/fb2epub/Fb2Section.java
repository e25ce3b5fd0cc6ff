/*
 * Wraps one section element and splits it the way a body is split. The constructor reads the id
 * attribute, detaches the title and epigraphs, and turns each child section into its own
 * Fb2Section recursively. The remaining content stays in node. setId writes a new id back onto
 * that element, and plaintextTitle flattens the detached title to one line.
 */
package com.brimefen.fb2epub;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Fb2Section {
	ArrayList<Node> epigraphs;
	ArrayList<Fb2Section> sections;
	
	public String id;
	/**
	 * The section element with its title, epigraphs and subsections removed, so it holds only the
	 * remaining content.
	 */
	public Node node;
	public Node title;
	
	public Fb2Section(Node node)
	{
		epigraphs = new ArrayList<Node>();
		sections = new ArrayList<Fb2Section>();
		
		this.node = node;
		Element element = (Element)node;
		// A missing id becomes the empty string, never null.
		Attr idAttr = (Attr)element.getAttributes().getNamedItem("id");
		if (idAttr != null)
			id = idAttr.getValue();
		else
			id = "";
		
		Node childNode = node.getFirstChild();
		while (childNode != null)
		{
			if (childNode.getNodeType() != Node.ELEMENT_NODE)
			{
				childNode = childNode.getNextSibling();
				continue;
			}
			
			Element childElement = (Element)childNode;
			
			if ("title".equals(childElement.getTagName()))
			{
				Node tmp = childNode;
				childNode = tmp.getNextSibling();
				title = node.removeChild(tmp);
				continue;
			}
			else if ("epigraph".equals(childElement.getTagName()))
			{
				Node tmp = childNode;
				childNode = tmp.getNextSibling();
				tmp = node.removeChild(tmp);
				epigraphs.add(tmp);
				continue;
			}
			else if ("section".equals(childElement.getTagName()))
			{
				Node tmp = childNode;
				childNode = tmp.getNextSibling();
				tmp = node.removeChild(tmp);
				Fb2Section sect = new Fb2Section(tmp);
				sections.add(sect);
				continue;
			}
			
			childNode = childNode.getNextSibling();
		}
	}
	
	/**
	 * Updates both the field and the element's id attribute so the two stay equal.
	 */
	public void setId(String id)
	{
		this.id = id;
		Element element = (Element)node;
		element.setAttribute("id", id);
	}
	
	public String plaintextTitle()
	{
		if (title != null)
		{
			// Line breaks become spaces, runs of spaces shrink to one and the ends are trimmed:
			// "Part\n  One\r\n" gives "Part One". Inner tabs are kept.
			return title.getTextContent().replaceAll("\r", " ").replaceAll("\n", " ").replaceAll(" +", " ").trim();
		} else {
			return "";
		}
	}
}
