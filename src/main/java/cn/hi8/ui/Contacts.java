/*
 * Shows the user's contacts as an expandable list of groups read from the local database through
 * LocalAccessor, with search, group creation, contact add, edit and delete, group calls and group
 * SMS. onCreate shows a progress dialog and, when online, may reload groups and contacts from the
 * web service on a background thread. getAllContacts and getSearchContacts then read groups on
 * worker threads and post the list build to handler. Each list build creates a new ContactAdapter
 * over the static contacts array and starts a status refresh, and that refresh's thread dismisses
 * the dialog when it ends. Check-box mode lives in the static ContactStatus fields
 * isActiveCheckBox and selectedCheckBox, which the buttons and refreshBtns read. Status changes
 * reach rows through statusChanged, and SMS results arrive through two receivers registered in
 * onCreate and removed in onDestroy.
 */
package cn.hi8.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.hi8.R;
import cn.hi8.api.IconAccessor;
import cn.hi8.api.LocalAccessor;
import cn.hi8.api.MainService;
import cn.hi8.api.Protocol;
import cn.hi8.api.StatusListener;
import cn.hi8.model.Contact;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.ContactsRowItem;
import cn.hi8.model.Group;
import cn.hi8.model.User;
import cn.hi8.util.CheckUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements StatusChangedListener because onCreate registers this activity with statusListener,
 * which then calls statusChanged for each status update.
 */
