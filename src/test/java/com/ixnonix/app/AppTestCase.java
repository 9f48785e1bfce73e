package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FileserversActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/**
 * Runs the app under Robolectric against the stub server, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowEmbeddedActivity.class,
		ShadowEmbeddedActivity.Group.class, ShadowEmbeddedActivity.Tabs.class })
public abstract class AppTestCase {

	protected StubServer server;
	protected File serverRoot;

	@Before
	public void startServer() throws Exception {
		serverRoot = Files.createTempDirectory("stubserver").toFile();
		server = new StubServer(0, serverRoot);
		server.start();
		APIController.setController(server.url());
		ApplicationManager.getInstance().loadPolicySettings();
	}

	@After
	public void stopServer() {
		server.stop();
		FileCache.shutdown();
		APIController.setController(null);
	}

	/**
	 * Runs the main looper until the condition holds; background tasks run on their own threads.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts a tab's activity as Android's TabHost would; Robolectric's starts none.
	 */
	protected static Activity startTab(ActivityGroup dashboard, String tag) {
		TabHost tabHost = (TabHost) dashboard.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		dashboard.getLocalActivityManager().startActivity(tag, intent);
		shadowOf(Looper.getMainLooper()).idle();
		return dashboard.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * Logs on as the user types it on the logon screen; returns the screen it starts, or null when
	 * it shows an error instead.
	 */
	protected static Intent typeLogon(String username, String password, String serverUrl, boolean remember) {
		Activity login = Robolectric.buildActivity(LoginBasicAuthActivity.class).setup().get();
		((EditText) login.findViewById(R.id.logon_input_username)).setText(username);
		((EditText) login.findViewById(R.id.logon_input_password)).setText(password);
		((EditText) login.findViewById(R.id.logon_input_server)).setText(serverUrl);
		((CheckBox) login.findViewById(R.id.logon_chb_remember)).setChecked(remember);
		// Started screens are recorded app-wide: one left from before, such as the logon screen a
		// logout starts, would end the wait before this logon does.
		shadowOf(login).clearNextStartedActivities();
		login.findViewById(R.id.logon_btn_logon).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || isError(ShadowAlertDialog.getLatestAlertDialog()));
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Logs on as the user types it on the logon screen, and opens the dashboard it starts.
	 */
	protected DashboardActivity logOn(String username, String password) {
		return Robolectric.buildActivity(DashboardActivity.class, typeLogon(username, password, server.url(), false)).setup().get();
	}

	static boolean isError(AlertDialog dialog) {
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
	}

	/**
	 * The message of the dialog showing, or null.
	 */
	protected static String shownError() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void assertError(int title, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Sets a policy as an online logon saves it on the device.
	 */
	protected static void policy(String key, boolean value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDeviceControlSettings", 0).edit().putBoolean(key, value).commit();
		ApplicationManager.getInstance().loadPolicySettings();
	}

	/**
	 * Waits until the screens' background tasks, and what they hand to the main thread, are done.
	 */
	protected static void finishTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * The titles that a list row's context menu offers.
	 */
	protected static List<String> contextMenu(Activity activity, View list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/**
	 * Picks the context menu item with that title on a list row, as the user does.
	 */
	protected static void choose(Activity activity, String title, final int position) {
		RoboMenuItem item = new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
		item.setTitle(title);
		activity.onContextItemSelected(item);
	}

	protected static void choose(Activity activity, int title, int position) {
		choose(activity, activity.getString(title), position);
	}

	/**
	 * Opens the fileservers tab of the dashboard and waits for its list.
	 */
	protected static FileserversActivity openFileservers(DashboardActivity dashboard) {
		ActivityGroup group = (ActivityGroup) startTab(dashboard, dashboard.getString(R.string.title_btn_fileservers));
		FileserversActivity fileservers = (FileserversActivity) group.getLocalActivityManager().getActivity("fileservers");
		waitFor(() -> ((ListView) fileservers.findViewById(R.id.server_list)).getAdapter() != null);
		return fileservers;
	}
}
