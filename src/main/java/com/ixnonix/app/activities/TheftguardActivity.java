package com.ixnonix.app.activities;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.TheftguardLocationManager;
import com.ixnonix.app.utils.DateUtil;

/**
 * This device and the location that the API calls report for it.
 */
public class TheftguardActivity extends IxnonixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theftguard_home);
		((TextView) findViewById(R.id.action_title)).setText(R.string.title_btn_theftguard);
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.theft_label)).setText(InstallationManager.getDeviceName());
		Location location = null;
		try {
			location = TheftguardLocationManager.getInstance().getLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView by = (TextView) findViewById(R.id.theft_by);
		TextView date = (TextView) findViewById(R.id.theft_date);
		if (location == null) {
			by.setText(R.string.theftguard_nolocation);
			date.setText("");
		} else {
			by.setText(location.getLatitude() + ", " + location.getLongitude());
			date.setText(DateUtil.dateConvertor(location.getTime() / 1000));
		}
	}
}
