/*
 * Downloads a URL with HttpURLConnection, writes the bytes into the Hi8Image folder of external
 * storage under the given name and decodes the same bytes into a Bitmap. readStream collects the
 * body fully before anything touches the disk, so a failed read leaves no file behind.
 */
package cn.hi8.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamTool {

	private static final String LOG_TAG = "StreamTool";

	/**
	 * Downloads a picture, keeps it as Hi8Image/name on external storage and returns it decoded.
	 * Nothing is saved when the download fails; then null is returned.
	 */
	public static Bitmap getHttpBitmap(String url, String name) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoInput(true);
			con.setUseCaches(false);
			// Any answer other than 200 returns null before the body is read or a file is created.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(LOG_TAG, "download " + url + " answered "
						+ con.getResponseCode());
				return null;
			}
			byte[] bytes = readStream(con.getInputStream());
			File dir = new File(Environment.getExternalStorageDirectory(),
					"Hi8Image");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, name);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes);
			} catch (IOException e) {
				// A failed write closes and deletes the file so no partial picture stays;
				// rethrowing lets the outer catch log it and return null.
				fos.close();
				file.delete();
				throw e;
			}
			fos.close();
			// decodeByteArray returns null for bytes that are not an image, even though the file
			// has already been saved.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			Log.e(LOG_TAG, "download " + url + " failed", e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
