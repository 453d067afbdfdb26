/*
 * Shows the recommended or featured collections stored in the local database in a RecyclerView,
 * which the floating button switches between a one-column list and a two-column grid. Creating the
 * view asks the web service for collections, and onGetCollectionsSuccess merges the answer into
 * the database: it inserts unknown ids, updates rows whose modified date differs and deletes
 * stored rows missing from the answer. Those writes notify the content observer, which is
 * registered between onResume and onPause and reloads the cursor loader. onLoadFinished then
 * parses the rows into mDataSet and hands them to the adapters, and taps and search text go to
 * whichever adapter is showing.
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

public class LibraryRecommendedFragment extends Fragment implements LibraryAdapter.LibraryCallbacks,
        GetCollectionsListener, AppTokenCreationListener, LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, LibraryGridAdapter.LibraryCallbacks
{
    public static final String TAG = "LibraryAllFragment";
    private SwipeRefreshLayout mPullToRefreshLayout;
    private View rootView;
    private RecyclerView recyclerView;
    private LibraryAdapter mAdapter;
    private List<CollectionDAO> mDataSet;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    private RelativeLayout noData;
    private FloatingActionButton fab;
    /**
     * True while the list adapter is attached; it decides which adapter receives search text and
     * whether onLoadFinished also refreshes the grid adapter.
     */
    private boolean isList;
    private static final int LOADER_COLLECTIONS = 1;
    private LibraryGridAdapter mAdapterGrid;
    /**
     * Carries LOADER_COLLECTIONS so that onChange nudges this fragment's loader and no other.
     */
    private LibraryContentObserver eventsContentObserver = new LibraryContentObserver(new Handler(), LOADER_COLLECTIONS);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {

        // Runs on every onCreateView, even when rootView is reused, so the custom title is
        // restored each time the view is shown again.
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);


        View v = inflater.inflate(R.layout.titleview, null);
        TextView tv = (TextView)v.findViewById(R.id.title);
        tv.setText(R.string.title_section2);
        tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());


        getActivity().getActionBar().setCustomView(v);



        // The inflated tree is kept in rootView, so the setup and the first fetch below run once
        // per fragment instance, not once per view creation.
        if (rootView == null)
        {
            isList = true;

            rootView = inflater.inflate(R.layout.fragment_library_list, container, false);

            setHasOptionsMenu(true);
            mCallbacks = this;
            noData = (RelativeLayout)rootView.findViewById(R.id.noData);
            fab = (FloatingActionButton)rootView.findViewById(R.id.fab);
            // toggles between list and grid presentation
            fab.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Each toggle builds a fresh adapter over the current mDataSet, so the new
                    // layout starts with the last loaded rows; switching to grid leaves the old
                    // mAdapter in place, and onLoadFinished keeps updating it.
                    if(isList)
                    {
                        isList=false;
                        recyclerView.setLayoutManager(new GridLayoutManager(Constants.getContext(), 2));
                        recyclerView.setHasFixedSize(true);
                        // mAdapterGrid stays null until the first switch to grid, which is why
                        // onLoadFinished touches it only when isList is false.
                        mAdapterGrid = new LibraryGridAdapter(LibraryRecommendedFragment.this, mDataSet);
                        recyclerView.setAdapter(mAdapterGrid);
                        // The icon shows the layout that the next tap switches to.
                        fab.setImageResource(R.drawable.icon_list);
                    }
                    else
                    {
                        isList=true;
                        recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));
                        // The grid branch sets no animator, so the FadeInLeftAnimator set in list
                        // mode stays on the RecyclerView there too.
                        recyclerView.setItemAnimator(new FadeInLeftAnimator());
                        mAdapter = new LibraryAdapter(LibraryRecommendedFragment.this, mDataSet);
                        recyclerView.setAdapter(mAdapter);
                        fab.setImageResource(R.drawable.icon_thumb);
                    }
                }
            });
            mPullToRefreshLayout = (SwipeRefreshLayout) rootView
                    .findViewById(R.id.ptr_layout);

            mPullToRefreshLayout.setColorScheme(R.color.medium_gray,
                    R.color.dark_gray, R.color.orange);
            mPullToRefreshLayout.setOnRefreshListener(this);

            recyclerView = (RecyclerView)rootView.findViewById(R.id.collectionsRV);
            recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));
            recyclerView.setItemAnimator(new FadeInLeftAnimator());

            // Starts empty so the adapter has a list before the loader's first result;
            // onLoadFinished later replaces this reference with a freshly parsed list.
            mDataSet = new LinkedList<>();
            mAdapter = new LibraryAdapter(LibraryRecommendedFragment.this, mDataSet);
            recyclerView.setAdapter(mAdapter);

            // The button is shown while scrolling down and hidden while scrolling up, so it does
            // not cover items in the direction of reading.
            fab.attachToRecyclerView(recyclerView, new ScrollDirectionListener() {
                @Override
                public void onScrollDown() {
                    fab.show();
                }

                @Override
                public void onScrollUp() {
                    fab.hide();
                }
            });



            // Because this fragment implements both listener interfaces, the answer comes back
            // through onGetCollectionsSuccess or onGetCollectionsError, and token failures through
            // onAppTokenCreationError.
            WSNuggetManager.INSTANCE.fetchCollections(this, this);

        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarting on each resume discards the old cursor and queries again, so rows written
        // while paused, when no observer was registered, still appear.
        restartLoader(LOADER_COLLECTIONS);
        // true also reports changes on URIs below the Collection URI; this is paired with the
        // unregister call in onPause.
        getActivity().getContentResolver().registerContentObserver(NuggetContract.Collection.CONTENT_URI, true, eventsContentObserver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(eventsContentObserver);
    }


    @Override
    public void onCollectionInfo(ImageView image, int position)
    {
        String transitionName = "transition_library_cover";
        Intent intent = new Intent(Constants.getContext(), CollectionDetailActivity2.class);
        // The position indexes mAdapter, since this callback comes from the list adapter.
        intent.putExtra("library", mAdapter.getItem(position));

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), image, transitionName);
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    @Override
    public void onCollectionNuggets(ImageView image, int position)
    {
        CollectionDAO collectionDAO = mAdapter.getItem(position);

        // A current nugget id of 0 opens the preview activity, and any other value opens the
        // collection's nuggets; onGridCollectionNuggets repeats this choice for grid taps.
        if(collectionDAO.getCurrentNuggetID() == 0) {

            Intent intent = new Intent(Constants.getContext(), NuggetsPreviewActivity.class);
            intent.putExtra("library", collectionDAO);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(Constants.getContext(), CollectionNuggetsActivity.class);
            intent.putExtra("library", collectionDAO);
            startActivity(intent);
        }
    }

    @Override
    public void onAppTokenCreationError(WSError error)
    {
        // A token failure ends the fetch, so the spinner is stopped and the empty view is shown
        // only if nothing has been loaded yet.
        if (mPullToRefreshLayout.isRefreshing())
        {
            mPullToRefreshLayout.setRefreshing(false);
        }

        if (mDataSet.size() == 0)
        {
            noData.setVisibility(View.VISIBLE);
        }
        else
        {
            noData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAppTokenCreationSuccess()
    {

    }


    @Override
    public void onGetCollectionsError(WSError error)
    {
        // Same handling as a token failure: stop the spinner and show the empty view only when
        // mDataSet holds no rows.
        if (mPullToRefreshLayout.isRefreshing())
        {
            mPullToRefreshLayout.setRefreshing(false);
        }

        if (mDataSet.size() == 0)
        {
            noData.setVisibility(View.VISIBLE);
        }
        else
        {
            noData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetCollectionsSuccess(List<CollectionDAO> collectionDAOs)
    {
        // Hidden at once unless the answer is empty; the list itself refreshes through the loader
        // once the database writes notify the observer.
        noData.setVisibility(collectionDAOs.size() == 0 ? View.VISIBLE : View.GONE);

        // The answer is matched by id against every stored collection, not only recommended ones,
        // so the local copy mirrors the whole answer.
        List<CollectionDAO> allCollections = DatabaseHelper.getInstance().getAllCollections();
        List <CollectionDAO> collectionsToInsert = new LinkedList<CollectionDAO>();
        List <CollectionDAO> collectionsToUpdate = new LinkedList<CollectionDAO>();
        for(CollectionDAO newCollection : collectionDAOs)
        {
            boolean alreadyExists = false;
            for(CollectionDAO collectionDAO : allCollections)
            {
                if(collectionDAO.getId() == newCollection.getId())
                {
                    alreadyExists = true;
                    // A changed row keeps the locally stored current nugget id and favourite flag.
                    // For example, stored id 7 with date A and answered id 7 with date B is queued
                    // for update with the local values and needUpdate set; the same date queues
                    // nothing.
                    if(newCollection.getModifiedDate() != collectionDAO.getModifiedDate())
                    {
                        newCollection.setCurrentNuggetID(collectionDAO.getCurrentNuggetID());
                        newCollection.setFav(collectionDAO.isFav());
                        newCollection.setNeedUpdate(true);
                        collectionsToUpdate.add(newCollection);
                    }
                    break;
                }
            }
            if(!alreadyExists)
                collectionsToInsert.add(newCollection);
        }

        // insert only new collections
        if(collectionsToInsert.size() > 0)
            DatabaseHelper.getInstance().insertCollections(collectionsToInsert);

        // update collections
        if(collectionsToUpdate.size() > 0)
            DatabaseHelper.getInstance().updateCollections(collectionsToUpdate);


        // remove collections when the answer, less its new ones, is shorter than the stored list
        if(collectionDAOs.size() - collectionsToInsert.size() < allCollections.size())
        {
            // Worked case: 5 answered collections with 2 new ones against 4 stored gives 5 − 2 = 3
            // < 4, so every stored id that is absent from the answer is deleted; when the counts
            // match, the nested scan is skipped.
            Log.d("xxx", "checking removed data ***");
            for(CollectionDAO collectionDAO : allCollections)
            {
                boolean found = false;
                for(CollectionDAO newCollection : collectionDAOs)
                {
                    if(collectionDAO.getId() == newCollection.getId())
                    {
                        found = true;
                        break;
                    }
                }

                if(!found)
                {
                    DatabaseHelper.getInstance().deleteCollection(collectionDAO.getId());
                }
            }
        }


        // The spinner stops only after the writes; the visible list changes later, when the
        // observer's reload finishes.
        if (mPullToRefreshLayout.isRefreshing())
        {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    private void restartLoader(int loaderID)
    {
        // Uses mCallbacks, which onCreateView sets, so this depends on onResume running after the
        // view has been created.
        getLoaderManager().restartLoader(loaderID, null, mCallbacks);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (loaderId) {
            case LOADER_COLLECTIONS: {
                // A raw SQL condition that keeps rows where recommended or featured is nonzero; it
                // needs no selection arguments.
                String selection = "collection.recommended OR collection.featured";
                cursorLoader = new CursorLoader(Constants.getContext(), NuggetContract.Collection.CONTENT_URI,
                        QueryCollections.PROJECTION_SIMPLE, selection, null , NuggetContract.Collection.DEFAULT_SORT);
            }
            break;
            default:
                // An unknown loader id yields no loader.
                return null;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or closed cursor is ignored, so the previous list stays on screen.
        if (cursor == null || cursor.isClosed())
            return;
        int id = loader.getId();

        if (id == LOADER_COLLECTIONS)
        {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            // mDataSet now points to the new list, so a later toggle builds its adapter from these
            // rows.
            mDataSet = databaseHelper.parseCursorForCollections(cursor);
            mAdapter.updateDataset(mDataSet);
            if(!isList)
                mAdapterGrid.updateDataset(mDataSet);
            // The toggle button is hidden when there are no rows to lay out.
            if(mDataSet.size() > 0)
            {
                fab.setVisibility(View.VISIBLE);
            }
            else
            {
                fab.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Reloads the collections loader on any change under the Collection URI, including
     * descendants. Together with onResume and onPause, the database writes in
     * onGetCollectionsSuccess reload the list while the fragment is visible.
     */
    class LibraryContentObserver extends ContentObserver {

        private int mLoaderId = 0;

        public LibraryContentObserver(Handler handler, int loaderId) {
            super(handler);

            mLoaderId = loaderId;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true also delivers changes that this observer's own process reports.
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
     * Pull-to-refresh repeats the same fetch, and the merge or error callbacks stop the spinner.
     */
    @Override
    public void onRefresh()
    {
        WSNuggetManager.INSTANCE.fetchCollections(this, this);
    }


    @Override
    public void onGridCollectionNuggets(ImageView image, int position)
    {
        // Grid taps use positions in mAdapterGrid, which exists because grid callbacks come only
        // after a switch to the grid.
        CollectionDAO collectionDAO = mAdapterGrid.getItem(position);
        if(collectionDAO.getCurrentNuggetID() == 0) {

            Intent intent = new Intent(Constants.getContext(), NuggetsPreviewActivity.class);
            intent.putExtra("library", collectionDAO);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(Constants.getContext(), CollectionNuggetsActivity.class);
            intent.putExtra("library", collectionDAO);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // This is called because setHasOptionsMenu(true) was set in onCreateView; the search
        // item's action view receives queryListener.
        inflater.inflate(R.menu.menu_library, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.search);

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }


    /**
     * Filters on each text change rather than on submit; both methods return false, so SearchView
     * keeps its default handling, and a submit does nothing more here.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            // Only the adapter that is showing is filtered, and the null checks cover an adapter
            // that was never created.
            if(isList) {
                if (mAdapter != null) {
                    mAdapter.filter(newText);
                }
            }
            else {
                if (mAdapterGrid != null) {
                    mAdapterGrid.filter(newText);
                }
            }

            return false;
        }
    };

}
