/*
 * Holds one spine reference and writes it as an itemref element; a non-linear item gets
 * linear="no", a linear one gets no linear attribute, and the one-argument constructor makes the
 * item non-linear.
 */
package com.brimefen.fb2epub;

import org.xmlpull.v1.XmlSerializer;

public class EpubSpineItem {
	public String idref;
	public boolean linear;
	
	public EpubSpineItem(String ref)
	{
		idref = ref;
		linear  = false;
	}
	
	public EpubSpineItem(String ref, boolean linear)
	{
		idref = ref;
		this.linear  = linear;
	}
	
	public void serialize(XmlSerializer serializer)
	{
		try {
			serializer.startTag("", "itemref");
			serializer.attribute("", "idref", idref);
			if (linear == false)
				serializer.attribute("", "linear", "no");
			serializer.endTag("", "itemref");
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
}
