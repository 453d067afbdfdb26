/*
 * Lists the user's own collections in swipeable rows: each row shows the cover, title, first
 * author, dots set from the current nugget's position, and a delete button revealed by swiping. It
 * extends RecyclerSwipeAdapter, whose mItemManger tracks swipe layouts; onBindViewHolder registers
 * each row with it and delete closes them. mDataset holds the shown rows and mInitialDataset the
 * full set, and filter, updateDataset and delete all keep the two in step. Deletion updates both
 * lists locally first, then hands the collection to onCollectionDelete.
 */
package com.ralsalin.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralsalin.R;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.Dots;
import com.ralsalin.webservice.model.AuthorDAO;
import com.ralsalin.webservice.model.CollectionDAO;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class MyCollectionsAdapter extends RecyclerSwipeAdapter<MyCollectionsAdapter.SimpleViewHolder> {

    private List<CollectionDAO> mDataset;
    private List<CollectionDAO> mInitialDataset;
    private LibraryCallbacks mCallback;

    private DisplayImageOptions options;

    public MyCollectionsAdapter(LibraryCallbacks callback, List<CollectionDAO> objects) {
        mCallback = callback;

        mDataset = new LinkedList<CollectionDAO>();
        mDataset.addAll(objects);

        mInitialDataset = new LinkedList<CollectionDAO>();
        mInitialDataset.addAll(objects);

        // populate the UIL options
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Same title search as the library adapters: a case-insensitive contains over the full set,
     * where an empty query restores everything.
     */
    public void filter(String charText) {
        if (charText.length() > 0) {
            mDataset.clear();
            for (CollectionDAO collection : mInitialDataset) {
                if (collection.getTitle().toLowerCase().contains(charText.toLowerCase())) {
                    mDataset.add(collection);
                }
            }

        } else {
            mDataset.clear();
            mDataset.addAll(mInitialDataset);
        }

        notifyDataSetChanged();
    }

    public CollectionDAO getItem(int position) {
        return mDataset.get(position);
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        ImageView image;
        TextView textViewTitle;
        TextView textViewData;
        Button buttonDelete;
        ImageButton buttonInfo;
        Dots dots;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            textViewTitle = (TextView) itemView.findViewById(R.id.text);
            textViewData = (TextView) itemView.findViewById(R.id.description);
            buttonDelete = (Button) itemView.findViewById(R.id.delete);
            image = (ImageView) itemView.findViewById(R.id.image);
            buttonInfo = (ImageButton) itemView.findViewById(R.id.info);
            dots = (Dots) itemView.findViewById(R.id.dots);
        }
    }

    /**
     * Overwrites both lists, so a filter in force beforehand no longer applies.
     */
    public void updateDataset(List<CollectionDAO> modelList) {
        mDataset.clear();
        mDataset.addAll(modelList);
        mInitialDataset.clear();
        mInitialDataset.addAll(modelList);
        notifyDataSetChanged();
    }

    @Override
    public MyCollectionsAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_item, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyCollectionsAdapter.SimpleViewHolder viewHolder, final int position) {

        final CollectionDAO item = mDataset.get(position);
        // Set on every bind so each row, recycled or new, uses the pull-out reveal mode.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        
        Picasso.with(Constants.getContext()).load(item.getImageUrl()).into(viewHolder.image);

        viewHolder.textViewTitle.setText(item.getTitle());
        if (item.getAuthors() != null && item.getAuthors().length > 0) {
            AuthorDAO author = item.getAuthors()[0];
            viewHolder.textViewData.setText(author.getName());
        } else {
            viewHolder.textViewData.setText("");
        }
        // Fill the progress dots up to the current nugget of the collection
        if (!(item.getCurrentNuggetID() == 0)) {
            int pos = DatabaseHelper.getInstance().getCurrentNuggetPositionForCollection(item.getId(),
                    item.getCurrentNuggetID());
            if (!(pos == -1)) {
                viewHolder.dots.setFilledNo(pos);
                viewHolder.dots.invalidate();
            } else {
            	viewHolder.dots.setFilledNo(0);
            	viewHolder.dots.invalidate();
            }
        } else {
        	viewHolder.dots.setFilledNo(0);
        	viewHolder.dots.invalidate();
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mCallback.onCollectionNuggets(position);
            }
        });

        // The row's swipe layout is dropped from the manager first. The item then leaves the shown
        // list by index and the full list by object, because after filtering the same position can
        // point elsewhere in mInitialDataset.
        viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                mDataset.remove(position);
                mInitialDataset.remove(item);
                mCallback.onCollectionDelete(item);

                // The range change makes later rows rebind, since their listeners captured
                // positions that are now one too high; all swiped rows are then closed.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mDataset.size());
                mItemManger.closeAllItems();
            }
        });

        viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onCollectionInfo(viewHolder.image, position);
            }
        });

        // Registers this row's view with the base class's item manager under this position.
        mItemManger.bindView(viewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Every row uses the same SwipeLayout id, by which the swipe base class finds the layout in
     * each row.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * The nuggets callback gets only a position, while deletion passes the collection itself
     * because it is already gone from both lists.
     */
    public interface LibraryCallbacks {
        public void onCollectionDelete(CollectionDAO collection);

        public void onCollectionInfo(ImageView image, int position);

        public void onCollectionNuggets(int position);
    }
}
