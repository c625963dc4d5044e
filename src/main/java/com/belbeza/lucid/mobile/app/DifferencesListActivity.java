/*
 * Lists the entities the player key still reports as remaining, lets the user check several of
 * them, and runs a background comparison whose result opens DifferencesActivity. Checked rows are
 * mirrored by entity id in mSelectedIds, which drives the calculate button's label and survives
 * recreation through the saved state. The calculate button starts a DifferencesTask holding the id
 * set chosen at click time; it shows a progress dialog, calls the player key's differences on a
 * worker thread, and hands the outcome to onDifferences on the UI thread. With fewer than two
 * checked rows the comparison covers every remaining entity instead. The running task is kept in
 * mTask so onDestroy can close and cancel it.
 */
package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity for selecting the entities whose differences are calculated.
 */
public class DifferencesListActivity extends LucidActivity implements Constants {
	private final String LOG_TAG = DifferencesListActivity.class
			.getSimpleName();

	/**
	 * Codes for showError; any other code, such as the -1 used after a failed calculation, shows
	 * the generic calculating error.
	 */
	private static final int ERROR_MINIMUM = 1;
	private static final int ERROR_NODIFFS = 2;
	
	private CharSequence mTitle; // action bar title

	private DifferencesListAdapter mListAdapter;
	private ListView mListView;
	private Button mCalculateButton;
	
	/**
	 * Entity ids, not list positions, of the checked rows, kept in step by onListItemClick; being
	 * a set, re-checking one row never counts it twice.
	 */
	private Set<Integer> mSelectedIds;

	/**
	 * The calculation in flight, or null; onCancelled compares itself with this field to decide
	 * whether to report back.
	 */
	private DifferencesTask mTask;

	// ----------------------------------------------------------------------
	// Activity methods
	// ----------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);


		setContentView(R.layout.differences_list);

		//
		// determine the title
		//
		mTitle = getIntent().getExtras().getString("_title");
		// Falls back to the generic differences title when the caller passes no title or an empty
		// one.
		if (StringUtils.isEmpty(mTitle))
			mTitle = getResources().getString(R.string.differences);
		
