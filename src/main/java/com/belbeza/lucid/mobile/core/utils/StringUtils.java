package com.belbeza.lucid.mobile.core.utils;

/**
 * Null-safe string checks; a null argument never throws.
 */
public class StringUtils {

	/**
	 * True for null or a length of zero; whitespace alone is not empty.
	 */
	public static boolean isEmpty(CharSequence cs) {
		return (cs == null) || (cs.length() == 0);
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return !isEmpty(cs);
	}

	/**
	 * True for null, empty or whitespace only, so " " is blank but not empty.
	 */
	public static boolean isBlank(String str) {
		if(str != null) {
			for(int index=0;index < str.length();index++) {
				if(!Character.isWhitespace(str.charAt(index))) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * Upper-cases the first character and leaves the rest as it is, so "leaf edge" becomes
	 * "Leaf edge". Null and empty strings are returned unchanged.
	 */
	public static String capitalise(String str) {
		if(isEmpty(str)) {
			return str;
		}
		// The char is joined to a String, so 'L' + "eaf" gives "Leaf".
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

}
