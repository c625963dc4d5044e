/*
 * Pairs a value with the number of decimal places to show it with; equals needs both to match, and
 * Double.compare makes two NaN values equal.
 */
package com.belbeza.lucid.mobile.core.model;

import java.math.BigDecimal;

public class NumericInput extends Model {

	private double value = Double.NaN;
	private int scale = 0;
	
	public NumericInput(double value) {
		this.value = value;
	}
	
	public NumericInput(double value, int scale) {
		this.value = value;
		this.scale = scale;
	}
	
	public int getScale() {
		return scale;
	}
	
	public double getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof NumericInput) {
			NumericInput numericInput = (NumericInput)obj;
			return (Double.compare(numericInput.getValue(), this.value) == 0)
					&& (numericInput.getScale() == this.scale);
		}
		return false;
	}
	
	@Override
	public String toString() {
		String s;
		// BigDecimal cannot hold NaN, so NaN is printed directly.
		if(Double.isNaN(value)) {
			s = Double.toString(value);
		} else {
			// new BigDecimal(double) keeps the exact binary value, so 2.675 at scale 2 prints
			// 2.67, because the stored value is just under 2.675.
			BigDecimal d = new BigDecimal(value);
			d = d.setScale(scale, BigDecimal.ROUND_HALF_UP);
			s = d.toString();
		}
		return s; 
	}
	
}
