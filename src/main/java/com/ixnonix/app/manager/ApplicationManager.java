/*
 * A lazily made singleton keeps the policies in fields: the constructor fills them through
 * loadPolicySettings, and savePoliciesFromSettings writes the resource values to the preferences
 * and reloads them. A saved preference always wins over its resource default, and the getters only
 * return the fields, so a change in the preferences shows only after a reload. SslClient reads
 * getAllowSelfSigned each time it builds a socket factory.
 */
package com.ixnonix.app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.settings.AuthenticationMethod;

/**
 * The policies of the app: what the user may do, the idle timeout and the logon method. They come
 * from the app's settings resources; an online logon saves them on the device (preferences
 * "MobileDeviceControlSettings") and an offline logon loads the saved ones.
 */
public class ApplicationManager {

	/**
	 * Both loading and saving use this file and the same key names; a key spelled differently in
	 * one of them would never be read back.
	 */
	private static final String PREFERENCES = "MobileDeviceControlSettings";
	private static ApplicationManager instance;

	private boolean allowSelfSigned;
	private boolean allowAccountInfo;
	private boolean allowTheftguard;
	private boolean allowLocalCaching;
	private boolean allowCreateWorkspace;
	private boolean allowDeleteWorkspace;
	private boolean allowEmail2Folder;
	private boolean allowWidget;
	private boolean allowRememberMe;
	private int sessionTimeoutMinutes;
	private AuthenticationMethod authenticationMethod;

	private ApplicationManager() {
		loadPolicySettings();
	}

	/**
	 * Synchronized so that two threads cannot each make an instance; the first call needs the
	 * application context, since loading reads its resources and preferences.
	 */
	public static synchronized ApplicationManager getInstance() {
		if (instance == null)
			instance = new ApplicationManager();
		return instance;
	}

	/**
	 * Loads the policies saved on the device, or the settings where none are saved.
	 */
	public void loadPolicySettings() {
		Context context = IxnonixApplication.getContext();
		Resources res = context.getResources();
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		// Each field takes the saved value when the key exists, else the resource value; a key
		// saved with another type makes getBoolean throw a ClassCastException.
		allowSelfSigned = prefs.getBoolean("allow_selfsigned", res.getBoolean(R.bool.allow_selfsigned));
		allowAccountInfo = prefs.getBoolean("allow_accountinfo", res.getBoolean(R.bool.allow_accountinfo));
		allowTheftguard = prefs.getBoolean("allow_theftguard", res.getBoolean(R.bool.allow_theftguard));
		allowLocalCaching = prefs.getBoolean("allow_localcaching", res.getBoolean(R.bool.allow_localcaching));
		allowCreateWorkspace = prefs.getBoolean("allow_createworkspace", res.getBoolean(R.bool.allow_createworkspace));
		allowDeleteWorkspace = prefs.getBoolean("allow_deleteworkspace", res.getBoolean(R.bool.allow_deleteworkspace));
		allowEmail2Folder = prefs.getBoolean("allow_email2folder", res.getBoolean(R.bool.allow_email2folder));
		allowWidget = prefs.getBoolean("allow_widget", res.getBoolean(R.bool.allow_widget));
		allowRememberMe = prefs.getBoolean("allow_rememberme", res.getBoolean(R.bool.allow_rememberme));
		sessionTimeoutMinutes = prefs.getInt("timeout_minutes", res.getInteger(R.integer.timeout_minutes));
		// valueOf needs the exact name of an AuthenticationMethod constant; any other string,
		// whether saved or in the resources, throws an IllegalArgumentException, which also makes
		// the constructor and getInstance fail.
		authenticationMethod = AuthenticationMethod.valueOf(prefs.getString("auth_method", res.getString(R.string.auth_method)));
	}

	/**
	 * Saves the policies of the settings on the device, for the next offline logon.
	 */
	public void savePoliciesFromSettings() {
		Context context = IxnonixApplication.getContext();
		Resources res = context.getResources();
		// commit writes before it returns, and the reload below reads these same values back into
		// the fields.
		context.getSharedPreferences(PREFERENCES, 0).edit()
				.putBoolean("allow_selfsigned", res.getBoolean(R.bool.allow_selfsigned))
				.putBoolean("allow_accountinfo", res.getBoolean(R.bool.allow_accountinfo))
				.putBoolean("allow_theftguard", res.getBoolean(R.bool.allow_theftguard))
				.putBoolean("allow_localcaching", res.getBoolean(R.bool.allow_localcaching))
				.putBoolean("allow_createworkspace", res.getBoolean(R.bool.allow_createworkspace))
				.putBoolean("allow_deleteworkspace", res.getBoolean(R.bool.allow_deleteworkspace))
				.putBoolean("allow_email2folder", res.getBoolean(R.bool.allow_email2folder))
				.putBoolean("allow_widget", res.getBoolean(R.bool.allow_widget))
				.putBoolean("allow_rememberme", res.getBoolean(R.bool.allow_rememberme))
				.putInt("timeout_minutes", res.getInteger(R.integer.timeout_minutes))
				.putString("auth_method", res.getString(R.string.auth_method))
				.commit();
		// Without this reload the getters would keep returning the values loaded earlier.
		loadPolicySettings();
	}

	public static String getVersion() {
		Context context = IxnonixApplication.getContext();
		try {
			// versionName comes from the installed package; any failure yields the empty string.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public AuthenticationMethod getAuthenticationMethod() {
		return authenticationMethod;
	}

	public boolean getAllowSelfSigned() {
		return allowSelfSigned;
	}

	public boolean getAllowAccountInfo() {
		return allowAccountInfo;
	}

	public boolean getAllowTheftguard() {
		return allowTheftguard;
	}

	public boolean getAllowLocalCaching() {
		return allowLocalCaching;
	}

	public boolean getAllowCreateWorkspace() {
		return allowCreateWorkspace;
	}

	public boolean getAllowDeleteWorkspace() {
		return allowDeleteWorkspace;
	}

	public boolean getAllowEmail2Folder() {
		return allowEmail2Folder;
	}

	public boolean getAllowWidget() {
		return allowWidget;
	}

	public boolean getAllowRememberMe() {
		return allowRememberMe;
	}

	/**
	 * Minutes, from the preference timeout_minutes or else the resource of the same name.
	 */
	public int getSessionTimoutMinutes() {
		return sessionTimeoutMinutes;
	}
}
