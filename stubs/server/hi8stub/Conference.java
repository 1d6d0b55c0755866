// Stands in for the vendor's conference server (TCP, the port the gate hands out). It dials nobody: a number of
// 11 digits "answers" after a short ring, any other fails; members live only in the account's conference here.
// Messages are 80 bytes as cn.hi8.api.Protocol lays them out (little-endian), bytes 8-75 RC4-encrypted with the
// account's mainKey when head / 1000 == 2, else with its subKey.
package hi8stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import cn.hi8.api.RC4;

final class Conference implements Runnable {
	static final long RING_MS = 300;
	static volatile boolean splitWrites;
	private static final ScheduledExecutorService ringer = Executors.newSingleThreadScheduledExecutor(StandIns::daemon);
	private final ServerSocket server;

	Conference(ServerSocket server) {
		this.server = server;
	}

	public void run() {
		while (true) {
			try {
				StandIns.daemon(new Session(server.accept())).start();
			} catch (IOException e) {
				StandIns.log("conference server: " + e);
				return;
			}
		}
	}

	/** The fields of a message the app reads or writes. */
	static final class Message {
		int head, confId, memberStatus, crn, reasonCode, freeData;
		String confPwd = "", phone = "";

		byte[] encode(Store.Account a) {
			ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(head).putInt(confId).put(text(confPwd, 16)).put(new byte[20]).put(text(phone, 20));
			b.putInt(memberStatus).putInt(crn).putInt(reasonCode).putInt(freeData);
			return crypt(b.array(), a);
		}

		static Message decode(byte[] bytes, Store.Account a) {
			ByteBuffer b = ByteBuffer.wrap(crypt(bytes, a)).order(ByteOrder.LITTLE_ENDIAN);
			Message m = new Message();
			m.head = b.getInt();
			m.confId = b.getInt();
			m.confPwd = text(b, 16);
			text(b, 20); // CallerNumber: unused
			m.phone = text(b, 20);
			m.memberStatus = b.getInt();
			m.crn = b.getInt();
			m.reasonCode = b.getInt();
			m.freeData = b.getInt();
			return m;
		}

		private static byte[] crypt(byte[] message, Store.Account a) {
			int head = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).getInt();
			byte[] part = new byte[68];
			System.arraycopy(message, 8, part, 0, 68);
			String key = a == null ? "" : head / 1000 == 2 ? a.mainKey : a.subKey;
			byte[] out = message.clone();
			System.arraycopy(RC4.RC4_EncryptionBuffer(part, key), 0, out, 8, 68);
			return out;
		}

		private static byte[] text(String s, int size) {
			byte[] field = new byte[size];
			byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(bytes, 0, field, 0, Math.min(size, bytes.length));
			return field;
		}

