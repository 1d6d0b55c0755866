/*
 * Shows the members of a meeting as views laid out in a grid on an absolute layout. Statuses are
 * fetched on a background thread, and views are added in a runnable posted through handler. Each
 * contact not yet in MainService.inroom gets a MyView placed at the next grid slot, registered in
 * listeners under its sid, and recorded in inroom so later fetches skip it. Status updates are
 * routed by contact id to the matching view. Kicking a member out hides its view, removes it from
 * inroom and steps the grid cursor back one slot.
 */
package cn.hi8.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import cn.hi8.R;
import cn.hi8.api.MainService;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Task;

import java.util.ArrayList;
import java.util.HashMap;

public class Room extends BaseActivity implements StatusListener.StatusChangedListener {
	private static final String LOG_TAG = "Room";

	private Button arrangeBtn;
	private Button quickcallBtn;
	private AbsoluteLayout meetinglayout;
	private ProgressDialog progressDialog = null;
	private CalculateLocation calculateLocation;
	private GestureDetector gestureDetector;

	/**
	 * Latest fetched list; written by the fetch threads and read by the runnable that
	 * initMeetingView posts.
	 */
	private ArrayList<ContactStatus> status;
	/**
	 * Views keyed by getSid(); statusChanged looks them up by ContactStatus.id, and kickoutContact
	 * matches the same two values.
	 */
	private HashMap<Long, MyView> listeners = new HashMap<Long, MyView>();

