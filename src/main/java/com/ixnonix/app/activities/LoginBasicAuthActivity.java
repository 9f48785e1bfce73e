/*
 * Runs the basic-authentication logon screen: the user enters a user name, password and server,
 * and a background LoginTask stores them under SESSION, calls the logon API and hands the response
 * to onTaskCompleted on the UI thread. Status 1 opens the online dashboard, status 0 opens the
 * offline dashboard once a local certificate check passes, and any other status shows an error.
 * The task keeps a reference to its activity and is passed on through
 * onRetainNonConfigurationInstance, so after a rotation onCreate reattaches it to the new
 * instance. When "Remember me" is allowed and checked, the credentials are saved under LOGON and
 * filled back in on the next start.
 */
package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

public class LoginBasicAuthActivity extends IxnonixActivity {
	
	// Layout Views for Login Screen
	private static final int NEWACCOUNT_REQUEST = 533;
	private EditText et_username;
	private EditText et_password;
	private EditText et_server;
	private CheckBox chb_remember;
	private Button btn_logon;
	/**
	 * Trimmed values captured when the logon button is pressed; the task reads them through its
	 * activity reference, not from its execute parameters.
	 */
	private String username = "";
	private String password = "";
	private String server = "";
	/**
	 * Current login task, or null before the first attempt; it is what gets retained across
	 * configuration changes.
	 */
	private LoginTask lTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launcher: the other logon method has its own screen, as at logout
		if (!ApplicationManager.getInstance().getAuthenticationMethod().equals(AuthenticationMethod.BasicAuthentication)) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.login_basicauth);
		
		// Reattach a login task retained across a configuration change
		Object retained = getLastNonConfigurationInstance();
		// The old activity still holds the values captured at the click, so they are copied before
		// setActivity points the task at this instance, which may deliver a finished result at
		// once.
		if (retained != null) {
 			lTask = (LoginTask) retained;
 			username = lTask.activity.username;
 			password = lTask.activity.password;
 			server = lTask.activity.server;
 			lTask.setActivity(this);
			// Drops any error dialog carried over from the previous instance.
			removeDialog(5);
		} 
		initViews();
	}
	
	
	/**
	 * Initialize Layout Views
	 */
	private void initViews(){
		et_username = (EditText)findViewById(R.id.logon_input_username);
		et_password = (EditText)findViewById(R.id.logon_input_password);
		et_server   = (EditText)findViewById(R.id.logon_input_server);
		chb_remember= (CheckBox)findViewById(R.id.logon_chb_remember);
		
		// When the policy forbids Remember me, the box is hidden and disabled so it cannot be
		// ticked.
		if(!ApplicationManager.getInstance().getAllowRememberMe()){
			chb_remember.setVisibility(View.GONE);
			chb_remember.setEnabled(false);
		}
		btn_logon = (Button)findViewById(R.id.logon_btn_logon);
		btn_logon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				username = et_username.getText().toString().trim();
				password = et_password.getText().toString().trim();
				server = et_server.getText().toString().trim();
				
				// Upper-case the domain part of the user name
				if (username.contains("@") && !username.endsWith("@")) {
					String[] parts = username.split("[@]");
					parts[1] = parts[1].toUpperCase();
					username = parts[0]+"@"+parts[1];
				}

				// If starting the task throws, the error text is set and dialog 5 is shown
				// instead.
				try {
					hideKeyboard(v);
					lTask = new LoginTask(LoginBasicAuthActivity.this);
					lTask.execute(username, password);
				} catch (Exception ane) {
					errorTitle = getResources().getString(R.string.err_1_exception);
					errorMessage = getResources().getString(R.string.err_0_tryagain);
					showDialog(5);
				}
			}
		});
		
		TextWatcher fieldValidator = new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {
	        	
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// s is only the field being edited, so the 6-character minimum applies to that
	        	// field alone; for example, typing a 5-character server keeps the button disabled
	        	// even with user name and password filled.
	        	btn_logon.setEnabled(!(isEmptyAccount() || isEmptyPassword() || isEmptyServer()) && s.length() >= 6);
	        	
	        }
	        private boolean isEmptyAccount() {
	            return TextUtils.isEmpty(et_username.getText());
	        }
	        private boolean isEmptyPassword() {
	            return TextUtils.isEmpty(et_password.getText());
	        }
	        private boolean isEmptyServer() {
	            return TextUtils.isEmpty(et_server.getText());
	        }
	    };
	    et_username.addTextChangedListener(fieldValidator);
	    et_password.addTextChangedListener(fieldValidator);
	    et_server.addTextChangedListener(fieldValidator);

		// Fill in the logon saved under "Remember me"
		SessionManager session = SessionManager.getInstance();
		// setText fires the watcher above, so the button state follows the restored values.
		if (session.getRememberedLogon("username") != null && ApplicationManager.getInstance().getAllowRememberMe()) {
			et_username.setText(session.getRememberedLogon("username"));
			et_password.setText(session.getRememberedLogon("password"));
			et_server.setText(session.getRememberedLogon("server"));
			chb_remember.setChecked(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		
		// A NEWACCOUNT_REQUEST result carries an EMAIL extra that prefills the user name; a
		// missing intent or extra is only logged.
		if (requestCode == NEWACCOUNT_REQUEST) {
			if(resultCode == RESULT_OK){
				try {
					String username = (String)data.getExtras().get("EMAIL");
					et_username.setText(username);
				} catch (Exception ane) {
					ane.printStackTrace();
				}
				
			}
		}
	};
	
	@Override
  	public Object onRetainNonConfigurationInstance() {
		// Hands the running or finished task to the next instance, which picks it up with
		// getLastNonConfigurationInstance in onCreate.
		return lTask;
  	}
	
	
	/**
	 * Performs the logon off the UI thread; completed and resp let a result that arrived while no
	 * activity was attached be delivered later through setActivity.
	 */
	private class LoginTask extends AsyncTask<String, String, Void> {
		
		private LogonResponse resp;
		private boolean completed = false;
		
		private LoginBasicAuthActivity activity;
		
		public LoginTask(LoginBasicAuthActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			activity.showDialog(1);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The controller is pointed at the entered server and the entered credentials are
				// saved under SESSION before the logon call, so they are stored whatever the call
				// returns.
				APIController.setController(activity.server);
		        LocalAuthHelper.setAppendix(APIController.getController());
		        List<Extra> sessionValues = new ArrayList<Extra>();
		        sessionValues.add(new Extra("username", activity.username));
		        sessionValues.add(new Extra("password", activity.password));
		        sessionValues.add(new Extra("server", activity.server));
				SessionManager.getInstance().savePreferences("SESSION", sessionValues);
				
				resp = APIController.Logon(activity.username, activity.password, activity.server);
				// Only status 1 downloads the certificate and opens the file cache here; status 0
				// is checked on the UI thread in onTaskCompleted.
				if(resp != null && resp.getStatus() == 1){
					LocalAuthHelper.downloadCertificate(username, resp.getToken(), getApplicationContext());
										
					FileCache.initialize(activity.username, activity.password);
				} else {
					// The logon failed or goes offline: no session will send the password
					SessionManager.getInstance().clearSessionPassword();
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception becomes a null response, which onTaskCompleted reports as a
				// generic error.
				resp = null;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			completed= true;
			if (activity != null)
				activity.onTaskCompleted(resp);
		}
		
		/**
		 * Called on reattach; if the task already finished, the stored response is replayed to the
		 * new activity.
		 */
		public void setActivity(LoginBasicAuthActivity activity) {
			this.activity = activity;
			if(completed)
				activity.onTaskCompleted(resp);
		}
		
	}
	
	

	public void onTaskCompleted(LogonResponse response){
		
		// Both the progress dialog and any earlier error dialog are dismissed before the result is
		// handled.
		removeDialog(1);
		removeDialog(5);
		
		if (response != null){
			
			// Status 0 is the offline path: the credentials are checked against the locally stored
			// certificate, and on success policies are loaded from settings, connection status 2
			// is set and the offline dashboard opens; a failed check shows the error for status 0.
			if(response.getStatus() == 0){
				
				if(LocalAuthHelper.validateCertificate(username, password, getApplicationContext())){
					
					ApplicationManager.getInstance().loadPolicySettings();
					
					// Save Logon Credentials
					if(chb_remember.isChecked() && ApplicationManager.getInstance().getAllowRememberMe()){
						List<Extra> logonValues = new ArrayList<Extra>();
						logonValues.add(new Extra("username", username));
						logonValues.add(new Extra("password", password));
						logonValues.add(new Extra("server", server));
						logonValues.add(new Extra("email", response.getEmail()));
						SessionManager.getInstance().savePreferences("LOGON", logonValues);						
					}
					
					SessionManager.getInstance().setConnectionStatus(2);
					FileCache.initialize(username, password);
					
					Intent login_intent = new Intent(getApplicationContext(), OfflineDashboard.class);
					startActivity(login_intent);
					finish();
					
				}else{
					showError(response.getStatus());
				}
				
			}
			else if(response.getStatus() == 1){
				
				// Save Logon Credentials
				if(chb_remember.isChecked() && ApplicationManager.getInstance().getAllowRememberMe()){
					List<Extra> logonValues = new ArrayList<Extra>();
					logonValues.add(new Extra("username", username));
					logonValues.add(new Extra("password", password));
					logonValues.add(new Extra("server", server));
					logonValues.add(new Extra("email", response.getEmail()));
					SessionManager.getInstance().savePreferences("LOGON", logonValues);
				}
				
				// Add User Settings to Preferences Session
				List<Extra> sessionValues = new ArrayList<Extra>();
				// Profile values and the token from the response go into SESSION; the password is
				// not among them.
				sessionValues.add(new Extra("email", response.getEmail()));
				sessionValues.add(new Extra("username", username));
				sessionValues.add(new Extra("token", response.getToken() ) );
				sessionValues.add(new Extra("firstname", response.getFirstname() ) );
				sessionValues.add(new Extra("lastname", response.getLastname() ) );
				sessionValues.add(new Extra("language", response.getLanguage() ) );
				sessionValues.add(new Extra("brandid",  response.getBrandingId() ) );
				sessionValues.add(new Extra("trail",    response.getIsTrial() ) );

				SessionManager.getInstance().savePreferences("SESSION", sessionValues);
				
				// SAVE POLICIES TO MOBILE DEVICE
				ApplicationManager.getInstance().savePoliciesFromSettings();

				// Update Connection Status
				SessionManager.getInstance().setConnectionStatus(1);

				Intent login_intent = new Intent(getApplicationContext(), DashboardActivity.class);
				startActivity(login_intent);
				finish();
			}
			else{
				showError(response.getStatus());
			}

		} else {
			// A null response comes from an exception during the logon and gets the generic
			// try-again error.
			errorTitle = getResources().getString(R.string.err_1_exception);
			errorMessage = getResources().getString(R.string.err_0_tryagain);
			showDialog(5);
		}
	}
	
		
}
