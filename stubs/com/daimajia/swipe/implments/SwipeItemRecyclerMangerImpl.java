// Stand-in for com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl of daimajia's
// AndroidSwipeLayout (not served here): remembers which rows are open across rebinds.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl implements SwipeLayout.SwipeListener {

    private final RecyclerSwipeAdapter mAdapter;
    /**
     * Starts in Multiple mode here, while the library's manager starts in Single mode, where
     * opening one row closes the others.
     */
    private Attributes.Mode mMode = Attributes.Mode.Multiple;
    private final Set<Integer> mOpenPositions = new HashSet<Integer>();
    private final Set<SwipeLayout> mShownLayouts = new HashSet<SwipeLayout>();
    private final Map<SwipeLayout, Integer> mPositions = new HashMap<SwipeLayout, Integer>();

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter adapter) {
        mAdapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        mMode = mode;
        mOpenPositions.clear();
        mShownLayouts.clear();
    }

    public void bindView(View view, int position) {
        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(mAdapter.getSwipeLayoutResourceId(position));
        if (!mPositions.containsKey(swipeLayout)) {
            swipeLayout.addSwipeListener(this);
        }
        mPositions.put(swipeLayout, position);
        mShownLayouts.add(swipeLayout);
        if (mOpenPositions.contains(position)) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
    }

    public void removeShownLayouts(SwipeLayout layout) {
        mShownLayouts.remove(layout);
    }

    public void closeAllItems() {
        mOpenPositions.clear();
        for (SwipeLayout layout : new ArrayList<SwipeLayout>(mShownLayouts)) {
            layout.close(true);
        }
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        Integer position = mPositions.get(layout);
        if (mMode == Attributes.Mode.Single) {
            mOpenPositions.clear();
            for (SwipeLayout other : new ArrayList<SwipeLayout>(mShownLayouts)) {
                if (other != layout) {
                    other.close(true);
                }
            }
        }
        if (position != null) {
            mOpenPositions.add(position);
        }
    }

    @Override
    public void onClose(SwipeLayout layout) {
        Integer position = mPositions.get(layout);
        if (position != null) {
            mOpenPositions.remove(position);
        }
    }
}
