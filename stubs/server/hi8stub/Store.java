// Stands in for the vendor's account database: the accounts of accounts.txt (and those registered since), each
// with its groups, contacts, uploaded photos, call records and live conference. In memory only.
package hi8stub;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class Store {
	static final List<Account> accounts = new CopyOnWriteArrayList<Account>();
	private static final AtomicInteger crns = new AtomicInteger(1000);

	static {
		try (InputStream in = open()) {
			load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** One account. Groups, contacts and call records are rows keyed by the service's column names. */
	static final class Account {
		final String loginId, password, mainKey, subKey;
		final int sid;
		final List<Map<String, String>> groups = new CopyOnWriteArrayList<Map<String, String>>();
		final List<Map<String, String>> contacts = new CopyOnWriteArrayList<Map<String, String>>();
		final List<Map<String, String>> records = new CopyOnWriteArrayList<Map<String, String>>();
		final List<Member> members = new CopyOnWriteArrayList<Member>();
		final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
		long lastGroupId, lastContactId; // highest ids ever given out (like SQLite AUTOINCREMENT)
		volatile Conference.Session session; // the connection signed in as this account, if any
		volatile boolean keepAliveAnswered; // 1233 came in the latest session

		Account(String loginId, int sid, String password, String mainKey, String subKey) {
			this.loginId = loginId;
			this.sid = sid;
			this.password = password;
			this.mainKey = mainKey;
			this.subKey = subKey;
		}

		/** A member leaves the conference: its call record (newest first). */
		synchronized void record(Member m, long end) {
			long minutes = Math.max(1, (end - m.joined + 59999) / 60000);
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(m.joined));
			records.add(0, row("called", m.phone, "date", date, "bm", minutes));
		}
	}

	/** A member of an account's conference: ringing until connected. */
	static final class Member {
		final int crn = crns.incrementAndGet();
		final String phone;
		final int freeData;
		volatile boolean connected;
		volatile long joined;
		volatile int status; // as last set by 8023

		Member(String phone, int freeData) {
			this.phone = phone;
			this.freeData = freeData;
		}
	}

	/** The account with this login ID or sid, or null. */
	static Account find(String idOrSid) {
		for (Account a : accounts) {
			if (a.loginId.equals(idOrSid) || String.valueOf(a.sid).equals(idOrSid)) {
				return a;
			}
		}
		return null;
	}

	/** A new empty account with the next sid, or null when the login ID is taken. */
	static synchronized Account create(String loginId, String password) {
		if (find(loginId) != null) {
			return null;
		}
		int sid = 0;
		for (Account a : accounts) {
			sid = Math.max(sid, a.sid);
		}
		Account a = new Account(loginId, sid + 1, password, "hi8mainkey", "hi8subkey");
		accounts.add(a);
		return a;
	}

	/** Rows a query method of the service answers (values plain), or null for other names. */
	static List<Map<String, String>> rows(Account a, String query) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		synchronized (a) {
			if (query.equals("QueryAllGroupList")) {
				copy(a.groups, rows);
			} else if (query.equals("QueryAllContactList")) {
				copy(a.contacts, rows);
			} else if (query.equals("QueryUserCDR")) {
				copy(a.records, rows);
			} else if (query.equals("QueryHi8AllStatus")) {
				int position = 0;
				for (Member m : a.members) {
					rows.add(row("MemberPhone", m.phone, "MemberPosition", ++position, "MemberStatus", m.connected ? 2 : 1,
							"MemberCrn", m.crn, "FreeData", m.freeData));
				}
			} else {
				return null;
			}
		}
		return rows;
	}

	static Map<String, String> row(Object... namesAndValues) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
		}
		return row;
	}

	private static void copy(List<Map<String, String>> from, List<Map<String, String>> to) {
		for (Map<String, String> row : from) {
			to.add(new LinkedHashMap<String, String>(row));
		}
	}

	private static InputStream open() throws IOException {
		Path file = Paths.get("stubs/server/hi8stub/accounts.txt");
		if (Files.exists(file)) {
			return Files.newInputStream(file);
		}
		InputStream in = Store.class.getResourceAsStream("accounts.txt");
		if (in == null) {
			throw new FileNotFoundException(file.toAbsolutePath() + " (run from the project directory)");
		}
		return in;
	}

	private static void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Account a = null;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s+");
			if (f[0].equals("account")) {
				a = new Account(f[1], Integer.parseInt(f[2]), f[3], f.length > 5 ? f[4] : "hi8mainkey",
						f.length > 5 ? f[5] : "hi8subkey");
				accounts.add(a);
			} else if (f[0].equals("group")) {
				f = line.split("\\s+", 3);
				a.groups.add(row("GroupID", f[1], "GroupName", f[2]));
				a.lastGroupId = Math.max(a.lastGroupId, Long.parseLong(f[1]));
			} else if (f[0].equals("contact")) {
				f = line.split("\\s+", 6);
				a.contacts.add(row("ContactID", f[1], "GroupID", f[2], "ContactName", f[5], "ContactPhone", f[3],
						"ContactIcon", f[4]));
				a.lastContactId = Math.max(a.lastContactId, Long.parseLong(f[1]));
			} else {
				throw new IOException("accounts.txt: what is this line? " + line);
			}
		}
	}
}
