// Stands in for the vendor's servers, all on 127.0.0.1: the web site, gate and SOAP service on HTTP 8027 (Site,
// WebService) and the conference server on TCP 8028 (Conference), with the accounts of accounts.txt (Store).
// Tests call start() and the few accessors below; main runs the stand-ins in the foreground (from the project
// directory: java -cp target/classes:target/test-classes hi8stub.StandIns).
package hi8stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class StandIns {
	public static final int HTTP_PORT = 8027;
	public static final int CONFERENCE_PORT = 8028;
	private static boolean started;
	private static HttpServer http;
	// Robolectric loads test classes once per sandbox, but the servers and their accounts exist once per JVM: in
	// the copy of this class the system class loader holds. Other copies forward to it (hence only JDK types here).
	private static final Class<?> HOME = home();

	private StandIns() {
	}

	/** Starts the stand-ins once per JVM, on daemon threads. */
	public static synchronized void start() {
		if (HOME != StandIns.class) {
			forward("start");
			return;
		}
		if (started) {
			return;
		}
		try {
			startHttp();
			ServerSocket conference = new ServerSocket(CONFERENCE_PORT, 50, InetAddress.getByName("127.0.0.1"));
			daemon(new Conference(conference)).start();
		} catch (IOException e) {
			throw new UncheckedIOException("stand-ins cannot start (are they running already?)", e);
		}
		started = true;
		log(Store.accounts.size() + " accounts; HTTP on 127.0.0.1:" + HTTP_PORT + ", conference on 127.0.0.1:" + CONFERENCE_PORT);
	}

	private static void startHttp() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), HTTP_PORT), 0);
		http.createContext("/webservice_ssp.cfm", Site::gate);
		http.createContext("/html/mobile/regist_pro.cfm", Site::register);
		http.createContext("/html/mobile/account.cfm", Site::account);
		http.createContext("/Hi8WebService/Hi8WebService.asmx", WebService::handle);
		http.setExecutor(Executors.newCachedThreadPool(StandIns::daemon));
		Thread starter = daemon(http::start); // its dispatcher thread inherits daemon
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stops the HTTP stand-ins (the gate among them), so that nothing listens on their port; or starts them again. */
	public static synchronized void setHttpUp(boolean up) throws IOException {
		if (HOME != StandIns.class) {
			forward("setHttpUp", up);
		} else if (up) {
			startHttp();
		} else {
			http.stop(0);
		}
	}

	/** Ends the account's conference connection the ordinary way (FIN), as a server that goes away does. */
	public static void closeConnection(String idOrSid) throws IOException {
		if (HOME != StandIns.class) {
			forward("closeConnection", idOrSid);
		} else {
			account(idOrSid).session.closeOutput();
		}
	}

	/** Whether the conference server writes each message in two pieces. */
	public static void setSplitWrites(boolean split) {
		if (HOME != StandIns.class) {
			forward("setSplitWrites", split);
		} else {
			Conference.splitWrites = split;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		log("running; Ctrl-C stops");
		Thread.currentThread().join();
	}

	/** Makes an account for a test (no groups or contacts) and returns its sid. */
	public static int newAccount(String loginId, String password) {
		if (HOME != StandIns.class) {
			return (Integer) forward("newAccount", loginId, password);
		}
		Store.Account a = Store.create(loginId, password);
		if (a == null) {
			throw new IllegalArgumentException(loginId + " exists");
		}
		return a.sid;
	}

	/**
	 * The rows the service's query method answers for the account, values plain: query is QueryAllGroupList,
	 * QueryAllContactList, QueryHi8AllStatus (the live conference) or QueryUserCDR (call records).
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> rows(String idOrSid, String query) {
		if (HOME != StandIns.class) {
			return (List<Map<String, String>>) forward("rows", idOrSid, query);
		}
		return Store.rows(account(idOrSid), query);
	}

	/** Names of the photos the account has uploaded. */
	@SuppressWarnings("unchecked")
	public static List<String> photos(String idOrSid) {
		if (HOME != StandIns.class) {
			return (List<String>) forward("photos", idOrSid);
		}
		return new ArrayList<String>(account(idOrSid).photos.keySet());
	}

	/** Whether the account is signed in on a live connection to the conference server. */
	public static boolean signedIn(String idOrSid) {
		if (HOME != StandIns.class) {
			return (Boolean) forward("signedIn", idOrSid);
		}
		Conference.Session session = account(idOrSid).session;
		return session != null && session.isOpen();
	}

	/** Whether the app answered the server's 1232 with 1233 since the account last signed in. */
	public static boolean keepAliveAnswered(String idOrSid) {
		if (HOME != StandIns.class) {
			return (Boolean) forward("keepAliveAnswered", idOrSid);
		}
		return account(idOrSid).keepAliveAnswered;
	}

	private static Store.Account account(String idOrSid) {
		Store.Account a = Store.find(idOrSid);
		if (a == null) {
			throw new IllegalArgumentException("no account " + idOrSid);
		}
		return a;
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "hi8stub");
		t.setDaemon(true);
		return t;
	}

	static void log(String s) {
		System.out.println("[hi8stub] " + s);
	}

	private static Class<?> home() {
		try {
			return Class.forName(StandIns.class.getName(), false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return StandIns.class;
		}
	}

	private static Object forward(String name, Object... args) {
		for (Method m : HOME.getMethods()) {
			if (m.getName().equals(name)) {
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalStateException("no " + name);
	}
}
