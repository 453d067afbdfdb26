/*
 * Hosts the favourites screen as a two-page pager: the first page is the flat AllFavsFragment list
 * and the second is ByBookFavFragment, grouped by collection. The child fragments report after
 * each load through local broadcasts. A receiver registered between onStart and onStop swaps the
 * pager for a no-data layout when a list is empty, and back again when it is not. Each page
 * selection is passed to MainActivity, and the action bar title is replaced with a custom view on
 * every onCreateView.
 */
package com.ralsalin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NonSwipeableViewPager;
import com.ralsalin.utils.NuggetTypeface;

public class FavouritesFragment extends Fragment {
    public static final String TAG = "FavouritesFragment";
    //Adapter for the viewpager
    private CustomPagerAdapter mCustomPagerAdapter;
    private View rootView;

    /**
     * The {@link android.support.v4.view.ViewPager} that will display the object collection.
     */
    private NonSwipeableViewPager mViewPager;

    /**
     * Holds the page fragment most recently created by CustomPagerAdapter.getItem.
     */
    private Fragment fragment;

    //No Data layout
    private RelativeLayout noData;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar title is set outside the rootView check, so it is applied each time the
        // view is requested, even when the cached view is reused.
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        View v = inflater.inflate(R.layout.titleview, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(R.string.title_section4);
        tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
        getActivity().getActionBar().setCustomView(v);
        // Pager, adapter and listener are built only once; a cached rootView keeps its pages.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
            noData = (RelativeLayout) rootView.findViewById(R.id.noData);
            // getChildFragmentManager nests the page fragments under this fragment, so their
            // lifecycle follows this fragment's own.
            mCustomPagerAdapter = new CustomPagerAdapter(getChildFragmentManager(), Constants.getContext());
            setHasOptionsMenu(true);
            TextView noDataText = (TextView) rootView.findViewById(R.id.noDataText);
            noDataText.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
            mViewPager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
            mViewPager.setAdapter(mCustomPagerAdapter);
            // With two pages, a limit of one keeps both page fragments alive, so both may load and
            // broadcast; the no-data state then reflects whichever finished last.
            mViewPager.setOffscreenPageLimit(1);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    ((MainActivity) getActivity()).mixPanelFavouriteSelection(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter emptyListFilter = new IntentFilter();
        emptyListFilter.addAction("com.ralsalin.EMPTY_FAVOURITES_LIST");
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // onStop removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, emptyListFilter);
        IntentFilter listFilter = new IntentFilter();
        listFilter.addAction("com.ralsalin.FAVOURITES_LIST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, listFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onStop();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched ignoring case; any other action changes nothing.
            if (intent.getAction().equalsIgnoreCase("com.ralsalin.EMPTY_FAVOURITES_LIST")) {
                mViewPager.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equalsIgnoreCase("com.ralsalin.FAVOURITES_LIST")) {
                noData.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * As an inner class, it reads its titles through the enclosing fragment's getResources.
     */
    class CustomPagerAdapter extends FragmentStatePagerAdapter {
        private Context mContext;

        public CustomPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Create fragment object
            fragment = null;
            //Select fragment according to the pager position
            if (position == 0) {
                fragment = new AllFavsFragment();
            } else {
                fragment = new ByBookFavFragment();
            }

            // Attach the page position to the fragment
            Bundle args = new Bundle();
            // page_position is one-based, so page 0 receives 1.
            args.putInt("page_position", position + 1);
            fragment.setArguments(args);
            // Return the fragment to be displayed in the ViewPager
            return fragment;
        }

        @Override
        public int getCount() {
            //Two custom fragments
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page 0 is titled from the all string resource, and every other page from by_book.
            return position == 0 ? getResources().getString(R.string.all) : getResources().getString(R.string.by_book);
        }
    }
}
