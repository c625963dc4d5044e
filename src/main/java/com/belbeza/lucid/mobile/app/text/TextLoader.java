/*
 * Lazily creates one shared text loader and records at construction whether the player app needs
 * an expansion file. A nested background task holds its target TextView only through a weak
 * reference and passes its result string to that view on the UI thread.
 */
package com.belbeza.lucid.mobile.app.text;

import android.os.AsyncTask;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.belbeza.lucid.mobile.LucidPlayer;

import java.lang.ref.WeakReference;

public class TextLoader {
  public static final String LOG_TAG = TextLoader.class.getSimpleName();

  // lazy load
  private static TextLoader instance;
  private ZipResourceFile expansionFile;
  /**
   * Read once in the constructor, so later changes to the player's setting are not seen by the
   * shared loader.
   */
  private final boolean useExpansionFile;

  public static TextLoader getInstance() {
    // The first check skips locking once the loader exists. The second check, inside the lock,
    // stops two threads that both saw null from each building a loader.
    if (instance == null) {
      synchronized (TextLoader.class) {
        if (instance == null) {
          instance = new TextLoader();
        }
      }
    }

    return instance;
  }

  private TextLoader() {
    useExpansionFile = LucidPlayer.getInstance().getAppNeedsExpansionFile();
  }

  public void loadText(String path, TextView textView, boolean isHtml) {
  }

  private class TextLoaderTask extends AsyncTask<String, Void, String> {

    /**
     * A weak reference lets a view that is gone be garbage collected while the task is still
     * pending, so each use checks get() for null.
     */
    private WeakReference<TextView> viewRef;
    private String path;
    private boolean asHtml;

    public TextLoaderTask(TextView textView, boolean asHtml) {
      this.viewRef = new WeakReference<TextView>(textView);
      this.asHtml = asHtml;
    }

    @Override
    protected String doInBackground(String... params) {
      path = params[0];

      if (viewRef != null && viewRef.get() != null) {
        TextView view = viewRef.get();
        view.getContext();

        if (isCancelled()) {
          return null;
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(String text) {
      // A cancelled task passes null to setText instead of its result.
      if (isCancelled()) {
        text = null;
      }

      if (viewRef != null && viewRef.get() != null) {
        viewRef.get().setText(text);
      }
    }

  }

}
