/*
 * Hosts the library screen as a two-page pager that the user cannot swipe. Page 0 holds the
 * recommended collections and page 1 holds the full library fragment. The custom action-bar title
 * is set on every view creation, while the pager and its adapter are built only once per instance
 * because the root view is cached.
 */
package com.ralsalin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NonSwipeableViewPager;
import com.ralsalin.utils.NuggetTypeface;

public class LibraryFragment extends Fragment {

	public static final String TAG                  = "LibraryFragment";
	private CustomPagerAdapter mCustomPagerAdapter;
	private NonSwipeableViewPager      mViewPager;
	private View               rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		View v = inflater.inflate(R.layout.titleview, null);
		TextView tv = (TextView)v.findViewById(R.id.title);
		// Set your title name here.
		tv.setText(R.string.title_section2);
		tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
		getActivity().getActionBar().setCustomView(v);

		// Reusing the cached view keeps the pager and its child fragments instead of rebuilding
		// them.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_library, container, false);
			setHasOptionsMenu(true);

			// The child fragment manager nests the page fragments inside this one.
			mCustomPagerAdapter = new CustomPagerAdapter(getChildFragmentManager(), Constants.getContext());

			mViewPager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
			mViewPager.setAdapter(mCustomPagerAdapter);
			// With only two pages, a limit of 1 keeps the page not shown alive too.
			mViewPager.setOffscreenPageLimit(1);
		}
		return rootView;
	}

	class CustomPagerAdapter extends FragmentStatePagerAdapter {

		private Context mContext;

		public CustomPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			// Every position other than 0 yields the all-collections page; getCount limits
			// positions to 0 and 1.
			if (position == 0) {
				fragment = new LibraryRecommendedFragment();
			} else {
				fragment = new LibraryAllFragment();
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same mapping as getItem: 0 is recommended, otherwise all.
			return position == 0 ? getResources().getString(R.string.recommended) : getResources().getString(R.string.all);
		}

	}
}
