/*
 * Serializable contact record with an id, a group, a name, a phone number and an icon; the string
 * constants are key names for those fields, and toString gives only firstName, which
 * ContactsRowItem uses as the display name.
 */
package cn.hi8.model;

import java.io.Serializable;

public class Contact implements Serializable {
    private static final long serialVersionUID = -3215118845987272406L;
    public final static String CONTACT_ID = "id";
    public final static String CONTACT_ICON = "iconBitmap";
    public final static String CONTACT_GROUP_ID = "groupId";
    public final static String CONTACT_GROUP_NAME = "groupName";
    public final static String CONTACT_FIRSTNAME = "firstName";
    public final static String CONTACT_PHONE = "phoneNum";
    public final static String CONTACT_OBJECT = "object";
    public final static String CONTACT_ICON_BITMAP = "iconBitmap";
    public Long id;
    public Long groupId;
    public String groupName;
    public String firstName;
    public String phoneNum;
    public String iconBitmap;
    public Integer iconNo;

    public String toString() {
	return firstName;
    }
}
