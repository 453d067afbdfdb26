/*
 * Keeps up to MAX_VISIBLE adapter cards on screen and turns gestures on the top card into a like,
 * a dislike, a share or a return to rest. mCards holds the shown cards top first, while each new
 * card is added as the lowest child so it is drawn beneath the others. mNextAdapterIndex marks the
 * next adapter item to show and only grows until reset. Adapter changes arrive through
 * mDataSetObserver, and touches pass through onInterceptTouchEvent and then onTouchEvent. Each
 * dismissal takes the card out of mCards at once, refills the stack, and removes the card's view
 * when its fly-out animation ends.
 */
package com.ralsalin.tinder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ralsalin.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A stack of cards from a SimpleCardStackAdapter. The top card follows a drag; a fling or a drag
 * past a third of the width to the right likes it, to the left dislikes it, and a fling up shares
 * it and puts it back. like() and dislike() do the same as the flings. A tap on the top card calls
 * its OnClickListener. Every like or dislike adds one to the "no.of.swipes" preference.
 */
public class CardContainer extends FrameLayout {

    private static final int MAX_VISIBLE = 4;
    private static final int DISMISS_DURATION = 300;

    /**
     * The cards on screen, top card first.
     */
    private final List<View> mCards = new ArrayList<View>();
    /**
     * Used only to tilt cards created while the orientation is Disordered.
     */
    private final Random mRandom = new Random();
    private SimpleCardStackAdapter mAdapter;
    /**
     * Reset to 0 only by reset, so no card is shown twice between rebuilds.
     */
    private int mNextAdapterIndex;
    /**
     * Read only when a card is created, so a change affects later cards only.
     */
    private Orientations.Orientation mOrientation = Orientations.Orientation.Ordered;

    private final int mTouchSlop;
    private final float mFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    /**
     * Rotation of the top card at touch down, so a Disordered tilt survives a drag and is restored
     * by putBack.
     */
    private float mRestRotation;

