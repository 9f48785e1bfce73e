/*
 * Covers Basic-auth logon through typeLogon. It checks the session values and remembered fields
 * after success, and that a wrong password shows an error and saves nothing. It also covers
 * offline logon once the server is stopped, and a session restarted after its token was logged
 * out. logOnAs uses the url field when a test has set it, so it can aim at a server that was
 * stopped; otherwise it uses the running server's address.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LogonTest extends AppTestCase {

	/**
	 * Null until a test sets it; once set, logOnAs uses it instead of asking the server.
	 */
	private String url;

	private Intent logOnAs(String username, String password, boolean remember) {
		return typeLogon(username, password, url != null ? url : server.url(), remember);
	}

	private static SharedPreferences preferences(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String field(Activity login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	@Test
	public void logsOnWithTheDomainUpperCasedAndShowsTheRememberedLogonUntilLogout() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		Intent dashboard = logOnAs("ann@example.com", "secret1", true);

		assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
		// The username keeps the local part as typed but upper-cases the domain, while the email
		// stays as typed.
		assertEquals("ann@EXAMPLE.COM", SessionManager.getInstance().getSessionUsername());
		assertEquals("ann@example.com", SessionManager.getInstance().getSessionEmail());
		assertNotNull(SessionManager.getInstance().getSessionToken());
		assertEquals("ann@example.com", preferences("LOGON").getString("email", null));

		// A fresh logon screen must be prefilled from the remembered logon, including the password
		// and the server address.
		Activity login = Robolectric.buildActivity(LoginBasicAuthActivity.class).setup().get();
		assertEquals("ann@EXAMPLE.COM", field(login, R.id.logon_input_username));
		assertEquals("secret1", field(login, R.id.logon_input_password));
		assertEquals(server.url(), field(login, R.id.logon_input_server));
		assertTrue(((CheckBox) login.findViewById(R.id.logon_chb_remember)).isChecked());

		DashboardActivity online = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
		// Logout must clear both the session password and the remembered logon, as the fresh
		// screen below shows.
		online.logout();
		// Waits for the dashboard to finish before checking what logout cleared.
		waitFor(online::isFinishing);
		assertNull(SessionManager.getInstance().getSessionPassword());
		login = Robolectric.buildActivity(LoginBasicAuthActivity.class).setup().get();
		assertEquals("", field(login, R.id.logon_input_username));
		assertFalse(((CheckBox) login.findViewById(R.id.logon_chb_remember)).isChecked());
	}

	@Test
	public void aWrongPasswordShowsTheServersError() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		assertNull(logOnAs("ann@example.com", "wrong12", false));
		assertError(R.string.err_4_invalid, R.string.err_4001);
		// Remember was false and the logon failed, so no username may be stored.
		assertFalse(preferences("LOGON").contains("username"));
		assertNull(SessionManager.getInstance().getSessionPassword());
	}

	@Test
	public void logsOnOfflineWithThePasswordOfTheLastOnlineLogon() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		logOnAs("ann@example.com", "secret1", false);
		// Read while the server still runs, since the url comes from the running server; logOnAs
		// then targets the stopped address.
		url = server.url();
		server.stop();

		// With the server down, a password other than the last online one is refused with the
		// connection error instead of opening offline.
		assertNull(logOnAs("ann@example.com", "secret2", false));
		assertError(R.string.err_0_connection, R.string.err_0_tryagain);

		// The password of the last online logon opens the offline dashboard instead.
		Intent offline = logOnAs("ann@example.com", "secret1", false);
		assertEquals(OfflineDashboard.class.getName(), offline.getComponent().getClassName());
	}

	@Test
	public void anExpiredSessionIsRestartedWithTheSavedLogon() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		DashboardActivity dashboard = logOn("ann@example.com", "secret1");
		String token = SessionManager.getInstance().getSessionToken();
		// Ends the token on the server without the app knowing; status 1 is the server's success
		// status.
		assertEquals(1, APIController.Logout(token).getStatus());
		APIController.setController(null); // as in a new process, after Android has restarted the app

		ListView list = (ListView) openFileservers(dashboard).findViewById(R.id.server_list);
		// The list still loads, so the app must have logged on again with the saved logon; the
		// account has only its personal fileserver, hence one row.
		assertEquals(1, list.getAdapter().getCount());
		// A different token shows that a new session was opened rather than the expired one
		// reused.
		assertTrue(!token.equals(SessionManager.getInstance().getSessionToken()));
	}
}
