/*
 * Drives ContactEdit under Robolectric along the routes users take: Contacts' add button, a row's
 * edit action, the icon grid, the camera, the album and the device's contact book. Each test
 * reaches a screen with open(), which takes the parent's last startActivityForResult and builds
 * that activity from its intent. answer() hands the result back so the parent reacts as after a
 * real return. open() and editRow() overwrite the request and contacts fields, so a test copies
 * request before the next open(). Outcomes are checked in the list Contacts shows, in hibar.db
 * through ContactsTest.db, and in ContactsTest.service's rows for the account.
 */
package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import cn.hi8.model.ContactsRowItem;
import cn.hi8.model.User;
import cn.hi8.ui.ContactEdit;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Icons;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import hi8stub.StandIns;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {
	@Before
	public void setUp() {
		AppHost.reset();
		// Robolectric's spinner otherwise reports a selection without its row view (the app reads the row's id)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
	}

	@After
	public void tearDown() {
		// Cleared after each test because a system property outlives the test and would change
		// spinner behaviour for every later test in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The latest request for a result, as open() found it. */
	private IntentForResult request;

	/** Starts the activity that the given one asked for with startActivityForResult, as the system would. */
	<T extends Activity> T open(Activity from, Class<T> type) {
		// getNextStartedActivityForResult removes the entry it returns, so each started activity
		// can be opened only once.
		request = shadowOf(from).getNextStartedActivityForResult();
		// Fails at once if the parent started some other screen than the one the test expects.
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so its views can
		// be clicked right away.
		T activity = Robolectric.buildActivity(type, request.intent).setup().get();
		// With a condition that is already true, this only gives pending layout work its turn
		// before the test touches the new views.
		AppHost.idleUntil("layout", 1000, () -> true);
		return activity;
	}

	static void answer(Activity to, IntentForResult request, Activity from) {
		// Delivers from's result code and data under the original request code, so to must be the
		// activity that made the request.
		shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Picks a spinner row; the app hears of it once the spinner has laid out again. */
	static void choose(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		AppHost.idleUntil("layout", 1000, () -> true);
	}

	static void save(ContactEdit e) {
		e.findViewById(R.id.contact_save_btn).performClick();
		// A successful save ends by finishing ContactEdit; a validation warning leaves it open and
		// this wait fails after 5 s.
		AppHost.idleUntil("the save", 5000, () -> e.isFinishing());
	}

	/** Signs in to a seeded account and opens ContactEdit through the row's edit action. */
	ContactEdit editRow(String id, int group) {
		// The row is built by the adapter, not taken from the list on screen, so it is found even
		// when its group is collapsed.
		Contacts c = AppHost.contacts(AppHost.signIn(id, ContactsTest.PWD));
		View row = ContactsTest.row(c, group, 0);
		// Tapping the icon first reveals the row's actions; only then is the edit action clicked.
		row.findViewById(R.id.row_icon).performClick();
		row.findViewById(R.id.row_action_edit).performClick();
		// Kept so the test can answer the Contacts screen later, since open() returns only the
		// editor.
		contacts = c;
		return open(c, ContactEdit.class);
	}

	private Contacts contacts;

	/** ContactEdit as Contacts' add button starts it. */
	static ContactEdit newContact() {
		// The intent has no extras, so the editor has no contact to prefill and works without a
		// signed-in Contacts parent.
		return Robolectric.buildActivity(ContactEdit.class, new Intent(AppHost.app(), ContactEdit.class)).setup().get();
	}

	static Intent picture(int size) {
		// Camera and crop results carry the picture as a square ARGB bitmap in the "data" extra;
		// the size lets the camera shot (300) and the cropped result (100) differ.
		return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void addingAContactSavesItLocallyAndOnTheServiceInItsGroup() throws Exception {
		// The seeded account has Friends with Sun Ba (id 1) and Work with Zhou Jiu (id 2).
		String id = ContactsTest.seed(true);
		Contacts c = AppHost.contacts(AppHost.signIn(id, ContactsTest.PWD));
		c.findViewById(R.id.contacts_addcontact_btn).performClick();
		ContactEdit e = open(c, ContactEdit.class);
		// Copied now because opening Icons below overwrites request.
		IntentForResult toEdit = request;
		type(e, R.id.contact_firstname, "Qian Qi");
		type(e, R.id.contact_phone, "+8613700137007");
		// Position 1 is the second group, Work, which the assertions expect as groupId 2.
		choose(e, R.id.contact_groupspinner, 1);
		e.findViewById(R.id.contact_pickup).performClick();
		Icons icons = open(e, Icons.class);
		((GridView) icons.findViewById(R.id.icons_grid)).getChildAt(13).performClick(); // header_14
		answer(e, request, icons);
		save(e);
		answer(c, toEdit, e);
		assertEquals("Friends [Sun Ba] Work [Qian Qi, Zhou Jiu]", ContactsTest.shown(c));
		// The stored phone drops the leading +86, and the new contact takes id 3 after the two
		// seeded ones.
		assertEquals("[3 13700137007 14.png 2]", ContactsTest.db(
				"select id||' '||phoneNum||' '||iconBitmap||' '||groupId from Contact where firstName='Qian Qi'").toString());
		assertTrue(ContactsTest.service(id, "QueryAllContactList").contains(
				"{ContactID=3, GroupID=2, ContactName=Qian Qi, ContactPhone=13700137007, ContactIcon=14.png}"));
	}

	@Test
	public void afterAnAccountSwitchANewGroupAndItsContactKeepTheServicesIdsThroughARefresh() throws Exception {
		String id = ContactsTest.seed(false);
		Contacts demo = AppHost.contacts(AppHost.signIn("hi8demo", "demo123")); // groups 1-2, contacts 1-4 in hibar.db
		demo.onOptionsItemSelected(new RoboMenuItem(2)); // log out
		ContactsTest.press(ContactsTest.dialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(AppHost.app()).getNextStartedActivity(); // the Login that logout starts
		Login login = AppHost.startLogin();
		AppHost.pressLogin(login, id, ContactsTest.PWD);
		AppHost.idleUntil("MainActivity", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = AppHost.startNext(login, MainActivity.class);
		Contacts c = AppHost.contacts(main);
		Dialog progress = ReflectionHelpers.getField(c, "progressDialog"); // no list dismisses it: the app's 10 s timer does
		AppHost.idleUntil("the progress dialog to go", 15000, () -> !progress.isShowing());
		c.findViewById(R.id.contacts_addcontact_btn).performClick();
		// With no groups yet, the add button asks for a group name first; Team becomes the
		// account's only group.
		AlertDialog create = ContactsTest.dialog();
		((EditText) shadowOf(create).getView()).setText("Team");
		ContactsTest.press(create, DialogInterface.BUTTON_POSITIVE);
		// Waits until the list for the new group is built before adding a contact to it.
		AppHost.idleUntil("the list", 5000, () -> c.adapter != null);
		c.findViewById(R.id.contacts_addcontact_btn).performClick();
		ContactEdit e = open(c, ContactEdit.class);
		IntentForResult toEdit = request;
		type(e, R.id.contact_firstname, "Lu Qi");
		type(e, R.id.contact_phone, "13700137007");
		save(e);
		answer(c, toEdit, e);
		// Remembered so the wait below can tell when the refresh has replaced the adapter.
		Object before = c.adapter;
		main.findViewById(R.id.radio_button3).performClick();
		// The refresh button sits on the info tab, which the radio button above brings up.
		main.getLocalActivityManager().getActivity(MainActivity.TAB_INFO).findViewById(R.id.refresh_layout).performClick();
		AppHost.idleUntil("the refreshed list", 5000, () -> c.adapter != before);
		assertEquals("Team [Lu Qi]", ContactsTest.shown(c));
		// One contact remains, with id 1 in group 1: the ids the fresh account's service assigned,
		// not numbers following the demo account's rows.
		assertEquals("[1 1]", ContactsTest.db("select id||' '||groupId from Contact").toString());
	}

	@Test
	public void aMissingNameOrAPhoneOfTenCharactersOrLessWarnsAndSavesNothing() {
		ContactEdit e = newContact();
		// The second case has a ten-digit phone and gets the same message as an empty phone.
		String[][] cases = { { "", "13800138000", e.getString(R.string.validate_firstname_message) },
				{ "Qian Qi", "1380013800", e.getString(R.string.validate_phone_empty_message) },
				{ "Qian Qi", "", e.getString(R.string.validate_phone_empty_message) } };
		for (String[] k : cases) {
			type(e, R.id.contact_firstname, k[0]);
			type(e, R.id.contact_phone, k[1]);
			// Captured so the wait can tell a newly shown warning from the previous case's dialog.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			e.findViewById(R.id.contact_save_btn).performClick();
			AppHost.idleUntil("a warning", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals(k[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		assertFalse(e.isFinishing());
		// None of the three attempts wrote a row.
		assertEquals("[]", ContactsTest.db("select id from Contact").toString());
	}

	@Test
	public void editingAContactPrefillsItAndMovesItToTheChosenGroup() throws Exception {
		String id = ContactsTest.seed(true);
		// Group 1 is Work, so the editor opens on Zhou Jiu.
		ContactEdit e = editRow(id, 1);
		IntentForResult toEdit = request;
		assertEquals("Zhou Jiu 13600136009", text(e, R.id.contact_firstname) + " " + text(e, R.id.contact_phone));
		Spinner groups = (Spinner) e.findViewById(R.id.contact_groupspinner);
		// The spinner starts on the contact's own group, Work at position 1.
		assertEquals(1, groups.getSelectedItemPosition());
		type(e, R.id.contact_firstname, "Zhou Shi");
		// Position 0 is Friends; the saved row gets groupId 1 while the icon 08.png stays as it
		// was.
		choose(e, R.id.contact_groupspinner, 0);
		save(e);
		answer(contacts, toEdit, e);
		assertEquals("Friends [Sun Ba, Zhou Shi] Work []", ContactsTest.shown(contacts));
		assertEquals("[2 Zhou Shi 1]", ContactsTest.db("select id||' '||firstName||' '||groupId from Contact where id=2").toString());
		assertTrue(ContactsTest.service(id, "QueryAllContactList").contains(
				"{ContactID=2, GroupID=1, ContactName=Zhou Shi, ContactPhone=13600136009, ContactIcon=08.png}"));
	}

	@Test
	public void theRowOfAnEditedContactShowsOnlyItsCallButtonAgain() throws Exception {
		String id = ContactsTest.seed(true);
		Contacts c = AppHost.contacts(AppHost.signIn(id, ContactsTest.PWD));
		ExpandableListView list = ContactsTest.list(c);
		// Expands Friends, so the list lays out two group headers plus Sun Ba, three children in
		// all.
		ContactsTest.clickItem(list, 0);
		AppHost.idleUntil("the row", 3000, () -> list.getChildCount() == 3);
		// Child 1 is Sun Ba's row under the expanded Friends header.
		list.getChildAt(1).findViewById(R.id.row_icon).performClick();
		list.getChildAt(1).findViewById(R.id.row_action_edit).performClick();
		ContactEdit e = open(c, ContactEdit.class);
		IntentForResult toEdit = request;
		type(e, R.id.contact_firstname, "Sun Shi");
		save(e);
		answer(c, toEdit, e);
		AppHost.idleUntil("layout", 1000, () -> true);
		// The same list position now holds the renamed contact, and its row is back to showing
		// only the call action.
		ContactsRowItem row = (ContactsRowItem) list.getChildAt(1).getTag();
		assertEquals("Sun Shi", row.getContact().toString());
		assertEquals(View.VISIBLE, row.getActionCall().getVisibility());
		assertEquals(View.GONE, row.getActionEdit().getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.row_layout_edit_del).getVisibility());
	}

	@Test
	public void aCameraPictureIsCroppedSavedAndUploadedInPlaceOfTheOldPhoto() throws Exception {
		String id = ContactsTest.seed(true);
		// Group 0 is Friends, so the editor opens on Sun Ba, whose icon is the uploaded photo.
		ContactEdit e = editRow(id, 0);
		IntentForResult toEdit = request;
		e.findViewById(R.id.camera_pickup).performClick();
		IntentForResult camera = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(e).receiveResult(camera.intent, Activity.RESULT_OK, picture(300));
		IntentForResult crop = shadowOf(e).getNextStartedActivityForResult();
		// The camera's picture goes on to a crop request with request code 3, whose data points at
		// a file already written to disk.
		assertEquals("com.android.camera.action.CROP 3", crop.intent.getAction() + " " + crop.requestCode);
		assertTrue(new File(crop.intent.getData().getPath()).exists());
		shadowOf(e).receiveResult(crop.intent, Activity.RESULT_OK, picture(100));
		List<String> photos = StandIns.photos(id);
		assertTrue(photos.remove(ContactsTest.photo) && photos.size() == 1); // the old photo goes with the save
		String uploaded = photos.get(0);
		// The new upload is named from the user id, an underscore and fourteen digits, and a copy
		// is kept under Hi8Image on external storage.
		assertTrue(uploaded, uploaded.matches(User.usersid + "_\\d{14}\\.png"));
		File images = new File(Environment.getExternalStorageDirectory(), "Hi8Image");
		assertTrue(new File(images, uploaded).exists());
		save(e);
		answer(contacts, toEdit, e);
		// After the save only the new upload is listed for the account, and the old photo's local
		// file is gone.
		assertEquals(List.of(uploaded), StandIns.photos(id));
		assertFalse(new File(images, ContactsTest.photo).exists());
		assertTrue(ContactsTest.service(id, "QueryAllContactList").contains("ContactName=Sun Ba, ContactPhone=13500135008, ContactIcon=" + uploaded));
	}

	@Test
	public void anIconPickedThenCancelledLeavesTheStoredPhoto() throws Exception {
		String id = ContactsTest.seed(true);
		ContactEdit e = editRow(id, 0);
		e.findViewById(R.id.contact_pickup).performClick();
		Icons icons = open(e, Icons.class);
		((GridView) icons.findViewById(R.id.icons_grid)).getChildAt(13).performClick();
		answer(e, request, icons);
		// Only a save removes the old photo, so an icon chosen and then cancelled leaves the
		// account's photos unchanged.
		e.findViewById(R.id.contact_cancel_btn).performClick();
		assertEquals(List.of(ContactsTest.photo), StandIns.photos(id));
	}

	@Test
	public void anAlbumPictureGoesToTheSameCrop() {
		ContactEdit e = newContact();
		e.findViewById(R.id.album_pickup).performClick();
		IntentForResult album = shadowOf(e).getNextStartedActivityForResult();
		// Request code 4 is the album pick.
		assertEquals(Intent.ACTION_GET_CONTENT + " image/* 4", album.intent.getAction() + " " + album.intent.getType() + " " + album.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/5");
		shadowOf(e).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		// The album's Uri goes unchanged into the crop request used by the camera path.
		assertEquals(picked, crop.intent.getData());
	}

	/** A phone's contacts: 7 Xiaoming (two numbers), 8 Nobody (none). */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// A selection ending in "= 7" picks contact 7; on a phones Uri it yields Xiaoming's
			// two numbers, otherwise Xiaoming's own row.
			boolean seven = selection != null && selection.endsWith("= 7");
			if (uri.getPath().endsWith("/phones")) {
				if (seven) {
					c.addRow(new Object[] { "13811112222" });
					c.addRow(new Object[] { "+8613933334444" });
				}
			} else {
				// With no selection both contacts are listed; any other selection gets an empty
				// cursor.
				if (selection == null || seven) {
					c.addRow(new Object[] { 7, "Xiaoming", 1 });
				}
				if (selection == null) {
					c.addRow(new Object[] { 8, "Nobody", 0 });
				}
			}
			return c;
		}

		/**
		 * Writes are unsupported: getType and insert return null, delete and update change
		 * nothing.
		 */
		public String getType(Uri uri) { return null; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aDeviceContactFillsNameAndPhoneAndItsNumbersAreOfferedInTheMenu() {
		// Registered under ContactsContract.AUTHORITY so ContactEdit's contact-book queries reach
		// DeviceContacts.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		ContactEdit e = newContact();
		Spinner device = (Spinner) e.findViewById(R.id.contact_phonespinner);
		// A prompt at position 0, then one entry per device contact in query order.
		assertEquals(3, device.getCount());
		assertEquals(e.getString(R.string.select_local_contact) + " Xiaoming Nobody",
				device.getItemAtPosition(0) + " " + device.getItemAtPosition(1) + " " + device.getItemAtPosition(2));
		choose(e, R.id.contact_phonespinner, 1);
		// Choosing Xiaoming fills the name and takes the first of his two numbers.
		assertEquals("Xiaoming 13811112222", text(e, R.id.contact_firstname) + " " + text(e, R.id.contact_phone));
		// A long press opens a context menu listing Xiaoming's numbers; clicking the second puts
		// it in the phone field with its prefix kept.
		assertTrue(device.performLongClick());
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView(); // the context menu
		assertEquals(2, items.getCount());
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		assertEquals("+8613933334444", text(e, R.id.contact_phone));
	}
}
