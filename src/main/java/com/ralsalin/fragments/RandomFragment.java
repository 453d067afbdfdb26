/*
 * Shows random nuggets as a swipeable card stack, with like, dislike and share buttons and a shake
 * gesture that undoes the last swipe. onCreateView builds the view once and either uses a
 * preloaded list from Constants or asks WSNuggetManager for a batch. onGetRandomNuggetsSuccess
 * then waits for the batch's first image and afterLoadingFirstImage turns the batch into cards.
 * randomNuggets and the adapter's cards are kept in the same order, so currentIndex, the number of
 * dismissed cards, is also the position of the top card. The accelerometer listener is registered
 * in onResume and removed in onPause.
 */
package com.ralsalin.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsalin.R;
import com.ralsalin.activities.CollectionDetailActivity2;
import com.ralsalin.activities.FavouriteGalleryActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.tinder.CardContainer;
import com.ralsalin.tinder.CardModel;
import com.ralsalin.tinder.Orientations;
import com.ralsalin.tinder.SimpleCardStackAdapter;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetRandomNuggetsListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The fragment itself is the nugget callback, the token callback and the sensor listener, so every
 * fetch passes this twice.
 */
public class RandomFragment extends Fragment implements GetRandomNuggetsListener, AppTokenCreationListener, SensorEventListener {
    /**
     * The speed value computed in onSensorChanged must exceed this for a sample to count as
     * forceful.
     */
    private static final int FORCE_THRESHOLD = 1500;
    /**
     * Samples that arrive less than this many milliseconds after the last processed one are
     * ignored.
     */
    private static final int TIME_THRESHOLD = 100;
    /**
     * If more than this many milliseconds pass after the last forceful sample, the shake count
     * starts again from zero.
     */
    private static final int SHAKE_TIMEOUT = 500;
    /**
     * At least this many milliseconds must pass between two undos.
     */
    private static final int SHAKE_DURATION = 1000;
    /**
     * Number of forceful samples, each within SHAKE_TIMEOUT of the one before, that make up one
     * shake.
     */
    private static final int SHAKE_COUNT = 3;

    public static final String TAG = "RandomFragment";
    /**
     * Kept after the first onCreateView so that later calls return the same view and keep the
     * loaded cards and index.
     */
    private View rootView;

    private ImageButton like;
    private ImageButton dislike;
    private ImageButton share;
    private CardContainer cards;
    private RelativeLayout loadingRL;
    private RelativeLayout mainRL;
    private RelativeLayout noData;

    private SimpleCardStackAdapter adapter;

    /**
     * Every nugget received so far, in arrival order, including the ones already swiped away.
     */
    private LinkedList<NuggetDAO> randomNuggets;
    /**
     * Ranges from 0 to randomNuggets.size(); it equals the size once every loaded card has been
     * swiped.
     */
    private int currentIndex;

    private SensorManager sensorMgr;
    /**
     * Time of the last undo.
     */
    private long mLastShake;
    /**
     * Time of the last forceful sample.
     */
    private long mLastForce;
    /**
     * Time of the last processed sample; the next speed is measured against it.
     */
    private long mLastTime;
    /**
     * These start at -1 and hold the axis values of the last processed sample.
     */
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
    private int mShakeCount = 0;

    /**
     * True while a refill fetch is running; the fetch callbacks use it to tell a refill from the
     * first load.
     */
    private boolean loadingMoreData;

