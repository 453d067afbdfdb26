/*
 * Shows a searchable list of collections in a RecyclerView, one row per collection with its cover
 * image, title, first author's name and an info button. The adapter keeps two lists:
 * mInitialDataset holds every collection last supplied, and mDataset holds the rows currently
 * shown. filter rebuilds mDataset from the full list, and updateDataset replaces both lists. Taps
 * go out through LibraryCallbacks with a position that indexes the shown list, so callers should
 * resolve it with getItem rather than against their own list.
 */
package com.ralsalin.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.SimpleViewHolder> {

    /**
     * Rows currently displayed; getItemCount, getItem and binding all read this list, so its
     * indices are the positions passed to callbacks.
     */
    private List<CollectionDAO> mDataset;
    /**
     * Unfiltered copy that filter searches, so each query starts from the full set rather than
     * narrowing the previous result.
     */
    private List<CollectionDAO> mInitialDataset;
    private LibraryCallbacks mCallback;

    private DisplayImageOptions options;

    public LibraryAdapter(LibraryCallbacks callback, List<CollectionDAO> objects) {
        mCallback = callback;

        // Both lists are fresh copies, so later edits to the caller's list do not reach the
        // adapter until updateDataset is called.
        mDataset = new LinkedList<CollectionDAO>();
        mDataset.addAll(objects);

        mInitialDataset = new LinkedList<CollectionDAO>();
        mInitialDataset.addAll(objects);

        // populate the UIL options
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Case-insensitive substring match on titles; for example "GO" keeps a collection titled
     * "Algorithms". An empty query restores the full list. charText must not be null, since
     * length() is called on it.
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
        ImageView image;
        TextView textViewTitle;
        TextView textViewData;
        ImageButton buttonInfo;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            textViewTitle = (TextView) itemView.findViewById(R.id.text);
            textViewData = (TextView) itemView.findViewById(R.id.description);
            buttonInfo = (ImageButton) itemView.findViewById(R.id.info);
        }

    }

    /**
     * Replaces both lists, so any active filter is dropped and all new items are shown.
     */
    public void updateDataset(List<CollectionDAO> modelList) {
        mDataset.clear();
        mDataset.addAll(modelList);
        mInitialDataset.clear();
        mInitialDataset.addAll(modelList);
        notifyDataSetChanged();
    }

    @Override
    public LibraryAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LibraryAdapter.SimpleViewHolder viewHolder, final int position) {

        final CollectionDAO col = mDataset.get(position);
        viewHolder.textViewTitle.setText(col.getTitle());
        // A recycled row keeps the previous row's text, so the no-author case must clear it
        // explicitly; only the first author is shown.
        if (col.getAuthors() != null && col.getAuthors().length > 0) {
            AuthorDAO author = col.getAuthors()[0];
            viewHolder.textViewData.setText(author.getName());
        } else {
            viewHolder.textViewData.setText("");
        }

        Picasso.with(Constants.getContext()).load(col.getImageUrl()).into(viewHolder.image);

        // Listeners are reassigned on every bind so a recycled row reports its current position,
        // not the one it was first bound to.
        viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onCollectionInfo(viewHolder.image, position);
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mCallback.onCollectionNuggets(viewHolder.image, position);
            }
        });

    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface LibraryCallbacks {
        public void onCollectionInfo(ImageView image, int position);

        public void onCollectionNuggets(ImageView image, int position);
    }

}