    /**
     * onChanged only tops up the stack and keeps the cards already shown; onInvalidated rebuilds
     * the stack from adapter position 0.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            ensureFull();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public CardContainer(Context context) {
        this(context, null);
    }

    public CardContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 600 dp per second in pixels; at density 2 a fling must pass 1200 px/s.
        mFlingVelocity = 600 * getResources().getDisplayMetrics().density;
    }

    public void setOrientation(Orientations.Orientation orientation) {
        mOrientation = orientation;
    }

    public void setAdapter(SimpleCardStackAdapter adapter) {
        // Unhooks the old adapter so it no longer refills this container; the new adapter must not
        // be null, because it is dereferenced next.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mAdapter.mContainer = null;
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mAdapter.mContainer = this;
        reset();
    }

    private void reset() {
        // Also drops cards that are still animating out.
        removeAllViews();
        mCards.clear();
        mNextAdapterIndex = 0;
        ensureFull();
    }

    /**
     * Puts the next cards of the adapter under the stack until MAX_VISIBLE are on screen.
     */
    void ensureFull() {
        // Stops at MAX_VISIBLE cards, at the end of the adapter, or with no adapter. With 10 items
        // and 4 shown, one dismissal leaves 3, so item 4 is added.
        while (mAdapter != null && mCards.size() < MAX_VISIBLE && mNextAdapterIndex < mAdapter.getCount()) {
            final CardModel model = mAdapter.getItem(mNextAdapterIndex);
            final View card = mAdapter.getView(mNextAdapterIndex, null, this);
            mNextAdapterIndex++;

            // dismissTop and share read the model back from this tag.
            card.setTag(model);
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps on a card that is no longer at the top of the stack, such as
                    // one still sliding out.
                    if (!mCards.isEmpty() && mCards.get(0) == v && model.getOnClickListener() != null) {
                        model.getOnClickListener().OnClickListener();
                    }
                }
            });
            if (mOrientation == Orientations.Orientation.Disordered) {
                // A random tilt from -4 up to, but not including, 4 degrees.
                card.setRotation(mRandom.nextFloat() * 8 - 4);
            }
            // Child index 0 draws the new card beneath the existing ones, matching its place at
            // the end of mCards.
            addView(card, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mCards.add(card);
        }
    }

    public void like() {
        dismissTop(true);
    }

    public void dislike() {
        dismissTop(false);
    }

    private void dismissTop(boolean liked) {
        if (mCards.isEmpty()) {
            return;
        }
        // Removing the card from the list first makes the next card the top for touches and
        // ensureFull while this one still animates.
        final View card = mCards.remove(0);
        CardModel model = (CardModel) card.getTag();

        // The larger width still sends the card off screen when the container has not been laid
        // out yet; with a width of 1080 the card moves 1620 px.
        float width = Math.max(getWidth(), card.getWidth());
        card.animate()
                .translationX(liked ? width * 1.5f : -width * 1.5f)
                .rotation(liked ? 30 : -30)
                .setDuration(DISMISS_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(card);
                    }
                });

        // A read followed by a write; a missing key reads as 0, so the first dismissal stores 1.
        int swipes = SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("no.of.swipes");
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(swipes + 1, "no.of.swipes");

        ensureFull();

        if (model.getOnCardDimissedListener() != null) {
            if (liked) {
                model.getOnCardDimissedListener().onLike();
            } else {
                model.getOnCardDimissedListener().onDislike();
            }
        }
    }

    private void share() {
        // Only called from onTouchEvent after its empty check; the card stays at the top of the
        // stack.
        View card = mCards.get(0);
        putBack(card);
        CardModel model = (CardModel) card.getTag();
        if (model.getOnCardDimissedListener() != null) {
            model.getOnCardDimissedListener().onShare();
        }
    }

    private void putBack(View card) {
        card.animate()
                .translationX(0)
                .translationY(0)
                .rotation(mRestRotation)
                .setDuration(DISMISS_DURATION / 2)
                .setListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns true once the finger has moved past the slop, which takes the rest of the
        // gesture away from the card view and sends it to onTouchEvent.
        if (mCards.isEmpty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(ev);
                if (Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                // Up, cancel and pointer events end any drag, so the next gesture starts fresh.
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCards.isEmpty()) {
            return false;
        }
        View top = mCards.get(0);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Reached here when no card took the touch; onInterceptTouchEvent has recorded it.
            return true;
        }
        // The tracker is null after stopTracking and until the next down, so stray events are
        // refused.
        if (mVelocityTracker == null) {
            return false;
        }
        mVelocityTracker.addMovement(ev);
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Keeps ancestors such as a pager from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    // 15 degrees per full container width; dx = 540 on a width of 1080 adds 7.5
                    // degrees to the rest rotation.
                    top.setRotation(mRestRotation + (getWidth() == 0 ? 0 : 15 * dx / getWidth()));
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocities in pixels per second, matching mFlingVelocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();
                // Checked first: the fling is fast and upward, mostly vertical, and the finger
                // ends above where it started.
                if (vy < -mFlingVelocity && Math.abs(vy) > Math.abs(vx) && dy < 0) {
                    share();
                } else if ((vx > mFlingVelocity && dx > 0) || dx > getWidth() / 3f) {
                    dismissTop(true);
                } else if ((vx < -mFlingVelocity && dx < 0) || dx < -getWidth() / 3f) {
                    dismissTop(false);
                } else {
                    putBack(top);
                }
                // Recycles the tracker, so later moves are refused until the next down.
                stopTracking();
                break;
            case MotionEvent.ACTION_CANCEL:
                putBack(top);
                stopTracking();
                break;
            default:
                break;
        }
        return true;
    }

    private void startTracking(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        // Safe to read index 0, because onInterceptTouchEvent returns early when the stack is
        // empty.
        mRestRotation = mCards.get(0).getRotation();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void stopTracking() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
