/*
 * Checks the dashboard tabs against the test server and the per-user FileCache. It covers
 * favorites and the offline browse list, opening cached files without the server, account info,
 * theftguard with and without a last location, the cache size limit, and separate caches per user.
 * Each test starts with Ann's account. put writes into the logged-on user's cache, so a logon must
 * come first, and the offline tests stop the server and log on again to reach the offline
 * dashboard. Rows are read from the list adapters as maps, and opening a row is judged by the
 * intent the application started.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.utils.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The tabs of the dashboards: the offline lists, the account, theftguard, the cache settings, and
 * the cache behind them.
 */
public class OfflineTabsTest extends AppTestCase {

	private static final String ANN = "ann@example.com";
	private static final String PASSWORD = "secret1";

	/**
	 * Taken while the server runs, because logOnOffline needs the address after the server has
	 * been stopped.
	 */
	private String url;

	@Before
	public void createAnn() {
		url = server.url();
		server.createAccount(ANN, PASSWORD, "Ann", "Lee");
	}

	/**
	 * Stores a file of Ann's fileserver in the cache of the user logged on, as a download does.
	 */
	private static FileCache.CachedFile put(String name, byte[] bytes, boolean offline) throws Exception {
		// Spaces the calls in time, so that files put one after another get distinct times; the
		// tests below expect the later file first in the list and the later non-offline file kept
		// under the cache limit.
		Thread.sleep(5);
		// The owner "Ann Lee" and folder "/docs/" are fixed, so every file goes under Ann's
		// personal fileserver.
		FileCache.CachedFile file = FileCache.getFileCache().put("Ann Lee", "/docs/", name, new ByteArrayInputStream(bytes));
		// The offline flag puts a file on the favorites list; false leaves it only in the cache.
		FileCache.getFileCache().setAvailableOffline(file, offline);
		return file;
	}

	private static String tab(int label) {
		return RuntimeEnvironment.getApplication().getString(label);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int position) {
		// Each adapter row is a map whose "name" entry holds the file name shown.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("name");
	}