		mListAdapter = new DifferencesListAdapter(this);
		// Loaded once here; a null list from a failed query leaves the adapter with count 0, so
		// the empty view set below is shown.
		mListAdapter.setEntities(getEntities());

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mListAdapter);
		// Multiple choice makes the ListView itself toggle and remember each row's checked state,
		// which onListItemClick reads back.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setEmptyView(findViewById(android.R.id.empty));
		
		// long click listener
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return onListItemLongClick(parent, view, position, id);
			}
		});
		
		// click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        onListItemClick(parent, view, position, id);
		    }
		});

		mCalculateButton = (Button) findViewById(R.id.calculate_button);
		mCalculateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onButtonClick(view);
			}
		});
		
		// Created before the restore below and before any click or save can arrive, since
		// onListItemClick and onSaveInstanceState use it unguarded.
		mSelectedIds = new HashSet<Integer>();
		// After a rotation the list restores its checked rows, so the ids it was saved with come
		// back too.
		if (savedInstanceState != null) {
			mSelectedIds.addAll(savedInstanceState.getIntegerArrayList("_selected_ids"));
			updateButtonText(mSelectedIds.size());
		}

		//
		// setup the ActionBar
		//
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(mTitle);


		// show the help message if needed 
		if (getIntent().getBooleanExtra("_help_on_start", false)) {
			// Removed so later reads of this intent do not show the message again.
			getIntent().removeExtra("_help_on_start");
			showHelpMessage();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as an ArrayList because a Bundle holds integer lists, not sets; onCreate reads it
		// back under the same key.
		outState.putIntegerArrayList("_selected_ids", new ArrayList<Integer>(mSelectedIds));
	}

	@Override
	protected void onDestroy() {
		// A calculation still running ends with the screen: its dialog is closed and its result is
		// dropped, as the screen it would go to is gone.
		if (mTask != null) {
			mTask.mDialog.dismiss();
			mTask.cancel(true);
			mTask = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			// The home (up) button just closes this screen.
			finish();
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	

	// ----------------------------------------------------------------------
	// event handlers
	// ----------------------------------------------------------------------

	private void onButtonClick(View view) {
		if (view.getId() == R.id.calculate_button) {
			L.d(LOG_TAG, "calculate differences...");
			// The minimum error needs both fewer than two checked rows and fewer than two listed
			// entities; e.g. 0 checked of 4 listed passes and compares all remaining entities
			// through getEntityIds.
			if (mSelectedIds.size() < 2 && mListAdapter.getCount() < 2)
				showError(ERROR_MINIMUM);
			else {
				// Stored in mTask before execute so onDestroy can cancel it and onCancelled can
				// recognise it; the ids are set before execute so the worker thread sees them.
				DifferencesTask task = mTask = new DifferencesTask(this);
				task.mEntityIds = getEntityIds();
				task.execute();
			}
		}
	}
	
	private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		L.d(LOG_TAG, "onListItemClick, position: " + position + ", id: " + id);
		// The adapter's id is the entity id, so mSelectedIds stays correct whatever order the rows
		// are in.
		Long itemId = mListAdapter.getItemId(position);
		
		SparseBooleanArray checked = mListView.getCheckedItemPositions ();

		// The ListView has already toggled this position before calling the click listener, so
		// this reads the new state.
		if ( checked.get (position) )
			mSelectedIds.add(itemId.intValue());
		else
			mSelectedIds.remove(itemId.intValue());
		
		updateButtonText(mSelectedIds.size());
	}
	
	/**
	 * Returning true consumes the long press, so it neither toggles the row nor triggers
	 * onListItemClick.
	 */
	private boolean onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		L.d(LOG_TAG, "onListItemClick, position: " + position + ", id: " + id);
		return true;
	}

	private void onDifferences(Boolean result, Set<Integer> entitySet, List<Integer> featureIds) {
		L.d(LOG_TAG, "onDifferences, result: " + result);
		// The entities are those the task compared, whatever is checked now. featureIds is read only
		// when result is true; onCancelled passes null with false, which goes straight to the
		// generic error.
		if (result) {
			// A successful run with no feature ids shows the no-differences message instead of
			// opening the next screen.
			if (featureIds.size() == 0) {
				showError(ERROR_NODIFFS);
			}
			else {
				// convert the Set<Integer> to a ArrayList<Integer> for 
				// passing to the next activity
				
				// entities
				ArrayList<Integer> entityIds = new ArrayList<Integer>();
				entityIds.addAll(entitySet);
				// A HashSet has no order, so sorting gives the next screen ascending ids; e.g. {7,
				// 2, 5} becomes [2, 5, 7].
				Collections.sort(entityIds);
				
				L.d(LOG_TAG, "entities: " + entityIds);
				
				// features
				ArrayList<Integer> featureIdList = new ArrayList<Integer>();
				// Feature ids keep the order the calculation returned.
				featureIdList.addAll(featureIds);
				L.d(LOG_TAG, "features: " + featureIdList);
				Intent intent = new Intent(this, DifferencesActivity.class);
				intent.putExtra("_title", getString(R.string.differences));
				intent.putExtra("_entities", entityIds);
				intent.putExtra("_features", featureIdList);
				startActivity(intent);
			}
		} else {
			showError(-1);
		}
	}
	
	// ----------------------------------------------------------------------
	// dialogs and messages
	// ----------------------------------------------------------------------

	public void showHelpMessage() {
		// Shown only when the configuration enables it and the user has not earlier asked to hide
		// it.
		if (LucidPlayerConfig.showDifferencesMessage()) {
			// only show if the user hasn't request to not see again
			if (!LucidPlayer.getInstance().getHideDifferencesMessage()) {

				final View view = View.inflate(this, R.layout.dialog_prompt_user, null);
				
				TextView textView = (TextView) view.findViewById(R.id.text_view);
				textView.setText(R.string.confirm_differences_message);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.confirm_differences_title);
				builder.setView(view);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {                        	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// get the check box
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
						if (checkBox != null) {
							LucidPlayer.getInstance().setHideDifferncesMessage(checkBox.isChecked());
						}
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	private void showError(int errorId) {
		L.d(LOG_TAG, "showError: " + errorId);
		View view = View.inflate(this, R.layout.dialog_alert, null);

		TextView textView = (TextView) view.findViewById(R.id.text_view);
		// Generic message by default, replaced only for the two known codes.
		int id = R.string.differences_error_calculating;
		if (errorId == ERROR_MINIMUM)
			id = R.string.differences_error_minimum;
		else if (errorId == ERROR_NODIFFS)
			id = R.string.differences_error_nodiffs;
		textView.setText(id);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.differences);
		builder.setView(view);
		builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {                        	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				L.d(LOG_TAG, "showError, ok clicked..");
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void updateButtonText(int count) {
		L.d(LOG_TAG, "updateButtonText, count: " + count);
		// The count appears only for a strict subset of two or more; e.g. with 5 listed, 3 checked
		// shows the count, while 1 or 5 checked show the plain label, as both then compare the
		// whole list.
		if (count > 1 && count < mListAdapter.getCount())
			mCalculateButton.setText( getString(R.string.differences_calculate_count, count));
		else
			mCalculateButton.setText( R.string.differences_calculate);
	}
	
	private Set<Integer> getEntityIds() {
		// Two or more checked ids are copied into a new set; otherwise the player key's whole
		// remaining-id set is used.
		return mSelectedIds.size() >= 2 ? new HashSet<Integer>(mSelectedIds)
				: getPlayerKey().getEntitiesRemainingIdSet();
	}
	
	private List<Entity> getEntities() {
        // Restricts the query to the ids still remaining; on SQLException nothing is logged and
        // null is returned.
        Set<Integer> filterSet = getPlayerKey().getEntitiesRemainingIdSet();
		List<Entity> entities = null;
		
		try {
			QueryBuilder<Entity, Integer> queryBuilder = getHelper()
					.getEntityDao().queryBuilder();
			
			queryBuilder.where().in("_id", filterSet);
		
			entities = getHelper().getEntityDao().query(queryBuilder.prepare());
		}
		catch (SQLException e) {}
		
		return entities;
	}
	
	private Spanned getSpannedString(Entity entity) {
		// Builds HTML of the form Name (<i>Other</i>) so the other name shows in italics.
		StringBuffer buf = new StringBuffer( entity.getName() );
		buf.append(" (<i>").append(entity.getOtherName()).append("</i>)");
		return Html.fromHtml( buf.toString() );
	}
	
	// ----------------------------------------------------------------------
	// Private Task class
	// ----------------------------------------------------------------------

	private class DifferencesTask extends AsyncTask<Void, Void, Boolean> {


		/**
		 * The owning activity, used to build the progress dialog and passed on to differences.
		 */
		private Context mContext;

		private Set<Integer> mEntityIds;
		/**
		 * Filled only on success; stays null when the calculation throws.
		 */
		private List<Integer> mFeatureIds;

		/**
		 * Created in onPreExecute; onDestroy, onPostExecute and onCancelled each dismiss it.
		 */
		private AlertDialog mDialog;

		public DifferencesTask(Context context) {
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a worker thread, after onPreExecute has shown the dialog on the UI thread.
			return calculateDifferences();
		}

		@Override
		protected void onPreExecute() {
			// create a dialog
			View view = View.inflate(mContext, R.layout.dialog_progress, null);

			TextView textView1 = (TextView) view.findViewById(R.id.text_view_1);
			TextView textView2 = (TextView) view.findViewById(R.id.text_view_2);

			textView1.setText(R.string.differences_wait_message);
			textView2.setText(R.string.differences_status_calculating);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.differences);
			builder.setView(view);
			mDialog = builder.create();
			// Touches outside the dialog do not close it.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			L.d(LOG_TAG, "onPostExecute...");

			// dismiss the progress view
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// let the activity handle the results
			onDifferences(result, mEntityIds, mFeatureIds);
		}

		@Override
		protected void onCancelled(Boolean result) {
			L.d(LOG_TAG, "onCancelled...");

			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// A task the screen let go of at its destroy reports nothing to it.
			if (mTask == this)
				onDifferences(false, null, null);
		}

		private Boolean calculateDifferences() {
			boolean result = true;

			try {
				// Any exception, not only SQL ones, is logged and becomes a false result, which
				// onDifferences reports as the generic error.
				mFeatureIds = LucidPlayer.getInstance().getPlayerKey()
						.differences(mContext, mEntityIds);
			} catch (Exception e) {
				L.e(LOG_TAG, "Exception: " + e.getMessage(), e);
				result = false;
			}

			return result;
		}
	}
	
	// ----------------------------------------------------------------------
	// List view adapter
	// ----------------------------------------------------------------------
	public class DifferencesListAdapter extends BaseAdapter {

		/**
		 * Null when the query failed; getCount then reports 0.
		 */
		private List<Entity> mEntities;
		private LayoutInflater mInflater;

		public DifferencesListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setEntities(List<Entity> entities) {
			mEntities = entities;
		}

		@Override
		public int getCount() {
			return mEntities != null ? mEntities.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null here and 0 from getItemId rather than throwing.
			return (position < 0 || position >= getCount()) ? null
					: mEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (position < 0 || position >= getCount()) ? 0 : mEntities
					.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = newEntityView(parent);
			}

			// No bounds check: the ListView asks only for positions below getCount; convertView is
			// a recycled row reused when available.
			bindEntityView(view, mEntities.get(position));
			return view;
		}

		private View newEntityView(ViewGroup parent) {
			return mInflater.inflate(R.layout.differences_list_row, parent, false);
		}
		
		private void bindEntityView(View view, Entity entity) {			
			TextView textName = (TextView) view.findViewById(R.id.text_view);
			if (entity.hasOtherName())
				textName.setText(getSpannedString(entity));
			else
				textName.setText(entity.getName());
		}
	}
}
