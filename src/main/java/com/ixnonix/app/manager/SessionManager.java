package com.ixnonix.app.manager;

import android.content.SharedPreferences;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.types.Extra;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-on session, kept in the preferences "SESSION" that the logon screens write.
 */
public class SessionManager {

	private static final String SESSION = "SESSION";
	private static SessionManager instance;
	private int connectionStatus;

	public static synchronized SessionManager getInstance() {
		if (instance == null)
			instance = new SessionManager();
		return instance;
	}

	private SharedPreferences getPreferences(String name) {
		return IxnonixApplication.getContext().getSharedPreferences(name, 0);
	}

	private String getSession(String key) {
		return getPreferences(SESSION).getString(key, null);
	}

	public String getSessionToken() {
		return getSession("token");
	}

	public String getSessionEmail() {
		return getSession("email");
	}

	public String getSessionUsername() {
		return getSession("username");
	}

	public String getSessionPassword() {
		return getSession("password");
	}

	public String getSessionServer() {
		return getSession("server");
	}

	public String getSessionFirstName() {
		return getSession("firstname");
	}

	public String getSessionLastName() {
		return getSession("lastname");
	}

	public boolean getSessionTrial() {
		return Boolean.parseBoolean(getSession("trail"));
	}

	/**
	 * A value of the logon saved under "Remember me", or null.
	 */
	public String getRememberedLogon(String key) {
		return getPreferences("LOGON").getString(key, null);
	}

	public void savePreferences(String name, List<Extra> values) {
		SharedPreferences.Editor editor = getPreferences(name).edit();
		for (Extra extra : values)
			editor.putString(extra.getKey(), extra.getValue());
		editor.commit();
	}

	/**
	 * Drops the saved password, which only a logged-on session reads back.
	 */
	public void clearSessionPassword() {
		getPreferences(SESSION).edit().remove("password").commit();
	}

	public void clearLogonPreferences(String name) {
		getPreferences(name).edit().clear().commit();
	}

	/**
	 * 1 online, 2 offline.
	 */
	public void setConnectionStatus(int status) {
		connectionStatus = status;
	}

	/**
	 * Logs on again with the saved username and password and keeps the new token.
	 * 
	 * @return the status of the logon
	 */
	public int restartSession() {
		LogonResponse response = APIController.Logon(getSessionUsername(), getSessionPassword(), getSessionServer());
		if (response.getStatus() == 1) {
			List<Extra> values = new ArrayList<Extra>();
			values.add(new Extra("token", response.getToken()));
			savePreferences(SESSION, values);
		}
		return response.getStatus();
	}
}
