/*
 * Shows the signed-in user's screen, with rows for refresh, about and account and an exit/logout
 * button. Refresh queues a TASK_MYINFO task on the shared MainService.allTask list, and about and
 * account open their own activities. Logout asks for confirmation, then tears down the status
 * listener and its thread, clears the static StatusListener and ContactAdapter state, opens Login
 * and finishes this activity. The back key opens the MENU_EXIT dialog instead of closing the
 * screen.
 */
package cn.hi8.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.hi8.R;
import cn.hi8.api.MainService;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Task;

import java.util.HashMap;

public class MyInfo extends BaseActivity {
	private static final String LOG_TAG = "About";
	/**
	 * Sent as the "nowpage" and "pagesize" parameters of every TASK_MYINFO task that init()
	 * queues; both are 4.
	 */
	private static final int nowpage = 4;
	private static final int pagesize = 4;

	Button button;

	Button back;
	LinearLayout refreshlayout;
	LinearLayout aboutlayout;
	LinearLayout accountlayout;

	private GestureDetector gestureDetector;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo);

		refreshlayout = (LinearLayout) findViewById(R.id.refresh_layout);
		// The first toast shows before init() and the second after it returns, so the second one
		// marks the request being queued, not its reply.
		refreshlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast toast1 = Toast.makeText(MyInfo.this,
						getString(R.string.toast_refreshing), 1000);
				toast1.show();
				init();
				Toast toast2 = Toast.makeText(MyInfo.this,
						getString(R.string.toast_refreshed), 1000);
				toast2.show();
			}

		});
		aboutlayout = (LinearLayout) findViewById(R.id.about_layout);
		aboutlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyInfo.this, About.class);
				startActivity(i);
			}
		});
		accountlayout = (LinearLayout) findViewById(R.id.account_layout);
		accountlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyInfo.this, Account.class);
				startActivity(i);
			}
		});
		button = (Button) findViewById(R.id.do_exit_or_logout);
		// Nothing is torn down on the first tap; only the dialog's positive button calls logout(),
		// and the negative button just dismisses.
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder alert = newAlertDialog();
				alert.setMessage(R.string.logout_message);
				alert.setPositiveButton(R.string.logout_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								logout();
							}
						});
				alert.setNegativeButton(R.string.cancel_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alert.show();
			}
		});
		gestureDetector = new GestureDetector(new MyGestureListener(this, null));
	}

	private AlertDialog.Builder newAlertDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warn);
		return alert;
	}

	/**
	 * finish() sits in finally so this screen closes even when teardown or starting Login throws;
	 * such an exception is logged only while ContactStatus.debuging is true.
	 */
	private void logout() {
		try {
			destroyStatusListener();
			if (ContactStatus.debuging == true)
				Log.i(LOG_TAG, "Clear ALL Resources");
			Intent it = new Intent(this, Login.class);
			startActivity(it);
			if (ContactStatus.debuging == true)
				Log.i(LOG_TAG, "User Logout");
		} catch (Exception e) {
			if (ContactStatus.debuging == true)
				Log.e(LOG_TAG, "Logout error", e);
		} finally {
			finish();
		}
	}

	/**
	 * Each reference is nulled after it is stopped, so a second call skips the shutdown and
	 * interrupt and only repeats the two static resets.
	 */
	private void destroyStatusListener() {
		if (statusListener != null) {
			statusListener.shutdown();
			statusListener = null;
		}
		if (statusThread != null) {
			statusThread.interrupt();
			statusThread = null;
		}
		StatusListener.reset();
		ContactAdapter.cleanExpendStatus();
	}

	/**
	 * super.init() runs first, then the paging values are boxed into a fresh map and the task is
	 * appended to the shared queue for processing elsewhere.
	 */
	@Override
	public void init() {
		super.init();
		HashMap<String, Object> para = new HashMap<String, Object>();
		para.put("nowpage", new Integer(nowpage));
		para.put("pagesize", new Integer(pagesize));
		Task task = new Task(Task.TASK_MYINFO, para);
		MainService.allTask.add(task);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Consuming KEYCODE_BACK keeps the activity open behind the exit dialog; every other key keeps
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(MENU_EXIT);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
