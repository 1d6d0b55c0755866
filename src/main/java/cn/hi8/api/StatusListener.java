/*
 * Tracks which contacts are being called, are in the conference or are being moved out, and relays
 * requests and replies through two blocking queues shared with a SocketClient. Request methods
 * such as call, kickout, setMemberStatus and login build protocol messages under lock, put them on
 * the send queue and move ContactStatus objects between the calling, connected and outing lists.
 * run() takes replies from the receive queue, moves contacts between the lists and notifies the
 * StatusChangedListener. A scan thread wakes every 10 seconds; for any request pending 70 seconds
 * or more it puts a synthetic failure or move-out reply on the receive queue, so run() resolves it
 * like a real reply. One instance comes from getInstance(), initSocketClient() starts the socket
 * thread, and the listeners are dereferenced without null checks, so set them before replies
 * arrive.
 */
package cn.hi8.api;

import android.util.Log;

import cn.hi8.api.Protocol.Message;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.Task;
import cn.hi8.model.User;
import cn.hi8.ui.MyView;
import cn.hi8.util.InternetException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * run() is the reply-processing loop and runs on whichever thread executes this Runnable; the
 * request methods run on callers' threads.
 */
public class StatusListener implements Runnable{
	private static final String LOG_TAG = "StatusListener";

	/**
	 * Outbound messages; the same queue object is handed to SocketClient in initSocketClient.
	 */
	private LinkedBlockingQueue<Message> sendMessagesQueue = new LinkedBlockingQueue<Message>();

	/**
	 * Inbound replies, filled by SocketClient and also by scanTimeout with synthetic timeout
	 * replies.
	 */
	private LinkedBlockingQueue<Message> receiveMessagesQueue = new LinkedBlockingQueue<Message>();
	
	/**
	 * Contacts invited but not yet answered; entries carry CONNECTING_STATUS.
	 */
	private ArrayList<ContactStatus> calling = new ArrayList<ContactStatus>();

	/**
	 * Contacts removed from connected by kickout and awaiting CBC_MOVE_MEMBER_OUT_OK;
	 * getContactStatus still reports them as connected.
	 */
	private ArrayList<ContactStatus> outing = new ArrayList<ContactStatus>();

	private ArrayList<ContactStatus> connected = new ArrayList<ContactStatus>();

	/**
	 * Guards the three lists and request queuing; the getters and isConnectStatus read the lists
	 * without it.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Guards timestamps. It is acquired while lock is held (call, kickout, run), but scanTimeout
	 * never takes lock, so the order is always lock then scanlock.
	 */
	private final ReentrantLock scanlock = new ReentrantLock();

	/**
	 * Read by both run() and the scan thread; shutdown() clears it to stop both loops.
	 */
	private volatile boolean running = true;

	private StatusChangedListener scListener;

	private InternetInterruptListener iiListener;

	private User user;

	/**
	 * Time in milliseconds when a request for a contact was queued; an entry stays until a
	 * matching reply reaches removeFromTimeoutScan, or clearResource empties the map.
	 */
	private HashMap<ContactStatus, Long> timestamps = new HashMap<ContactStatus, Long>();

	/**
	 * Null until the worker thread in initSocketClient constructs it; set back to null on init
	 * failure and in closeSocketClient.
	 */
	public  SocketClient sc;

	private Thread scThread;

	/**
	 * Lazily created by getInstance; reset() only drops the reference, so the old object's threads
	 * keep running unless shutdown() was called.
	 */
	private static StatusListener instance;

	/**
	 * Called on the run() thread, usually while lock is held, so implementations should not block.
	 */
	public interface StatusChangedListener {
		public void statusChanged(final ContactStatus contactStatus);
	}

	/**
	 * Called when SocketClient construction fails and when a CBC_INTERNET_CONNECTION_INTERRUPT
	 * message is taken.
	 */
	public interface InternetInterruptListener {
		public void handler();
	}

