/*
 * Tests the fileservers tab and the screens it opens, driving them under Robolectric against a
 * server whose state each test sets up and then checks. The @Before method makes two accounts, and
 * team and guest add fileservers and guests. open then logs on and keeps the dashboard, the list
 * screen and its parent group in fields that every later helper reads. Screens the group starts
 * are built from their intents by start; deliver routes their results back through the dashboard,
 * and refreshed then waits for the list to swap its adapter.
 */
package com.ixnonix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FileserverPropertiesActivity;
import com.ixnonix.app.activities.FileserversActivity;
import com.ixnonix.app.activities.GuestActivity;
import com.ixnonix.app.activities.InviteFileserverActivity;
import com.ixnonix.app.activities.NewFileserverActivity;
import com.ixnonix.app.activities.ReinviteActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.types.FileServerUser;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** The fileservers tab and the screens it opens: list, add, invite, properties, guests, delete, upgrade. */
public class FileserversTest extends AppTestCase {

	/**
	 * Every account shares one password, so logOn and the API logon take PW alone.
	 */
	private static final String ANN = "ann@example.com", BOB = "bob@example.com", CARL = "carl@example.com", PW = "secret1";
	private DashboardActivity dash;
	private FileserversActivity screen;
	private ActivityGroup group;

	@Before
	public void accounts() {
		// Each account comes with a personal fileserver, listed under the owner's full name, so
		// the server holds two before a test adds more.
		server.createAccount(ANN, PW, "Ann", "Lee");
		server.createAccount(BOB, PW, "Bob", "Ray");
	}

	/** A team fileserver of the owner, made over the API (paid when asked); its name. */
	private String team(String owner, String label, boolean paid) {
		// The session preferences are set to the owner's credentials before the API calls are
		// made.
		SessionManager.getInstance().savePreferences("SESSION", Arrays.asList(new Extra("username", owner), new Extra("password", PW)));
		// Logs on over the API and creates a team fileserver; the test expects a status of 1.
		assertEquals(1, APIController.CreateFileserver(APIController.Logon(owner, PW, server.url()).getToken(), label, "Team Fileserver").getStatus());
		// The server picks the fileserver's name, so the fileserver is found again by its label.
		String name = server.fileservers().stream().filter(f -> f.label.equals(label)).findFirst().get().name;
		if (paid)
			server.markPaid(name);
		return name;
	}

	/** Adds a guest to a fileserver in the server's state. */
	private StubServer.User guest(String fs, String email, String access, boolean invite) {
		StubServer.User u = new StubServer.User();
		u.email = email;
		StubServer.Account a = server.account(email);
		// A guest without an account is Pending and gets no names; one with an account is Active
		// and takes the account's names.
		u.status = a == null ? "Pending" : "Active";
		if (a != null) {
			u.firstName = a.firstName;
			u.lastName = a.lastName;
		}
		u.access = access;
		u.allowInvite = invite;
		server.fileserver(fs).users.add(u);
		return u;
	}

