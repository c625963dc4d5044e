/*
 * Shows how each of a list of entities is scored for one chosen feature, as an HTML page in a
 * WebView. onCreate reads the title and the entity and feature ids from the intent, fills a
 * spinner with feature names and selects its first item. Each spinner selection starts a
 * DisplayDifferencesTask for that feature. The task builds the HTML on a background thread from
 * normal or numeric scores and hands it to the WebView on the UI thread, showing a progress dialog
 * only if the work outlasts a short delay. Name lookups fall back to "entity:", "feature:" or
 * "state:" plus the id when the database query throws.
 */
package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DifferencesActivity extends LucidActivity implements Constants {

	private final String LOG_TAG = DifferencesActivity.class.getSimpleName();

	/**
	 * Created with the activity, so its runnables run on the activity's thread; it posts the
	 * delayed progress-dialog check.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Order sets the order of the paragraphs on the page.
	 */
	private List<Integer> mEntityIds;
	/**
	 * Spinner positions match indexes here, because the adapter is filled in this list's order;
	 * onSpinnerSelection relies on that.
	 */
	private List<Integer> mFeatureIds;
	private String mTitle;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.differences);

		mEntityIds = new ArrayList<Integer>();
		mFeatureIds = new ArrayList<Integer>();

		mTitle = getIntent().getStringExtra("_title");
		if(StringUtils.isEmpty(mTitle))
			mTitle = getResources().getString(R.string.differences);

		// Missing or empty extras leave the id lists empty rather than null.
		ArrayList<Integer> entities = (ArrayList<Integer>) getIntent().getSerializableExtra("_entities");
		if(entities!=null && entities.size()>0)
			mEntityIds.addAll(entities);

		ArrayList<Integer> features = (ArrayList<Integer>) getIntent().getSerializableExtra("_features");
		if(features!=null && features.size()>0)
			mFeatureIds.addAll(features);

		// Must follow the filling of mFeatureIds, since the adapter is built from the list once
		// and not refreshed.
		initFeaturesSpinner();
		initWebView();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(mTitle);

		// The listener set in initFeaturesSpinner, not this call, is what starts the task for the
		// selected feature.
		getSpinner(R.id.input_features).setSelection(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        /* Handle item selection */
        switch(item.getItemId()) {
            case android.R.id.home:
                // Go back to the previous activity
                finish();
                result = true;
                break;

            default:
                // Let the super method handle the unhandled menu item
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Nothing extra is saved; on recreation onCreate reads the ids again from the intent.
    	super.onSaveInstanceState(outState);
    }

	private void doFinish() {
		L.d(LOG_TAG, "doFinish...");
		finish();
	}

	private void initFeaturesSpinner() {
		// Items use a custom row layout whose text goes into android.R.id.text1.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.differences_spinner_item, android.R.id.text1);
		adapter.setDropDownViewResource(R.layout.differences_spinner_dropdown);

		String name;
		for(Integer featureId: mFeatureIds) {
			name = getFeatureName(featureId);
			adapter.add(name);
		}

		Spinner sp = getSpinner(R.id.input_features);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						onSpinnerSelection(position, id);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
		});
		sp.setEnabled(true);
	}

	private void initWebView() {
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        /* Choose the layer type by API level */
        if (Build.VERSION.SDK_INT >= 19) {
        	webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if (Build.VERSION.SDK_INT >= 11){
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
	}

	private Spinner getSpinner(int resId) {
		return (Spinner) findViewById(resId);
	}

	/**
	 * Called from prepareDifferences on the background thread, so the WebView is touched only
	 * inside runOnUiThread.
	 */
	private void updateWebView(final String data) {
		L.d(LOG_TAG, "updateWebView...");
		runOnUiThread(new Runnable() {
		    public void run() {
		    	WebView webView = (WebView) findViewById(R.id.web_view);
		        // Relative references in the generated HTML resolve against this assets folder.
		        String baseUrl = "file:///android_asset/resources/";
		        webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
		    }
		});
	}

	/**
	 * Only logs; a false result leaves the WebView showing whatever it held before.
	 */
	private void onResult(Boolean result) {
		L.d(LOG_TAG, "onResult, result: " + result);
	}

	/**
	 * The id argument is ignored. A new task is started per selection and earlier ones are not
	 * cancelled, so several can run at once.
	 */
	private void onSpinnerSelection(int position, long id) {
		L.d(LOG_TAG, "onSpinnerSelection, position: " + position);
		DisplayDifferencesTask task = new DisplayDifferencesTask(this);
		task.mFeatureId = mFeatureIds.get(position);
		task.execute();
	}

	/**
	 * Returns an HTML fragment: name "X" with other name "Y" gives "X (<i>Y</i>)". Both values are
	 * inserted as they are, without escaping.
	 */
	private String getEntityName(Integer itemId) {
		String s;
		try {
			Entity entity = getHelper().getEntityDao().getEntity(itemId);
			if(entity.hasOtherName()) {
				StringBuffer buf = new StringBuffer(entity.getName());
				buf.append(" (<i>").append(entity.getOtherName()).append("</i>)");
				s = buf.toString();
			}
			else
				s = entity.getName();
		}
		catch(SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
			s = "entity:" + itemId;
		}
		return s;
	}

	/**
	 * The list name is preferred when the feature has one; the same text is used in the spinner
	 * and in the dialog status line.
	 */
	private String getFeatureName(Integer itemId) {
		String s;
		try {
			Feature feature = getHelper().getFeatureDao().getFeature(itemId);
			s = feature.hasListName()? feature.getListName():feature.getName();
		}
		catch(SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
			s = "feature:" + itemId;
		}
		return s;
	}

	private String getStateName(Integer itemId) {
		String stateName;
		try {
			stateName = getHelper().getStateDao().getStateName(itemId);
		}
		catch(SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
			stateName = "state:" + itemId;
		}
		return stateName;
	}

	/**
	 * Lifecycle: onPreExecute builds the dialog on the UI thread, doInBackground runs
	 * prepareDifferences, then onPostExecute or onCancelled both end in onFinished.
	 */
	private class DisplayDifferencesTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Milliseconds, as used by postDelayed.
		 */
		private static final int DELAY = 500;

		/**
		 * Pairs the delayed check-and-show with the set-and-dismiss in onFinished, so the dialog
		 * cannot be shown after the task has finished.
		 */
		private final Object lock = new Object();
		private AlertDialog mDialog;
		private Timer mTimer;
		private Context mContext;
		private boolean mFinished;
		/**
		 * Set by the caller before execute(); both onPreExecute and the background work read it.
		 */
		private Integer mFeatureId;

		public DisplayDifferencesTask(Context context) {
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return prepareDifferences();
		}

		@Override
		protected void onPreExecute() {
			View view = View.inflate(mContext, R.layout.dialog_progress, null);

			TextView textView1 = (TextView) view.findViewById(R.id.text_view_1);
			TextView textView2 = (TextView) view.findViewById(R.id.text_view_2);

			textView1.setText(R.string.differences_wait_message);
			textView2.setText(getString(R.string.differences_status_preparing, getFeatureName(mFeatureId)));

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.differences);
			builder.setView(view);
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(false);

			// Show the dialog only if the task is still running after the delay
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized(lock) {
						if(!mFinished && !mDialog.isShowing())
							mDialog.show();
					}
				}
			}, DELAY);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			L.d(LOG_TAG, "onPostExecute...");
			onFinished(result);
		}

		@Override
		protected void onCancelled(Boolean result) {
			L.d(LOG_TAG, "onCancelled...");
			onFinished(false);
		}

		private void onFinished(Boolean result) {
			L.d(LOG_TAG, "onResult, result: " + result);
			synchronized(lock) {
				// Set before dismissing, so a delayed runnable that runs later sees the task as
				// done.
				mFinished = true;
				if(mDialog.isShowing())
					mDialog.dismiss();
				if(mTimer!=null)
					mTimer.cancel();
			}
			onResult(result);
		}

		/**
		 * Builds one paragraph per entity: the bold name, then an indented description when one is
		 * non-empty. Any exception here returns false and the WebView is not updated, while errors
		 * inside the format methods yield "" and leave only the name.
		 */
		private Boolean prepareDifferences() {
			L.d(LOG_TAG, "prepareDifferences, featureId: " + mFeatureId);
			try {
				StringBuffer buf = new StringBuffer();
				byte featureType = getHelper().getFeatureDao().getFeatureType(mFeatureId);

				for(Integer entityId: mEntityIds) {
					buf.append("<p>");
					buf.append("<span><strong>" + getEntityName(entityId) + "</strong>&#58;</span><br/>");
					String desc;
					// feature type 2 holds numeric scores
					if(featureType==2)
						desc = formatNumericDesc(mFeatureId, entityId);
					else
						desc = formatNormalDesc(mFeatureId, entityId);
					if(StringUtils.isNotEmpty(desc))
						buf.append("<span style='padding-left:1em;'>" + desc + "</span>");
					buf.append("</p>");
				}
				// The html and body tags wrap the whole body only after the loop, by inserting at
				// the start of the buffer.
				buf.insert(0, "<html><body>");
				buf.append("</body></html>");
				updateWebView(buf.toString());
			}
			catch(Exception e) {
				L.e(LOG_TAG, "Exception: " + e.getMessage(), e);
				return false;
			}
			return true;
		}

		/**
		 * Keyed by state id, so a repeated state overwrites the earlier text and the output
		 * follows ascending state id, as SparseArray keeps its keys sorted. Values other than 1,
		 * 2, 4, 8 and 16 are skipped, and if none remain the result is "(not scored)".
		 */
		private String formatNormalDesc(Integer featureId, Integer entityId) {
			String s;
			try {
				SparseArray<String> strings = new SparseArray<String>();

				List<NormalScore> scores = getHelper().getNormalScoreDao().getByFeatureIdEntityId(featureId, entityId);

				for(NormalScore score: scores) {
					switch(score.getValue()) {
						case 1:
							strings.put(score.getStateId(), getStateName(score.getStateId()));
							break;
						case 2:
							strings.put(score.getStateId(), getStateName(score.getStateId()) + " (rarely)");
							break;
						case 4:
							strings.put(score.getStateId(), getStateName(score.getStateId()) + " (?)");
							break;
						case 8:
						case 16:
							strings.put(score.getStateId(), getStateName(score.getStateId()) + " (by misinterpretation)");
							break;
					}
				}
				if(strings.size()>0) {
					StringBuffer buf = new StringBuffer();
					int key;
					for(int i=0; i<strings.size(); i++) {
						key = strings.keyAt(i);
						// Items are joined as "a, b, or c"; exactly two items give "a or b", and a
						// single item gets no separator.
						if(i>0) {
							buf.append(strings.size() > 2 ? ", " : " ");
							if((i+1)>=strings.size())
								buf.append("or ");
						}
						buf.append(strings.get(key));
					}
					s = buf.toString();
				}
				else
					s = "(not scored)";
			}
			catch(Exception e) {
				L.e(LOG_TAG, "Exception: " + e.getMessage(), e);
				s = "";
			}
			return s;
		}

		/**
		 * Unlike formatNormalDesc, scores keep the DAO's order and duplicates are kept. Only
		 * values 1, 4 and 8 produce text, and 4 gives "(?)" with no range.
		 */
		private String formatNumericDesc(Integer featureId, Integer entityId) {
			String s;
			try {
				List<String> strings = new ArrayList<String>();

				// Fetched only for its units, which are appended once after the joined list.
				Feature feature = getHelper().getFeatureDao().getFeature(featureId);
				List<NumericScore> scores = getHelper().getNumericScoreDao().getScores(featureId, entityId);

				for(NumericScore score: scores) {
					switch(score.getValue()) {
						case 1:
							strings.add(getNumericScoreString(score));
							break;
						case 4:
							strings.add("(?)");
							break;
						case 8:
							strings.add(getNumericScoreString(score).concat(" (by misinterpretation)"));
							break;
					}
				}
				if(strings.size()>0) {
					StringBuffer buf = new StringBuffer();
					for(int i=0; i<strings.size(); i++) {
						if(i>0) {
							buf.append(strings.size() > 2 ? ", " : " ");
							if((i+1)>=strings.size())
								buf.append("or ");
						}
						buf.append(strings.get(i));
					}
					// Example: ranges "2.0-5.0" and "3.0-4.0" with units "mm" give "2.0-5.0 or
					// 3.0-4.0 mm". Units are never added to "(not scored)".
					if(StringUtils.isNotBlank(feature.getUnits()))
						buf.append(" " + feature.getUnits());
					s = buf.toString();
				}
				else
					s = "(not scored)";
			}
			catch(Exception e) {
				L.e(LOG_TAG, "Exception: " + e.getMessage(), e);
				s = "";
			}
			return s;
		}

		/**
		 * Outside bounds show only when they differ exactly from the normal ones: outsideMin 1,
		 * normalMin 2, normalMax 5, outsideMax 8 give "(1.0-)2.0-5.0(-8.0)". Equal bounds give
		 * plain "2.0-5.0".
		 */
		private String getNumericScoreString(NumericScore score) {
			StringBuffer buf = new StringBuffer();
			if(Double.compare(score.getOutsideMin(), score.getNormalMin()) != 0)
				buf.append("(" + score.getOutsideMin() + "-)");
			buf.append(score.getNormalMin()).append("-").append(score.getNormalMax());
			if(Double.compare(score.getNormalMax(), score.getOutsideMax()) != 0)
				buf.append("(-" + score.getOutsideMax() + ")");
			return buf.toString();
		}
	}
}
