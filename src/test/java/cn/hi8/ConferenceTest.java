/*
 * Robolectric tests that drive the Contacts tab against StandIns: calling a row, swipe gestures,
 * the group call icon, check mode for calls and texts, and a lost connection, plus two tests that
 * drive StatusListener directly through its queues. seed creates a fresh account with one group
 * and one contact per phone through LocalAccessor, then resets the app so the test signs in as a
 * user would. Rows are found by phone among the list's laid-out children, and a row's status is
 * read either from the ContactsRowItem or from StatusListener. inConference reads the
 * QueryHi8AllStatus rows that StandIns holds for the account.
 */
package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import cn.hi8.api.LocalAccessor;
import cn.hi8.api.Protocol;
import cn.hi8.api.StatusListener;
import cn.hi8.model.Contact;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.ContactsRowItem;
import cn.hi8.model.Group;
import cn.hi8.model.User;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import hi8stub.StandIns;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
	/**
	 * A and B match Regex.PHONE_PATTERN and BAD does not; the tests expect every call to BAD to
	 * end in status -1.
	 */
	static final String A = "13800000001", B = "13800000002", BAD = "12345";
	/**
	 * Static, so it counts seeded accounts across every test of the run.
	 */
	private static int accounts;
	String id;
	Contacts c;

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/** A fresh account whose group "Team" (id 1) holds a contact (ids 1, 2, ...) per phone; returns its login ID. */
	static String seed(String... phones) {
		// The counter and the nanoTime remainder make the ID unique, e.g. the third seed at a
		// nanoTime ending in 42137 gives "c6n3t42137".
		String id = "c6n" + (++accounts) + "t" + System.nanoTime() % 100000;
		User.usersid = StandIns.newAccount(id, "pw6");
		User.password = "pw6";
		LocalAccessor.URL = "http://127.0.0.1:8027/Hi8WebService/Hi8WebService.asmx";
		LocalAccessor la = LocalAccessor.getInstance(AppHost.app());
		Group g = new Group();
		g.name = "Team";
		la.insertGroupToWebService(g);
		for (String p : phones) {
			Contact k = new Contact();
			// groupId 1 relies on the group just inserted being the account's first, hence id 1.
			k.groupId = 1L;
			k.firstName = "N" + p;
			k.phoneNum = p;
			k.iconBitmap = "01.png";
			la.insertContactToWebService(k);
		}
		// Resetting after seeding clears User and LocalAccessor.URL again, so sign-in goes through
		// the app's own login path.
		AppHost.reset();
		return id;
	}

	/** Signs in to a seeded account and opens its group. */
	static Contacts open(String id) {
		return open(AppHost.signIn(id, "pw6"));
	}

	static Contacts open(MainActivity main) {
		Contacts c = AppHost.contacts(main);
		((ExpandableListView) c.findViewById(R.id.contacts_list)).expandGroup(0);
		// Every seed includes A, so A's row appearing means the group's children have been laid
		// out.
		AppHost.idleUntil("the rows", 5000, () -> row(c, A) != null);
		ShadowAlertDialog.reset(); // the list's progress dialog
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	int status(String phone) {
		return StatusListener.getInstance().getContactStatus(row(c, phone).getId());
	}

	static ContactsRowItem row(Contacts c, String phone) {
		ExpandableListView list = c.findViewById(R.id.contacts_list);
		// Only laid-out children are searched, so a row scrolled out of view gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof ContactsRowItem && ((ContactsRowItem) tag).getPhone().equals(phone)) {
				return (ContactsRowItem) tag;
			}
		}
		return null;
	}

	static List<String> inConference(String id) {
		List<String> phones = new ArrayList<String>();
		for (Map<String, String> m : StandIns.rows(id, "QueryHi8AllStatus")) {
			// A member whose MemberStatus is not "2" is listed with " ringing", so List.of(A)
			// means A's only row has status 2.
			phones.add(m.get("MemberPhone") + (m.get("MemberStatus").equals("2") ? "" : " ringing"));
		}
		return phones;
	}

	void awaitRow(String phone, int status) {
		AppHost.idleUntil(phone + " in status " + status, 8000, () -> row(c, phone).getStatus() == status);
	}

	static void assertCallButton(ContactsRowItem r, boolean ringing) {
		assertEquals(View.VISIBLE, r.getActionCall().getVisibility());
		assertEquals(View.GONE, r.getBoxCall().getVisibility());
		assertEquals(ringing ? View.VISIBLE : View.GONE, r.getProcess().getVisibility());
	}

	static void press(int which) {
		// The dialog is taken and the latest cleared before the click, so the next press waits for
		// a dialog opened after this one.
		AppHost.idleUntil("a dialog", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		dialog.getButton(which).performClick();
		idle(); // the dialog hands the click on through its handler
	}

	@Test
	public void callingARowConnectsAndItsHookHangsUp() {
		c = open(id = seed(A, BAD));
		row(c, A).getActionCall().performClick();
		// The status is 0 right after the click, before any reply, and the row shows its progress
		// indicator.
		assertEquals(0, row(c, A).getStatus());
		assertCallButton(row(c, A), true);
		awaitRow(A, 1);
		assertCallButton(row(c, A), false);
		assertEquals(List.of(A), inConference(id));

		row(c, A).getActionCall().performClick(); // hook: 8020, the stand-in answers 8021
		// The call record appearing shows the hang-up reached StandIns before status -1 is
		// awaited.
		AppHost.idleUntil("the call record", 3000, () -> StandIns.rows(id, "QueryUserCDR").size() == 1);
		AppHost.idleUntil("8021", 3000, () -> status(A) == -1);
		idle(); // the row hears of it
		assertEquals(-1, row(c, A).getStatus());
		assertEquals(List.of(), inConference(id));

		row(c, A).getActionCall().performClick(); // ringing again: the hook ends it at once
		row(c, A).getActionCall().performClick();
		assertEquals(-1, row(c, A).getStatus());
		assertCallButton(row(c, A), false);
		row(c, BAD).getActionCall().performClick(); // the stand-in can't reach it: 8010
		awaitRow(BAD, -1);
		assertCallButton(row(c, BAD), false);
		// the stand-in answers in order, so by now an 8009 for the hung-up call would have come
		assertEquals(-1, row(c, A).getStatus());
		assertEquals(List.of(), inConference(id));
	}

	@Test
	public void swipingRightOnARowPressesItsCallButton() {
		c = open(id = seed(A, BAD));
		ExpandableListView list = c.findViewById(R.id.contacts_list);
		View view = (View) row(c, BAD).getActionCall().getParent();
		// The swipe stays at the middle height of BAD's row throughout.
		float y = view.getTop() + view.getHeight() / 2f;
		swipeRight(list, y, y, y);
		// Only the swiped row's contact is called; A stays at -1.
		assertEquals(0, status(BAD));
		assertEquals(-1, status(A));
		awaitRow(BAD, -1);
	}

	@Test
	public void aSwipeThatDriftsOntoAnotherRowCallsTheRowItStartedOn() {
		c = open(id = seed(A, BAD));
		ExpandableListView list = c.findViewById(R.id.contacts_list);
		View from = (View) row(c, BAD).getActionCall().getParent(), to = (View) row(c, A).getActionCall().getParent();
		// Down is 5 px into BAD's row, the move halfway between the rows and the up 5 px into A's
		// row, yet BAD alone is called.
		swipeRight(list, from.getTop() + 5, (from.getTop() + to.getTop()) / 2f + 5, to.getTop() + 5);
		assertEquals(0, status(BAD));
		assertEquals(-1, status(A));
		awaitRow(BAD, -1);
	}

	/** A finger going down, moving and going up 100 px further right each time, at the given heights. */
	static void swipeRight(ExpandableListView list, float... ys) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			// All events share the down time t and are 20 ms apart, while x goes 80, 180, 280.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 80 + 100 * i, ys[i], 0));
		}
	}

	@Test
	public void aGroupsCallIconCallsEveryContactOfTheGroupAfterConfirming() {
		c = open(id = seed(A, B));
		ExpandableListView list = c.findViewById(R.id.contacts_list);
		list.getChildAt(0).findViewById(R.id.group_call).performClick();
		// The group call asks for confirmation first; after it both contacts are at status 0 at
		// once.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, status(A));
		assertEquals(0, status(B));
		AppHost.idleUntil("both in the conference", 3000, () -> inConference(id).size() == 2);
		awaitRow(A, 0);
		assertCallButton(row(c, B), true);
	}

	@Test
	public void checkModeTextsTheCheckedNumbersAndDoneEndsIt() {
		c = open(id = seed(A, B));
		Button group = c.findViewById(R.id.contacts_grouplist_btn), sms = c.getSMSBtn();
		// The group button switches rows to check boxes, and the idle lets the list rebind its
		// rows.
		group.performClick();
		idle();
		assertEquals(View.VISIBLE, row(c, A).getBoxCall().getVisibility());
		assertEquals(View.GONE, row(c, A).getActionCall().getVisibility());
		row(c, A).getBoxCall().performClick();
		assertEquals(View.VISIBLE, sms.getVisibility());
		// With a row checked, the add button becomes the call button and the SMS button shows.
		assertEquals(c.getString(R.string.groupcall_call_btn), c.getAddBtn().getText().toString());
		group.performClick(); // done
		idle();
		assertEquals(View.VISIBLE, c.getTitile().getVisibility());
		// Done restores the title, the group button's text and each row's plain call button.
		assertEquals(0, ContactStatus.selectedCheckBox);
		assertEquals(View.GONE, sms.getVisibility());
		assertEquals(c.getString(R.string.contacts_group_btn), group.getText().toString());
		assertCallButton(row(c, A), false);

		group.performClick();
		idle();
		row(c, A).getBoxCall().performClick();
		row(c, B).getBoxCall().performClick();
		sms.performClick();
		// An empty text is refused with a warning dialog whose positive button reopens the text
		// dialog.
		press(DialogInterface.BUTTON_POSITIVE); // empty text
		AppHost.idleUntil("the warning", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(c.getString(R.string.validate_sms_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE); // reopens the text dialog
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(text).getView()).setText("meet at 9");
		text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Only the last text sent is kept, which is the second number in sPhone's order.
		var sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams(); // one text per number, in turn
		// sPhone is compared as a set because the test does not fix its order.
		assertEquals(Set.of(A, B), Set.copyOf(c.sPhone));
		assertEquals(c.sPhone.get(1), sent.getDestinationAddress());
		assertEquals("meet at 9", sent.getText());
		assertEquals(View.GONE, sms.getVisibility());
		assertCallButton(row(c, B), false);
	}

	@Test
	public void checkModeCallsTheCheckedRowsWhichCanBeHungUpWhileRinging() {
		c = open(id = seed(A, B));
		c.findViewById(R.id.contacts_grouplist_btn).performClick();
		idle();
		row(c, A).getBoxCall().performClick();
		// In check mode the add button calls the checked rows after a confirmation; B was not
		// checked and stays at -1.
		c.getAddBtn().performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertEquals(0, row(c, A).getStatus());
		assertEquals(-1, row(c, B).getStatus());
		assertCallButton(row(c, A), true);
		// A click on a ringing row's call button hangs it up at once, both in the row and in
		// StatusListener.
		row(c, A).getActionCall().performClick();
		assertEquals(-1, row(c, A).getStatus());
		assertEquals(-1, status(A));
	}

	@Test
	public void keepAliveIsAnsweredAndALostConnectionOffersExitOrLogin() throws Exception {
		c = open(id = seed(A, BAD));
		// StandIns reports when the keep-alive was answered, so the socket is known to be up
		// before the client channel is closed by reflection from the test side.
		AppHost.idleUntil("1233", 3000, () -> StandIns.keepAliveAnswered(id));
		((java.nio.channels.SocketChannel) ReflectionHelpers.getField(StatusListener.getInstance().sc, "client")).close();
		row(c, A).getActionCall().performClick(); // its 8008 cannot go out: 99999
		AppHost.idleUntil("the dialog", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(c.getString(R.string.internet_exception),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEGATIVE); // try again
		// The negative button finishes Contacts and starts Login.
		AppHost.startNext(c, Login.class);
		assertTrue(c.isFinishing());
		// No service stop is recorded between the two presses, even after c.handler() runs; only
		// the positive button stops MainService.
		c.handler();
		assertEquals(null, shadowOf(AppHost.app()).getNextStoppedService());
		press(DialogInterface.BUTTON_POSITIVE); // exit
		assertEquals("cn.hi8.api.MainService", shadowOf(AppHost.app()).getNextStoppedService().getAction());
	}

	@Test
	public void aConnectionTheServerEndsBringsUpTheLostConnectionDialog() throws Exception {
		c = open(id = seed(A));
		// Here the server side ends the connection, and the same dialog appears without any call
		// being made.
		StandIns.closeConnection(id);
		AppHost.idleUntil("the dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(c.getString(R.string.internet_exception),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!StatusListener.getInstance().isConnected());
	}

	static ContactStatus member(long id, String phone, int crn) {
		ContactStatus m = new ContactStatus();
		m.id = id;
		m.groupId = 1L;
		m.phone = phone;
		m.phoneSid = crn;
		// A zero crn gives status 0 and any other crn status 1, so member(6, B, 77) starts at
		// status 1.
		m.status = crn == 0 ? 0 : 1;
		return m;
	}

	static Protocol.Message message(int head, String phone, int crn) {
		Protocol.Message m = Protocol.createMessage();
		m.MessageHead = head;
		m.MemberPhoneNum = phone;
		m.MemberCrn = crn;
		return m;
	}

	@Test
	public void theScanEndsRingingAndKickedCallsSeventySecondsOld() throws Exception {
		StatusListener l = StatusListener.getInstance();
		List<ContactStatus> told = new CopyOnWriteArrayList<ContactStatus>();
		l.setStatusChangedListener(told::add);
		// The queues and the timestamps map are private, so they are reached by name through
		// reflection.
		BlockingQueue<Protocol.Message> in = ReflectionHelpers.getField(l, "receiveMessagesQueue");
		BlockingQueue<Protocol.Message> out = ReflectionHelpers.getField(l, "sendMessagesQueue");
		Map<ContactStatus, Long> stamps = ReflectionHelpers.getField(l, "timestamps");
		ContactStatus ringing = member(5, A, 0), kicked = member(6, B, 77);
		l.call(ringing);
		l.call(member(7, A, 0)); // the same number again: not called twice
		l.refreshStatusInContacts_relogin(kicked);
		l.kickout(6L); // 8020 goes out; no 8021 will come
		// poll takes the head of the send queue, so the order shows the call went out before the
		// kick.
		assertEquals(List.of(8008, 8020), List.of(out.poll().MessageHead, out.poll().MessageHead));
		assertEquals(List.of(ringing, kicked), l.getAllContactStatus()); // calling, outing, connected

		// At 69 s neither entry is due and the scan queues nothing; at 70 s both are, which pins
		// the limit at 70 seconds.
		stamps.put(ringing, System.currentTimeMillis() - 69_000);
		stamps.put(kicked, System.currentTimeMillis() - 69_000);
		ReflectionHelpers.callInstanceMethod(l, "scanTimeout");
		assertTrue(in.isEmpty());
		stamps.put(ringing, System.currentTimeMillis() - 70_000);
		stamps.put(kicked, System.currentTimeMillis() - 70_000);
		ReflectionHelpers.callInstanceMethod(l, "scanTimeout");
		assertEquals(2, in.size()); // an 8010 for the ringing phone, an 8021 for the kicked crn
		// The listener now runs on its own thread and reports each change to told, which ends at
		// three changes.
		new Thread(l).start();
		AppHost.idleUntil("both ended", 5000, () -> told.size() == 3);
		assertEquals(-1, ringing.status);
		assertEquals(-1, kicked.status);
		assertTrue(l.getAllContactStatus().isEmpty());
		assertTrue(stamps.isEmpty());
	}

	@Test
	public void repliesMatchTheirCallsByPhoneThenByCrn() throws Exception {
		StatusListener l = StatusListener.getInstance();
		List<ContactStatus> told = new CopyOnWriteArrayList<ContactStatus>();
		l.setStatusChangedListener(told::add);
		BlockingQueue<Protocol.Message> in = ReflectionHelpers.getField(l, "receiveMessagesQueue");
		BlockingQueue<Protocol.Message> out = ReflectionHelpers.getField(l, "sendMessagesQueue");
		ContactStatus a = member(5, A, 0), b = member(6, B, 0);
		l.call(a);
		l.call(b);
		out.clear();
		new Thread(l).start();
		// Replies are handled in order, so once told has one entry the unknown phone has already
		// been skipped.
		in.put(message(8009, "13999999999", 0)); // no such call: ignored
		in.put(message(8009, A, 1001));
		AppHost.idleUntil("8009", 3000, () -> told.size() == 1);
		assertEquals(1, l.getContactStatus(5L));
		// The 8009 stores its crn on the call with the matching phone and sets that call to 1,
		// leaving B at 0.
		assertEquals(1001, a.phoneSid);
		assertEquals(0, l.getContactStatus(6L));
		assertTrue(l.isConnectStatus(1L));
		in.put(message(8021, A, 1001)); // a member that hangs up itself leaves connected
		l.kickout(-1L, B); // an unknown id falls back to the phone
		// The kick goes straight to the send queue, and its phone shows the fallback used B.
		assertEquals(B, out.poll().MemberPhoneNum);
		AppHost.idleUntil("8021", 5000, () -> told.size() == 2);
		assertEquals(-1, a.status);
		assertTrue(l.getAllContactStatus().isEmpty());
		assertTrue(!l.isConnectStatus(1L));
	}
}
