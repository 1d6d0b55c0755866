/*
 * Static fields hold the current account, shared by all screens; the string constants are the key
 * names for these values.
 */
package cn.hi8.model;

public class User {
	
	public final static String USER_NAME = "usersid";
	public final static String USER_PWD = "password";
	public final static String USER_FLAG = "flag";

	public static Integer usersid=0;
	public static String password=null;
	public static String YHBY_ID = null;
	
	public volatile Boolean mark = false;
	public Boolean flag = true;

}
