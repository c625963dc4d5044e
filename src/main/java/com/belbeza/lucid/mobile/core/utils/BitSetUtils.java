package com.belbeza.lucid.mobile.core.utils;

import java.util.BitSet;
import java.util.Set;
import java.util.TreeSet;

public class BitSetUtils {

	/**
	 * A new set of the indexes of the set bits, iterating in ascending order. The caller owns the
	 * set; changing it does not touch the BitSet.
	 */
	public static Set<Integer> set(BitSet bitSet) {
		Set<Integer> set = new TreeSet<Integer>();
		// nextSetBit gives -1 past the last set bit, which ends the loop. An empty BitSet gives an
		// empty set.
		for(int index = bitSet.nextSetBit(0); index >= 0; index = bitSet.nextSetBit(index + 1)) {
			set.add(index);
		}
		return set;
	}

	/**
	 * The number of set bits.
	 */
	public static int count(BitSet bitSet) {
		return bitSet.cardinality();
	}

}
