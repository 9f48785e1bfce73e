/*
 * Drives the online and offline dashboards under Robolectric against the stub server. It counts
 * the tabs that the policies allow. It also checks that an explicit logout, an idle timeout and
 * the offline menu each start the logon screen, finish the dashboard and clear the saved username.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.Extra;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class DashboardTest extends AppTestCase {

	/**
	 * The tab titles that can appear; tabCount counts how many of these tags the dashboard's
	 * TabHost holds, so a tab not listed here is never counted.
	 */
	private static final int[] TABS = { R.string.title_btn_fileservers, R.string.title_btn_offline_files_list, R.string.title_btn_offline_files_browse,
			R.string.title_btn_account, R.string.title_btn_theftguard, R.string.title_btn_settings };

	private static int tabCount(Activity dashboard) {
		TabHost tabHost = (TabHost) dashboard.findViewById(android.R.id.tabhost);
		int count = 0;
		for (int tab : TABS)
			if (shadowOf(tabHost).getSpecByTag(dashboard.getString(tab)) != null)
				count++;
		return count;
	}

	/**
	 * Checks that the next started screen is the logon screen, that the dashboard is finishing and
	 * that the LOGON preferences no longer hold a username. It consumes the recorded start, so use
	 * it once per started screen.
	 */
	private static void assertLogonScreenStarted(Activity dashboard) {
		Intent next = shadowOf((Activity) dashboard).getNextStartedActivity();
		assertEquals(LoginBasicAuthActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("LOGON", 0).contains("username"));
	}

	@Test
	public void showsTheTabsThePoliciesAllow() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		// A fresh account sees 5 of the 6 tabs. Turning off two policies drops two of them, giving
		// 3 on a new dashboard, because policy reloads the settings the dashboard reads at setup.
		assertEquals(5, tabCount(logOn("ann@example.com", "secret1")));

		policy("allow_accountinfo", false);
		policy("allow_theftguard", false);
		assertEquals(3, tabCount(Robolectric.buildActivity(DashboardActivity.class).setup().get()));
	}

	@Test
	public void logsOutOnTheServerAndReturnsToTheLogonScreen() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		DashboardActivity dashboard = logOn("ann@example.com", "secret1");
		// The token is read before logout so the server can be asked afterwards whether it still
		// accepts it.
		String token = SessionManager.getInstance().getSessionToken();

		dashboard.logout();
		waitFor(() -> shadowOf((Activity) dashboard).peekNextStartedActivity() != null);
		assertLogonScreenStarted(dashboard);
		// logout drops the saved password; the server refuses the old token even with it
		SessionManager.getInstance().savePreferences("SESSION", List.of(new Extra("password", "secret1")));
		assertEquals(4004, APIController.GetFileservers(token).getStatus());
	}

	@Test
	public void logsOutWhenIdleForTheTimeout() {
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		DashboardActivity dashboard = logOn("ann@example.com", "secret1");
		dashboard.onUserInteraction();
		// 14 idle minutes after the last interaction start nothing; one more minute, 15 in all,
		// reaches the timeout and starts the logon screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
		assertEquals(null, shadowOf((Activity) dashboard).peekNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(() -> shadowOf((Activity) dashboard).peekNextStartedActivity() != null);
		assertLogonScreenStarted(dashboard);
	}

	@Test
	public void theOfflineDashboardLogsOutToTheLogonScreen() {
		OfflineDashboard dashboard = Robolectric.buildActivity(OfflineDashboard.class).setup().get();
		assertEquals(3, tabCount(dashboard));
		dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		assertLogonScreenStarted(dashboard);
	}
}
