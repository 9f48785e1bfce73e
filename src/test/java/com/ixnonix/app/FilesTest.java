/*
 * Drives the file browser of a paid fileserver under Robolectric. openRoot writes a small tree
 * straight into the server's folder, logs on, opens the fileservers tab and clicks the first row,
 * and leaves the fs, root and dashboard fields set for the test. Embedded screens are found by id
 * in the parent ActivityGroup: fs + ":/reports/" for a folder and "search:" + fs + ":/" for
 * search. The row helpers rebuild each row through the adapter, and tests pick rows by position,
 * which rests on the fixed order reports, manual.pdf, notes.txt, photo.png.
 */
package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FileserversActivity;
import com.ixnonix.app.activities.SearchActivity;
import com.ixnonix.app.activities.SendLinkActivity;
import com.ixnonix.app.adapter.BrowserAdapter;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.utils.DateUtil;
import com.ixnonix.app.utils.ErrorUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * The fileservers tab on a paid fileserver: browse, download, offline mark, thumbnails, search,
 * rename, delete and links.
 */
public class FilesTest extends AppTestCase {

	/**
	 * Name of the fileserver under test, set by openRoot from the server's first fileserver.
	 */
	private String fs;
	/**
	 * Folder on disk that backs that fileserver; tests write, delete or re-date files here to
	 * change what the server answers.
	 */
	private File root;
	/**
	 * Dashboard the user logged on to; it is used to open other tabs and to receive the Back key.
	 */
	private DashboardActivity dashboard;

	/**
	 * Ann's fileserver holds reports/q1-report.txt, manual.pdf, notes.txt and photo.png (in the
	 * order listed); the user logs on and clicks it in the fileservers tab.
	 */
	private BrowserActivity openRoot(String email, String password) throws Exception {
		// The account is created only when absent, so a test that registers it beforehand, along
		// with other accounts, can still call this.
		if (server.account("ann@example.com") == null)
			server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		// The first fileserver listed is used and marked paid, since the list refuses to open an
		// unpaid fileserver.
		fs = server.fileservers().get(0).name;
		server.markPaid(fs);
		root = server.folderOf(fs);
		new File(root, "reports").mkdirs();
		// Files go straight to disk, so the app sees them only through the server's listing.
		// "notes" is five bytes, which the size column later shows as 5 B.
		Files.writeString(new File(root, "reports/q1-report.txt").toPath(), "hello report");
		Files.writeString(new File(root, "notes.txt").toPath(), "notes");
		Files.writeString(new File(root, "manual.pdf").toPath(), "%PDF-1.4");
		// A blank 200 by 100 PNG gives the thumbnail test a 2:1 picture to scale.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(root, "photo.png"));
		dashboard = logOn(email, password);
		FileserversActivity fileservers = openFileservers(dashboard);
		// After row 0 is clicked, the root browser appears in the group under fs + ":/" and is
		// returned once its listing is in.
		shadowOf((ListView) fileservers.findViewById(R.id.server_list)).performItemClick(0);
		return (BrowserActivity) loaded(inGroup(fileservers, fs + ":/"));
	}

	private BrowserActivity openRoot() throws Exception {
		return openRoot("ann@example.com", "secret1");
	}

	/**
	 * Embedded screens are not started through the system, so they are looked up by id in the
	 * parent group's LocalActivityManager.
	 */
	private static Activity inGroup(Activity member, String id) {
		return ((ActivityGroup) member.getParent()).getLocalActivityManager().getActivity(id);
	}

	/**
	 * Whichever screen the group shows now; tests compare it with a browser to see whether the app
	 * went back to it.
	 */
	private static Activity current(Activity member) {
		return ((ActivityGroup) member.getParent()).getLocalActivityManager().getCurrentActivity();
	}

	private static Activity loaded(Activity browser) {
		// The adapter becomes a BrowserAdapter only once the listing has arrived, so this wait
		// also covers the fetch.
		waitFor(() -> list(browser).getAdapter() instanceof BrowserAdapter);
		return browser;
	}

