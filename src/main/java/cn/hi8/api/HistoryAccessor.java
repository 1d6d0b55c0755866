/*
 * Builds a QueryUserCDR SOAP request with the signed-in user's ID and password, sends it through
 * IconAccessor.response and turns the text result into UserCDR objects. Each <Table> block in the
 * result becomes one record, whose fields are read by tag name and URL-decoded. Any failure is
 * logged and the list is returned as far as it got, possibly empty.
 */
package cn.hi8.api;

import android.util.Log;

import cn.hi8.model.User;
import cn.hi8.model.UserCDR;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.SoapObject;

/**
 * Fetches the user's call records (QueryUserCDR) from the web service.
 */
public class HistoryAccessor {

	private static final String LOG_TAG = "HistoryAccessor";

	private static final String NAMESPACE = "http://www.contactsync.example/";

	private static final String METHOD_QUERYUSERCDR = "QueryUserCDR";

	/**
	 * DOTALL lets a block span lines, and the reluctant .*? stops each match at its own closing
	 * tag, so two rows are never merged into one.
	 */
	private static final Pattern TABLE_PATTERN = Pattern.compile(
			"<Table>.*?</Table>", Pattern.DOTALL);

	/** The call records; empty (never null) when there are none or the service fails. */
	public List<UserCDR> getUserCDRFromWebService() {
		List<UserCDR> list = new ArrayList<UserCDR>();
		try {
			SoapObject rpc = new SoapObject(NAMESPACE, METHOD_QUERYUSERCDR);
			rpc.addProperty("Hi8ID", User.usersid.toString());
			rpc.addProperty("Hi8PWD", User.password);
			SoapObject detail = IconAccessor.response(METHOD_QUERYUSERCDR, rpc);
			// the rows arrive as escaped text, which the XML parser has already unescaped
			String rows = String.valueOf(detail.getProperty(METHOD_QUERYUSERCDR
					+ "Result"));
			Matcher matcher = TABLE_PATTERN.matcher(rows);
			while (matcher.find()) {
				String strTable = matcher.group();
				UserCDR cdr = new UserCDR();
				cdr.called = getValue(strTable, UserCDR.CALLED);
				cdr.date = getValue(strTable, UserCDR.CREATE_DATE);
				cdr.bm = getValue(strTable, UserCDR.BILL_MIN);
				list.add(cdr);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "get call records error", e);
		}
		return list;
	}

	/** The URL-decoded value of a row's tag, or "" when the row has no such tag. */
	private static String getValue(String strTable, String tag)
			throws Exception {
		int start = strTable.indexOf("<" + tag + ">");
		int end = strTable.indexOf("</" + tag + ">");
		if (start < 0 || end < start) {
			return "";
		}
		// Only the first occurrence of the tag is read; the value begins just past the '>', e.g. a
		// tag "Date" found at index 4 gives 4 + 4 + 2 = 10.
		return URLDecoder.decode(strTable.substring(start + tag.length() + 2,
				end), "UTF-8");
	}
}
