/*
 * Shows the about screen, whose single button closes it; the title bar, menu and dialogs come from
 * BaseActivity. The back key is intercepted so that it asks whether to exit the app instead of
 * simply closing this screen. The private logout and listener teardown repeat BaseActivity's,
 * which are private there.
 */
package cn.hi8.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.hi8.R;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;

public class About extends BaseActivity{
	
	private static final String LOG_TAG = "MyInfo";
	
	LinearLayout accountlayout;
	LinearLayout aboutlayout;
	
	Button back;
	
	private GestureDetector gestureDetector;
	
   
	@Override
	public void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		back = (Button)findViewById(R.id.about_myinfo_btn);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back opens the MENU_EXIT dialog built in BaseActivity.onCreateDialog; returning true
		// stops the default finish.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showDialog(MENU_EXIT);
			b = true;
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	
	/**
	 * Tears down the status listener and starts Login; finish runs in finally, so this screen
	 * closes even if starting Login throws.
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
	
	/**
	 * Shuts down the listener, interrupts the shared static status thread, and resets
	 * StatusListener and ContactAdapter state. Nulling the fields means a second call skips the
	 * shutdown and the interrupt.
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
	
	private AlertDialog.Builder newAlertDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warn);
		return alert;
	}
	
}
