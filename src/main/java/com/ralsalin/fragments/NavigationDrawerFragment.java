package com.ralsalin.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import com.ralsalin.utils.SharedPreferencesManager;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment{

	/**
	 * Per the design guidelines, you should show the drawer on launch until the user manually expands it. This shared preference tracks this.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private SelectionCallback mCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * A reference to the parent containing drawer layout.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * A flag that indicates if an item was selected from the menu drawer
	 */
	private boolean isItemSelected = false;
	/**
	 * An interface implemented by the parent activity to receive user selections of navigation items
	 */
	public interface SelectionCallback {

		void onNavigationDrawerItemSelected(int position);

	}
	/**
	 * A reference to the container for the navigation drawer.
	 */
	private View mFragmentContainerView;

	/**
	 * A reference to the list view embedded within the drawer.
	 */
	private ListView mDrawerListView;

	private DrawerOptionAdapter adapter;

	/**
	 * Used to remember which position in the navigation drawer list view was selected.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * A reference to a boolean flag indicating if the drawer was restored from a previous kept state on reload
	 */
	private boolean mFromSavedInstanceState;
	/**
	 * A reference to a boolean indicating if the user has manually opened the navigation menu drawer before or not
	 */
	private boolean mUserLearnedDrawer;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in the flag indicating whether or not the user has demonstrated awareness of the drawer. See PREF_USER_LEARNED_DRAWER
		// for details.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
		// The selected position always comes from shared preferences. A saved instance state only
		// sets mFromSavedInstanceState, which stops setUp from opening the drawer.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = 
					SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("selected_navigation_drawer_position");
			mFromSavedInstanceState = true;
		} else {
			mCurrentSelectedPosition = 
					SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("selected_navigation_drawer_position");
		}
		// Select either the default item (0) or the last selected item.
		selectItem(mCurrentSelectedPosition);
		// At this point the list and the drawer layout do not exist yet, so selectItem only stores
		// the position and notifies the callback. The content fragment is then swapped in
		// directly.
		onNavigationDrawerItemSelected(mCurrentSelectedPosition);	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// onAttach runs before onCreate, so mCallbacks is already set when onCreate calls
			// selectItem.
			mCallbacks = (SelectionCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// mDrawerToggle is assigned only in setUp, so configuration changes need setUp to have run
		// first.
		super.onConfigurationChanged(newConfig);

		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	private View header;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If the user clicks on his/her profile icon then go to the settings page IF he/she is ALREADY logged in else prompt him/her 
				// to enter the login activity
				if (position == 0) {
					// Check if the user is logged in RIGHT now
					if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") == null
							&&
							SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.id") == null
							&&
							SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.id") == null) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					} else {
						((MainActivity) getActivity()).openSettings();
						// Position 6 selects the SettingsFragment branch of
						// onNavigationDrawerItemSelected, and the adapter highlights data index 6.
						selectItem(6);
						adapter.setSelectedIndex(6);
					}
				} else {
					// The header shifts every option down by one, so the clicked list position
					// minus one is the option's index in the data list and the position used by
					// onNavigationDrawerItemSelected.
					selectItem(position-1);
					adapter.setSelectedIndex(mCurrentSelectedPosition);
				}
			}
		});
		ArrayList<String> data = new ArrayList<String>();
		data.add(getString(R.string.title_section1));
		data.add(getString(R.string.title_section2));
		data.add(getString(R.string.title_section3));
		data.add(getString(R.string.title_section4));
		data.add(getString(R.string.title_section5));
		data.add(getString(R.string.title_section7));
		data.add(getString(R.string.title_section6));
		// The order of the entries fixes their indices: section7 sits at index 5 and section6 at
		// index 6.
		adapter = new DrawerOptionAdapter(Constants.getContext(), data);
		this.header = inflater.inflate(R.layout.login_header, null);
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
		// header is null until onCreateView has run.
		if (header != null) {
			// User is logged in through facebook
			if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") != null) {
				//page is opened and user is logged in so show user details
				revealLogin(header);				
			}
			// or User is logged in through Twitter
			else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.id") != null) {
				//page is opened and user is logged in so show user details
				revealLogin(header);
			}
			// or User is logged in through Linked in
			else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.id") != null) {
				//page is opened and user is logged in so show user details
				revealLogin(header);
			}
			else {
				header.findViewById(R.id.userLogin).setVisibility(View.GONE);
				header.findViewById(R.id.userNotLogin).setVisibility(View.VISIBLE);
			}
		}		
	}

	/**
	 * The name and the icon are chosen independently, each by the order Facebook, Twitter,
	 * LinkedIn. If no name is stored, the username text is left as it was.
	 */
	private void revealLogin(View header) {
		header.findViewById(R.id.userNotLogin).setVisibility(View.GONE);
		header.findViewById(R.id.userLogin).setVisibility(View.VISIBLE);
		TextView username = (TextView) header.findViewById(R.id.username);
		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.name") != null) {
			username.setText(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.name"));
		}
		else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.name") != null) {
			username.setText(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.name"));
		}
		else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.name") != null) {
			username.setText(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.name"));
		}
		// set the user icon
		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") != null) {
			// get the profile picture of the user using his/her Facebook id and the default URL
			String imgPath = System.getProperty("facebook.graph.url", "http://graph.facebook.com/") + 
					SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") + 
					"/picture?type=large";
			CircleImageView userIcon = (CircleImageView) header.findViewById(R.id.userIcon);
			// Get singleton instance of ImageLoader
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Load image, decode it to Bitmap and display Bitmap in ImageView (or any other view 
			//  which implements ImageAware interface)
			imageLoader.displayImage(imgPath, userIcon);
		}
		else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.id") != null) {
			CircleImageView userIcon = (CircleImageView) header.findViewById(R.id.userIcon);
			// Get singleton instance of ImageLoader
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Load image, decode it to Bitmap and display Bitmap in ImageView (or any other view 
			//  which implements ImageAware interface)
			imageLoader.displayImage(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.pic"), userIcon);
		}
		else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.id") != null) {
			CircleImageView userIcon = (CircleImageView) header.findViewById(R.id.userIcon);
			// Get singleton instance of ImageLoader
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Load image, decode it to Bitmap and display Bitmap in ImageView (or any other view 
			//  which implements ImageAware interface)
			imageLoader.displayImage(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.pic"), userIcon);
		}
	}
	public boolean isDrawerOpen() {
		// This returns false until setUp has supplied the drawer layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Call this after the activity's layout is set, so that fragmentId can be found.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		// Set a custom shadow that overlays the main content when the drawer opens.
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// Set up the drawer.
		final ActionBar bar = getActionBar();
		// This requires the host activity to have a framework action bar; getActionBar() returns
		// null otherwise.
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {
			/**
			 * Called when the drawer has settled in a completely closed state.
			 */
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is detached, when getActivity()
				// would return null.
				if (!isAdded()) {
					return;
				}
				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				// The flag is cleared first, so one selection causes only one fragment swap, even
				// if the drawer closes again later.
				if (isItemSelected) {
					isItemSelected = false;
					onNavigationDrawerItemSelected(mCurrentSelectedPosition);
				}
			}

			/**
			 * Called when the drawer is in an expanded state.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				if (mDrawerLayout != null) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
				// If the selected menu item is not the one currently being shown then uncheck the current one and check the new one
				if (mCurrentSelectedPosition != SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences
						("selected_navigation_drawer_position")) {
					mCurrentSelectedPosition = SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences
							("selected_navigation_drawer_position");
					if (mDrawerListView != null) {
						mDrawerListView.setItemChecked(mCurrentSelectedPosition + 1, true);
						adapter.setSelectedIndex(mCurrentSelectedPosition);
					}					
				}
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// apply() writes asynchronously, so the in-memory flag is set first and is
					// what this instance reads afterwards.
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}
				// User is logged in through facebook
				if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") != null) {
					//page is opened and user is logged in so show user details
					revealLogin(header);				
				}
				// or User is logged in through Twitter
				else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.id") != null) {
					//page is opened and user is logged in so show user details
					revealLogin(header);
				}
				// or User is logged in through Linked in
				else if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.id") != null) {
					//page is opened and user is logged in so show user details
					revealLogin(header);
				}
				else {
					header.findViewById(R.id.userLogin).setVisibility(View.GONE);
					// If no provider id is stored, the not-logged-in layout is shown in place of
					// the user details.
					header.findViewById(R.id.userNotLogin).setVisibility(View.VISIBLE);
				}
				getActivity().invalidateOptionsMenu();
			}
		};

		// As we are opening the activity for the 1st time we do not get any saved state back so we re create the drawer,
		// shown until the user has opened it by hand
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			// display drawer menu
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}


		// syncState is posted so that it runs after the DrawerLayout has restored its open or
		// closed state, keeping the indicator consistent with the drawer.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// Without this registration, the onDrawerOpened and onDrawerClosed overrides above would
		// never be called.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	private void selectItem(int position) {
		// The position is stored before anything else, because onDrawerOpened compares it with
		// mCurrentSelectedPosition to decide whether to refresh the checked item.
		SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(position, "selected_navigation_drawer_position");
		// This flag makes onDrawerClosed swap the content fragment once the drawer has finished
		// closing.
		isItemSelected = true;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position + 1, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		mCurrentSelectedPosition = position;
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This depends on setUp having assigned mDrawerToggle. The home button lifts Random's lock,
		// which only keeps the edge swipe away, as the toggle does not open a drawer locked closed.
		if (item.getItemId() == android.R.id.home) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the action bar of the hosting activity.
	 */
	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getFragmentManager();
		Fragment mFragment;
		if (mDrawerLayout != null) {
			// Lock the drawer closed on the first item, unlock it for every other item
			if (position == 0) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			} else {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		}
		if (position == 0) {
			mFragment = fragmentManager.findFragmentByTag(RandomFragment.TAG);
			// An existing fragment with the same tag is reused instead of creating a new instance,
			// so its state is kept.
			if (mFragment == null) {
				mFragment = new RandomFragment();
			}
			// commit() is asynchronous, and it throws IllegalStateException if called after the
			// activity has saved its state.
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
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, FavouritesFragment.TAG).commit();
		} else if (position == 4) {
			mFragment = fragmentManager.findFragmentByTag(SecretNuggetsFragment.TAG);
			if (mFragment == null) {
				mFragment = new SecretNuggetsFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, SecretNuggetsFragment.TAG).commit();
		} else if (position == 6) {
			mFragment = fragmentManager.findFragmentByTag(SettingsFragment.TAG);
			if (mFragment == null) {
				mFragment = new com.ralsalin.fragments.SettingsFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, SettingsFragment.TAG).commit();
		} else {
			mFragment = fragmentManager.findFragmentByTag(YourNuggetsFragment.TAG);
			if (mFragment == null) {
				mFragment = new YourNuggetsFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.container, mFragment, YourNuggetsFragment.TAG).commit();
		}
	}

}
