/*
 * Drives the Saml logon screen and the new-account wizard under Robolectric against the test
 * server. Before each test, Saml is stored as the auth method and the policy settings are
 * reloaded. A test then either goes through the launcher to the logon screen or builds that screen
 * directly. logOnWithSaml types the email and a fixed password, clicks logon and waits for either
 * a started activity or an error dialog, so its caller gets the next intent or null.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.activities.NewAccountWizardActivity;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/**
 * The logon screen of the Saml method and the new-account wizard it starts.
 */
public class LoginActivityTest extends AppTestCase {

	/**
	 * The logon screen under test; logOnWithSaml and createsAnAccountWithATeamFileserver set it,
	 * so it is null until one of them runs.
	 */
	private Activity login;

	/**
	 * This screen belongs to the Saml method: the API calls then send no Basic credentials.
	 */
	@Before
	public void useSaml() {
		// Stored with commit, which writes synchronously, so the value is in place before the
		// policy settings are reloaded below.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDeviceControlSettings", 0).edit().putString("auth_method", "Saml").commit();
		ApplicationManager.getInstance().loadPolicySettings();
	}

	/**
	 * Starts at the app's launcher, which hands the Saml method over to its logon screen.
	 */
	private Intent logOnWithSaml(String email) {
		// setup() takes the launcher through create, start and resume; it must start the logon
		// screen at once, or the assertion below fails.
		Activity launcher = Robolectric.buildActivity(LoginBasicAuthActivity.class).setup().get();
		Intent start = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
		// Built from the launcher's own intent, so the logon screen gets whatever extras the
		// launcher passed.
		login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
		((EditText) login.findViewById(R.id.logon_input_email)).setText(email);
		((EditText) login.findViewById(R.id.logon_input_password)).setText("secret1");
		login.findViewById(R.id.logon_btn_logon).performClick();
		// Logon may finish on another thread, so this waits for either outcome: a started activity
		// on success, or an error dialog on refusal. peek leaves the intent queued for the next
		// line.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || isError(ShadowAlertDialog.getLatestAlertDialog()));
		// getNextStartedActivity removes the intent it returns and gives null when nothing was
		// started, which is what anUnknownAccountIsRefused expects.
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void logsOnThroughTheIdentityProvider() {
		// The password matches the one logOnWithSaml types, so only the email decides the outcome.
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		Intent next = logOnWithSaml("ann@example.com");
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		// Checks that the session holds the name given to createAccount, not just that a dashboard
		// was started.
		assertEquals("Ann", SessionManager.getInstance().getSessionFirstName());
	}

	@Test
	public void anUnknownAccountIsRefused() {
		// No account exists for this address, so logon starts nothing and shows an error dialog
		// instead.
		assertNull(logOnWithSaml("nobody@example.com"));
		assertError(R.string.err_4_invalid, R.string.err_4001);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void createsAnAccountWithATeamFileserver() {
		// Built directly, without the launcher, since only the new-account button is exercised.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.logon_input_email, "bob@example.com");
		login.findViewById(R.id.logon_btn_new).performClick();
		// The ForResult form keeps the intent, which is needed later to hand the wizard's result
		// back.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(NewAccountWizardActivity.class.getName(), started.intent.getComponent().getClassName());

		Activity wizard = Robolectric.buildActivity(NewAccountWizardActivity.class, started.intent).setup().get();
		Button next = (Button) wizard.findViewById(R.id.action_next);
		type(wizard, R.id.edit_wiz_firstname, "Bob");
		type(wizard, R.id.edit_wiz_lastname, "Ray");
		type(wizard, R.id.edit_wiz_phone, "0201234567");
		type(wizard, R.id.edit_wiz_password, "secret1");
		// A mismatched confirmation must keep Next disabled; the line after the assertion makes
		// the two match.
		type(wizard, R.id.edit_wiz_passwordconfirm, "secret2");
		assertFalse(next.isEnabled());
		type(wizard, R.id.edit_wiz_passwordconfirm, "secret1");
		assertTrue(next.isEnabled());
		// Moves to the second page, whose button must then read Finish.
		next.performClick();

		assertEquals(wizard.getString(R.string.dialog_finish), next.getText().toString());
		ToggleButton team = (ToggleButton) wizard.findViewById(R.id.chb_new_team);
		// Ticking the team option requires a team name before Finish enables; unticking it enables
		// Finish whatever the name.
		team.setChecked(true);
		assertFalse(next.isEnabled());
		type(wizard, R.id.edit_new_team, "Sales");
		assertTrue(next.isEnabled());
		team.setChecked(false);
		assertTrue(next.isEnabled());
		// Ticked again and the name typed again, so the account is created with the Sales team
		// fileserver.
		team.setChecked(true);
		type(wizard, R.id.edit_new_team, "Sales");
		next.performClick();
		// The wizard closes only after the server replies, so this waits rather than checking at
		// once.
		waitFor(wizard::isFinishing);

		StubServer.Account account = server.account("bob@example.com");
		assertEquals("secret1", account.password);
		// The team fileserver must carry the typed label and be owned by the new account.
		assertTrue(server.fileservers().stream().anyMatch(fs -> fs.label.equals("Sales") && fs.ownerEmail.equals("bob@example.com")));
		// Hands the wizard's result to the logon screen as Android would on return, since these
		// separately built activities get no result otherwise; the screen should then show the new
		// email.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
		assertEquals("bob@example.com", ((EditText) login.findViewById(R.id.logon_input_email)).getText().toString());
	}
}
