/*
 * A draggable tile for one meeting participant, placed by a Room inside an AbsoluteLayout. The
 * constructor loads the participant's picture from the Hi8Image folder on external storage and
 * shows it when the participant is connected, or a progress bar while waiting. The talk and listen
 * icons send the member's new mode through the shared StatusListener. Dropping the tile near the
 * room's left or right edge asks the Room to kick the contact. When statusChanged reports a
 * disconnect, the tile hides itself, leaves MainService.inroom, moves the Room's placement cursor
 * back one slot and queues a contact-list refresh.
 */
package cn.hi8.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.hi8.R;
import cn.hi8.api.MainService;
import cn.hi8.api.Protocol;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Task;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * 与会者显示视图
 */
public class MyView extends LinearLayout implements
		StatusListener.StatusChangedListener {
	private static final String LOG_TAG = "MyTextView";
	private ImageView icon_talk;


	private ImageView icon_listen;
	private LayoutInflater inflater;
	private AbsoluteLayout.LayoutParams layoutParams;

	private View base;

	private Long id;
	private TextView text;
	private ImageView icon;
	private ProgressBar progress;
	private boolean picstatus = false;
	public StatusListener statusListener = StatusListener.getInstance();
	/**
	 * Starts at 0 and only statusChanged sets it; the constructor does not copy it from the
	 * ContactStatus it receives.
	 */
	private int status = 0;

	private Room room;
	private int meetingWidth;
	/**
	 * Static, so one flag is shared by every tile: a talk/listen tap swaps the two icons only
	 * while it is true, and the swap sets it false for all tiles.
	 */
	public static boolean bs=false;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文环境
	 * @param status
	 *            与会者状态
	 * @param width
	 *            会议室宽度
	 */
	public MyView(Room context, final ContactStatus status, int width) {
		super(context);
		room = context;
		meetingWidth = width;
		Bitmap bitmap;

		String path_Str = Environment.getExternalStorageDirectory()
				+ "/Hi8Image/" + status.icon;
		// A missing file is only printed, and decoding goes on with fis still null.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path_Str);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		bitmap = BitmapFactory.decodeStream(fis);
		try {
			if (fis != null)
				fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The same bitmap backs both the icon and the progress bar background, so the waiting
		// spinner is drawn over the participant's picture.
		BitmapDrawable d = new BitmapDrawable(bitmap);

		inflater = LayoutInflater.from(context);
		base = inflater.inflate(R.layout.myview, null);
		icon = (ImageView) base.findViewById(R.id.my_icon);
		icon.setImageBitmap(bitmap);

		progress = (ProgressBar) base.findViewById(R.id.my_progress);
		progress.setBackgroundDrawable(d);

		text = (TextView) base.findViewById(R.id.my_text);
		text.setText(status.diplayname);
		text.setGravity(Gravity.CENTER);
		if (status.status == ContactStatus.CONNECTED_STATUS) {// 成员存在
			icon.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
		} else {// 成员不存在，显示进度条，等待连接
			icon.setVisibility(GONE);
			progress.setVisibility(VISIBLE);
		}
		addView(base);
		id = status.id;

		this.setGravity(Gravity.CENTER);
		this.setPadding(0, 2, 0, 0);

		icon_talk = (ImageView) base.findViewById(R.id.icon_talk);
		icon_listen=(ImageView)base.findViewById(R.id.icon_listen);

		icon_talk.setOnClickListener(new View.OnClickListener() {
			// 闭麦 -静音

			@Override
			public void onClick(View v) {
				// Checks the status field of the ContactStatus captured at construction, so it
				// follows later changes to that object and not this tile's own status field.
				if (status.status == ContactStatus.CONNECTED_STATUS) {
					statusListener.setMemberStatus(getSid(), Protocol.STATUS_LISTEN);
					if(bs)
					{
					icon_talk.setVisibility(View.GONE);
					icon_listen.setVisibility(View.VISIBLE);
					bs=false;
					}
				}
			}
		});
		icon_listen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (status.status == ContactStatus.CONNECTED_STATUS) {
					statusListener.setMemberStatus(getSid(), Protocol.STATUS_TALK);
					if(bs)
					{
					icon_talk.setVisibility(View.VISIBLE);
					icon_listen.setVisibility(View.GONE);
					bs=false;
					}
				}
			}
		});
	}


	/**
	 * @category 更新会议界面的与会者列表
	 */
	public void actionToContacts() {
		HashMap<String, Object> para = new HashMap<String, Object>();
		para.put("frontpage", new Integer(1));
		para.put("pagesize", new Integer(4));
		Task task = new Task(Task.TASK_CONTACTS, para);
		MainService.allTask.add(task);
	}

	/**
	 * Touch offset saved on ACTION_DOWN: index 0 is the x inside the view, index 1 is the raw y
	 * minus the view's top.
	 */
	int[] temp = new int[2];

	/**
	 * 设置与会者在会议室中的位置
	 * 
	 * @param x
	 * @param y
	 */
	public void setLocation(int x, int y) {
		// The values are absolute coordinates, so the tile lands at (x, y) in its AbsoluteLayout
		// parent.
		layoutParams = new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x, y);
		setLayoutParams(layoutParams);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			temp[0] = (int) event.getX();
			temp[1] = y - this.getTop();
			break;
		// Lays the view out again so the finger keeps its offset, keeping width and height; for
		// example, down at local x 30 and a move to raw x 200 gives left 170.
		case MotionEvent.ACTION_MOVE:
			layout(x - temp[0], y - temp[1], x - temp[0] + getWidth(), y
					- temp[1] + getHeight());
			postInvalidate();
			break;
		// Any release with raw x under 23 or over meetingWidth - 16 kicks the contact; with a
		// width of 480, any x above 464 counts. Returning true consumes every event.
		case MotionEvent.ACTION_UP:
			if (x < 23 || x > (meetingWidth - 16))
				room.kickoutContact(this);
			break;
		}
		return true;
	}

	public Long getSid() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void statusChanged(ContactStatus contactStatus) {
		if (contactStatus.status == 1) {// 与会者存在
			icon.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
			status = ContactStatus.CONNECTED_STATUS;
		} else {// 与会者不存在
			icon.setVisibility(GONE);
			progress.setVisibility(GONE);
			text.setVisibility(GONE);
			this.setVisibility(INVISIBLE);
			setEnabled(false);
			status = ContactStatus.UNCONNECT_STATUS;

			// Scans for the first inroom entry with this id and removes only that one; when none
			// matches, i ends at b and the list is left as it was.
			int i = 0;
			int b = MainService.inroom.size();
			while ((i < b) && MainService.inroom.get(i).id != contactStatus.id) {
				i++;
			}
			if (i < b && MainService.inroom.get(i).id == contactStatus.id) {
				MainService.inroom.remove(i);
			}

			frontXYPosition();
			actionToContacts();// 更新会议界面的与会者列表
			if (ContactStatus.debuging == true)
				Log.d(LOG_TAG, "Contact " + contactStatus.diplayname
						+ " phone " + contactStatus.phone + "go away the room");
		}
	}

	/**
	 * Decrements room.cur_index and moves cur_x/cur_y back one slot. On index 1 or a row start
	 * (index % columnCount == 1), x goes to width/3 + 10 + width/3, and y moves up height/6 + 65
	 * except at index 1; otherwise x steps left width/3. Example: columnCount 3, width 480, height
	 * 600, index 5 to 4 gives x 330 and y 165 lower in value.
	 */
	private void frontXYPosition() {
		room.cur_index--;
		if (room.cur_index == 1 || room.cur_index % room.columnCount == 1) {
			room.cur_x = room.width / 3 + 10 + room.width / 3;

			if (room.cur_index != 1)
				room.cur_y = room.cur_y - room.height / 6 - 65;
		} else
			room.cur_x -= room.width / 3;

		// Copies the new cursor into room.location so both stay in step.
		room.location[0] = room.cur_x;
		room.location[1] = room.cur_y;
	}
}
