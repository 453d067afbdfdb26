/*
 * Shows every nugget of one collection, passed in as the 'library' extra, in a three-column grid
 * whose first row is a full-width parallax header with the collection cover and a blurred copy of
 * it. onCreate starts pulsing placeholder animations, asks WSNuggetManager for the nuggets and
 * wires NuggetGridAdapter; the listener callbacks then either fill the grid or show the no-data
 * view. Scrolling the header fades in the action bar background and title through
 * AlphaForegroundColorSpan, and tapping a nugget stores it as the collection's current nugget
 * before opening CollectionNuggetsActivity. After the first resume, each later resume reloads the
 * collection from DatabaseHelper.
 */
package com.ralsalin.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsalin.R;
import com.ralsalin.adapters.NuggetGridAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.BlurTask;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetNuggetsForCollectionListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Activity that is used to present all the Nuggets for a specific collection
 */
public class NuggetsPreviewActivity extends Activity implements BlurTask.Listener, NuggetGridAdapter.OnParallaxScroll,
        NuggetGridAdapter.OnClickEvent, AppTokenCreationListener, GetNuggetsForCollectionListener {

    private RecyclerView recyclerView;
    private NuggetGridAdapter mAdapterGrid;
    private ImageView mHeaderPicture;
    private ImageView mHeaderLogo;
    private CollectionDAO collectionDAO;
    private SpannableString mSpannableString;
    private AlphaForegroundColorSpan mAlphaForegroundColorSpan;

    private DisplayImageOptions options;
    private BlurTask task;

    private RelativeLayout loadingRL;
    private RelativeLayout noData;

    /**
     * The adapter is given this same list in its constructor and via setData, getItemCount reads
     * its size, and onClick publishes it to Constants.
     */
    private List<NuggetDAO> mDataSet;
    /**
     * Static, so it is shared by all instances; onCreate resets it to 0 and onResume checks it
     * before incrementing, letting the first resume of a fresh instance skip the database reload.
     */
    private static int resumeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay feature must be requested before setContentView or the framework throws; it
        // lets content draw beneath the transparent action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.fragment_nuggets_preview);
        setupActionBar();

        resumeCount = 0;
        // Callers must supply the collection under 'library'; the title is read from it below
        // without a null check.
        collectionDAO = (CollectionDAO) getIntent().getSerializableExtra("library");

        //Used when the scrolling view starts to scroll
        int titleColor = getResources().getColor(R.color.tw__solid_white);
        mSpannableString = new SpannableString(collectionDAO.getTitle());
        // The span starts with solid white and alpha 0, since mAlpha stays 0 until a scroll sets
        // it.
        mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(titleColor);

        loadingRL = (RelativeLayout) findViewById(R.id.loading);
        noData = (RelativeLayout) findViewById(R.id.noData);

        //Animations for nuggets displayed while the data is being loaded
        final ImageView nuggetLeft = (ImageView) findViewById(R.id.nuggetLeft);
        // Posting to the view defers the animation until after layout, so getWidth and getHeight
        // give the real size and the pivot lands at the center.
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                Interpolator interpolator = new Interpolator() {

                    @Override
                    public float getInterpolation(float input) {
                        // sin(input·π) rises from 0 to 1 at mid-cycle and back to 0, so each 1500
                        // ms cycle scales up to 1.2 and returns to 1; at 375 ms, input 0.25 gives
                        // about 0.71, a scale of about 1.14.
                        return (float) Math.sin(input * Math.PI);
                    }
                };
                ScaleAnimation anim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, nuggetLeft.getWidth() / 2, nuggetLeft.getHeight() / 2);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(1500);
                anim.setInterpolator(interpolator);
                nuggetLeft.startAnimation(anim);
            }
        };
        nuggetLeft.post(action);

        //Start the right nugget animation with a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Started 750 ms later, half a 1500 ms cycle, so the right nugget peaks while the
                // left one is back at rest and the two pulse alternately.
                final ImageView nuggetRight = (ImageView) findViewById(R.id.nuggetRight);
                final Runnable actionR = new Runnable() {
                    @Override
                    public void run() {
                        Interpolator interpolator = new Interpolator() {

                            @Override
                            public float getInterpolation(float input) {

                                return (float) Math.sin(input * Math.PI);
                            }
                        };
                        ScaleAnimation anim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, nuggetRight.getWidth() / 2, nuggetRight.getHeight() / 2);
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setDuration(1500);
                        anim.setInterpolator(interpolator);
                        nuggetRight.startAnimation(anim);
                    }
                };
                nuggetRight.post(actionR);


            }
        }, 750);

        //Options for Universal Image Loader
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler()).build();

        //Recycler view used to display all the nuggets for a collection
        recyclerView = (RecyclerView) findViewById(R.id.collectionsRV);
        // Three spans per row; getSpanSize gives position 0, the header, all three spans and every
        // other position one, so nuggets fill rows of three below it.
        GridLayoutManager manager = new GridLayoutManager(Constants.getContext(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // Kept hidden behind the loading view until onGetNuggetsForCollectionSuccess shows it.
        recyclerView.setVisibility(View.GONE);

        mDataSet = new LinkedList<>();


        //Fetch all the nuggets for this collection
        WSNuggetManager.INSTANCE.fetchNuggetsForCollection(collectionDAO.getId(), this, this);

        // Built on mDataSet, the list whose size getItemCount below reports.
        mAdapterGrid = new NuggetGridAdapter(mDataSet);

        //Inflate header layout
        View header = getLayoutInflater().inflate(R.layout.header_preview, recyclerView, false);
        mHeaderLogo = (ImageView) header.findViewById(R.id.image);
        mHeaderPicture = (ImageView) header.findViewById(R.id.blurImage);

        //Load the collection cover and blur it for the header
        ImageLoader.getInstance()
                .displayImage(collectionDAO.getImageUrl(), mHeaderLogo, options, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        //Mutable copy of the bitmap for blurring
                        Bitmap mutableBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                        // The loaded bitmap is copied to a mutable ARGB_8888 bitmap for BlurTask;
                        // the task is kept in the field so onBlurOperationFinished can fetch its
                        // blurred result.
                        task = new BlurTask(Constants.getContext(), NuggetsPreviewActivity.this, mutableBitmap, 15);
                    }

                });
        mAdapterGrid.setShouldClipView(true);
        // The header view and RecyclerView go to the adapter, which reports header scrolling back
        // through onParallaxScroll.
        mAdapterGrid.setParallaxHeader(header, recyclerView);
        mAdapterGrid.setData(mDataSet);
        mAdapterGrid.setOnParallaxScroll(this);
        mAdapterGrid.setOnClickEvent(this);

        //Adapter behaviour in recycler view
        mAdapterGrid.implementRecyclerAdapterMethods(new NuggetGridAdapter.RecyclerAdapterMethods() {

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                final ViewHolder holder = (ViewHolder) viewHolder;
                final NuggetDAO item = mAdapterGrid.getData().get(i);

                // Each cell loads its nugget image with the shared options; the progress bar is
                // hidden on both success and failure, so it never stays spinning.
                ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.image, options, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                holder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                        , new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                // Whole-percent progress by integer math: 350 of 1000 bytes gives
                                // 350*100/1000 = 35.
                                holder.progressBar.setProgress(current * 100 / total);
                            }
                        });
                // Visibility value 3 is the only one that shows the secret badge; every other
                // value hides it, which also clears a badge left on a recycled holder.
                if (item.getVisibility() == 3) {
                    holder.secret.setVisibility(View.VISIBLE);
                } else {
                    holder.secret.setVisibility(View.GONE);
                }
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return new ViewHolder(getLayoutInflater().inflate(R.layout.nugget_preview_grid_item, viewGroup, false));
            }

            @Override
            public int getItemCount() {
                // Counts mDataSet directly rather than the adapter's getData list.
                return mDataSet.size();
            }
        });
        recyclerView.setAdapter(mAdapterGrid);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Fetch Collection information from PERSISTENCE layer
        if (resumeCount > 0) {
            // Runs only from the second resume on, when the collection may have changed in a later
            // screen; it is reread by id, replacing the intent's copy.
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            collectionDAO = databaseHelper.getCollectionById(collectionDAO.getId());
        }
        resumeCount++;
    }

    //Helper method for setting Alpha for Title, when a scroll is performed
    private void setTitleAlpha(float alpha) {
        // The alpha goes into the span, which applies it in updateDrawState; a fresh title view is
        // inflated on every call and set as the custom action bar view.
        mAlphaForegroundColorSpan.setAlpha(alpha);
        mSpannableString.setSpan(mAlphaForegroundColorSpan, 0, mSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        View v = LayoutInflater.from(this).inflate(R.layout.titleview, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(mSpannableString);
        tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());

        //Custom ActionBar view on scroll performed
        getActionBar().setCustomView(v);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        // Starts fully transparent; onParallaxScroll later replaces the background as the header
        // scrolls.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

    }

    //Callback for error in retrieving the app token
    @Override
    public void onAppTokenCreationError(WSError error) {
        // A token failure ends loading the same way a failed fetch does, showing the no-data view.
        loadingRL.setVisibility(View.GONE);
        noData.setVisibility(View.VISIBLE);
    }

    //Callback for success in retrieving the app token
    @Override
    public void onAppTokenCreationSuccess() {

    }

    //Callback for error in retrieving all the nuggets associated with a specific collection
    @Override
    public void onGetNuggetsForCollectionError(WSError error) {
        loadingRL.setVisibility(View.GONE);
        noData.setVisibility(View.VISIBLE);
    }

    //Callback for success in retrieving all the nuggets associated with a specific collection
    @Override
    public void onGetNuggetsForCollectionSuccess(List<NuggetDAO> nuggetDAOs) {
        loadingRL.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Clearing first means a repeated success does not duplicate items; each nugget is then
        // added at its own index through the adapter.
        mDataSet.clear();

        for (int i = 0; i < nuggetDAOs.size(); i++) {
            mAdapterGrid.addItem(nuggetDAOs.get(i), i);
        }

        // Setting the adapter again makes the RecyclerView rebind all rows after the additions.
        recyclerView.setAdapter(mAdapterGrid);
    }

    @Override
    public void onParallaxScroll(float percentage, float offset, View parallax) {
        ActionBar actionBar = getActionBar();
        Drawable actionBarBackgroundDrawable = new ColorDrawable(Color.parseColor("#2b2e32"));
        // percentage is scaled by 255 for the drawable alpha, e.g. 0.5 gives Math.round(127.5) =
        // 128, a half-opaque dark bar; the title gets the same fraction.
        actionBarBackgroundDrawable.setAlpha(Math.round(percentage * 255));
        actionBar.setBackgroundDrawable(actionBarBackgroundDrawable);
        setTitleAlpha(percentage);
    }

    @Override
    public void onBlurOperationFinished() {
        // task is set in the cover-loaded callback, and this runs once its blur has finished.
        mHeaderPicture.setImageBitmap(task.getBlurred());
    }

    @Override
    public void onClick(View v, int position) {

        //Set the Nuggets that are to be displayed in the new Activity
        Constants.nuggetsForCollection = mDataSet;

        // Constants.nuggetsForCollection now holds this same list object, not a copy. The tapped
        // nugget becomes the collection's current nugget and is saved before launching; the
        // position also travels as 'positionNugget'.
        NuggetDAO nuggetDAO = mDataSet.get(position);
        collectionDAO.setCurrentNuggetID(nuggetDAO.getId());

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        databaseHelper.updateCollection(collectionDAO);


        Intent intent = new Intent(Constants.getContext(), CollectionNuggetsActivity.class);
        intent.putExtra("library", collectionDAO);
        intent.putExtra("positionNugget", position);
        startActivity(intent);


    }

    @Override
    public void onHeaderClick() {
        showInfo();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        // Home acts as back, the info item opens the detail screen, and any other item falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (item.getItemId() == R.id.info) {
            showInfo();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //Show collection additional information
    private void showInfo() {
        // The header logo is the shared element under 'transition_library_cover'; the detail
        // activity needs a view with that name for the transition to match.
        String transitionName = "transition_library_cover";
        Intent intent = new Intent(Constants.getContext(), CollectionDetailActivity2.class);
        intent.putExtra("library", collectionDAO);

        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, mHeaderLogo, transitionName);
        ActivityCompat.startActivity(this, intent, options.toBundle());

    }

    /**
     * Helper class used to update title when a scroll is performed
     */
    class AlphaForegroundColorSpan extends ForegroundColorSpan {

        private float mAlpha;

        public AlphaForegroundColorSpan(int color) {
            super(color);
        }

        /**
         * Reads the alpha after the parent's fields, the same order writeToParcel writes them.
         */
        public AlphaForegroundColorSpan(Parcel src) {
            super(src);
            mAlpha = src.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(mAlpha);
        }

        /**
         * Only the paint color is replaced, so a new alpha shows on the next redraw of the text.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getAlphaColor());
        }

        public void setAlpha(float alpha) {
            mAlpha = alpha;
        }

        public float getAlpha() {
            return mAlpha;
        }

        /**
         * Alpha fraction times 255 replaces the color's alpha while keeping its RGB: alpha 0.4 on
         * white gives argb(102, 255, 255, 255).
         */
        private int getAlphaColor() {
            int foregroundColor = getForegroundColor();
            return Color.argb((int) (mAlpha * 255), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor));
        }
    }

    /**
     * Holds the progress bar, image and secret badge views of nugget_preview_grid_item, looked up
     * once per holder so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public ImageView image;
        public ImageView secret;


        public ViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            image = (ImageView) itemView.findViewById(R.id.image);
            secret = (ImageView) itemView.findViewById(R.id.secret);

        }
    }
}
