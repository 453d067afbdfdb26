/*
 * Shows a splash screen whose title rotates through stored messages, then either runs a four-page
 * intro wizard or moves on to MainActivity. Any non-null "intro" extra on the launching intent
 * selects the wizard, which opens MainActivity only once at least three tags are stored under
 * "user.tags". Without that extra, a stored drawer position of 0 triggers a random-nugget fetch,
 * and both its callbacks end by opening MainActivity. Any other position opens MainActivity after
 * SPLASH_TIME_OUT milliseconds. Each onStart also starts UpdateNuggetsService.
 */
package com.ralsalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.services.UpdateNuggetsService;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.utils.ParallaxViewPager;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.utils.TagGroup;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetRandomNuggetsListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is used to display the splash screen.
 */
public class SplashActivity extends Activity implements GetRandomNuggetsListener, AppTokenCreationListener, ParallaxViewPager.OnSwipeOutListener {

	/*
	 * SplashActivity Duration
	 */
	private static int SPLASH_TIME_OUT = 3000;

	private TextView title;
	private LinearLayout dotsLayout;
	/**
	 * Three indicator dots built by setUiPageViewController and handed to the pager; they stay
	 * null on the non-intro path.
	 */
	private TextView[] dots;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		title = (TextView) findViewById(R.id.title);
		title.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());

		// setupMessage writes into title, so title must be looked up and given its typeface first.
		setupMessage();

		String intro = getIntent().getStringExtra("intro");

		if(intro!=null) {
			setUiPageViewController();

			TagGroup tagGroup = (TagGroup) findViewById(R.id.tag_group);
			String[] tags = new String[]{"Personal development", "Productivity", "Creativity", "Economics", "Health & Happiness", "Biographies", "Marketing", "Leadership", "Startups & Entrepreneurship", "Sales"};
			tagGroup.setTags(tags);

			WizardPagerAdapter adapter = new WizardPagerAdapter();
			final ParallaxViewPager pager = (ParallaxViewPager) findViewById(R.id.parallaxviewpager);

			// With four pages, a limit of 3 keeps every page inside the retained range, so
			// scrolling never pushes a page out of it.
			pager.setOffscreenPageLimit(3);
			// dots was filled by setUiPageViewController above, so the pager receives all three
			// views rather than null.
			pager.setDots(dots);
			pager.setAdapter(adapter);
			pager.setScrollDurationFactor(2);
			pager.setOnSwipeOutListener(this);

			Button actionBtn1 = (Button) findViewById(R.id.actionBnt1);
			actionBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(1, true);
				}
			});
			final Button actionBtn2 = (Button) findViewById(R.id.actionBnt2);
			actionBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(2, true);
				}
			});
			final Button actionBtn3 = (Button) findViewById(R.id.actionBnt3);
			actionBtn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fewer than three stored tags leaves this click without effect and the wizard
					// stays open.
					Set<String> tags = SharedPreferencesManager.INSTANCE.getSetValueFromSharedPreferences("user.tags");
					if(tags.size()>=3) {
						Intent i = new Intent(SplashActivity.this, MainActivity.class);
						SplashActivity.this.startActivity(i);

						SplashActivity.this.finish();
					}
				}
			});

			tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
				@Override
				public void onTagClick(String tag) {
					// Each tag click re-reads the stored set and sets the third button's label and
					// color to match. For example, with two tags it stays gray with setup_page3_2,
					// and a third tag switches it to setup_page3_3.
					Set<String> tags = SharedPreferencesManager.INSTANCE.getSetValueFromSharedPreferences("user.tags");
					if(tags.size()>=3) {
						actionBtn3.setTextColor(Color.parseColor("#ff7e00"));;
						actionBtn3.setText(R.string.setup_page3_3);
					}
					else {
						actionBtn3.setTextColor(Color.parseColor("#ffd6d7d7"));
						actionBtn3.setText(R.string.setup_page3_2);
					}
				}
			});
		}
		else {
			// The non-intro path hides the wizard content and the dot row and keeps only the
			// splash title.
			findViewById(R.id.welcomeContent).setVisibility(View.GONE);
			dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
			dotsLayout.setVisibility(View.GONE);

			// The value 1 is written before fetching, so the next launch takes the delayed path
			// unless something sets the value back to 0.
			if(SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("selected_navigation_drawer_position")==0) {
				SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(1, "selected_navigation_drawer_position");
				WSNuggetManager.INSTANCE.fetchRandomNuggets(this, this);
			}
			else {
				// A Handler created here posts to the main thread's looper, so the runnable runs
				// on the UI thread after 3000 ms.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(i);

						finish();
					}
				}, SPLASH_TIME_OUT);
			}
		}
	}

	/**
	 * Builds three bullet TextViews in the dot row, all dark gray at first, then highlights the
	 * first one for the opening page.
	 */
	private void setUiPageViewController() {

		dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);

		dots = new TextView[3];

		for (int i = 0; i < 3; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(30);
			dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));

			dotsLayout.addView(dots[i]);
		}

		dots[0].setTextColor(getResources().getColor(R.color.tw__solid_white));

	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs every time the activity becomes visible, so the service start request is
		// sent again on each start.
		Intent i = new Intent(this, UpdateNuggetsService.class);
		startService(i);
	}

	/**
	 * Among the stored entries whose "message" differs, ignoring case, from "last.message", picks
	 * the one with the lowest "seen", and the earlier index wins ties. For example, with seen
	 * values [2,0,0] and entry 1 last shown, index 2 is picked. That entry's count is then raised
	 * and both preferences are saved. A JSONException is printed and neither preference is
	 * written.
	 */
	private void setupMessage() {
		String messages = SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("splash.messages");
		if(messages==null) {
			title.setText("The gold mine awaits!");
			SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(title.getText().toString(), "last.message");
		}
		else {
			try {
				JSONArray jsonArray = new JSONArray(messages);
				// Only counts below 99999 can win; if no entry qualifies, minIndex stays 0 and the
				// first entry is shown.
				int minValue = 99999;
				int minIndex = 0;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					if(!jsonObj.getString("message").equalsIgnoreCase(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("last.message")) && minValue > jsonObj.getInt("seen")) {
						minValue = jsonObj.getInt("seen");
						minIndex = i;
					}
				}
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					if(i==minIndex) {
						title.setText(jsonObj.getString("message"));

						// The rewritten entry keeps only message, id and the incremented seen, and
						// any other keys of that object are dropped.
						JSONObject newJsonObj = new JSONObject();
						newJsonObj.put("message", jsonObj.getString("message"));
						newJsonObj.put("id", jsonObj.getInt("id"));

						int seen = jsonObj.getInt("seen");
						seen++;
						newJsonObj.put("seen", seen);
						newArray.put(newJsonObj);
					}
					else {
						newArray.put(jsonObj);
					}
				}
				SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(title.getText().toString(), "last.message");
				SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(newArray.toString(), "splash.messages");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGetRandomNuggetsError(WSError error) {
		// A failed fetch still moves on to MainActivity, so the splash never stalls on the
		// network.
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);

		finish();
	}

	@Override
	public void onGetRandomNuggetsSuccess(List<NuggetDAO> nuggetDAOs) {
		// Each nugget's collection id is checked against every stored collection, and ids not
		// found are queued for insertion.
		List<CollectionDAO> allCollections = DatabaseHelper.getInstance().getAllCollections();
		List<Integer> toInsertIds = new LinkedList<Integer>();
		List<CollectionDAO> toInsert = new LinkedList<CollectionDAO>();
		for(NuggetDAO nuggetDAO:nuggetDAOs) {
			int collectionID = nuggetDAO.getNuggetCollection().getId();
			boolean found = false;
			for(CollectionDAO collectionDAO : allCollections) {
				if(collectionDAO.getId()==collectionID) {
					found = true;
					break;
				}
			}
			// toInsertIds holds ids already queued, so several nuggets from one new collection
			// add it only once.
			if(!found && !toInsertIds.contains(collectionID)) {
				toInsertIds.add(collectionID);
				toInsert.add(nuggetDAO.getNuggetCollection());
			}
		}
		// insertCollections is called only when at least one new collection was queued.
		if(toInsert.size()>0)
			DatabaseHelper.getInstance().insertCollections(toInsert);
		// The fetched list goes into a shared static field before MainActivity is started.
		Constants.nuggetDAOs = nuggetDAOs;

		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);

		finish();
	}

	@Override
	public void onAppTokenCreationSuccess() {
	}

	@Override
	public void onAppTokenCreationError(WSError error) {
		// A token-creation error moves on to MainActivity the same way as a failed fetch.
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);

		finish();
	}

	@Override
	public void onSwipeOutAtEnd() {
		Log.d("xxx", "---- 2");
		finish();
	}

	/**
	 * Nothing is inflated here; each page is an existing view in the activity layout, looked up by
	 * id.
	 */
	class WizardPagerAdapter extends PagerAdapter {


		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Returns the page view of the activity layout for the given position.
		 *
		 * @param collection The containing View in which the page will be shown.
		 * @param position  The page position to be instantiated.
		 * @return the page view found in the activity layout
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			// getCount limits positions to 0–3, and any other position would leave resId at 0.
			int resId = 0;
			switch (position) {
				case 0:
					resId = R.id.page_one;
					break;
				case 1:
					resId = R.id.page_two;
					break;
				case 2:
					resId = R.id.page_three;
					break;
				case 3:
					resId = R.id.page_four;
					break;
			}
			// The returned view is also the key object, which is why isViewFromObject compares by
			// identity.
			return findViewById(resId);
		}


		/**
		 * Return the number of views available.
		 */
		@Override
		public int getCount() {
			return 4;
		}


		/**
		 * Determines whether a page View is associated with a specific key object
		 * as returned by instantiateItem.
		 *
		 * @param view Page View to check for association with <code>object</code>
		 * @param object Object to check for association with <code>view</code>
		 * @return true if <code>view</code> is the same view as <code>object</code>
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
