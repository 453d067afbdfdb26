package com.ralsalin.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsalin.R;
import com.ralsalin.activities.LoginActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.adapters.DrawerOptionAdapter;
import com.ralsalin.utils.CircleImageView;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.utils.SharedPreferencesManager;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerOlderFragment extends Fragment {

	/**
	 * Preference key recording that the user has opened the drawer manually.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	private SelectionCallback mCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	private boolean mUserLearnedDrawer;
	private boolean mFromSavedInstanceState;
	private boolean isItemSelected = false;

	private int mCurrentSelectedPosition = 0;
	private DrawerOptionAdapter adapter;
	private View header;

	public NavigationDrawerOlderFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// Both branches read the same stored position. A saved state only sets
		// mFromSavedInstanceState, and that keeps setUp from opening the drawer again after
		// recreation.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = SharedPreferencesManager.INSTANCE
					.getIntValueFromSharedPreferences("selected_navigation_drawer_position");
			mFromSavedInstanceState = true;
		} else {
			// always get the last saved value
			mCurrentSelectedPosition = SharedPreferencesManager.INSTANCE
					.getIntValueFromSharedPreferences("selected_navigation_drawer_position");
		}

		// Select either the default item (0) or the last selected item.
		selectItem(mCurrentSelectedPosition);
		// selectItem has set isItemSelected, so the next onDrawerClosed shows the same position
		// again. Replacing with the fragment already found by its tag keeps that repeat from
		// stacking a second copy.
		onNavigationDrawerItemSelected(mCurrentSelectedPosition);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// onAttach runs before onCreate, so the callback is in place when onCreate calls
			// selectItem.
			mCallbacks = (SelectionCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in
		// the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mDrawerListView = (ListView) inflater
				.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {

					// A stored id from any one of the three providers counts as logged in. With
					// none stored, the row starts LoginActivity instead of changing the selection.
					if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") == null
							&& SharedPreferencesManager.INSTANCE
									.getValueFromSharedPreferences("twitter.id") == null
							&& SharedPreferencesManager.INSTANCE
									.getValueFromSharedPreferences("linkedin.id") == null) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					} else {
						((MainActivity) getActivity()).openSettings();
						// onNavigationDrawerItemSelected shows SettingsFragment for 6, and the
						// adapter highlights the same data index.
						selectItem(6); // highlight the settings tab, which is item
										// 6 of NavigationDrawer
						adapter.setSelectedIndex(6); // the adapter's index does not
														// count the login tab on the top
					}
				} else {
					// The login header occupies list position 0, so every row below it is shifted
					// by one; subtracting one turns the list position into the index of the data
					// list and of onNavigationDrawerItemSelected.
					selectItem(position - 1);
					adapter.setSelectedIndex(mCurrentSelectedPosition);
				}
			}
		});
		// The order here fixes the index-to-screen mapping in onNavigationDrawerItemSelected.
		// Index 5 is section 7 and index 6 is section 6.
		ArrayList<String> data = new ArrayList<String>();
		data.add(getString(R.string.title_section1));
		data.add(getString(R.string.title_section2));
		data.add(getString(R.string.title_section3));
		data.add(getString(R.string.title_section4));
		data.add(getString(R.string.title_section5));
		data.add(getString(R.string.title_section7));
		data.add(getString(R.string.title_section6));
		adapter = new DrawerOptionAdapter(Constants.getContext(), data);
		header = inflater.inflate(R.layout.login_header, null);
		// On older platform versions a header must be added before setAdapter, or ListView throws.
		mDrawerListView.addHeaderView(header);
		mDrawerListView.setAdapter(adapter);
		// List positions count the header, so an option sits one below its data index.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition + 1, true);
		adapter.setSelectedIndex(mCurrentSelectedPosition);

		return mDrawerListView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// to change the login text on the settings depending upon the
		// facebook/twitter/linkedin login
		if (header != null) {
			if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") != null) {
				revealLogin(header);
			} else if (SharedPreferencesManager.INSTANCE
					.getValueFromSharedPreferences("twitter.id") != null) {
				revealLogin(header);
			} else if (SharedPreferencesManager.INSTANCE
					.getValueFromSharedPreferences("linkedin.id") != null) {
				revealLogin(header);
			} else {
				header.findViewById(R.id.userLogin).setVisibility(View.GONE);
				header.findViewById(R.id.userNotLogin).setVisibility(View.VISIBLE);
				TextView login1Text = (TextView) header.findViewById(R.id.login1);
				login1Text.setTypeface(NuggetTypeface.getInstance((Constants.getContext()))
						.getTypeFace());
				TextView login2Text = (TextView) header.findViewById(R.id.login2);
				login2Text.setTypeface(NuggetTypeface.getInstance((Constants.getContext()))
						.getTypeFace());

			}
		}
	}

	private void revealLogin(View header) {
		header.findViewById(R.id.userNotLogin).setVisibility(View.GONE);
		header.findViewById(R.id.userLogin).setVisibility(View.VISIBLE);
		TextView username = (TextView) header.findViewById(R.id.username);
		username.setTypeface(NuggetTypeface.getInstance((Constants.getContext())).getTypeFace());
		// Name and picture are chosen separately, each from the first provider in the order
		// facebook, twitter, linkedin that has a value stored. If no name is stored, the previous
		// text stays.
		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.name") != null) {
			username.setText(SharedPreferencesManager.INSTANCE
					.getValueFromSharedPreferences("facebook.name"));
		} else if (SharedPreferencesManager.INSTANCE
				.getValueFromSharedPreferences("twitter.name") != null) {
			username.setText(SharedPreferencesManager.INSTANCE
					.getValueFromSharedPreferences("twitter.name"));
		} else if (SharedPreferencesManager.INSTANCE
				.getValueFromSharedPreferences("linkedin.name") != null) {
			username.setText(SharedPreferencesManager.INSTANCE
					.getValueFromSharedPreferences("linkedin.name"));
		}
		// Only the facebook picture URL is built from the id. The other providers use a picture
		// URL stored as it is.
		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") != null) {
			String url = System.getProperty("facebook.graph.url", "http://graph.facebook.com/")
					+ SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id")
					+ "/picture?type=large";
			CircleImageView userIcon = (CircleImageView) header.findViewById(R.id.userIcon);
			ImageLoader.getInstance().displayImage(url, userIcon);
		} else if (SharedPreferencesManager.INSTANCE
				.getValueFromSharedPreferences("twitter.id") != null) {
			CircleImageView userIcon = (CircleImageView) header.findViewById(R.id.userIcon);
			ImageLoader.getInstance().displayImage(
					SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.pic"),
					userIcon);
		} else if (SharedPreferencesManager.INSTANCE
				.getValueFromSharedPreferences("linkedin.id") != null) {
			CircleImageView userIcon = (CircleImageView) header.findViewById(R.id.userIcon);
			ImageLoader.getInstance().displayImage(
					SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.pic"),
					userIcon);
		}
	}

	public boolean isDrawerOpen() {
		// Stays false until setUp has supplied the layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the activity's layout to contain fragmentId already, and getActivity() must be
		// non-null.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.navigation_drawer_open, /* "open drawer" description for
											 * accessibility */
		R.string.navigation_drawer_close /* "close drawer" description for
											 * accessibility */
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can still arrive after the fragment has been detached, when
				// getActivity() returns null.
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				// The content is only swapped when a selection is pending. A close by swipe or
				// back does not replace the current fragment.
				if (isItemSelected) {
					isItemSelected = false;
					onNavigationDrawerItemSelected(mCurrentSelectedPosition);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				
				// resync the selection with the stored position
				if (mCurrentSelectedPosition != SharedPreferencesManager.INSTANCE
						.getIntValueFromSharedPreferences("selected_navigation_drawer_position")) {
					mCurrentSelectedPosition = SharedPreferencesManager.INSTANCE
							.getIntValueFromSharedPreferences("selected_navigation_drawer_position");
					if (mDrawerListView != null) {
						mDrawerListView.setItemChecked(mCurrentSelectedPosition + 1, true);
						adapter.setSelectedIndex(mCurrentSelectedPosition);
					}
				}

				// Written only once. apply() stores it asynchronously, so a read right afterwards
				// in another component may not see it yet.
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}
				// to change the login text on the settings depending upon the
				// facebook/twitter/linkedin login
				if (SharedPreferencesManager.INSTANCE
						.getValueFromSharedPreferences("facebook.id") != null) {
					revealLogin(header);
				} else if (SharedPreferencesManager.INSTANCE
						.getValueFromSharedPreferences("twitter.id") != null) {
					revealLogin(header);
				} else if (SharedPreferencesManager.INSTANCE
						.getValueFromSharedPreferences("linkedin.id") != null) {
					revealLogin(header);
				} else {
					header.findViewById(R.id.userLogin).setVisibility(View.GONE);
					header.findViewById(R.id.userNotLogin)
							.setVisibility(View.VISIBLE);
				}

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// Opens the drawer only on a fresh start, not after a configuration change or process
		// restore, and only until the user has opened it by hand.
		if(!mUserLearnedDrawer && !mFromSavedInstanceState){
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
		
		// Deferred to the next layout pass so the toggle indicator reflects the drawer state that
		// DrawerLayout has restored by then.
		mDrawerLayout.post(new Runnable(){
			public void run(){
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Stores the position and raises the pending flag. The fragment swap waits for onDrawerClosed,
	 * which closeDrawer below triggers. In onCreate the list and layout are still null, so only
	 * the preference, the field and the callback change.
	 */
	private void selectItem(int position) {
		SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(position,
				"selected_navigation_drawer_position");
		isItemSelected = true;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position + 1, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		mCurrentSelectedPosition = position;
		if (mCallbacks != null) {
			mCallbacks.onOldNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume the home button press that opens or closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface SelectionCallback {
		void onOldNavigationDrawerItemSelected(int position);
	}

	/**
	 * Each screen is looked up by its tag first, so a fragment still held by the manager is reused
	 * rather than recreated. Every position other than 0 to 4 shows SettingsFragment.
	 */
	public void onNavigationDrawerItemSelected(int position) {

		Fragment mFragment = null;
		final FragmentManager fragmentManager = getFragmentManager();
		if (position == 0) {
			mFragment = fragmentManager.findFragmentByTag(RandomFragment.TAG);
			if (mFragment == null) {
				mFragment = new RandomFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, RandomFragment.TAG).commit();
		} else if (position == 1) {
			mFragment = fragmentManager.findFragmentByTag(LibraryFragment.TAG);
			if (mFragment == null) {
				mFragment = new LibraryFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, LibraryFragment.TAG).commit();
		} else if (position == 2) {
			mFragment = fragmentManager.findFragmentByTag(MyCollectionFragment.TAG);
			if (mFragment == null) {
				mFragment = new MyCollectionFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, MyCollectionFragment.TAG).commit();
		} else if (position == 3) {
			mFragment = fragmentManager.findFragmentByTag(FavouritesFragment.TAG);
			if (mFragment == null) {
				mFragment = new FavouritesFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, FavouritesFragment.TAG)
					.commit();
		} else if (position == 4) {
			mFragment = fragmentManager.findFragmentByTag(SecretNuggetsFragment.TAG);
			if (mFragment == null) {
				mFragment = new SecretNuggetsFragment();
			}
			fragmentManager.beginTransaction()
					.replace(R.id.container, mFragment, SecretNuggetsFragment.TAG).commit();
		} else if (position == 6) {
			mFragment = fragmentManager.findFragmentByTag(SettingsFragment.TAG);
			if (mFragment == null) {
				mFragment = new SettingsFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, SettingsFragment.TAG).commit();
		} else {
			mFragment = fragmentManager.findFragmentByTag(SettingsFragment.TAG);
			if (mFragment == null) {
				mFragment = new SettingsFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, SettingsFragment.TAG).commit();
		}

	}

}
