// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope, which no reachable registry serves.
// Only what the app calls: the SOAP version constant and the outgoing/incoming bodies.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;

	/** The answer's body element, filled in by the transport. */
	public Object bodyIn;

	/** The request's body element. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		// Only stores the version, unlike ksoap2, which also sets namespace fields.
		this.version = version;
	}
}
