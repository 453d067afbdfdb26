/*
 * Pages through nugget images with NuggetPagerAdapter in one of two modes: a single nugget passed
 * as the "nugget" extra, or the favourites loaded from the content provider and opened at the
 * "position" extra. In the second mode the position must index the list that loadFavourites
 * builds, which leaves out favourites whose collection is not stored.
 */
package com.ralsalin.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralsalin.R;
import com.ralsalin.adapters.NuggetPagerAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.persistence.NuggetContract;
import com.ralsalin.persistence.query.QueryNuggets;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity that shows one nugget, or pages through the favourite nuggets from a position
 */
public class FavouriteGalleryActivity extends Activity {

    private List<NuggetDAO> nuggets = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_gallery);
        getActionBar().setTitle(R.string.gallery_title);

        int position = 0;
        // The "nugget" extra takes precedence; position stays 0 because the list then holds one
        // item.
        if (getIntent().hasExtra("nugget")) {
            nuggets.add((NuggetDAO) getIntent().getSerializableExtra("nugget"));
        } else {
            nuggets = loadFavourites();
            position = getIntent().getIntExtra("position", 0);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.galleryPager);
        pager.setAdapter(new NuggetPagerAdapter(nuggets));
        pager.setCurrentItem(position, false);
    }

    // The same list as the All favourites tab: favourites in id order whose collection is stored.
    private List<NuggetDAO> loadFavourites() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // Only rows with isFav equal to 1 are read, in the contract's default sort order.
        Cursor cursor = getContentResolver().query(NuggetContract.Nugget.CONTENT_URI,
                QueryNuggets.PROJECTION_SIMPLE, "nugget.isFav == 1", null, NuggetContract.Nugget.DEFAULT_SORT);
        List<NuggetDAO> result = new LinkedList<>();
        // Caches, per collection id, whether getCollectionById returned a row, so each collection
        // is looked up once: ten favourites from two collections cost two lookups.
        HashMap<Integer, Boolean> collectionsMap = new HashMap<>();
        for (NuggetDAO nuggetDAO : databaseHelper.parseCursorForNuggets(cursor)) {
            if (!collectionsMap.containsKey(nuggetDAO.getCollectionID())) {
                collectionsMap.put(nuggetDAO.getCollectionID(),
                        databaseHelper.getCollectionById(nuggetDAO.getCollectionID()) != null);
            }
            // Unboxing never meets null here, because a missing key was put just above.
            if (collectionsMap.get(nuggetDAO.getCollectionID())) {
                result.add(nuggetDAO);
            }
        }
        return result;
    }
}
