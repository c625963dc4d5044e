/*
 * Base activity that gives screens typed access to the player application, its key and a database
 * helper. The helper is fetched lazily from the player and handed back in onDestroy, after which
 * getHelper refuses to fetch another one. It also applies the app typeface to the action bar
 * title.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.app.utils.TypeFaceUtils;
import com.belbeza.lucid.mobile.core.PlayerKey;

public abstract class LucidActivity extends AppCompatActivity {

  private boolean created;
  private boolean destroyed;
  /**
   * Volatile, so a helper set or cleared on one thread is seen by other threads that call
   * getHelper.
   */
  private volatile DatabaseHelper helper;

  public LucidPlayer getLucidApplication() {
    return (LucidPlayer) getApplication();
  }

  public PlayerKey getPlayerKey() {
    return getLucidApplication().getPlayerKey();
  }

  /**
   * Get a helper for this action.
   */
  public DatabaseHelper getHelper() {
    if (helper == null) {
      // After onDestroy has released the helper, this stops a new helper from being fetched that
      // nothing would release.
      if (destroyed) {
        throw new IllegalStateException("onDestroy called!");
      }
      helper = LucidPlayer.getInstance().getDatabaseHelper(this);
    }
    return helper;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    created = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (helper != null) {
      releaseHelper();
    }
    destroyed = true;
  }

  /**
   * Release the helper that is being used by this activity.
   */
  protected void releaseHelper() {
    try {
      LucidPlayer.getInstance().releaseDatabaseHelper(helper);
    } finally {
      helper = null;
    }
  }

  protected void initActionBarTypeFace() {
    int actionBarId;

    // From API 11, the title view's id is looked up by name in the platform's "android" package.
    // Older versions use the app's own R.id.action_bar_title.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      actionBarId = getResources().getIdentifier("action_bar_title", "id", "android");
    } else {
      actionBarId = R.id.action_bar_title;
    }

    if (actionBarId != -1) {

      TextView title = (TextView) findViewById(actionBarId);
      applyTypeFace(title);
    }
  }

  protected void applyTypeFace(TextView view) {
    // findViewById returns null when no view has that id, and a null view is skipped.
    if (view != null) {
      TypeFaceUtils.applyTypeface(this, view);
    }
  }
}
