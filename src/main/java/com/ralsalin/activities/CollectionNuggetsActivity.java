/*
 * Reads the collection from the "library" extra and fills a ViewPager of nugget pages. The pages
 * come either from the list the preview left in the static Constants.nuggetsForCollection, opened
 * at the "positionNugget" extra, or from a WSNuggetManager fetch, opened at the collection's
 * stored current nugget. showNuggets is the one path that fills the pager: it copies the list,
 * inserts each nugget through DatabaseHelper, clamps the position and stores the opening nugget.
 * After that, every page change stores the shown nugget as the collection's current one. A failed
 * fetch or a token error only shows the noData view.
 */
package com.ralsalin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.adapters.NuggetPagerAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.Constants;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetNuggetsForCollectionListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that pages through the nuggets of a collection, remembering the one shown as the
 * collection's current nugget
 */
public class CollectionNuggetsActivity extends Activity implements GetNuggetsForCollectionListener, AppTokenCreationListener {

    private CollectionDAO collectionDAO;
    /**
     * Always the same list that backs the pager, so the page listener's positions index it
     * directly.
     */
    private List<NuggetDAO> nuggets = new ArrayList<>();
    private ViewPager pager;
    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_nuggets);

        collectionDAO = (CollectionDAO) getIntent().getSerializableExtra("library");
        getActionBar().setTitle(collectionDAO.getTitle());

        noData = (TextView) findViewById(R.id.noData);
        pager = (ViewPager) findViewById(R.id.nuggetsPager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                storeCurrentNugget(nuggets.get(position));
            }
        });

        // The preview hands over the nuggets it fetched together with the tapped position;
        // otherwise they are fetched and the reader opens at the collection's current nugget.
        if (getIntent().hasExtra("positionNugget") && Constants.nuggetsForCollection != null) {
            showNuggets(Constants.nuggetsForCollection, getIntent().getIntExtra("positionNugget", 0));
        } else {
            WSNuggetManager.INSTANCE.fetchNuggetsForCollection(collectionDAO.getId(), this, this);
        }
    }

    private void showNuggets(List<NuggetDAO> nuggetDAOs, int position) {
        // A copy, so later changes to the shared static list cannot alter the pages.
        nuggets = new ArrayList<>(nuggetDAOs);
        if (nuggets.isEmpty()) {
            // With no nuggets the pager gets no adapter and nothing is stored.
            noData.setVisibility(View.VISIBLE);
            return;
        }
        // Kept (stored ones stay as they are) so My collections can place the current nugget in its dots.
        for (NuggetDAO nuggetDAO : nuggets) {
            DatabaseHelper.getInstance().insertNugget(nuggetDAO);
        }
        // Clamped to a valid page: with 5 nuggets, 7 becomes 4 and -2 becomes 0.
        position = Math.max(0, Math.min(position, nuggets.size() - 1));
        pager.setAdapter(new NuggetPagerAdapter(nuggets));
        pager.setCurrentItem(position, false);
        // Stored here so the opening page is recorded even when the user never swipes.
        storeCurrentNugget(nuggets.get(position));
    }

    // The collection is read again so the other columns updateCollection writes stay as stored.
    private void storeCurrentNugget(NuggetDAO nuggetDAO) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        CollectionDAO stored = databaseHelper.getCollectionById(collectionDAO.getId());
        if (stored != null) {
            collectionDAO = stored;
        }
        // Only currentNuggetID changes; the other fields come from the freshly read row when there
        // is one, otherwise from this activity's copy.
        collectionDAO.setCurrentNuggetID(nuggetDAO.getId());
        databaseHelper.updateCollection(collectionDAO);
    }

    @Override
    public void onGetNuggetsForCollectionSuccess(List<NuggetDAO> nuggetDAOs) {
        int position = 0;
        // Linear search for the stored current nugget; when no id matches, the reader opens at the
        // first page.
        for (int i = 0; i < nuggetDAOs.size(); i++) {
            if (nuggetDAOs.get(i).getId() == collectionDAO.getCurrentNuggetID()) {
                position = i;
                break;
            }
        }
        showNuggets(nuggetDAOs, position);
    }

    @Override
    public void onGetNuggetsForCollectionError(WSError error) {
        noData.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAppTokenCreationSuccess() {

    }

    @Override
    public void onAppTokenCreationError(WSError error) {
        noData.setVisibility(View.VISIBLE);
    }
}
