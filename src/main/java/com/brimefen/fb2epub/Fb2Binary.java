/*
 * Record of one saved binary: its id, its content type and the file name it was written under.
 */
package com.brimefen.fb2epub;

public class Fb2Binary {
	public String bin_id;
	public String contentType;
	public String filename;
	public Fb2Binary()
	{}
}
