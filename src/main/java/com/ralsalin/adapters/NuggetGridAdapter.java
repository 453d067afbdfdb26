/*
 * Feeds a RecyclerView whose first position is a parallax header. The other positions are created,
 * bound and counted by the RecyclerAdapterMethods the caller supplies, and mData is only kept for
 * getData, setData and addItem. setParallaxHeader wraps the header view in a ClipWrapper and adds
 * a scroll listener; on each scroll, translateHeader moves the header content, clips the wrapper
 * and reports progress to OnParallaxScroll. Both implementRecyclerAdapterMethods and
 * setParallaxHeader must run before the list lays out, because getItemCount and the header view
 * holder read what they set.
 */
package com.ralsalin.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralsalin.webservice.model.NuggetDAO;

import java.util.List;

/**
 * Grid of nuggets under a parallax header. The header is adapter position 0, so data position i
 * is adapter position i + 1; the rows themselves are created and bound by the
 * RecyclerAdapterMethods the caller implements.
 */
public class NuggetGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fraction of the scroll distance by which the header content is moved down, so it drifts at
     * half the list's speed.
     */
    private static final float SCROLL_MULTIPLIER = 0.5f;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_NORMAL = 2;

    /**
     * Held by reference, not copied, so getData returns the caller's list and addItem changes it.
     */
    private List<NuggetDAO> mData;
    private RecyclerAdapterMethods mRecyclerAdapterMethods;
    private OnParallaxScroll mParallaxScroll;
    private OnClickEvent mOnClickEvent;
    private ClipWrapper mHeader;
    private RecyclerView mRecyclerView;
    /**
     * Clipping stays on unless setShouldClipView(false) is called; when it is off, setClipY gets 0
     * and the whole header is drawn.
     */
    private boolean mShouldClipView = true;

    public NuggetGridAdapter(List<NuggetDAO> data) {
        mData = data;
    }

    public void implementRecyclerAdapterMethods(RecyclerAdapterMethods callbacks) {
        mRecyclerAdapterMethods = callbacks;
    }

    public void setShouldClipView(boolean shouldClip) {
        mShouldClipView = shouldClip;
    }

    public void setOnParallaxScroll(OnParallaxScroll parallaxScroll) {
        mParallaxScroll = parallaxScroll;
    }

    public void setOnClickEvent(OnClickEvent onClickEvent) {
        mOnClickEvent = onClickEvent;
    }

    public List<NuggetDAO> getData() {
        return mData;
    }

    public void setData(List<NuggetDAO> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void addItem(NuggetDAO item, int position) {
        mData.add(position, item);
        // Notified one position later to skip the header: inserting at data index 0 notifies
        // adapter position 1.
        notifyItemInserted(position + 1);
    }

    public void setParallaxHeader(View header, final RecyclerView view) {
        mRecyclerView = view;
        mHeader = new ClipWrapper(header.getContext());
        mHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeader.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                header.getLayoutParams() != null ? header.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickEvent != null) {
                    mOnClickEvent.onHeaderClick();
                }
            }
        });

        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                translateHeader();
            }
        });
    }

    /**
     * Moves the header content down by half of how far the header has scrolled away, and
     * reports that distance as a fraction of the header height (0 to 1).
     */
    private void translateHeader() {
        // A header that is not laid out yet has height 0; returning here also keeps the percentage
        // below from dividing by zero.
        if (mHeader == null || mHeader.getHeight() == 0) {
            return;
        }
        View content = mHeader.getChildAt(0);
        float offset;
        // The header counts as on screen only when the holder at position 0 is attached and holds
        // this wrapper.
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);
        if (holder != null && holder.itemView == mHeader) {
            // A header whose top is 120 pixels above the list gives an offset of 120; a top at or
            // below the list's top gives 0.
            offset = Math.max(0, -mHeader.getTop());
        } else {
            // Once the header has scrolled out, the full height is used, as if it had been
            // scrolled all the way past.
            offset = mHeader.getHeight();
        }
        // Example with a 400-pixel header and offset 120: the content moves 60 down, the top 120
        // pixels are clipped, and the reported percentage is 0.3.
        float translation = offset * SCROLL_MULTIPLIER;
        content.setTranslationY(translation);
        mHeader.setClipY(mShouldClipView ? Math.round(offset) : 0);

        if (mParallaxScroll != null) {
            float percentage = Math.min(1, offset / mHeader.getHeight());
            mParallaxScroll.onParallaxScroll(percentage, offset, content);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new RecyclerView.ViewHolder(mHeader) {
            };
        }
        return mRecyclerAdapterMethods.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if (position == 0) {
            return;
        }
        mRecyclerAdapterMethods.onBindViewHolder(viewHolder, position - 1);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the index stays right after inserts or removals;
                // NO_POSITION (-1) gives -2 and is ignored.
                int dataPosition = viewHolder.getAdapterPosition() - 1;
                if (mOnClickEvent != null && dataPosition >= 0) {
                    mOnClickEvent.onClick(v, dataPosition);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // One extra position for the header, which is counted even before setParallaxHeader runs.
        return mRecyclerAdapterMethods.getItemCount() + 1;
    }

    public interface RecyclerAdapterMethods {
        void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position);

        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType);

        int getItemCount();
    }

    public interface OnParallaxScroll {
        void onParallaxScroll(float percentage, float offset, View parallax);
    }

    public interface OnClickEvent {
        void onClick(View v, int position);

        void onHeaderClick();
    }

    /**
     * Holds the header and, when clipping, leaves out the part the list has scrolled past.
     */
    private static class ClipWrapper extends FrameLayout {

        private int mClipY;

        public ClipWrapper(Context context) {
            super(context);
        }

        public void setClipY(int clipY) {
            mClipY = clipY;
            // invalidate makes dispatchDraw run again with the new clip.
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            canvas.save();
            canvas.clipRect(0, mClipY, getWidth(), getHeight());
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }
}
