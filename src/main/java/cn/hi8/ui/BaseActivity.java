/*
 * Common parent of the app's screens. It hides the title bar, registers with the shared
 * StatusListener to hear of connection loss, and supplies logout and exit dialogs. Menu item ids
 * double as dialog ids, so a menu choice opens its confirmation through showDialog and
 * onCreateDialog. Logout and exit both tear down the listener, the static status thread and the
 * adapter state. Exit also calls MainService.exitApp and sets a flag so that onDestroy restarts
 * the package.
 */
package cn.hi8.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import cn.hi8.R;
import cn.hi8.api.MainService;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;

public class BaseActivity extends Activity implements StatusListener.InternetInterruptListener {
	
	private static final String LOG_TAG = "BaseActivity";

	/**
	 * These serve as both menu item ids and dialog ids, so onOptionsItemSelected passes item ids
	 * straight to showDialog.
	 */
	static final int MENU_LOGOUT = 2;
	static final int MENU_EXIT = 3;
	
	/**
	 * Static, so every screen sees the same thread; destroyStatusListener interrupts it and clears
	 * it.
	 */
	public static Thread statusThread = null;
	Handler handler = new Handler();
	
	public StatusListener statusListener = null;
	
	/**
	 * Set only by shutdown and read in onDestroy to decide whether to restart the package.
	 */
	private boolean exit = false;

	@Override
	public void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The field is null in every new instance, so each screen fetches
		// StatusListener.getInstance() and registers itself for interrupt callbacks.
		if(statusListener == null){
			statusListener = StatusListener.getInstance();
		}
		statusListener.setInternetInterruptListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// The call and end-call keys open the exit confirmation; back and every other key go to
		// the Activity default unless a subclass overrides this.
		if(keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_CALL){
			showDialog(MENU_EXIT);
			b = true;
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.FIRST, MENU_LOGOUT, 0, R.string.logout_btn);
		menu.add(Menu.FIRST, MENU_EXIT, 1, R.string.exit_btn);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item id is handed to showDialog; ids other than MENU_LOGOUT and MENU_EXIT fall to
		// super.onCreateDialog.
		showDialog(item.getItemId());
		return true;
	}
	
	/**
	 * Posts to the handler so callers on background threads can use it; a null listener gets a
	 * close button that only dismisses.
	 */
	void buildWarningDialog(final int messageResid,final DialogInterface.OnClickListener listener){
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = newAlertDialog();
				alert.setMessage(messageResid);
				alert.setPositiveButton(R.string.close_btn, listener!= null?listener  : new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});
	}
	
	private AlertDialog.Builder newAlertDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warn);
		return alert;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
	
		case MENU_LOGOUT:
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.logout_message);
				alert.setPositiveButton(R.string.logout_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logout();
					}
				});
				alert.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				result = alert.create();
			}
			break;
		case MENU_EXIT:
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.exit_message);
				alert.setPositiveButton(R.string.exit_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(ContactStatus.debuging){
							Log.i(LOG_TAG, "User Exit");
						}
						shutdown();
					}
				});
				alert.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				result = alert.create();
			}
			break;
		default:
			result = super.onCreateDialog(id);
		}
		
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Tears down the listener state, opens Login, and always finishes this screen in finally, even
	 * when an earlier step throws.
	 */
	private void logout(){
		try{
			destroyStatusListener();

			if(ContactStatus.debuging){
				Log.i(LOG_TAG, "Clear ALL Resources");
			}
			
			Intent intent = new Intent(this,Login.class);
			startActivity(intent);
			if(ContactStatus.debuging){
				Log.i(LOG_TAG, "User Logout");
			}
		}catch(Exception e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "Logout error", e);
			}
		}finally{
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a user-confirmed exit or a connection-loss exit reaches this branch, because only
		// shutdown sets exit.
		if (exit) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		}
	}

	/**
	 * exit is set before the teardown so onDestroy still restarts the package if a later step
	 * throws; finish always runs.
	 */
	private void shutdown(){
		try{
			exit = true;
			destroyStatusListener();

			MainService.exitApp(this);
		}catch(Exception e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "Shut down error", e);
			}
		}finally{
			finish();
		}
	}
	
	/**
	 * Nulling the fields means a repeated call skips the listener shutdown and the thread
	 * interrupt but still resets the shared StatusListener and adapter state.
	 */
	private void destroyStatusListener(){
		if(statusListener != null){
			statusListener.shutdown();
			statusListener = null;
		}
		if(statusThread != null){
			statusThread.interrupt();
			statusThread = null;
		}

		StatusListener.reset();

		ContactAdapter.cleanExpendStatus();
	}

	/**
	 * Empty hooks that subclasses override, so callers can invoke them on any BaseActivity.
	 */
	public void init(){ };
	public void refresh(Object... args){};
	public void refreshContacts(Object... args){}

	/**
	 * Called by StatusListener when the connection drops, possibly off the UI thread, so the
	 * dialog is posted to the handler. Try again logs out to the Login screen; exit shuts the app
	 * down.
	 */
	@Override
	public void handler(){
		handler.post(new Runnable(){
			public void run(){
				AlertDialog.Builder alert = newAlertDialog();
				alert.setMessage(R.string.internet_exception);
				alert.setPositiveButton(R.string.exit_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(ContactStatus.debuging){
							Log.i(LOG_TAG, "User Exception Exit");
						}
						shutdown();
					}
				});
				alert.setNegativeButton(R.string.tryagain_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(ContactStatus.debuging){
							Log.i(LOG_TAG, "User try to connect internet again");
						}
						logout();
					}
				});
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_SEARCH){
							return true;
						}
						return false;
					}
				});
				// The dialog can't be cancelled and the search key is swallowed, so the user must
				// choose exit or try again.
				alert.setCancelable(false);
				alert.show();
			}
		});
		
	}
}
