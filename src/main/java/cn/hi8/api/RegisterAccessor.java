/*
 * Sends a UTF-8 text body by HTTP POST and returns the response text. textFormat does the encoding
 * and sendUserPost handles the connection and the reply.
 */
package cn.hi8.api;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RegisterAccessor {
	private static byte[] data;
	

	public static byte[] textFormat(String content) {
		// The default charset bytes are kept only if UTF-8 encoding throws.
		byte[] temp = content.getBytes();
		try {
			temp = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		return temp;
	}

	public static String sendUserPost(String targeturl, String wholecontent) {
		StringBuilder buf = new StringBuilder();
		int responsecode = -1;
		try {
			URL httpurl = new URL(targeturl);
			HttpURLConnection httpConn = (HttpURLConnection) httpurl.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			data = textFormat(wholecontent);
			OutputStream out = new DataOutputStream(httpConn.getOutputStream());
			out.write(data, 0, data.length);
			out.flush();
			out.close();
			responsecode = httpConn.getResponseCode();
			System.out.println(responsecode);
			// Body lines are joined without separators. A 302 returns "302" instead, and any other
			// status, or an exception before a status arrives, yields an empty string.
			if (responsecode == 200 || responsecode == 302) {
				InputStream content = httpConn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(content, "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					buf.append(line);
				}
				in.close();
			}
		} catch (Exception e) {
			System.out.println("" + e);
		}
		if(responsecode==302)
		{return "302";
		
		}
		return buf.toString();
	}
}
