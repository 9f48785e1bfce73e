package com.ixnonix.app.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixnonix.app.IxnonixApplication;

/**
 * Where the device is, as its location providers last knew it. The API calls report it.
 */
public class TheftguardLocationManager {

	private static TheftguardLocationManager instance;

	public static synchronized TheftguardLocationManager getInstance() {
		if (instance == null)
			instance = new TheftguardLocationManager();
		return instance;
	}

	/**
	 * The newest last known location of the enabled providers, or null when none knows one.
	 */
	public Location getLocation() {
		LocationManager manager = (LocationManager) IxnonixApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}
}
