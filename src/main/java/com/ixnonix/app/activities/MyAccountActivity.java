package com.ixnonix.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.EditAccount;

/**
 * The details of the logged-on account, from the server's account info.
 */
public class MyAccountActivity extends IxnonixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myaccount);
		((TextView) findViewById(R.id.action_title)).setText(R.string.account_myaccount);
		new AccountTask().execute();
	}

	private class AccountTask extends AsyncTask<Void, Void, GetAccountInfoResponse> {

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected GetAccountInfoResponse doInBackground(Void... params) {
			return APIController.GetAccountInfo(SessionManager.getInstance().getSessionToken());
		}

		@Override
		protected void onPostExecute(GetAccountInfoResponse response) {
			removeDialog(1);
			if (response.getStatus() != 1) {
				showError(response.getStatus());
				return;
			}
			EditAccount account = response.getEdit();
			int[] views = { R.id.txt_account_fullname, R.id.txt_account_email, R.id.txt_account_phone, R.id.txt_account_address,
					R.id.txt_account_zipcode, R.id.txt_account_city, R.id.txt_account_state, R.id.txt_account_country };
			String[] values = { account.getFirstName() + " " + account.getLastName(), account.getEmail(), account.getPhone(),
					account.getAddress(), account.getZipcode(), account.getCity(), account.getState(), account.getCountry() };
			for (int i = 0; i < views.length; i++)
				((TextView) findViewById(views[i])).setText(values[i]);
		}
	}
}
