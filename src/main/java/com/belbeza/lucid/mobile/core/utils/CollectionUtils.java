package com.belbeza.lucid.mobile.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each call returns a new, mutable collection, never a shared one.
 */
public class CollectionUtils {

	/**
	 * A new, empty HashSet typed from the assignment.
	 */
	public static <T> Set<T> newHashSet() {
		return new HashSet<T>();
	}

	/**
	 * A new, empty HashMap typed from the assignment.
	 */
	public static <K, V> Map<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

}
