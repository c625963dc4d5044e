/*
 * Builds italic spans around the first configured separator found in a text, leaving the separator
 * itself upright.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.belbeza.lucid.mobile.LucidPlayerConfig;

public class SpannableUtils {
	
	public static Spannable getItalicisedSpannable(String text) {
		Spannable spannable = new SpannableString(text);
		Match match = searchSeparator(text, 0);
		if (match.offset != -1) {
			spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, match.offset, 0);		
			// For example, the text "A - B" with the separator " - " gives offset 1 and len 3, so
			// [0,1) and [4,5) are italic.
			spannable.setSpan(new StyleSpan(Typeface.ITALIC), match.offset + match.len, text.length(), 0);		
		} else {
			spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), 0);				
		}
		return spannable;
	}
	
	private static Match searchSeparator(String text, int index) {
		Match match = new Match();
		String[] separators = LucidPlayerConfig.italicSeparators();
		for (String separator : separators) {
			int offset = text.indexOf(separator, index);
			// Separators are tried in config order, and the first one found past position 0 wins;
			// an occurrence at the very start does not count.
			if (offset > 0) {
				match.offset = offset;
				match.len = separator.length();
				break;
			}
		}
		return match;
	}
	
	private static class Match {
		int offset = -1;
		int len = -1;
	}

}
