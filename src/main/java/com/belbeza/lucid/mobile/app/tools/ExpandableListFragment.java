package com.belbeza.lucid.mobile.app.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A fragment showing an ExpandableListView, in the manner of ListFragment. Subclasses may
 * inflate their own layout in onCreateView; it must hold an ExpandableListView with the id
 * android.R.id.list, and may hold a view with the id android.R.id.empty shown while the list is
 * empty. Group and child clicks are passed to onGroupItemClick and onChildItemClick.
 */
public class ExpandableListFragment extends Fragment {

  private ExpandableListView mList;
  private ExpandableListAdapter mAdapter;

  /**
   * Default content: a bare ExpandableListView.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ExpandableListView list = new ExpandableListView(getActivity());
    // With this id, onViewCreated finds this list the same way it finds one in a subclass layout.
    list.setId(android.R.id.list);
    return list;
  }

  /**
   * Finds the list here, so it is ready before onActivityCreated.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The cast fails if the view with this id is not an ExpandableListView, and the listener calls
    // below fail if there is no such view.
    mList = (ExpandableListView) view.findViewById(android.R.id.list);
    View empty = view.findViewById(android.R.id.empty);
    if (empty != null) {
      // The list shows the empty view in its place while the adapter has no items.
      mList.setEmptyView(empty);
    }

    mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // A false return leaves the group to the list's default expand and collapse.
        return onGroupItemClick(parent, v, groupPosition, id);
      }
    });
    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return onChildItemClick(parent, v, groupPosition, childPosition, id);
      }
    });

    // a re-created view gets the adapter set before
    if (mAdapter != null) {
      mList.setAdapter(mAdapter);
    }
  }

  @Override
  public void onDestroyView() {
    // Dropped together with the view; mAdapter stays and is set on the next view.
    mList = null;
    super.onDestroyView();
  }

  /**
   * The list of the current view; null while there is no view.
   */
  public ExpandableListView getListView() {
    return mList;
  }

  public void setListAdapter(ExpandableListAdapter adapter) {
    // Kept even when there is no view, so a later onViewCreated can apply it.
    mAdapter = adapter;
    if (mList != null) {
      mList.setAdapter(adapter);
    }
  }

  /**
   * Called when a group row is clicked. Returning false lets the list expand or collapse the
   * group.
   *
   * @return true if the click was handled
   */
  public boolean onGroupItemClick(ExpandableListView parent, View view, int groupPosition, long id) {
    return false;
  }

  /**
   * Called when a child row is clicked.
   *
   * @return true if the click was handled
   */
  public boolean onChildItemClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
    return false;
  }
}
