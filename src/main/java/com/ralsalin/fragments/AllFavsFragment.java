/*
 * Shows every favourite nugget as one flat swipeable list and keeps it in step with local storage.
 * A CursorLoader queries favourited nuggets. It starts from onViewCreated and restarts whenever
 * the tab becomes visible or an item is deleted. onLoadFinished parses the rows, drops nuggets
 * whose collection cannot be found, refreshes the adapter and broadcasts whether the list is
 * empty. Deleting an item un-favourites it locally, marks it dirty and sends the change to the web
 * service, whose success callback clears the dirty flag again.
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
import com.ralsalin.activities.MainActivity;
import com.ralsalin.adapters.FavouriteAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.persistence.NuggetContract;
import com.ralsalin.persistence.query.QueryNuggets;
import com.ralsalin.utils.Constants;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.NuggetActionListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInLeftAnimator;

public class AllFavsFragment extends Fragment implements FavouriteAdapter.FavouriteCallbacks, LoaderManager.LoaderCallbacks<Cursor>, NuggetActionListener, AppTokenCreationListener {
    public static final String TAG = "AllFavsFragment";
    /**
     * Id of the only CursorLoader this fragment uses; onCreateLoader returns null for any other id
     * and onLoadFinished ignores other ids.
     */
    private static final int LOADER_FAV_NUGGETS = 1;
    private View rootView;
    private RecyclerView recyclerView;
    private FavouriteAdapter mAdapter;
    /**
     * Holds this fragment as the loader callbacks and is only assigned in onCreateView, so
     * restartLoader relies on the view having been created once.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * List shared with mAdapter: created once in onCreateView and then refilled in place by
     * onLoadFinished, so the fragment and the adapter always see the same items.
     */
    private List<NuggetDAO> mDataSet;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, list and adapter are built only on the first call; later calls return the
        // cached rootView together with its existing list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fav_all, container, false);
            mCallbacks = this;
            recyclerView = (RecyclerView) rootView.findViewById(R.id.collectionsRV);
            recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));
            recyclerView.setItemAnimator(new FadeInLeftAnimator());
            // Set FavouriteAdapter as the adapter for RecyclerView.
            mDataSet = new LinkedList<>();
            mAdapter = new FavouriteAdapter(this, mDataSet);
            // Single mode lets only one row's swipe layout be open at a time.
            mAdapter.setMode(Attributes.Mode.Single);
            recyclerView.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the favourites query each time the view is created, so the list reflects what is
        // currently stored.
        restartLoader(LOADER_FAV_NUGGETS);
    }

    @Override
    public void onNuggetInfo(int position) {
        Intent galleryIntent = new Intent(Constants.getContext(), FavouriteGalleryActivity.class);
        // The adapter position is passed unchanged as the "position" extra, since this list has no
        // section headers between its rows.
        galleryIntent.putExtra("position", position);
        startActivity(galleryIntent);
    }

    @Override
    public void onDelete(NuggetDAO nuggetDAO) {
        // Un-favourites locally first and flags the row dirty, so storage records a change that
        // the web service has not yet confirmed.
        nuggetDAO.setFav(false);
        nuggetDAO.setDirty(true);
        DatabaseHelper.getInstance().updateNugget(nuggetDAO);
        ((MainActivity) getActivity()).mixPanelFavouriteLike(nuggetDAO.getId());
        // Reloading right away drops the nugget from the list, because the query selects only rows
        // with isFav set to 1.
        restartLoader(LOADER_FAV_NUGGETS);
        // Sends the un-favourite with this fragment as both listeners; onNuggetActionSuccess then
        // clears the dirty flag, while the empty error callback leaves the row dirty.
        WSNuggetManager.INSTANCE.updateNugget(nuggetDAO.getId(), false,  this, this);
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
        // Stays null for any id other than LOADER_FAV_NUGGETS.
        CursorLoader cursorLoader = null;
        switch (loaderId) {
            case LOADER_FAV_NUGGETS:
                // Only rows whose isFav column is 1 are selected, ordered by the contract's
                // default sort.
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

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or closed cursor leaves the current list and the no-data state unchanged.
        if (cursor != null && !cursor.isClosed()) {
            if (loader.getId() == LOADER_FAV_NUGGETS) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                List<NuggetDAO> mDataSetParsed = databaseHelper.parseCursorForNuggets(cursor);
                // Cleared in place rather than replaced, so mAdapter keeps working on the same
                // list instance.
                mDataSet.clear();
                // Caches one lookup per collection id, misses included: a null result is stored
                // too, so containsKey prevents repeating the query. For example, five nuggets
                // spread over two collections cost two getCollectionById calls.
                HashMap<Integer, CollectionDAO> collectionsMap = new HashMap<>();
                for (NuggetDAO nuggetDAO : mDataSetParsed) {
                    if (!collectionsMap.containsKey(nuggetDAO.getCollectionID())) {
                        CollectionDAO collectionDAO = DatabaseHelper.getInstance().getCollectionById(nuggetDAO.getCollectionID());
                        collectionsMap.put(nuggetDAO.getCollectionID(), collectionDAO);
                    }
                    // A nugget whose collection lookup returned null is skipped and not shown.
                    if (collectionsMap.get(nuggetDAO.getCollectionID()) != null) {
                        mDataSet.add(nuggetDAO);
                    }
                }
                mAdapter.updateDataset(mDataSet);
                // The broadcast is chosen from the filtered list, so favourites that all belong to
                // missing collections still count as empty. FavouritesFragment listens for both
                // actions to swap the pager and its no-data view.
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
        // The nugget is looked up among the stored dirty nuggets, as an un-favourited one has
        // already left mDataSet. An id that is not found leaves the database untouched.
        NuggetDAO savedNuggetDAO = null;
        for (NuggetDAO nuggetDAO : DatabaseHelper.getInstance().getDirtyNuggets()) {
            if (nuggetDAO.getId() == nuggetID) {
                savedNuggetDAO = nuggetDAO;
                break;
            }
        }
        if (savedNuggetDAO != null) {
            savedNuggetDAO.setDirty(false);
            DatabaseHelper.getInstance().updateNugget(savedNuggetDAO);
        }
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
        // FragmentStatePagerAdapter calls this with true when this page becomes the current one,
        // so the list is reloaded on every switch to this tab; the getActivity check skips calls
        // made while detached.
        if (menuVisible) {
            if (getActivity() != null) {
                restartLoader(LOADER_FAV_NUGGETS);
            }
        }
    }
}