    /**
     * Created together with the fragment and used to delay sharing after a card is flung.
     */
    final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom title is set outside the rootView check, so it is put back each time the view
        // is created again.
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        View v = inflater.inflate(R.layout.titleview, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(R.string.title_section1);
        tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
        getActivity().getActionBar().setCustomView(v);

        // Everything in this block runs only once per fragment instance.
        if (rootView == null) {
            setHasOptionsMenu(true);
            randomNuggets = new LinkedList<NuggetDAO>();
            currentIndex = 0;

            rootView = inflater.inflate(R.layout.fragment_random, container, false);

            like = (ImageButton) rootView.findViewById(R.id.like);
            dislike = (ImageButton) rootView.findViewById(R.id.dislike);
            share = (ImageButton) rootView.findViewById(R.id.share);

            cards = (CardContainer) rootView.findViewById(R.id.cards);

            loadingRL = (RelativeLayout) rootView.findViewById(R.id.loading);
            mainRL = (RelativeLayout) rootView.findViewById(R.id.mainContent);
            noData = (RelativeLayout) rootView.findViewById(R.id.noData);

            // The two nugget images pulse in a loop while the loading screen is shown.
            final ImageView nuggetLeft = (ImageView) rootView.findViewById(R.id.nuggetLeft);
            Runnable action = new Runnable() {
                @Override
                public void run() {

                    // sin(input * PI) goes 0, 1, 0 over one cycle, so the scale grows to 1.2 and
                    // shrinks back; at input 0.5 the value is 1 and the image is at 1.2x.
                    Interpolator interpolator = new Interpolator() {
                        @Override
                        public float getInterpolation(float input) {
                            return (float) Math.sin(input * Math.PI);
                        }
                    };

                    // The pivot is the image centre, which needs the measured size; that is why
                    // the animation is posted instead of started at once.
                    ScaleAnimation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                            nuggetLeft.getWidth() / 2,nuggetLeft.getHeight() / 2);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(1500);
                    anim.setInterpolator(interpolator);
                    nuggetLeft.startAnimation(anim);
                }
            };
            // Posting to the view runs the action after layout, when getWidth and getHeight are
            // known.
            nuggetLeft.post(action);

            // The right image starts 750 ms later, half of the 1500 ms cycle, so the two images
            // pulse in turn.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final ImageView nuggetRight = (ImageView) rootView.findViewById(R.id.nuggetRight);
                    Runnable actionR = new Runnable() {
                        @Override
                        public void run() {
                            Interpolator interpolator = new Interpolator() {
                                @Override
                                public float getInterpolation(float input) {

                                    return (float) Math.sin(input * Math.PI);
                                }
                            };

                            ScaleAnimation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                                    nuggetRight.getWidth() / 2,nuggetRight.getHeight() / 2);
                            anim.setRepeatCount(Animation.INFINITE);
                            anim.setDuration(1500);
                            anim.setInterpolator(interpolator);
                            nuggetRight.startAnimation(anim);
                        }
                    };
                    nuggetRight.post(actionR);

                }
            }, 750);

            adapter = new SimpleCardStackAdapter(Constants.getContext());
            cards.setOrientation(Orientations.Orientation.Ordered);

            loadingMoreData = false;

            if (sensorMgr == null) {
                sensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            }

            // The preloaded list is used once and then cleared, so a new instance of this fragment
            // fetches a fresh batch instead.
            if (Constants.nuggetDAOs != null) {
                setupDefaultNuggets(Constants.nuggetDAOs);
                Constants.nuggetDAOs = null;
            } else {
                WSNuggetManager.INSTANCE.fetchRandomNuggets(this, this);
            }

            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons ignore taps for 500 ms, so one tap dismisses one card and a
                    // quick second tap is dropped.
                    like.setClickable(false);
                    dislike.setClickable(false);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            like.setClickable(true);
                            dislike.setClickable(true);
                        }
                    }, 500);
                    cards.like();
                }
            });
            dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same 500 ms lock as the like button.
                    like.setClickable(false);
                    dislike.setClickable(false);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            like.setClickable(true);
                            dislike.setClickable(true);
                        }
                    }, 500);
                    cards.dislike();
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareAction();
                }
            });
        }

        return rootView;
    }

    /**
     * Loads the top card's image, saves it to the media store and offers the apps that accept an
     * image send in a chooser dialog.
     */
    private void onShareAction() {
        // With every loaded card swiped there is no top card to share until more arrive.
        if (currentIndex >= randomNuggets.size()) {
            return;
        }
        final NuggetDAO nuggetDAO = randomNuggets.get(currentIndex);
        ImageLoader.getInstance()
                .loadImage(nuggetDAO.getImageUrl(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Each share writes a new image to the media store; the returned content
                        // URI string is what the chosen app receives.
                        String path = MediaStore.Images.Media.insertImage(Constants.getContext().getContentResolver(), loadedImage, "nugget", null);
                        final Uri uri = Uri.parse(path);

                        final Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("image/png");

                        // The query runs before a package is set, so it lists every app that takes
                        // ACTION_SEND with type image/png.
                        final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
                        List<String> appNames = new ArrayList<String>();
                        for (ResolveInfo info : activities) {
                            appNames.add(info.loadLabel(getActivity().getPackageManager()).toString());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.share_with);
                        // Dialog rows follow the order of activities, so the clicked row number is
                        // also the index into that list.
                        builder.setItems(appNames.toArray(new CharSequence[appNames.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                ResolveInfo info = activities.get(item);
                                // Packages whose name contains the checked string get the image
                                // only, with type image/png; all other apps get the nugget text
                                // and the image under a wildcard type.
                                if (info.activityInfo.packageName.contains("com.facebook")) {
                                    sendIntent.setType("image/png");
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                } else {
                                    sendIntent.setType("*/*");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nuggetDAO.getText());
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                }
                                // Setting the package sends the intent straight to the chosen app
                                // instead of opening the system chooser.
                                sendIntent.setPackage(info.activityInfo.packageName);
                                startActivity(sendIntent);

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
    }

    /**
     * Replaces randomNuggets with the given list, builds one card per nugget and swaps the loading
     * screen for the card stack.
     */
    private void setupDefaultNuggets(List<NuggetDAO> nuggetDAOs) {
        randomNuggets.clear();
        randomNuggets.addAll(nuggetDAOs);

        for (NuggetDAO nuggetDAO : randomNuggets) {
            CardModel card = new CardModel(nuggetDAO);
            adapter.add(card);

            setupCardListener(card);
        }

        cards.setAdapter(adapter);
        loadingRL.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);
        mainRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is only registered while the fragment is resumed, so shakes are not picked
        // up in the background.
        if (sensorMgr != null) {
            sensorMgr.registerListener(this,
                    sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * A failed refill only clears the flag, so the next qualifying swipe can try again; a failed
     * first load shows the no-data screen.
     */
    @Override
    public void onGetRandomNuggetsError(WSError error) {
        if (loadingMoreData) {
            loadingMoreData= false;
        } else {
            loadingRL.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetRandomNuggetsSuccess(final List<NuggetDAO> nuggetDAOs) {
        // An empty answer is handled as a failed load: nothing to show, or nothing more.
        if (nuggetDAOs.isEmpty()) {
            // The null error is only passed on; the error callback does not read it.
            onGetRandomNuggetsError(null);
            return;
        }
        // Nuggets are added to the list at once, before their cards exist, so positions in
        // randomNuggets run ahead of the adapter until afterLoadingFirstImage runs.
        randomNuggets.addAll(nuggetDAOs);

        // The first image is cached in memory and on disk, keeping EXIF data and a full ARGB_8888
        // bitmap.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // Cards are built only after the image of the batch's first nugget has loaded. A failed
        // load continues the same way, so a broken image never holds up the stack.
        ImageLoader.getInstance()
                .loadImage(nuggetDAOs.get(0).getImageUrl(), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        afterLoadingFirstImage(nuggetDAOs);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        afterLoadingFirstImage(nuggetDAOs);
                    }
                });
    }

    /**
     * Builds the batch's cards and stores any collections that the database does not hold yet,
     * each id at most once, in one insert.
     */
    private void afterLoadingFirstImage(final List<NuggetDAO> nuggetDAOs) {
        List<CollectionDAO> allCollections = DatabaseHelper.getInstance().getAllCollections();

        final List<Integer> toInsertIds = new LinkedList<Integer>();
        final List<CollectionDAO> toInsert = new LinkedList<CollectionDAO>();
        for (NuggetDAO nuggetDAO : nuggetDAOs) {
            // Example: collection ids 4, 4 and 7 with 7 already stored give toInsertIds [4] and a
            // single collection to insert.
            int collectionID = nuggetDAO.getNuggetCollection().getId();

            boolean found = false;
            for (CollectionDAO storedCollection : allCollections) {
                if (storedCollection.getId() == collectionID) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (!toInsertIds.contains(collectionID)) {
                    toInsertIds.add(collectionID);
                    toInsert.add(nuggetDAO.getNuggetCollection());
                }
            }

            CardModel card = new CardModel(nuggetDAO);
            // A refill uses addWithoutNotify on the adapter already attached to the container; the
            // first load uses add and attaches the adapter below.
            if (loadingMoreData) {
                adapter.addWithoutNotify(card);
            } else {
                adapter.add(card);
            }
            setupCardListener(card);
        }

        if (toInsert.size() > 0) {
            DatabaseHelper.getInstance().insertCollections(toInsert);
        }

        // Only the first load attaches the adapter and shows the main content; a refill just ends
        // the loading state.
        if (loadingMoreData) {
            loadingMoreData= false;
        } else {
            cards.setAdapter(adapter);
            loadingRL.setVisibility(View.GONE);
            noData.setVisibility(View.GONE);
            mainRL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires a card's dismiss, share and click events to the fragment's shared list and index.
     */
    private void setupCardListener(CardModel card) {
        card.setOnCardDimissedListener(new CardModel.OnCardDimissedListener() {

            @Override
            public void onLike() {
                // The index is advanced first, so currentIndex - 1 is the card just dismissed.
                currentIndex++;

                // The nugget is marked as liked and dirty and written to the database.
                NuggetDAO nuggetDAOClick = randomNuggets.get(currentIndex - 1);
                nuggetDAOClick.setFav(true);
                nuggetDAOClick.setDirty(true);

                DatabaseHelper.getInstance().updateOrInsertNugget(nuggetDAOClick);

                // The hint toast appears only on the very first swipe; the flag is then stored as
                // false.
                if (SharedPreferencesManager.INSTANCE.getBooleanValueFromSharedPreferences("first.swipe")) {
                    SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "first.swipe");
                    Toast.makeText(Constants.getContext(), R.string.first_swipe, Toast.LENGTH_SHORT).show();
                }
                ((MainActivity) getActivity()).mixPanelRandomLike(nuggetDAOClick.getId(), true);

                // Remaining cards are size minus currentIndex; a fetch starts when none remain or
                // exactly 10 remain and no fetch is running. Example: with 20 nuggets the tenth
                // swipe leaves 10 and starts a refill; if that fails, the next try is when 0
                // remain.
                if ((randomNuggets.size() - currentIndex < 1 || randomNuggets.size() - currentIndex == 10) && !loadingMoreData) {
                    loadingMoreData = true;
                    WSNuggetManager.INSTANCE.fetchRandomNuggets(RandomFragment.this, RandomFragment.this);
                }

                // The overlay shows only while its flag is set and the stored swipe count is
                // exactly 9; showOverlayBookInfo clears the flag.
                if (SharedPreferencesManager.INSTANCE.getBooleanValueFromSharedPreferences("overlay.book.info") &&
                        SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("no.of.swipes") == 9) {
                    showOverlayBookInfo();
                }
            }

            @Override
            public void onDislike() {
                // Same steps as onLike, but the nugget is stored with fav set to false.
                currentIndex++;

                NuggetDAO nuggetDAOClick = randomNuggets.get(currentIndex - 1);
                nuggetDAOClick.setFav(false);
                nuggetDAOClick.setDirty(true);

                DatabaseHelper.getInstance().updateOrInsertNugget(nuggetDAOClick);

                if (SharedPreferencesManager.INSTANCE.getBooleanValueFromSharedPreferences("first.swipe")) {
                    SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "first.swipe");
                    Toast.makeText(Constants.getContext(), R.string.first_swipe, Toast.LENGTH_SHORT).show();
                }
                ((MainActivity) getActivity()).mixPanelRandomLike(nuggetDAOClick.getId(), false);

                // Same refill rule as in onLike.
                if ((randomNuggets.size() - currentIndex < 1 || randomNuggets.size() - currentIndex == 10) && !loadingMoreData) {
                    loadingMoreData = true;
                    WSNuggetManager.INSTANCE.fetchRandomNuggets(RandomFragment.this, RandomFragment.this);
                }

                if (SharedPreferencesManager.INSTANCE.getBooleanValueFromSharedPreferences("overlay.book.info") &&
                        SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("no.of.swipes") == 9) {
                    showOverlayBookInfo();
                }
            }

            @Override
            public void onShare() {
                Log.d("Fling", "ON SHARE AFTER DELAY");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShareAction();
                    }
                }, 500);
            }
        });

        card.setOnClickListener(new CardModel.OnClickListener() {
            @Override
            public void OnClickListener() {
                // currentIndex points at the top card, which is the one clicked.
                NuggetDAO nuggetDAOClick = randomNuggets.get(currentIndex);
                Intent intent = new Intent(Constants.getContext(), FavouriteGalleryActivity.class);
                intent.putExtra("nugget", nuggetDAOClick);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onAppTokenCreationSuccess() {
    }

    /**
     * A failed token request ends loading and shows the no-data screen.
     */
    @Override
    public void onAppTokenCreationError(WSError error) {
        loadingRL.setVisibility(View.GONE);
        noData.setVisibility(View.VISIBLE);
    }

    // Called to preparing initial options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_info, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.info:
                showInfo();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Does nothing when no top card is left or the collection is not in the database.
     */
    private void showInfo() {
        if (randomNuggets.size() > currentIndex) {
            NuggetDAO nuggetDAO = randomNuggets.get(currentIndex);
            int collectionID = nuggetDAO.getCollectionID();
            // A collection id of 0 means the nugget carries no id of its own, so the id of its
            // embedded collection is used instead.
            if (collectionID == 0) {
                collectionID = nuggetDAO.getNuggetCollection().getId();
            }
            CollectionDAO collectionDAO = DatabaseHelper.getInstance().getCollectionById(collectionID);
            if (collectionDAO != null) {
                Intent intent = new Intent(Constants.getContext(), CollectionDetailActivity2.class);
                intent.putExtra("library", collectionDAO);
                startActivity(intent);
            }
        }
    }

    /**
     * Detects a shake from accelerometer samples and undoes the last swipe when one is found.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        long now = System.currentTimeMillis();

        // The shake count is cleared when the last forceful sample is more than 500 ms old, so
        // only quick bursts add up.
        if ((now - mLastForce) > SHAKE_TIMEOUT) {
            mShakeCount = 0;
        }

        if ((now - mLastTime) > TIME_THRESHOLD) {
            long diff = now - mLastTime;
            // Speed is the change in the sum of the three axes per millisecond, scaled by 10000.
            // Example: a change of 20 over 110 ms gives about 1818, which is above 1500.
            float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ) / diff * 10000;
            if (speed > FORCE_THRESHOLD) {
                // The third forceful sample in a burst triggers an undo, but only if more than
                // 1000 ms have passed since the last one.
                if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                    mLastShake = now;
                    mShakeCount = 0;
                    Log.d("sensor", "shake detected w/ speed: " + speed);
                    undoNugget();
                }

                // mLastForce is updated on every forceful sample, whether or not an undo fired.
                mLastForce = now;
            }

            // The baseline moves only when a sample is processed, so skipped samples do not
            // shorten the time gap.
            mLastTime = now;
            mLastX = x;
            mLastY = y;
            mLastZ = z;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Moves the index back one and rebuilds a new adapter from positions currentIndex onward, so
     * the previous card comes back on top. The fav value already written for that nugget is not
     * changed here.
     */
    private void undoNugget() {
        if (currentIndex > 0) {
            currentIndex--;
            int index = 0;
            adapter = new SimpleCardStackAdapter(Constants.getContext());
            for (NuggetDAO nuggetDAO : randomNuggets) {
                if (index >= currentIndex) {
                    CardModel card = new CardModel(nuggetDAO);
                    adapter.add(card);
                    setupCardListener(card);
                }

                index++;
            }

            cards.setAdapter(adapter);
            ((MainActivity) getActivity()).mixPanelUndo();
        }
    }

    private void showOverlayBookInfo() {
        // The flag is cleared before the dialog is shown, so the overlay appears once.
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "overlay.book.info");
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.overlay_book_info);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent background over the full-screen theme lets the screen behind the overlay
        // stay visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        ImageButton overlayInfo = (ImageButton) dialog.findViewById(R.id.overlayInfo);
        overlayInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay's button closes it and then opens the same collection info as the
                // menu item.
                dialog.dismiss();
                showInfo();
            }
        });
    }
}
