/*
 * A screen where the user types a secret voucher code and submits it from the action bar menu
 * through WSNuggetManager.checkVoucher. The fragment passes itself as both the token listener and
 * the voucher listener, so results come back through the callbacks below. Those callbacks switch
 * between three panels: main for entry, success and retry. On success, each collection the voucher
 * returns is flagged for update, given user status 3, and inserted into or updated in the local
 * database. rootView is cached, so the panels and listeners are built once and reused when the
 * view is created again.
 */
package com.ralsalin.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.activities.ActivitySecretInfo;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.CheckVoucherListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.VoucherDAO;
import com.ralsalin.webservice.model.WSNuggetManager;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.LinkedList;
import java.util.List;

public class SecretNuggetsFragment extends Fragment implements AppTokenCreationListener, CheckVoucherListener {

	public static final String TAG = "SecretNuggetsFragment";

	/**
	 * Kept across onCreateView calls, so later calls return the same inflated tree instead of
	 * building it again.
	 */
	private View rootView;

	private MaterialEditText secretEdit;

	private LinearLayout main;

	private RelativeLayout success;
	private RelativeLayout retry;

	// MENU
	private boolean menuVisible;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The custom title is set on every call, even when rootView is reused, because the action
		// bar belongs to the activity.
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		View v = inflater.inflate(R.layout.titleview, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(R.string.title_section5);
		tv.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
		getActivity().getActionBar().setCustomView(v);

		// Reset on each view creation, so the submit item shows again whenever the menu is next
		// built.
		menuVisible = true;

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_secret, container, false);
			setHasOptionsMenu(true);

			TextView secret1 = (TextView) rootView.findViewById(R.id.secret1);
			secret1.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());

			TextView secret2 = (TextView) rootView.findViewById(R.id.secret2);
			secret2.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());

			main = (LinearLayout) rootView.findViewById(R.id.mainContent);
			retry = (RelativeLayout) rootView.findViewById(R.id.retryContent);
			// Retry returns to the entry form; success is hidden too, so only main is left
			// visible.
			retry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					success.setVisibility(View.GONE);
					retry.setVisibility(View.GONE);
					main.setVisibility(View.VISIBLE);
				}
			});
			// The retry listener reads success only when clicked, and by then this field is set.
			success = (RelativeLayout) rootView.findViewById(R.id.successContent);
			secretEdit = (MaterialEditText) rootView.findViewById(R.id.secret);
			secretEdit.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());

			Button whereSecret = (Button) rootView.findViewById(R.id.whereSecret);
			whereSecret.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Constants.getContext(), ActivitySecretInfo.class);
					startActivity(intent);
				}
			});
		}
		return rootView;
	};

	@Override
	public void onResume() {
		super.onResume();
		// secretEdit exists here because onCreateView has already run; the keyboard is requested
		// each time the screen resumes.
		secretEdit.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(secretEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_secret, menu);
		// onCheckVoucherSuccess sets menuVisible to false and invalidates the menu, which comes
		// back through here and hides the submit item.
		menu.findItem(R.id.submit_item).setVisible(menuVisible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
					case R.id.submit_item:
						submitCode();
						return true;
					default:
						return super.onOptionsItemSelected(item);
		}
	}

	private void submitCode() {
		// The code is sent exactly as typed, without trimming or any empty check.
		WSNuggetManager.INSTANCE.checkVoucher(secretEdit.getText().toString(), this, this);
	}

	@Override
	public void onAppTokenCreationSuccess() {

	}

	@Override
	public void onAppTokenCreationError(WSError error) {
		// Only the retry panel is shown; main and success keep their current visibility, and no
		// message is set.
		retry.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCheckVoucherError(WSError error) {
		// The server's description goes into the retry panel's message, and the form is hidden
		// until retry is tapped.
		success.setVisibility(View.GONE);
		main.setVisibility(View.GONE);
		retry.setVisibility(View.VISIBLE);
		TextView codeMsg = (TextView) rootView.findViewById(R.id.codeMsgRetry);
		codeMsg.setText(error.getErrorDescription());
		codeMsg.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
	}

	@Override
	public void onCheckVoucherSuccess(VoucherDAO voucherDAO) {
		success.setVisibility(View.VISIBLE);
		retry.setVisibility(View.GONE);
		main.setVisibility(View.GONE);

		// invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu, which now reads
		// false and hides submit.
		menuVisible = false;
		getActivity().invalidateOptionsMenu();

		TextView codeMsg = (TextView) rootView.findViewById(R.id.codeMsgSuccess);
		codeMsg.setText(voucherDAO.getMessage());
		codeMsg.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());

		// The length check assumes getNuggetCollections returns a non-null array; an empty array
		// stores nothing.
		if (voucherDAO.getNuggetCollections().length > 0) {
			for (CollectionDAO collectionDAO : voucherDAO.getNuggetCollections()) {
				collectionDAO.setNeedUpdate(true);
				collectionDAO.setUserCollectionStatus(3);
				CollectionDAO storedCollection = null;

				// The full collection list is reloaded for each returned collection and scanned
				// for a matching id compared with ==.
				List<CollectionDAO> collections = DatabaseHelper.getInstance().getAllCollections();
				for (CollectionDAO item : collections) {
					if (item.getId() == collectionDAO.getId()) {
						storedCollection = item;
						break;
					}
				}

				// For example, if the voucher returns ids 4 and 9 and only 9 is stored, 4 is
				// inserted as the server sent it and the stored 9 is updated. The update keeps the
				// stored copy's other fields, changing only the flag and status.
				if (storedCollection == null) {
					List<CollectionDAO> newCollections = new LinkedList<CollectionDAO>();
					newCollections.add(collectionDAO);
					DatabaseHelper.getInstance().insertCollections(newCollections);
				} else {
					storedCollection.setNeedUpdate(true);
					storedCollection.setUserCollectionStatus(3);
					DatabaseHelper.getInstance().updateCollection(storedCollection);
				}
			}
		}
	}
}
