/*
 * Holds the compiled mobile number pattern so it is compiled only once.
 */
package cn.hi8.util;

import java.util.regex.Pattern;

public class Regex {
	/** An 11-digit mobile number starting with 1. */
	public static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");
}