	/**
	 * Clicks a row and returns the viewer intent it starts, or null.
	 */
	private static Intent open(ListView list, int position) {
		list.performItemClick(null, position, position);
		// Null when the click started nothing, as in the error cases.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Logs on while the server is down, which opens the offline dashboard.
	 */
	private OfflineDashboard logOnOffline(String username, String password) {
		Intent next = typeLogon(username, password, url, false);
		// Fails the test if the server answered, since only an unreachable server leads to the
		// offline dashboard here.
		assertEquals(OfflineDashboard.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(OfflineDashboard.class, next).setup().get();
	}

	@Test
	public void favoritesListTheKeptFilesAndOpenOneWithoutTheServer() throws Exception {
		DashboardActivity dashboard = logOn(ANN, PASSWORD);
		put("kept.txt", "kept".getBytes(), true);
		put("other.txt", "other".getBytes(), false);
		// Only kept.txt was marked offline, hence one row.
		Activity favorites = startTab(dashboard, tab(R.string.title_btn_offline_files_list));
		ListView list = (ListView) favorites.findViewById(R.id.favoriteslist);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("kept.txt", row(list, 0));

		// Stopped before opening, to show the file is read from the cache and not downloaded.
		server.stop();
		Intent view = open(list, 0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent points at the cached file itself; reading it back gives the bytes that
		// were put.
		assertEquals("kept", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
	}

	@Test
	public void aFileNoAppCanShowSaysSo() throws Exception {
		DashboardActivity dashboard = logOn(ANN, PASSWORD);
		// An extension that no installed app handles, so opening it must fail.
		put("kept.xyz", "kept".getBytes(), true);
		Activity favorites = startTab(dashboard, tab(R.string.title_btn_offline_files_list));
		// checkActivities(true) makes starting an activity that nothing resolves throw, as on a
		// device, so the app's no-viewer path runs.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(open((ListView) favorites.findViewById(R.id.favoriteslist), 0));
		assertEquals(tab(R.string.download_could_not_detect_viewer_message), shownError());
	}

	@Test
	public void cachedFilesShowOfflineLastOpenedFirstAndOpenFromTheCache() throws Exception {
		logOn(ANN, PASSWORD);
		// old.txt is put first and so sorts after new.txt; this list shows both, whatever their
		// offline flag.
		put("old.txt", "old".getBytes(), false);
		put("new.txt", "new".getBytes(), true);
		server.stop();
		OfflineDashboard dashboard = logOnOffline(ANN, PASSWORD);
		Activity cached = startTab(dashboard, tab(R.string.title_btn_offline_files_browse));
		ListView list = (ListView) cached.findViewById(R.id.offlinebrowselist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("new.txt", row(list, 0));
		assertEquals("old.txt", row(list, 1));
		// Row 1 is old.txt, which is not marked offline, yet it still opens from the cache.
		assertEquals("old", new String(Files.readAllBytes(new File(open(list, 1).getData().getPath()).toPath())));
	}

	@Test
	public void aCachedFileGoneBeforeOpeningShowsAnErrorAndLeavesTheList() throws Exception {
		logOn(ANN, PASSWORD);
		FileCache.CachedFile gone = put("gone.txt", "gone".getBytes(), false);
		server.stop();
		OfflineDashboard dashboard = logOnOffline(ANN, PASSWORD);
		Activity cached = startTab(dashboard, tab(R.string.title_btn_offline_files_browse));
		ListView list = (ListView) cached.findViewById(R.id.offlinebrowselist);
		// Deleted after the list was built, so the row still shows but opening it fails.
		assertTrue(gone.getFile().delete());
		assertNull(open(list, 0));
		assertEquals(tab(R.string.err_exception), shownError());

		// Pausing and resuming the tab host rebuilds the list, which then leaves out the missing
		// file.
		dashboard.getLocalActivityManager().dispatchPause(false);
		dashboard.getLocalActivityManager().dispatchResume();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void myAccountShowsTheAccountInfoOfTheServer() {
		// Set on the server's account record directly, since createAccount leaves phone and city
		// empty.
		server.account(ANN).phone = "555 0100";
		server.account(ANN).city = "Springfield";
		Activity account = startTab(logOn(ANN, PASSWORD), tab(R.string.title_btn_account));
		// Account info arrives in the background; a non-empty full name marks that the reply was
		// shown.
		waitFor(() -> text(account, R.id.txt_account_fullname).length() > 0);
		assertEquals("Ann Lee", text(account, R.id.txt_account_fullname));
		assertEquals(ANN, text(account, R.id.txt_account_email));
		assertEquals("555 0100", text(account, R.id.txt_account_phone));
		assertEquals("Springfield", text(account, R.id.txt_account_city));
	}

	@Test
	public void myAccountOfAnExpiredSessionSaysSo() {
		DashboardActivity dashboard = logOn(ANN, PASSWORD);
		// Ends the session on the server, so the tab's request gets error 4004.
		APIController.Logout(SessionManager.getInstance().getSessionToken());
		Activity account = startTab(dashboard, tab(R.string.title_btn_account));
		// The expected message is the app's string resource named err_4004.
		String expired = RuntimeEnvironment.getApplication().getString(dashboard.getResources().getIdentifier("err_4004", "string", dashboard.getPackageName()));
		waitFor(() -> expired.equals(shownError()));
		// On this error no account field is filled.
		assertEquals("", text(account, R.id.txt_account_fullname));
	}

	@Test
	public void theftguardShowsTheDeviceAndItsLastLocation() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		location.setTime(1700000000000L);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager returns this fix as the last known GPS location.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Activity theftguard = startTab(logOn(ANN, PASSWORD), tab(R.string.title_btn_theftguard));
		assertEquals(InstallationManager.getDeviceName(), text(theftguard, R.id.theft_label));
		// Latitude and longitude are shown as given, joined by a comma and a space.
		assertEquals("52.5, 13.25", text(theftguard, R.id.theft_by));
		// The fix time is in milliseconds, but the date is shown through DateUtil in seconds, so
		// 1700000000000 ms becomes 1700000000.
		assertEquals(DateUtil.dateConvertor(1700000000L), text(theftguard, R.id.theft_date));
	}

	@Test
	public void theftguardWithoutALocationSaysSo() {
		Activity theftguard = startTab(logOn(ANN, PASSWORD), tab(R.string.title_btn_theftguard));
		assertEquals(InstallationManager.getDeviceName(), text(theftguard, R.id.theft_label));
		assertEquals(tab(R.string.theftguard_nolocation), text(theftguard, R.id.theft_by));
		// Without a fix, the date stays empty.
		assertEquals("", text(theftguard, R.id.theft_date));
	}

	@Test
	public void settingsKeepTheCacheToTheChosenLimit() throws Exception {
		DashboardActivity dashboard = logOn(ANN, PASSWORD);
		// 6 << 20 is 6291456 bytes (6 MiB); kept is offline-marked, dropped is not, and newest is
		// one byte.
		FileCache.CachedFile kept = put("kept.bin", new byte[6 << 20], true);
		FileCache.CachedFile dropped = put("dropped.bin", new byte[6 << 20], false);
		FileCache.CachedFile newest = put("newest.bin", new byte[1], false);
		Activity settings = startTab(dashboard, tab(R.string.title_btn_settings));
		Spinner size = (Spinner) settings.findViewById(R.id.cache_settings_size_spinner);
		Spinner unit = (Spinner) settings.findViewById(R.id.cache_settings_unit_spinner);
		// The default limit is 100 MB.
		assertEquals("100", size.getSelectedItem());
		assertEquals("MB", unit.getSelectedItem());

		// The first size entry is 10, giving 10 << 20 = 10485760 bytes; 6 MiB + 6 MiB + 1 byte
		// exceeds that, so the older non-offline file goes while the offline file and the newest
		// stay.
		size.setSelection(0);
		assertEquals(10L << 20, FileCache.getLimit());
		assertTrue(kept.exists());
		assertFalse(dropped.exists());
		assertTrue(newest.exists());
		// Used space is then (6 << 20) + 1 = 6291457 bytes, formatted the way the app shows sizes.
		assertEquals(settings.getString(R.string.cache_used_label, Formatter.formatFileSize(settings, (6 << 20) + 1)),
				text(settings, R.id.cache_used_text));

		// A new logon must bring back the 10 chosen before.
		Activity again = startTab(logOn(ANN, PASSWORD), tab(R.string.title_btn_settings));
		assertEquals("10", ((Spinner) again.findViewById(R.id.cache_settings_size_spinner)).getSelectedItem());
	}

	@Test
	public void eachUserHasACacheOfHisOwnUntilLogout() throws Exception {
		server.createAccount("bob@example.com", PASSWORD, "Bob", "Ray");
		DashboardActivity ann = logOn(ANN, PASSWORD);
		put("ann.txt", "ann".getBytes(), true);
		ann.logout();
		// Waits until the cache is gone after logout, so Bob's logon starts with a cache of his
		// own.
		waitFor(() -> FileCache.getFileCache() == null);

		Activity bobs = startTab(logOn("bob@example.com", PASSWORD), tab(R.string.title_btn_offline_files_list));
		// Bob sees none of Ann's favorites.
		assertEquals(0, ((ListView) bobs.findViewById(R.id.favoriteslist)).getAdapter().getCount());
		Activity anns = startTab(logOn(ANN, PASSWORD), tab(R.string.title_btn_offline_files_list));
		// Ann's file is still listed after she logs on again.
		assertEquals("ann.txt", row((ListView) anns.findViewById(R.id.favoriteslist), 0));
	}
}
