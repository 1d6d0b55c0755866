/*
 * Keeps the app's contact groups and contacts in a local SQLite database and mirrors changes to a
 * remote SOAP service. The single instance made by getInstance owns the Context, the preferences
 * file and the database name. Every method opens the database, does one job and closes it again,
 * so no connection is held between calls. Web calls read the static URL, which getURL fills from
 * the login service, and the static User credentials. The fetch methods parse the service's table
 * rows with string searches and upsert them under the service's own ids, so local and remote ids
 * stay the same.
 */
package cn.hi8.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.hi8.R;
import cn.hi8.model.Contact;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Group;
import cn.hi8.model.LocalContact;
import cn.hi8.model.User;
import cn.hi8.ui.ContactEdit;
import cn.hi8.ui.Contacts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LocalAccessor {

	private static final String LOG_TAG = "LocalAccessor";

	private static final String DATABASE_NAME = "hibar.db";

	private static final String CONTACT_TABLE_NAME = "Contact";

	private static final String GROUP_TABLE_NAME = "ContactGroup";

	private static final String GROUPSTATUS_TABLE_NAME = "GroupStatus";

	public static final String KEY_ROWID = "id";

	public static final String PREFS_FILE = "hibar.prefs";

	/**
	 * Contact rows point at their group through groupId. buildContact and buildContactStatus read
	 * this column order (id, firstName, phoneNum, iconBitmap, groupId) by position, so reordering
	 * the columns breaks them.
	 */
	private static final String SQL_CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS "
			+ CONTACT_TABLE_NAME
			+ "("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "firstName TEXT NOT NULL,"
			+ "phoneNum TEXT NOT NULL,"
			+ "iconBitmap TEXT NOT NULL,"
			+ "groupId INTEGER NOT NULL);";

	private static final String SQL_CREATE_TABLE_GROUP = "CREATE TABLE IF NOT EXISTS "
			+ GROUP_TABLE_NAME
			+ "("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT NOT NULL);";

	/**
	 * Holds only group ids. Rows are added by insertGroupStatus and removed by deleteGroupStatus,
	 * and reInitDB leaves them in place.
	 */
	private static final String SQL_CREATE_TABLE_GROUPSTATUS = "CREATE TABLE IF NOT EXISTS "
			+ GROUPSTATUS_TABLE_NAME + "(" + "id INTEGER PRIMARY KEY);";

	private static final String CLEAR_GROUP_SQL = "DELETE FROM "
			+ GROUP_TABLE_NAME;

	private static final String CLEAR_CONTACT_SQL = "DELETE FROM "
			+ CONTACT_TABLE_NAME;

	/**
	 * Sizes the per-group array in initContactsArray, so getAllContacts gets one array slot per
	 * group row.
	 */
	private static final String GROUP_COUNT_SQL = "SELECT COUNT(id) FROM "
			+ GROUP_TABLE_NAME;

	/**
	 * Each group row comes back once per contact, or once with null contact columns when the group
	 * has no contacts. With select * the columns are group id and name (0–1), then contact id,
	 * firstName, phoneNum, iconBitmap and groupId (2–6), which is the order buildGroupAndContact
	 * reads.
	 */
	private static String CONTACT_QUERY = "select * from "
			+ GROUP_TABLE_NAME
			+ " left join "
			+ CONTACT_TABLE_NAME
			+ " on ContactGroup.id = Contact.groupId";

	private static final String NAMESPACE = "http://www.contactsync.example/";

	private static final String METHOD_INSERTGROUP = "InsertGroup";

	/**
	 * The SOAP action sent with each call is the namespace followed by the method name. Each of
	 * the four ksoap2 methods pairs its action with the matching method constant.
	 */
	private static String SOAP_INSERTGROUP = NAMESPACE + METHOD_INSERTGROUP;

	private static final String METHOD_UPDATEGROUP = "UpdateGroup";

	private static String SOAP_UPDATEGROUP = NAMESPACE + METHOD_UPDATEGROUP;

	private static final String METHOD_INSERTCONTACT = "InsertContact";

	private static String SOAP_INSERTCONTACT = NAMESPACE + METHOD_INSERTCONTACT;

	private static final String METHOD_UPDATECONTACT = "UpdateContact";

	private static String SOAP_UPDATECONTACT = NAMESPACE + METHOD_UPDATECONTACT;

	/**
	 * Base address of the sync service, shared by all instances. It stays null until getURL runs,
	 * so every web method depends on getURL being called first.
	 */
	public static String URL = null;

	private static final String[] iconStrs = { "01", "02", "03", "04", "04",
			"05", "06", "07", "08", "09" };

	/**
	 * getIconRsId returns the entry at the given position, so a caller's icon index must be below
	 * this array's length.
	 */
	private static final Integer[] iconIds = { R.drawable.header_01,
			R.drawable.header_02, R.drawable.header_03, R.drawable.header_04,
			R.drawable.header_04, R.drawable.header_05, R.drawable.header_06,
			R.drawable.header_07, R.drawable.header_08, R.drawable.header_09,
			R.drawable.header_10, R.drawable.header_11, R.drawable.header_12,
			R.drawable.header_14, R.drawable.header_15, R.drawable.header_16,
			R.drawable.header_17, R.drawable.header_18, R.drawable.header_19,
			R.drawable.header_20, R.drawable.header_21, R.drawable.header_22,
			R.drawable.header_23, R.drawable.header_24, R.drawable.header_25,
			R.drawable.header_26, R.drawable.header_27 };

	private Context ctx = null;

	private SharedPreferences prefs = null;

	/**
	 * The single instance handed out by getInstance. It keeps the Context it was first created
	 * with.
	 */
	private static LocalAccessor accessor = null;

	/**
	 * Receives the response body of the last ksoap2 call; each insert or update web method
	 * overwrites it.
	 */
	private SoapObject detail;

	private LocalAccessor(Context context) {
		this.ctx = context;
		// Mode 0 is Context.MODE_PRIVATE, so the preferences file belongs to this app alone.
		this.prefs = ctx.getSharedPreferences(PREFS_FILE, 0);
		SQLiteDatabase db = openDB();
		// The tables are created with IF NOT EXISTS, so building the instance on an existing
		// database keeps its rows.
		db.execSQL(SQL_CREATE_TABLE_CONTACT);
		db.execSQL(SQL_CREATE_TABLE_GROUP);
		db.execSQL(SQL_CREATE_TABLE_GROUPSTATUS);
		db.close();
		initDB();
	}

	public static LocalAccessor getInstance(Context context) {
		// Only the first call constructs the instance. Later callers get that same instance even
		// if they pass a different Context, and the check does no locking.
		if (accessor == null) {
			accessor = new LocalAccessor(context);
		}
		return accessor;
	}

	private SQLiteDatabase openDB() {
		// Mode 0 opens the file privately and null selects the default cursor factory. Callers
		// must close the returned handle themselves.
		return ctx.openOrCreateDatabase(DATABASE_NAME, 0, null);
	}

	// Escapes text placed inside the hand-built SOAP bodies.
	private static String escapeXml(String text) {
		// A null field is written as the text null, which matches what plain string concatenation
		// would produce. Other text has characters such as < and & turned into entities, so each
		// value stays inside its element.
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

	/**
	 * Only opens and closes the database, which creates the file if it is absent; the tables
	 * themselves come from the constructor.
	 */
	public void initDB() {
		SQLiteDatabase db = null;
		try {
			db = openDB();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void reInitDB() {
		SQLiteDatabase db = null;
		try {
			db = openDB();
			// Removes every group and contact row; GroupStatus rows are left as they are.
			db.execSQL(CLEAR_GROUP_SQL);
			db.execSQL(CLEAR_CONTACT_SQL);
			// new ids start again at 1, as the service's do for an account
			db.delete("sqlite_sequence", "name=? or name=?", new String[] { GROUP_TABLE_NAME, CONTACT_TABLE_NAME });
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public boolean updateUser(User user) throws Exception {

		// usersid and password are static fields of User and are saved from there, while flag
		// comes from the passed instance. commit writes synchronously, and the method returns true
		// whatever commit reports.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("usersid", User.usersid);
		editor.putString("password", User.password);
		editor.putBoolean("flag", user.flag);
		editor.commit();
		return true;
	}

	public User getUser() {
		// Loads the saved values back into the static User fields as a side effect. When nothing
		// has been saved yet, the defaults are 0 for usersid, null for password and true for flag.
		User user = new User();
		User.usersid = prefs.getInt("usersid", 0);
		User.password = prefs.getString("password", null);
		user.flag = prefs.getBoolean("flag", true);
		return user;
	}

	private ArrayList<Contact>[] initContactsArray(SQLiteDatabase db) {
		Cursor c = null;
		ArrayList<Contact>[] contacts = null;
		try {
			// COUNT always returns one row, so with no groups size is 0 and a zero-length array
			// comes back. null is returned only if the cursor is empty.
			c = db.rawQuery(GROUP_COUNT_SQL, null);
			int len = c.getCount();
			if (len > 0) {
				c.moveToNext();
				int size = c.getInt(0);
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Group Count is " + size);
				}
				// Generic arrays cannot be created directly, so a raw ArrayList array is made and
				// then filled with one empty list per group.
				contacts = new ArrayList[size];
				for (int i = 0; i < size; i++) {
					contacts[i] = new ArrayList<Contact>();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return contacts;
	}

	public ArrayList<Contact>[] getAllContacts() throws Exception {

		Cursor c = null;
		SQLiteDatabase db = null;
		ArrayList<Contact>[] contacts = null;
		try {
			db = openDB();
			contacts = initContactsArray(db);
			c = db.rawQuery(CONTACT_QUERY, null);
			if (c.getCount() > 0) {
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact Count is " + c.getCount());
				}

				// groupposition is the array slot of the current group. It moves forward on every
				// empty-group row (null contact) and whenever the groupId changes between contact
				// rows, so the rows of one group must be adjacent. Example: the rows A-c1, A-c2,
				// B-empty, C-c3 give slot 0 twice, then slot 1 for B. For c3, C differs from A, so
				// it goes in slot 2.
				int groupposition = 0;
				long cur_groupid = -1;
				while (c.moveToNext()) {
					Contact contact = buildGroupAndContact(c);
					if (contact == null) {
						groupposition++;
						continue;
					}
					// The first contact row only seeds cur_groupid and does not move the slot,
					// because any empty groups before it have already advanced groupposition.
					if (cur_groupid == -1) {
						cur_groupid = contact.groupId;
					} else if (cur_groupid != contact.groupId) {
						groupposition++;
						cur_groupid = contact.groupId;
					}
					if (ContactStatus.debuging) {
						Log.d(LOG_TAG, "Current Group Position is "
								+ groupposition);
					}
					// Throws ArrayIndexOutOfBoundsException if the join yields more distinct
					// groups than the count query did.
					contacts[groupposition].add(contact);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		// One list per group in join order, with an empty list for each group that has no
		// contacts.
		return contacts;
	}

	public long insertGroupStatus(Long groupID) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put(KEY_ROWID, groupID);

		SQLiteDatabase db = null;
		try {
			db = openDB();
			// A null groupID skips the insert and returns 0. Otherwise insert returns the new row
			// id, or -1 if SQLite rejects the row, for example because the id already exists.
			Long id = groupID != null ? db.insert(GROUPSTATUS_TABLE_NAME, null,
					cv) : 0;
			return id;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public ArrayList<Long> getGroupStatus() throws Exception {

		Cursor c = null;
		SQLiteDatabase db = null;
		ArrayList<Long> groupStatus = null;
		try {
			db = openDB();
			// Sorted by id. The result is null rather than an empty list when the table has no
			// rows.
			c = db.query(GROUPSTATUS_TABLE_NAME, null, null, null, null, null,
					KEY_ROWID);
			if (c.getCount() > 0) {
				groupStatus = new ArrayList<Long>(c.getCount());
				while (c.moveToNext()) {
					groupStatus.add(c.getLong(0));
				}
			}

			c.close();
			db.close();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return groupStatus;
	}

	public boolean deleteGroupStatus(Long rowId) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = openDB();
			// The id is concatenated into the where clause, so a null rowId gives id=null, which
			// matches no row and returns false.
			int count = db.delete(GROUPSTATUS_TABLE_NAME, KEY_ROWID + "="
					+ rowId, null);
			return count > 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public long updateContact(Contact contact) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("iconBitmap", contact.iconBitmap);
		cv.put("firstName", contact.firstName);
		cv.put("phoneNum", contact.phoneNum);
		cv.put("groupId", contact.groupId);

		SQLiteDatabase db = null;
		try {
			db = openDB();
			// A null id means a new contact, and insert returns the new row id (-1 on failure). A
			// known id is returned unchanged after the update, whether or not a row matched.
			Long id = contact.id == null ? db.insert(CONTACT_TABLE_NAME, null,
					cv) : contact.id;
			if (contact.id != null) {
				db.update(CONTACT_TABLE_NAME, cv, KEY_ROWID + "=" + contact.id,
						null);
			}
			return id;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	// Returns null for a group row of the left join that has no contact.
	private Contact buildGroupAndContact(Cursor c) {
		// Column 3 is the contact's firstName, which the table declares NOT NULL. A null there can
		// only come from the left join finding no contact for the group.
		String contactname = c.getString(3);
		Contact contact = null;
		if(contactname != null){
			contact = new Contact();
			contact.id = c.getLong(2);
			contact.firstName = c.getString(3);
			contact.phoneNum = c.getString(4);
			contact.iconBitmap = c.getString(5);
			contact.groupId = c.getLong(6);
		}
		return contact;
	}
	private Contact buildContact(Cursor c) {
		Contact contact = new Contact();
		// Reads a plain Contact row by position: id, firstName, phoneNum, iconBitmap, groupId.
		contact.id = c.getLong(0);
		contact.firstName = c.getString(1);
		contact.phoneNum = c.getString(2);
		contact.iconBitmap = c.getString(3);
		contact.groupId = c.getLong(4);
		return contact;
	}

	private ContactStatus buildContactStatus(Cursor c) {
		ContactStatus contactStatus = new ContactStatus();
		contactStatus.id = c.getLong(0);
		// The display text joins firstName and phoneNum, so "Ann" and "555" give "Ann 555". The
		// phone column is also copied to phone on its own.
		contactStatus.diplayname = c.getString(1) + " " + c.getString(2);
		contactStatus.phone = c.getString(2);
		contactStatus.icon = c.getString(3);
		contactStatus.groupId = c.getLong(4);
		return contactStatus;
	}

	public ArrayList<ContactStatus> getContactStatusByGroupId(Long groupId) {

		Cursor c = null;
		SQLiteDatabase db = null;
		ArrayList<ContactStatus> contacts = null;
		try {
			db = openDB();
			// Returns only that group's contacts, sorted by id, or null when the group has none.
			c = db.query(CONTACT_TABLE_NAME, null, "groupId=" + groupId, null,
					null, null, KEY_ROWID);

			int count = c.getCount();
			if (count > 0) {
				contacts = new ArrayList<ContactStatus>(count);
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact Count is " + count);
				}

				while (c.moveToNext()) {
					ContactStatus contactStatus = buildContactStatus(c);
					contacts.add(contactStatus);
				}
			}

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return contacts;
	}

	public Contact getContact(Long rowId) throws Exception {
		Contact contact = null;

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openDB();
			c = db.query(CONTACT_TABLE_NAME, null, KEY_ROWID + "=" + rowId,
					null, null, null, null);

			// Returns null when no row has that id.
			if (c.moveToFirst()) {
				contact = buildContact(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return contact;
	}

	public boolean deleteContact(Long rowId) throws Exception {

		int count = 0;
		SQLiteDatabase db = null;
		try {
			db = openDB();
			// The count is nonzero only if a row with that id was removed, which makes the method
			// return true.
			count = db.delete(CONTACT_TABLE_NAME, KEY_ROWID + "=" + rowId, null);
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "deleteContact in DataBase, Count =" + count);
			}

		} finally {
			if (db != null) {
				db.close();
			}
		}

		return count > 0;
	}
	
	public boolean isContactEmpty() {
		Cursor c = null;

		SQLiteDatabase db = null;
		
		try {
			db = openDB();
			// Loads the whole table just to test whether its row count is zero.
			c = db.query(CONTACT_TABLE_NAME, null, null, null, null, null, null );

			return (c.getCount() == 0);
		} finally {
			if (c != null) {
				c.close();
			}
			
			if (db!= null) { 
				db.close();			
			}
		}
		
	}

	public LocalContact[] getAllLocalContact(ContactEdit contactEdit)
			throws Exception {

		Cursor c = null;
		SQLiteDatabase db = null;
		LocalContact[] localContacts = null;

		try {
			db = openDB();
			// Reads the device address book sorted by display name, taking the id, the name and
			// whether the contact has any phone number.
			c = contactEdit.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] {
							ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER },
					null, null, ContactsContract.Contacts.DISPLAY_NAME);

			int count = c.getCount();
			if (ContactStatus.debuging) {
				Log.d(LOG_TAG, "Local Contact count = " + count);
			}

			if (count > 0) {

				// The array is one longer than the address book. Slot 0 is a placeholder with id
				// -1 and no phone, and real contacts fill slots 1 to count, so 3 device contacts
				// give 4 entries. Returns null when the address book is empty.
				localContacts = new LocalContact[c.getCount() + 1];
				localContacts[0] = new LocalContact();
				localContacts[0].id = -1L;
				localContacts[0].hasPhone = false;

				int i = 1;
				if (c.moveToFirst()) {
					do {

						LocalContact contact = new LocalContact();
						contact.id = c.getLong(0);
						contact.setDisplayName(c.getString(1));

						int hasPhone = c.getInt(2);
						// hasPhone is set only when the flag is 0; otherwise it keeps whatever
						// value LocalContact starts with.
						if (hasPhone == 0) {
							contact.hasPhone = false;
						}

						localContacts[i] = contact;
						i++;

					} while (c.moveToNext());

				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return localContacts;
	}

	@SuppressWarnings("unused")
	private String getContactEmail(ContactEdit contactEdit, Long contactId) {

		String email = null;

		Cursor c = null;

		try {

			c = contactEdit.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA },
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "
							+ contactId, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				email = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return email;
	}

	@SuppressWarnings("unused")
	private String getContactNote(ContactEdit contactEdit, Long contactId) {

		String note = null;

		Cursor c = null;

		try {

			c = contactEdit.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Note.NOTE },
					ContactsContract.Data.CONTACT_ID + " = " + contactId, null,
					null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				note = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return note;
	}

	public LocalContact getLocalContact(ContactEdit contactEdit, Long contactId) {

		LocalContact contact = null;
		Cursor c = null;

		try {

			c = contactEdit.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] {
							ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER },
					ContactsContract.Contacts._ID + " = " + contactId, null,
					null);

			// phoneNum is looked up only when the provider reports a number. Otherwise it stays
			// unset and hasPhone is false.
			if (c.getCount() > 0 && c.moveToFirst()) {

				contact = new LocalContact();
				contact.id = c.getLong(0);
				contact.setDisplayName(c.getString(1));

				int hasPhone = c.getInt(2);
				if (hasPhone == 0) {
					contact.hasPhone = false;
				} else {
					contact.phoneNum = getFirstPhoneNum(contactEdit, contactId);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return contact;

	}

	public String getFirstPhoneNum(ContactEdit contactEdit, Long contactId) {

		String phoneNum = null;
		Cursor c = null;
		try {
			// Sorting by the phone row's _ID makes the first number the one with the lowest row
			// id. Returns null when the contact has no numbers.
			c = contactEdit
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactId, null,
							ContactsContract.CommonDataKinds.Phone._ID);

			if (c.getCount() > 0) {
				c.moveToFirst();
				phoneNum = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return phoneNum;

	}

	public String[] getAllPhoneNums(ContactEdit contactEdit, Long contactId) {

		String[] phoneNums = null;
		Cursor c = null;
		try {
			// No sort order is given here, unlike getFirstPhoneNum, so numbers come in the
			// provider's order. Returns null when there are none.
			c = contactEdit
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactId, null, null);

			if (c.getCount() > 0) {
				phoneNums = new String[c.getCount()];

				int i = 0;
				if (c.moveToFirst()) {
					do {
						String phoneNum = c.getString(0);
						phoneNums[i] = phoneNum;

						i++;

					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return phoneNums;

	}

	public ArrayList<Group> getAllGroup() throws Exception {
		Cursor c = null;
		SQLiteDatabase db = null;
		ArrayList<Group> groups = null;

		try {
			db = openDB();
			// Sorted by id; returns null when no groups exist.
			c = db.query(GROUP_TABLE_NAME, null, null, null, null, null,
					KEY_ROWID);
			if (c.getCount() > 0) {
				groups = new ArrayList<Group>(c.getCount());
				while (c.moveToNext()) {
					Group group = new Group();
					group.id = c.getLong(0);
					group.name = c.getString(1);
					groups.add(group);
				}
			}
			c.close();
			db.close();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return groups;
	}

	public long updateGroup(Group group) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("name", group.name);

		SQLiteDatabase db = null;

		try {
			db = openDB();
			Long id;
			// With no id the row is new: the null id lets AUTOINCREMENT choose one, and
			// insertOrThrow raises SQLException instead of returning -1. An existing id is updated
			// and returned as is.
			if (group.id == null) {
				cv.put(KEY_ROWID, group.id);
				id = db.insertOrThrow(GROUP_TABLE_NAME, null, cv);
				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "Save Group to Database " + id.toString());
				}
			} else {
				id = group.id;
				db.update(GROUP_TABLE_NAME, cv, KEY_ROWID + "=" + group.id,
						null);
			}
			return id;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void getURL() {

		String Auth_URL = "http://auth.contactsync.example:8027/webservice_ssp.cfm";
		// Asks the login service about this account using the stored id and password. The reply is
		// split on |, and its third field becomes the service URL. A reply with fewer than three
		// fields throws ArrayIndexOutOfBoundsException and leaves URL unchanged.
		String returnString = Hi8GateValidation.Hi8GateValidation(Auth_URL,
				User.usersid.toString(), User.password);
		String[] out = returnString.split("\\|");
		URL = out[2];

	}

	public void insertGroupToWebService(Group group) {
		try {
			// Builds a SOAP 1.1 request with the account credentials and the group name. No id is
			// sent, since the service assigns it.
			SoapObject rpc = new SoapObject(NAMESPACE, METHOD_INSERTGROUP);
			rpc.addProperty("Hi8ID", User.usersid);
			rpc.addProperty("Hi8PWD", User.password);
			rpc.addProperty("GroupName", group.name);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			// dotNet makes ksoap2 write the request in the form that ASP.NET-style services
			// expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(URL);
			ht.debug = true;
			ht.call(SOAP_INSERTGROUP, envelope);
			detail = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			// Errors are only printed, so callers get no signal that the insert did not happen.
			e.printStackTrace();
		}

	}

	public void updateGroupToWebService(Group group) {
		try {
			SoapObject rpc = new SoapObject(NAMESPACE, METHOD_UPDATEGROUP);
			rpc.addProperty("Hi8ID", User.usersid.toString());
			rpc.addProperty("Hi8PWD", User.password);
			// The update also sends the existing group id, so the service can find the row.
			rpc.addProperty("GroupID", group.id);
			rpc.addProperty("GroupName", group.name);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(URL);
			ht.debug = true;
			ht.call(SOAP_UPDATEGROUP, envelope);
			detail = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "update group error", e);
			}
		}

	}

	/**
	 * Static, and uses only static state and its argument. It builds the SOAP envelope by hand and
	 * posts it over a plain URLConnection.
	 */
	public static void deleteGroupToWebService(Group group) {
		try {
			java.net.URL url = new URL(URL);
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");

			OutputStreamWriter out = new OutputStreamWriter(con
					.getOutputStream());

			// Numeric ids are written with toString, which throws NullPointerException for a null
			// group.id. That exception, like any network error, is caught below and logged only
			// when debugging.
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" 
							+"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" 
							+"<soap:Body>\n" 
							+"<DeleteGroup xmlns=\"http://www.contactsync.example/\">\n" 
							+"<Hi8ID>" + User.usersid.toString()
							+ "</Hi8ID>\n" + "<Hi8PWD>" + escapeXml(User.password)
							+ "</Hi8PWD>\n" 
							+ "<GroupID>" +  group.id.toString() 
							+ "</GroupID>"
							+ "<GroupName>" + escapeXml(group.name)
							+ "</GroupName>"
							+ "</DeleteGroup>\n"
							+ "</soap:Body>\n" + "</soap:Envelope>\n";
			out.write(new String(xmlInfo.getBytes("UTF-8")));
			out.flush();
			out.close();
			// Reading the reply completes the request. Its text is gathered but not inspected, so
			// the caller cannot tell whether the service accepted the delete.
			BufferedReader br = new BufferedReader(new InputStreamReader(con
					.getInputStream()));
			String line = "";
			StringBuilder sBuilder = new StringBuilder();
			for (line = br.readLine(); line != null; line = br.readLine()) {
				sBuilder.append(line);
			}
			br.close();
			return;

		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "delete group error", e);
			}
		}

	}

	public void insertContactToWebService(Contact contact) {
		try {
			SoapObject rpc = new SoapObject(NAMESPACE, METHOD_INSERTCONTACT);
			rpc.addProperty("Hi8ID", User.usersid.toString());
			rpc.addProperty("Hi8PWD", User.password);
			rpc.addProperty("GroupID", contact.groupId);
			rpc.addProperty("ContactName", contact.firstName);
			rpc.addProperty("ContactPhone", contact.phoneNum);
			rpc.addProperty("ContactIcon", contact.iconBitmap);
			if ( ContactStatus.debuging) {
				Log.w(LOG_TAG,"send phone webservice"+contact.phoneNum);
			}
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			HttpTransportSE ht = new HttpTransportSE(URL);
			ht.debug = true;
			ht.call(SOAP_INSERTCONTACT, envelope);
			detail = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "insert contact error", e);
			}
		}
	}

	public void updateContactToWebService(Contact contact) {
		try {
			SoapObject rpc = new SoapObject(NAMESPACE, METHOD_UPDATECONTACT);
			rpc.addProperty("Hi8ID", User.usersid.toString());
			rpc.addProperty("Hi8PWD", User.password);
			rpc.addProperty("ContactID", contact.id);
			rpc.addProperty("GroupID", contact.groupId);
			rpc.addProperty("ContactName", contact.firstName);
			rpc.addProperty("ContactPhone", contact.phoneNum);
			rpc.addProperty("ContactIcon", contact.iconBitmap);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			HttpTransportSE ht = new HttpTransportSE(URL);
			ht.debug = true;
			ht.call(SOAP_UPDATECONTACT, envelope);
			detail = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "update contact error", e);
			}
		}

	}

	public void deleteContactToWebService(Contact contact) {
		try {
			java.net.URL url = new URL(URL);
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");

			OutputStreamWriter out = new OutputStreamWriter(con
					.getOutputStream());
			// Sends every contact field, with each text value escaped. A null contact.id or
			// groupId throws NullPointerException, which is caught below.
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" 
							+"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" 
							+"<soap:Body>\n" 
							+"<DeleteContact xmlns=\"http://www.contactsync.example/\">\n" 
							+"<Hi8ID>" + User.usersid.toString()
							+ "</Hi8ID>\n" + "<Hi8PWD>" + escapeXml(User.password)
							+ "</Hi8PWD>\n" + "<ContactID>"
							+ contact.id.toString() 
							+ "</ContactID>"
							+ "<GroupID>" + contact.groupId.toString()
							+ "</GroupID>"
							+ "<ContactName>" + escapeXml(contact.firstName)
							+ "</ContactName>"
							+ "<ContactPhone>" + escapeXml(contact.phoneNum)
							+ "</ContactPhone>"
							+ "<ContactIcon>" + escapeXml(contact.iconBitmap)
							+ "</ContactIcon>"
							+ "</DeleteContact>\n"
							+ "</soap:Body>\n" + "</soap:Envelope>\n";		
			
			out.write(new String(xmlInfo.getBytes("UTF-8")));
			out.flush();
			out.close();
			BufferedReader br = new BufferedReader(new InputStreamReader(con
					.getInputStream()));
			String line = "";
			StringBuilder sBuilder = new StringBuilder();
			for (line = br.readLine(); line != null; line = br.readLine()) {
				sBuilder.append(line);
			}
			br.close();
			return;

		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "delete contact error", e);
			}
		}

	}

	public String getIconStr(int id) {
		// Pads one-digit numbers to two digits: 7 gives 07.png and 12 gives 12.png.
		if (id < 10) {
			String str = "0" + String.valueOf(id) + ".png";
			return str;
		} else {
			return String.valueOf(id) + ".png";
		}
	}

	public Group getGroup(Long rowId) throws Exception {

		Group group = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openDB();
			// Returns null when no group has that id.
			c = db.query(GROUP_TABLE_NAME, null, KEY_ROWID + "=" + rowId, null,
					null, null, null);
			if (c.moveToFirst()) {
				group = new Group();
				group.id = c.getLong(0);
				group.name = c.getString(1);
			}

			c.close();
			db.close();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return group;
	}

	public void getGroupFromWebService() {
		try {
			java.net.URL url = new URL(URL);

			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");

			OutputStreamWriter out = new OutputStreamWriter(con
					.getOutputStream());

			// Requests QueryAllGroupList with only the credentials; the reply lists every group of
			// the account.
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "<soap:Body>\n"
					+ "<QueryAllGroupList xmlns=\"http://www.contactsync.example/\">\n"
					+ "<Hi8ID>" + User.usersid.toString() + "</Hi8ID>\n"
					+ "<Hi8PWD>" + escapeXml(User.password) + "</Hi8PWD>\n"
					+ "</QueryAllGroupList>\n" + "</soap:Body>\n"
					+ "</soap:Envelope>\n";
			// The body is sent first; opening the input stream afterwards completes the request
			// and waits for the full reply.
			out.write(new String(xmlInfo.getBytes("UTF-8")));
			out.flush();
			out.close();
			BufferedReader br = new BufferedReader(new InputStreamReader(con
					.getInputStream()));
			String line = "";
			StringBuilder sBuilder = new StringBuilder();
			// readLine drops line breaks, so the whole reply becomes one line. The regex below has
			// no DOTALL flag and would otherwise miss rows that span lines.
			for (line = br.readLine(); line != null; line = br.readLine()) {
				sBuilder.append(line);
			}
			br.close();
			StringBuilder sBuilder1 = new StringBuilder();
			// The table data arrives as escaped text inside the SOAP result, so &lt; and &gt; are
			// turned back into angle brackets before searching for tags.
			sBuilder1.append(sBuilder.toString().replace("&lt;", "<").replace(
					"&gt;", ">"));

			// The reluctant .*? stops at the nearest closing tag, so each find returns exactly one
			// <Table> row even when the reply holds many.
			Pattern patternname = Pattern.compile("<Table>.*?</Table>");
			Matcher matchername = patternname.matcher(sBuilder1.toString());
			while (matchername.find()) {
				String strTable = matchername.group();
				Group group = new Group();
				// Takes the text between the first "ID>" and the last "</GroupID>", so GroupID
				// must be the row's first tag ending in ID>. For
				// <Table><GroupID>7</GroupID><GroupName>Work</GroupName></Table> this yields 7.
				// Values are URL-decoded before parsing.
				group.id = Long
						.parseLong(URLDecoder.decode(strTable.substring(
								strTable.indexOf("ID>") + 3, strTable
										.lastIndexOf("</GroupID>"))));
				group.name = URLDecoder.decode(strTable.substring(strTable
						.indexOf("Name>") + 5, strTable
						.lastIndexOf("</GroupName>")));

				ContentValues cv = new ContentValues();

				SQLiteDatabase db = null;
				try {
					db = openDB();
					cv.put("name", group.name);
					cv.put(KEY_ROWID, group.id);

					// Upsert keyed on the service id: it updates first and inserts with that same
					// id only when no row changed, so local ids match the service's. A failure in
					// insertOrThrow reaches the outer catch and skips the remaining rows.
					int lid = db.update(GROUP_TABLE_NAME, cv, KEY_ROWID + "="
							+ group.id, null);
					if (lid < 1) {
						db.insertOrThrow(GROUP_TABLE_NAME, null, cv);
					}
				} finally {
					if (db != null) {
						db.close();
					}
				}

			}
			return;
		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "get groups error", e);
			}
		}

	}

	public Integer getIconRsId(int n) {
		// Throws ArrayIndexOutOfBoundsException for n outside the array.
		return iconIds[n];
	}

	public void getContactsFromWebService() {
		try {
			java.net.URL url = new URL(URL);

			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");

			OutputStreamWriter out = new OutputStreamWriter(con
					.getOutputStream());

			// Same request shape as the group fetch, asking for every contact of the account.
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "<soap:Body>\n"
					+ "<QueryAllContactList xmlns=\"http://www.contactsync.example/\">\n"
					+ "<Hi8ID>" + User.usersid.toString() + "</Hi8ID>\n"
					+ "<Hi8PWD>" + escapeXml(User.password) + "</Hi8PWD>\n"
					+ "</QueryAllContactList>\n" + "</soap:Body>\n"
					+ "</soap:Envelope>\n";
			out.write(new String(xmlInfo.getBytes("UTF-8")));
			out.flush();
			out.close();
			BufferedReader br = new BufferedReader(new InputStreamReader(con
					.getInputStream()));
			String line = "";
			StringBuilder sBuilder = new StringBuilder();
			for (line = br.readLine(); line != null; line = br.readLine()) {
				sBuilder.append(line);
			}
			br.close();
			StringBuilder sBuilder1 = new StringBuilder();
			sBuilder1.append(sBuilder.toString().replace("&lt;", "<").replace(
					"&gt;", ">"));

			Pattern patternname = Pattern.compile("<Table>.*?</Table>");
			Matcher matchername = patternname.matcher(sBuilder1.toString());

			while (matchername.find()) {
				String strTable = matchername.group();
				Contact contact = new Contact();
				// Each offset is the tag name's length plus ">": 8 for GroupID>, 10 for
				// ContactID>, 12 for ContactName>, 13 for ContactPhone> and 12 for ContactIcon>. A
				// parse failure here is outside the inner try, so it ends the whole loop.
				contact.groupId = Long.parseLong(URLDecoder
						.decode(strTable.substring(
								strTable.indexOf("GroupID>") + 8, strTable
										.lastIndexOf("</GroupID>"))));
				contact.id = Long
						.parseLong(URLDecoder.decode(strTable.substring(
								strTable.indexOf("ContactID>") + 10, strTable
										.lastIndexOf("</ContactID>"))));
				contact.firstName = URLDecoder.decode(strTable.substring(
						strTable.indexOf("ContactName>") + 12, strTable
								.lastIndexOf("</ContactName>")));
				contact.phoneNum = URLDecoder.decode(strTable.substring(
						strTable.indexOf("ContactPhone>") + 13, strTable
								.lastIndexOf("</ContactPhone>")));
				contact.iconBitmap = URLDecoder.decode(strTable.substring(
						strTable.indexOf("ContactIcon>") + 12, strTable
								.lastIndexOf("</ContactIcon>")));

				ContentValues cv = new ContentValues();

				SQLiteDatabase db = null;
				try {
					db = openDB();

					cv.put("iconBitmap", contact.iconBitmap);
					cv.put("firstName", contact.firstName);
					cv.put("phoneNum", contact.phoneNum);
					cv.put("groupId", contact.groupId);
					cv.put(KEY_ROWID, contact.id);

					// Uses the same update-then-insert upsert as groups, keeping the service's
					// contact id. A database error here is caught per row and logged, and the next
					// row is still processed.
					int lid = db.update(CONTACT_TABLE_NAME, cv, KEY_ROWID + "="
							+ contact.id, null);
					if (lid < 1) {
						Long id = db
								.insert(CONTACT_TABLE_NAME, null, cv);

						Log.i("-------", id.toString());
					}

				} catch (Exception e) {
					String err = e.getMessage();
					Log.i("---------", "" + err);
				} finally {
					if (db != null) {
						db.close();
					}
				}

			}

			return;
		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "get contacts error", e);
			}
		}

	}

	public void getStatusFromWebService() {

		try {
			java.net.URL url = new URL(URL);

			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");

			OutputStreamWriter out = new OutputStreamWriter(con
					.getOutputStream());

			// Asks for the status of all members of the account.
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "<soap:Body>\n"
					+ "<QueryHi8AllStatus xmlns=\"http://www.contactsync.example/\">\n"
					+ "<Hi8ID>" + User.usersid.toString() + "</Hi8ID>\n"
					+ "<Hi8PWD>" + escapeXml(User.password) + "</Hi8PWD>\n"
					+ "</QueryHi8AllStatus>\n" + "</soap:Body>\n"
					+ "</soap:Envelope>\n";
			out.write(new String(xmlInfo.getBytes("UTF-8")));
			out.flush();
			out.close();
			BufferedReader br = new BufferedReader(new InputStreamReader(con
					.getInputStream()));
			String line = "";
			StringBuilder sBuilder = new StringBuilder();
			for (line = br.readLine(); line != null; line = br.readLine()) {
				sBuilder.append(line);
			}
			br.close();
			StringBuilder sBuilder1 = new StringBuilder();
			sBuilder1.append(sBuilder.toString().replace("&lt;", "<").replace(
					"&gt;", ">"));

			Pattern patternname = Pattern.compile("<Table>.*?</Table>");
			Matcher matchername = patternname.matcher(sBuilder1.toString());
			while (matchername.find()) {
				String strTable = matchername.group();
				// The offsets again equal the tag lengths: 12 for MemberPhone>, 15 for
				// MemberPosition>, 13 for MemberStatus> and 10 for MemberCrn>. Status and Crn must
				// parse as integers, or the loop ends in the outer catch.
				String memberPhone = URLDecoder.decode(strTable.substring(
						strTable.indexOf("MemberPhone>") + 12, strTable
								.lastIndexOf("</MemberPhone>")));
				String memberPosition = URLDecoder.decode(strTable.substring(
						strTable.indexOf("MemberPosition>") + 15, strTable
								.lastIndexOf("</MemberPosition>")));
				int memberStatus = Integer.parseInt(URLDecoder.decode(strTable
						.substring(strTable.indexOf("MemberStatus>") + 13,
								strTable.lastIndexOf("</MemberStatus>"))));
				int memberCrn = Integer.parseInt(URLDecoder.decode(strTable
						.substring(strTable.indexOf("MemberCrn>") + 10,
								strTable.lastIndexOf("</MemberCrn>"))));
				// Only rows whose MemberStatus is 2 are acted on; other rows are parsed and
				// ignored.
				if (memberStatus == 2) {

					Toast.makeText(
							ctx,
							memberPhone + " " + memberPosition + " "
									+ memberStatus + " " + memberCrn,
							Toast.LENGTH_LONG).show();

					Long findId = -1L;
					Contact findContact = new Contact();
					// Scans the static Contacts.contacts lists for the first contact whose phone
					// equals memberPhone, and the outer loop stops once findId is set. With no
					// match findContact stays a blank Contact, so the status gets its null icon
					// and id.
					for (int i = 0; i < Contacts.contacts.length; i++) {
						if (findId >= 0) {
							break;
						}
						for (Contact c : Contacts.contacts[i]) {
							if (c.phoneNum.equals(memberPhone)) {
								findId = c.id;
								findContact = c;
								break;
							}
						}
					}

					ContactStatus contactStatus = new ContactStatus();

					contactStatus.sendOrRecieve = false;
					contactStatus.phone = memberPhone;
					contactStatus.phoneSid = memberCrn;
					contactStatus.status = ContactStatus.CONNECTED_STATUS;
					contactStatus.icon = findContact.iconBitmap;
					contactStatus.diplayname = findContact.toString();
					contactStatus.id = findContact.id;
					if (ContactStatus.debuging) {
						Log.e(LOG_TAG, "get status: " + contactStatus.phone);
					}

					// In debug mode ctx is cast to Contacts, so the instance must have been
					// created from that activity, or a ClassCastException ends the loop.
					if (ContactStatus.debuging) {
						((Contacts) ctx).statusListener.getUser();
						Log.e(LOG_TAG, User.usersid.toString());

					}

				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing URL or an unparsable row, ends the fetch without a
			// message.
			e.getMessage();
		}

	}

	public boolean deleteGroup(Long rowId) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = openDB();
			// The group's contacts are removed before the group, so no contact remains with a
			// deleted groupId. The result reports only whether the group row existed.
			db.delete(CONTACT_TABLE_NAME, "groupId=" + rowId, null);
			int count = db.delete(GROUP_TABLE_NAME, KEY_ROWID + "=" + rowId,
					null);
			return count > 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
