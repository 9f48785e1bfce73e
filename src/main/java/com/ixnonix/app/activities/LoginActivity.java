package com.ixnonix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The logon screen of the Saml method: the email and password go through SAMLConnector to the
 * identity provider of the controller. A new account is made with NewAccountWizardActivity.
 */
public class LoginActivity extends IxnonixActivity implements ILogonCallback {

	private static final int NEWACCOUNT_REQUEST = 533;
	private EditText et_email;
	private EditText et_password;
	private String email;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		et_email = (EditText) findViewById(R.id.logon_input_email);
		et_password = (EditText) findViewById(R.id.logon_input_password);

		findViewById(R.id.logon_btn_logon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				email = et_email.getText().toString().trim();
				password = et_password.getText().toString().trim();
				showDialog(1);
				// SAMLConnector waits for its replies, so it runs off the main thread
				new Thread() {
					public void run() {
						new SAMLConnector().Logon(email, email, password, LoginActivity.this);
					}
				}.start();
			}
		});

		findViewById(R.id.logon_btn_new).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent wizard = new Intent(LoginActivity.this, NewAccountWizardActivity.class);
				wizard.putExtra("email", et_email.getText().toString().trim());
				startActivityForResult(wizard, NEWACCOUNT_REQUEST);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEWACCOUNT_REQUEST && resultCode == RESULT_OK)
			et_email.setText(data.getStringExtra("email"));
	}

	/**
	 * Called on the logon thread.
	 */
	public void onLogonResponseSAML(final LogonResponse response) {
		if (response.getStatus() == 1) {
			List<Extra> values = new ArrayList<Extra>();
			values.add(new Extra("username", email));
			values.add(new Extra("password", password));
			values.add(new Extra("server", APIController.getController()));
			values.add(new Extra("email", response.getEmail()));
			values.add(new Extra("token", response.getToken()));
			values.add(new Extra("firstname", response.getFirstname()));
			values.add(new Extra("lastname", response.getLastname()));
			values.add(new Extra("language", response.getLanguage()));
			values.add(new Extra("brandid", response.getBrandingId()));
			values.add(new Extra("trail", response.getIsTrial()));
			SessionManager.getInstance().savePreferences("SESSION", values);
			LocalAuthHelper.setAppendix(APIController.getController());
			LocalAuthHelper.downloadCertificate(email, response.getToken(), getApplicationContext());
			FileCache.initialize(email, password);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(1);
				if (response.getStatus() != 1) {
					showError(response.getStatus());
					return;
				}
				ApplicationManager.getInstance().savePoliciesFromSettings();
				SessionManager.getInstance().setConnectionStatus(1);
				startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
				finish();
			}
		});
	}

	/**
	 * Called on the logon thread.
	 */
	public void onLogonFailedSAML(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(1);
				errorTitle = getString(R.string.err_0_connection);
				errorMessage = message;
				showDialog(5);
			}
		});
	}
}
