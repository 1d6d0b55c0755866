/*
 * Sends UploadFile and DeleteFile SOAP calls that carry the signed-in user's ID and password, and
 * reads their boolean answer. response posts any request envelope to LocalAccessor.URL and is also
 * used by HistoryAccessor; call turns the answer's <method>Result property into true only for the
 * text "true". Failures are logged and reported as false rather than thrown. getBytesFromFile
 * reads a whole file into memory so it can be uploaded.
 */
package cn.hi8.api;

import android.util.Base64;
import android.util.Log;

import cn.hi8.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Keeps the contacts' own photos on the web service (UploadFile / DeleteFile).
 */
public class IconAccessor {

	private static final String LOG_TAG = "IconAccessor";

	private static final String NAMESPACE = "http://www.contactsync.example/";

	private static final String METHOD_UPLOADFILE = "UploadFile";

	private static final String METHOD_DELETEFILE = "DeleteFile";

	/** Uploads a photo under the given name; true when the service accepted it. */
	public boolean UploadFile(String name, byte[] bytes) {
		try {
			SoapObject rpc = new SoapObject(NAMESPACE, METHOD_UPLOADFILE);
			rpc.addProperty("Hi8ID", User.usersid.toString());
			rpc.addProperty("Hi8PWD", User.password);
			rpc.addProperty("FileName", name);
			// NO_WRAP keeps the Base64 text on one line, with no line breaks inside the SOAP
			// value.
			rpc.addProperty("FileBytes", Base64.encodeToString(bytes,
					Base64.NO_WRAP));
			return call(METHOD_UPLOADFILE, rpc);
		} catch (Exception e) {
			Log.e(LOG_TAG, "upload " + name + " error", e);
			return false;
		}
	}

	/** Deletes an uploaded photo; true when the service deleted it. */
	public boolean DeleteFile(String name) {
		try {
			SoapObject rpc = new SoapObject(NAMESPACE, METHOD_DELETEFILE);
			rpc.addProperty("Hi8ID", User.usersid.toString());
			rpc.addProperty("Hi8PWD", User.password);
			rpc.addProperty("FileName", name);
			return call(METHOD_DELETEFILE, rpc);
		} catch (Exception e) {
			Log.e(LOG_TAG, "delete " + name + " error", e);
			return false;
		}
	}

	private boolean call(String method, SoapObject rpc) throws Exception {
		// String.valueOf plus trim accepts any result type and surrounding whitespace; any other
		// text, including a different case such as "True", gives false.
		return "true".equals(String.valueOf(
				response(method, rpc).getProperty(method + "Result")).trim());
	}

	/** Posts the call to the web service (SOAP 1.1, .NET) and returns its answer. */
	static SoapObject response(String method, SoapObject rpc) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		// dotNet makes ksoap write the parameters in the form a .NET (ASMX) service expects, and
		// the SOAP action sent is the namespace followed by the method name.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE ht = new HttpTransportSE(LocalAccessor.URL);
		ht.call(NAMESPACE + method, envelope);
		return (SoapObject) envelope.getResponse();
	}

	public byte[] getBytesFromFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			int offset = 0;
			// read may return fewer bytes than asked, so the loop continues until the array is
			// full; a stream ending early throws instead of returning an array whose tail is
			// zeros.
			while (offset < bytes.length) {
				int read = in.read(bytes, offset, bytes.length - offset);
				if (read < 0) {
					throw new IOException("could not read all of " + file);
				}
				offset += read;
			}
			return bytes;
		} finally {
			in.close();
		}
	}
}
