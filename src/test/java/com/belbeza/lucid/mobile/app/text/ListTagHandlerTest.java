package com.belbeza.lucid.mobile.app.text;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * ListTagHandler fed the tags of a list as Html.fromHtml feeds them to a tag handler (before API 24,
 * where Html leaves "ul" and "li" to it), with each item's text appended between its tags.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTagHandlerTest {

	@Test
	public void emptyItemsGetTheirOwnBulletLineAndLeaveTheOtherItemsWhole() {
		ListTagHandler handler = new ListTagHandler();
		Editable out = new SpannableStringBuilder();
		handler.handleTag(true, "ul", out, null);
		for (String item : new String[] { "", "ab", "" }) {
			handler.handleTag(true, "li", out, null);
			out.append(item);
			handler.handleTag(false, "li", out, null);
		}
		handler.handleTag(false, "ul", out, null);

		// Each item ends in a newline. The empty items add only that newline, and "ab" adds three
		// characters: 1 + 3 + 1 = 5.
		assertEquals("\nab\n\n", out.toString());
		BulletSpan[] bullets = out.getSpans(0, out.length(), BulletSpan.class);
		assertEquals(3, bullets.length);
		// One bullet per item, each over its own line. The loop expects getSpans to give them in
		// item order.
		int[][] lines = { { 0, 1 }, { 1, 4 }, { 4, 5 } };
		for (int i = 0; i < bullets.length; i++) {
			assertEquals(lines[i][0], out.getSpanStart(bullets[i]));
			assertEquals(lines[i][1], out.getSpanEnd(bullets[i]));
		}
	}
}
