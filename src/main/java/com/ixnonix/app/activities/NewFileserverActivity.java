package com.ixnonix.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.manager.SessionManager;

/**
 * Names a new team fileserver and has the server create it. Ends with RESULT_OK once created.
 */
public class NewFileserverActivity extends IxnonixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newfileserver);
		((TextView) findViewById(R.id.action_title)).setText(R.string.newserver_title);

		final EditText name = (EditText) findViewById(R.id.newserver_EditNewservername);
		findViewById(R.id.btn_createnewserver).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				new CreateTask().execute(name.getText().toString().trim());
			}
		});
	}

	private class CreateTask extends AsyncTask<String, Void, BasicApiResponse> {

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected BasicApiResponse doInBackground(String... label) {
			return APIController.CreateFileserver(SessionManager.getInstance().getSessionToken(), label[0], getString(R.string.team_server_api_name));
		}

		@Override
		protected void onPostExecute(BasicApiResponse response) {
			removeDialog(1);
			if (response.getStatus() == 1) {
				setResult(RESULT_OK);
				finish();
			} else {
				showError(response.getStatus());
			}
		}
	}
}