	/**
	 * Private so instances come only from getInstance; every construction starts its own scan
	 * thread.
	 */
	private StatusListener()
	{

		// This scan thread is started once per construction and loops until interrupted or until
		// shutdown() stops this listener.
		new Thread(new Runnable()
		{
			// Local stop flag, set only on interrupt; the loop also ends when the outer running
			// flag is cleared.
			boolean running = true;
			@Override
			public void run() {
				while(running && StatusListener.this.running)
				{
					try {
						// A 10 second period with the 70 second threshold below means a request
						// times out between 70 and 80 seconds after it is queued, e.g. queued at
						// t=3s with scans at 10, 20, …, 80s: 3000+70000 <= 80000 first holds at
						// the 80s scan.
						TimeUnit.MILLISECONDS.sleep(1000 * 10);
					} catch (InterruptedException e) {
						this.running = false;
						break;
					}
					StatusListener.this.scanTimeout();
				}
			}
		}).start();
	}
	
	/**
	 * scan timeout
	 */
	private void scanTimeout() 
	{
		// Entries are not removed here; they are removed when run() handles the synthetic reply,
		// so until then each later scan enqueues another one for the same contact.
		scanlock.lock();
		try {
			if(timestamps.isEmpty()) 
			{
				return;
			}
			Set<ContactStatus> keys = timestamps.keySet();
			Iterator<ContactStatus> iterator = keys.iterator();
			while(iterator.hasNext()) 
			{
				ContactStatus contactStatus = iterator.next();
				Long timestamp = timestamps.get(contactStatus);
				if(ContactStatus.debuging) {
					Log.d(LOG_TAG, "timestamp is " + timestamp.longValue() + ", current time is " + System.currentTimeMillis() + ", offset is " + (System.currentTimeMillis() - timestamp.longValue()));
				}
				// The 1000l literal keeps the threshold in long arithmetic, matching
				// System.currentTimeMillis().
				if(timestamp.longValue() + 1000l * 70 <= System.currentTimeMillis())
				{
					if(ContactStatus.debuging) {
						Log.d(LOG_TAG, "timestamp +70*1000l = " + (timestamp + 1000l * 70) + " <= " + System.currentTimeMillis());
					}
					// The contact's status picks the synthetic reply: CONNECTING becomes an invite
					// failure matched by phone, CONNECTED becomes a move-out success matched by
					// phoneSid. Any other status is left in the map without action.
					if(contactStatus.status == ContactStatus.CONNECTING_STATUS) 
					{
						if(ContactStatus.debuging) {
							Log.d(LOG_TAG, contactStatus.phone + " calling is timeout. contactStatus object id is "+contactStatus.toString());
						}
						Message message = this.getMessage(Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_FA);
						message.MemberPhoneNum = contactStatus.phone;
						// The queue is unbounded, so put() waits only if the thread is
						// interrupted.
						receiveMessagesQueue.put(message);
					} 
					else if(contactStatus.status == ContactStatus.CONNECTED_STATUS) 
					{
						if(ContactStatus.debuging) {
							Log.d(LOG_TAG, contactStatus.phone + " kicking is timeout.");
						}
						Message message = this.getMessage(Protocol.CBC_MOVE_MEMBER_OUT_OK);
						message.MemberCrn = contactStatus.phoneSid;
						receiveMessagesQueue.put(message);
					}
				}
			}
		} catch (InterruptedException e) {
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "scan timeout error", e);
		} catch (Exception e) {
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "scan timeout error", e);
		} finally {
			scanlock.unlock();
		}
	}

	/**
	  * Init SocketClient
	  */
	public void initSocketClient()
	{
		// SocketClient is built on a separate thread, so this returns at once and sc stays null,
		// and isConnected() false, until construction finishes.
		if(sc == null)
		{
			this.lock.lock();
			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Both queues are shared with the client; SocketClient may throw
							// InternetException.
							sc = new SocketClient(sendMessagesQueue, receiveMessagesQueue);
							scThread = new Thread(sc);
							scThread.start();
						} catch (InternetException e) {
							if(ContactStatus.debuging)
								Log.e(LOG_TAG, "SocketClient init exception", e);
							if(sc != null) {
								sc.shutdown();
								sc = null;
							}
							// The interrupt listener is the only failure signal to the rest of the
							// app; iiListener must already be set.
							iiListener.handler();
						}
					}
				}).start();

			} finally {
				this.lock.unlock();
			}
		}
	}

	public User getUser() {
		return user;
	}

	public boolean isConnected()
	{
		// Null sc, before init finishes or after shutdown, reports not connected.
		if(sc == null)
			return false;
		return sc.isConnected();
	}

	public static void reset()
	{
		instance = null;
	}

	public void clearResource()
	{
		// Lists and timestamps are emptied but queues stay usable and threads keep running, unlike
		// shutdown().
		lock.lock();
		try{
			if(!this.receiveMessagesQueue.isEmpty())
				this.receiveMessagesQueue.clear();
			if(!this.sendMessagesQueue.isEmpty())
				this.sendMessagesQueue.clear();
			if(!this.calling.isEmpty())
				this.calling.clear();
			if(!this.outing.isEmpty())
				this.outing.clear();
			if(!this.connected.isEmpty())
				this.connected.clear();
			// Called while holding lock, taking scanlock inside it, in the same lock order as
			// elsewhere.
			clearTimeoutScan();
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Get all contact status include calling contact, connected contact, and logout contact.
	 * @return
	 */
	public ArrayList<ContactStatus> getAllContactStatus() {
		// Returns a new list in the order calling, outing, connected; changes to it do not affect
		// the tracked lists, though the elements are shared.
		ArrayList<ContactStatus> status = new ArrayList<ContactStatus>();
		status.addAll(calling);
		status.addAll(outing);
		status.addAll(connected);
		return status;
	}

	public ArrayList<ContactStatus> getCallingContactStatus() {
		ArrayList<ContactStatus> status = new ArrayList<ContactStatus>();
		status.addAll(calling);
		return status;
	}

	public boolean isConnectStatus(Long groupId)
	{
		// True if any contact of the group is in any of the three lists; an element with a null
		// groupId throws.
		for(int i = 0; i < connected.size(); i++)
		{
			ContactStatus contactStatus = connected.get(i);
			if(contactStatus.groupId.equals(groupId))
				return true;
		}

		for(int i = 0; i < calling.size(); i++)
		{
			ContactStatus contactStatus = calling.get(i);
			if(contactStatus.groupId.equals(groupId))
				return true;
		}

		for(int i = 0; i < outing.size(); i++)
		{
			ContactStatus contactStatus = outing.get(i);
			if(contactStatus.groupId.equals(groupId))
				return true;
		}

		return false;
	}

	/**
	 * Get status by id
	 * @param id
	 * @return
	 */
	public int getContactStatus(Long id)
	{
		// The probe carries only the id, so matching relies on ContactStatus.equals comparing by
		// id. Outing contacts count as CONNECTED because their move-out is not yet confirmed.
		ContactStatus contactStatus = new ContactStatus();
		contactStatus.id = id;

		if(calling.contains(contactStatus))
			return ContactStatus.CONNECTING_STATUS;

		if(connected.contains(contactStatus) || outing.contains(contactStatus))
			return ContactStatus.CONNECTED_STATUS;

		return ContactStatus.UNCONNECT_STATUS;
	}
	
	/**
	 * refresh status when relogin 
	 */
	public void refreshStatusInContacts_relogin(ContactStatus contactStatus) {
		// Only CONNECTED and CONNECTING statuses are handled; an equal existing entry is replaced
		// by the new object and moved to the end of its list. No timeout entry is added.
		lock.lock();
		try{
			if(ContactStatus.debuging) Log.w(LOG_TAG, "contactStatus.status = " + contactStatus.status);
			if(contactStatus.status == ContactStatus.CONNECTED_STATUS) {
				int index = connected.indexOf(contactStatus);
				if(ContactStatus.debuging)
					Log.e(LOG_TAG, "index =" + index);
				if(index < 0) {
					connected.add(contactStatus);
					scListener.statusChanged(contactStatus);
				}else{
					connected.remove(index);
					connected.add(contactStatus);
					scListener.statusChanged(contactStatus);
				}
			}else if(contactStatus.status == ContactStatus.CONNECTING_STATUS){
				int index = calling.indexOf(contactStatus);
				if(ContactStatus.debuging)
					Log.e(LOG_TAG, "index =" + index);
				if(index < 0) {
					calling.add(contactStatus);
					scListener.statusChanged(contactStatus);
				}else{
					calling.remove(index);
					calling.add(contactStatus);
					scListener.statusChanged(contactStatus);
				}
			}
		}catch(Exception e){
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "refresh status error",e);
		}finally{
			lock.unlock();
		}
		
	}
	
	/**
	 * One message per iteration; each branch ends with continue once it has handled its head. The
	 * loop stops only when running is false at the top of an iteration.
	 */
	public void run()
	{
		while(running)
		{
			try{
				// take() blocks and never returns null, so the null check only gates logging.
				Message receiveMessage = receiveMessagesQueue.take();
				if(receiveMessage != null && ContactStatus.debuging)
					Log.e(LOG_TAG, "Recieve MessageHead = "+receiveMessage.MessageHead
							+", crn = "+receiveMessage.MemberCrn
							+", phone = "+receiveMessage.MemberPhoneNum
							+", ReasonCode = "+String.valueOf(receiveMessage.ReasonCode));
				
				// Plain and SSP sign-in replies share this branch; a failure clears the user, and
				// reason ERROR_SIGN_IN_EXISTED is passed as the isreenter flag.
				if(receiveMessage.MessageHead == Protocol.CBC_SIGN_IN_OK || receiveMessage.MessageHead == Protocol.CBC_SIGN_IN_FA ||
						receiveMessage.MessageHead == Protocol.CBC_SSP_SIGN_IN_OK || receiveMessage.MessageHead == Protocol.CBC_SSP_SIGN_IN_FA){		
					boolean result = receiveMessage.MessageHead == Protocol.CBC_SIGN_IN_OK 
							|| receiveMessage.MessageHead == Protocol.CBC_SSP_SIGN_IN_OK;
					
					if(!result) this.user = null;
					if(loginListener != null) {
						loginListener.action(result, receiveMessage.ReasonCode == Protocol.ERROR_SIGN_IN_EXISTED);
					}
					continue;
				}

				// Smart sign-in success is reported as success with isreenter true.
				if(receiveMessage.MessageHead == Protocol.CBC_SMART_SIGN_IN_OK || receiveMessage.MessageHead == Protocol.CBC_SSP_SMART_SIGN_IN_OK)
				{
					if(loginListener != null) {
						loginListener.action(true, true);
					}
					continue;
				}
				
				// Head value 101 clears the user and reports failure without the re-enter flag;
				// loginListener is not null-checked here.
				if(receiveMessage.MessageHead == 101) 
				{
					this.user = null;
					this.loginListener.action(false, false);
					continue;
				}

				if(receiveMessage.MessageHead == Protocol.CBC_VALIDATE_CONNECTION)
				{
					// getMessage leaves out ConfId and ConfPwd for this reply.
					Message message = this.getMessage(Protocol.CBC_VALIDATE_CONNECTION_OK);
					sendMessagesQueue.put(message);
					continue;
				}

				// Matches the pending invite by phone only; a reply whose phone is not in calling
				// is ignored, which also drops a late synthetic timeout for a contact already
				// answered.
				if(receiveMessage.MessageHead == Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_OK || receiveMessage.MessageHead == Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_FA)
				{
					ContactStatus contactStatus = new ContactStatus();
					contactStatus.sendOrRecieve = false;
					contactStatus.phone = receiveMessage.MemberPhoneNum;
					int index;
					lock.lock();
					try {
					index = calling.indexOf(contactStatus);
					if(index != -1)
					{
						contactStatus = calling.remove(index);
						// Removing the timestamp stops scanTimeout from issuing another synthetic
						// failure for this contact.
						removeFromTimeoutScan(contactStatus);
						if(receiveMessage.MessageHead == Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_OK)
						{
							// The crn from the reply becomes the phoneSid later used by kickout,
							// setMemberStatus and move-out replies.
							contactStatus.phoneSid = receiveMessage.MemberCrn;
							contactStatus.status = ContactStatus.CONNECTED_STATUS;
							connected.add(contactStatus);
							if(ContactStatus.debuging)
								Log.e(LOG_TAG, "call successfully " + contactStatus.phoneSid);
						}
						else
						{
							contactStatus.status = ContactStatus.UNCONNECT_STATUS;
							if(ContactStatus.debuging)
								Log.e(LOG_TAG, "calling failed "+contactStatus.phone);
						}
						contactStatus.reasonCode = receiveMessage.ReasonCode;
						scListener.statusChanged(contactStatus);
					}
					} finally {
						lock.unlock();
					}
					if(index != -1)
					{
							// Queued only after a matched reply and outside the lock, so request
							// methods are not blocked during the 2 second sleep that delays
							// handling of the next message.
							HashMap<String, Object> para=new HashMap<String, Object>();
					        
					        para.put("frontpage", new Integer(1));
					        para.put("pagesize", new Integer(4));
					    Task task=new Task(Task.TASK_CONTACTS, para);
						MainService.allTask.add(task);
					    Thread.sleep(2000);
					}
					continue;
				}
				
				if(receiveMessage.MessageHead == Protocol.CBC_MOVE_MEMBER_OUT_OK) 
				{
					// The probe carries only phoneSid, which both real replies and scanTimeout's
					// synthetic reply fill from MemberCrn.
					ContactStatus contactStatus = new ContactStatus();
					contactStatus.sendOrRecieve = false;
					contactStatus.phoneSid = receiveMessage.MemberCrn;
					contactStatus.reasonCode = receiveMessage.ReasonCode;
					// Outing is checked first. Otherwise the contact must be in connected, and a
					// match in neither list is dropped silently.
					lock.lock();
					try {
					int index = outing.indexOf(contactStatus);
					
					if (index != -1)
					{
						contactStatus = outing.remove(index);
						removeFromTimeoutScan(contactStatus);
					}
					else
					{
						index = connected.indexOf(contactStatus);
						if (index != -1)
						{
							contactStatus = connected.remove(index);
							removeFromTimeoutScan(contactStatus);
						}
						else
						{
							contactStatus = null;
						}
					}
					
					if(contactStatus != null) 
					{
						
						// The contact ends in no list, so getContactStatus now reports UNCONNECT
						// for it.
						contactStatus.status = ContactStatus.UNCONNECT_STATUS;
						scListener.statusChanged(contactStatus);
						if(ContactStatus.debuging)
							Log.e(LOG_TAG, "kick out "+contactStatus.phone);
					}
					} finally {
						lock.unlock();
					}
					continue;
				}

				if(receiveMessage.MessageHead == Protocol.CBC_SET_MEMBER_STATUS_OK || receiveMessage.MessageHead == Protocol.CBC_SET_MEMBER_STATUS_FA )
				{
					// Matches the connected contact by crn only to stop its timeout; the contact's
					// status and lists are unchanged.
					ContactStatus contactStatus = new ContactStatus();
					contactStatus.sendOrRecieve = false;
					contactStatus.phoneSid = receiveMessage.MemberCrn;
					lock.lock();
					try {
						int index = connected.indexOf(contactStatus);
						if (index != -1)
							removeFromTimeoutScan(connected.get(index));
					} finally {
						lock.unlock();
					}
					// Set for both OK and FA replies. This branch has no continue and falls
					// through to the interrupt check, which does not match its head.
					MyView.bs=true;
				}

				if(receiveMessage.MessageHead == Protocol.CBC_INTERNET_CONNECTION_INTERRUPT)
				{
					if(ContactStatus.debuging)
						Log.d(LOG_TAG, "CBC_INTERNET_CONNECTION_INTERRUPT");
					// Only the listener is told; sc and the lists are left as they are.
					iiListener.handler();
					continue;
				}
				
			}catch(InterruptedException e)
			{
				// Errors are logged and the loop continues with the next message.
				if(ContactStatus.debuging)
					Log.e(LOG_TAG, "receive/send message queue take()/put() method error", e);
			}catch(Exception e)
			{
				if(ContactStatus.debuging)
					Log.e(LOG_TAG, "internal error", e);
			}
		}
	}

	private void closeSocketClient()
	{
		// Order matters: the client is shut down before its thread is interrupted, and both
		// references are cleared so isConnected() reports false.
		if(sc != null)
		{
			sc.shutdown();
			sc = null;
			scThread.interrupt();
			scThread = null;
		}
	}
	
	public void shutdown()
	{
		lock.lock();
		try{
			// The run loop sees this at its next iteration and the scan thread within 10 seconds.
			this.running = false;
			closeSocketClient();

			this.receiveMessagesQueue.clear();
			// Queues are nulled, so this instance is not reusable; getInstance keeps returning it
			// until reset() is called.
			this.receiveMessagesQueue = null;
			this.sendMessagesQueue.clear();
			this.sendMessagesQueue = null;
			this.calling.clear();
			this.outing.clear();
			this.connected.clear();
		}finally{
			lock.unlock();
		}
	}

	public static StatusListener getInstance()
	{
		// Unsynchronized lazy creation; each new instance starts a new scan thread.
		if(instance == null)
			instance = new StatusListener();
		return instance;
	}

	public void setStatusChangedListener(final StatusChangedListener scListener)
	{
		this.scListener = scListener; 
	}
	
	public void setInternetInterruptListener(final InternetInterruptListener iiListener)
	{
		this.iiListener = iiListener;
	}

	public boolean isContained(ArrayList<ContactStatus> 
	css, ContactStatus cs)
	{
		// Matches by phone only; an element with a null phone throws.
		for(ContactStatus c : css)
		{
			if(c.phone.equals(cs.phone))return true;
		}
		return false;
	}
	
	/**
	 * Call a contact
	 * @param contactStatus
	 */
	public void call(ContactStatus contactStatus)
	{
		lock.lock();
		try{
			// A contact whose phone is already calling, connected or being moved out is ignored,
			// so repeated calls and groupCall overlaps send nothing.
			if(this.isContained(this.calling, contactStatus) 
					|| this.isContained(this.connected, contactStatus)
					|| this.isContained(this.outing, contactStatus)) return;

			Message message = this.getMessage(Protocol.CBC_INVITE_MEMBER_TO_MAINCONF);
			message.MemberPhoneNum = contactStatus.phone;
			// FreeData carries the contact id; a null id throws here before anything is queued,
			// and the exception leaves the method after the lock is released.
			message.FreeData = contactStatus.id.intValue();
			contactStatus.status = ContactStatus.CONNECTING_STATUS;
			// The message is queued before the contact is added to calling, so an interrupted put
			// leaves the lists unchanged.
			this.sendMessagesQueue.put(message);
			this.addToTimeoutScan(contactStatus);
			calling.add(contactStatus);
		}catch(InterruptedException e)
		{
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "send message queue put() method error", e);
		}finally{
			lock.unlock();
		}
	}

	private void addToTimeoutScan(ContactStatus contactStatus)
	{
		scanlock.lock();
		try{
			// A second put for the same key overwrites the time and restarts its 70 second window.
			timestamps.put(contactStatus, System.currentTimeMillis());
		}finally{
			scanlock.unlock();
		}
	}

	private void clearTimeoutScan()
	{
		scanlock.lock();
		try{
			timestamps.clear();
		}finally{
			scanlock.unlock();
		}
	}

	private void removeFromTimeoutScan(ContactStatus contactStatus)
	{
		scanlock.lock();
		try{
			// Returns the stored time, or null if the contact had no pending entry.
			Long currentTimeMillis = timestamps.remove(contactStatus);
			if(ContactStatus.debuging)
				Log.d(LOG_TAG, "currentTimeMillis = " + currentTimeMillis);
		}finally{
			scanlock.unlock();
		}
	}

	/**
	 * group call
	 * @param contactStatusList
	 */
	public void groupCall(ArrayList<ContactStatus> contactStatusList)
	{
		if(contactStatusList != null)
		{
			// Each call takes and releases lock on its own, so other threads may run between
			// members.
			for(int i = 0; i < contactStatusList.size(); i++)
			{
				ContactStatus contactStatus = contactStatusList.get(i);
				this.call(contactStatus);
			}
		}
	}

	/**
	 * kickout member
	 */
	public void kickout(Long contactId)
	{

		lock.lock();
		try{
			// One message is built first and filled per case: connected contacts are addressed by
			// crn, calling contacts by phone, others are sent without a member field.
			Message message = this.getMessage(Protocol.CBC_MOVE_MEMBER_OUT);
			ContactStatus contactStatus = new ContactStatus();
			contactStatus.id = contactId;
			if(ContactStatus.debuging)
				Log.w(LOG_TAG, "we want to kickout: id = " + contactId);
			int status = this.getContactStatus(contactId);
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "status = " + status);
			if(status == ContactStatus.CONNECTED_STATUS)
			{
				int index = connected.indexOf(contactStatus);
				if(index > -1)
				{
					contactStatus = this.connected.remove(index);
					message.MemberCrn = contactStatus.phoneSid;
					// Skipped when an equal message is already queued, as decided by
					// Message.equals.
					if(!sendMessagesQueue.contains(message)) {
						addToTimeoutScan(contactStatus);
						// The contact waits in outing with a new timestamp; its
						// CBC_MOVE_MEMBER_OUT_OK, real or synthetic after 70 seconds, finishes the
						// removal in run().
						outing.add(contactStatus);
						sendMessagesQueue.put(message);
						if(ContactStatus.debuging)
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
					}
					if(ContactStatus.debuging)
						Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
				} else {
					if (ContactStatus.debuging)
						Log.w(LOG_TAG, "Contact had hung up the phone, id = " + contactId);
				}
			}else if(status == ContactStatus.CONNECTING_STATUS){
				int index = calling.indexOf(contactStatus);
				if(index > -1)
				{
					contactStatus = this.calling.remove(index);
					message.MemberPhoneNum = contactStatus.phone;
					if(!sendMessagesQueue.contains(message)) {
						sendMessagesQueue.put(message);
						// A cancelled invite is dropped from calling and from the timeout map, so
						// no reply is awaited for it.
						removeFromTimeoutScan(contactStatus);
						if(ContactStatus.debuging)
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT, id = "+contactId);
					}
				}
			}else if(!sendMessagesQueue.contains(message)) {
				sendMessagesQueue.put(message);
				if(ContactStatus.debuging)
					Log.w(LOG_TAG, "status is not connected or connecting");
			}

		}catch(InterruptedException e)
		{
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "send message queue put() method error", e);
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * kickout member, the contact may be not in database
	 * @param contactId
	 * @param phoneNum
	 */
	public void kickout(Long contactId, String phoneNum)
	{
		// Same cases as kickout(Long), except when the id is not tracked it looks up the contact
		// by phoneNum, in calling first, then connected.
		lock.lock();
		try{
			Message message = this.getMessage(Protocol.CBC_MOVE_MEMBER_OUT);
			ContactStatus contactStatus = new ContactStatus();
			contactStatus.id = contactId;
			if(ContactStatus.debuging)
				Log.w(LOG_TAG, "we want to kickout: id = " + contactId);
			int status = this.getContactStatus(contactId);
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "status = " + status);
			if(status == ContactStatus.CONNECTED_STATUS)
			{
				int index = connected.indexOf(contactStatus);
				if(index > -1)
				{
					contactStatus = this.connected.remove(index);
					message.MemberCrn = contactStatus.phoneSid;
					if(!sendMessagesQueue.contains(message)) {
						addToTimeoutScan(contactStatus);
						outing.add(contactStatus);
						sendMessagesQueue.put(message);
						if(ContactStatus.debuging)
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
					}
					if(ContactStatus.debuging)
						Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
				} else {
					if (ContactStatus.debuging)
						Log.w(LOG_TAG, "Contact had hung up the phone, id = " + contactId);
				}
			}else if(status == ContactStatus.CONNECTING_STATUS){
				int index = calling.indexOf(contactStatus);
				if(index > -1)
				{
					contactStatus = this.calling.remove(index);
					message.MemberPhoneNum = contactStatus.phone;
					if(!sendMessagesQueue.contains(message)) {
						sendMessagesQueue.put(message);
						removeFromTimeoutScan(contactStatus);
						if(ContactStatus.debuging)
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT, id = "+contactId);
					}
				}
			}else {
				contactStatus = getStatusObject(calling, phoneNum);
				if(contactStatus != null) {
					calling.remove(contactStatus);
					removeFromTimeoutScan(contactStatus);
					// The calling entry was found by phone, so the move-out message is addressed
					// by phone, as in the CONNECTING case above.
					message.MemberPhoneNum = phoneNum;
					if(!sendMessagesQueue.contains(message)) {
						sendMessagesQueue.put(message);
						if(ContactStatus.debuging) Log.w(LOG_TAG, "status is not connected or connecting");
					}
					
				}else {
					contactStatus = getStatusObject(connected, phoneNum);
					if(contactStatus != null) {
						connected.remove(contactStatus);
						// Found in connected, it follows the same outing and timeout path as a
						// connected contact found by id.
						message.MemberCrn = contactStatus.phoneSid;
						if(!sendMessagesQueue.contains(message)) {
							addToTimeoutScan(contactStatus);
							outing.add(contactStatus);
							sendMessagesQueue.put(message);
							if(ContactStatus.debuging)
								Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
						}
						if(ContactStatus.debuging)
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
					}
				}
			}

		}catch(InterruptedException e)
		{
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "send message queue put() method error", e);
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * set MemberStatus in conference
	 * CBC_SET_MEMBER_STATUS = 8023
	 */
	public void setMemberStatus(Long contactId, int ms) {
		lock.lock();
		try{
			// Only a connected contact gets a message with MemberStatus; a calling contact gets
			// nothing; an untracked id sends a message with no member fields.
			Message message = this.getMessage(Protocol.CBC_SET_MEMBER_STATUS);
			ContactStatus contactStatus = new ContactStatus();
			contactStatus.id = contactId;
			if(ContactStatus.debuging)
				Log.w(LOG_TAG, "we want to set member status: id = " + contactId);
			int status = this.getContactStatus(contactId);
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "status = " + status);
			if(status == ContactStatus.CONNECTED_STATUS)
			{
				int index = connected.indexOf(contactStatus);
				if(index > -1)
				{
					contactStatus = this.connected.get(index);
					message.MemberCrn = contactStatus.phoneSid;
					message.MemberStatus = ms;
					if(!sendMessagesQueue.contains(message)) {
						sendMessagesQueue.put(message);
						// Starts a timeout for the contact still in connected; if no reply arrives
						// within 70 seconds, scanTimeout sees CONNECTED_STATUS and enqueues a
						// synthetic move-out success for it.
						addToTimeoutScan(contactStatus);
						if(ContactStatus.debuging)
							Log.w(LOG_TAG, "sendMessage CBC_SET_MEMBER_STATUS outing.add(contactStatus), id = "+contactId);
					}
					if(ContactStatus.debuging)
						Log.w(LOG_TAG, "sendMessage CBC_SET_MEMBER_STATUS outing.add(contactStatus), id = "+contactId);
				} else {
					if (ContactStatus.debuging)
						Log.w(LOG_TAG, "Contact had hung up the phone, id = " + contactId);
				}
			}else if(status == ContactStatus.CONNECTING_STATUS){
				int index = calling.indexOf(contactStatus);
				if(index > -1)
				{
					if(ContactStatus.debuging)
						Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT, id = "+contactId);
				}
			}else if(!sendMessagesQueue.contains(message)) {
				sendMessagesQueue.put(message);
				if(ContactStatus.debuging)
					Log.w(LOG_TAG, "status is not connected or connecting");
			}

		}catch(InterruptedException e)
		{
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "send message queue put() method error", e);
		}finally{
			lock.unlock();
		}
	}
	
	public ContactStatus getStatusObject(ArrayList<ContactStatus> 
	css, String phoneNum)
	{
		// Returns the first contact whose phone equals phoneNum, or null; an element with a null
		// phone throws.
		for(ContactStatus c : css)
		{
			if(c.phone.equals(phoneNum)) return c;
		}
		return null;
	}

	/**
	 * group kickout 
	 * @param groupId
	 */
	public void groupKickout(Long groupId) 
	{
		// kickout() removes from connected, so iterate over a snapshot
		ArrayList<ContactStatus> members = new ArrayList<ContactStatus>(connected);
		// Only members in connected are kicked; calling or outing members of the group are left as
		// they are. Each kickout takes lock separately.
		for(int i = 0; i < members.size(); i++)
		{
			ContactStatus contactStatus = members.get(i);
			if(contactStatus.groupId.equals(groupId)) 
			{
				kickout(contactStatus.id);
			}
		}
	}

	private Message getMessage(int messageHead)
	{
		// Every outgoing message carries the static conference credentials from User, except the
		// connection-validation reply.
		Message message = Protocol.createMessage();
		message.MessageHead = messageHead;
		if(messageHead != Protocol.CBC_VALIDATE_CONNECTION_OK)
		{
			message.ConfId = User.usersid;
			message.ConfPwd = User.password;
		}
		return message;
	}
	/**
	 * Set by login or setLoginListener and read on the run() thread.
	 */
	private LoginListener loginListener;
	public interface LoginListener {
		public void action(boolean signal, boolean isreenter);
	}
	public void setLoginListener(final LoginListener lisitener)
	{
		this.loginListener = lisitener;
	}

	public void login(User user, LoginListener listener) {
		// The listener is set before the request is queued, so the sign-in reply is always
		// reported to it; a failed reply clears the user stored here.
		this.loginListener = listener;
		lock.lock();
		try{
			this.user = user;
			Message message = this.getMessage(Protocol.CBC_SSP_SIGN_IN);
			sendMessagesQueue.put(message);
		}catch(InterruptedException e)
		{
			if(ContactStatus.debuging)
				Log.e(LOG_TAG, "send message queue put() method error", e);
		}finally{
			lock.unlock();
		}
	}
}
