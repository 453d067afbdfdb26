/*
 * Shows one collection received as the serializable "library" extra: the cover image, title and
 * first author at the top, and a CollectionDetailsAdapter list whose buttons call back into the
 * ActionCollection methods here. The favourite toggle changes the in-memory collection, writes it
 * through DatabaseHelper and refreshes the adapter before the web-service call starts, so the
 * screen shows the new state at once. Every web-service callback is empty, so the stored state
 * stays as set locally whatever the server answers. onResume re-reads the stored row so that the
 * toggle starts from the latest state.
 */
package com.ralsalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsalin.R;
import com.ralsalin.adapters.CollectionDetailsAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.Constants;
import com.ralsalin.webservice.callbacks.AddFavCollectionListener;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.RemoveFavCollectionListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

/**
 * Activity that shows the details of a collection and lets the user add it to or remove it from
 * his/her collections
 */
public class CollectionDetailActivity2 extends Activity implements CollectionDetailsAdapter.ActionCollection,
        AddFavCollectionListener, RemoveFavCollectionListener, AppTokenCreationListener {

    /**
     * Replaced by the stored row in onResume and changed by onButtonPressed; every option hands
     * this object on.
     */
    private CollectionDAO collectionDAO;
    private CollectionDetailsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_detail);

        // getSerializableExtra returns null when the extra is absent, and the next line would then
        // throw, so every caller must put a CollectionDAO under "library".
        collectionDAO = (CollectionDAO) getIntent().getSerializableExtra("library");
        getActionBar().setTitle(collectionDAO.getTitle());

        // Images are cached in memory and on disk, EXIF orientation is applied, and RGB_565 stores
        // 2 bytes per pixel instead of 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageView cover = (ImageView) findViewById(R.id.collectionCover);
        ImageLoader.getInstance().displayImage(collectionDAO.getImageUrl(), cover, options);

        TextView title = (TextView) findViewById(R.id.collectionTitle);
        title.setText(collectionDAO.getTitle());
        TextView author = (TextView) findViewById(R.id.collectionAuthor);
        // Only the first author is shown; with a null or empty array the view keeps whatever text
        // the layout gives it.
        if (collectionDAO.getAuthors() != null && collectionDAO.getAuthors().length > 0) {
            author.setText(collectionDAO.getAuthors()[0].getName());
        }

        ListView list = (ListView) findViewById(R.id.collectionDetails);
        adapter = new CollectionDetailsAdapter(this, collectionDAO, this);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The favourite state may have changed elsewhere (e.g. in My collections) since the extra
        // was made.
        CollectionDAO stored = DatabaseHelper.getInstance().getCollectionById(collectionDAO.getId());
        // When no stored row is returned, the collection from the extra is kept as it is.
        if (stored != null) {
            collectionDAO = stored;
            adapter.updateCollection(collectionDAO);
        }
    }

    @Override
    public void onButtonPressed() {
        // The new state is derived from the current one, so two presses return to the start: false
        // becomes true, then false again.
        boolean isFav = !collectionDAO.isFav();
        collectionDAO.setFav(isFav);
        if (!isFav) {
            // As in My collections: a collection added back later opens in the preview again.
            collectionDAO.setCurrentNuggetID(0);
        }
        // Storage and adapter are updated before the request, so the change shows even when the
        // request fails.
        DatabaseHelper.getInstance().updateCollection(collectionDAO);
        adapter.updateCollection(collectionDAO);

        if (isFav) {
            // The activity is passed for both listener parameters; it implements the add, remove
            // and token listeners, and all of them are empty.
            WSNuggetManager.INSTANCE.addFavCollection(collectionDAO.getId(), this, this);
        } else {
            WSNuggetManager.INSTANCE.removeFavCollection(collectionDAO.getId(), this, this);
        }
    }

    @Override
    public void onLink1() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(collectionDAO.getAmazonLink())));
    }

    @Override
    public void onLink2() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(collectionDAO.getAudibleLink())));
    }

    @Override
    public void onOption1() {
        Intent intent = new Intent(Constants.getContext(), NuggetsPreviewActivity.class);
        // The preview receives this object, so it carries the favourite state that was just
        // toggled.
        intent.putExtra("library", collectionDAO);
        startActivity(intent);
    }

    @Override
    public void onOption2() {
        startActivity(new Intent(Constants.getContext(), LoginActivity.class));
    }

    @Override
    public void onOption3() {
        startActivity(new Intent(Constants.getContext(), ActivitySecretInfo.class));
    }

    @Override
    public void onAddFavCollectionSuccess() {

    }

    @Override
    public void onAddFavCollectionError(WSError error) {

    }

    @Override
    public void onRemoveFavCollectionSuccess() {

    }

    @Override
    public void onRemoveFavCollectionError(WSError error) {

    }

    @Override
    public void onAppTokenCreationSuccess() {

    }

    @Override
    public void onAppTokenCreationError(WSError error) {

    }
}
