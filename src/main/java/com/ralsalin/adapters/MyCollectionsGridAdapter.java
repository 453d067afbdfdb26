/*
 * Grid cells for the user's collections, each showing a cover and a caption of title plus first
 * author, with taps reported through LibraryCallbacks. mInitialDataset keeps every collection
 * supplied and mDataset the cells on screen. filter derives the second list from the first, and
 * updateDataset replaces both. Positions given to callbacks refer to mDataset.
 */
package com.ralsalin.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralsalin.R;
import com.ralsalin.utils.Constants;
import com.ralsalin.webservice.model.AuthorDAO;
import com.ralsalin.webservice.model.CollectionDAO;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class MyCollectionsGridAdapter extends RecyclerView.Adapter<MyCollectionsGridAdapter.SimpleViewHolder> {

    private List<CollectionDAO> mDataset;
    private List<CollectionDAO> mInitialDataset;
    private LibraryCallbacks mCallback;
    private DisplayImageOptions options;

    public MyCollectionsGridAdapter(LibraryCallbacks callback, List<CollectionDAO> objects) {
        mCallback = callback;
        // Each list is its own copy of objects, so filtering mDataset never loses entries from
        // mInitialDataset.
        mDataset = new LinkedList<CollectionDAO>();
        mDataset.addAll(objects);
        mInitialDataset = new LinkedList<CollectionDAO>();
        mInitialDataset.addAll(objects);
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Matches titles containing the query regardless of case, for example "hab" against "Good
     * Habits". A zero-length query restores the full set, and a null one throws.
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

    /**
     * Reads the displayed list, matching the positions passed to onGridCollectionNuggets; on a
     * LinkedList this walks the nodes to reach the index.
     */
    public CollectionDAO getItem(int position) {
        return mDataset.get(position);
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView textViewTitle;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            textViewTitle = (TextView) itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
        }

    }

    public void updateDataset(List<CollectionDAO> modelList) {
        mDataset.clear();
        mDataset.addAll(modelList);
        mInitialDataset.clear();
        mInitialDataset.addAll(modelList);
        notifyDataSetChanged();
    }

    @Override
    public MyCollectionsGridAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.collection_item_grid, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyCollectionsGridAdapter.SimpleViewHolder viewHolder, final int position) {

        final CollectionDAO col = mDataset.get(position);
        
        Picasso.with(Constants.getContext()).load(col.getImageUrl()).into(viewHolder.image);
        
        // Both branches set the caption, so a reused cell never keeps another collection's author.
        // With authors, the text is the title, " - ", then the first author's name.
        if (col.getAuthors() != null && col.getAuthors().length > 0) {
            AuthorDAO author = col.getAuthors()[0];
            viewHolder.textViewTitle.setText(col.getTitle() + " - " + author.getName());
        } else {
            viewHolder.textViewTitle.setText(col.getTitle());
        }

        // Replaced on each bind so the callback receives this cell's current position and image
        // view.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onGridCollectionNuggets(viewHolder.image, position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface LibraryCallbacks {
        public void onGridCollectionNuggets(ImageView image, int position);
    }

}
