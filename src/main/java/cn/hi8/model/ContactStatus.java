/*
 * Per-contact call state plus process-wide static flags; debuging gates all logging in these
 * files, and selectedCheckBox counts the checked rows.
 */
package cn.hi8.model;

public class ContactStatus {
	
	public String icon;
	public String diplayname;
	public Long id = -1L;
	public String phone;
	public Long groupId;
	public int phoneSid=0;
	public int status=-1;
	public int reasonCode;
	public boolean kickout=false;
	public static boolean isActiveCheckBox=false;
	public static int selectedCheckBox=0;
	public static boolean loginStatus=true;
	public static final int UNCONNECT_STATUS=-1;
	public static final int CONNECTED_STATUS=1;
	public static final int CONNECTING_STATUS=0;
	/*true:send;false:recieve*/
	public boolean sendOrRecieve=true;
	public static final boolean SEND=true;
	public static final boolean RECIEVE=false;
	public static boolean debuging=false;
	public static boolean wrong=false;
	
	
	/**
	 * The result depends on this object's sendOrRecieve: SEND compares ids, and an id of -1 never
	 * matches; RECIEVE compares a nonzero phoneSid, otherwise the phone strings.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof ContactStatus) {
			final ContactStatus temp = (ContactStatus)obj;
			if(sendOrRecieve == SEND) {
				return id!=-1 && id.equals(temp.id);
			} else {
				return phoneSid!=0 ? phoneSid==temp.phoneSid : phone.equals(temp.phone);
			}
		}
		return false;
	}
}
