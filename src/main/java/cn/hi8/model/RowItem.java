/*
 * Binds one list row's views to an item and drives its icon, call, edit and delete controls,
 * leaving the item-specific actions to subclasses. The constructor looks up every child view once.
 * The string form of initViews then fills the text and loads the photo, and initActions wires the
 * listeners. Tapping the icon switches the row between showing the call action and showing the
 * edit/delete group, and the icon's tag holds the current mode. The status field decides how
 * opaque the photo is drawn.
 */
package cn.hi8.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hi8.R;
import cn.hi8.api.MainService;
import cn.hi8.api.StatusListener;
import cn.hi8.api.StreamTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

public abstract class RowItem implements StatusListener.StatusChangedListener{
	ImageView icon;
	ImageView action_call;
	ImageView action_edit;
	ImageView action_del;
	CheckBox box_call;
	ProgressBar progress;
	RelativeLayout layout_edit_del;
	TextView info_name;
	TextView info_phone;
	Activity context;
	View base;
	int position;

	/**
	 * Stays -1 until setStatus is called; setIconStatus compares it with
	 * ContactStatus.CONNECTED_STATUS to pick the photo alpha.
	 */
	int status=-1;

	public RowItem(Activity context, View base){
		this.context = context;
		this.base = base;
		initViews();
	}
	
	private void initViews(){
		icon = (ImageView)base.findViewById(R.id.row_icon);

		info_name = (TextView)base.findViewById(R.id.row_info_name);
		info_phone = (TextView)base.findViewById(R.id.row_info_phone);
		
		action_call = (ImageView)base.findViewById(R.id.row_action_call);
		progress = (ProgressBar)base.findViewById(R.id.row_action_progress);
		
		box_call = (CheckBox)base.findViewById(R.id.row_action_box);
	
		// The progress bar and checkbox only show state; they take no clicks or focus, so those
		// stay with the row.
		progress.setClickable(false);
		progress.setFocusable(false);
		
		box_call.setChecked(false);
		box_call.setClickable(false);
		box_call.setFocusable(false);
		
		action_edit = (ImageView)base.findViewById(R.id.row_action_edit);
		action_del = (ImageView)base.findViewById(R.id.row_action_del);
		
		layout_edit_del = (RelativeLayout)base.findViewById(R.id.row_layout_edit_del);
	}

	abstract Long getId();
	
	/**
	 * Call this after construction, once a subclass can supply its actions; the icon listener
	 * calls initActionCall again each time the row returns to call mode.
	 */
	void initActions(){
		initIcon();
		initActionCall();
		initActionEdit();
		initActionDel();
		initCheckBox();
	}

	/**
	 * A null argument leaves that field as it is, so a caller can update only the name, the phone
	 * or the photo.
	 */
	void initViews(String name, String phone, String iconResid){
		if(name != null){
			info_name.setText(name);
		}
		if(phone != null){
			info_phone.setText(phone);
		}
		if(iconResid != null){
			setIconStatus(iconResid);
		}
	}
	/**
	 * Looks for the photo at <external storage>/Hi8Image/<iconResid> and asks
	 * StreamTool.getHttpBitmap for it only when that file is missing. When connected, the photo is
	 * drawn fully opaque and a TASK_CONTACTS task with frontpage 1 and pagesize 4 is queued on
	 * MainService.allTask. Otherwise alpha 180 draws it at about 71% (180/255).
	 */
	void setIconStatus(String iconResid){
		Bitmap bitmap = null;
		String pathString = Environment.getExternalStorageDirectory()+"/Hi8Image/"+iconResid;
		 File exist = new File(pathString);
		 // download the photo when it is not cached on external storage yet
		 if(!exist.exists()){
		 	String imageurl = System.getProperty("hi8.photo.url", "http://203.0.113.37:8027")+"/Hi8WebService/Hi8WebService.asmx/DownloadPhoto?PhotoName="+iconResid;
			bitmap = StreamTool.getHttpBitmap(imageurl, iconResid);
		 }
		// The existence check runs again after the download attempt; if the file is present by
		// then, the photo is decoded from disk and replaces the downloaded bitmap.
		if(exist.exists()==true){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(pathString);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bitmap  = BitmapFactory.decodeStream(fis);
			try {
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(getStatus() == ContactStatus.CONNECTED_STATUS){
			icon.setImageBitmap(bitmap);
			icon.setAlpha(255);
			HashMap<String,Object> para = new HashMap<String,Object>();
			para.put("frontpage", new Integer(1));
			para.put("pagesize", new Integer(4));
			Task task = new Task(Task.TASK_CONTACTS, para);
			MainService.allTask.add(task);
		}else{
			icon.setImageBitmap(bitmap);
			icon.setAlpha(180);
		}
	}
	
	/**
	 * Decodes the given drawable resource from the activity's resources, making a new Bitmap on
	 * each call.
	 */
	public Bitmap getIcon(int iconResid){
		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, iconResid);
		
		return bmp;
	}
	
	public int getPosition(){
		return position;
	}
	public void setPosition(int position){
		this.position = position;
	}
	public int getStatus(){
		return status;
	}
	public void setStatus(int status){
		this.status = status;
	}
	
	/**
	 * GONE hides the phone line and also removes its space from the layout.
	 */
	public void initForGroupView(){
		info_phone.setVisibility(View.GONE);
	}

	public ImageView getIcon(){
		return icon;
	}
	public ImageView getActionCall(){
		return action_call;
	}
	public ImageView getActionEdit(){
		return action_edit;
	}
	
	public ImageView getActionDel(){
		return action_del;
	}	
	
	public ProgressBar getProcess(){
		return progress;
	}
	public CheckBox getBoxCall(){
		return box_call;
	}
	
	/**
	 * The tag starts as true, which means call mode, and each click flips it. False shows the
	 * edit/delete group and hides the call action. True restores the call action and runs
	 * initActionCall again.
	 */
	void initIcon(){
		icon.setClickable(true);
		icon.setTag(Boolean.valueOf(true));
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean status = !((Boolean)icon.getTag()).booleanValue();
				icon.setTag(Boolean.valueOf(status));
				if(!status){
					action_call.setVisibility(View.GONE);
					action_edit.setVisibility(View.VISIBLE);
					action_del.setVisibility(View.VISIBLE);
					layout_edit_del.setVisibility(View.VISIBLE);
				}else{
					action_call.setVisibility(View.VISIBLE);
					action_edit.setVisibility(View.GONE);
					action_del.setVisibility(View.GONE);
					layout_edit_del.setVisibility(View.GONE);
					initActionCall();
				}
			}
		});
	}

	abstract void initCheckBox();

	abstract void initActionEdit();

	abstract void initActionDel();

	abstract void initActionCall();

}
