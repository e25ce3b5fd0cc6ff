/*
 * Holds one manifest entry (id, path, media type) and writes it as an empty item element with
 * those three attributes through the caller's XmlSerializer, wrapping any serializer failure in a
 * RuntimeException.
 */
package com.brimefen.fb2epub;

import org.xmlpull.v1.XmlSerializer;

public class EpubManifestItem {
	public String itemId;
	public String href;
	public String mediaType;
	
	public EpubManifestItem(String id, String href, String media_type)
	{
		itemId = id;
		this.href = href;
		mediaType = media_type;
	}
	
	public void serialize(XmlSerializer serializer)
	{
		try {
			serializer.startTag("", "item");
			serializer.attribute("", "id", itemId);
			serializer.attribute("", "href", href);
			serializer.attribute("", "media-type", mediaType);
			serializer.endTag("", "item");
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
}
