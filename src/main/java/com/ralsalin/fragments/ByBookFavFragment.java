/*
 * Shows favourite nuggets grouped by collection, each group under a header carrying the
 * collection's title. It runs the same favourites CursorLoader as the flat list, started from
 * onViewCreated and restarted on deletion or when the tab becomes visible. onLoadFinished keeps
 * the full parsed list in mDataSet and groups it by collection id. It then builds a new
 * FavouriteAdapter over the grouped nuggets, wraps it in a new sectioned adapter with one section
 * per existing collection, and broadcasts whether any favourites exist. Opening a nugget maps its
 * grouped position back to its index in mDataSet.
 */
package com.ralsalin.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.util.Attributes;
import com.ralsalin.R;
import com.ralsalin.activities.FavouriteGalleryActivity;
import com.ralsalin.adapters.FavouriteAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.persistence.NuggetContract;
import com.ralsalin.persistence.query.QueryNuggets;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.SimpleSectionedRecyclerViewAdapter;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.NuggetActionListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInLeftAnimator;

public class ByBookFavFragment extends Fragment implements FavouriteAdapter.FavouriteCallbacks, LoaderManager.LoaderCallbacks<Cursor>, NuggetActionListener, AppTokenCreationListener {
    public static final String TAG = "ByBookFavFragment";
    private static final int LOADER_FAV_NUGGETS = 1;
    private View rootView;
    private RecyclerView recyclerView;
    private FavouriteAdapter mAdapter;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * Maps a collection id to a LinkedList<NuggetDAO> stored as Object; it is rebuilt on every
     * load and its values must be cast back when read.
     */
    private HashMap<Integer, Object> nuggetsByCollection;
    /**
     * Full parsed result of the last load in query order, including nuggets whose collection is
     * missing; null until the first load finishes. onNuggetInfo searches this list to find the
     * position it sends.
     */
    private List<NuggetDAO> mDataSet;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fav_by_book, container, false);
            mCallbacks = this;
            recyclerView = (RecyclerView) rootView.findViewById(R.id.collectionsRV);
            recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));
            recyclerView.setItemAnimator(new FadeInLeftAnimator());
            // Set a sectioned FavouriteAdapter as the adapter for RecyclerView.
            mAdapter = new FavouriteAdapter(this, new LinkedList<NuggetDAO>());
            mAdapter.setMode(Attributes.Mode.Single);
            // The wrapper adds header rows, laid out from section_favourite with the title placed
            // in section_text, around the rows of the wrapped adapter.
            SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(Constants.getContext(), R.layout.section_favourite, R.id.section_text, mAdapter);
            recyclerView.setAdapter(mSectionedAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restartLoader(LOADER_FAV_NUGGETS);
    }

    @Override
    public void onNuggetInfo(int position) {
        // Takes the nugget the adapter holds at this position, then searches mDataSet for it by
        // id, because the grouped order can differ from mDataSet's query order.
        NuggetDAO nuggetDAO = mAdapter.getNugget(position);
        int index;
        // Example: query order A1, B1, A2 is grouped as A1, A2, B1, so tapping A2 (grouped index
        // 1) sends index 2. If no id matches, the loop ends with index equal to mDataSet.size().
        for (index = 0; index < mDataSet.size(); index++) {
            NuggetDAO nugget = mDataSet.get(index);
            if (nugget.getId() == nuggetDAO.getId()) {
                break;
            }
        }
        Intent galleryIntent = new Intent(Constants.getContext(), FavouriteGalleryActivity.class);
        galleryIntent.putExtra("position", index);
        startActivity(galleryIntent);
    }

    @Override
    public void onDelete(NuggetDAO nuggetDAO) {
        // Only local storage is updated here: the nugget is un-favourited and left dirty, and the
        // reload removes it from its group because the query selects only isFav rows.
        nuggetDAO.setFav(false);
        nuggetDAO.setDirty(true);
        DatabaseHelper.getInstance().updateNugget(nuggetDAO);
        restartLoader(LOADER_FAV_NUGGETS);
    }

    /**
     * Restart a CursorLoader with a unique ID
     *
     * @param loaderID - Unique ID associated with the Loader
     */
    private void restartLoader(int loaderID) {
        getLoaderManager().restartLoader(loaderID, null, mCallbacks);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (loaderId) {
            case LOADER_FAV_NUGGETS:
                String selection = "nugget.isFav == 1";
                cursorLoader = new CursorLoader(Constants.getContext(),
                        NuggetContract.Nugget.CONTENT_URI,
                        QueryNuggets.PROJECTION_SIMPLE,
                        selection,
                        null,
                        NuggetContract.Nugget.DEFAULT_SORT);
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    /**
     * The unchecked casts come from nuggetsByCollection storing its lists as Object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            if (loader.getId() == LOADER_FAV_NUGGETS) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                // Replaced rather than refilled, so mDataSet always holds the latest query result
                // in its sort order.
                mDataSet = databaseHelper.parseCursorForNuggets(cursor);
                nuggetsByCollection = new HashMap<Integer, Object>();
                for (NuggetDAO nuggetDAO : mDataSet) {
                    // Appends to the collection's existing list or else starts a new one; within a
                    // group, nuggets keep their query order.
                    if (nuggetsByCollection.containsKey(nuggetDAO.getCollectionID())) {
                        LinkedList<NuggetDAO> nuggets = (LinkedList<NuggetDAO>) nuggetsByCollection.get(nuggetDAO.getCollectionID());
                        nuggets.add(nuggetDAO);
                        nuggetsByCollection.put(nuggetDAO.getCollectionID(), nuggets);
                    } else {
                        LinkedList<NuggetDAO> nuggets = new LinkedList<>();
                        nuggets.add(nuggetDAO);
                        nuggetsByCollection.put(nuggetDAO.getCollectionID(), nuggets);
                    }
                }

                // Each section starts at count, the number of nuggets already placed before it.
                // For example, collections holding 2 and 3 nuggets give sections at 0 and 2, and
                // count ends at 5.
                List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
                int count = 0;
                List<NuggetDAO> groupedNuggets = new LinkedList<>();
                // Groups come out in the HashMap's key iteration order, not in the query's sort
                // order. A collection that getCollectionById cannot find gets no section, and its
                // nuggets are left out of groupedNuggets without advancing count.
                for (Integer collectionID : nuggetsByCollection.keySet()) {
                    CollectionDAO collectionDAO = DatabaseHelper.getInstance().getCollectionById(collectionID);
                    if (collectionDAO != null) {
                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(count, collectionDAO.getTitle()));
                        LinkedList<NuggetDAO> nuggets = (LinkedList<NuggetDAO>) nuggetsByCollection.get(collectionID);
                        count += nuggets.size();
                        groupedNuggets.addAll(nuggets);
                    }
                }

                // groupedNuggets holds only nuggets whose collection exists, in section order. This
                // matches the positions used for the headers.
                mAdapter = new FavouriteAdapter(this, groupedNuggets);

                // Sized exactly to the section count, so toArray fills this array and returns it.
                SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(Constants.getContext(), R.layout.section_favourite, R.id.section_text, mAdapter);
                mSectionedAdapter.setSections(sections.toArray(dummy));
                // A new wrapper replaces the RecyclerView's adapter on every load, which also
                // discards the adapters built in onCreateView.
                recyclerView.setAdapter(mSectionedAdapter);

                // The broadcast is chosen from the unfiltered mDataSet, so nuggets whose
                // collection is missing still count as favourites here.
                if (mDataSet.size() == 0) {
                    Intent intent = new Intent("com.ralsalin.EMPTY_FAVOURITES_LIST");
                    LocalBroadcastManager.getInstance(Constants.getContext()).sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.ralsalin.FAVOURITES_LIST");
                    LocalBroadcastManager.getInstance(Constants.getContext()).sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onNuggetActionsError(WSError wsError) {

    }

    @Override
    public void onNuggetActionSuccess(int nuggetID) {

    }

    @Override
    public void onAppTokenCreationSuccess() {

    }

    @Override
    public void onAppTokenCreationError(WSError wsError) {

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The pager adapter calls this with true when this page becomes current; the list reloads
        // only while the fragment is attached to an activity.
        if (menuVisible) {
            if (getActivity() != null) {
                restartLoader(LOADER_FAV_NUGGETS);
            }
        }
    }
}
