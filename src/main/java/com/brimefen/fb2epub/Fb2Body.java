/*
 * Splits one body element into parts. The constructor reads the name attribute and walks the
 * children, pulling the title, epigraphs and sections out of the DOM node. Each section is wrapped
 * in an Fb2Section, which splits itself the same way. The first image pointing at a local binary
 * is recorded by id and removed, and all other children stay in the node.
 */
package com.brimefen.fb2epub;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Fb2Body {
	public String name;
	public Node title;
	
	public ArrayList<Node> epigraphs;
	public ArrayList<Fb2Section> sections;
	public String image;
	
	public Fb2Body(Node node)
	{
		epigraphs = new ArrayList<Node>();
		sections = new ArrayList<Fb2Section>();
		
		Element element = (Element)node;
		Attr nameAttr = (Attr)element.getAttributes().getNamedItem("name");
		if (nameAttr != null)
			name = nameAttr.getValue();
		else
			name = "";
		
		// The next sibling is saved before each removeChild, because a detached node no longer
		// links to the rest of the child list.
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
				// A later title replaces an earlier one in the field, though both are removed from
				// the tree.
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
			else
			if ("image".equals(childElement.getTagName())){
				// only the first local image reference becomes the body image
				if (image==null || image.length() == 0){
					
					Node tmp = childNode;
					if (tmp.hasAttributes()) {
						Attr hrefAttr = (Attr)tmp.getAttributes().getNamedItemNS("http://www.w3.org/1999/xlink", "href");
						if (hrefAttr!=null){
							String href = hrefAttr.getValue();
							// Only fragment references count: "#cover" gives the id cover, while
							// an external href leaves image unset.
							if (href.startsWith("#"))
								image = href.replaceFirst("#", "");
						}
					}
					// The image is removed only when it supplied the id; otherwise control falls
					// through to the normal advance below, leaving it in place.
					if (image != null && image.length() > 0) {
						childNode = tmp.getNextSibling();
						node.removeChild(tmp);
						continue;
					}
				}
			}
			childNode = childNode.getNextSibling();
		}
	}
}
