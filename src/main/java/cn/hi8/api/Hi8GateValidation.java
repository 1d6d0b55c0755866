/*
 * Sends an ID and password to a gate URL as a GET query and returns the whole response body as one
 * trimmed string. The connection is disconnected in finally whether the read succeeded or threw.
 */
package cn.hi8.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Hi8GateValidation {

	/**
	 * Asks the gate for the account's connection details. Returns the gate's answer line
	 * host|port|serviceUrl|mainKey|subKey|sid, or "" when the gate refuses the ID and password.
	 * An I/O failure is thrown as a RuntimeException.
	 */
	public static String Hi8GateValidation(String url, String id, String pwd) {
		HttpURLConnection con = null;
		try {
			// Both values are URL-encoded as UTF-8, so characters such as & or = in a password
			// cannot split the query into extra parameters.
			URL gate = new URL(url + "?id=" + URLEncoder.encode(id, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "UTF-8"));
			con = (HttpURLConnection) gate.openConnection();
			con.setUseCaches(false);
			BufferedReader br = new BufferedReader(new InputStreamReader(con
					.getInputStream(), "UTF-8"));
			StringBuilder sBuilder = new StringBuilder();
			// Lines are joined with no separator, so a multi-line answer becomes a single line
			// before it is trimmed.
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				sBuilder.append(line);
			}
			br.close();
			return sBuilder.toString().trim();
		} catch (IOException e) {
			throw new RuntimeException("gate " + url + " not reachable", e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
