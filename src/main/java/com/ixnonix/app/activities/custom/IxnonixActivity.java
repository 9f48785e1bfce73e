package com.ixnonix.app.activities.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixnonix.app.R;
import com.ixnonix.app.utils.ErrorUtil;

/**
 * Base of the app's screens. Dialog 1 is the progress dialog, dialog 5 shows errorTitle and
 * errorMessage.
 */
public class IxnonixActivity extends Activity {

	protected String errorTitle;
	protected String errorMessage;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = createDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		prepareDialog(id, dialog, errorTitle, errorMessage);
	}

	/**
	 * Shows the error of a reply status in dialog 5.
	 */
	public void showError(int status) {
		String[] error = ErrorUtil.getError(status);
		errorTitle = error[0];
		errorMessage = error[1];
		showDialog(5);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The outermost activity, which has a window of its own: screens embedded in a tab or an
	 * ActivityGroup show their dialogs on it.
	 */
	public static Activity getHost(Activity activity) {
		while (activity.getParent() != null)
			activity = activity.getParent();
		return activity;
	}

	/**
	 * Makes dialog 1 or 5, or returns null for other ids.
	 */
	public static Dialog createDialog(final Activity activity, int id) {
		Activity host = getHost(activity);
		switch (id) {
		case 1:
			ProgressDialog progress = new ProgressDialog(host);
			progress.setMessage(activity.getString(R.string.dialog_loading));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			return progress;
		case 5:
			return new AlertDialog.Builder(host).setTitle("").setMessage("")
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.removeDialog(5);
						}
					}).create();
		}
		return null;
	}

	public static void prepareDialog(int id, Dialog dialog, String title, String message) {
		if (id == 5) {
			((AlertDialog) dialog).setTitle(title);
			((AlertDialog) dialog).setMessage(message);
		}
	}
}
