/*
 * Maps groups to their name fields and local contacts to their display names, in input order, as
 * arrays of the same length; an empty input gives an empty array.
 */
package cn.hi8.util;

import cn.hi8.model.Group;
import cn.hi8.model.LocalContact;

import java.util.ArrayList;

public class StringUtils {
	public static String[] toStringArray(ArrayList<Group> groups) {
		int len = groups.size();
		String[] groupnames = new String[len];
		for (int i = 0; i < len; i++) {
			groupnames[i] = groups.get(i).name;
		}
		return groupnames;
	}
	public static String[] toStringArray(LocalContact[] localcontacts) {
		int len = localcontacts.length;
		String[]  infos = new String[len];
		for(int i = 0; i < len; i++){
			infos[i] = localcontacts[i].getDisplayName();
		}
		return infos;
	}
}