		private static String text(ByteBuffer b, int size) {
			byte[] field = new byte[size];
			b.get(field);
			int n = 0;
			while (n < size && field[n] != 0) {
				n++;
			}
			return new String(field, 0, n, StandardCharsets.ISO_8859_1);
		}
	}

	/** One connection; signed in as an account after 2002 -> 2003. */
	static final class Session implements Runnable {
		private final Socket socket;
		private OutputStream out;
		private Store.Account account;

		Session(Socket socket) {
			this.socket = socket;
		}

		boolean isOpen() {
			return !socket.isClosed();
		}

		void closeOutput() throws IOException {
			socket.shutdownOutput();
		}

		public void run() {
			try (Socket s = socket) {
				out = s.getOutputStream();
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] bytes = new byte[80];
				while (true) {
					in.readFully(bytes);
					int sid = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4); // ConfId: not encrypted
					Message m = Message.decode(bytes, account != null ? account : Store.find(String.valueOf(sid)));
					if (m.head == 2002) {
						signIn(m);
					} else if (account == null) {
						StandIns.log("conference: " + m.head + " before sign-in, ignored");
					} else if (m.head == 1233) {
						account.keepAliveAnswered = true;
						StandIns.log("conference: 1233 from " + account.sid);
					} else if (m.head == 8008) {
						call(m.phone, m.freeData);
					} else if (m.head == 8020) {
						kickout(m);
					} else if (m.head == 8023) {
						setStatus(m);
					} else {
						StandIns.log("conference: " + m.head + " ignored");
					}
				}
			} catch (IOException e) {
				// the app closed the connection, or it broke
			} finally {
				if (account != null && account.session == this) {
					account.session = null;
					StandIns.log("conference: " + account.sid + " signed out");
				}
			}
		}

		private void signIn(Message m) {
			Store.Account a = Store.find(String.valueOf(m.confId));
			Message answer = new Message();
			answer.confId = m.confId;
			answer.head = 2005;
			if (a == null || !a.password.equals(m.confPwd)) {
				answer.reasonCode = 101;
			} else {
				synchronized (a) {
					Session other = a.session;
					if (other != null && other != this && other.isOpen()) {
						answer.reasonCode = 100;
					} else {
						a.session = this;
						a.keepAliveAnswered = false;
						account = a;
						answer.head = 2003;
					}
				}
			}
			StandIns.log("conference: sign-in of " + m.confId + " -> " + answer.head + " " + answer.reasonCode);
			send(answer, a);
			if (answer.head == 2003) {
				Message check = new Message();
				check.head = 1232;
				check.confId = a.sid;
				send(check, a);
			}
		}

		private void call(String phone, int freeData) {
			final Store.Account a = account;
			final Store.Member member = new Store.Member(phone, freeData);
			final boolean reachable = phone.matches("\\d{11}");
			if (reachable) {
				a.members.add(member);
			}
			StandIns.log("conference: " + a.sid + " calls " + phone);
			ringer.schedule(new Runnable() {
				public void run() {
					Message answer = new Message();
					answer.confId = a.sid;
					answer.phone = member.phone;
					answer.freeData = member.freeData;
					if (!reachable) {
						answer.head = 8010;
					} else if (a.members.contains(member)) {
						member.joined = System.currentTimeMillis();
						member.connected = true;
						answer.head = 8009;
						answer.crn = member.crn;
					} else {
						return; // hung up while ringing
					}
					send(answer, a);
				}
			}, RING_MS, TimeUnit.MILLISECONDS);
		}

		private void kickout(Message m) {
			Message answer = new Message();
			answer.confId = account.sid;
			answer.crn = m.crn;
			answer.head = 8022;
			for (Store.Member member : account.members) {
				if (m.crn == 0 && !member.connected && member.phone.equals(m.phone)) {
					account.members.remove(member); // a ringing call hung up: nothing to answer
					return;
				}
				if (m.crn != 0 && member.crn == m.crn && member.connected) {
					account.members.remove(member);
					account.record(member, System.currentTimeMillis());
					answer.head = 8021;
					answer.phone = member.phone;
					break;
				}
			}
			send(answer, account);
		}

		private void setStatus(Message m) {
			Message answer = new Message();
			answer.confId = account.sid;
			answer.crn = m.crn;
			answer.memberStatus = m.memberStatus;
			answer.head = 8025;
			for (Store.Member member : account.members) {
				if (member.crn == m.crn && member.connected) {
					member.status = m.memberStatus;
					answer.phone = member.phone;
					answer.head = 8024;
				}
			}
			send(answer, account);
		}

		private void send(Message m, Store.Account a) {
			try {
				synchronized (this) {
					byte[] bytes = m.encode(a);
					int first = splitWrites ? 40 : 80; // split: two pieces a moment apart, as TCP may deliver them
					out.write(bytes, 0, first);
					out.flush();
					if (splitWrites) {
						LockSupport.parkNanos(30_000_000);
					}
					out.write(bytes, first, 80 - first);
					out.flush();
				}
			} catch (IOException e) {
				StandIns.log("conference: could not send " + m.head + ": " + e);
			}
		}
	}
}
