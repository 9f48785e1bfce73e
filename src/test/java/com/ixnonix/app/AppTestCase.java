package com.ixnonix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FileserversActivity;
import com.ixnonix.app.activities.LoginBasicAuthActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
	 * Logs on as the user types it on the logon screen, and opens the dashboard it starts.
	 */
	protected DashboardActivity logOn(String username, String password) {
		Activity login = Robolectric.buildActivity(LoginBasicAuthActivity.class).setup().get();
		((EditText) login.findViewById(R.id.logon_input_username)).setText(username);
		((EditText) login.findViewById(R.id.logon_input_password)).setText(password);
		((EditText) login.findViewById(R.id.logon_input_server)).setText(server.url());
		login.findViewById(R.id.logon_btn_logon).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(DashboardActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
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
