/*
 * Backs a RecyclerView of favourite nugget rows through the swipe library's RecyclerSwipeAdapter,
 * whose mItemManger tracks which rows are swiped open. The adapter keeps its own list. A row tap
 * reports its bound position through onNuggetInfo. The delete button removes the item from this
 * list, passes it to onDelete for the caller to act on, then notifies the removal and closes every
 * open row.
 */
package com.ralsalin.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.ralsalin.R;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.LinkedList;
import java.util.List;

/**
 * Swipeable list of favourite nuggets, where swiping reveals a delete button. Positions passed to
 * the callbacks index this adapter's own list.
 */
public class FavouriteAdapter extends RecyclerSwipeAdapter<FavouriteAdapter.SimpleViewHolder> {

    /**
     * Owned by this adapter; the caller's list is only copied in and never kept.
     */
    private List<NuggetDAO> mDataset;
    private FavouriteCallbacks mCallback;

    public FavouriteAdapter(FavouriteCallbacks callback, List<NuggetDAO> objects) {
        mCallback = callback;

        // A copy, so updateDataset can be handed the caller's list.
        mDataset = new LinkedList<NuggetDAO>();
        mDataset.addAll(objects);
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        TextView textViewData;
        Button buttonDelete;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            textViewData = (TextView) itemView.findViewById(R.id.text);
            buttonDelete = (Button) itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Replaces the contents in place rather than swapping the reference, then redraws every row.
     */
    public void updateDataset(List<NuggetDAO> modelList) {
        mDataset.clear();
        mDataset.addAll(modelList);
        notifyDataSetChanged();
    }

    public NuggetDAO getNugget(int position) {
        return mDataset.get(position);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_nugget_item, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {
        final NuggetDAO item = mDataset.get(position);
        // PullOut slides the delete button in alongside the row as it is swiped.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        viewHolder.textViewData.setText(item.getText());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the position captured at bind time; getNugget(position) turns it back
                // into the item.
                mCallback.onNuggetInfo(position);
            }
        });

        // The range change rebinds the rows after position, so their captured positions shift
        // down with the list.
        viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout is dropped from the manager's shown set before the row goes, so no
                // stale open state stays with it.
                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                // position is an int, so this is List.remove(int), which removes by index;
                // mDataset is one item shorter before the notifications run.
                mDataset.remove(position);
                mCallback.onDelete(item);

                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mDataset.size());
                mItemManger.closeAllItems();
            }
        });

        // Lets the item manager restore this position's open or closed state on the recycled
        // layout.
        mItemManger.bindView(viewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    public interface FavouriteCallbacks {
        public void onNuggetInfo(int position);

        public void onDelete(NuggetDAO nuggetDAO);
    }
}
