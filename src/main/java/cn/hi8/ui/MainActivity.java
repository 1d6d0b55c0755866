/*
 * Hosts the four main screens (Contacts, Room, History, MyInfo) as tabs of a TabActivity, and
 * switches between them from a radio group instead of the tab widget's own indicators. Each tag
 * constant is both the tab's id and its indicator label, and the listener maps each radio button
 * id to one tag. Destroying this activity also calls MainService.exitApp, which ties app shutdown
 * to this host.
 */
package cn.hi8.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import cn.hi8.R;
import cn.hi8.api.MainService;

public class MainActivity extends TabActivity {

	public TabHost mth;
	public RadioGroup mainbtGroup;
	public final static String TAB_CONTACTS = "TabContacts";
	public final static String TAB_ROOM = "TabRoom";
	public final static String TAB_HISTORY = "TabHistory";
	public final static String TAB_INFO="TabInfo";
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so the service is told to exit only once the host has been
		// torn down.
		MainService.exitApp(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost);
		mth = getTabHost();
		// 添加通讯录标签页
		TabSpec ts1 = mth.newTabSpec(TAB_CONTACTS).setIndicator(TAB_CONTACTS);
		// Each tab's content is an Intent, so the tab runs that activity inside this host.
		ts1.setContent(new Intent(MainActivity.this, Contacts.class));
		mth.addTab(ts1);
		// 添加聊天窗口标签页
		TabSpec ts2 = mth.newTabSpec(TAB_ROOM).setIndicator(TAB_ROOM);
		ts2.setContent(new Intent(MainActivity.this, Room.class));
		mth.addTab(ts2);
		// 添加历史记录标签页
		TabSpec ts3 = mth.newTabSpec(TAB_HISTORY).setIndicator(TAB_HISTORY);
		ts3.setContent(new Intent(MainActivity.this, History.class));
		mth.addTab(ts3);
		// 添加修改个人信息标签
		TabSpec ts4= mth.newTabSpec(TAB_INFO).setIndicator(TAB_INFO);
		ts4.setContent(new Intent(MainActivity.this, MyInfo.class));
		mth.addTab(ts4);

		mainbtGroup = (RadioGroup) findViewById(R.id.main_radio);
		mainbtGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.d("select ID", "---------------" + checkedId);
				// A checked id outside the four buttons leaves the current tab unchanged.
				switch (checkedId) {
				case R.id.radio_button0:
					mth.setCurrentTabByTag(TAB_CONTACTS);
					break;
				case R.id.radio_button1:
					mth.setCurrentTabByTag(TAB_ROOM);
					break;
				case R.id.radio_button2:
					mth.setCurrentTabByTag(TAB_HISTORY);
					break;
				case R.id.radio_button3:
					mth.setCurrentTabByTag(TAB_INFO);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

}
