package cn.hi8;

import static cn.hi8.ConferenceTest.A;
import static cn.hi8.ConferenceTest.B;
import static cn.hi8.ConferenceTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import cn.hi8.api.LocalAccessor;
import cn.hi8.api.MainService;
import cn.hi8.api.StatusListener;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import cn.hi8.ui.MyView;
import cn.hi8.ui.QuickCall;
import cn.hi8.ui.Room;
import hi8stub.StandIns;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoomTest.NullStreamShadow.class)
public class RoomTest {
	/** As on a device, BitmapFactory.decodeStream(null) gives null (MyView decodes a member without a photo). */
	@Implements(BitmapFactory.class)
	public static class NullStreamShadow extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeStream(InputStream is) {
			// A null stream gives null; any other stream is decoded by Robolectric's own shadow.
			return is == null ? null : ShadowBitmapFactory.decodeStream(is);
		}
	}

	/**
	 * Set by signIn; showRoom and the tests read it.
	 */
	MainActivity main;
	/**
	 * Set by showRoom; member searches its grid.
	 */
	Room room;

	@Before
	public void setUp() {
		AppHost.reset();
	}

	Contacts signIn(String id) {
		// Every account in these tests signs in with the password pw6.
		main = AppHost.signIn(id, "pw6");
		return ConferenceTest.open(main);
	}

	Room showRoom() {
		// Checking radio_button1 switches to the Room tab; the activity is then fetched by its tab
		// tag.
		main.mainbtGroup.check(R.id.radio_button1);
		room = (Room) main.getLocalActivityManager().getActivity(MainActivity.TAB_ROOM);
		return room;
	}

	MyView member(long id) {
		// Returns the visible grid view whose sid is the contact's id, or null while the member is
		// not placed yet; invisible views are slots freed by dragging and are skipped.
		ViewGroup grid = room.findViewById(R.id.room_meeting);
		for (int i = 0; i < grid.getChildCount(); i++) {
			MyView v = (MyView) grid.getChildAt(i);
			if (v.getSid() == id && v.getVisibility() == View.VISIBLE) {
				return v;
			}
		}
		return null;
	}

	static boolean shows(MyView v, int id) {
		// For example my_icon is visible once a member is connected and my_progress while it still
		// rings.
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void roomShowsTheMembersTheirTalkSwitchAndDraggingOutFreesTheSlot() {
		// The third contact is not called at first; it later fills the slot that the drag frees.
		String id = ConferenceTest.seed(A, B, "13800000003");
		Contacts c = signIn(id);
		long a = row(c, A).getId(), b = row(c, B).getId();
		row(c, A).getActionCall().performClick();
		row(c, B).getActionCall().performClick();
		showRoom();
		AppHost.idleUntil("A connected in the room", 5000, () -> member(a) != null && shows(member(a), R.id.my_icon));
		// B's 8009 waits 2 s behind A's in the app's receive loop: B is still ringing
		assertTrue(shows(member(b), R.id.my_progress));
		assertTrue(!shows(member(b), R.id.my_icon));
		AppHost.idleUntil("B connected", 5000, () -> shows(member(b), R.id.my_icon));

		// the grid frees the slot handed out last: kick out the member placed last, talk to the other
		MyView last = member(a), first = member(b);
		AbsoluteLayout.LayoutParams slot = (AbsoluteLayout.LayoutParams) last.getLayoutParams();
		// The member with the larger x was placed last, so the two are swapped when a sits to the
		// left of b.
		if (slot.x < ((AbsoluteLayout.LayoutParams) first.getLayoutParams()).x) {
			last = first;
			first = member(a);
			slot = (AbsoluteLayout.LayoutParams) last.getLayoutParams();
		}
		// MyView.bs is a static flag; clearing it before the click lets the wait see the reply
		// arrive.
		MyView.bs = false;
		first.findViewById(R.id.icon_talk).performClick(); // 8023
		AppHost.idleUntil("8024", 3000, () -> MyView.bs);
		// answered: no timeout is left to take the member out 70 s later
		assertTrue(((Map<?, ?>) ReflectionHelpers.getField(StatusListener.getInstance(), "timestamps")).isEmpty());
		// A second click must leave the listen icon shown and the talk icon hidden.
		first.findViewById(R.id.icon_talk).performClick();
		assertTrue(shows(first, R.id.icon_listen));
		assertTrue(!shows(first, R.id.icon_talk));

		// The drag presses 10 px inside the view's top-left corner and moves and releases at x 5
		// on the same row; the view must then be hidden.
		int x = last.getLeft(), y = last.getTop();
		long t = SystemClock.uptimeMillis();
		last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 10, y + 10, 0));
		last.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5, y + 10, 0));
		last.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 5, y + 10, 0));
		assertEquals(View.INVISIBLE, last.getVisibility());
		// The member left in the conference is whichever of A and B was not dragged out.
		String left = last.getSid() == a ? B : A;
		AppHost.idleUntil("one out of the conference", 3000, () -> ConferenceTest.inConference(id).equals(List.of(left)));
		long out = last.getSid();
		// -1 is the status a contact has when it is not in the call, as the uncalled B shows in
		// membersStillInTheConferenceShowConnectedAfterSigningInAgain.
		AppHost.idleUntil("the app to take the 8021", 5000, () -> StatusListener.getInstance().getContactStatus(out) == -1);

		main.mainbtGroup.check(R.id.radio_button0);
		row(c, "13800000003").getActionCall().performClick();
		showRoom();
		long n = row(c, "13800000003").getId();
		AppHost.idleUntil("the new member", 5000, () -> member(n) != null && shows(member(n), R.id.my_icon));
		MyView next = member(n);
		AbsoluteLayout.LayoutParams now = (AbsoluteLayout.LayoutParams) next.getLayoutParams();
		// The newly called member must take exactly the x and y of the freed slot.
		assertEquals(List.of(slot.x, slot.y), List.of(now.x, now.y));
	}

	static QuickCall dial(Intent asked, String digits) {
		QuickCall q = Robolectric.buildActivity(QuickCall.class, asked).setup().get();
		// Index i holds the button for digit i, so keys[d - '0'] maps each character to its key;
		// only the characters 0 to 9 are valid.
		int[] keys = { R.id.num0_btn, R.id.num1_btn, R.id.num2_btn, R.id.num3_btn, R.id.num4_btn, R.id.num5_btn,
				R.id.num6_btn, R.id.num7_btn, R.id.num8_btn, R.id.num9_btn };
		for (char d : digits.toCharArray()) {
			q.findViewById(keys[d - '0']).performClick();
		}
		return q;
	}

	static String shown(QuickCall q) {
		return ((TextView) q.findViewById(R.id.num_label)).getText().toString();
	}

	@Test
	public void quickCallDialsUpToTwentyDigitsAndTheRoomCallsTheNumber() {
		String id = ConferenceTest.seed(A);
		Contacts c = signIn(id);
		long a = row(c, A).getId();
		row(c, A).getActionCall().performClick();
		showRoom();
		AppHost.idleUntil("A in the room", 5000, () -> member(a) != null);
		room.findViewById(R.id.room_quickcall_btn).performClick();
		Intent asked = shadowOf(room).getNextStartedActivity();
		QuickCall q = dial(asked, "123456789012345678901");
		// Of 21 typed digits the label keeps 20, the width of MemberPhoneNum in the message.
		assertEquals("12345678901234567890", shown(q));
		q.findViewById(R.id.del_btn).performClick();
		assertEquals("1234567890123456789", shown(q));
		q.findViewById(R.id.cancel_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
		assertTrue(q.isFinishing());

		q = dial(asked, "13700000009");
		q.findViewById(R.id.call_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
		assertTrue(q.isFinishing());
		// Robolectric does not pass the result back by itself, so it is handed to the room
		// together with the intent that the room started.
		shadowOf(room).receiveResult(asked, Activity.RESULT_OK, shadowOf(q).getResultIntent());
		AppHost.idleUntil("the number in the conference", 3000, () -> ConferenceTest.inConference(id).contains("13700000009"));
		// The dialled number must join as the member with id 99999, labelled with that number.
		AppHost.idleUntil("its member in the room", 5000, () -> member(99999L) != null && shows(member(99999L), R.id.my_icon));
		assertEquals("13700000009", ((TextView) member(99999L).findViewById(R.id.my_text)).getText().toString());
		assertTrue(member(a) != null); // the members already there stay
	}

	@Test
	public void quickCallTypesStarAndHash() {
		// A plain intent suffices, since star and hash need no room.
		QuickCall q = dial(new Intent(AppHost.app(), QuickCall.class), "1");
		q.findViewById(R.id.xing_btn).performClick();
		q.findViewById(R.id.jin_btn).performClick();
		// xing_btn types * and jin_btn types #, after the digit already typed.
		assertEquals("1*#", shown(q));
	}

	@Test
	public void quickCallWorksForAnAccountWithoutContacts() {
		// An id taken from the clock gives a fresh account with no contacts, for example r6e4217.
		String id = "r6e" + System.nanoTime() % 100000;
		StandIns.newAccount(id, "pw6");
		Login login = AppHost.startLogin();
		AppHost.pressLogin(login, id, "pw6");
		AppHost.idleUntil("MainActivity to be started", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		main = AppHost.startNext(login, MainActivity.class);
		showRoom().findViewById(R.id.room_quickcall_btn).performClick();
		Intent asked = shadowOf(room).getNextStartedActivity();
		QuickCall q = dial(asked, "13700000008");
		q.findViewById(R.id.call_btn).performClick();
		shadowOf(room).receiveResult(asked, Activity.RESULT_OK, shadowOf(q).getResultIntent());
		// the call's result queues a refresh of Contacts, whose list was never built
		AppHost.idleUntil("its member in the room", 5000, () -> member(99999L) != null && shows(member(99999L), R.id.my_icon));
		// The test passes only if handing the refresh to a Contacts without a list throws nothing
		// while idling.
		AppHost.idleUntil("the refresh task", 3000, () -> MainService.allTask.isEmpty());
		ConferenceTest.idle(); // the service has handed it on: Contacts takes it
	}

	@Test
	public void theRoomAfterLogoutAndSigningInAgainShowsTheMembersStillInTheConference() {
		String id = ConferenceTest.seed(A);
		Contacts c = signIn(id);
		long a = row(c, A).getId();
		row(c, A).getActionCall().performClick();
		showRoom();
		AppHost.idleUntil("A in the room", 5000, () -> member(a) != null && shows(member(a), R.id.my_icon));
		room.onOptionsItemSelected(new RoboMenuItem(2)); // log out
		ContactsTest.press(ContactsTest.dialog(), DialogInterface.BUTTON_POSITIVE);
		AppHost.idleUntil("signing out", 5000, () -> !StandIns.signedIn(id));
		// Taking the queued Login intent off the room leaves nothing pending before signing in
		// again.
		shadowOf(room).getNextStartedActivity(); // Login
		// signIn replaces main, so showRoom finds the new room and not the finished one.
		signIn(id);
		showRoom();
		AppHost.idleUntil("A in the new room", 5000, () -> member(a) != null && shows(member(a), R.id.my_icon));
	}

	@Test
	public void membersStillInTheConferenceShowConnectedAfterSigningInAgain() {
		String id = ConferenceTest.seed(A, B);
		Contacts c = signIn(id);
		long a = row(c, A).getId();
		row(c, A).getActionCall().performClick();
		AppHost.idleUntil("A connected", 5000, () -> row(c, A).getStatus() == 1); // the app has taken the 8009
		setUp(); // the app starts afresh; the conference goes on
		ConferenceTest.idle(); // (the old activities still share the looper and MainService's task list)
		// Tasks queued by the old activities are dropped, so the new sign-in starts with an empty
		// queue.
		MainService.allTask.clear();
		Contacts again = signIn(id);
		AppHost.idleUntil("A shown connected", 5000, () -> row(again, A).getStatus() == 1);
		// B was never called, so it shows the not-in-call status -1.
		assertEquals(-1, row(again, B).getStatus());
		showRoom();
		AppHost.idleUntil("A connected in the room", 5000, () -> member(a) != null && shows(member(a), R.id.my_icon));
		LocalAccessor.getInstance(again).getStatusFromWebService();
		assertEquals(A + " 1 2 " + StandIns.rows(id, "QueryHi8AllStatus").get(0).get("MemberCrn"), ShadowToast.getTextOfLatestToast());
	}
}
