/*
 * Converts item kind names to the byte codes UNKNOWN, FEATURE, STATE and ENTITY and back; matching
 * ignores case, so "State" gives 2, while null or any other name gives UNKNOWN, and any other code
 * prints as "unknown".
 */
package com.belbeza.lucid.mobile.core.model;

public class ItemType {

	public static final byte UNKNOWN = 0;
	public static final byte FEATURE = 1;
	public static final byte STATE = 2;
	public static final byte ENTITY = 3;
	
	public static byte valueOf(String name) {
		byte type = UNKNOWN;
		if(name != null) {
			if("feature".equalsIgnoreCase(name)) {
				type = FEATURE;
			} else if("state".equalsIgnoreCase(name)) {
				type = STATE;
			} else if("entity".equalsIgnoreCase(name)) {
				type = ENTITY;
			}
		}
		return type;
	}
	
	public static String toString(byte type) {
		String s = "unknown";
		switch(type) {
		case FEATURE:
			s = "feature";
			break;
		case STATE:
			s = "state";
			break;
		case ENTITY:
			s = "entity";
			break;
		}
		return s;
	}
	
}
