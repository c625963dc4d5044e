/*
 * Gives an expandable list fragment shortcuts to its host activity's database helper and player
 * key, and to the application context. Each call goes through getActivity, so the fragment must be
 * attached to a LucidActivity.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.content.Context;

import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.PlayerKey;

public class LucidExpandableListFragment extends ExpandableListFragment {

  public Context getApplicationContext() {
    return getActivity().getApplicationContext();
  }

  public LucidActivity getLucidActivity() {
    return (LucidActivity) getActivity();
  }

  /**
   * Get a helper for this action.
   */
  public DatabaseHelper getHelper() {
    return getLucidActivity().getHelper();
  }

  public PlayerKey getPlayerKey() {
    return getLucidActivity().getPlayerKey();
  }
}
