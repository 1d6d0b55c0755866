// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope, which no reachable registry serves.
// Writes a SOAP 1.1 request from a SoapObject and reads the answer's body element back into one.
package org.ksoap2.serialization;

import android.text.TextUtils;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: the parameters are written in the method's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The answer's body element (e.g. XResponse) as a SoapObject whose properties are its
	 * children (XResult → text).
	 */
	public Object getResponse() {
		// Returns the whole body element here, whereas ksoap2 returns its single child value, or a
		// Vector of several, and throws a stored SoapFault.
		return bodyIn;
	}

	/** The request as SOAP 1.1 XML. */
	public String toXml() {
		SoapObject rpc = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append(
				"\" xmlns:xsd=\"").append(XSD).append("\" xmlns:soap=\"")
				.append(ENV).append("\">\n<soap:Body>\n");
		String prefix = dotNet ? "" : "n0:";
		xml.append("<").append(prefix).append(rpc.name).append(
				dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(
				TextUtils.htmlEncode(rpc.namespace)).append("\">\n");
		for (int i = 0; i < rpc.propertyNames.size(); i++) {
			String name = rpc.propertyNames.get(i);
			Object value = rpc.propertyValues.get(i);
			if (value == null) {
				xml.append("<").append(name).append(" xsi:nil=\"true\" />\n");
			} else {
				xml.append("<").append(name).append(">").append(
						TextUtils.htmlEncode(value.toString())).append("</").append(name)
						.append(">\n");
			}
		}
		xml.append("</").append(prefix).append(rpc.name).append(">\n");
		xml.append("</soap:Body>\n</soap:Envelope>\n");
		return xml.toString();
	}

	/**
	 * Reads an answer into bodyIn. A SOAP fault is thrown as an IOException carrying its
	 * faultstring.
	 */
	public void parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(in)
					.getDocumentElement();
			body = (Element) root.getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("unreadable SOAP answer: " + e);
		}
		Element answer = body == null ? null : firstChildElement(body);
		if (answer == null) {
			throw new IOException("SOAP answer without a body element");
		}
		if ("Fault".equals(answer.getLocalName())
				&& ENV.equals(answer.getNamespaceURI())) {
			Element faultstring = (Element) answer.getElementsByTagName(
					"faultstring").item(0);
			// A fault is thrown here as a plain IOException; ksoap2 keeps it in `bodyIn` as a
			// SoapFault instead.
			throw new IOException("SOAP fault: "
					+ (faultstring == null ? "" : faultstring.getTextContent()));
		}
		bodyIn = toSoapObject(answer);
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element
				.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				object.addProperty(child.getLocalName(),
						firstChildElement(child) != null ? toSoapObject(child)
								: child.getTextContent());
			}
		}
		return object;
	}

	private static Element firstChildElement(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}
}
