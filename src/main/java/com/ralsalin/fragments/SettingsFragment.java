/*
 * A settings list rebuilt on every resume from login state, with a Log out row only when a social
 * account id is stored in shared preferences. Row clicks are dispatched by position to feedback, a
 * support email, browser pages, or a logout confirmation. Logout clears preferences and the
 * database while keeping the navigation drawer position, then shows the shorter list.
 */
package com.ralsalin.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.activities.FeedbackActivity;
import com.ralsalin.adapters.SettingsAdapter;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.utils.SharedPreferencesManager;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SettingsFragment extends Fragment {

	public static final String TAG = "SettingsFragment";

	private View rootView;

	private StickyListHeadersListView list;
	private SettingsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		View v = inflater.inflate(R.layout.titleview, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(R.string.title_section6);
		tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
		getActivity().getActionBar().setCustomView(v);

		// The list view is looked up once with the cached rootView; populateContent fills it later
		// on each resume.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_settings, container, false);
			list = (StickyListHeadersListView) rootView.findViewById(R.id.settingsLV);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume lets the list reflect login changes made while another screen
		// was showing.
		populateContent();
	}

	private void populateContent() {
		// Treated as logged out only when all three ids are null; any one stored id adds the Log
		// out row.
		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.id") == null
				&& SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id") == null
				&& SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.id") == null) {
			ArrayList<String> data = new ArrayList<String>();
			data.add(getResources().getString(R.string.version));
			data.add(getResources().getString(R.string.feedback));
			data.add(getResources().getString(R.string.contact));
			data.add("Facebook");
			data.add("Twitter");
			data.add("Instagram");
			data.add("Slideshare");
			// The second flag is false here and true in the other branch, matching whether the Log
			// out row is present.
			adapter = new SettingsAdapter(false, false, Constants.getContext(), data);
			list.setAdapter(adapter);

		} else {
			ArrayList<String> data = new ArrayList<String>();
			data.add(getResources().getString(R.string.version));
			data.add(getResources().getString(R.string.feedback));
			data.add(getResources().getString(R.string.contact));
			data.add("Facebook");
			data.add("Twitter");
			data.add("Instagram");
			data.add("Slideshare");
			data.add("Log out");
			adapter = new SettingsAdapter(false, true, Constants.getContext(), data);
			list.setAdapter(adapter);
		}

		// Positions follow the data order: 0 is the version row, which has no action, and 7 exists
		// only in the eight-row list.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 1) {
					Intent intent = new Intent(getActivity(), FeedbackActivity.class);
					startActivity(intent);
				} else if (position == 2) {
					// If the package lookup fails, the body holds only the Android version line.
					// Otherwise it begins with three blank lines, followed by the app version line
					// and then the SDK number line.
					String body = "";
					PackageManager manager = Constants.getContext().getPackageManager();
					try {
						PackageInfo info = manager.getPackageInfo(Constants.getContext().getPackageName(), 0);
						body = "\n\n\nApp version " + info.versionName + "\n";
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					body += "Android version " + Build.VERSION.SDK_INT;

					Intent i = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type makes the share chooser offer email apps for the
					// support message.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.feedback_email) });
					i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
					i.putExtra(Intent.EXTRA_TEXT, body);
					startActivity(i);
				} else if (position == 3) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://facebook.example/exampleapp/"));
					startActivity(browserIntent);
				} else if (position == 4) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.example/exampleapp/"));
					startActivity(browserIntent);
				} else if (position == 5) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://instagram.example/exampleapp/"));
					startActivity(browserIntent);
				} else if (position == 6) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://slideshare.example/exampleapp/"));
					startActivity(browserIntent);
				} else if (position == 7) {
					//Log out
					
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.logout)
						    .setMessage(R.string.logout_msg)
						    .setCancelable(true)
						    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						            logout();
						        }})
						    .create();
				
					
					dialog.show();
				}
			}
		});
	}
	
	private void logout(){
		// The drawer position is read before clear wipes preferences, then written back so the
		// navigation selection survives logout.
		int position = SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("selected_navigation_drawer_position");
		SharedPreferencesManager.INSTANCE.clear();
		DatabaseHelper.getInstance().clearDatabase();
		SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(position, "selected_navigation_drawer_position");
		
		//repopulate the fragment
		ArrayList<String> data = new ArrayList<String>();
		data.add(getResources().getString(R.string.version));
		data.add(getResources().getString(R.string.feedback));
		data.add(getResources().getString(R.string.contact));
		data.add("Facebook");
		data.add("Twitter");
		data.add("Instagram");
		data.add("Slideshare");
		adapter = new SettingsAdapter(false, false, Constants.getContext(), data);
		list.setAdapter(adapter);
	}
}
