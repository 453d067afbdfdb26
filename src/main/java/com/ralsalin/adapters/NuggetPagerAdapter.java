/*
 * Pages nugget images for a ViewPager. Each page inflates nugget_page, starts an ImageLoader load
 * of the nugget's image URL with shared cache options, and uses the page view itself as the page
 * key.
 */
package com.ralsalin.adapters;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsalin.R;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.List;

/**
 * Pages through nugget images (the collection reader and the favourites gallery)
 */
public class NuggetPagerAdapter extends PagerAdapter {

    private final List<NuggetDAO> nuggets;
    private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    public NuggetPagerAdapter(List<NuggetDAO> nuggets) {
        this.nuggets = nuggets;
    }

    @Override
    public int getCount() {
        return nuggets.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity check is the whole
        // test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.nugget_page, container, false);
        ImageView image = (ImageView) page.findViewById(R.id.nuggetImage);
        ImageLoader.getInstance().displayImage(nuggets.get(position).getImageUrl(), image, options);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added, so the container holds only the pages
        // the pager keeps alive.
        container.removeView((View) object);
    }
}
