/*
 * Robolectric tests of signing in and of what runs once the user is signed in. Each test starts
 * from `AppHost.reset()` and drives the Login screen through `AppHost.pressLogin`. It reads the
 * outcome from the latest `AlertDialog`, from the next started activity, or from `StandIns`
 * queries. Switches on `StandIns`, such as `setHttpUp` and `setSplitWrites`, are restored in
 * `finally` blocks so a failing test does not change later ones. `signInElsewhere` opens a raw
 * socket that holds a second session for an account, so the app's sign-in meets an account that is
 * already in use.
 */
package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import cn.hi8.api.DataBaseHelper;
import cn.hi8.api.Hi8GateValidation;
import cn.hi8.api.LocalAccessor;
import cn.hi8.api.MainService;
import cn.hi8.api.Protocol;
import cn.hi8.api.RC4;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Task;
import cn.hi8.model.User;
import cn.hi8.ui.BaseActivity;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import cn.hi8.ui.Room;
import hi8stub.StandIns;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Used only by `signInElsewhere`, which passes it to `Hi8GateValidation` as the gate address.
	 */
	private static final String GATE = "http://gate.example:8027/webservice_ssp.cfm";

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/**
	 * Gives null both when no dialog was ever shown and when the latest one is no longer showing,
	 * so tests can wait for an alert to close with `alertShown() == null`.
	 */
	private static String alertShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String text(int resId) {
		return AppHost.app().getString(resId);
	}

	/**
	 * Waits until the alert on screen carries exactly the string of `resId`; an alert with any
	 * other message keeps it waiting.
	 */
	private static void awaitAlert(int resId, long millis) {
		AppHost.idleUntil(text(resId), millis, () -> text(resId).equals(alertShown()));
	}

	@Test
	public void emptyIdOrPasswordShowsEmptyAlertAndStartsNothing() {
		Login login = AppHost.startLogin();
		AppHost.pressLogin(login, "", "demo123");
		assertEquals(text(R.string.login_empty_alert), alertShown());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for the first alert to close makes the next assertion come from a new alert;
		// otherwise the still-open first alert would pass it.
		AppHost.idleUntil("the alert to close", 1000, () -> alertShown() == null);
		AppHost.pressLogin(login, "hi8demo", "");
		assertEquals(text(R.string.login_empty_alert), alertShown());
		// These static fields stay null, which is how the test tells that neither press started
		// any sign-in work.
		assertNull(BaseActivity.statusThread);
		assertNull(User.YHBY_ID);
	}

	private static void awaitMain(Login login) {
		// `peek` leaves the intent in place, while `getNextStartedActivity` below takes it, so
		// each Login can pass this check once per started activity.
		AppHost.idleUntil("MainActivity to be started", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordTheGateRefusesShowsIncorrectAlertAfterTheTimeoutThenTryAgain() {
		Login login = AppHost.startLogin();
		AppHost.pressLogin(login, "hi8demo", "wrong-pwd");
		// The limit is 20 s because the incorrect alert only appears after the sign-in wait runs
		// out.
		awaitAlert(R.string.login_incorrect_alert, 20000);
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertFalse(hi8stub.StandIns.signedIn("hi8demo"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button finishes this Login; the retry runs on the next Login, taken from
		// what the finished one started.
		AppHost.idleUntil("Login to restart", 1000, () -> login.isFinishing());
		Login again = AppHost.startNext(login, Login.class);
		AppHost.pressLogin(again, "hi8demo", "demo123");
		awaitMain(again);
	}

	@Test
	public void signingInWithTheGateDownShowsTheInternetExceptionDialogThenTryAgain() throws Exception {
		Login login = AppHost.startLogin();
		// The gate stays off only for the press; `finally` turns it back on even if the alert
		// never comes, so the retry below and later tests reach it.
		hi8stub.StandIns.setHttpUp(false);
		try {
			AppHost.pressLogin(login, "hi8demo", "demo123");
			awaitAlert(R.string.internet_exception, 5000);
		} finally {
			hi8stub.StandIns.setHttpUp(true);
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // try again
		AppHost.idleUntil("Login to restart", 1000, () -> login.isFinishing());
		Login again = AppHost.startNext(login, Login.class);
		AppHost.pressLogin(again, "hi8demo", "demo123");
		awaitMain(again);
	}

	/** Another device: a connection of its own that signs the account in with the app's Protocol and RC4. */
	private static Socket signInElsewhere(String id, String pwd) throws Exception {
		// The gate's answer is split on "|": the host is field 0, the port field 1, the RC4 key
		// field 3 and the conference id field 5; the other fields are not read here.
		String[] gate = Hi8GateValidation.Hi8GateValidation(GATE, id, pwd).split("\\|");
		Socket socket = new Socket(gate[0], Integer.parseInt(gate[1]));
		Protocol.Message m = Protocol.createMessage();
		m.MessageHead = Protocol.CBC_SSP_SIGN_IN;
		m.ConfId = Integer.parseInt(gate[5]);
		m.ConfPwd = pwd;
		byte[] bytes = m.makeBytes().array();
		// Only bytes 8 to 75 (68 bytes) are encrypted with the gate key. The head and ConfId in
		// bytes 0 to 7 stay plain, so the server can read the ConfId at offset 4 to find the
		// account.
		System.arraycopy(RC4.RC4_EncryptionBuffer(Arrays.copyOfRange(bytes, 8, 76), gate[3]), 0, bytes, 8, 68);
		socket.getOutputStream().write(bytes);
		byte[] answer = new byte[80];
		// `readFully` blocks until one whole 80-byte answer has arrived, even if it comes in
		// pieces.
		new DataInputStream(socket.getInputStream()).readFully(answer);
		// The head is the first little-endian int; any other answer fails here, before the app
		// under test signs in.
		assertEquals(Protocol.CBC_SSP_SIGN_IN_OK, ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// The socket is returned open: the account stays signed in on it until the caller closes
		// it.
		return socket;
	}

	@Test
	public void accountSignedInOnAnotherLiveConnectionShowsExistedAlert() throws Exception {
		// A separate account keeps this session apart from the `hi8demo` account that other tests
		// sign in with.
		hi8stub.StandIns.newAccount("twice", "twice123");
		try (Socket other = signInElsewhere("twice", "twice123")) {
			Login login = AppHost.startLogin();
			AppHost.pressLogin(login, "twice", "twice123");
			awaitAlert(R.string.login_existed_alert, 10000);
			assertNull(shadowOf(login).peekNextStartedActivity());
			other.close(); // the other device leaves: signing in again on the same connection succeeds
			// Pressing again before the server has dropped the old session would meet the existed
			// alert a second time.
			AppHost.idleUntil("the other device to leave", 5000, () -> !hi8stub.StandIns.signedIn("twice"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The same Login instance is reused after its alert is dismissed; no new activity is
			// started.
			AppHost.pressLogin(login, "twice", "twice123");
			awaitMain(login);
		}
	}

	@Test
	public void aSignInScreenMadeAgainAfterTheExistedAlertSignsInOnAFreshConnection() throws Exception {
		hi8stub.StandIns.newAccount("turned", "turned123");
		try (Socket other = signInElsewhere("turned", "turned123")) {
			AppHost.pressLogin(AppHost.startLogin(), "turned", "turned123");
			awaitAlert(R.string.login_existed_alert, 10000);
			other.close();
			AppHost.idleUntil("the other device to leave", 5000, () -> !hi8stub.StandIns.signedIn("turned"));
		}
		// This is a new Login instance, built after the existed alert had been shown on the
		// previous one.
		Login turned = AppHost.startLogin(); // the screen turned: Android made the activity again
		// An array, because the lambda may only write to effectively final locals.
		boolean[] spun = { false };
		// If `pressLogin` takes 5 s or longer, the watcher sets `spun` and sets `Login.user.mark`
		// to end the wait, and the assertion below fails.
		Thread watch = new Thread(() -> { // without the mend Sign in spins forever: end the spin and fail
			try {
				Thread.sleep(5000);
				spun[0] = true;
				Login.user.mark = true;
			} catch (InterruptedException e) {
			}
		});
		watch.start();
		AppHost.pressLogin(turned, "turned", "turned123");
		// When `pressLogin` returns in time, the interrupt ends the watcher's sleep, and `spun`
		// stays false.
		watch.interrupt();
		assertFalse("Sign in spun", spun[0]);
		awaitMain(turned);
	}

	@Test
	public void lastIdAndPasswordAreKeptInHintUserAndPrefilled() {
		Login login = AppHost.startLogin();
		// Before any sign-in the ID field starts out empty.
		assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		AppHost.pressLogin(login, "hi8empty", "empty123");
		awaitMain(login);
		// The "YHBY" database must hold exactly one `Hint_User` row: the last ID and password that
		// signed in.
		try (Cursor c = new DataBaseHelper(AppHost.app(), "YHBY").getReadableDatabase()
				.rawQuery("select userID, userPWD from Hint_User", null)) {
			assertTrue(c.moveToNext());
			assertEquals("hi8empty", c.getString(0));
			assertEquals("empty123", c.getString(1));
			assertFalse(c.moveToNext());
		}
		Login again = AppHost.startLogin();
		assertEquals("hi8empty", ((EditText) again.findViewById(R.id.login_username)).getText().toString());
		assertEquals("empty123", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void signingInWorksWhenTheServerMessagesArriveInPieces() {
		// With split writes on, the conference server sends every 80-byte message as 40 bytes,
		// then the other 40 bytes 30 ms later.
		StandIns.setSplitWrites(true);
		try {
			AppHost.signIn("hi8demo", "demo123");
			// The server sets `keepAliveAnswered` when a 1233 arrives, which answers the 1232 it
			// sends right after sign-in. So this passes only if the app put the split message back
			// together.
			AppHost.idleUntil("1233", 3000, () -> StandIns.keepAliveAnswered("hi8demo"));
		} finally {
			StandIns.setSplitWrites(false);
		}
	}

	@Test
	public void aDestroyedMainServiceHandsOnNoMoreTasks() throws Exception {
		// The service is created and destroyed before any task is queued.
		Robolectric.buildService(MainService.class).create().destroy();
		MainService.newTask(new Task(Task.TASK_CONTACTS, new HashMap<String, Object>()));
		Thread.sleep(1500);
		// After 1.5 s the task is still queued, so no loop took it off `allTask`.
		assertEquals(1, MainService.allTask.size());
	}

	@Test
	public void mainServiceLoopHandsQueuedTasksToContactsAndRoom() {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		Contacts contacts = AppHost.contacts(main);
		// Task 0 (as a call result queues it): Contacts redraws its list
		int[] redrawn = {0};
		// Counts every data-set change, so the wait below sees that Task 0 reached the adapter.
		contacts.adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				redrawn[0]++;
			}
		});
		MainService.newTask(new Task(Task.TASK_CONTACTS, new HashMap<String, Object>()));
		// Both conditions are needed: the redraw alone could come from other work while the task
		// was still queued.
		AppHost.idleUntil("Task 0", 5000, () -> redrawn[0] > 0 && MainService.allTask.isEmpty());
		// Task 3 (as My info's refresh queues it): contacts downloaded again into the emptied local store
		Object before = contacts.adapter;
		LocalAccessor.getInstance(AppHost.app()).reInitDB();
		MainService.newTask(new Task(Task.TASK_MYINFO, new HashMap<String, Object>()));
		// A new adapter instance with two groups shows that the contacts were downloaded again,
		// not just redrawn from the old adapter.
		AppHost.idleUntil("Task 3", 10000, () -> contacts.adapter != before && contacts.adapter.getGroupCount() == 2);
		// Task 1 (queued by Room whenever it is shown): Room lays out the members the listener holds
		main.findViewById(R.id.radio_button1).performClick();
		Room room = (Room) main.getLocalActivityManager().getActivity(MainActivity.TAB_ROOM);
		ViewGroup meeting = (ViewGroup) room.findViewById(R.id.room_meeting);
		// Showing Room queues its first Task 1; once the queue is empty, that first layout is over
		// before the member changes.
		AppHost.idleUntil("Room's first Task 1", 5000, () -> MainService.allTask.isEmpty());
		main.findViewById(R.id.radio_button0).performClick();
		((ExpandableListView) contacts.findViewById(R.id.contacts_list)).expandGroup(0); // rows fetch their pictures
		ContactStatus member = LocalAccessor.getInstance(AppHost.app()).getContactStatusByGroupId(1L).get(0);
		File picture = new File(Environment.getExternalStorageDirectory(), "Hi8Image/" + member.icon);
		// The test waits for the row to store the member's picture under `Hi8Image` on external
		// storage before it changes the member's status.
		AppHost.idleUntil("the member's picture", 5000, () -> picture.exists());
		member.status = ContactStatus.CONNECTED_STATUS;
		member.phoneSid = 1001;
		StatusListener.getInstance().refreshStatusInContacts_relogin(member);
		// The condition is already true; the call only lets the main looper run what is posted.
		AppHost.idleUntil("the main looper", 1000, () -> true);
		// Room is not on screen, so the listener's change has not been laid out there yet.
		assertEquals(0, meeting.getChildCount());
		main.findViewById(R.id.radio_button1).performClick();
		// Showing Room again queues Task 1, which lays out the one connected member.
		AppHost.idleUntil("Room's member from Task 1", 5000, () -> meeting.getChildCount() == 1);
	}

	@Test
	public void localAccessorKeepsTheUserInPrefsAndAsksTheGateForTheServiceUrl() throws Exception {
		LocalAccessor accessor = LocalAccessor.getInstance(AppHost.app());
		User user = new User();
		// `flag` is an instance field, while `usersid` and `password` are static fields of `User`.
		user.flag = false;
		User.usersid = 80001;
		User.password = "demo123";
		accessor.updateUser(user);
		SharedPreferences prefs = AppHost.app().getSharedPreferences("hibar.prefs", 0);
		assertEquals(80001, prefs.getInt(User.USER_NAME, 0));
		assertEquals("demo123", prefs.getString(User.USER_PWD, null));
		assertFalse(prefs.getBoolean(User.USER_FLAG, true));
		// The statics are cleared so that the asserts below can only pass if `getUser` read them
		// back from the prefs.
		User.usersid = 0;
		User.password = null;
		User back = accessor.getUser();
		assertNotSame(user, back);
		assertEquals(80001, User.usersid.intValue());
		assertEquals("demo123", User.password);
		assertFalse(back.flag);
		// `getURL` asks the gate and stores the answer in the static `LocalAccessor.URL`.
		accessor.getURL();
		assertEquals("http://127.0.0.1:8027/Hi8WebService/Hi8WebService.asmx", LocalAccessor.URL);
	}
}