	/**
	 * Paging values: contacts tasks ask for page 1, room tasks for page 2, both with 4 items per
	 * page.
	 */
	public static final int frontpage = 1;
	public static final int nowpage = 2;
	public static final int pagesize = 4;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so a room task is queued
		// each time.
		init();
	}

	@Override
	public void init() {
		HashMap<String, Object> para = new HashMap<String, Object>();
		para.put("nowpage", new Integer(nowpage));
		para.put("pagesize", new Integer(pagesize));
		Task task = new Task(Task.TASK_ROOM, para);
		// A TASK_ROOM task carries nowpage and pagesize.
		MainService.allTask.add(task);
	}

	/**
	 * Queued after each kickout.
	 */
	public void actionToContacts() {
		HashMap<String, Object> para = new HashMap<String, Object>();
		para.put("frontpage", new Integer(frontpage));
		para.put("pagesize", new Integer(pagesize));
		// A TASK_CONTACTS task carries frontpage and pagesize.
		Task task = new Task(Task.TASK_CONTACTS, para);
		MainService.allTask.add(task);
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		new Thread() {
			@Override
			public void run() {
				try {
					status = statusListener.getAllContactStatus();
					if (status != null && status.size() > 0) {
						initMeetingView();
					}
				} catch (Exception e) {
					if (ContactStatus.debuging) {
						Log.e(LOG_TAG, "init Meeting Error", e);
					}

				}
			}
		}.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room);
		// add myself to engine listener
		statusListener.setStatusChangedListener(this);
		meetinglayout = (AbsoluteLayout) findViewById(R.id.room_meeting);
		MainService.allActivity.add(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		width = dm.widthPixels;
		// The usable height leaves out 140 pixels; a display 800 high gives 660.
		height = dm.heightPixels - 80 - 60;
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "DisplayMetrics.width = " + width
					+ ", DisplayMetrics.height = " + height);

		// Slots are a third of the width and a sixth of the usable height; 480 by 660 gives 160 by
		// 110 slots and 3 columns.
		calculateLocation = new CalculateLocation(width, height, width / 3,
				height / 6);
		// This layout is new and empty: every member gets a view and a slot again.
		MainService.inroom.clear();
		// Resets the static cursor to the first slot before any view is placed, since
		// nextXYPosition advances from whatever the previous Room left.
		cur_index = 1;
		cur_x = 10;
		cur_y = 2;
		getContactsInMeeting();
		quickcallBtn = (Button) findViewById(R.id.room_quickcall_btn);
		quickcallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Room.this, QuickCall.class);
				if (ContactStatus.debuging)
					Log.i(LOG_TAG, "Room activity go to QuickCall");
				// onActivityResult does not check the request code.
				startActivityForResult(i, 1);
			}
		});
		gestureDetector = new GestureDetector(new MyGestureListener(this, null));
	}

	private ContactStatus cs;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "resultCode = 0");
		// Any result but RESULT_CANCELED must come with a "phoneNum" extra.
		if (resultCode != RESULT_CANCELED) {
			Bundle bundle = data.getExtras();
			String number = bundle.getString("phoneNum");
			cs = new ContactStatus();
			// The dialed number gets fixed ids and is used as its own display name.
			cs.id = 99999L;
			cs.groupId = 9999L;
			cs.phone = number;
			cs.diplayname = number;
			cs.icon = null;
			StatusListener.getInstance().call(cs);

			// Fetches again so that any member not yet shown gets a view.
			getContactsInMeeting();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back shows the exit dialog and consumes the key, so it never leaves directly.
			showDialog(MENU_EXIT);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// init all contact
	private void getContactsInMeeting() {
		progressDialog = ProgressDialog.show(Room.this,
				getString(R.string.wait),
				getString(R.string.contact_progress_message), true);

		new Thread() {
			@Override
			public void run() {
				try {
					status = statusListener.getAllContactStatus();
					if (status != null && status.size() > 0) {
						initMeetingView();
					}
				} catch (Exception e) {
					if (ContactStatus.debuging) {
						Log.e(LOG_TAG, "init Meeting Error", e);
					}

				}
				// Dismissed after the catch, so the dialog closes whether the fetch succeeded,
				// failed or returned nothing.
				progressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Holds the shared static location array, so each result is copied into the view by
	 * setLocation before the next call overwrites it.
	 */
	private int[] xy;

	private void initMeetingView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < status.size(); i++) {
						// The order matters: the slot is taken, the view registered and added, and
						// only then is the contact recorded.
						if (!MainService.inroom.contains(status.get(i))) {
							MyView item = new MyView(Room.this, status.get(i),
									width);
							// Each call advances the cursor, so it is made only for views that are
							// actually added.
							xy = calculateLocation.nextXYPosition();
							item.setLocation(xy[0], xy[1]);
							registerListener(item);
							meetinglayout.addView(item);
							MainService.inroom.add(status.get(i));
						}
					}
				} catch (Exception e) {
					if (ContactStatus.debuging) {
						Log.e(LOG_TAG, "init Meeting Error", e);
					}
				}

			}
		});
	}

	// kick out one of contact in meeting
	void kickoutContact(View item) {
		MyView kickoutitem = (MyView) item;
		// The view stays in the layout, only hidden and disabled.
		kickoutitem.setVisibility(View.INVISIBLE);
		kickoutitem.setEnabled(false);
		statusListener.kickout(kickoutitem.getSid());

		int i = 0;
		// Linear search for the member whose id matches the view's sid.
		while (MainService.inroom.get(i).id != kickoutitem.getSid()) {
			i++;
		}
		MainService.inroom.remove(i);
		// Moves the cursor back one slot, so the next nextXYPosition call returns the slot handed
		// out most recently.
		this.frontXYPosition();
		unregisterListener(kickoutitem);
		actionToContacts();
	}

	private void frontXYPosition() {
		cur_index--;
		// Mirrors nextXYPosition; with 4 items placed on 3 columns, cur_index drops to 4, and 4 %
		// 3 == 1 puts the cursor at the end of row one (10 + 2 * width / 3, 2).
		if (cur_index == 1 || cur_index % columnCount == 1) {
			cur_x = 10 + width / 3 + width / 3;
			if (cur_index != 1) {
				cur_y = cur_y - height / 6 - 65;
			}
		} else {
			cur_x = cur_x - width / 3;
		}
		location[0] = cur_x;
		location[1] = cur_y;
	}

	/**
	 * Static, so the cursor and grid sizes are shared by every Room instance. Each new Room starts
	 * the cursor again.
	 */
	public static int[] location = new int[2];// 坐标
	public static int width;// 手机宽度
	public static int height;// 手机高度
	public static int totalWidth;// 宽度
	public static int totalHeight;// 高度
	public static int columnCount;// 列数
	public static int itemWidth;// 每一个格子的宽度
	public static int itemHeight;// 每一个格子的高度

	/**
	 * Position of the last slot handed out and the 1-based index of the next one.
	 */
	public static int cur_x = 10;
	public static int cur_y = 2;
	public static int cur_index = 1;

	/*
	 * width :屏幕的宽度 HEIGTH :屏幕的长度 itemWidth :每一个格子的宽度 itemHeight :每一个格子的长度
	 */
	class CalculateLocation {
		/**
		 * Writes Room's static grid fields rather than its own, so the sizes are shared like the
		 * cursor.
		 */
		CalculateLocation(int width1, int heigth1, int itemWidth1,
				int itemHeight1) {
			totalWidth = width1;
			totalHeight = heigth1;
			itemWidth = itemWidth1;
			itemHeight = itemHeight1;
			calculateRowAndColumn();
		}

		void calculateRowAndColumn() {
			// Integer division; leftover width does not add a column.
			columnCount = totalWidth / itemWidth;
		}

		/**
		 * Rows start at x = 10, and each new row moves down itemHeight + 65. With 160 by 110
		 * slots, indices 1 to 4 give (10,2), (170,2), (330,2), (10,177).
		 */
		int[] nextXYPosition() {
			if (cur_index == 1 || cur_index % columnCount == 1) {
				cur_x = 10;
				if (cur_index != 1) {
					cur_y = cur_y + itemHeight + 65;
				}
			} else {
				cur_x = cur_x + itemWidth;
			}
			location[0] = cur_x;
			location[1] = cur_y;

			if (ContactStatus.debuging)
				Log.d(LOG_TAG, "cur_index = " + cur_index + ", cur_x = "
						+ cur_x + ", cur_y = " + cur_y);

			cur_index++;

			// Returns the same static array on every call.
			return location;
		}

	}

	public void registerListener(MyView item) {
		// A second view with the same sid replaces the first.
		listeners.put(item.getSid(), item);
	}

	public void unregisterListener(MyView item) {
		listeners.remove(item.getSid());
	}

	@Override
	public void statusChanged(final ContactStatus contactStatus) {
		if (contactStatus != null && ContactStatus.debuging) {
			Log.d(LOG_TAG, "contactStatus.id = " + contactStatus.id
					+ ", status = " + contactStatus.status + ", phoneSid = "
					+ contactStatus.phoneSid + ", phone = "
					+ contactStatus.phone);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					MyView item = listeners.get(contactStatus.id);
					if (ContactStatus.debuging)
						Log.d(LOG_TAG, "item.status = "
								+ (item == null ? null : item.getStatus()));
					if (item != null) {
						item.statusChanged(contactStatus);
					}

				} catch (Exception e) {
					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Get Contacts Error", e);
				}
			}
		});

	}
}
