/*
 * Runs a worker thread that polls a shared task queue once a second and turns each task into a
 * message for a Handler, which refreshes the matching open activity on the thread that built the
 * service. Producers call newTask, run takes the first task, and doTask sends it and then removes
 * it. onDestroy clears isrunning, so the loop stops after its current sleep.
 */
package cn.hi8.api;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.hi8.model.ContactStatus;
import cn.hi8.model.Task;
import cn.hi8.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainService extends Service  implements Runnable{

	public volatile boolean isrunning=true;
	public static List<Activity> allActivity=new ArrayList<Activity>();
	public static List<Task> allTask=Collections.synchronizedList(new ArrayList<Task>());
	public static ArrayList<ContactStatus> inroom=new ArrayList<ContactStatus>();
	
	/**
	 * Scans from the newest entry, so the latest match wins. The test is a substring of the full
	 * class name, so "Room" matches any class whose name contains it, and null means no match.
	 */
	public static Activity getActivityByName(String name)
	{
		Activity ac=null;
		for(int i=allActivity.size()-1;i>=0;i--)
		{
			Activity temp=allActivity.get(i);
			int index=temp.getClass().getName().indexOf(name);
			if(index>=0)
			{
				ac=temp;
				break;
			}
		}
		return ac;
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Thread thread=new Thread(this);
		thread.start();
	}

	@Override
	public void onDestroy() {
		isrunning=false;
		super.onDestroy();
	}
	public  static void newTask(Task task)
	{
		allTask.add(task);
	}
	public  void doTask(Task task)
	{
		// The task id becomes the code that handleMessage switches on, and the ContactId parameter
		// is carried as obj.
		Message  message=handler.obtainMessage();
		message.what=task.getTaskid();
		message.obj=task.getParams().get("ContactId");
		System.out.println("#####----doTask-----");
		handler.sendMessage(message);
		allTask.remove(task);
	}

	@Override
	public void run() {
		while(isrunning)
		{
			System.out.println("------RUN-----------");
			if(allTask.size()>0)
			{
				Task temp=allTask.get(0);
				doTask(temp);
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Finishing every tracked activity and then stopping the service ends the polling loop through
	 * onDestroy.
	 */
	public static void exitApp(Context context)
	{
		for (Activity act: allActivity) {
			act.finish();
		}
		Intent in=new Intent("cn.hi8.api.MainService");
		context.stopService(in);

	}
	
	// Refreshes the activities on the thread that created the service
		private Handler handler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println("~~~~Handler~~~~~~~~~");
				switch (msg.what) {
				case Task.TASK_CONTACTS:
					BaseActivity contacts=(BaseActivity)getActivityByName("Contacts");
					if(contacts!=null)
						contacts.refresh();
					break;
				case Task.TASK_ROOM:
					BaseActivity room=(BaseActivity)getActivityByName("Room");
					if(room!=null)
						room.refresh();
					break;
				case Task.TASK_MYINFO:
					BaseActivity contactsFRAG=(BaseActivity)getActivityByName("Contacts");
					if(contactsFRAG!=null)
						contactsFRAG.refreshContacts();
					break;
				default:
					break;
				}
			}
		};
}
