/*
 * Serializable record of one call entry with called, date and bm fields; each constant gives the
 * key name for its field.
 */
package cn.hi8.model;

import java.io.Serializable;

public class UserCDR implements Serializable{
	
	private static final long serialVersionUID = 3629845519800028286L;
	public final static String CALLED = "called";
	public final static String CREATE_DATE = "date";
	public final static String BILL_MIN = "bm";
	
	public String called;
	public String date;
	public String bm;
}
