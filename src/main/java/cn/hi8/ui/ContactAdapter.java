/*
 * Feeds an ExpandableListView with groups and their contacts, and remembers which groups are
 * expanded, by group id, through the Contacts activity's insertGroupStatus and deleteGroupStatus.
 * Row views are kept in rowViews, and their ContactsRowItem tags are the only record of which rows
 * are checked, so check-mode calls and texts read them from there. Adding or deleting a group
 * rebuilds the contacts array and points Contacts.contacts at the new one, keeping index i aligned
 * with groups.get(i). Calls go through StatusListener, whose status for each contact decides
 * whether a row item can be reused.
 */
package cn.hi8.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hi8.R;
import cn.hi8.api.LocalAccessor;
import cn.hi8.api.StatusListener;
import cn.hi8.model.Contact;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.ContactsRowItem;
import cn.hi8.model.Group;

import java.util.ArrayList;

/**
 * The contacts list: one row per group (expand_item) and one ContactsRowItem per contact
 * (row_item, the item is the view's tag). contacts[i] holds the contacts of groups.get(i); both
 * are the lists Contacts passed in, and a group added or removed here also replaces
 * Contacts.contacts.
 */
public class ContactAdapter extends BaseExpandableListAdapter {

	/** Set at logout: the next list forgets the expanded groups kept in the database. */
	private static boolean forgetExpendStatus = false;

	private Contacts context;
	private LayoutInflater inflater;
	private ArrayList<Group> groups;
	private ArrayList<Contact>[] contacts;
	/** Ids of the expanded groups, as kept by Contacts.insertGroupStatus. */
	private ArrayList<Long> expendStatus;
	/** Expansions made before the remembered ones are restored (search expands all) are not kept. */
	private boolean restored = false;
	/** Every child row view made here; its tag is the ContactsRowItem it shows now. */
	private ArrayList<View> rowViews = new ArrayList<View>();

	public ContactAdapter(Contacts context, ArrayList<Group> groups,
			ArrayList<Contact>[] contacts) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.contacts = contacts;

