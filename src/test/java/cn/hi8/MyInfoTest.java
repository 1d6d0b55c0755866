/*
 * Robolectric tests of the My info tab and of leaving a session: opening About and Account,
 * logging out, exiting the app, and the keys and menu items that ask before doing either. Each
 * test signs in the demo account through AppHost, switches tabs with TabsTest.showTab, clicks
 * views, and then answers the dialog that confirm finds. Sign-out finishes after the click, so the
 * tests poll the StandIns server with AppHost.idleUntil before they check which activities are
 * finishing. The menu helper drives an activity's options menu directly, without showing it.
 */
package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import cn.hi8.api.StatusListener;
import cn.hi8.ui.About;
import cn.hi8.ui.Account;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.ContactAdapter;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import cn.hi8.ui.MyInfo;
import cn.hi8.ui.Room;
import hi8stub.StandIns;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** My info's items, logout and exit (button, options menu, keys). */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {
	@Before
	public void setUp() {
		AppHost.reset();
	}

	@Test
	public void aboutAndAccountOpenAndTheirButtonsReturn() throws Exception {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		// radio_button3 is the My info tab; showTab returns the activity that the tab hosts.
		MyInfo info = (MyInfo) TabsTest.showTab(main, R.id.radio_button3);

		info.findViewById(R.id.about_layout).performClick();
		// startNext launches the intent that the click queued on info, so a wrong target class
		// fails here.
		About about = AppHost.startNext(info, About.class);
		about.findViewById(R.id.about_myinfo_btn).performClick();
		assertTrue(about.isFinishing());

		info.findViewById(R.id.account_layout).performClick();
		Account account = AppHost.startNext(info, Account.class);
		String url = shadowOf((WebView) account.findViewById(R.id.webview)).getLastLoadedUrl();
		// The account page gets the signed-in id and password as query parameters, here 80001 and
		// demo123.
		assertEquals(account.getString(R.string.url_account) + "?hi8id=80001&hi8pwd=demo123", url);
		// Fetching the URL checks that the page really answers for this account: its text must
		// name ID 80001.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("ID: 80001"));
		}
		account.findViewById(R.id.account_myinfo_btn).performClick();
		assertTrue(account.isFinishing());
		// My info's refresh: ContactsTest.myInfoRefreshReloadsTheListFromTheService
	}

	@Test
	public void logoutAsksThenSignsOutToLoginAndSigningInAgainWorks() {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		MyInfo info = (MyInfo) TabsTest.showTab(main, R.id.radio_button3);
		info.findViewById(R.id.do_exit_or_logout).performClick();
		// Only the positive button signs out; the negative answer is covered in
		// menuLogoutAndTheKeysAskFirstAndCancelKeepsTheSession.
		confirm(R.string.logout_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil("signing out", 5000, () -> !StandIns.signedIn("hi8demo"));
		assertTrue(info.isFinishing());
		Login login = AppHost.startNext(info, Login.class);
		// on a device the tab's finish() finishes MainActivity (Robolectric stops at the tab); the system destroys it
		new Instrumentation().callActivityOnDestroy(main);
		assertEquals(0, shadowOf(AppHost.app()).getRegisteredReceivers().size()); // the old Contacts' SMS receivers

		// Signing in again goes through the service, hence the 20 s waits before a fresh
		// MainActivity is started from the new Login.
		AppHost.pressLogin(login, "hi8demo", "demo123");
		AppHost.idleUntil("MainActivity", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity again = AppHost.startNext(login, MainActivity.class);
		AppHost.idleUntil("the contacts list", 20000, () -> AppHost.contacts(again).adapter != null);
		assertTrue(StandIns.signedIn("hi8demo"));
		// My info's refresh (task 3) reaches the new list, not the old one
		ContactAdapter old = AppHost.contacts(again).adapter;
		TabsTest.showTab(again, R.id.radio_button3).findViewById(R.id.refresh_layout).performClick();
		AppHost.idleUntil("the new list to be reloaded", 10000, () -> AppHost.contacts(again).adapter != old);
	}

	@Test
	public void exitFromTheMenuAsksThenShutsDownAndFinishesTheActivities() {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		// radio_button1 is the Room tab; exit is chosen from its options menu, not from My info.
		Room room = (Room) TabsTest.showTab(main, R.id.radio_button1);
		Contacts contacts = AppHost.contacts(main);
		menu(room, R.string.exit_btn);
		confirm(R.string.exit_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil("signing out", 5000, () -> !StandIns.signedIn("hi8demo"));
		// Exit finishes every tab, not only the one whose menu was used.
		assertTrue(room.isFinishing() && contacts.isFinishing());
		// The service is stopped with an implicit intent whose action is MainService's class name.
		assertEquals("cn.hi8.api.MainService", shadowOf(AppHost.app()).getNextStoppedService().getAction());
		new Instrumentation().callActivityOnDestroy(main);
		// Destroying the host MainActivity also destroys the activities that its tabs hold.
		assertTrue(contacts.isDestroyed() && room.isDestroyed());
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		assertEquals("cn.hi8", shadowOf(am).getBackgroundPackage()); // restartPackage
	}

	@Test
	public void menuLogoutAndTheKeysAskFirstAndCancelKeepsTheSession() {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		Contacts contacts = AppHost.contacts(main);
		// In order these are Contacts, Room, the radio_button2 tab and My info; tabs[3] supplies
		// the logout button below.
		Activity[] tabs = { contacts, TabsTest.showTab(main, R.id.radio_button1), TabsTest.showTab(main, R.id.radio_button2),
				TabsTest.showTab(main, R.id.radio_button3) };
		for (Activity tab : tabs) {
			// Each key must open a new exit question; after the negative answer and an idle that
			// dialog is gone, so a key that opened nothing fails confirm because the latest dialog
			// is no longer showing.
			for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_ENDCALL }) {
				tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
				confirm(R.string.exit_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(tab.isFinishing());
		}
		tabs[3].findViewById(R.id.do_exit_or_logout).performClick();
		confirm(R.string.logout_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling logout keeps both the server session and the StatusListener connection.
		assertTrue(StandIns.signedIn("hi8demo") && StatusListener.getInstance().isConnected());

		// Logout from the Contacts menu must finish Contacts and queue a Login.
		menu(contacts, R.string.logout_btn);
		confirm(R.string.logout_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil("signing out", 5000, () -> !StandIns.signedIn("hi8demo"));
		assertTrue(contacts.isFinishing());
		AppHost.startNext(contacts, Login.class);
	}

	/** Picks the options menu item with this title. */
	private static void menu(Activity tab, int title) {
		// RoboMenu lets onCreateOptionsMenu fill a menu without a window; items are matched by
		// their resolved title, so a missing or renamed item ends in the AssertionError below.
		Menu menu = new RoboMenu(tab);
		tab.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (tab.getString(title).equals(item.getTitle().toString())) {
				tab.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + tab.getString(title));
	}

	/** The dialog now showing, which asks this question. */
	private static AlertDialog confirm(int message) {
		// Idling first runs whatever the click posted, so the dialog exists before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that has already been dismissed does not count, even if it is still the latest
		// one.
		assertTrue("no dialog asks " + AppHost.app().getString(message), dialog != null && dialog.isShowing());
		// Matching the message tells the exit question apart from the logout question.
		assertEquals(AppHost.app().getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}
}
