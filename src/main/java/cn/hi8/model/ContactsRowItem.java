/*
 * One row of the contact list, binding a Contact to call, edit and delete buttons and a checkbox.
 * initActionCall rebuilds the call button from the row status and the global checkbox mode: an
 * unconnected row shows a call button or a checkbox, a connecting row a cancel button, a connected
 * row a hang-up button. statusChanged sets the status from incoming ContactStatus updates and
 * reruns initActionCall. Clicks go to the StatusListener singleton and also update the row at
 * once.
 */
package cn.hi8.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import cn.hi8.R;
import cn.hi8.api.MainService;
import cn.hi8.api.StatusListener;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Room;

public class ContactsRowItem extends RowItem {
	private static final String LOG_TAG = "ContactsRowItem";
	private static final int GROUP_ACTION_SMS = 2000;
	private int groupPosition;
	private Contact contact;

	public Contact getContact() {
		return contact;
	}

	public String getPhone() {
		return contact.phoneNum;
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof ContactsRowItem) {
			final ContactsRowItem temp = (ContactsRowItem) obj;
			final Long id = this.getId();
			// Two rows are equal when their contact ids match (two nulls count as a match) and
			// they sit in the same group.
			return (id == null ? temp.getId() == null : id.equals(temp.getId())) && this.groupPosition == temp.groupPosition;
		}
		return false;
	}

	public ContactsRowItem(final Activity context, final View view, final Contact contact, final int status) {
		// The status is set before initActions so the first call button fits it; the hosting
		// activity must be a Contacts, or the casts here and in the click handlers throw
		// ClassCastException.
		super(context, view);
		setStatus(status);
		this.contact = contact;
		initActions();
		initViews(this.contact.toString(), this.contact.phoneNum, this.contact.iconBitmap);
		((Contacts) context).registerListener(this);
	}

	/**
	 * Any status other than UNCONNECT or CONNECTING, including CONNECTED, falls to the hang-up
	 * branch; checkbox mode changes only the unconnected case.
	 */
	public void initActionCall() {
		if (ContactStatus.debuging) {
			Log.w(LOG_TAG, "initActionCall() status = " + this.getStatus());
		}
		if (!ContactStatus.isActiveCheckBox) {
			if (this.getStatus() == ContactStatus.UNCONNECT_STATUS) {
				this.callEvent();
			} else if (this.getStatus() == ContactStatus.CONNECTING_STATUS) {
				this.cancelCallEvent();
			} else {
				this.kickoutEvent();
			}
		} else {
			if (this.getStatus() == ContactStatus.UNCONNECT_STATUS) {
				this.checkEvent();
			} else if (this.getStatus() == ContactStatus.CONNECTING_STATUS) {
				this.cancelCallEvent();
			} else {
				this.kickoutEvent();
			}
		}
	}

	@Override
	public void initActionEdit() {
		action_edit.setClickable(true);
		action_edit.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((Contacts) context).editContact(contact.id, groupPosition, position);
			}
		});
	}

	@Override
	public void initActionDel() {
		action_del.setClickable(true);
		action_del.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((Contacts) context).deleteContact(contact, groupPosition, position, contact.toString());
			}
		});
	}

	public Long getId() {
		return contact.id;
	}

	@Override
	public void statusChanged(final ContactStatus status) {
		if (status.status == ContactStatus.CONNECTED_STATUS) {
			setStatus(ContactStatus.CONNECTED_STATUS);
			initActionCall();
			this.setIconStatus(this.contact.iconBitmap);
			if (ContactStatus.debuging) {
				Log.i(LOG_TAG, "Connected Contact " + status.diplayname + ", phone " + status.phone + " is success status=" + getStatus());
			}
		} else if (status.status == ContactStatus.CONNECTING_STATUS) {
			setStatus(ContactStatus.CONNECTING_STATUS);
			initActionCall();
			this.setIconStatus(this.contact.iconBitmap);
			if (ContactStatus.debuging) {
				Log.i(LOG_TAG, "Connected Contact " + status.diplayname + ", phone " + status.phone + " is connecting");
			}
		} else {
			setStatus(ContactStatus.UNCONNECT_STATUS);
			initActionCall();
			this.setIconStatus(this.contact.iconBitmap);
			if (ContactStatus.debuging) {
				Log.i(LOG_TAG, "Connected Contact " + status.diplayname + ", phone " + status.phone + " is unconnect");
			}
		}
	}

	/**
	 * A click kicks the contact, marks the row unconnected, removes its entry from
	 * MainService.inroom, moves the Room placement cursor back one slot and rebuilds the button.
	 */
	private void kickoutEvent() {
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "kickoutEvent  ");
		}
		action_call.setImageResource(R.drawable.cellview_hook);
		action_call.setVisibility(View.VISIBLE);
		action_call.setClickable(true);
		progress.setVisibility(View.GONE);
		action_call.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				StatusListener.getInstance().kickout(ContactsRowItem.this.getId(), contact.phoneNum);
				ContactsRowItem.this.setStatus(ContactStatus.UNCONNECT_STATUS);
				// 开始对于挂断按钮的Room的index及其相关的变更
				int i = 0;// 遍历inroom并进行删除
				int j = MainService.inroom.size();// INROOM的大小
				if (j > 0) {
					while (i < j && MainService.inroom.get(i).id != getId()) {
						i++;
					}
					if (i < j && MainService.inroom.get(i).id == getId()) {
						MainService.inroom.remove(i);
					}
					frontXYPosition();
				}
				ContactsRowItem.this.initActionCall();
				ContactsRowItem.this.setIconStatus(contact.iconBitmap);
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact kickout");
				}
			}
		});

	}

	/**
	 * When the decremented index is 1 or starts a row (index % columnCount == 1), x resets to
	 * width/3 + 10 + width/3, and y moves up by height/6 + 65 unless the index is 1; otherwise x
	 * moves left by width/3. Example: columnCount 3 and width 300, index 5 becomes 4, 4 % 3 == 1,
	 * so x = 210.
	 */
	private void frontXYPosition() {
		Room.cur_index--;
		if (Room.cur_index == 1 || Room.cur_index % Room.columnCount == 1) {
			Room.cur_x = Room.width / 3 + 10 + Room.width / 3;
			if (Room.cur_index != 1) {
				Room.cur_y = Room.cur_y - Room.height / 6 - 65;
			}
		} else {
			Room.cur_x = Room.cur_x - Room.width / 3;
		}
		Room.location[0] = Room.cur_x;
		Room.location[1] = Room.cur_y;
	}

	/**
	 * Shown while a call is connecting, with the spinner visible; a click kicks the contact and
	 * returns the row to unconnected.
	 */
	private void cancelCallEvent() {

		action_call.setImageResource(R.drawable.cellview_hook);
		action_call.setVisibility(View.VISIBLE);
		box_call.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		action_call.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				StatusListener.getInstance().kickout(ContactsRowItem.this.getId(), contact.phoneNum);
				ContactsRowItem.this.setStatus(ContactStatus.UNCONNECT_STATUS);
				ContactsRowItem.this.initActionCall();
				ContactsRowItem.this.setIconStatus(contact.iconBitmap);
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact kickout");
				}
			}
		});

	}

	/**
	 * A click sends a ContactStatus built from the contact to StatusListener.call, then switches
	 * the row straight to CONNECTING and the cancel button, without waiting for statusChanged.
	 */
	public void callEvent() {
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "callEvent  ");
		}

		// 初始化状态为单人拨号
		action_call.setImageResource(R.drawable.cellview_call);
		action_call.setVisibility(View.VISIBLE);
		action_call.setClickable(true);
		progress.setVisibility(View.GONE);
		box_call.setVisibility(View.GONE);
		box_call.setClickable(false);

		action_call.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// 单人拨打icon发生变化
				action_call.setImageResource(R.drawable.cellview_hook);
				progress.setVisibility(View.VISIBLE);
				final ContactStatus status = new ContactStatus();
				status.id = contact.id;
				status.groupId = contact.groupId;
				status.phone = contact.phoneNum;
				status.diplayname = contact.toString();
				status.icon = contact.iconBitmap;
				StatusListener.getInstance().call(status);
				ContactsRowItem.this.setStatus(ContactStatus.CONNECTING_STATUS);
				ContactsRowItem.this.cancelCallEvent();
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact Row Item Call OnClicked " + status.phone);
				}
			}
		});
	}

	/**
	 * Only hides the call button and shows the checkbox; the checkbox's listener is set in
	 * initCheckBox.
	 */
	private void checkEvent() {
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "Contact Row Item CheckBox Activited ");
		}
		action_call.setClickable(false);
		action_call.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);

		// 显示勾选框
		box_call.setVisibility(View.VISIBLE);
		box_call.setClickable(true);

	}

	/**
	 * Sends the same request as the call button's click but does not redraw the row.
	 */
	public void call() {
		final ContactStatus status = new ContactStatus();
		status.id = contact.id;
		status.groupId = contact.groupId;
		status.phone = contact.phoneNum;
		status.diplayname = contact.toString();
		status.icon = contact.iconBitmap;
		StatusListener.getInstance().call(status);
		ContactsRowItem.this.setStatus(ContactStatus.CONNECTING_STATUS);
	}

	@Override
	public void initCheckBox() {
		// selectedCheckBox is one static count shared by all rows. Each check puts the activity in
		// group mode (add button relabelled, SMS button shown, title hidden); an uncheck that
		// brings the count to 0 restores it, and a negative count is only logged.
		box_call.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					// 如果是勾选，那么更新拨号按钮
					if (ContactStatus.selectedCheckBox < 0) {
						if (ContactStatus.debuging) {
							Log.d(LOG_TAG, "ContactStatus.selectedeCheckBox<0 error");
						}
					}
					ContactStatus.selectedCheckBox++;
					((Contacts) context).getAddBtn().setText(R.string.groupcall_call_btn);
					((Contacts) context).getSMSBtn().setClickable(true);
					((Contacts) context).getSMSBtn().setVisibility(View.VISIBLE);
					((Contacts) context).getTitile().setVisibility(View.GONE);
				} else {
					ContactStatus.selectedCheckBox--;
					if (ContactStatus.selectedCheckBox < 0) {
						if (ContactStatus.debuging) {
							Log.d(LOG_TAG, "ContactStatus.selectedeCheckBox<0 error");
						}
					} else if (ContactStatus.selectedCheckBox == 0) {
						((Contacts) context).getAddBtn().setText(R.string.groupcall_add_btn);
						((Contacts) context).getSMSBtn().setVisibility(View.GONE);
						((Contacts) context).getTitile().setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

}
