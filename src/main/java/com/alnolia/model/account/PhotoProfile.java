/*
 * Holds one photo record in public fields, with no behaviour, filled from server data.
 */
package com.alnolia.model.account;

/**
 * A photo as the server returns it: its id, its version and its image data.
 */
public class PhotoProfile {
	public long id;
	public long entityVersion;
	public String data;
}
