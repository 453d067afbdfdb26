/*
 * An email subscription screen: the action bar's subscribe item checks the typed address against a
 * regex, and a valid address is posted to a mailing-list subscribe endpoint on a background task.
 * A toast reports an invalid address or a failed request. After a 200 response, the prompt and
 * input are hidden and the confirmation text is shown. The network call runs in doInBackground,
 * and all view changes happen in onPostExecute on the UI thread.
 */
package com.ralsalin.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalin.R;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class YourNuggetsFragment extends Fragment {

	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	public static final String TAG = "YourNuggetsFragment";
	
	/**
	 * This is the default base, which the mailinglist.url system property can replace in postData;
	 * either way, the base must end with a slash before lists/subscribe is appended.
	 */
	private static final String MAIL_CHIMP_ENDPOINT = "https://us2.api.mailchimp.com/2.0/"; 

	private View rootView;

	private TextView promptText;
	private TextView confirmationText;
	private MaterialEditText emailEdit;

	// MENU
	private boolean menuVisible;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		View v = inflater.inflate(R.layout.titleview, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(R.string.title_section7);
		tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
		getActivity().getActionBar().setCustomView(v);

		if (rootView == null) {
			// Set only when the view is first built, so a reused view keeps whatever value the
			// field already had.
			menuVisible = true;
			rootView = inflater.inflate(R.layout.fragment_your_nuggets, container, false);
			setHasOptionsMenu(true);
			promptText = (TextView) rootView.findViewById(R.id.secret1);
			confirmationText = (TextView) rootView.findViewById(R.id.secret2);
			emailEdit = (MaterialEditText) rootView.findViewById(R.id.secret);
		}
		return rootView;
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_your_nuggets, menu);
		menu.findItem(R.id.subscribe_item).setVisible(menuVisible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
					case R.id.subscribe_item:
						joinSubscribers();
						return true;
					default:
						return super.onOptionsItemSelected(item);
		}
	}

	private void joinSubscribers() {
		Matcher matcher;
		// The pattern is compiled on each tap; matches() requires the whole text to fit, not just
		// a part of it.
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(emailEdit.getText().toString());
		if (matcher.matches()) {
			// The address travels as the task's single parameter and comes back as its result on
			// success.
			new SubscribeToListAsyncTask().execute(emailEdit.getText().toString());
		} else {
			Toast.makeText(Constants.getContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
		}
	}

	private class SubscribeToListAsyncTask extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;

		protected void onPreExecute() {
			// Shown on the UI thread before the request starts; onPostExecute dismisses it when
			// the result arrives.
			progressDialog = ProgressDialog.show(getActivity(), "Subscribing in progress", "", true);
		};

		@Override
		protected String doInBackground(String... params) {
			// The result is null when postData met an I/O error or the list did not answer 200.
			return postData(params[0]) ? params[0] : null;
		}

		@Override
		protected void onPostExecute(String subscribedEmail) {
			// Swaps the prompt and input for the confirmation text after a subscription, or keeps
			// them for another try, then closes the dialog opened in onPreExecute.
			if (subscribedEmail != null) {
				confirmationText.setVisibility(View.VISIBLE);
				promptText.setVisibility(View.GONE);
				emailEdit.setVisibility(View.GONE);
			} else {
				Toast.makeText(Constants.getContext(), R.string.subscribe_failed, Toast.LENGTH_SHORT).show();
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		public boolean postData(String email) {
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			// The default HttpPost content is replaced by the URL-encoded form set below.
			HttpPost httppost = new HttpPost(System.getProperty("mailinglist.url", MAIL_CHIMP_ENDPOINT) + "lists/subscribe");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Three form fields are sent: the list id, the email address, and double_optin set
				// to false.
				nameValuePairs.add(new BasicNameValuePair("id", "YOUR_MAILCHIMP_LIST_ID"));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("double_optin", "false"));
				// UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException that
				// the second catch handles.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// The response is logged, and only a 200 counts as subscribed.
				Log.d("xxx", response.toString());
				return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The finally block runs on every path, including the return inside try, so each
				// request shuts down its own connection manager.
				httpclient.getConnectionManager().shutdown();
			}
			// Reached only after one of the exceptions above, which makes onPostExecute show the
			// failure toast.
			return false;
		}
	}
}
