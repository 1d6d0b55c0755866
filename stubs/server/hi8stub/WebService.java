// Stands in for the vendor's SOAP 1.1 service Hi8WebService.asmx (groups, contacts, photos, call records and
// conference status of each account) and its GET .../DownloadPhoto?PhotoName= for contact pictures.
// Query answers are .NET-style: rows as escaped text (&lt;Table&gt;...) inside <MethodResult>, values URL-encoded.
package hi8stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

final class WebService {
	private static final String[] GROUP = { "GroupName" };
	private static final String[] CONTACT = { "GroupID", "ContactName", "ContactPhone", "ContactIcon" };

	static void handle(HttpExchange x) throws IOException {
		if (x.getRequestURI().getPath().endsWith("/DownloadPhoto")) {
			downloadPhoto(x);
			return;
		}
		String method = "?";
		try {
			Element call = call(x.getRequestBody());
			method = call.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					p.put(n.getLocalName(), n.getTextContent().trim());
				}
			}
			Store.Account a = Store.find(p.get("Hi8ID"));
			if (a == null || !a.password.equals(p.get("Hi8PWD"))) {
				fault(x, method, "Hi8ID/Hi8PWD refused");
				return;
			}
			String result;
			synchronized (a) {
				result = answer(a, method, p);
			}
			if (result == null) {
				fault(x, method, "no method " + method);
				return;
			}
			StandIns.log("service: " + method + " of " + a.sid + (result.length() < 20 ? " -> " + result : ""));
			Site.send(x, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"http://www.contactsync.example/\"><"
					+ method + "Result>" + result + "</" + method + "Result></" + method + "Response>"));
		} catch (Exception e) {
			fault(x, method, e.toString());
		}
	}

	/** XResult's text for method X, or null for an unknown method. The caller holds the account's lock. */
	private static String answer(Store.Account a, String method, Map<String, String> p) {
		List<Map<String, String>> rows = Store.rows(a, method);
		if (rows != null) {
			return table(rows);
		}
		if (method.equals("InsertGroup")) {
			Map<String, String> group = Store.row("GroupID", ++a.lastGroupId);
			a.groups.add(fill(group, p, GROUP));
			return group.get("GroupID");
		} else if (method.equals("UpdateGroup")) {
			Map<String, String> group = find(a.groups, "GroupID", p);
			return String.valueOf(group != null && fill(group, p, GROUP) != null);
		} else if (method.equals("DeleteGroup")) {
			Map<String, String> group = find(a.groups, "GroupID", p);
			if (group == null) {
				return "false";
			}
			a.groups.remove(group);
			for (Map<String, String> contact : a.contacts) {
				if (contact.get("GroupID").equals(group.get("GroupID"))) {
					a.contacts.remove(contact);
				}
			}
			return "true";
		} else if (method.equals("InsertContact")) {
			if (find(a.groups, "GroupID", p) == null) {
				return "0";
			}
			Map<String, String> contact = Store.row("ContactID", ++a.lastContactId);
			a.contacts.add(fill(contact, p, CONTACT));
			return contact.get("ContactID");
		} else if (method.equals("UpdateContact")) {
			Map<String, String> contact = find(a.contacts, "ContactID", p);
			return String.valueOf(contact != null && find(a.groups, "GroupID", p) != null && fill(contact, p, CONTACT) != null);
		} else if (method.equals("DeleteContact")) {
			return String.valueOf(a.contacts.remove(find(a.contacts, "ContactID", p)));
		} else if (method.equals("UploadFile")) {
			a.photos.put(p.get("FileName"), Base64.getMimeDecoder().decode(p.get("FileBytes")));
			return "true";
		} else if (method.equals("DeleteFile")) {
			return String.valueOf(a.photos.remove(p.get("FileName")) != null);
		}
		return null;
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String id, Map<String, String> p) {
		for (Map<String, String> row : rows) {
			if (row.get(id).equals(p.get(id))) {
				return row;
			}
		}
		return null;
	}

	private static Map<String, String> fill(Map<String, String> row, Map<String, String> p, String[] columns) {
		for (String column : columns) {
			row.put(column, p.containsKey(column) ? p.get(column) : "");
		}
		return row;
	}

	private static String table(List<Map<String, String>> rows) {
		StringBuilder b = new StringBuilder();
		for (Map<String, String> row : rows) {
			b.append("&lt;Table&gt;");
			for (Map.Entry<String, String> e : row.entrySet()) {
				b.append("&lt;").append(e.getKey()).append("&gt;").append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
						.append("&lt;/").append(e.getKey()).append("&gt;");
			}
			b.append("&lt;/Table&gt;");
		}
		return b.toString();
	}

	/** The element inside soap:Body in the service's namespace (a .NET service dispatches no other). */
	private static Element call(InputStream body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element envelope = f.newDocumentBuilder().parse(body).getDocumentElement();
		for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("Body".equals(n.getLocalName())) {
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && "http://www.contactsync.example/".equals(c.getNamespaceURI())) {
						return (Element) c;
					}
				}
			}
		}
		throw new IllegalArgumentException("no soap:Body element in the service's namespace");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static void fault(HttpExchange x, String method, String why) throws IOException {
		StandIns.log("service: " + method + " fault: " + why);
		why = why.replace("&", "&amp;").replace("<", "&lt;");
		Site.send(x, 500, "text/xml; charset=utf-8",
				envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + why + "</faultstring></soap:Fault>"));
	}

	private static void downloadPhoto(HttpExchange x) throws IOException {
		String name = Site.form(x.getRequestURI().getRawQuery()).get("PhotoName");
		byte[] photo = null;
		for (Store.Account a : Store.accounts) {
			if (photo == null && name != null) {
				photo = a.photos.get(name);
			}
		}
		Path header = Paths.get("src/main/res/drawable", "header_" + name);
		if (photo == null && name != null && name.matches("\\d\\d\\.png") && Files.exists(header)) {
			photo = Files.readAllBytes(header);
		}
		StandIns.log("photo: " + name + (photo == null ? " not found" : ""));
		if (photo == null) {
			Site.send(x, 404, "text/plain", "no photo " + name);
		} else {
			Site.send(x, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", photo);
		}
	}
}
