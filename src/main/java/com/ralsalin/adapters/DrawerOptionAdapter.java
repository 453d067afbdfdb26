/*
 * Backs a navigation drawer list in which each string in optionTitles becomes a drawer_item row.
 * The row at selectedIndex gets a white background, black text and an "active" icon, and every
 * other row gets unselectedColor, white text and the plain icon. Icons are chosen by position: 0–5
 * each have their own, and every later position shares the settings icon. setSelectedIndex stores
 * the index and triggers a redraw, and -1 highlights nothing.
 */
package com.ralsalin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsalin.R;

import java.util.ArrayList;

/**
 * Adapter that is used to support navigation drawer.
 */
public class DrawerOptionAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<String> optionTitles;
    /**
     * Parsed once per adapter and reused for every unselected row.
     */
    private int unselectedColor = Color.parseColor("#2f393d");

    /**
     * -1 means no row is highlighted, which is the value set in the constructor.
     */
    private int selectedIndex;
    private Context context;

    /**
     * Constructor for DrawerOptionAdapter
     * @param ctx
     * @param optionTitles
     */
    public DrawerOptionAdapter(Context ctx, ArrayList<String> optionTitles){
        this.context = ctx;
        // The list is kept by reference, so getCount and getView always read its current contents.
        this.optionTitles = optionTitles;
        selectedIndex = -1;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Sets the selected index
     * @param index
     */
    public void setSelectedIndex(int index){
        selectedIndex = index;
        // notifyDataSetChanged makes the list call getView again, which moves the highlight to the
        // new row.
        notifyDataSetChanged();
    }

    /**
     * Returns the count of the drawer options
     * @return the option count
     */
    @Override
    public int getCount() {
        return optionTitles.size();
    }

    /**
     * Used to get the item for a particular position.
     * @param position
     * @return String for the specific position
     */
    @Override
    public Object getItem(int position) {
        return optionTitles.get(position);
    }

    /**
     * Returns the id for a particular position
     * @param position
     * @return position
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Populates the view for a particular position
     * @param position
     * @param convertView points an already created view that could be reused
     * @param parent
     * @return a view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder vh;

        // Rows are inflated only when no recycled view is given, and the ViewHolder tag saves
        // repeated findViewById calls.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.drawer_item, parent, false);
            vh = new ViewHolder();
            vh.tv = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(vh);
        }else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Both branches set background, text color and icon, so a recycled row never keeps the
        // previous row's highlight.
        if(selectedIndex!=-1 && position == selectedIndex)
        {
            vh.tv.setBackgroundColor(Color.WHITE);
            vh.tv.setTextColor(Color.BLACK);
            switch(position) {
                case 0:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_random_active, 0, 0, 0);
                    break;
                case 1:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_library_active, 0, 0, 0);
                    break;
                case 2:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_my_collection_active, 0, 0, 0);
                    break;
                case 3:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favs_active, 0, 0, 0);
                    break;
                case 4:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_secret_active, 0, 0, 0);
                    break;
                case 5:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_your_nugget_active, 0, 0, 0);
                    break;
                // Position 6 and beyond fall through to the settings icon.
                default:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings_active, 0, 0, 0);
                    break;
            }
        }else{
            vh.tv.setBackgroundColor(unselectedColor);
            vh.tv.setTextColor(Color.WHITE);
            switch(position) {
                case 0:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_random, 0, 0, 0);
                    break;
                case 1:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_library, 0, 0, 0);
                    break;
                case 2:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_my_collection, 0, 0, 0);
                    break;
                case 3:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favs, 0, 0, 0);
                    break;
                case 4:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_secret, 0, 0, 0);
                    break;
                case 5:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_your_nugget, 0, 0, 0);
                    break;
                // Mirrors the selected switch with the plain icon set, and positions past 5 again
                // get the settings icon.
                default:
                    vh.tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings, 0, 0, 0);
                    break;
            }
        }
        // Titles are set on every call because a recycled row may still show another position's
        // text.
        vh.tv.setText(optionTitles.get(position));
        return convertView;
    }

    private class ViewHolder {

        TextView tv;
    }
}
