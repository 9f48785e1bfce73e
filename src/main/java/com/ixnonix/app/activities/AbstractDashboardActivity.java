package com.ixnonix.app.activities;

import android.app.Dialog;
import android.app.TabActivity;

import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.utils.ErrorUtil;

/**
 * Base of the tabbed dashboards: their tabs hold activities. Dialogs 1 and 5 as in IxnonixActivity.
 */
public abstract class AbstractDashboardActivity extends TabActivity {

	private String errorTitle;
	private String errorMessage;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = IxnonixActivity.createDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		IxnonixActivity.prepareDialog(id, dialog, errorTitle, errorMessage);
	}

	public void showError(int status) {
		String[] error = ErrorUtil.getError(status);
		errorTitle = error[0];
		errorMessage = error[1];
		showDialog(5);
	}
}
