/*
 * Group record with an id and a name; equals compares both (null matches null), while hashCode
 * uses only the id, so equal groups always hash alike.
 */
package cn.hi8.model;

public class Group {

    public final static String GROUP_ID = "id";
    public final static String GROUP_NAME = "name";
    public Long id;
    public String name;

    @Override
    public boolean equals(Object obj) {
	if (obj instanceof Group) {
	    final Group temp = (Group) obj;
	    return (id == null ? temp.id == null : id.equals(temp.id)) && (name == null ? temp.name == null : name.equals(temp.name));
	}
	return false;
    }

    @Override
    public int hashCode() {
	return id == null ? 0 : id.hashCode();
    }
}
