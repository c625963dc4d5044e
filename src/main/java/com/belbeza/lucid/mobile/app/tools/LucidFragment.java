/*
 * Lets a support fragment reach its host activity's shared database helper and player key. It
 * casts getActivity, so the fragment must be attached to a LucidActivity.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.support.v4.app.Fragment;

import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.PlayerKey;

public class LucidFragment extends Fragment {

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
