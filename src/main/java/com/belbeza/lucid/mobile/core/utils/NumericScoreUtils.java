package com.belbeza.lucid.mobile.core.utils;

import com.belbeza.lucid.mobile.core.model.NumericInput;

import java.math.BigDecimal;

public class NumericScoreUtils {

	private static final String LOG_TAG = NumericScoreUtils.class.getSimpleName();

	/**
	 * Both bounds are inclusive. The input is rounded to its own scale first, so 4.96 at scale 1
	 * becomes 5.0 and falls inside [1, 5].
	 */
	public static boolean compareRange(double lower, double upper, NumericInput numericInput) {
		
		// Round the input score to the correct decimal place and convert to BigDecimal
		BigDecimal dInput = new BigDecimal(numericInput.getValue());
		int scale = numericInput.getScale();
		dInput = dInput.setScale(scale, BigDecimal.ROUND_HALF_UP);
		
		L.d(LOG_TAG, "compareRange, function: NONE lower:" + lower  + " upper:" + upper + " input:" + dInput);
		
		// Bounds are taken as their decimal text, so a bound such as 0.1 equals the rounded input.
		BigDecimal dLower = BigDecimal.valueOf(lower);
		BigDecimal dUpper = BigDecimal.valueOf(upper);
		
		boolean contains = ((dLower.compareTo(dInput) <= 0) && (dUpper.compareTo(dInput) >= 0)) ? true : false;
		
		return contains;
	}
	
}
