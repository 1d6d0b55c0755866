/*
 * Lets the user create or edit one contact with a name, a phone number, a group and an icon, and
 * stores it through LocalAccessor. onCreate reads the row id and group position from an
 * ACTION_EDIT intent. The init methods then wire the buttons, fill the group and local-contact
 * spinners and, when a row is being edited, load its stored fields. An icon comes from the bundled
 * picker (request 1), the camera (request 2) or the gallery (request 4); photos pass through
 * cropping (request 3), are saved under Hi8Image on external storage and are uploaded. iconBitmap
 * holds the current choice and savedIconBitmap the stored one, so a replaced choice is deleted at
 * once, while the stored icon is deleted only after saveContact has written the new one.
 */
package cn.hi8.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.hi8.R;
import cn.hi8.api.IconAccessor;
import cn.hi8.api.LocalAccessor;
import cn.hi8.model.Contact;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Group;
import cn.hi8.model.LocalContact;
import cn.hi8.model.User;
import cn.hi8.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ContactEdit extends BaseActivity {
	private static final String LOG_TAG = "ContactEdit";

	private EditText firstname;

	private LocalAccessor localAccessor;
	private IconAccessor iconAccessor;
	private ImageView icon;

	private ProgressDialog progressDialog;
	/**
	 * File name of the icon currently chosen. Names longer than 10 characters are photos saved
	 * locally and uploaded; shorter names are bundled icons such as 01.png. It is null until an
	 * icon is picked or a stored contact is loaded.
	 */
	private String iconBitmap;
	/** The icon of the stored contact: it goes only once a save has replaced it. */
	private String savedIconBitmap;

	private Button local_icon;
	private Button camera_icon;
	private Button album_icon;

	private Button saveBtn;
	private Button cancelBtn;

	private EditText phone;
	/**
	 * Built by validate from the form and read by the save thread, so it exists only after a
	 * successful validate.
	 */
	private Contact contact;

	/**
	 * Row id of the contact being edited, null when creating one; after a save it holds the id
	 * returned by updateContact.
	 */
	private Long rowid;

	private TextView pickup;

	private Spinner groupSpinner;
	/**
	 * Taken from the selected row's view id, which SimpleAdapter.getView sets to that group's id.
	 */
	private Long groupid;
	/**
	 * Index of the selected group, -1 until the intent or a spinner selection sets it; it is sent
	 * back to the caller as newgposition.
	 */
	private int groupPosition = -1;
	private int iconid;

	private Spinner phoneSpinner;
	/**
	 * Every phone number of the local contact picked in phoneSpinner, offered by the context menu;
	 * null when no contact is picked.
	 */
	private String[] phoneList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		Intent intent = getIntent();
		localAccessor = LocalAccessor.getInstance(this);
		iconAccessor = new IconAccessor();

		final String action = intent.getAction();
		// Only an edit intent names a row to load; without extras rowid stays null and the form
		// starts as it does for a new contact.
		if (action != null && action.equals(Intent.ACTION_EDIT)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				rowid = extras.getLong("id");
				groupPosition = extras.getInt("gposition");
			}

		}
		icon = (ImageView) findViewById(R.id.contact_icon);
		// A launch with no action shows the default header icon; any other action leaves the
		// view's background as the layout sets it.
		if (action == null) {
			icon.setBackgroundResource(R.drawable.header_01);
		}

		// initEditTexts selects groupPosition in groupSpinner, so the group spinner must be built
		// before it runs.
		initButtons();
		initGroupSpinner();
		initPhoneSpinner();
		initEditTexts();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Call and end-call are consumed so they do nothing on this screen; other keys get the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_CALL:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each number becomes one item whose id equals its index in phoneList;
		// onContextItemSelected uses that id to copy the number into the phone field.
		if (phoneList != null) {
			menu.setHeaderTitle(R.string.phone_list_title);
			for (int i = 0; i < phoneList.length; i++) {
				menu.add(0, i, i, phoneList[i]);
			}
			if (ContactStatus.debuging)
				Log.d(LOG_TAG, "Initailed Context Menu");
		} else
			return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (phoneList != null)
			phone.setText(phoneList[item.getItemId()]);
		return true;
	}

	/**
	 * Replaces whatever was typed with the name and number of the local contact picked in
	 * phoneSpinner.
	 */
	private void setContactInfo(LocalContact localcontact) {
		firstname.setText(localcontact.firstName);
		phone.setText(localcontact.phoneNum);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "resultCode = 0");

		// Request 1 is the bundled icon picker, which returns the chosen resource id under
		// iconBitmap; the id is shown as the background after any photo bitmap is cleared.
		if (requestCode == 1 && resultCode != RESULT_CANCELED) {

			Bundle bundle = data.getExtras();
		
			iconid = bundle.getInt("iconBitmap");
			icon.setImageBitmap(null);
			icon.setBackgroundResource(iconid);
			IconAccessor ia = new IconAccessor();
			// Only names longer than 10 characters are treated as uploaded photos and deleted on
			// the server. A photo name is "<usersid>_" plus 14 digits plus ".png", at least 20
			// characters, while a bundled name such as "01.png" has 6. The stored contact's icon
			// stays until a save replaces it.
			if (iconBitmap != null && iconBitmap.length() > 10 && !iconBitmap.equals(savedIconBitmap)) {
				ia.DeleteFile(iconBitmap);
			}
			// The previous choice's local file is also removed, unless it is the stored contact's
			// icon. A bundled name is removed only if a file with that name exists there.
			File delfile = new File(Environment.getExternalStorageDirectory()
					+ "/Hi8Image/" + iconBitmap);
			if (delfile.exists() && !delfile.getName().equals(savedIconBitmap)) {
				delfile.delete();
			}
			// map the chosen icon resource id to its file name
			switch (iconid - 2130837549) {
			// A difference of 1 gives 01.png, and so on up to 27, which gives 27.png; any other
			// difference leaves iconBitmap unchanged.
			case 1:
				iconBitmap = "01.png";
				break;
			case 2:
				iconBitmap = "02.png";
				break;
			case 3:
				iconBitmap = "03.png";
				break;
			case 4:
				iconBitmap = "04.png";
				break;
			case 5:
				iconBitmap = "05.png";
				break;
			case 6:
				iconBitmap = "06.png";
				break;
			case 7:
				iconBitmap = "07.png";
				break;
			case 8:
				iconBitmap = "08.png";
				break;
			case 9:
				iconBitmap = "09.png";
				break;
			case 10:
				iconBitmap = "10.png";
				break;
			case 11:
				iconBitmap = "11.png";
				break;
			case 12:
				iconBitmap = "12.png";
				break;
			case 13:
				iconBitmap = "13.png";
				break;
			case 14:
				iconBitmap = "14.png";
				break;
			case 15:
				iconBitmap = "15.png";
				break;
			case 16:
				iconBitmap = "16.png";
				break;
			case 17:
				iconBitmap = "17.png";
				break;
			case 18:
				iconBitmap = "18.png";
				break;
			case 19:
				iconBitmap = "19.png";
				break;
			case 20:
				iconBitmap = "20.png";
				break;
			case 21:
				iconBitmap = "21.png";
				break;
			case 22:
				iconBitmap = "22.png";
				break;
			case 23:
				iconBitmap = "23.png";
				break;
			case 24:
				iconBitmap = "24.png";
				break;
			case 25:
				iconBitmap = "25.png";
				break;
			case 26:
				iconBitmap = "26.png";
				break;
			case 27:
				iconBitmap = "27.png";
				break;

			}

		}

		// Request 3 is the crop result from startPhotoZoom. Because return-data is set, the 100 by
		// 100 bitmap arrives in the data extra.
		if (requestCode == 3 && resultCode != RESULT_CANCELED) {
			if (data != null) {

				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					String power = Environment.getExternalStorageState();
					// Without mounted external storage the photo is neither saved nor shown, and
					// the current icon stays.
					if (!power.equals(Environment.MEDIA_MOUNTED)) {
						Log.i("TestFile",
								"SD card is not avaiable/writeable right now.");
						return;
					}
					DateFormat formatter = new DateFormat();
					// The name is the user's id, an underscore, the 14 yyyyMMddhhmmss digits and
					// .png; for example, a user id of 42 gives 42_ followed by those digits, which
					// is well over the 10 characters that mark an upload.
					String dateString = formatter.format("yyyyMMddhhmmss",
							Calendar.getInstance(Locale.CHINA))
							+ ".png";
					dateString = User.usersid + "_" + dateString;
					String name = dateString;
					String path = Environment.getExternalStorageDirectory()
							+ "/";
					File timg = new File(path + "Hi8Image" + "/");

					// The Hi8Image folder is created on first use, and the result of mkdirs is
					// only logged.
					if (!timg.exists()) {
						boolean dres = timg.mkdirs();
						Log.i("create dir", "" + dres);
					}

					path = timg.getAbsolutePath() + "/" + name;
					System.out.println(path);

					// The bitmap is written as JPEG at quality 50 under the .png name. A write
					// failure is only printed, and the icon still updates below.
					if (photo != null) {
						BufferedOutputStream bos;
						try {
							bos = new BufferedOutputStream(
									new FileOutputStream(path));
							photo.compress(Bitmap.CompressFormat.JPEG, 50, bos);
							bos.flush();
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A photo is shown as the image with the background cleared, the reverse of
					// request 1.
					icon.setBackgroundResource(0);
					icon.setImageBitmap(photo);
					IconAccessor ia = new IconAccessor();
					// As in request 1, the previous choice is deleted on the server when it is an
					// uploaded name and from local storage, unless it is the stored contact's
					// icon.
					if (iconBitmap != null && iconBitmap.length() > 10 && !iconBitmap.equals(savedIconBitmap)) {
						ia.DeleteFile(iconBitmap);
					}
					File delfile = new File(
							Environment.getExternalStorageDirectory()
									+ "/Hi8Image/" + iconBitmap);
					if (delfile.exists() && !delfile.getName().equals(savedIconBitmap)) {
						delfile.delete();
					}
					// iconBitmap switches to the new name only after the previous choice has been
					// removed locally and on the server; the stored contact's icon goes at save.
					iconBitmap = dateString;
					// The saved file is read back and uploaded under the same name, so the server
					// copy and the local copy share one name. If reading fails, bytes stays null
					// and is passed to UploadFile as it is.
					File newfile = new File(path);
					byte[] bytes = null;
					try {
						bytes = iconAccessor.getBytesFromFile(newfile);
					} catch (IOException e) {
						e.printStackTrace();
					}
					iconAccessor.UploadFile(dateString, bytes);
				}

			}

		}
		// Request 4 is the gallery pick; the chosen image goes straight to cropping, and the crop
		// comes back as request 3.
		if (requestCode == 4 && resultCode != RESULT_CANCELED) {
			Uri originalUri = data.getData(); // 获得图片的uri

			startPhotoZoom(originalUri);

		}

		// Request 2 is the camera. Its bitmap from the data extra is saved under a
		// yyyyMMdd_hhmmss.png name in Hi8Image, and that file is then handed to cropping, which
		// returns as request 3.
		if (requestCode == 2 && resultCode != RESULT_CANCELED) {
			String sdStatus = Environment.getExternalStorageState();
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				Log.i("TestFile", "SD card is not avaiable/writeable right now.");
				return;
			}
			DateFormat formatter = new DateFormat();
			String dateString = formatter.format("yyyyMMdd_hhmmss",
					Calendar.getInstance(Locale.CHINA))
					+ ".png";
			Toast.makeText(this, dateString, Toast.LENGTH_LONG).show();

			Bundle bundle = data.getExtras();
			Bitmap bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式
			String name = dateString;
			String path = Environment.getExternalStorageDirectory() + "/";
			File timg = new File(path + "Hi8Image" + "/");

			if (!timg.exists()) {
				boolean dres = timg.mkdirs();
				Log.i("create dir", "" + dres);
			}

			path = timg.getAbsolutePath() + "/" + name;
			System.out.println(path);

			if (bitmap != null) {
				BufferedOutputStream bos;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(path));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					bos.flush();
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Cropping is started on the file path whether or not the write above succeeded.
			startPhotoZoom(Uri.fromFile(new File(timg, name)));
		}
	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 100 by 100 pixels and returned as a
	 * bitmap in the result data; onActivityResult receives it as request 3.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);

	}

	/**
	 * Binds the name and phone fields. When a row is being edited they are filled from the stored
	 * contact; for a new contact only iconid gets the default header.
	 */
	private void initEditTexts() {
		firstname = (EditText) findViewById(R.id.contact_firstname);
		phone = (EditText) findViewById(R.id.contact_phone);

		if (rowid != null) {
			try {

				Contact contact = localAccessor.getContact(rowid);
				// Restoring the stored name lets a save delete the old photo once replaced and
				// lets validate keep it unchanged.
				iconBitmap = contact.iconBitmap;
				savedIconBitmap = iconBitmap;
				firstname.setText(contact.firstName);
				phone.setText(contact.phoneNum);
				// Restores the group index passed by the caller, which relies on the adapter that
				// initGroupSpinner has set.
				groupSpinner.setSelection(groupPosition);

			} catch (Exception e) {
				if (ContactStatus.debuging)
					Log.e(LOG_TAG, "Get Contact Error", e);
			}
		} else {

			iconid = R.drawable.header_01;

		}

	}

	/**
	 * Wires the three icon sources plus save and cancel. Each picker starts with its own request
	 * code, and onActivityResult dispatches on that code.
	 */
	private void initButtons() {
		local_icon = (Button) findViewById(R.id.contact_pickup);
		local_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContactEdit.this, Icons.class);
				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "ContactEdit activity go to Icons");
				}
				startActivityForResult(intent, 1);

			}
		});
		camera_icon = (Button) findViewById(R.id.camera_pickup);
		camera_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// Without an output file the camera returns a small bitmap in its data extra,
				// which request 2 reads.
				startActivityForResult(intent, 2);

			}
		});
		album_icon = (Button) findViewById(R.id.album_pickup);
		album_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 起动相册程序
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 4);

			}
		});
		saveBtn = (Button) findViewById(R.id.contact_save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Saving runs only after validate has built contact from the form.
				if (validate()) {
					saveContact();
				}
			}
		});

		cancelBtn = (Button) findViewById(R.id.contact_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "Edit Contact Canceled");
				// Cancel returns RESULT_CANCELED with no data and leaves the stored row as it was.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	/**
	 * Checks the name first and then the phone. The first failure shows its warning, focuses its
	 * field and returns false. A phone needs more than 10 characters, so 12345678901 (11
	 * characters) passes and 1234567890 (10 characters) does not.
	 */
	private boolean validate() {
		boolean valid = false;
		String fname = firstname.getText().toString();
		String ph = phone.getText().toString();

		if (fname != null && fname.length() > 0) {
			if (ph != null && ph.length() > 10) {
				// On success contact is rebuilt from scratch; its id is null for a new contact.
				contact = new Contact();
				contact.id = rowid;
				// With no icon chosen, the first bundled icon is used, and iconBitmap keeps that
				// name.
				if (iconBitmap == null)
					iconBitmap = "01.png";
				contact.iconBitmap = iconBitmap;
				contact.firstName = fname;
				contact.phoneNum = ph;
				contact.groupId = groupid;
				valid = true;
			} else {
				buildWarningDialog(R.string.validate_phone_empty_message, null);
				if (ContactStatus.debuging)
					Log.w(LOG_TAG, "Phone Number Is Empty");
				phone.requestFocus();
			}
		} else {
			buildWarningDialog(R.string.validate_firstname_message, null);
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "First Name Is Empty");
			firstname.requestFocus();
		}
		return valid;
	}

	/**
	 * 保存通讯录信息，并显示进度框.
	 */
	private void saveContact() {
		// The progress dialog stays up until the worker thread dismisses it, whether the save
		// succeeds or fails.
		progressDialog = ProgressDialog.show(ContactEdit.this,
				getString(R.string.wait),
				getString(R.string.save_progress_message), true);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Everything up to and including +86 is cut off, so +8612345678901 is stored
					// as 12345678901.
					if (contact.phoneNum.contains("+86")) {
						if (ContactStatus.debuging)
							Log.w(LOG_TAG, "contain +86");

						String phonefirst = contact.phoneNum;

						int beginlength = phonefirst.indexOf("+86");
						contact.phoneNum = phonefirst.substring(beginlength
								+ "+86".length());
					}

					// The id returned by updateContact becomes the row id, so a new contact gets
					// its id here and it goes back in the result.
					rowid = localAccessor.updateContact(contact);

					contact.id = rowid;
					// The stored icon is removed only once the row points at a different one. It
					// is deleted on the server when it is an uploaded name, and deleting its local
					// file is tried in either case.
					if (savedIconBitmap != null && !savedIconBitmap.equals(contact.iconBitmap)) {
						if (savedIconBitmap.length() > 10)
							iconAccessor.DeleteFile(savedIconBitmap);
						new File(Environment.getExternalStorageDirectory() + "/Hi8Image/"
								+ savedIconBitmap).delete();
					}
					if (ContactStatus.debuging)
						Log.w(LOG_TAG, "save phone" + " " + contact.phoneNum);

					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Save Contact Success ");

					// The result reuses the launching intent, so its id and gposition extras go
					// back together with the saved contact and newgposition.
					Intent intent = getIntent();
					Bundle extras = intent.getExtras();
					if (extras == null)
						extras = new Bundle();
					intent.putExtra("object", contact);
					// 添加用户修改后所在组的位置
					extras.putInt("newgposition", groupPosition);
					intent.putExtras(extras);
					setResult(RESULT_OK, intent);
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Go to Contacts Activity");
					finish();

				} catch (Exception e) {
					buildWarningDialog(R.string.save_contact_failed_alert, null);
					if (ContactStatus.debuging) {
						Log.e(LOG_TAG, "Save Contact Error: ", e);
					}
				}
				progressDialog.dismiss();
			}
		};
		thread.start();
	}

	/**
	 * 初始化分组信息.
	 */
	private void initGroupSpinner() {
		// Fills the group spinner with the groups' display strings and keeps the list in the
		// adapter so getView can tag each row with its group's id. A failure is only logged.
		try {
			groupSpinner = (Spinner) findViewById(R.id.contact_groupspinner);
			ArrayList<Group> groups = localAccessor.getAllGroup();
			SimpleAdapter spinnerArrayAdapter = new SimpleAdapter(this,
					StringUtils.toStringArray(groups));
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerArrayAdapter.groups = groups;
			groupSpinner.setAdapter(spinnerArrayAdapter);
			groupSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The group id is read back from the row's view id rather than looked
							// up by position.
							groupid = new Long(view.getId());
							groupPosition = position;
							if (ContactStatus.debuging)
								Log.d(LOG_TAG, "Select Group Position is "
										+ groupPosition);
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Initial Group Spinner ERROR", e);
		}
	}

	/**
	 * 初始化通讯录列表.
	 */
	private void initPhoneSpinner() {
		// Offers the device's local contacts so one can be copied into the form, and registers the
		// spinner for the context menu that lists the picked contact's numbers.
		try {
			phoneSpinner = (Spinner) findViewById(R.id.contact_phonespinner);
			LocalContact[] localcontacts = localAccessor
					.getAllLocalContact(this);
			if (localcontacts != null) {
				// The first entry's label is replaced with the select prompt, so that entry serves
				// as the spinner's placeholder.
				localcontacts[0].setDisplayName(getString(R.string.select_local_contact));
				SimpleAdapter contactSpinnerArrayAdapter = new SimpleAdapter(
						this, StringUtils.toStringArray(localcontacts));
				contactSpinnerArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				contactSpinnerArrayAdapter.localcontacts = localcontacts;
				phoneSpinner.setAdapter(contactSpinnerArrayAdapter);
				phoneSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Long localcontactId = new Long(view.getId());
								// A row with a negative id loads nothing and clears phoneList, so
								// the context menu stays empty; any other row fills the name and
								// phone fields and loads all of that contact's numbers.
								if (localcontactId > -1) {
									phoneList = localAccessor.getAllPhoneNums(
											ContactEdit.this, localcontactId);
									LocalContact localContact = localAccessor
											.getLocalContact(ContactEdit.this,
													localcontactId);
									setContactInfo(localContact);
									if (ContactStatus.debuging)
										Log.d(LOG_TAG, "Get Local Phone Number");
								} else
									phoneList = null;
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			} else {
				// With no local contacts, a single disabled entry with id 0 shows the no-contact
				// message, so the adapter still has a contact to tag its row with.
				localcontacts = new LocalContact[1];
				localcontacts[0] = new LocalContact();
				localcontacts[0].id = Long.valueOf(0);
                localcontacts[0].setDisplayName(getString(R.string.no_local_contact));
				localcontacts[0].hasPhone = false;
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "Initial Empty Local Phone Spinner ");
				SimpleAdapter contactSpinnerArrayAdapter = new SimpleAdapter(
						this, StringUtils.toStringArray(localcontacts));
				contactSpinnerArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				contactSpinnerArrayAdapter.localcontacts = localcontacts;
				phoneSpinner.setAdapter(contactSpinnerArrayAdapter);
				phoneSpinner.setFocusable(false);
				phoneSpinner.setEnabled(false);
				phoneSpinner.setSelection(0);
			}
		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Initial Local Phone Spinner ERROR", e);
		}
		// Registration happens even when the setup above failed; onCreateContextMenu adds nothing
		// while phoneList is null.
		registerForContextMenu(phoneSpinner);
	}

	/**
	 * Array adapter shared by both spinners. Each row's view id is set to an id: the group's id
	 * when groups is set, otherwise the local contact's id at that position. The strings passed in
	 * must line up index by index with whichever array is set.
	 */
	private class SimpleAdapter extends ArrayAdapter<String> {
		LocalContact[] localcontacts;
		ArrayList<Group> groups;

		SimpleAdapter(Activity context, String[] displayinfo) {
			super(context, android.R.layout.simple_spinner_item, displayinfo);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			if (groups == null){
				row.setId(localcontacts[position].id.intValue());
            }else{
				row.setId(groups.get(position).id.intValue());
            }
			return row;

		}

		/**
		 * Returns the index of the group whose id matches, or 0 when none does.
		 */
		int selectionByGroupId(Long groupId) {
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).id == groupId)
					return i;
			}
			return 0;
		}

	}
}
