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
	    return this.id.equals(temp.id) && this.name.equals(temp.name);
	}
	return false;
    }
}
