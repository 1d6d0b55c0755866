/*
 * Exercises the Contacts screen and LocalAccessor under Robolectric: first sign-in, search, adding
 * and deleting groups and contacts, remembered expansion and refresh from the service. seed()
 * makes a fresh account, optionally puts two groups and two contacts on the service, then resets
 * the app so the next sign-in fetches them. Results are read through db() on hibar.db, service()
 * on the account's stored rows, and shown(), which flattens the list adapter into a stable string.
 * These static helpers are shared with ContactEditTest, and seed() leaves User.usersid,
 * User.password and photo set for its caller.
 */
package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import cn.hi8.api.IconAccessor;
import cn.hi8.api.LocalAccessor;
import cn.hi8.model.Contact;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Group;
import cn.hi8.model.User;
import cn.hi8.ui.ContactEdit;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import cn.hi8.ui.MyInfo;
import hi8stub.StandIns;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Password for every account that seed() and the missing-photo test create.
	 */
	static final String PWD = "pw5";
	/** The uploaded photo of the seeded contact Sun Ba. */
	static String photo;

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/** A fresh account, withData: groups 1 Friends (Sun Ba, an uploaded photo), 2 Work (Zhou Jiu, 08.png); returns its ID. */
	static String seed(boolean withData) throws Exception {
		// The nanosecond clock modulo 10^9 gives a suffix of up to nine digits, so each test signs
		// in to an account of its own.
		String id = "h5x" + System.nanoTime() % 1000000000L;
		// newAccount's result becomes the user id; the photo name and later sign-ins rest on it.
		User.usersid = StandIns.newAccount(id, PWD);
		User.password = PWD;
		if (withData) {
			LocalAccessor.URL = "http://127.0.0.1:8027/Hi8WebService/Hi8WebService.asmx";
			// Follows the user id, underscore, fourteen digits and .png pattern that
			// ContactEditTest checks fresh uploads against.
			photo = User.usersid + "_20200101120000.png";
			// The bytes come from the app's header_09 drawable in the source tree, so the path is
			// relative to the project directory the tests run in.
			new IconAccessor().UploadFile(photo, Files.readAllBytes(Paths.get("src/main/res/drawable/header_09.png")));
			// Groups are inserted in order, so Friends and Work are expected to get ids 1 and 2,
			// matching the groupId each contact is given.
			addOnService("Friends", 1L, "Sun Ba", "13500135008", photo);
			addOnService("Work", 2L, "Zhou Jiu", "13600136009", "08.png");
		}
		// Reset again after the service writes so the sign-in that follows starts from the same
		// state as in setUp.
		AppHost.reset();
		return id;
	}

	/** Adds a group and a contact on the service, as another device of the account would. */
	static void addOnService(String groupName, long groupId, String name, String phone, String icon) {
		LocalAccessor la = LocalAccessor.getInstance(AppHost.app());
		// g carries only a name, so the service picks the group's id; callers pass the groupId
		// they expect it to get.
		Group g = new Group();
		g.name = groupName;
		la.insertGroupToWebService(g);
		Contact c = new Contact();
		c.groupId = groupId;
		c.firstName = name;
		c.phoneNum = phone;
		c.iconBitmap = icon;
		la.insertContactToWebService(c);
	}

	/** First column of each row of the query on hibar.db. */
	static List<String> db(String sql) {
		List<String> out = new ArrayList<String>();
		// Opens hibar.db afresh with flags 0, read-write, for each call; try-with-resources closes
		// the cursor and database, and no rows gives an empty list, printed as [].
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("hibar.db").getPath(), null, 0);
				Cursor c = d.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		}
		return out;
	}

	static String service(String id, String query) {
		// Stringifies the account's rows so tests can compare with or search the printed list of
		// maps.
		return StandIns.rows(id, query).toString();
	}

	/** What the list's adapter holds: each group's name with its contacts' names in brackets. */
	static String shown(Contacts c) {
		// Reads the adapter rather than the views on screen, so children of collapsed groups are
		// included.
		ExpandableListAdapter a = list(c).getExpandableListAdapter();
		StringBuilder b = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			b.append(((Group) a.getGroup(g)).name).append(' ');
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < a.getChildrenCount(g); i++) {
				names.add(a.getChild(g, i).toString());
			}
			// Children are sorted within each group so the result doesn't hang on their order;
			// groups keep adapter order, e.g. "Friends [Sun Ba] Work [Zhou Jiu]".
			names.sort(null);
			b.append(names).append(' ');
		}
		return b.toString().trim();
	}

	static ExpandableListView list(Contacts c) {
		return (ExpandableListView) c.findViewById(R.id.contacts_list);
	}

	/** The row view the list makes for a contact. */
	static View row(Contacts c, int group, int child) {
		// No convertView is passed, so each call inflates a fresh row that exists even when its
		// group is collapsed; it is not attached to the list.
		return c.adapter.getChildView(group, child, false, null, list(c));
	}

	static AlertDialog dialog() {
		AppHost.idleUntil("a dialog", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's button; AlertDialog hands the click on through the main looper. */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		AppHost.idleUntil("the click", 1000, () -> true);
	}

	static void clickItem(ExpandableListView list, int position) {
		// Waits until the list has laid out a child at that position, then clicks it as a user
		// would; on a group header this expands or collapses it.
		AppHost.idleUntil("layout", 3000, () -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void firstSignInFetchesGroupsAndContactsAndShowsThemWithIcons() {
		Contacts c = AppHost.contacts(AppHost.signIn("hi8demo", "demo123"));
		// The first sign-in stores the service's groups and contacts in hibar.db.
		assertEquals("[Family, Colleagues]", db("select name from ContactGroup order by id").toString());
		assertEquals("[Zhang San, Li Si, Wang Wu, Zhao Liu]", db("select firstName from Contact order by id").toString());
		Dialog progress = ReflectionHelpers.getField(c, "progressDialog");
		AppHost.idleUntil("the progress dialog to go", 5000, () -> !progress.isShowing());
		ExpandableListView list = list(c);
		// Expanding group 1 first keeps position 0 the Family header, so both groups open: 2
		// headers plus 4 contacts give 6 rows.
		clickItem(list, 1);
		clickItem(list, 0);
		assertEquals(6, list.getCount());
		List<String> rows = new ArrayList<String>();
		for (int g = 0; g < 2; g++) {
			rows.add(text(c.adapter.getGroupView(g, true, null, list), R.id.group_info));
			for (int i = 0; i < 2; i++) {
				View v = row(c, g, i);
				rows.add(text(v, R.id.row_info_name) + " " + text(v, R.id.row_info_phone));
				assertTrue(((BitmapDrawable) ((ImageView) v.findViewById(R.id.row_icon)).getDrawable()).getBitmap() != null);
			}
		}
		// Only Family's two contacts, positions 1 and 2, are sorted; Colleagues' rows stay in
		// adapter order.
		rows.subList(1, 3).sort(null);
		assertEquals("[Family, Li Si 13800138002, Zhang San 13800138001, Colleagues, Wang Wu 13900139003, Zhao Liu 13900139004]",
				rows.toString());
		// Each icon must have been downloaded to Hi8Image as a non-empty file.
		for (String icon : new String[] { "01.png", "02.png", "03.png", "05.png" }) {
			assertTrue(icon, new File(Environment.getExternalStorageDirectory(), "Hi8Image/" + icon).length() > 0);
		}
	}

	@Test
	public void aContactWhosePhotoTheServiceLacksIsListedWithoutIt() {
		String id = "h5g" + System.nanoTime() % 1000000000L;
		User.usersid = StandIns.newAccount(id, PWD);
		User.password = PWD;
		LocalAccessor.URL = "http://127.0.0.1:8027/Hi8WebService/Hi8WebService.asmx";
		// The icon name has no file on the service; the contact must still be listed.
		addOnService("Friends", 1L, "Sun Ba", "13500135008", "gone.png");
		AppHost.reset();
		Contacts c = AppHost.contacts(AppHost.signIn(id, PWD));
		clickItem(list(c), 0);
		assertEquals("Sun Ba", text(row(c, 0, 0), R.id.row_info_name));
	}

	@Test
	public void searchFiltersOnPhoneForALeadingDigitElseOnNameAndClearingShowsAll() {
		Contacts c = AppHost.contacts(AppHost.signIn("hi8demo", "demo123"));
		EditText search = (EditText) c.findViewById(R.id.search);
		String[][] cases = { { "1390", "Family [] Colleagues [Wang Wu, Zhao Liu]" },
				{ "Wu", "Family [] Colleagues [Wang Wu]" },
				{ "0013", "Family [] Colleagues []" } }; // a leading 0 searches names, though every phone holds "0013"
		for (String[] q : cases) {
			search.setText(q[0]);
			AppHost.idleUntil("search " + q[0], 5000, () -> shown(c).equals(q[1]));
			// Every search leaves Colleagues expanded.
			assertTrue(list(c).isGroupExpanded(1));
		}
		// search_del clears the text and brings back every contact.
		c.findViewById(R.id.search_del).performClick();
		AppHost.idleUntil("all contacts", 5000,
				() -> shown(c).equals("Family [Li Si, Zhang San] Colleagues [Wang Wu, Zhao Liu]"));
		assertEquals("", search.getText().toString());
	}

	@Test
	public void deletingTheSearchTextWithTheKeyboardShowsAllContactsAgain() {
		Contacts c = AppHost.contacts(AppHost.signIn("hi8demo", "demo123"));
		EditText search = (EditText) c.findViewById(R.id.search);
		search.setText("Wu");
		AppHost.idleUntil("search Wu", 5000, () -> shown(c).equals("Family [] Colleagues [Wang Wu]"));
		// Emptying the field directly has the same effect as search_del.
		search.setText("");
		AppHost.idleUntil("all contacts", 5000,
				() -> shown(c).equals("Family [Li Si, Zhang San] Colleagues [Wang Wu, Zhao Liu]"));
	}

	@Test
	public void withNoGroupsTheAddButtonAsksForAGroupWhichIsSavedAndListed() throws Exception {
		String id = seed(false);
		Login login = AppHost.startLogin();
		AppHost.pressLogin(login, id, PWD);
		AppHost.idleUntil("MainActivity", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		Contacts c = AppHost.contacts(AppHost.startNext(login, MainActivity.class));
		Dialog progress = ReflectionHelpers.getField(c, "progressDialog"); // no list dismisses it: the app's 10 s timer does
		AppHost.idleUntil("the progress dialog to go", 15000, () -> !progress.isShowing());
		c.findViewById(R.id.contacts_addcontact_btn).performClick();
		AlertDialog create = dialog();
		assertEquals(c.getString(R.string.save_group_add_title), shadowOf(create).getTitle());
		press(create, DialogInterface.BUTTON_POSITIVE); // an empty name
		// An empty name brings up a warning and stores no group.
		AppHost.idleUntil("the warning", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != create);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.getString(R.string.validate_groupname_message), shadowOf(warning).getMessage());
		assertEquals("[]", db("select name from ContactGroup").toString());
		// Confirming the warning reopens a fresh add-group dialog.
		press(warning, DialogInterface.BUTTON_POSITIVE);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != warning && again.isShowing());
		assertEquals(c.getString(R.string.save_group_add_title), shadowOf(again).getTitle());
		((EditText) shadowOf(again).getView()).setText("Friends");
		press(again, DialogInterface.BUTTON_POSITIVE);
		AppHost.idleUntil("the list", 5000, () -> c.adapter != null);
		assertEquals("Friends []", shown(c));
		assertEquals("[Friends]", db("select name from ContactGroup").toString());
		// The service gives the first group id 1.
		assertEquals("[{GroupID=1, GroupName=Friends}]", service(id, "QueryAllGroupList"));
		c.findViewById(R.id.contacts_addcontact_btn).performClick();
		// Once a group exists, the same button starts ContactEdit instead of asking for a group.
		assertEquals(ContactEdit.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingAContactRemovesItEverywhereWithItsUploadedPhoto() throws Exception {
		String id = seed(true);
		Contacts c = AppHost.contacts(AppHost.signIn(id, PWD));
		View row = row(c, 0, 0);
		// Tapping the icon reveals the row's actions.
		row.findViewById(R.id.row_icon).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_action_del).getVisibility());
		row.findViewById(R.id.row_action_del).performClick();
		AlertDialog d = dialog();
		assertEquals(c.getString(R.string.delete_contact_title), shadowOf(d).getTitle());
		// The confirmation names the contact being deleted.
		assertTrue(shadowOf(d).getMessage().toString().contains("Sun Ba"));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Friends [] Work [Zhou Jiu]", shown(c));
		assertEquals("[Zhou Jiu]", db("select firstName from Contact").toString());
		assertFalse(service(id, "QueryAllContactList").contains("Sun Ba"));
		// The uploaded photo is removed both from the account's photos and from local storage.
		assertFalse(StandIns.photos(id).contains(photo));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Hi8Image/" + photo).exists());
	}

	@Test
	public void longPressOnAGroupDeletesItWithItsContacts() throws Exception {
		String id = seed(true);
		Contacts c = AppHost.contacts(AppHost.signIn(id, PWD));
		ExpandableListView list = list(c);
		// Both groups are collapsed, so child 1 is the Work header.
		AppHost.idleUntil("layout", 3000, () -> list.getChildCount() == 2);
		assertTrue(list.getChildAt(1).performLongClick());
		AlertDialog d = dialog();
		assertEquals(c.getString(R.string.delete_group_title), shadowOf(d).getTitle());
		assertEquals(c.getString(R.string.delete_group_message), shadowOf(d).getMessage());
		press(d, DialogInterface.BUTTON_POSITIVE);
		// Deleting Work also removes Zhou Jiu locally and on the service, leaving Friends
		// untouched.
		assertEquals("Friends [Sun Ba]", shown(c));
		assertEquals("[Friends]", db("select name from ContactGroup").toString());
		assertEquals("[Sun Ba]", db("select firstName from Contact").toString());
		assertFalse(service(id, "QueryAllGroupList").contains("Work"));
		assertFalse(service(id, "QueryAllContactList").contains("Zhou Jiu"));
	}

	@Test
	public void expandedGroupsAreRememberedUntilLogout() {
		Contacts c = AppHost.contacts(AppHost.signIn("hi8demo", "demo123"));
		clickItem(list(c), 1);
		// Expanding the second group stores its id, 2, in GroupStatus.
		assertEquals("[2]", db("select id from GroupStatus").toString());
		Object before = c.adapter;
		c.findViewById(R.id.search_del).performClick(); // rebuilds the list
		AppHost.idleUntil("a new list", 5000, () -> c.adapter != before && list(c).isGroupExpanded(1));
		assertFalse(list(c).isGroupExpanded(0));
		c.onOptionsItemSelected(new RoboMenuItem(2)); // menu: log out
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Login.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
		Contacts again = AppHost.contacts(AppHost.signIn("hi8demo", "demo123"));
		AppHost.idleUntil("layout", 3000, () -> list(again).getChildCount() == 2);
		// Logging out cleared GroupStatus, so the next sign-in shows every group collapsed.
		assertFalse(list(again).isGroupExpanded(1));
		assertEquals("[]", db("select id from GroupStatus").toString());
	}

	@Test
	public void myInfoRefreshReloadsTheListFromTheService() throws Exception {
		String id = seed(true);
		MainActivity main = AppHost.signIn(id, PWD);
		Contacts c = AppHost.contacts(main);
		// Added to the service after sign-in, so only a refresh can bring Family into the list.
		addOnService("Family", 3L, "Wu Shi", "13700137010", "04.png");
		main.findViewById(R.id.radio_button3).performClick();
		MyInfo info = (MyInfo) main.getLocalActivityManager().getActivity(MainActivity.TAB_INFO);
		info.findViewById(R.id.refresh_layout).performClick();
		AppHost.idleUntil("the refreshed list", 5000, () -> c.adapter.getGroupCount() == 3);
		assertEquals("Friends [Sun Ba] Work [Zhou Jiu] Family [Wu Shi]", shown(c));
		assertEquals("[Friends, Work, Family]", db("select name from ContactGroup order by id").toString());
	}

	@Test
	public void localAccessorRenamesGroupsAndAnswersByGroupAndIcon() throws Exception {
		String id = seed(true);
		Contacts c = AppHost.contacts(AppHost.signIn(id, PWD));
		LocalAccessor la = LocalAccessor.getInstance(c);
		Group g = new Group();
		g.id = 2L;
		g.name = "Office";
		assertEquals(2L, la.updateGroup(g));
		// The rename is made locally and sent to the service in two separate calls; both are
		// checked below.
		la.updateGroupToWebService(g);
		assertEquals("[Friends, Office]", db("select name from ContactGroup order by id").toString());
		assertEquals("[{GroupID=1, GroupName=Friends}, {GroupID=2, GroupName=Office}]", service(id, "QueryAllGroupList"));
		List<ContactStatus> work = la.getContactStatusByGroupId(2L);
		assertEquals(1, work.size());
		assertEquals("2 13600136009 08.png 2", work.get(0).id + " " + work.get(0).phone + " " + work.get(0).icon + " "
				+ work.get(0).groupId);
		// A group id with no contacts gives null, not an empty list.
		assertNull(la.getContactStatusByGroupId(9L));
		// getIconStr pads the number to two digits and adds .png.
		assertEquals("07.png", la.getIconStr(7));
		assertEquals("12.png", la.getIconStr(12));
		// getIconRsId maps an index to the drawable one above it: 0 to header_01, 26 to header_27.
		assertEquals(R.drawable.header_01, (int) la.getIconRsId(0));
		assertEquals(R.drawable.header_27, (int) la.getIconRsId(26));
	}
}
