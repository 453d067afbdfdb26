/*
 * Shows the user's collections as a list or a two-column grid, built from the local collection
 * table through a CursorLoader rather than straight from the network. On first view creation it
 * asks the web service for collections, and onGetCollectionsSuccess reconciles that answer with
 * the database by inserting, updating and deleting rows. A content observer, registered only while
 * resumed, tells the loader that the collection URI changed. onLoadFinished then replaces mDataSet
 * and hands it to the adapters. The floating button switches between list and grid, and the search
 * box filters whichever adapter is active.
 */
package com.ralsalin.fragments;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.ralsalin.R;
import com.ralsalin.activities.CollectionDetailActivity2;
import com.ralsalin.activities.CollectionNuggetsActivity;
import com.ralsalin.activities.NuggetsPreviewActivity;
import com.ralsalin.adapters.LibraryAdapter;
import com.ralsalin.adapters.LibraryGridAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.persistence.NuggetContract;
import com.ralsalin.persistence.query.QueryCollections;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetCollectionsListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInLeftAnimator;

public class LibraryAllFragment extends Fragment implements LibraryAdapter.LibraryCallbacks, GetCollectionsListener, AppTokenCreationListener, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, LibraryGridAdapter.LibraryCallbacks {

	public static final String TAG = "LibraryAllFragment";
	private RecyclerView recyclerView;
	private LibraryAdapter mAdapter;
	private LibraryGridAdapter mAdapterGrid;
	private List<CollectionDAO> mDataSet;
	private View rootView;
	/**
	 * Loader ID shared by restartLoader, the observer, onCreateLoader and onLoadFinished; those
	 * last two only act on this value.
	 */
	private static final int LOADER_COLLECTIONS = 1;
	/**
	 * Reloads the collections loader whenever the collection URI changes. It is registered only
	 * between onResume and onPause.
	 */
	private LibraryContentObserver eventsContentObserver = new LibraryContentObserver(new Handler(), LOADER_COLLECTIONS);
	/**
	 * Set to this in onCreateView and passed by restartLoader, so onResume relies on onCreateView
	 * having run first.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private FloatingActionButton fab;
	private RelativeLayout noData;
	private SwipeRefreshLayout mPullToRefreshLayout;
	/**
	 * True while the linear list adapter is shown. It decides which adapter gets search filtering
	 * and whether the grid adapter receives new data.
	 */
	private boolean isList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The custom title view is rebuilt on every onCreateView, even when the cached rootView is
		// returned below.
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		View v = inflater.inflate(R.layout.titleview, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		// Set your title name here.
		tv.setText(R.string.title_section2);
		tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
		getActivity().getActionBar().setCustomView(v);

		// The inflated view is kept on the instance, so a later onCreateView reuses the same
		// adapters and data. The network fetch at the end of this block runs only on the first
		// creation.
		if (rootView == null) {
			isList = true;
			rootView = inflater.inflate(R.layout.fragment_library_list, container, false);
			setHasOptionsMenu(true);
			mCallbacks = this;
			noData = (RelativeLayout) rootView.findViewById(R.id.noData);
			fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each switch builds a fresh adapter over the current mDataSet. mAdapterGrid
					// stays null until the first switch to grid, which is why onLoadFinished and
					// the search listener check isList before using it.
					if(isList){

						isList = false;
						recyclerView.setLayoutManager(new GridLayoutManager(Constants.getContext(), 2));
						recyclerView.setHasFixedSize(true);
						mAdapterGrid = new LibraryGridAdapter(LibraryAllFragment.this, mDataSet);
						recyclerView.setAdapter(mAdapterGrid);
						// The icon shows the layout the next tap switches to: list while the grid
						// is shown, thumbnails while the list is shown.
						fab.setImageResource(R.drawable.icon_list);
					}else{
						isList = true;
						recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));
						recyclerView.setItemAnimator(new FadeInLeftAnimator());
						mAdapter = new LibraryAdapter(LibraryAllFragment.this, mDataSet);
						recyclerView.setAdapter(mAdapter);
						fab.setImageResource(R.drawable.icon_thumb);
					}

				}
			});
			mPullToRefreshLayout =  (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
			mPullToRefreshLayout.setColorScheme(R.color.medium_gray, R.color.dark_gray, R.color.orange);
			mPullToRefreshLayout.setOnRefreshListener(this);
			// get a reference to recyclerView
			recyclerView = (RecyclerView) rootView.findViewById(R.id.collectionsRV);
			recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));
			recyclerView.setItemAnimator(new FadeInLeftAnimator());
			// create empty LinkedList
			mDataSet = new LinkedList<CollectionDAO>();
			mAdapter = new LibraryAdapter(this, mDataSet);
			recyclerView.setAdapter(mAdapter);
			// The button shows when the list scrolls down and hides when it scrolls up.
			fab.attachToRecyclerView(recyclerView, new ScrollDirectionListener() {
				@Override
				public void onScrollDown() {
					fab.show();
				}
				@Override
				public void onScrollUp() {
					fab.hide();
				}  });

			// The answer arrives in onGetCollectionsSuccess or one of the error callbacks. None of
			// these touch the adapters; the shown list changes only when the loader delivers a new
			// cursor.
			WSNuggetManager.INSTANCE.fetchCollections(this, this);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting on every resume drops the previous loader's data, so the list is requeried
		// from the database each time the fragment returns. The observer is registered right
		// after.
		restartLoader(LOADER_COLLECTIONS);
		getActivity().getContentResolver().registerContentObserver(NuggetContract.Collection.CONTENT_URI, true, eventsContentObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no reloads are requested while paused.
		getActivity().getContentResolver().unregisterContentObserver(eventsContentObserver);
	}

	@Override
	public void onCollectionInfo(ImageView image, int position) {
		String transitionName = "transition_library_cover";
		Intent intent = new Intent(Constants.getContext(), CollectionDetailActivity2.class);
		// The position is looked up in the list adapter, and the tapped image is handed to the
		// scene transition as the shared element.
		intent.putExtra("library", mAdapter.getItem(position));

		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), image, transitionName);
		ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
	}

	@Override
	public void onCollectionNuggets(ImageView image, int position) {
		CollectionDAO collectionDAO = mAdapter.getItem(position);

		// A current nugget ID of 0 opens the preview screen; any other value, e.g. 12, opens the
		// collection's nuggets screen.
		if (collectionDAO.getCurrentNuggetID() == 0) {
			Intent intent = new Intent(Constants.getContext(), NuggetsPreviewActivity.class);
			intent.putExtra("library", collectionDAO);
			startActivity(intent);
		} else {
			Intent intent = new Intent(Constants.getContext(), CollectionNuggetsActivity.class);
			intent.putExtra("library", collectionDAO);
			startActivity(intent);
		}
	}

	@Override
	public void onAppTokenCreationError(WSError error) {
		// Ends any pull-to-refresh spinner and shows the empty-state view only when nothing is
		// cached. For example, with 3 stored collections shown, noData stays hidden after the
		// failure.
		if(mPullToRefreshLayout.isRefreshing()){
			mPullToRefreshLayout.setRefreshing(false);
		}
		if (mDataSet.size() == 0) {
			noData.setVisibility(View.VISIBLE);
		} else {
			noData.setVisibility(View.GONE);
		}
	}

	/**
	 * Intentionally empty: nothing is refreshed on success here.
	 */
	@Override
	public void onAppTokenCreationSuccess() {
	}

	@Override
	public void onGetCollectionsError(WSError error) {
		// Same handling as a token failure: the spinner stops, and the empty state depends on
		// whether mDataSet holds any rows.
		if(mPullToRefreshLayout.isRefreshing()){
			mPullToRefreshLayout.setRefreshing(false);
		}
		if (mDataSet.size() == 0) {
			noData.setVisibility(View.VISIBLE);
		} else {
			noData.setVisibility(View.GONE);
		}
	}

	@Override
	public void onGetCollectionsSuccess(List<CollectionDAO> collectionDAOs) {
		// Reconciles the server list with the stored one by ID. New IDs are inserted. Stored IDs
		// whose modified date differs are updated, keeping the local current nugget ID and
		// favourite flag. Unchanged rows are not written. An empty answer leaves nothing to show.
		noData.setVisibility(collectionDAOs.size() == 0 ? View.VISIBLE : View.GONE);
		// Both the matching here and the delete check below use nested loops, so the cost grows
		// with server count times stored count.
		List<CollectionDAO> allCollections = DatabaseHelper.getInstance().getAllCollections();
		List<CollectionDAO> collectionsToInsert = new LinkedList<CollectionDAO>();
		List<CollectionDAO> collectionsToUpdate = new LinkedList<CollectionDAO>();

		for (CollectionDAO parsedCollection : collectionDAOs) {
			boolean found = false;

			for (CollectionDAO collectionDAO : allCollections) {
				if (collectionDAO.getId() == parsedCollection.getId()) {
					found = true;

					if (parsedCollection.getModifiedDate() != collectionDAO.getModifiedDate()) {
						parsedCollection.setCurrentNuggetID(collectionDAO.getCurrentNuggetID());
						parsedCollection.setFav(collectionDAO.isFav());

						// Marks the copy from the server, which now carries the local fields, for
						// the batch update below.
						parsedCollection.setNeedUpdate(true);
						collectionsToUpdate.add(parsedCollection);
					}
					break;
				}
			}
			if (!found) {
				collectionsToInsert.add(parsedCollection);
			}
		}
		if (collectionsToInsert.size() > 0) {
			DatabaseHelper.getInstance().insertCollections(collectionsToInsert);
		}
		if (collectionsToUpdate.size() > 0) {
			DatabaseHelper.getInstance().updateCollections(collectionsToUpdate);
		}


		//DELETE when the answer, less its new collections, is shorter than the stored list
		if (collectionDAOs.size() - collectionsToInsert.size() < allCollections.size()) {
			Log.d("xxx", "checking removed data ***");
			// Example: stored IDs {1,2,3}, answer {1,3,4}. ID 4 is inserted, then 3 − 1 = 2 < 3
			// triggers this scan, which finds 2 missing and deletes it.
			for (CollectionDAO collectionDAO : allCollections) {
				boolean found = false;

				for (CollectionDAO parsedCollection : collectionDAOs) {
					if (collectionDAO.getId() == parsedCollection.getId()) {
						found = true;

						break;
					}
				}

				if (!found) {
					DatabaseHelper.getInstance().deleteCollection(collectionDAO.getId());
				}
			}
		}

		// The spinner is stopped only after all database writes have been issued.
		if(mPullToRefreshLayout.isRefreshing()){
			mPullToRefreshLayout.setRefreshing(false);
		}



	}

	/**
	 * Reloads the given loader on any change, including ones this observer caused itself.
	 */
	class LibraryContentObserver extends ContentObserver {
		/**
		 * The loader this observer pokes; it is fixed at construction to LOADER_COLLECTIONS.
		 */
		private int mLoaderId = 0;

		public LibraryContentObserver(Handler handler, int loaderId) {
			super(handler);

			mLoaderId = loaderId;
		}

		/**
		 * Returning true makes changes reported by this app's own writes reach onChange as well.
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// Reloads the running loader: restarting it on every row of a batch could leave it waiting
			// for a cancel that never came, with the list empty.
			// A change posted before onPause may run after the fragment was replaced and detached.
			if (isAdded())
				getLoaderManager().getLoader(mLoaderId).onContentChanged();
		}
	}

	/**
	 * restartLoader discards any existing loader with this ID and builds a new one through
	 * onCreateLoader.
	 */
	private void restartLoader(int loaderID) {
		getLoaderManager().restartLoader(loaderID, null, mCallbacks);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		switch (loaderId) {
		// Queries every collection row (no selection) with the simple projection, in the
		// contract's default order.
		case LOADER_COLLECTIONS: {
			return new CursorLoader(Constants.getContext(), NuggetContract.Collection.CONTENT_URI, QueryCollections.PROJECTION_SIMPLE, null, null, NuggetContract.Collection.DEFAULT_SORT);
		}
		}

		// Any other ID gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or closed cursor is ignored, leaving the current list on screen.
		if ((cursor != null) && !cursor.isClosed()) {
			int loaderId = loader.getId();

			if (loaderId == LOADER_COLLECTIONS) {
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
				// mDataSet is replaced with a new list, handed to the list adapter and to the grid
				// adapter while the grid is shown.
				mDataSet = databaseHelper.parseCursorForCollections(cursor);
				mAdapter.updateDataset(mDataSet);
				if (!isList) {
					mAdapterGrid.updateDataset(mDataSet);
				}

				// The layout toggle button is hidden while there are no collections to show.
				if(mDataSet.size()>0){
					fab.setVisibility(View.VISIBLE);
				}else{
					fab.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Nothing is released here, so the adapters keep the last parsed list.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reruns the same fetch as first creation. The spinner is stopped by the
		// success or error callbacks.
		WSNuggetManager.INSTANCE.fetchCollections(this, this);
	}

	@Override
	public void onGridCollectionNuggets(ImageView image, int position) {
		// Positions here refer to the grid adapter. The same rule as the list applies: current
		// nugget ID 0 opens the preview, otherwise the nuggets screen.
		CollectionDAO collectionDAO = mAdapterGrid.getItem(position);

		if (collectionDAO.getCurrentNuggetID() == 0) {
			Intent intent = new Intent(Constants.getContext(), NuggetsPreviewActivity.class);
			intent.putExtra("library", collectionDAO);
			startActivity(intent);
		} else {
			Intent intent = new Intent(Constants.getContext(), CollectionNuggetsActivity.class);
			intent.putExtra("library", collectionDAO);
			startActivity(intent);
		}
	}
	/**
	 * Inflated because setHasOptionsMenu(true) was called on first view creation. The search
	 * action's view receives the filter listener.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_library, menu);
		MenuItem actionItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) actionItem.getActionView();
		searchView.setOnQueryTextListener(queryListener);
	}

	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query){
			// Returning false leaves submit handling to the SearchView; filtering happens as the
			// text changes.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Only the adapter currently shown is filtered, with a null check for each.
			if(isList){
				if (mAdapter != null) {
					mAdapter.filter(newText);
				}
			}else{
				if (mAdapterGrid != null) {
					mAdapterGrid.filter(newText);
				}
			}
			return false;
		}
	};

}
