package com.ixnonix.app.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

/**
 * The fileservers tab. It shows FileserversActivity, and the folders and searches opened from it
 * replace its content. Results of the screens started through it go to FileserversActivity.
 */
public class BrowserActivityGroup extends ActivityGroup {

	private static final String FILESERVERS = "fileservers";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent fileservers = new Intent(this, FileserversActivity.class);
		setContentView(getLocalActivityManager().startActivity(FILESERVERS, fileservers).getDecorView());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity fileservers = getLocalActivityManager().getActivity(FILESERVERS);
		if (fileservers != null)
			((FileserversActivity) fileservers).handleActivityResult(requestCode, resultCode, data);
	}
}
