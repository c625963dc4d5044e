/*
 * Converts media kind names to byte codes and back: "Image" gives 1 and "TEXT" gives 2, while
 * null, other names and other codes fall to UNKNOWN or "unknown".
 */
package com.belbeza.lucid.mobile.core.model;

public class MediaType {

	public static final byte UNKNOWN = 0;
	public static final byte IMAGE = 1;
	public static final byte TEXT = 2;
	
	public static byte valueOf(String name) {
		byte type = UNKNOWN;
		if(name != null) {
			if("image".equalsIgnoreCase(name)) {
				type = IMAGE;
			} else if("text".equalsIgnoreCase(name)) {
				type = TEXT;
			}
		}
		return type;
	}
	
	public static String toString(byte type) {
		String s = "unknown";
		switch(type) {
		case IMAGE:
			s = "image";
			break;
		case TEXT:
			s = "text";
			break;
		}
		return s;
	}
	
}
