/*
 * Replaces ViewPager's scroller through reflection with one whose durations are scaled by a
 * factor, and tints the dots array to follow the selected page. It also watches each touch gesture
 * on its way to the pager. A gesture that ends more than the touch slop to the left of where it
 * began, while the last page is showing, calls the listener.
 */
package com.ralsalin.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.ralsalin.R;

import java.lang.reflect.Field;

/**
 * Wizard pager: highlights the dot of the current page, scrolls more slowly when asked, and
 * reports a swipe to the left on the last page.
 */
public class ParallaxViewPager extends ViewPager {

    /**
     * Optional; no dots are tinted until setDots is called.
     */
    private TextView[] dots;
    private ScrollerCustomDuration mScroller;
    private OnSwipeOutListener mListener;
    private float mStartDragX;
    private int mTouchSlop;

    public ParallaxViewPager(Context context) {
        super(context);
        init();
    }

    public ParallaxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // ViewPager keeps its Scroller private; a Scroller with a duration factor replaces it.
        try {
            // If this fails, mScroller stays null and setScrollDurationFactor does nothing.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            mScroller = new ScrollerCustomDuration(getContext());
            scroller.set(this, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
    }

    public void setDots(TextView[] dots) {
        this.dots = dots;
        // Tints the dots for the current page at once, without waiting for the next page change.
        updateDots(getCurrentItem());
    }

    /**
     * The last dot stays highlighted on the pages beyond the number of dots.
     */
    private void updateDots(int position) {
        if (dots == null) {
            return;
        }
        // Clamps the page to the last dot: page 5 with 3 dots highlights dot 2. With no dots the
        // loop does nothing.
        int selected = Math.min(position, dots.length - 1);
        for (int i = 0; i < dots.length; i++) {
            if (i == selected) {
                dots[i].setTextColor(getResources().getColor(R.color.tw__solid_white));
            } else {
                dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (mScroller != null) {
            mScroller.setScrollDurationFactor(scrollFactor);
        }
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                // For example, with a slop of 16 px, a touch down at x = 300 and up at x = 200 on
                // the last page gives 100 > 16, so the listener fires.
                if (mListener != null && getAdapter() != null
                        && getCurrentItem() == getAdapter().getCount() - 1
                        && mStartDragX - ev.getX() > mTouchSlop) {
                    mListener.onSwipeOutAtEnd();
                }
                break;
            default:
                break;
        }
        // The event still reaches ViewPager, so paging works as usual.
        return super.dispatchTouchEvent(ev);
    }

    public interface OnSwipeOutListener {
        void onSwipeOutAtEnd();
    }

    private static class ScrollerCustomDuration extends Scroller {

        private static final Interpolator sInterpolator = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // A quintic ease-out: (t - 1)^5 + 1 maps 0 to 0, 1 to 1 and 0.5 to about 0.97.
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };

        private double mScrollFactor = 1;

        public ScrollerCustomDuration(Context context) {
            super(context, sInterpolator);
        }

        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Scales only the duration passed to this overload; a factor of 2 turns 600 ms into
            // 1200.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