public class Contacts extends BaseActivity implements
		StatusListener.StatusChangedListener {
	private static final String LOG_TAG = "Contacts";
	/**
	 * Dialog ids for showEditDialog: GROUP_ACTION_CREATE opens the group-name dialog and
	 * GROUP_ACTION_SMS opens the group SMS dialog. Any other id shows nothing.
	 */
	private final static int GROUP_ACTION_CREATE = 1000;
	private final static int GROUP_ACTION_SMS = 2000;

	/**
	 * Replaced by a new ContactAdapter on every list build, so any adapter state is lost whenever
	 * the list is rebuilt.
	 */
	public ContactAdapter adapter;
	ExpandableListView contactList;
	/**
	 * Written by the worker threads in getAllContacts and getSearchContacts. The add and group
	 * buttons read it to decide whether any group exists yet.
	 */
	private ArrayList<Group> groups;
	private LocalAccessor localAccessor;

	private Button addBtn;
	private TextView contactsTitle;
	private Button groupBtn;
	private Button groupSMSBtn;
	private EditText search;
	private GestureDetector gestureDetector;
	private ImageView dosearch;
	private ImageView searchdel;

	/**
	 * Updated from the search box on every text change and editor action, then read on a worker
	 * thread by getSearchContacts and by the posted initSearchList runnable.
	 */
	private String searchText;
	/**
	 * Filled by the create-group dialog right before saveGroup reads it.
	 */
	private String groupName;
	/**
	 * Row id that updateGroup returned for the last saved group; saveGroup also copies it into the
	 * group's id.
	 */
	private Long rowid;

	public Button getAddBtn() {
		return addBtn;
	}

	public Button getSMSBtn() {
		return groupSMSBtn;
	}

	public TextView getTitile() {
		return contactsTitle;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void init() {
		super.init();
	};

	/**
	 * Redraws the current adapter's data without rebuilding the list or reading the database
	 * again.
	 */
	public void refresh(Object... param) {
		super.refresh(param);
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * The reinit and both downloads run synchronously on the calling thread. Only the final
	 * getAllContacts moves to a worker thread, so the method returns before the list is rebuilt.
	 */
	public void refreshContacts(Object... param) {
		this.localAccessor.reInitDB();
		localAccessor.getGroupFromWebService();
		localAccessor.getContactsFromWebService();
		getAllContacts();
		System.out.println("---------refresh--------------");
	}

	/**
	 * In normal mode this restores the default labels, hides the SMS button and shows the title.
	 * In check-box mode the add button reads as "add" while nothing is selected and as "call" once
	 * selectedCheckBox is above zero. The visibility of the SMS button and title is not changed in
	 * that branch.
	 */
	private void refreshBtns() {
		if (!ContactStatus.isActiveCheckBox) {
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "not actived");
			groupBtn.setText(R.string.contacts_group_btn);
			addBtn.setText(R.string.contacts_add_btn);
			groupSMSBtn.setVisibility(View.GONE);
			contactsTitle.setVisibility(View.VISIBLE);
		} else {
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "actived");
			groupBtn.setText(R.string.groupcall_done_btn);
			if (ContactStatus.selectedCheckBox == 0) {
				addBtn.setText(R.string.groupcall_add_btn);
			} else {
				addBtn.setText(R.string.groupcall_call_btn);
			}
		}

	}

	/** {@inheritDoc} */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		MainService.allActivity.add(this);
		// Registered before any status refresh starts, so updates produced by
		// refreshStatusFromWebService and refreshStatusCallingStatus reach statusChanged.
		statusListener.setStatusChangedListener(this);
		localAccessor = LocalAccessor.getInstance(this);
		// Starts empty and is replaced by the adapter's selected phones each time the SMS dialog
		// opens.
		sPhone = new ArrayList<String>();

		contactList = (ExpandableListView) findViewById(R.id.contacts_list);

		// The dialog stays up until a list build's status thread dismisses it, or until timeOut or
		// reloadIfStillLoading dismisses it when they find it still showing.
		progressDialog = ProgressDialog.show(this,
				getString(R.string.wait),
				getString(R.string.contact_progress_message), true);
		// The loading thread runs only when the network check passes and statusListener reports a
		// connection. Otherwise the base class's handler() is called, and onCreate itself starts
		// no list load.
		if(CheckUtils.checkNetwork(this)&&statusListener.isConnected()){
			new Thread(new Runnable() {
				public void run() {
					try {
						// After a login, an empty local contact table triggers a full reload: the
						// database is reinitialized first, then groups are fetched, then contacts.
						if (ContactStatus.loginStatus == true
								&& localAccessor.isContactEmpty() == true) {
							localAccessor.reInitDB();
							localAccessor.getGroupFromWebService();
							localAccessor.getContactsFromWebService();
						}
						// Login.changed forces the same reload and is then cleared, so later
						// creations skip it. If both conditions hold, the data is downloaded
						// twice.
						if (Login.changed == true) {
							localAccessor.reInitDB();
							localAccessor.getGroupFromWebService();
							localAccessor.getContactsFromWebService();
							Login.changed = false;
						}
						// getAllContacts only starts its own thread, so this thread goes straight
						// on to start the ten-second check.
						getAllContacts();
						// Ten seconds after loading, reloadIfStillLoading reloads everything from the web service
						// if the progress dialog is still showing, meaning no list build has
						// dismissed it yet.
						new Thread(new Runnable() {
							public void run() {
								try {
									// An interrupt is ignored, so the check simply runs early.
									TimeUnit.SECONDS.sleep(10);
								} catch (InterruptedException e) {

								}
								reloadIfStillLoading();

							}
						}).start();

					} catch (Exception e) {
						if (ContactStatus.debuging)
							Log.e(LOG_TAG, "refreshContactsFromWebService error", e);
					}
				}
			}).start();
		}else{
			handler();
		}

		// The SMS manager and both PendingIntents are created once per activity and passed to
		// adapter.groupSMS for every group message.
		sms = SmsManager.getDefault();
		sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
		deliveredPI = PendingIntent
				.getBroadcast(this, 0, new Intent(DELIVERED), 0);

		contactsTitle = (TextView) findViewById(R.id.contacts_txt);
		groupSMSBtn = (Button) findViewById(R.id.contacts_groupSMS_btn);
		// Opens the group SMS dialog, which takes its recipients from the adapter's current
		// selection.
		groupSMSBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				showEditDialog(GROUP_ACTION_SMS);
			}
		});

		addBtn = (Button) findViewById(R.id.contacts_addcontact_btn);
		// The add button behaves in one of four ways. In normal mode with at least one group, it
		// opens ContactEdit for a new contact (request code 1, handled by the add branch of
		// onActivityResult). In normal mode with no groups, it opens the create-group dialog. In
		// check-box mode with nothing selected, it also offers group creation. With a selection,
		// it asks to confirm a group call.
		addBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!ContactStatus.isActiveCheckBox) {
					if (groups != null && groups.size() > 0) {
						Intent i = new Intent(Contacts.this, ContactEdit.class);
						if (ContactStatus.debuging)
							Log.i(LOG_TAG, "Contacts activity go to ContactEdit");
						startActivityForResult(i, 1);
					} else {
						showEditDialog(GROUP_ACTION_CREATE);
					}
				} else {
					if (ContactStatus.selectedCheckBox == 0) {
						showEditDialog(GROUP_ACTION_CREATE);
					} else {
						AlertDialog.Builder comfire = new AlertDialog.Builder(
								Contacts.this);
						comfire.setTitle(R.string.contact_group_call_title);
						comfire.setMessage(getString(R.string.contact_group_call_message));
						comfire.setPositiveButton(R.string.go_btn,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										try {
											// After the call, the list is redrawn and check-box
											// mode is left. An exception is only logged, so the
											// mode stays active when the call fails.
											adapter.groupCallAllGroup();
											adapter.notifyDataSetChanged();
											ContactStatus.isActiveCheckBox = false;
											refreshBtns();
										} catch (Exception e) {
											if (ContactStatus.debuging)
												Log.e(LOG_TAG,
														"Group Call Error", e);
										}
									}
								});
						comfire.setNegativeButton(R.string.cancel_btn,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();
									}
								});
						comfire.create().show();
					}
				}
			}
		});

		// 组按钮
		groupBtn = (Button) findViewById(R.id.contacts_grouplist_btn);
		// Toggles check-box mode. Entering it resets the selection count and relabels the buttons.
		// Leaving it also hides the SMS button and shows the title again. The list is redrawn only
		// when groups exist, so rows pick up the new mode.
		groupBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!ContactStatus.isActiveCheckBox) {
					groupBtn.setText(R.string.groupcall_done_btn);
					ContactStatus.selectedCheckBox = 0;
					addBtn.setText(R.string.groupcall_add_btn);
					ContactStatus.isActiveCheckBox = true;
					if (groups != null && groups.size() > 0) {
						adapter.notifyDataSetChanged();
					}
				} else {
					ContactStatus.selectedCheckBox = 0;
					groupSMSBtn.setVisibility(View.GONE);
					contactsTitle.setVisibility(View.VISIBLE);
					groupBtn.setText(R.string.contacts_group_btn);
					addBtn.setText(R.string.contacts_add_btn);
					ContactStatus.isActiveCheckBox = false;
					if (groups != null && groups.size() > 0) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		search = (EditText) findViewById(R.id.search);
		// Touching the box shows the clear icon. Returning false lets the EditText still handle
		// the touch for focus and cursor placement.
		search.setOnTouchListener((new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				searchdel.setVisibility(View.VISIBLE);
				return false;
			}
		}));

		// Runs the same search as a text change. Returning false leaves the default editor action
		// handling in place.
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				searchText = search.getText().toString();
				getSearchContacts();
				return false;
			}
		});

		// Every change runs a search, including the change made by setText(null). An empty query
		// makes getSearchContacts show the whole list.
		search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchText = search.getText().toString();
				getSearchContacts();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		searchdel = (ImageView) findViewById(R.id.search_del);
		searchdel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setText(null) triggers the TextWatcher with an empty query, which already loads
				// the whole list. getAllContacts below starts a second full load.
				search.setText(null);
				searchdel.setVisibility(View.GONE);
				getAllContacts();
			}
		});

		// isActiveCheckBox is static and can keep its value from an earlier instance, so
		// refreshBtns labels the buttons for whichever mode is current.
		ContactStatus.selectedCheckBox = 0;
		refreshBtns();
		// Built once here and attached to the list view on every rebuild, so swipe gestures keep
		// working after a search or reload.
		gestureDetector = new GestureDetector(new MyGestureListener(Contacts.this,contactList));
		//注册短信接收
		receiverSMSInfo();
	}

	/**
	 * The create dialog hands the typed name to saveGroup through the groupName field. The SMS
	 * dialog sends to the phones captured when it opened. An empty message shows a warning whose
	 * button reopens the dialog, and this repeats until a message is entered or the user cancels.
	 */
	public void showEditDialog(int id) {
		if (id == GROUP_ACTION_CREATE) {
			final EditText groupname = new EditText(Contacts.this);
			AlertDialog.Builder saver = new AlertDialog.Builder(Contacts.this);
			saver.setView(groupname);
			saver.setTitle(R.string.save_group_add_title);
			groupname.setHint(R.string.save_groupname_hint);
			saver.setPositiveButton(R.string.save_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							groupName = groupname.getText().toString();
							dialog.dismiss();
							saveGroup();
						}
					});
			saver.setNegativeButton(R.string.cancel_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			saver.create().show();

		} else if (id == GROUP_ACTION_SMS) {
			final EditText edtInput = new EditText(Contacts.this);
			AlertDialog.Builder sendSMS = new AlertDialog.Builder(Contacts.this);
			sendSMS.setView(edtInput);
			sendSMS.setTitle(R.string.send_group_SMS_title);
			edtInput.setHint(R.string.send_SMS_hint);
			// Recipients are fixed when the dialog is built, so a selection changed while the
			// dialog is open does not affect who receives the message.
			sPhone = adapter.getSelectedPhone();
			sendSMS.setPositiveButton(R.string.send_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String msg = edtInput.getText().toString();
							// Check-box mode is left only after a non-empty message has been
							// handed to the adapter. Cancelling keeps the selection and the mode.
							if (msg != null && msg.length() > 0) {
								adapter.groupSMS(msg, sPhone, sms, sentPI, deliveredPI);
								ContactStatus.isActiveCheckBox = false;
								refreshBtns();
							} else {
								buildWarningDialog(
										R.string.validate_sms_message,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												showEditDialog(GROUP_ACTION_SMS);
												dialog.dismiss();
											}
										});
								if (ContactStatus.debuging)
									Log.w(LOG_TAG, "Send SMS Error: msg is empty");
							}
						}
					});
			sendSMS.setNegativeButton(R.string.cancel_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			sendSMS.create().show();
		}

	}

	/**
	 * An empty or null name shows a warning that reopens the create dialog. Otherwise the group is
	 * saved locally first to get its row id, added to the list, and then sent to the web service.
	 * Any exception shows the failure warning, and steps that already ran stay done; for example,
	 * the local save remains when the web insert fails.
	 */
	private void saveGroup() {
		if (groupName != null && groupName.length() > 0) {
			Group group = new Group();
			group.name = groupName;
			try {
				rowid = localAccessor.updateGroup(group);
				group.id = rowid;
				// Without an adapter the group cannot be appended, so the whole list is loaded
				// from the database instead, and that load includes the group just saved.
				if (adapter == null)
					getAllContacts();
				else
					adapter.addGroup(group);
				localAccessor.insertGroupToWebService(group);
				if (ContactStatus.debuging)
					Log.i(LOG_TAG, "Save Group Success ");
			} catch (Exception e) {
				buildWarningDialog(R.string.save_group_failed_alert, null);
				if (ContactStatus.debuging)
					Log.e(LOG_TAG, "Save Group Error: ", e);
			}
		} else {
			buildWarningDialog(R.string.validate_groupname_message,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showEditDialog(GROUP_ACTION_CREATE);
							dialog.dismiss();
						}
					});
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "Save Group Error: group name is empty");
		}
	}

	/**
	 * Deletes only the local group row. Failures are logged and not reported to the caller.
	 */
	public void deleteInSQLite(Long rowid) {
		try {
			localAccessor.deleteGroup(rowid);
		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Delete Group Error", e);
		}
	}

	/**
	 * Back is always consumed here and opens the exit dialog instead of closing the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU_EXIT is a dialog id from the base class; this line opens that dialog through
		// showDialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(MENU_EXIT);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 从数据库获取该账号的联系人列表
	private void getAllContacts() {
		// An empty or null group list builds nothing, so the previous list and the progress dialog
		// stay as they are.
		new Thread() {
			public void run() {
				try {
					groups = localAccessor.getAllGroup();
					if (groups != null && groups.size() > 0) {
						initExpandList();
					}
				} catch (Exception e) {
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Get Contacts Error", e);
				}
			}
		}.start();
	}

	private void getSearchContacts() {
		new Thread() {
			public void run() {
				try {
					// Groups are read again on each keystroke, so a search always filters fresh
					// database data rather than the last filtered result.
					groups = localAccessor.getAllGroup();
					if (groups != null && groups.size() > 0) {
						if (searchText.length() == 0) // the search text is gone: the whole list, as search_del shows it
							initExpandList();
						else
							initSearchList();
					}
				} catch (Exception e) {
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Get Contacts Error", e);
				}
			}
		}.start();
	}

	private void initExpandList() {
		// The build runs inside a runnable posted to handler. The contacts are read there, a fresh
		// adapter is created, and a status thread is started. On the first build after a login,
		// that thread runs the full web query and clears loginStatus; later builds only replay the
		// listener's cached statuses. The 15-second timer starts before progressDialog.dismiss()
		// runs, and timeOut acts only if the dialog is still showing when the timer fires.
		handler.post(new Runnable() {
			public void run() {
				try {
					contacts = localAccessor.getAllContacts();
					// adapter stays null until the first list build reaches this line. The group
					// SMS dialog and the group call actions dereference it.
					adapter = new ContactAdapter(Contacts.this, groups, contacts);
					contactList.setAdapter(adapter);
					contactList
							.setGroupIndicator(getResources().getDrawable(
									R.drawable.expend_icons));
					contactList.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return gestureDetector.onTouchEvent(event);
						}
					});

					new Thread(new Runnable() {
						public void run() {
							try {
								if (ContactStatus.loginStatus == true) {
									ContactStatus.loginStatus = false;
									refreshStatusFromWebService();
								} else
									refreshStatusCallingStatus();
								new Thread(new Runnable() {
									public void run() {
										try {
											TimeUnit.SECONDS.sleep(15);
										} catch (InterruptedException e) {

										}
										timeOut();

									}

								}).start();

							} catch (Exception e) {
								if (ContactStatus.debuging)
									Log.e(LOG_TAG, "refreshStatusFromWebService error",
											e);
							}
							// Runs whether or not the refresh threw, because the exception is
							// caught just above.
							progressDialog.dismiss();
						}
					}).start();
				} catch (Exception e) {
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Get Contacts Error", e);
				}
			}
		});
	}

	private void initSearchList() {
		// Works like initExpandList, but first removes non-matching contacts from each group's
		// list in place in the static contacts array. The array therefore holds only matches until
		// the next full load.
		handler.post(new Runnable() {
			public void run() {
				try {
					contacts = localAccessor.getAllContacts();
					int num = contacts.length;
					// Queries starting with a digit from '1' to '9' filter on phone number.
					// Anything else, including a leading '0', filters on first name. searchText is non-empty
					// here: getSearchContacts shows the whole list for an empty query.
					if (searchText.toCharArray()[0] > '0' && searchText.toCharArray()[0] < ':') {
						for (int i = 0; i < num; i++) {
							int size = contacts[i].size();

							int b = 0;
							// After each removal, the scan restarts from index 0. For example,
							// with query "13" and phones "138" and "021" in one group, the second
							// phone gives -1 and is removed; the scan restarts, keeps "138", and
							// the group ends with one contact.
							while (b < size) {
								int con = contacts[i].get(b).phoneNum
										.indexOf(searchText);
								if (con == -1) {
									contacts[i].remove(b);
									size = contacts[i].size();
									b = 0;
								} else {
									b++;
								}
							}
						}
					} else {
						for (int i = 0; i < num; i++) {
							int size = contacts[i].size();
							int b = 0;
							while (b < size) {
								// indexOf is a case-sensitive substring test, so "an" keeps "Dan"
								// but drops "Anne". A null firstName throws here, and the
								// exception is logged by the catch below.
								int con = contacts[i].get(b).firstName.indexOf(searchText);
								if (con == -1) {
									contacts[i].remove(b);
									size = contacts[i].size();
									b = 0;
								} else {
									b++;
								}
							}
						}
					}

					adapter = new ContactAdapter(Contacts.this, groups, contacts);
					contactList.setAdapter(adapter);
					contactList
							.setGroupIndicator(getResources().getDrawable(
									R.drawable.expend_icons));
					// Read right after setAdapter, when every group is collapsed, so count equals
					// the number of groups. Each group is then expanded so all matches are
					// visible.
					int count = contactList.getCount();
					for (int i = 0; i < count; i++) {
						contactList.expandGroup(i);
					}
					contactList.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return gestureDetector.onTouchEvent(event);
						}
					});

					new Thread(new Runnable() {
						public void run() {
							try {
								if (ContactStatus.loginStatus == true) {
									ContactStatus.loginStatus = false;
									refreshStatusFromWebService();
								} else
									refreshStatusCallingStatus();
								new Thread(new Runnable() {
									public void run() {
										try {
											TimeUnit.SECONDS.sleep(15);
										} catch (InterruptedException e) {

										}
										timeOut();

									}

								}).start();

							} catch (Exception e) {
								if (ContactStatus.debuging)
									Log.e(LOG_TAG, "refreshStatusFromWebService error",
											e);
							}
							progressDialog.dismiss();
						}
					}).start();
				} catch (Exception e) {
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Get Contacts Error", e);
				}
			}
		});
	}

	/**
	 * Dismisses the dialog and posts a timeout warning, but only when nothing else has dismissed
	 * the dialog first.
	 */
	private void timeOut() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			handler.post(new Runnable() {
				public void run() {
					buildWarningDialog(R.string.contact_progress_timeout_alert,
							null);
				}
			});
		}
	}

	/**
	 * reloadIfStillLoading works only while the progress dialog is still showing. It dismisses the dialog, then
	 * reinitializes the database, downloads groups and contacts again, and rebuilds the list.
	 */
	private void reloadIfStillLoading() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			handler.post(new Runnable() {
				public void run() {
					// The reinit and both downloads run inside the posted runnable on handler's
					// thread. Only getAllContacts moves to a worker thread afterwards. The dialog
					// is already dismissed, so the later dismiss from the status thread has
					// nothing left to close.
					localAccessor.reInitDB();
					localAccessor.getGroupFromWebService();
					localAccessor.getContactsFromWebService();
					getAllContacts();
				}
			});
		}
	}

	/**
	 * Sends the contact id, its group position and its child position to ContactEdit.
	 * onActivityResult reads "gposition" and "position" back, plus "newgposition", to update the
	 * right row.
	 */
	public void editContact(Long id, int newgposition, int position) {
		Intent i = new Intent(this, ContactEdit.class);
		i.setAction(Intent.ACTION_EDIT);
		Bundle params = new Bundle();
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "params " + params.toString() + ", id = " + id);
		params.putLong("id", id);
		params.putInt("gposition", newgposition);
		params.putInt("position", position);
		i.putExtras(params);
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "Go to ContactEdit Activity");
		startActivityForResult(i, 1);
	}

	// 删除联系人
	public void deleteContact(final Contact contact, final int groupPosition,
			final int position, String contactName) {
		AlertDialog.Builder comfire = new AlertDialog.Builder(Contacts.this);
		comfire.setTitle(R.string.delete_contact_title);
		comfire.setMessage(getString(R.string.delete_contact_message) + " "
				+ contactName + " ?");
		comfire.setPositiveButton(R.string.remove_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							localAccessor.deleteContactToWebService(contact);
							localAccessor.deleteContact(contact.id);
							adapter.remove(groupPosition, contact);
							IconAccessor i = new IconAccessor();
							// Only icon names longer than 10 characters are passed to
							// IconAccessor.DeleteFile. The copy under Hi8Image on external storage
							// is checked separately and deleted if it exists.
							if (contact.iconBitmap.length() > 10) {
								i.DeleteFile(contact.iconBitmap);
							}
							
							File file = new File(Environment.getExternalStorageDirectory() + "/Hi8Image/" + contact.iconBitmap);
							if(file.exists()){
								file.delete();
							}
							
						} catch (Exception e) {
							if (ContactStatus.debuging)
								Log.e(LOG_TAG, "Delete Contact Error", e);
						}
					}
				});
		comfire.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		comfire.create().show();
	}

	/**
	 * Confirms and starts a call to the whole selection. Unlike the add button's version, it only
	 * clears isActiveCheckBox and does not redraw the list or relabel the buttons.
	 */
	public void groupCallCheckBox() {
		AlertDialog.Builder comfire = new AlertDialog.Builder(Contacts.this);
		comfire.setTitle(R.string.contact_group_call_title);
		comfire.setMessage(getString(R.string.contact_group_call_message));
		comfire.setPositiveButton(R.string.go_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							adapter.groupCallAllGroup();
							ContactStatus.isActiveCheckBox = false;
						} catch (Exception e) {
							if (ContactStatus.debuging)
								Log.e(LOG_TAG, "Delete Contact Error", e);
						}
					}
				});
		comfire.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		comfire.create().show();
	}

	/**
	 * Confirms and then calls only the group at groupPosition through the adapter. Failures are
	 * logged only.
	 */
	public void groupCall(final int groupPosition) {
		AlertDialog.Builder comfire = new AlertDialog.Builder(Contacts.this);
		comfire.setTitle(R.string.contact_group_call_title);
		comfire.setMessage(getString(R.string.contact_group_call_message));
		comfire.setPositiveButton(R.string.go_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							adapter.groupCall(groupPosition);
						} catch (Exception e) {
							if (ContactStatus.debuging)
								Log.e(LOG_TAG, "Group call Error", e);
						}
					}
				});
		comfire.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		comfire.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "resultCode = 0");
		if (resultCode != RESULT_CANCELED && data != null) {
			String action = data.getAction();
			Bundle extras = data.getExtras();
			int newgroupposition = extras.getInt("newgposition");
			if (ContactStatus.debuging)
				Log.d(LOG_TAG, "groupPosition = " + newgroupposition);
			Contact contact = (Contact) data.getSerializableExtra("object");
			if (action != null && action.equals(Intent.ACTION_EDIT)) {
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "edit contact id = " + contact.id);
				int position = extras.getInt("position");
				int groupPosition = extras.getInt("gposition");
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "new group position = " + newgroupposition
							+ ", group position = " + groupPosition
							+ ", child position = " + position);
				localAccessor.updateContactToWebService(contact);
				adapter.update(newgroupposition, groupPosition, position, contact);
			} else {
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "new contact id = " + contact.id);
				localAccessor.insertContactToWebService(contact);
				adapter.add(newgroupposition, contact);
			}
		}
	}

	/**
	 * Rows are keyed by their id, so registering a second row with the same id replaces the first,
	 * and statusChanged reaches only the row registered last.
	 */
	public void registerListener(ContactsRowItem row) {
		listeners.put(row.getId(), row);
	}

	public void unregisterListener(ContactsRowItem row) {
		listeners.remove(row.getId());
	}

	private HashMap<Long, ContactsRowItem> listeners = new HashMap<Long, ContactsRowItem>();

	/**
	 * The logging runs on the caller's thread, while the row update and any warning run in a
	 * runnable posted to handler. The reason code is checked even when no row matched, so the
	 * three sign-in and charge errors always show their warning. A null status throws inside the
	 * runnable and is only logged.
	 */
	public void statusChanged(final ContactStatus contactStatus) {
		if (contactStatus != null && ContactStatus.debuging) {
			Log.d(LOG_TAG, "contactStatus.id = " + contactStatus.id
					+ ", status = " + contactStatus.status + ", phoneSid = "
					+ contactStatus.phoneSid + ", phone = " + contactStatus.phone
					+ ", reasonCode = " + contactStatus.reasonCode);
		}
		handler.post(new Runnable() {
			public void run() {
				try {
					ContactsRowItem row = listeners.get(contactStatus.id);
					if (row != null) {
						if (ContactStatus.debuging)
							Log.d(LOG_TAG, "item.statusChanged");
						row.statusChanged(contactStatus);
					}
					if (contactStatus.reasonCode == Protocol.ERROR_INVITE_NO_CHARGE) {

						buildWarningDialog(R.string.login_nocharge_alert, null);

					} else if (contactStatus.reasonCode == Protocol.ERROR_SIGN_IN_EXISTED) {
						buildWarningDialog(R.string.login_signinExisted_alert, null);
					} else if (contactStatus.reasonCode == Protocol.ERROR_SIGN_IN_PASSWORD) {
						buildWarningDialog(R.string.login_signinPassword_alert, null);
					}
				} catch (Exception e) {
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Get Contacts Error", e);
				}
			}
		});
	}

	/**
	 * Posts a SOAP query as text/xml with the user id and the escaped password. It reads the whole
	 * reply, unescapes it, and walks each Table block. Only blocks whose MemberStatus is 2 produce
	 * a CONNECTED_STATUS update through statusListener. Every exception is caught and logged
	 * below, so the declared throws clause is never reached from the body.
	 */
	public void refreshStatusFromWebService() throws Exception {

		try {
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "start refreshStatus");
			URL url;
			BufferedReader br;
			URLConnection con;
			OutputStreamWriter out;
			url = new URL(LocalAccessor.URL);
			con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");
			out = new OutputStreamWriter(con.getOutputStream());

			StringBuilder sBuilder;
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "<soap:Body>\n"
					+ "<QueryHi8AllStatus xmlns=\"http://www.contactsync.example/\">\n"
					+ "<Hi8ID>"
					+ User.usersid.toString()
					+ "</Hi8ID>\n"
					+ "<Hi8PWD>"
					+ escapeXml(User.password)
					+ "</Hi8PWD>\n"
					+ "</QueryHi8AllStatus>\n"
					+ "</soap:Body>\n" + "</soap:Envelope>\n";

			out.write(new String(xmlInfo.getBytes("UTF-8")));

			out.flush();
			out.close();

			br = new BufferedReader(new InputStreamReader(con.getInputStream()));

			String line = "";
			sBuilder = new StringBuilder();
			// readLine drops the line breaks, so the joined text has none. This lets the
			// non-DOTALL pattern below match Table blocks that spanned several lines.
			line = br.readLine();
			while (line != null) {
				sBuilder.append(line);
				line = br.readLine();
			}
			br.close();

			StringBuilder sBuilder1 = new StringBuilder();

			// The service returns the inner table XML as escaped text, so &lt; and &gt; are turned
			// back into angle brackets before the <Table> blocks can be matched.
			sBuilder1.append(sBuilder.toString().replace("&lt;", "<")
					.replace("&gt;", ">"));
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, sBuilder1.toString());
			String memberPhone;
			int memberStatus, memberCrn;
			long freedata;
			String strTable;
			Pattern patternname = Pattern.compile("<Table>.*?</Table>");// 正则表达式
			Matcher matchername = patternname.matcher(sBuilder1.toString());
			while (matchername.find()) {
				strTable = matchername.group();
				// Each field is the text between the end of its opening tag name and its closing
				// tag. For "<MemberPhone>123</MemberPhone>", indexOf gives 1, plus 12 gives 13,
				// and the closing tag starts at 16, so substring(13, 16) is "123". A missing tag
				// makes substring throw, which ends the whole loop.
				memberPhone = URLDecoder.decode(
						strTable.substring(
								strTable.indexOf("MemberPhone>") + 12,
								strTable.lastIndexOf("</MemberPhone>")));

				URLDecoder.decode(
						strTable.substring(
								strTable.indexOf("MemberPosition>") + 15,
								strTable.lastIndexOf("</MemberPosition>")));

				memberStatus = Integer.parseInt(URLDecoder.decode(
						strTable.substring(
								strTable.indexOf("MemberStatus>") + 13,
								strTable.lastIndexOf("</MemberStatus>"))));
				memberCrn = Integer.parseInt(URLDecoder.decode(
						strTable.substring(
								strTable.indexOf("MemberCrn>") + 10,
								strTable.lastIndexOf("</MemberCrn>"))));

				// FreeData is compared against local contact ids to find which contact the row
				// belongs to.
				freedata = Integer.parseInt(URLDecoder.decode(
						strTable.substring(
								strTable.indexOf("FreeData>") + 9,
								strTable.lastIndexOf("</FreeData>"))));

				if (ContactStatus.debuging) {
					Log.w(LOG_TAG, "memberStatus" + String.valueOf(memberStatus));
				}
				if (memberStatus == 2) {
					// Searches every group of the static contacts array and stops at the first id
					// match through the labeled break. After a search, only the filtered contacts
					// are checked.
					Long findId = -1L;
					Contact findContact = new Contact();
					searchContact: for (int i = 0; i < contacts.length
							&& findId < 0; i++) {
						for (Contact c : contacts[i]) {
							if (c.id.equals(freedata)) {
								findId = c.id;
								findContact = c;
								break searchContact;
							}
						}
					}
					// With no match, the status is sent with id 99999L, no icon, and the phone
					// number as its display name.
					if (findId < 0) {
						ContactStatus contactStatus = new ContactStatus();
						contactStatus.sendOrRecieve = false;
						contactStatus.phone = memberPhone;
						contactStatus.phoneSid = memberCrn;
						contactStatus.status = ContactStatus.CONNECTED_STATUS;
						contactStatus.icon = null;
						contactStatus.diplayname = memberPhone;
						contactStatus.id = 99999L;
						if (ContactStatus.debuging)
							Log.e(LOG_TAG, "get status: " + contactStatus.phone);
						this.statusListener
								.refreshStatusInContacts_relogin(contactStatus);
					} else {
						ContactStatus contactStatus = new ContactStatus();
						contactStatus.sendOrRecieve = false;
						contactStatus.phone = memberPhone;
						contactStatus.phoneSid = memberCrn;
						contactStatus.status = ContactStatus.CONNECTED_STATUS;
						contactStatus.icon = findContact.iconBitmap;
						contactStatus.diplayname = findContact.toString();
						contactStatus.id = findContact.id;
						contactStatus.groupId = findContact.groupId;

						if (ContactStatus.debuging)
							Log.e(LOG_TAG, "get status: id=" + contactStatus.id
									+ contactStatus.phone + " ="
									+ contactStatus.status + " Crn="
									+ contactStatus.phoneSid);
						this.statusListener
								.refreshStatusInContacts_relogin(contactStatus);
					}
				}
			}
		} catch (Exception e) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "get status error", e);
		}

	}

	// 转义 XML 特殊字符，避免破坏请求报文
	private static String escapeXml(String value) {
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Replays each status cached by statusListener through refreshStatusInContacts_relogin, in
	 * list order. A null or empty list does nothing.
	 */
	public void refreshStatusCallingStatus() {
		ArrayList<ContactStatus> status = this.statusListener
				.getAllContactStatus();
		if (status != null && status.size() > 0) {
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, String.valueOf(status.size()));
			for (int i = 0; i < status.size(); i++) {
				if (ContactStatus.debuging)
					Log.e(LOG_TAG, "get status: id=" + status.get(i).id + " sendre="
							+ status.get(i).sendOrRecieve + " phone="
							+ status.get(i).phone + " status=" + status.get(i).status
							+ " Crn=" + status.get(i).phoneSid);
				this.statusListener.refreshStatusInContacts_relogin(status.get(i));
			}
		}
	}

	/**
	 * 在数据库组插入状态组Id
	 * 
	 * @param groupId
	 */
	public void insertGroupStatus(Long groupId) {
		// Failures are swallowed without logging, so the caller cannot tell whether the insert
		// happened.
		try {
			Long id = localAccessor.insertGroupStatus(groupId);
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "insertGroupStatus id=" + id);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 获取组Id
	 */
	public ArrayList<Long> getGroupStatus() {
		// Returns null when the accessor throws. If the accessor returns null while debugging is
		// on, the logging throws, is caught, and null is still returned.
		ArrayList<Long> groupStatus = null;
		try {
			groupStatus = localAccessor.getGroupStatus();
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "getGroupStatus size=" + groupStatus.size());
			}
		} catch (Exception e) {

		}
		return groupStatus;
	}

	public boolean deleteGroupStatus(Long groupId) {
		// False means either the accessor reported failure or it threw; the two cases cannot be
		// told apart.
		boolean result = false;
		try {
			result = localAccessor.deleteGroupStatus(groupId);
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "deleteGroupStatus result=" + result
						+ " groupid=" + groupId);
			}

		} catch (Exception e) {

		}
		return result;
	}

	private SmsManager sms;
	private PendingIntent sentPI;
	private PendingIntent deliveredPI;
	private ProgressDialog progressDialog = null;

	/**
	 * Actions shared by the PendingIntents built in onCreate and the receiver filters; both sides
	 * must use the same strings.
	 */
	String SENT = "SMS_SENT";
	String DELIVERED = "SMS_DELIVERED";
	public ArrayList<String> sPhone = null;
	/**
	 * Static, so it is shared by every instance of this activity. Each list build loads it again,
	 * initSearchList filters it in place, and refreshStatusFromWebService searches it.
	 */
	public static ArrayList<Contact>[] contacts;

	private BroadcastReceiver sentReceiver;
	private BroadcastReceiver deliveredReceiver;

	@Override
	protected void onDestroy() {
		// Unregisters both receivers registered in onCreate through receiverSMSInfo.
		unregisterReceiver(sentReceiver);
		unregisterReceiver(deliveredReceiver);
		super.onDestroy();
	}

	/**
	 * Both receivers are registered on every onCreate and unregistered in onDestroy. Their actions
	 * match the SENT and DELIVERED intents wrapped in sentPI and deliveredPI. Those two
	 * PendingIntents share request code 0 and differ only by action.
	 */
	private void receiverSMSInfo() {
		// ---当短信发送时调用---
		registerReceiver(sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// getResultCode holds the result SmsManager set for the sent broadcast. Codes not
				// listed here show no toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "短信已发出", Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), "出现错误", Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), "Radio off",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), "Null PDU",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), "No service",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(SENT));
		// ---当短信被送达时调用---
		registerReceiver(deliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// Only success and cancellation are reported for delivery; any other result code
				// shows nothing.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS delivered",
							Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(getBaseContext(), "SMS not delivered",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(DELIVERED));
	}

}