		// The flag is consumed once: the first adapter after cleanExpendStatus deletes every
		// stored id, so the list it builds starts fully collapsed.
		if (forgetExpendStatus) {
			forgetExpendStatus = false;
			ArrayList<Long> old = context.getGroupStatus();
			if (old != null) {
				for (Long id : old) {
					context.deleteGroupStatus(id);
				}
			}
		}
		expendStatus = context.getGroupStatus();
		if (expendStatus == null) {
			expendStatus = new ArrayList<Long>();
		}
		// Contacts sets this adapter on its list right after constructing it, so the remembered
		// groups are expanded once that is done.
		context.handler.post(new Runnable() {
			public void run() {
				ExpandableListView list = ContactAdapter.this.context.contactList;
				// The restore is skipped if another adapter has replaced this one before the
				// posted task ran; restored is still set so this adapter records later expansions.
				if (list.getExpandableListAdapter() == ContactAdapter.this) {
					for (int i = 0; i < ContactAdapter.this.groups.size(); i++) {
						if (expendStatus.contains(ContactAdapter.this.groups.get(i).id)) {
							list.expandGroup(i);
						}
					}
				}
				restored = true;
			}
		});
		context.contactList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						long packed = ContactAdapter.this.context.contactList
								.getExpandableListPosition(position);
						// Only a long press on a group header opens the delete dialog; returning
						// false for a child lets the list handle that press normally.
						if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
							return false;
						}
						deleteGroup(ExpandableListView.getPackedPositionGroup(packed));
						return true;
					}
				});
	}

	/** Forgets the expanded groups (at logout). */
	public static void cleanExpendStatus() {
		forgetExpendStatus = true;
	}

	@SuppressWarnings("unchecked")
	public void addGroup(Group group) {
		groups.add(group);
		// An array cannot grow, so a copy one longer is made: with 3 groups the new group gets
		// index 3 in groups and an empty list at more[3].
		ArrayList<Contact>[] more = new ArrayList[contacts.length + 1];
		System.arraycopy(contacts, 0, more, 0, contacts.length);
		more[contacts.length] = new ArrayList<Contact>();
		contacts = more;
		Contacts.contacts = more;
		notifyDataSetChanged();
	}

	public void add(int groupPosition, Contact contact) {
		contacts[groupPosition].add(contact);
		notifyDataSetChanged();
	}

	public void update(int newGroupPosition, int groupPosition, int position,
			Contact contact) {
		if (newGroupPosition == groupPosition) {
			contacts[groupPosition].set(position, contact);
		} else {
			// A contact moving to another group is removed at its old position and appended at the
			// end of the new group's list.
			contacts[groupPosition].remove(position);
			contacts[newGroupPosition].add(contact);
		}
		notifyDataSetChanged();
	}

	public void remove(int groupPosition, Contact contact) {
		ArrayList<Contact> list = contacts[groupPosition];
		for (int i = 0; i < list.size(); i++) {
			// Matching is by id rather than by reference, so an edited copy of the contact still
			// removes the shown entry; only the first match is removed.
			if (list.get(i).id.equals(contact.id)) {
				list.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/** Calls every contact of the group. */
	public void groupCall(int groupPosition) {
		StatusListener.getInstance().groupCall(
				LocalAccessor.getInstance(context).getContactStatusByGroupId(
						groups.get(groupPosition).id));
		notifyDataSetChanged();
	}

	/** Calls every checked row and unchecks it. */
	public void groupCallAllGroup() {
		// The checked rows are collected before the loop, so unchecking them does not change which
		// rows are called.
		for (ContactsRowItem row : getSelectedRows()) {
			row.call();
			row.getBoxCall().setChecked(false);
		}
	}

	public ArrayList<String> getSelectedPhone() {
		ArrayList<String> phones = new ArrayList<String>();
		for (ContactsRowItem row : getSelectedRows()) {
			phones.add(row.getPhone());
		}
		return phones;
	}

	/** Sends msg to each number and unchecks the rows. */
	public void groupSMS(String msg, ArrayList<String> phones, SmsManager sms,
			PendingIntent sentPI, PendingIntent deliveredPI) {
		// One text goes out per number in the order given, each with the same sent and delivered
		// intents.
		for (String phone : phones) {
			sms.sendTextMessage(phone, null, msg, sentPI, deliveredPI);
		}
		for (ContactsRowItem row : getSelectedRows()) {
			row.getBoxCall().setChecked(false);
		}
		notifyDataSetChanged();
	}

	private ArrayList<ContactsRowItem> getSelectedRows() {
		ArrayList<ContactsRowItem> rows = new ArrayList<ContactsRowItem>();
		// Views that scrolled off stay in rowViews, so a checked row is found even off screen;
		// each of them has a ContactsRowItem tag because getChildView sets one on every view it
		// inflates.
		for (View view : rowViews) {
			ContactsRowItem row = (ContactsRowItem) view.getTag();
			if (row.getBoxCall().isChecked()) {
				rows.add(row);
			}
		}
		return rows;
	}

	private void deleteGroup(int groupPosition) {
		final Group group = groups.get(groupPosition);
		AlertDialog.Builder comfire = new AlertDialog.Builder(context);
		comfire.setTitle(R.string.delete_group_title);
		comfire.setMessage(R.string.delete_group_message);
		comfire.setPositiveButton(R.string.remove_btn,
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("unchecked")
					public void onClick(DialogInterface dialog, int which) {
						LocalAccessor.deleteGroupToWebService(group);
						context.deleteInSQLite(group.id);
						// The index is looked up again on confirm because the list may have
						// changed while the dialog was open; a group already gone stops here,
						// after the web service and database deletes have run.
						int index = groups.indexOf(group);
						if (index < 0) {
							return;
						}
						groups.remove(index);
						ArrayList<Contact>[] rest = new ArrayList[contacts.length - 1];
						System.arraycopy(contacts, 0, rest, 0, index);
						// Two copies skip the removed slot: with 4 groups and index 1, rest gets
						// contacts[0], then contacts[2..3] at rest[1..2].
						System.arraycopy(contacts, index + 1, rest, index,
								rest.length - index);
						contacts = rest;
						Contacts.contacts = rest;
						if (expendStatus.remove(group.id)) {
							context.deleteGroupStatus(group.id);
						}
						notifyDataSetChanged();
					}
				});
		comfire.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		comfire.create().show();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		Long id = groups.get(groupPosition).id;
		// Expansions made before restored is set, including those of the restore itself, are not
		// written back, and an id is never stored twice.
		if (restored && !expendStatus.contains(id)) {
			expendStatus.add(id);
			context.insertGroupStatus(id);
		}
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		Long id = groups.get(groupPosition).id;
		// Only an id that was stored is deleted from the database, so collapsing an unsaved group
		// costs no database call.
		if (expendStatus.remove(id)) {
			context.deleteGroupStatus(id);
		}
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return contacts[groupPosition].size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return contacts[groupPosition].get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groups.get(groupPosition).id;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return contacts[groupPosition].get(childPosition).id;
	}

	/**
	 * Ids come from group and contact ids, which lets the list keep expansion and selection across
	 * notifyDataSetChanged.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.expand_item, parent, false);
		}
		((TextView) view.findViewById(R.id.group_info)).setText(groups
				.get(groupPosition).name);
		((ImageView) view.findViewById(R.id.group_call))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// groupPosition is captured when the header is bound, and the listener is
						// replaced on every bind, so a recycled header calls the group it now
						// shows.
						context.groupCall(groupPosition);
					}
				});
		return view;
	}

	/**
	 * A view keeps its ContactsRowItem while it shows the same contact in the same status (so a
	 * check or a refresh does not rebuild it); otherwise a new one is made on the view.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Contact contact = contacts[groupPosition].get(childPosition);
		int status = StatusListener.getInstance().getContactStatus(contact.id);
		View view = convertView;
		ContactsRowItem row = null;
		if (view == null) {
			view = inflater.inflate(R.layout.row_item, parent, false);
			rowViews.add(view);
		} else {
			row = (ContactsRowItem) view.getTag();
			// Reuse needs the very same Contact object and the same status; a changed status
			// builds a new item so its buttons match the call state.
			if (row.getContact() != contact || row.getStatus() != status) {
				row = null;
			}
		}
		if (row == null) {
			row = new ContactsRowItem(context, view, contact, status);
			view.setTag(row);
			// a recycled view may still show the edit mode of its last contact
			row.getActionEdit().setVisibility(View.GONE);
			row.getActionDel().setVisibility(View.GONE);
			view.findViewById(R.id.row_layout_edit_del).setVisibility(View.GONE);
		} else {
			if (!ContactStatus.isActiveCheckBox) {
				row.getBoxCall().setChecked(false);
				ContactStatus.selectedCheckBox = 0; // Done reset it already: the uncheck must not take it below 0
			}
			row.initActionCall();
		}
		// Positions are set on every bind, reused or not, because a recycled view can move to
		// another group or index.
		row.setGroupPosition(groupPosition);
		row.setPosition(childPosition);
		return view;
	}
}
