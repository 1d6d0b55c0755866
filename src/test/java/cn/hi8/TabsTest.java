/*
 * Tests of MainActivity's four tabs, which are switched by radio buttons, and of the History tab's
 * call list. `showTab` clicks a button, idles the main looper and returns the activity of the
 * current tab. `row` lays out the contacts list so a contact's row can be clicked. The History
 * test places a call through a contact's row and waits for a new `QueryUserCDR` row in `StandIns`.
 * It then checks that History only shows that row after Refresh, with each list row matching one
 * record.
 */
package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.ContactsRowItem;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.History;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import cn.hi8.ui.MyInfo;
import cn.hi8.ui.Room;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tab radio buttons and the History tab. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@Before
	public void setUp() {
		AppHost.reset();
	}

	/** Clicks a radio button of MainActivity and returns the activity of the tab it shows. */
	static Activity showTab(MainActivity main, int button) {
		main.findViewById(button).performClick();
		// Idling lets the click switch the tab before the current tab tag is read.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void radioButtonsSwitchBetweenTheFourTabs() {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		assertTrue(showTab(main, R.id.radio_button1) instanceof Room);
		assertTrue(showTab(main, R.id.radio_button2) instanceof History);
		assertTrue(showTab(main, R.id.radio_button3) instanceof MyInfo);
		assertTrue(showTab(main, R.id.radio_button0) instanceof Contacts);
	}

	@Test
	public void historyListsTheCallsMadeAndRefreshFetchesThemAgain() {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		History history = (History) showTab(main, R.id.radio_button2);
		int before = list(history).getAdapter().getCount();
		// At the start, the list holds as many rows as the account has `QueryUserCDR` records.
		assertEquals(hi8stub.StandIns.rows("hi8demo", "QueryUserCDR").size(), before);

		// a call from the contacts list, hung up once connected
		Contacts contacts = (Contacts) showTab(main, R.id.radio_button0);
		// The first click places the call. This 11-digit number is one the conference server
		// answers after its ring delay, which is what turns the status to connected.
		row(contacts, "13800138001").findViewById(R.id.row_action_call).performClick();
		AppHost.idleUntil("the call to connect", 10000,
				() -> statusOf(contacts, "13800138001") == ContactStatus.CONNECTED_STATUS);
		// A second click on a connected row hangs up, and the record is written when the call
		// ends.
		row(contacts, "13800138001").findViewById(R.id.row_action_call).performClick();
		AppHost.idleUntil("the call record", 10000,
				() -> hi8stub.StandIns.rows("hi8demo", "QueryUserCDR").size() == before + 1);

		// The tab returns the same History activity, and its list still has the old count: nothing
		// reloads it until Refresh is pressed.
		assertEquals(history, showTab(main, R.id.radio_button2));
		assertEquals(before, list(history).getAdapter().getCount());
		history.findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter list = list(history).getAdapter();
		assertEquals(before + 1, list.getCount());
		List<Map<String, String>> records = hi8stub.StandIns.rows("hi8demo", "QueryUserCDR"); // newest first
		assertEquals("13800138001", records.get(0).get("called"));
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getView(i, null, list(history));
			// The record's values, in the map's own iteration order, must be the called number,
			// the date and the bill, matching the row's three text views.
			assertEquals(records.get(i).values().toString(),
					"[" + text(row, R.id.called) + ", " + text(row, R.id.date) + ", " + text(row, R.id.bill) + "]");
		}
	}

	@Test
	public void historyOfAnAccountWithoutCallsIsEmpty() {
		Login login = AppHost.startLogin();
		AppHost.pressLogin(login, "hi8empty", "empty123");
		AppHost.idleUntil("MainActivity", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = AppHost.startNext(login, MainActivity.class);
		History history = (History) showTab(main, R.id.radio_button2);
		assertEquals(0, list(history).getAdapter().getCount());
		// With no rows the list shows its empty view.
		assertEquals(View.VISIBLE, list(history).getEmptyView().getVisibility());
	}

	private static ListView list(History history) {
		return (ListView) history.findViewById(android.R.id.list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int statusOf(Contacts contacts, String phone) {
		return ((ContactsRowItem) row(contacts, phone).getTag()).getStatus();
	}

	/** The contact's row as the list shows it, its group expanded. */
	static View row(Contacts contacts, String phone) {
		ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.contacts_list);
		for (int g = 0; g < contacts.adapter.getGroupCount(); g++) {
			list.expandGroup(g);
		}
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			// The `ContactsRowItem` tag check skips group headers and any other child view.
			if (tag instanceof ContactsRowItem && ((ContactsRowItem) tag).getPhone().equals(phone)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + phone);
	}
}