	private static ListView list(Activity activity) {
		// Search and browse screens keep their results in lists with different ids, so the id
		// follows the activity's type.
		return (ListView) activity.findViewById(activity instanceof SearchActivity ? R.id.searchresultlist : R.id.browselist);
	}

	private static int count(Activity activity) {
		return list(activity).getAdapter().getCount();
	}

	private static View row(Activity activity, int position) {
		// A null convertView makes the adapter build a fresh row, so state from a recycled row
		// can't leak into what is checked.
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	private static String name(Activity activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.browse_title)).getText().toString();
	}

	private static int icon(View row) {
		// The resource the icon drawable was made from, so icons compare as R.drawable ids; the
		// thumbnail test waits for this to stop being the image icon.
		return shadowOf(((ImageView) row.findViewById(R.id.browse_icon)).getDrawable()).getCreatedFromResId();
	}

	private static int marker(Activity activity, int position) {
		// Visibility of the row's offline marker: VISIBLE for a file kept offline, INVISIBLE
		// otherwise, as the tests assert.
		return row(activity, position).findViewById(R.id.browse_icon_favorite).getVisibility();
	}

	/** Renames the first search result in the dialog the app shows. */
	private static void rename(SearchActivity search, String name) {
		// Callers pass a search whose first row is the file to rename. The dialog's view is a
		// LinearLayout whose first child is the name field.
		choose(search, R.string.context_renameFile, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private SearchActivity search(BrowserActivity browser, String pattern) {
		// The search screen opens in the same group for the current folder, the root here, under
		// "search:" + fs + ":/".
		shadowOf(browser).clickMenuItem(R.id.action_search);
		SearchActivity search = (SearchActivity) inGroup(browser, "search:" + fs + ":/");
		((EditText) search.findViewById(R.id.action_searchfor)).setText(pattern);
		// Typing the pattern starts the search, and the progress view hides once the answer is in.
		waitFor(() -> search.findViewById(R.id.progress_search).getVisibility() != View.VISIBLE);
		return search;
	}

	/** The file handed to a viewer. */
	private static File viewed(Activity activity) {
		// Peeking leaves the intent queued so the next line can take it; the viewer receives the
		// file as the path of the intent's data URI.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return new File(shadowOf(activity).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void opensAFolderAndHandsADownloadedFileToAViewer() throws Exception {
		BrowserActivity browser = openRoot();
		// Four rows: the reports folder, then manual.pdf, notes.txt and photo.png, so position 2
		// is notes.txt.
		assertEquals(4, count(browser));
		assertEquals(R.drawable.folder, icon(row(browser, 0)));
		View notes = row(browser, 2);
		assertEquals("notes.txt", name(browser, 2));
		assertEquals("5 B", ((TextView) notes.findViewById(R.id.browse_size)).getText().toString());
		// The date column shows the file's modified time, divided by 1000 from milliseconds to the
		// seconds DateUtil.dateConvertor takes.
		assertEquals(DateUtil.dateConvertor(new File(root, "notes.txt").lastModified() / 1000),
				((TextView) notes.findViewById(R.id.browse_date)).getText().toString());
		assertEquals(R.drawable.text, icon(notes));
		assertEquals(View.INVISIBLE, marker(browser, 2));

		shadowOf(list(browser)).performItemClick(0);
		// Clicking the folder opens a second browser in the same group, keyed by its path.
		BrowserActivity reports = (BrowserActivity) loaded(inGroup(browser, fs + ":/reports/"));
		assertEquals("q1-report.txt", name(reports, 0));
		shadowOf(list(reports)).performItemClick(0);
		File copy = viewed(reports);
		// The viewer gets a copy in the public folder under the file's name, while the cache keeps
		// its own copy under the owner's full name and the folder path.
		assertEquals(new File(FileCache.getPublicFolder(), "q1-report.txt"), copy);
		assertEquals("hello report", Files.readString(copy.toPath()));
		assertTrue(FileCache.getFileCache().getCachedFile("Ann Lee", "/reports/", "q1-report.txt").exists());

		// With storage reported as mounted, Back on the dashboard is expected to delete the public
		// copy that was handed to the viewer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(copy.exists());
	}

	@Test
	public void aFileGoneFromTheServerGivesAnErrorAndNoViewer() throws Exception {
		BrowserActivity browser = openRoot();
		// The file is removed after the listing was shown, so the row still exists but its
		// download fails.
		new File(root, "notes.txt").delete();
		shadowOf(list(browser)).performItemClick(2);
		// The wait ends once the error text for code 2002 is shown; after that no viewer may have
		// started and nothing may be cached.
		waitFor(() -> ErrorUtil.getError(2002)[1].equals(shownError()));
		assertNull(shadowOf(browser).peekNextStartedActivity());
		assertFalse(FileCache.getFileCache().getCachedFile("Ann Lee", "/", "notes.txt").exists());
	}

	@Test
	public void onlyTheRowOfAnOutOfDateCopyShowsItsDateAsOutOfDate() throws Exception {
		BrowserActivity browser = openRoot();
		// Opening notes.txt caches a copy. The server's file is then dated 3,600,000 ms (one hour)
		// ahead, so after the refresh the cached copy is older than the server's.
		shadowOf(list(browser)).performItemClick(2);
		viewed(browser);
		new File(root, "notes.txt").setLastModified(System.currentTimeMillis() + 3600000);
		shadowOf(browser).clickMenuItem(R.id.browse_refresh);
		finishTasks();
		int outOfDate = browser.getResources().getColor(R.color.file_out_of_date);
		View notes = row(browser, 2);
		assertEquals(outOfDate, ((TextView) notes.findViewById(R.id.browse_date)).getCurrentTextColor());
		// Passing the out-of-date row as convertView for row 1 checks that a recycled row gets its
		// date colour reset.
		View recycled = list(browser).getAdapter().getView(1, notes, list(browser));
		assertNotEquals(outOfDate, ((TextView) recycled.findViewById(R.id.browse_date)).getCurrentTextColor());
	}

	@Test
	public void keepsAFileOfflineAndDropsTheMarkAgain() throws Exception {
		BrowserActivity browser = openRoot();
		// For a file not kept offline, the context menu offers only the one action.
		assertEquals(List.of(browser.getString(R.string.context_saveOffline)), contextMenu(browser, list(browser), 2));
		// Keeping a file offline downloads it and starts a viewer, which viewed takes off the
		// queue.
		choose(browser, R.string.context_saveOffline, 2);
		viewed(browser);
		assertEquals(View.VISIBLE, marker(browser, 2));
		Activity favorites = startTab(dashboard, dashboard.getString(R.string.title_btn_offline_files_list));
		assertEquals(1, ((ListView) favorites.findViewById(R.id.favoriteslist)).getAdapter().getCount());

		assertEquals(List.of(browser.getString(R.string.context_doNotSaveOffline)), contextMenu(browser, list(browser), 2));
		choose(browser, R.string.context_doNotSaveOffline, 2);
		assertEquals(View.INVISIBLE, marker(browser, 2));
		// Dropping the mark leaves no cached file counted as offline.
		assertTrue(FileCache.getFileCache().getCachedFiles(true).isEmpty());
	}

	@Test
	public void picturesGetThumbnailsAndAPdfKeepsItsIcon() throws Exception {
		BrowserActivity browser = openRoot();
		// Row 3 first shows the generic image icon and swaps it for a thumbnail once one is made,
		// so the wait ends when the icon is no longer that resource.
		waitFor(() -> icon(row(browser, 3)) != R.drawable.image);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row(browser, 3).findViewById(R.id.browse_icon)).getDrawable()).getBitmap();
		// The 200 by 100 picture comes out 32 by 16, keeping its 2:1 ratio.
		assertEquals("32x16", thumb.getWidth() + "x" + thumb.getHeight());
		// manual.pdf gets no thumbnail and keeps the pdf icon.
		assertEquals(R.drawable.pdf, icon(row(browser, 1)));
	}

	@Test
	public void searchListsMatchesOpensAFolderAndDownloadsAFile() throws Exception {
		SearchActivity search = search(openRoot(), "report");
		// "report" matches the reports folder at position 0 and q1-report.txt at position 1.
		assertEquals(2, count(search));
		shadowOf(list(search)).performItemClick(1);
		assertEquals("q1-report.txt", viewed(search).getName());
		shadowOf(list(search)).performItemClick(0);
		// Clicking the folder result opens a browser for that folder in the search's group.
		assertEquals("q1-report.txt", name(loaded(inGroup(search, fs + ":/reports/")), 0));
	}

	@Test
	public void anEmptyPatternShowsNothingAndTheOlderAnswerIsDropped() throws Exception {
		SearchActivity search = search(openRoot(), "report");
		EditText pattern = (EditText) search.findViewById(R.id.action_searchfor);
		// A second pattern and then an empty one follow at once; the answer for "notes" must not
		// land after the field was emptied.
		pattern.setText("notes");
		pattern.setText("");
		finishTasks();
		assertEquals(0, count(search));
		// The progress view is hidden again rather than left showing for the dropped search.
		assertEquals(View.INVISIBLE, search.findViewById(R.id.progress_search).getVisibility());
	}

	@Test
	public void spacesAroundThePatternAreLeftOut() throws Exception {
		// A pattern of only spaces is trimmed to nothing: the error for code 3001 is not shown and
		// the list stays empty.
		SearchActivity search = search(openRoot(), " ");
		finishTasks();
		assertNotEquals(ErrorUtil.getError(3001)[1], shownError());
		assertEquals(0, count(search));
		((EditText) search.findViewById(R.id.action_searchfor)).setText(" notes ");
		waitFor(() -> search.findViewById(R.id.progress_search).getVisibility() != View.VISIBLE);
		assertEquals(1, count(search));
	}

	@Test
	public void renamesAFileAndDeletesAFolderFromTheSearchThenShowsTheRoot() throws Exception {
		BrowserActivity browser = openRoot();
		SearchActivity search = search(browser, "notes");
		assertTrue(contextMenu(search, list(search), 0).contains(search.getString(R.string.context_renameFile)));
		rename(search, "memo.txt");
		// After the rename the group goes back to the root browser, whose row 2 now reads
		// memo.txt.
		waitFor(() -> current(browser) == browser && "memo.txt".equals(name(browser, 2)));
		// The disk shows the rename: notes.txt is gone and memo.txt sorts between manual.pdf and
		// photo.png.
		assertEquals(List.of("manual.pdf", "memo.txt", "photo.png", "reports"), List.of(new File(root, "").list()).stream().sorted().toList());
		// A new search reuses the earlier search screen's id, and that screen is expected to start
		// with no results.
		shadowOf(browser).clickMenuItem(R.id.action_search);
		assertEquals(0, count(inGroup(browser, "search:" + fs + ":/")));

		search = search(browser, "report");
		assertTrue(contextMenu(search, list(search), 0).contains(search.getString(R.string.context_deleteFolder)));
		// On a folder row the menu offers folder delete, and the confirmation dialog's positive
		// button carries it out.
		choose(search, R.string.context_deleteFolder, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The group returns to the root browser, which lists three entries once the folder is
		// gone.
		waitFor(() -> current(browser) == browser && count(browser) == 3);
		assertFalse(new File(root, "reports").exists());
	}

	@Test
	public void renamingToATakenNameShowsTheErrorAndKeepsTheFile() throws Exception {
		SearchActivity search = search(openRoot(), "notes");
		// manual.pdf already exists, so the rename is refused and the error for code 4008 comes up
		// as a toast.
		rename(search, "manual.pdf");
		waitFor(() -> ErrorUtil.getError(4008)[1].equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(root, "notes.txt").exists());
		// On failure the search screen stays current; the app does not fall back to the browser.
		assertEquals(search, current(search));
	}

	private static SendLinkActivity sendLink(SearchActivity search, int title, String email) {
		// The chosen entry on row 0 starts SendLinkActivity through the system, so the test builds
		// that activity from the recorded intent.
		choose(search, title, 0);
		SendLinkActivity send = Robolectric.buildActivity(SendLinkActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
		((EditText) send.findViewById(R.id.sendlink_edit_emailto)).setText(email);
		return send;
	}

	private Map<String, String> send(SendLinkActivity send) {
		// An enabled send button stands for a valid form. After the click the screen finishes once
		// the server has answered.
		assertTrue(send.findViewById(R.id.sendlink_btn_send).isEnabled());
		send.findViewById(R.id.sendlink_btn_send).performClick();
		waitFor(send::isFinishing);
		// The first link the server recorded for the fileserver, as a map of its fields.
		return server.fileserver(fs).links.get(0);
	}

	@Test
	public void sendsAFileLinkWithTheChosenLimitsAndOptions() throws Exception {
		SendLinkActivity send = sendLink(search(openRoot(), "notes"), R.string.context_sendFileLink, "bob@example.com");
		((Spinner) send.findViewById(R.id.spinnerDays)).setSelection(9);
		((Spinner) send.findViewById(R.id.spinnerDownloads)).setSelection(3);
		// The more-options box is ticked before the password and notify fields are set.
		send.findViewById(R.id.sendlink_chb_moreoptions).performClick();
		((EditText) send.findViewById(R.id.sendlink_edit_password)).setText("pw");
		send.findViewById(R.id.sendlink_chb_notify).performClick();
		// Idling the main looper lets the work posted by the clicks run before sending.
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, String> link = send(send);
		// Spinner positions 9 and 3 are expected to send the days and downloads values in this
		// string; ReadWrite stays false for a file link.
		assertEquals("/notes.txt bob@example.com -1 5 pw true false", String.join(" ", link.get("Path"), link.get("Email"),
				link.get("Days"), link.get("Downloads"), link.get("Password"), link.get("Notify"), link.get("ReadWrite")));
		assertEquals(send.getString(R.string.sendlink_success_file, "bob@example.com"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anInvalidEmailKeepsSendDisabled() throws Exception {
		SendLinkActivity send = sendLink(search(openRoot(), "notes"), R.string.context_sendFileLink, "bob@example");
		// An address with no dot after the @ keeps send disabled, so no link reaches the server.
		assertFalse(send.findViewById(R.id.sendlink_btn_send).isEnabled());
		assertTrue(server.fileserver(fs).links.isEmpty());
	}

	@Test
	public void aReadOnlyGuestCannotChangeFilesAndSendsOnlyReadOnlyLinks() throws Exception {
		// The owner's account is made here, before the guest's, so openRoot skips making it again.
		server.createAccount("ann@example.com", "secret1", "Ann", "Lee");
		server.createAccount("bob@example.com", "secret2", "Bob", "Ray");
		StubServer.User bob = new StubServer.User();
		bob.email = "bob@example.com";
		bob.status = "Active";
		bob.access = "ReadOnly";
		bob.allowFolderLink = true;
		// The second account joins the first fileserver as an active read-only guest that may send
		// folder links.
		server.fileservers().get(0).users.add(bob);
		SearchActivity search = search(openRoot("bob@example.com", "secret2"), "report");
		// For this guest the folder row offers only the folder link.
		assertEquals(List.of(search.getString(R.string.context_sendFolderLink)), contextMenu(search, list(search), 0));
		SendLinkActivity send = sendLink(search, R.string.context_sendFolderLink, "cy@example.com");
		CheckBox readWrite = (CheckBox) send.findViewById(R.id.folderlink_chb_readwrite);
		// Read-write is both unticked and locked for a read-only guest.
		assertFalse(readWrite.isEnabled() || readWrite.isChecked());
		Map<String, String> link = send(send);
		// The link points at /reports/ as a folder with read-write off; the untouched spinners
		// send 14 days and -1 downloads.
		assertEquals("/reports/ true false 14 -1", String.join(" ", link.get("Path"), link.get("IsFolder"), link.get("ReadWrite"),
				link.get("Days"), link.get("Downloads")));
	}
}
