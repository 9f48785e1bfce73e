package com.ixnonix.app.utils;

import android.content.Context;
import android.content.res.Resources;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;

/**
 * Turns a reply status into a title and a message from the err_* strings.
 */
public class ErrorUtil {

	/**
	 * The title follows the thousands of the status (1xxx exception, 2xxx not found, 3xxx required,
	 * 4xxx invalid, 5xxx disabled); the message is err_&lt;status&gt;, or err_server when there is
	 * no such string. Status 0 is the connection error; below 0 an exception in the app.
	 * 
	 * @return {title, message}
	 */
	public static String[] getError(int status) {
		Context context = IxnonixApplication.getContext();
		Resources res = context.getResources();
		if (status == 0)
			return new String[] { res.getString(R.string.err_0_connection), res.getString(R.string.err_0_tryagain) };
		if (status < 0)
			return new String[] { res.getString(R.string.err_1_exception), res.getString(R.string.err_exception) };

		int[] titles = { R.string.err_server, R.string.err_1_exception, R.string.err_2_notfound, R.string.err_3_required, R.string.err_4_invalid, R.string.err_5_disabled };
		int title = status / 1000 < titles.length ? titles[status / 1000] : R.string.err_server;
		int message = res.getIdentifier("err_" + status, "string", context.getPackageName());
		return new String[] { res.getString(title), res.getString(message != 0 ? message : R.string.err_server) };
	}
}
