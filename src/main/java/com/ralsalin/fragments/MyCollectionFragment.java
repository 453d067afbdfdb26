/*
 * Shows the user's favourite collections, read from the local content provider by a cursor loader,
 * in either a swipeable list or a two-column grid that the floating button switches between. Each
 * onResume restarts the loader. onLoadFinished parses the cursor into mDataSet, hands it to the
 * list adapter and, in grid mode, to the grid adapter, and shows the empty-state view when nothing
 * is returned. The adapters call back here to open a collection's detail, open its nuggets or
 * remove it from favourites. A removal updates the database and sends a request to the web
 * service, whose results are not acted on.
 */
package com.ralsalin.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.ralsalin.R;
import com.ralsalin.activities.CollectionDetailActivity2;
import com.ralsalin.activities.CollectionNuggetsActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.activities.NuggetsPreviewActivity;
import com.ralsalin.adapters.MyCollectionsAdapter;
import com.ralsalin.adapters.MyCollectionsGridAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.persistence.NuggetContract;
import com.ralsalin.persistence.query.QueryCollections;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.RemoveFavCollectionListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInLeftAnimator;

/**
 * Registers itself as the loader callbacks, the callback target of both adapters and both web
 * service listeners, so user actions and load results all come back through these methods.
 */
public class MyCollectionFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, MyCollectionsAdapter.LibraryCallbacks, MyCollectionsGridAdapter.LibraryCallbacks,
        RemoveFavCollectionListener, AppTokenCreationListener {

    public static final String TAG = "MyCollectionFragment";
    /**
     * Only this id gets a loader from onCreateLoader and handling in onLoadFinished.
     */
    private static final int LOADER_FAV_COLLECTIONS = 1;
    /**
     * Kept across view recreation, so the layout is inflated and wired only on the first
     * onCreateView; later calls return the same view.
     */
    private View rootView;
    /**
     * True while the linear list is shown, false in grid mode; it picks which adapter gets the
     * search text and the item-count check after a delete.
     */
    private boolean isList;
    private MyCollectionsAdapter mAdapter;
    private MyCollectionsGridAdapter mAdapterGrid;
    /**
     * Set to this in onCreateView; restartLoader passes it on, so onResume depends on onCreateView
     * having run first, which the fragment lifecycle ensures.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * Handed to each adapter as it is created, and replaced by a new list on every finished load.
     */
    private List<CollectionDAO> mDataSet;
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private LinearLayout noData;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The custom title view is set on every call, outside the rootView check, so it is applied
        // again whenever the fragment's view is requested.
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        View v = inflater.inflate(R.layout.titleview, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(R.string.title_section3);
        tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
        getActivity().getActionBar().setCustomView(v);
        if (rootView == null) {

            isList = true;

            rootView = inflater.inflate(R.layout.fragment_my_collections, container, false);

            // Without this, onCreateOptionsMenu is not called and the search view never gets its
            // listener.
            setHasOptionsMenu(true);

            noData = (LinearLayout) rootView.findViewById(R.id.noData);
            noData.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the empty-state view stores drawer position 1 in shared preferences,
                    // then asks the host to open the library; the cast requires the host to be
                    // MainActivity.
                    SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(1, "selected_navigation_drawer_position");
                    ((MainActivity) getActivity()).openLibrary();

                }
            });

            mCallbacks = this;

            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isList) {
                        isList = false;

                        // setHasFixedSize tells RecyclerView that its own size does not depend on
                        // the adapter's contents.
                        recyclerView.setLayoutManager(new GridLayoutManager(Constants.getContext(), 2));
                        recyclerView.setHasFixedSize(true);
                        mAdapterGrid = new MyCollectionsGridAdapter(MyCollectionFragment.this,
                                mDataSet);
                        recyclerView.setAdapter(mAdapterGrid);

                        fab.setImageResource(R.drawable.icon_list);
                    } else {
                        isList = true;

                        recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));
                        recyclerView.setItemAnimator(new FadeInLeftAnimator());

                        mAdapter = new MyCollectionsAdapter(MyCollectionFragment.this,
                                mDataSet);
                        // Single mode lets only one row's swipe actions be open at a time.
                        mAdapter.setMode(Attributes.Mode.Single);
                        recyclerView.setAdapter(mAdapter);

                        fab.setImageResource(R.drawable.icon_thumb);

                    }
                }
            });

            // The click listener above reads recyclerView only when clicked, after this assignment
            // has run, so wiring it first does no harm.
            recyclerView = (RecyclerView) rootView.findViewById(R.id.collectionsRV);
            recyclerView.setLayoutManager(new LinearLayoutManager(Constants.getContext()));

            recyclerView.setItemAnimator(new FadeInLeftAnimator());

            // Starts empty; the first finished load fills it.
            mDataSet = new LinkedList<CollectionDAO>();
            mAdapter = new MyCollectionsAdapter(this, mDataSet);

            mAdapter.setMode(Attributes.Mode.Single);

            recyclerView.setAdapter(mAdapter);

            // The button is shown on onScrollDown and hidden on onScrollUp.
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
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarting, not just initialising, throws away the previous loader so the favourites are
        // queried again each time the fragment returns, picking up changes made while it was
        // paused.
        restartLoader(LOADER_FAV_COLLECTIONS);
    }

    /**
     * Triggers the loader with the specified id to start querying the db for the desired info.
     *
     * @param loaderID The loader id to trigger.
     */
    private void restartLoader(int loaderID) {
        // Args are null because onCreateLoader does not read them.
        getLoaderManager().restartLoader(loaderID, null, mCallbacks);
    }

    /**
     * Filters on every change of the text; returning false leaves the SearchView's default
     * handling in place, and submit adds nothing because filtering already happened while typing.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {

            if (isList) {
                if (mAdapter != null)
                    mAdapter.filter(newText);
            } else {
                // mAdapterGrid stays null until the user first switches to the grid, hence the
                // check.
                if (mAdapterGrid != null)
                    mAdapterGrid.filter(newText);
            }
            return false;
        }


        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

    };

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        CursorLoader loader = null;
        if (loaderId == LOADER_FAV_COLLECTIONS) {

            // Raw SQL selection with no arguments: only rows whose isFav column equals 1.
            String selection = "collection.isFav == 1";

            loader = new CursorLoader(Constants.getContext(), NuggetContract.Collection.CONTENT_URI,
                    QueryCollections.PROJECTION_SIMPLE, selection, null,
                    NuggetContract.Collection.DEFAULT_SORT);

        }

        // Null for any id other than LOADER_FAV_COLLECTIONS.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A null or closed cursor leaves the shown list and views as they were.
        if (cursor == null || cursor.isClosed()) {
            // Cursor is not valid
            return;
        }

        if (loader.getId() == LOADER_FAV_COLLECTIONS) {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            // mDataSet is replaced by the freshly parsed list; the click callbacks look positions
            // up in the adapters, whose lists are filtered by the search.
            mDataSet = databaseHelper.parseCursorForCollections(cursor);

            // The grid adapter is updated only in grid mode, since before the first switch to the
            // grid it is null.
            mAdapter.updateDataset(mDataSet);
            if (!isList) {
                mAdapterGrid.updateDataset(mDataSet);
            }

            // For example, 3 favourites hide noData and show the toggle button; 0 favourites show
            // noData and hide the button, so there is nothing to switch.
            if (mDataSet.size() > 0) {
                noData.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
            } else {
                noData.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCollectionInfo(ImageView image, final int position) {

        String transitionName = "transition_library_cover";

        Intent intent = new Intent(Constants.getContext(), CollectionDetailActivity2.class);
        // position indexes the list adapter's filtered list. The transition name has to match the
        // shared element name in the target activity, or the cover animation does not run.
        intent.putExtra("library", mAdapter.getItem(position));
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                image,
                transitionName);
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

    }

    @Override
    public void onCollectionNuggets(final int position) {

        // Position indexes the list adapter, so this callback serves list mode;
        // onGridCollectionNuggets is the grid counterpart.
        CollectionDAO collectionDAO = mAdapter.getItem(position);

        // A current nugget id of 0 opens NuggetsPreviewActivity, any other value opens
        // CollectionNuggetsActivity; both get the collection under the "library" extra.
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
     * Removes the collection from the favourites.
     *
     * @param collectionDao the collection to remove.
     */

    @Override
    public void onCollectionDelete(final CollectionDAO collectionDao) {


        // List.remove matches by equals, so the object the adapter passed in is found in the
        // current list. The fav flag is flipped rather than forced, and the current nugget id is
        // reset to 0, before the row is written back.
        mDataSet.remove(collectionDao);
        collectionDao.setFav(!collectionDao.isFav());
        collectionDao.setCurrentNuggetID(0);

        DatabaseHelper.getInstance().updateCollection(collectionDao);

        // Only the adapter of the current mode decides whether the empty state appears.
        if (isList) {
            if (mAdapter.getItemCount() == 0) {
                noData.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        } else {
            if (mAdapterGrid.getItemCount() == 0) {
                noData.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        }

        // This fragment is passed as both the removal listener and the token listener.
        WSNuggetManager.INSTANCE.removeFavCollection(collectionDao.getId(), this, this);

        ((MainActivity) getActivity()).mixPanelCollection(collectionDao.getId(), false);

    }

    @Override
    public void onGridCollectionNuggets(ImageView image, final int position) {

        // Same routing as onCollectionNuggets, but position indexes the grid adapter's list.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_library, menu);
        // The menu must hold an item with id search whose action view is a SearchView, or this
        // cast fails.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    /**
     * Both outcomes of the removal request are left empty, so the local change stands whatever the
     * server replies.
     */
    @Override
    public void onRemoveFavCollectionError(WSError wsError) {

    }

    @Override
    public void onRemoveFavCollectionSuccess() {

    }

    /**
     * Token creation results are likewise not acted on.
     */
    @Override
    public void onAppTokenCreationError(WSError wsError) {

    }

    @Override
    public void onAppTokenCreationSuccess() {

    }
}
