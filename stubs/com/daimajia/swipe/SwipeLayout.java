// Stand-in for com.daimajia.swipe.SwipeLayout of daimajia's AndroidSwipeLayout (not served here).
// The first child is the bottom view (the buttons), the last child the surface; a drag to the
// left opens the row from the right edge.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags only from the right edge; the library's SwipeLayout also offers left, top and bottom drag
 * edges and a setDragEdge call.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * Only onOpen and onClose here; the library's SwipeListener also declares onStartOpen,
     * onStartClose, onUpdate and onHandRelease, which its implementers must provide.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private ShowMode mShowMode = ShowMode.PullOut;
    private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
    private final int mTouchSlop;
    private float mOffset;
    private float mStartOffset;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private boolean mOpen;
    private ValueAnimator mAnimator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        applyOffset();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    public void open(boolean smooth) {
        View bottom = getBottomView();
        moveTo(bottom == null ? 0 : bottom.getWidth(), smooth);
        if (!mOpen) {
            mOpen = true;
            for (SwipeListener listener : new ArrayList<SwipeListener>(mListeners)) {
                listener.onOpen(this);
            }
        }
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
        if (mOpen) {
            mOpen = false;
            for (SwipeListener listener : new ArrayList<SwipeListener>(mListeners)) {
                listener.onClose(this);
            }
        }
    }

    private void moveTo(float offset, boolean smooth) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!smooth) {
            mOffset = offset;
            applyOffset();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, offset);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                applyOffset();
            }
        });
        mAnimator.start();
    }

    private void applyOffset() {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface == null || bottom == null) {
            return;
        }
        surface.setTranslationX(-mOffset);
        if (mShowMode == ShowMode.PullOut) {
            bottom.setTranslationX(bottom.getWidth() - mOffset);
        } else {
            bottom.setTranslationX(0);
        }
        bottom.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            // The bottom view sits against the right edge, under or beside the surface.
            int width = right - left;
            bottomView.layout(width - bottomView.getMeasuredWidth(), bottomView.getTop(), width, bottomView.getBottom());
            if (mOpen) {
                mOffset = bottomView.getWidth();
            }
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfHorizontal(ev);
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = mOffset;
                mDragging = false;
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startDragIfHorizontal(ev)) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    View bottom = getBottomView();
                    float max = bottom == null ? 0 : bottom.getWidth();
                    mOffset = Math.max(0, Math.min(max, mStartOffset - (ev.getX() - mDownX)));
                    applyOffset();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    View bottom = getBottomView();
                    if (bottom != null && mOffset > bottom.getWidth() / 2f) {
                        open(true);
                    } else {
                        close(true);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (!mDragging && dx > mTouchSlop && dx > dy) {
            mDragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }
}
