package com.belbeza.lucid.mobile.app.text;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import java.util.Vector;

import org.xml.sax.XMLReader;

/**
 * Custom tag handler for 'ul' and 'li'. It uses the number of parent elements
 * to work out how much of the width should be given to the bullet.
 *
 */
public class ListTagHandler implements Html.TagHandler {
  private static final int GAP = 8;
  private static final String NEWLINE = "\n";
  private static final String LOG_TAG = "ListTagHandler";

  /**
   * Keep track of nested lists while working through the tag list.
   */
  private Vector<String> mParentTags = new Vector<>();

  @Override
  public void handleTag(boolean opening, String tag, Editable out, XMLReader reader) {
    // Html.fromHtml hands unknown tags here; matching ignores case, so "UL" and "ul" are handled
    // alike.
    if (tag.equalsIgnoreCase("ul")) {
      if (opening) { // open unordered list
        mParentTags.add(tag);
      } else { // close unordered list
        mParentTags.remove(tag);
      }
    } else if (tag.equalsIgnoreCase("li")) {
      if (opening) { // open list item
        // An open "li" still on top means the previous item was never closed, so it is ended here
        // instead of pushing a second "li".
        if (!mParentTags.isEmpty() && mParentTags.lastElement().equalsIgnoreCase("li")) {
          handleListTag(out);
        } else {
          mParentTags.add(tag);
        }
      } else { // close unordered list item
        // Vector.remove drops the first equal entry, not the last, and nothing happens if no "li"
        // is on the stack.
        mParentTags.remove(tag);
        handleListTag(out);
      }
    }
  }

  private void handleListTag(Editable out) {

    // add a new line to the end
    out.append(NEWLINE);

    // find the start of the last line
    final String[] lines = out.toString().split(NEWLINE, -1);
    // Offset where the last line starts. The limit -1 keeps empty pieces, so the piece after the
    // added newline is "" and the one before it is the last line, empty for an empty item.
    // Example: "ab\ncd" plus a newline gives length 6, last line "cd", so 6 - 2 - 1 = 3.
    int len = out.length() - lines[lines.length - 2].length() - 1;

    // if last character is a new line, don't need to do anything
    if (len != 0 && len != out.length() && out.charAt(len - 1) != '\n') {
      // Forces the item onto its own line; len moves forward so the span starts after the inserted
      // newline.
      out.insert(len++, NEWLINE);
    }

    // use the number of parent elements to work out how much gap/padding to apply
    int gap = mParentTags.size() * GAP;

    // Each open list adds 8 to the gap, so nested items indent further.
    out.setSpan(new BulletSpan(gap), len, out.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
  }
}
