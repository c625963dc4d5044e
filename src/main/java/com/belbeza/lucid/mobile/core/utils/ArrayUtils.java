/*
 * Unboxes a collection of Integers into an int array in the collection's iteration order.
 */
package com.belbeza.lucid.mobile.core.utils;

import java.util.Collection;

public class ArrayUtils {

	public static int[] toArray(Collection<Integer> elements) {
		Integer[] elements_array = elements.toArray(new Integer[]{});
		int[] array = new int[elements_array.length];
		for(int index=0;index < elements_array.length;index++) {
			// A null element throws NullPointerException on unboxing.
			array[index] = elements_array[index];
		}
		return array;
	}

}
