/*
 * Keeps one non-blocking TCP connection to a server found through a gate lookup, moving fixed-size
 * messages between it and two shared queues. The constructor parses the gate reply into host,
 * port, URL, two RC4 keys and an optional sid, then init opens the channel. run is the selector
 * loop: once connected, checkContection switches to read interest and starts the Sender thread,
 * which drains sendMessagesQueue, while reads are decrypted into receiveMessagesQueue. Any failure
 * goes through interrupt, which stops both loops, closes the channel and queues
 * connectionInterruptMessage.
 */
package cn.hi8.api;

import android.util.Log;

import cn.hi8.model.ContactStatus;
import cn.hi8.model.User;
import cn.hi8.ui.Login;
import cn.hi8.util.InternetException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class SocketClient implements Closeable, Runnable {
	private static final String LOG_TAG = "SocketClient";
	private String host;
	private int port;
	private String mainKey;
	private String subKey;
	private InetSocketAddress ip;
	private SocketChannel client;
	private Selector selector;
	/**
	 * Cleared by shutdown and tested by both the selector loop in run and the Sender loop, so
	 * neither starts another pass once it is false; volatile because those loops run on different
	 * threads.
	 */
	private volatile boolean signal = true;
	private final ReentrantLock lock = new ReentrantLock();
	private LinkedBlockingQueue<Protocol.Message> sendMessagesQueue;
	private LinkedBlockingQueue<Protocol.Message> receiveMessagesQueue;
	private Sender sender;
	private Thread senderThread;
	/********* buf size = message size: a message read in pieces is kept here until it is whole *****************/
	private ByteBuffer read_buf = ByteBuffer.allocate(Protocol.BUF_MAX_LENGTH);
	/**
	 * Built once in the constructor; the same instance is queued on every interrupt.
	 */
	Protocol.Message connectionInterruptMessage;
	SocketClient(final LinkedBlockingQueue<Protocol.Message> sendMessagesQueue,
			final LinkedBlockingQueue<Protocol.Message> receiveMessagesQueue) throws InternetException {
		this.sendMessagesQueue = sendMessagesQueue;
		this.receiveMessagesQueue = receiveMessagesQueue;
		String gateInfo = "";
		boolean gateOk = true;
		try {
			gateInfo = Hi8GateValidation.Hi8GateValidation("http://gate.example:8027/webservice_ssp.cfm",User.YHBY_ID, User.password);
		// An empty gate reply shuts the client down, sets ContactStatus.wrong and skips socket
		// setup, so no channel exists and isConnected returns false. Login.user.mark is set on
		// every way out of the lookup.
		if(gateInfo.equals("")){
			gateOk = false;
			
					Login.user.mark = true;
					this.shutdown();
					
			ContactStatus.wrong = true;
			}
		} catch (final Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "Can`t get Gate Information", e);
			}
			Login.user.mark = true;
			throw new InternetException(e);

		}
		if (gateOk) {
			if(ContactStatus.debuging){
				Log.e(LOG_TAG,"Gate ok");
			}
		  // gate info: host|port|url|mainKey|subKey|sid
		  final  String[] parts = gateInfo.split("\\|");
			// The fields are positional, pipe-separated; an empty sid leaves User.usersid as it
			// was, and a non-numeric port throws NumberFormatException from parseInt.
			host = parts[0];
			port = Integer.parseInt(parts[1]);
			LocalAccessor.URL = parts[2];
			mainKey = parts[3];
			subKey = parts[4];
			String sidText = parts[5];
			if (sidText.length() != 0) {
				User.usersid = Integer.parseInt(sidText);
			}
			Login.user.mark = true;
			ip = new InetSocketAddress(host, port);
			connectionInterruptMessage = Protocol.createMessage();
			connectionInterruptMessage.MessageHead = Protocol.CBC_INTERNET_CONNECTION_INTERRUPT;
			sender = new Sender();
	
	    	init();
	     }
	}
	/**
	 * Creates a non-blocking SocketChannel, registers it with a Selector
	 * and starts connecting.
	 */
	private void init() throws InternetException {
		try {
			client = SocketChannel.open();
			client.configureBlocking(false);
			selector = Selector.open();
			client.register(selector, SelectionKey.OP_CONNECT);
			// On a non-blocking channel connect usually returns false, and completion is reported
			// later as OP_CONNECT in run; only an immediate connect calls checkContection from
			// here.
			boolean connectOk = client.connect(this.ip);
			if (connectOk) {
				checkContection();
				if(ContactStatus.debuging) {
					Log.w(LOG_TAG, "connect Ok");
				} else if(ContactStatus.debuging) {
					Log.w(LOG_TAG, "connect failed");
				}
			}
		} catch (final Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "Can`t create SocketClient", e);
			}
			shutdown();
			throw new InternetException(e);
		}
	}

	/**
	 * shutdown runs before the notice is queued, so by the time the consumer takes
	 * connectionInterruptMessage the channel has already been closed.
	 */
	private void interrupt() {
		shutdown();
		sendInternetConnectionInterruptMessage();
	}

	private void sendInternetConnectionInterruptMessage() {
		try {
			receiveMessagesQueue.put(connectionInterruptMessage);
	     }catch (InterruptedException e1) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "send message queue put() method error", e1);
	              }
             }catch (final Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "sendInternetConnectionInterruptMessage() error", e);
			}
		} 
	}

	public void run() {
		try {
			while (signal) {
				final int selectedCount = selector.select();
				if (selectedCount == 0) {
					continue;
				}
				final Set<SelectionKey> keys = selector.selectedKeys();
				for (final SelectionKey key : keys) {
					if (key.isConnectable()) {
						checkContection();
					} else if (key.isReadable()) {
						recieveMessage();
					}
					keys.remove(key);
				}
			}
		} catch (IOException e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "internet connection exception", e);
			}
			interrupt();
		}
	}

	/**
	 * read_buf holds exactly one message, so a partial read leaves room and the loop keeps
	 * reading; only a full buffer is decoded. Bytes 8 to 75 are RC4-decrypted with mainKey when
	 * the head divided by 1000 is 2 (2003 gives 2) and with subKey otherwise (1005 gives 1), then
	 * parsed and queued. A read of 0 ends the pass, keeping any partial message for the next
	 * readiness; -1 means the peer closed.
	 */
	private void recieveMessage() {
		lock.lock();
		try {
			Protocol.Message recieveMessage;
			byte[] bytes;
			byte[] debytes;
			int count;
			while ((count = client.read(read_buf)) > 0) {
				if (read_buf.hasRemaining()) {
					continue;
				}
				recieveMessage = Protocol.createMessage();
				read_buf.clear();
				read_buf.order(ByteOrder.nativeOrder());
				int messageHead = read_buf.getInt();
				System.out.println(messageHead);
				read_buf.rewind();
				bytes = read_buf.array();
				debytes = new byte[68];// 68 encrypted bytes
				System.arraycopy(bytes, 8, debytes, 0, 68);
				if(messageHead/1000 == 2) {
					debytes = RC4.RC4_DecryptionBuffer(debytes,mainKey);
				} else {
					debytes = RC4.RC4_DecryptionBuffer(debytes,subKey);
				}
				System.arraycopy(debytes, 0, bytes, 8, 68);
				// Wrapping the same array gives a buffer at position 0 with the default big-endian
				// order, and that is what makeObject receives.
				read_buf = ByteBuffer.wrap(bytes);
				recieveMessage.makeObject(read_buf);
				receiveMessagesQueue.put(recieveMessage);
				read_buf.clear();
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Recieve MessageHead = " + recieveMessage.MessageHead + ", crn = "
							+ recieveMessage.MemberCrn + ", phone = " + recieveMessage.MemberPhoneNum + ", ReasonCode = " + recieveMessage.ReasonCode);
				}
			}
			if (count < 0) { // end of stream: the server closed the connection
				interrupt();
			}
		} catch (final Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "receive message exception", e);
			}
			interrupt();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Later calls find client and selector null, so close skips them. The Sender thread is
	 * interrupted to wake it from take, except when shutdown runs on that thread itself, as when a
	 * failed send calls interrupt.
	 */
	public void shutdown() {
		try {
			signal = false;
			if (senderThread != null && senderThread != Thread.currentThread()) {
				senderThread.interrupt();
			}
			close();
		} catch (IOException e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "Shutdown Socket Client error", e);
			}
		} finally {
			client = null;
			selector = null;
		}
	}

	/**
	 * wakeup before close releases a select call blocked in run.
	 */
	public void close() throws IOException {
		if (client != null) {
			client.close();
		}
		if (selector != null) {
			selector.wakeup();
			selector.close();
		}
	}

	/**
	 * Reached from init on an immediate connect and from run on OP_CONNECT. register on an already
	 * registered channel changes its interest to OP_READ; a refused connect throws from
	 * finishConnect and goes to interrupt.
	 */
	private void checkContection() {
		try {
			if (client.isConnectionPending()) {
				client.finishConnect();
			}
			client.register(selector, SelectionKey.OP_READ);
	        senderThread = new Thread(sender);
	        senderThread.start();
		} catch (final Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "check connection exception", e);
			}
			interrupt();
		}
	}

	private class Sender implements Runnable {
		private final ReentrantLock lock = new ReentrantLock();

		public void run() {
			try {
				while (signal) {
					sendMessage(sendMessagesQueue.take());
				}
			} catch (InterruptedException ex) {
				if (ContactStatus.debuging) {
					Log.e(LOG_TAG, "send message queue take() method error", ex);
				}
			} catch (final Exception e) {
				if (ContactStatus.debuging) {
					Log.e(LOG_TAG, "internal error", e);
				}
			}
		}

		/**
		 * Mirrors the receive path: RC4-encrypts bytes 8 to 75 with mainKey when MessageHead/1000
		 * is 2 and with subKey otherwise, then loops because a non-blocking write may take only
		 * part of the buffer. A null message is skipped.
		 */
		private void sendMessage(Protocol.Message sendMessage) {
			lock.lock();
			try {
				if (sendMessage != null) {
					/********* bufsize=message size ********/
					ByteBuffer write_buf = sendMessage.makeBytes();
					byte[] bytes = write_buf.array();
					byte[] enbytes = new byte[68];// send 68 bytes
					System.arraycopy(bytes, 8, enbytes, 0, 68);
					if(sendMessage.MessageHead/1000 == 2) {
						enbytes = RC4.RC4_EncryptionBuffer(enbytes,mainKey);
					} else {
						enbytes = RC4.RC4_EncryptionBuffer(enbytes,subKey);
					}
					System.arraycopy(enbytes, 0, bytes, 8, 68);
					write_buf = ByteBuffer.wrap(bytes);
					while (write_buf.hasRemaining()) {
						client.write(write_buf);
					}
					write_buf.clear();
					if (ContactStatus.debuging) {
						Log.d(LOG_TAG, "Send MessageHead = " + sendMessage.MessageHead + " phone = " + sendMessage.MemberPhoneNum);
					}
				}
			} catch (final Exception e) {
				if (ContactStatus.debuging) {
					Log.e(LOG_TAG, "send message exception", e);
				}
				interrupt();
			} finally {
				lock.unlock();
			}
		}
	}

	public boolean isConnected() {
		return this.client!=null?this.client.isConnected():false;
	}
}
