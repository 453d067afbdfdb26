/*
 * Backs a CardContainer with a list of CardModels. Each card view is inflated fresh and filled
 * with the nugget's text, and its image is loaded through ImageLoader. add refills the container
 * through the observer, and addWithoutNotify calls the container directly.
 */
package com.ralsalin.tinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsalin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a CardContainer, in stack order: item 0 is shown first.
 */
public class SimpleCardStackAdapter extends BaseAdapter {

    private final List<CardModel> mData = new ArrayList<CardModel>();
    private final DisplayImageOptions options;
    /**
     * Set and cleared by CardContainer.setAdapter.
     */
    CardContainer mContainer;

    public SimpleCardStackAdapter(Context context) {
        // Images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel with
        // no alpha.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Adds the card and notifies, so a container showing this adapter puts it on screen at once.
     */
    public void add(CardModel item) {
        mData.add(item);
        // Reaches CardContainer's observer, whose onChanged calls ensureFull.
        notifyDataSetChanged();
    }

    /**
     * Adds the card without notifying: it is queued under the cards already on screen.
     */
    public void addWithoutNotify(CardModel item) {
        mData.add(item);
        if (mContainer != null) {
            mContainer.ensureFull();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public CardModel getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because CardContainer adds the view itself with its own layout
            // params.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nugget_card, parent, false);
        }
        CardModel model = getItem(position);
        ImageView image = (ImageView) view.findViewById(R.id.cardImage);
        TextView text = (TextView) view.findViewById(R.id.cardText);
        text.setText(model.getNuggetDAO().getText());
        // ImageLoader loads the image in the background and sets it on the view later.
        ImageLoader.getInstance().displayImage(model.getNuggetDAO().getImageUrl(), image, options);
        return view;
    }
}
