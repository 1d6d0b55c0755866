/*
 * Contact entry with a display name and an optional phone number. setDisplayName also sets
 * firstName to the text before the first space, so "first last" gives "first", and uses a single
 * word whole; toString appends the phone, or a no-number note, after the name.
 */
package cn.hi8.model;

public class LocalContact {
	public Long id;
	private String displayName;
	public String firstName;
	public String phoneNum;
	public Integer iconNo;
	public boolean hasPhone = true;
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		String[] tmp = displayName.split(" ");
		if(tmp!=null && tmp.length>1) {
			firstName = tmp[0];
		} else {
			firstName = displayName;
		}
	}
	public String toString() {
		return hasPhone ? 
			new StringBuilder(String.valueOf(this.displayName)).append("        ").append(this.phoneNum).toString() :
			new StringBuilder(String.valueOf(this.displayName)).append("        No Phone Number").toString();
	}
}