	private void open(String email) {
		dash = logOn(email, PW);
		screen = openFileservers(dash);
		group = (ActivityGroup) screen.getParent();
		// Drains the for-result starts queued while the tab opened, so a later
		// getNextStartedActivityForResult returns only starts the test causes.
		while (shadowOf((Activity) group).getNextStartedActivityForResult() != null)
			;
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.server_list);
	}

	private static String text(ListView lv, int position, int id) {
		// Builds a fresh row with no convertView and reads one text view from it.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	/** The row of the fileserver with that label, or -1. */
	private int pos(String label) {
		// Scans the rows by their shown label and returns -1 when no row has it.
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (text(list(), i, R.id.server_name).equals(label))
				return i;
		return -1;
	}

	private int icon(String label) {
		View row = list().getAdapter().getView(pos(label), null, list());
		// The resource the row's icon was made from, so icons compare as R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Fails first if the intent names a different activity, then builds that activity through
		// its full setup.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands a finished screen's result back as Android does. Only the dashboard has a token the system
	 * knows, so the result reaches it for the activity of its tab that asked (the group), which
	 * ActivityGroup passes on. Robolectric records no asker for requests from embedded activities.
	 */
	private void deliver(IntentForResult started, Activity done) {
		// dispatchActivityResult is not public, so it is called by reflection. The fileservers tab
		// title goes in the who argument, along with the request code and the finished screen's
		// result code and intent.
		ReflectionHelpers.callInstanceMethod(Activity.class, dash, "dispatchActivityResult",
				from(String.class, dash.getString(R.string.title_btn_fileservers)), from(int.class, started.requestCode),
				from(int.class, shadowOf(done).getResultCode()), from(Intent.class, shadowOf(done).getResultIntent()),
				from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
	}

	private void refreshed(Object old) {
		// A refresh installs a new adapter, so the wait ends when the adapter instance changes.
		waitFor(() -> list().getAdapter() != old);
	}

	@Test
	public void listShowsIconsRefreshesAndOpensOnlyPaidFileservers() {
		String own = team(ANN, "Own", true);
		guest(team(BOB, "Read", true), ANN, "ReadOnly", false);
		guest(team(BOB, "Write", false), ANN, "ReadWrite", false);
		open(ANN);
		// Four rows: the personal fileserver, the owned team fileserver and the two shared by the
		// other account.
		assertEquals(4, list().getAdapter().getCount());
		assertEquals(R.drawable.vault_owner, icon("Own"));
		assertEquals(R.drawable.vault_readonly, icon("Read"));
		assertEquals(R.drawable.vault_disabled, icon("Write"));
		// The personal fileserver shows as disabled while it is unpaid.
		assertEquals(R.drawable.vault_disabled, icon("Ann Lee"));

		// Index 0 is the personal fileserver of the first account. After it is marked paid, its
		// icon changes only once the refresh entry reloads the list.
		server.markPaid(server.fileservers().get(0).name);
		Object old = list().getAdapter();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.server_menu_refresh));
		refreshed(old);
		assertEquals(R.drawable.vault, icon("Ann Lee"));

		int write = pos("Write");
		list().performItemClick(null, write, write);
		// An unpaid fileserver gives the not-paid error with its type filled in, and the list
		// stays current.
		assertEquals(String.format(screen.getString(R.string.server_notpaid), "Team Fileserver"), shownError());
		assertEquals(screen, group.getLocalActivityManager().getCurrentActivity());

		int paid = pos("Own");
		list().performItemClick(null, paid, paid);
		Activity browser = group.getLocalActivityManager().getActivity(own + ":/");
		assertTrue(browser instanceof BrowserActivity);
		// A paid fileserver opens a browser in the group under its name plus ":/", with path "/".
		assertEquals("/", browser.getIntent().getStringExtra("path"));
		waitFor(() -> ((ListView) browser.findViewById(R.id.browselist)).getAdapter() != null);
	}

	@Test
	public void addNamesAFileserverThatTheListThenShows() {
		open(ANN);
		Menu menu = new RoboMenu(screen);
		// A RoboMenu filled by onCreateOptionsMenu lets the test pick the add entry as a user
		// would.
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.server_menu_add));
		// The add screen is started for a result by the group, not by the list screen.
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		NewFileserverActivity add = start(NewFileserverActivity.class, started.intent);
		((EditText) add.findViewById(R.id.newserver_EditNewservername)).setText("Plans");
		add.findViewById(R.id.btn_createnewserver).performClick();
		waitFor(add::isFinishing);
		// The new fileserver is at index 2, since the two personal fileservers come first.
		StubServer.Fileserver made = server.fileservers().get(2);
		assertEquals("Plans", made.label);
		assertEquals("Team Fileserver", made.type);
		assertEquals(ANN, made.ownerEmail);

		Object old = list().getAdapter();
		// The list refreshes only once the add screen's result is delivered.
		deliver(started, add);
		refreshed(old);
		assertNotEquals(-1, pos("Plans"));
	}

	@Test
	public void addIsOfferedOnlyByPolicyAndRefusesAnEmptyName() {
		open(ANN);
		// With the create policy off, the add entry is left out of the menu while refresh remains.
		policy("allow_createworkspace", false);
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.server_menu_add));
		assertNotNull(menu.findItem(R.id.server_menu_refresh));

		// The add screen is still started directly to check that an empty name gives the error for
		// code 3001, keeps the screen open and creates nothing.
		NewFileserverActivity add = start(NewFileserverActivity.class, new Intent(group, NewFileserverActivity.class));
		add.findViewById(R.id.btn_createnewserver).performClick();
		waitFor(() -> ErrorUtil.getError(3001)[1].equals(shownError()));
		assertFalse(add.isFinishing());
		assertEquals(2, server.fileservers().size());
	}

	@Test
	public void contextMenusFollowTypePaymentRightsAndPolicy() {
		server.markPaid(server.fileservers().get(0).name);
		team(ANN, "Own", true);
		team(ANN, "Unpaid", false);
		guest(team(BOB, "Guest", true), ANN, "ReadWrite", false);
		open(ANN);
		String invite = screen.getString(R.string.context_inviteguest), props = screen.getString(R.string.properties),
				delete = screen.getString(R.string.delete);
		// A paid personal fileserver offers Upgrade and delete; the Upgrade title is a literal
		// string, not a resource.
		assertEquals(List.of("Upgrade", delete), contextMenu(screen, list(), pos("Ann Lee")));
		assertEquals(List.of(invite, props, delete), contextMenu(screen, list(), pos("Own")));
		// An unpaid team fileserver offers nothing, and a shared read-write one offers only
		// properties.
		assertEquals(List.of(), contextMenu(screen, list(), pos("Unpaid")));
		assertEquals(List.of(props), contextMenu(screen, list(), pos("Guest")));
		policy("allow_deleteworkspace", false);
		// Turning the delete policy off drops delete from the owned fileserver's menu.
		assertEquals(List.of(invite, props), contextMenu(screen, list(), pos("Own")));
	}

	private InviteFileserverActivity inviteScreen(String label) {
		choose(screen, R.string.context_inviteguest, pos(label));
		// Invite is started without a result request, so the plain started intent is used.
		return start(InviteFileserverActivity.class, shadowOf((Activity) group).getNextStartedActivity());
	}

	@Test
	public void inviteGivesAGuestNoMoreThanTheHostsRights() {
		String fs = team(BOB, "Bob's", true);
		guest(fs, ANN, "ReadOnly", true);
		open(ANN);
		InviteFileserverActivity invite = inviteScreen("Bob's");
		CheckBox readOnly = (CheckBox) invite.findViewById(R.id.invite_chb_readonly);
		// The host is only read-only, so the read-only box is ticked and locked and folder links
		// can't be granted.
		assertTrue(readOnly.isChecked() && !readOnly.isEnabled());
		assertFalse(invite.findViewById(R.id.invite_chb_folderlink).isEnabled());
		((CheckBox) invite.findViewById(R.id.invite_chb_allowinvite)).setChecked(true);
		((EditText) invite.findViewById(R.id.invite_edit_emailto)).setText(" " + CARL + " ");
		// The address is padded with spaces, and the server records it trimmed.
		invite.findViewById(R.id.invite_btn_send).performClick();
		waitFor(invite::isFinishing);
		assertEquals(String.format(invite.getString(R.string.invite_success), CARL, "Bob's"), ShadowToast.getTextOfLatestToast());
		StubServer.User carl = server.fileserver(fs).user(CARL);
		// No account exists for the invitee, so the guest is Pending, with the host's read-only
		// access and the invite right that was ticked.
		assertEquals("Pending", carl.status);
		assertEquals("ReadOnly", carl.access);
		assertTrue(carl.allowInvite);
		assertFalse(carl.allowFolderLink);
	}

	@Test
	public void inviteOfAnInvalidEmailShowsTheErrorAndStays() {
		String fs = team(ANN, "Own", true);
		open(ANN);
		InviteFileserverActivity invite = inviteScreen("Own");
		((EditText) invite.findViewById(R.id.invite_edit_emailto)).setText("carl.example.com");
		invite.findViewById(R.id.invite_btn_send).performClick();
		// An address with no @ gets the error for code 4002. The screen stays, send remains
		// enabled for a retry, and the fileserver keeps its single user.
		waitFor(() -> ErrorUtil.getError(4002)[1].equals(shownError()));
		assertFalse(invite.isFinishing());
		assertTrue(invite.findViewById(R.id.invite_btn_send).isEnabled());
		assertEquals(1, server.fileserver(fs).users.size());
	}

	/**
	 * The for-result start of the last Properties screen, kept so a test can deliver that screen's
	 * result to the list.
	 */
	private IntentForResult propsStarted;

	/** Opens Properties from the list's context menu, as the group starts it, once its data is in. */
	private FileserverPropertiesActivity properties(String label) {
		choose(screen, R.string.properties, pos(label));
		propsStarted = shadowOf((Activity) group).getNextStartedActivityForResult();
		FileserverPropertiesActivity p = start(FileserverPropertiesActivity.class, propsStarted.intent);
		// finishTasks runs the pending loading work so the guest list is filled before use.
		finishTasks();
		return p;
	}

	private static ListView guests(Activity p) {
		return (ListView) p.findViewById(R.id.fs_prop_list);
	}

	@Test
	public void propertiesListTheGuestsAndTheOwnerTogglesEmail2Folder() {
		String fs = team(ANN, "Own", true);
		guest(fs, CARL, "ReadWrite", false);
		open(ANN);
		FileserverPropertiesActivity p = properties("Own");
		// The owner comes first as Owner, then the guest without an account, shown by email as
		// Pending.
		assertEquals(2, guests(p).getAdapter().getCount());
		assertEquals("Ann Lee", text(guests(p), 0, R.id.guest_name));
		assertEquals("Owner", text(guests(p), 0, R.id.guest_type));
		assertEquals(CARL, text(guests(p), 1, R.id.guest_name));
		assertEquals("Pending", text(guests(p), 1, R.id.guest_type));
		// Only the owner sees the Email2Folder box. Clicking it stores the flag on the server, and
		// a fresh Properties screen reads it back as ticked.
		assertEquals(View.VISIBLE, p.findViewById(R.id.fsp_e2f).getVisibility());
		p.findViewById(R.id.fs_prop_e2f).performClick();
		finishTasks();
		assertTrue(server.fileserver(fs).openEmail2Folder);
		assertTrue(((CheckBox) properties("Own").findViewById(R.id.fs_prop_e2f)).isChecked());
	}

	@Test
	public void propertiesOfAGuestOfferNoOwnerSettings() {
		String fs = team(BOB, "Bob's", true);
		guest(fs, ANN, "ReadWrite", false);
		guest(fs, CARL, "ReadWrite", false);
		open(ANN);
		FileserverPropertiesActivity p = properties("Bob's");
		assertEquals(3, guests(p).getAdapter().getCount());
		// For a guest the setting is GONE, and clicking another guest's row opens nothing.
		assertEquals(View.GONE, p.findViewById(R.id.fsp_e2f).getVisibility());
		guests(p).performItemClick(null, 2, 2);
		assertNull(shadowOf(p).getNextStartedActivityForResult());
	}

	@Test
	public void guestOptionsChangeTheGuestsRightsAndKeepEmail2Folder() {
		String fs = team(ANN, "Own", true);
		guest(fs, CARL, "ReadWrite", true);
		open(ANN);
		FileserverPropertiesActivity p = properties("Own");
		// The owner's own row opens no guest options.
		guests(p).performItemClick(null, 0, 0);
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		CheckBox e2f = (CheckBox) p.findViewById(R.id.fs_prop_e2f);
		// Email2Folder is switched on first, so the test can check that the later guest save does
		// not reset it.
		e2f.performClick();
		finishTasks();

		guests(p).performItemClick(null, 1, 1);
		IntentForResult edit = shadowOf(p).getNextStartedActivityForResult();
		GuestActivity g = start(GuestActivity.class, edit.intent);
		ListView options = (ListView) g.findViewById(R.id.guest_optionlist);
		// Option 1 is ticked because the guest was added with the invite right.
		assertTrue(options.isItemChecked(1));
		// By the assertions below, clicks on options 0, 1 and 3 make the guest read-only, drop the
		// invite right and grant folder links.
		options.performItemClick(null, 0, 0);
		options.performItemClick(null, 1, 1);
		options.performItemClick(null, 3, 3);
		g.findViewById(R.id.guest_options_save).performClick();
		waitFor(g::isFinishing);
		StubServer.User carl = server.fileserver(fs).user(CARL);
		assertEquals("ReadOnly", carl.access);
		assertFalse(carl.allowInvite);
		assertTrue(carl.allowFolderLink);
		assertTrue(server.fileserver(fs).openEmail2Folder);

		// Handing the guest screen's result back makes Properties reload, with both the box and
		// the server flag still on.
		shadowOf(p).receiveResult(edit.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		finishTasks();
		assertTrue(e2f.isChecked());
		assertTrue(server.fileserver(fs).openEmail2Folder);
		guests(p).performItemClick(null, 1, 1);
		// Opening the guest again passes the updated user in the "user" extra.
		FileServerUser shown = (FileServerUser) shadowOf(p).getNextStartedActivityForResult().intent.getSerializableExtra("user");
		assertEquals("ReadOnly", shown.getAccess());
		assertTrue(shown.getAllowFolderLink());
	}

	@Test
	public void removingGuestsOneAfterAnotherNamesEachAlsoAfterARotationAndReloads() {
		String fs = team(ANN, "Own", true);
		guest(fs, CARL, "ReadWrite", false);
		guest(fs, BOB, "ReadWrite", false);
		open(ANN);
		FileserverPropertiesActivity p = properties("Own");
		String remove = p.getString(R.string.fileserver_guest_action_remove);
		// The owner's row has no menu; a pending guest can be removed or reinvited, while an
		// active one can only be removed.
		assertEquals(List.of(), contextMenu(p, guests(p), 0));
		assertEquals(List.of(remove, p.getString(R.string.fileserver_guest_action_reinvite)), contextMenu(p, guests(p), 1));
		assertEquals(List.of(remove), contextMenu(p, guests(p), 2));
		choose(p, R.string.fileserver_guest_action_remove, 1);
		confirm();
		finishTasks();
		assertNull(server.fileserver(fs).user(CARL));
		// Once the guest at row 1 is removed, the other guest moves up to row 1.
		assertEquals(2, guests(p).getAdapter().getCount());
		assertEquals("Bob Ray", text(guests(p), 1, R.id.guest_name));
		// The second remove is chosen but not confirmed before the screen is rebuilt from its
		// saved state, as a rotation does.
		choose(p, R.string.fileserver_guest_action_remove, 1);
		Bundle rotated = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(p, rotated);
		p = Robolectric.buildActivity(FileserverPropertiesActivity.class, p.getIntent()).setup(rotated).get();
		finishTasks();
		p.showDialog(324); // reopened as Android restores a managed dialog, which Robolectric doesn't
		// The restored dialog must still name the second guest and the fileserver's label, showing
		// the pending target survived the rotation.
		assertEquals(p.getString(R.string.fileserver_guest_removeuser_message, BOB, "Own"), shownError());
		confirm();
		finishTasks();
		assertNull(server.fileserver(fs).user(BOB));

		Object old = list().getAdapter();
		// The rebuilt screen's result goes back under the first screen's request, and the list
		// reloads.
		deliver(propsStarted, p);
		refreshed(old);
	}

	private ReinviteActivity reinviteScreen(String fs) {
		// A pending guest that has already been invited once.
		guest(fs, CARL, "ReadOnly", false).invitations = 1;
		open(ANN);
		FileserverPropertiesActivity p = properties("Own");
		choose(p, R.string.fileserver_guest_action_reinvite, 1);
		return start(ReinviteActivity.class, shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void reinvitingAPendingGuestSendsTheInvitationAgain() {
		String fs = team(ANN, "Own", true);
		ReinviteActivity r = reinviteScreen(fs);
		assertEquals(CARL, ((TextView) r.findViewById(R.id.invite_edit_emailto)).getText().toString());
		// The form is filled from the guest: its email and its read-only access.
		assertTrue(((CheckBox) r.findViewById(R.id.invite_chb_readonly)).isChecked());
		((CheckBox) r.findViewById(R.id.invite_chb_folderlink)).setChecked(true);
		r.findViewById(R.id.invite_btn_send).performClick();
		waitFor(r::isFinishing);
		StubServer.User carl = server.fileserver(fs).user(CARL);
		// Sending again raises the count from 1 to 2, stores the folder-link right and a message
		// built from the label and the owner's full name.
		assertEquals(2, carl.invitations);
		assertTrue(carl.allowFolderLink);
		assertEquals(String.format(r.getString(R.string.invite_message), "Own", "Ann Lee"), carl.message);
	}

	@Test
	public void reinvitingAGuestWhoIsNoLongerPendingShowsTheError() {
		String fs = team(ANN, "Own", true);
		ReinviteActivity r = reinviteScreen(fs);
		// An account is made for the guest after the screen opened. Sending is then expected to
		// fail with code 4007, keep the screen open and leave the count at 1.
		server.createAccount(CARL, PW, "Carl", "Fox");
		r.findViewById(R.id.invite_btn_send).performClick();
		waitFor(() -> ErrorUtil.getError(4007)[1].equals(shownError()));
		assertFalse(r.isFinishing());
		assertEquals(1, server.fileserver(fs).user(CARL).invitations);
	}

	@Test
	public void deleteRemovesTheFileserverAndItsRow() {
		String fs = team(ANN, "Own", true);
		open(ANN);
		Object old = list().getAdapter();
		// Deleting goes through the confirmation dialog; afterwards the server entry, its folder
		// on disk and the row are all gone.
		choose(screen, R.string.delete, pos("Own"));
		confirm();
		refreshed(old);
		assertNull(server.fileserver(fs));
		assertFalse(server.folderOf(fs).exists());
		assertEquals(-1, pos("Own"));
	}

	@Test
	public void upgradeShowsTheUnpaidAnswerAndMarksNothingPaid() {
		server.markPaid(server.fileservers().get(0).name);
		String other = team(ANN, "Other", false);
		open(ANN);
		choose(screen, "Upgrade", pos("Ann Lee"));
		// Upgrade first asks with the payed_upgrade text, and confirming gives the error for code
		// 5001.
		assertEquals(screen.getString(R.string.payed_upgrade), shownError());
		confirm();
		waitFor(() -> ErrorUtil.getError(5001)[1].equals(shownError()));
		// The unpaid team fileserver is not marked paid and keeps its disabled owner icon.
		assertFalse(server.fileserver(other).paid);
		assertEquals(R.drawable.vault_owner_disabled, icon("Other"));
	}
}
