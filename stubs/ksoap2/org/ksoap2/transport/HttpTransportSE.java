// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE, which no reachable registry serves.
// Posts a SOAP 1.1 envelope over HTTP and reads the answer into the envelope.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private static final int TIMEOUT = 20000;

	private String url;

	/** Kept for the callers; the stand-in keeps no request/answer dumps. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Posts the envelope's request with the SOAPAction header and parses the answer into it.
	 * A SOAP fault, an HTTP error or an unreadable answer throws an IOException.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope)
			throws IOException {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			con.setRequestProperty("SOAPAction", soapAction == null ? "\"\""
					: soapAction);
			con.setFixedLengthStreamingMode(request.length);
			OutputStream out = con.getOutputStream();
			out.write(request);
			out.close();
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = con.getInputStream();
				try {
					envelope.parse(in);
				} finally {
					in.close();
				}
				return;
			}
			InputStream err = con.getErrorStream();
			if (err != null) {
				try {
					// a SOAP fault (HTTP 500) throws with its faultstring
					envelope.parse(err);
				} finally {
					err.close();
				}
			}
			throw new IOException("HTTP " + code + " from " + url);
		} finally {
			con.disconnect();
		}
	}
}
