/*
 * Shows a set of tag chips that wrap into rows, and keeps each chip's checked state in the shared
 * "user.tags" preference set rather than in the views. setTags builds one TextView per tag and
 * styles it from that set. Each chip's click handler re-reads the set, flips the tag, writes the
 * set back, restyles the chip and then notifies the listener. When the width is bounded, onMeasure
 * and onLayout walk the children with the same wrap test and spacing, so the positions laid out
 * match the measured size; change both loops together.
 */
package com.ralsalin.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Tag cloud laid out in rows. A click toggles the tag in the "user.tags" preference set and its
 * look, then tells the listener.
 */
public class TagGroup extends ViewGroup {

    /**
     * Fills and outlines checked chips; UNCHECKED_COLOR below is both the outline and the text
     * color of unchecked chips.
     */
    private static final int CHECKED_COLOR = Color.parseColor("#ff7e00");
    private static final int UNCHECKED_COLOR = Color.parseColor("#ffd6d7d7");

    private OnTagClickListener mOnTagClickListener;
    /**
     * Gap in pixels used both between chips in a row and between rows: 8dp, for example 16 px at
     * density 2.0, computed once at construction.
     */
    private final int mSpacing;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces every chip, dropping the old views and their handlers. The checked look comes from
     * the set read once here. A duplicate tag gives two chips sharing one preference entry, and
     * clicking one does not restyle the other.
     */
    public void setTags(String[] tags) {
        removeAllViews();
        Set<String> userTags = SharedPreferencesManager.INSTANCE.getSetValueFromSharedPreferences("user.tags");
        for (final String tag : tags) {
            final TextView tagView = new TextView(getContext());
            // Padding is 12dp horizontal and 6dp vertical, so at density 1.5 that is 18 px and 9
            // px.
            int padH = Math.round(12 * getResources().getDisplayMetrics().density);
            int padV = Math.round(6 * getResources().getDisplayMetrics().density);
            tagView.setPadding(padH, padV, padH, padV);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tagView.setText(tag);
            setChecked(tagView, userTags.contains(tag));
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the set at click time instead of using userTags, so toggles made by
                    // other chips since setTags are kept. It copies into a new HashSet so the set
                    // returned by the manager is not changed in place.
                    Set<String> stored = new HashSet<String>(SharedPreferencesManager.INSTANCE.getSetValueFromSharedPreferences("user.tags"));
                    // The new state is the opposite of what is stored, not of the chip's current
                    // look, so the preference decides.
                    boolean checked = !stored.contains(tag);
                    if (checked) {
                        stored.add(tag);
                    } else {
                        stored.remove(tag);
                    }
                    SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(stored, "user.tags");
                    setChecked(tagView, checked);

                    // The listener is optional and runs after the preference is written, so it
                    // sees the new state.
                    if (mOnTagClickListener != null) {
                        mOnTagClickListener.onTagClick(tag);
                    }
                }
            });
            addView(tagView);
        }
    }

    /**
     * Builds a fresh pill background with a 1dp outline. The 100 px corner radius fully rounds
     * chips up to 200 px tall. Checked gives a filled chip with white text; unchecked gives a
     * transparent fill with outline and text in UNCHECKED_COLOR. setSelected mirrors the state for
     * anything that reads isSelected.
     */
    private void setChecked(TextView tagView, boolean checked) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(100);
        background.setStroke(Math.round(getResources().getDisplayMetrics().density), checked ? CHECKED_COLOR : UNCHECKED_COLOR);
        background.setColor(checked ? CHECKED_COLOR : Color.TRANSPARENT);
        tagView.setBackgroundDrawable(background);
        tagView.setTextColor(checked ? Color.WHITE : UNCHECKED_COLOR);
        tagView.setSelected(checked);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    /**
     * Children are measured without limits, so each chip keeps its natural width even if that is
     * wider than the row. A chip wraps only if it is not first in its row and its right edge would
     * pass maxRight. Example: maxRight 300, left padding 0, spacing 16, three chips 120 wide: x
     * goes 0, 136, 272; the third needs 392 > 300 and wraps, giving two rows and widest 256.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With an unspecified width nothing wraps, and all chips form one row.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxRight = widthSize - getPaddingRight();

        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (!unbounded && x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + mSpacing;
            widest = Math.max(widest, x - mSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingBottom();
        // resolveSize lets an exact or at-most parent width override the wanted width, which is
        // widest plus right padding.
        setMeasuredDimension(resolveSize(widest + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Repeats the wrap test against the real width r - l using the sizes from onMeasure, without
     * measuring again. Rows are top-aligned, and each row is as tall as its tallest chip.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }
}
