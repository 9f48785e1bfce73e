package com.ixnonix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/**
 * Runs the app under Robolectric against the stub server, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowEmbeddedActivity.class })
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
}
