/*
 * Runs the client side of a line-based control protocol over one socket, with every socket
 * operation queued as a Task and run in order by one private worker thread. connect opens the
 * socket, reads the greeting, authenticates with the user's credentials and a device description,
 * and keeps the session id from the reply. readLine gathers bytes in a shared buffer and returns
 * one trimmed CRLF-ended line at a time. A ConnectionLostException from a task goes to that task's
 * error and then to the subclass's connectionLost; hold and resume pause and restart the worker.
 */
package tv.garvifen.streamer;

import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

/**
 * This super class helps to create a control connection with the server.
 * 
 * 
 */

abstract class GarvifenSession {

	protected static final int PROTO_PORT = 48633;
	protected static final String PROTO_HOST = "mobile.videohost.example";
	protected static final int CONNECT_TIMEOUT = 5000;
	protected static final int RECONNECT_TIMEOUT = 5000;
	protected static final int BUFFER_SIZE = 4096;
	protected static final String CHARSET = "UTF-8";

	/**
	 * Requests are format strings filled by String.format, each ending in the CRLF that readLine
	 * splits lines on.
	 */
	protected static final String PROTO_EOL = "\r\n";
	protected static final String PROTO_ERROR = "ERROR";
	protected static final String PROTO_OK = "OK";
	protected static final String PROTO_COMMITTED = "committed";
	protected static final String PROTO_LIST = "list %s\r\n";
	protected static final String PROTO_PACKET = "packet %s\r\n";
	protected static final String PROTO_AUTH = "auth %s %s %s\r\n";
	protected static final String PROTO_LIVEVID = "livevid %s\r\n";
	protected static final String PROTO_DELETE = "delete %s %s\r\n";
	protected static final String PROTO_CREATE = "create %s\r\n";
	protected static final String PROTO_APPEND = "append %s %s\r\n";
	protected static final String PROTO_COMMIT = "commit %s %s\r\n";
	protected static final String PROTO_GPS = "gps_log %s,%s,%s,%s,%s,%s,%s,%s\r\n";
	protected static final String PROTO_LOGOUT = "logout %s\r\n";
	protected static final String PROTO_EDITNAME = "edit_video %s %s katalog name %s\r\n";
	protected static final String PROTO_EDITDESC = "edit_video %s %s katalog desc %s\r\n";
	protected static final String PROTO_EDITNAMELIVE = "edit_video %s %s katalog_live name %s\r\n";
	protected static final String PROTO_EDITDESCLIVE = "edit_video %s %s katalog_live desc %s\r\n";

	protected static final String COMMITTED = "committed!\r\n";
	protected static final String PROTO_PACKET0_INVOCATION = "OK, thanks";
	protected static final String PROTO_GO_AHEAD_INVOCATION = "OK, go ahead, ";
	protected static final String PROTO_ACK_INVOCATION = "OK, ACK ";

	/**
	 * Count of bytes at the start of buff that were received but not yet consumed by readLine.
	 */
	protected int buffOffset;

	protected final byte[] buff = new byte[BUFFER_SIZE];

	/**
	 * Tasks in FIFO order, guarded by the list's own monitor, while the worker waits on the thread
	 * object.
	 */
	private final LinkedList<Task> socketOperations = new LinkedList<Task>();
	protected String sid;
	protected Socket sock;
	/**
	 * Starts true, so the worker idles until resume; pushAndNotify calls resume when it first
	 * starts the thread.
	 */
	private volatile boolean halted = true;
	/**
	 * A one-time pause in milliseconds, slept by the worker before its next poll and then reset to
	 * 0.
	 */
	private int delay = 0;

	enum ConnectError {
		PROTOCOL_ERROR, CONNECT_FAILED, AUTH_FAILED, NO_ERROR
	};

	public void hold() {
		// Only sets the flag: a running task finishes, and the worker pauses at its next turn of
		// the loop.
		halted = true;
	}

	public void resume() {
		halted = false;
		synchronized (socketManager) {
			socketManager.notifyAll();
		}
	}

	public String getSid() {
		return sid;
	}

	/**
	 * Called when a task failed because the connection was lost
	 */
	protected abstract void connectionLost(Task unsuccessfulOperation);

	/**
	 * Before the queue is emptied, the length of each queued DataWriter is subtracted from
	 * GarvifenVideoSession.overallBuffer under that class's lock, so the shared count drops what
	 * will never be sent. Dropped tasks get no error call.
	 */
	protected void clearTaskBuffer() {
		synchronized (socketOperations) {
			for (Task toRemove : socketOperations) {
				if (toRemove instanceof GarvifenVideoSession.DataWriter) {
					synchronized (GarvifenVideoSession.class) {
						GarvifenVideoSession.overallBuffer -= ((GarvifenVideoSession.DataWriter) toRemove)
								.getLength();
					}
				}
			}
			socketOperations.clear();
		}
	}

	public class ConnectionLostException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	protected void writeString(String string) throws ConnectionLostException {
		try {
			Log.d("Garvifen", "> GarvifenSession.writeString");
			sock.getOutputStream().write(string.getBytes());
		} catch (IOException e) {
			Log.d("Garvifen", "! GarvifenSession.writeString IOException");
			// Turning IOException into this unchecked type lets the worker pass it to the task's
			// error and to connectionLost.
			throw new ConnectionLostException();
		}

		Log.d("Garvifen", "< GarvifenSession.writeString ");
	}

	/**
	 * Queues a task for the socket thread and wakes it
	 */
	protected void pushAndNotify(Task toPerform) {
		pushAndNotify(toPerform, false);
	}

	protected void delaySocketOperations(int ms) {
		delay = ms;

	}

	/**
	 * Neither locks the queue nor wakes the worker, so the task waits until the worker next polls.
	 */
	protected void push(Task task, boolean addFirst) {
		if (addFirst) {
			socketOperations.addFirst(task);
		} else {
			socketOperations.add(task);
		}
	}

	protected void pushAndNotify(Task toPerform, boolean addFirst) {
		synchronized (socketOperations) {
			if (addFirst) {
				// task, supposed to be performed before all its predecessors
				socketOperations.addFirst(toPerform);
			} else {
				socketOperations.add(toPerform);
			}
		}

		// The first push starts the worker, and resume clears halted first so it begins working at
		// once.
		if (!socketManager.isAlive()) {
			resume();
			socketManager.start();
		}

		// Wakes the worker from its empty-queue wait; if it is busy, the notify is harmless
		// because it polls again after each task.
		synchronized (socketManager) {
			socketManager.notifyAll();
		}
	}

	/**
	 * Pushes a reconnect task on top of the operation queue; it is pushed
	 * again every time a connection trial fails
	 */
	public void performReconnect(final Task callback) {

		// When connect fails, the callback's error runs and the same reconnect is queued again at
		// the head. Attempts repeat until one succeeds, and the callback's perform runs only after
		// a successful connect.
		Task doReconnect = new Task() {

			@Override
			public void perform() {
				Log.d("Garvifen",
						"> GarvifenSession.performReconnect@doReconnect.perform ");
				ConnectError ret = connect();
				if (ret == ConnectError.NO_ERROR) {
					if (callback != null) {
						callback.perform();
					}
					Log.d("Garvifen",
							"< GarvifenSession.performReconnect@doReconnect.perform NO_ERROR");
				} else {
					// Routing the failure through error keeps the retry in one place.
					error(null);
					Log.d("Garvifen",
							"< GarvifenSession.performReconnect@doReconnect.perform !NO_ERROR");
				}
			}

			@Override
			public void error(String errorMsg) {
				Log.d("Garvifen",
						"> GarvifenSession.performReconnect@doReconnect.error <");
				if (callback != null) {
					callback.error(null);
				}
				performReconnect(callback);
			}
		};

		// Putting the task at the head makes it run before queued tasks, which then use the new
		// connection.
		pushAndNotify(doReconnect, true);
	}

	/**
	 * Disconnect before connect and report the result to the callback
	 */
	public void performConnect(final TaskCallback<ConnectError> callback) {

		Log.d("Garvifen", "> GarvifenSession.performConnect");

		// The callback's perform receives every ConnectError result, failures included; only a
		// ConnectionLostException thrown while connecting reaches error.
		Task doConnect = new Task() {

			@Override
			public void perform() {
				Log.d("Garvifen",
						"> GarvifenSession.performConnect@doConnect.perform");
				disconnect();
				ConnectError ret = connect();
				callback.perform(ret);
				Log.d("Garvifen",
						"< GarvifenSession.performConnect@doConnect.perform");
			}

			@Override
			public void error(String errorMsg) {
				Log.d("Garvifen",
						"> GarvifenSession.performConnect@doConnect.error <");
				callback.error(errorMsg);
			}
		};

		pushAndNotify(doConnect, true);
		Log.d("Garvifen", "< GarvifenSession.performConnect");
	}

	protected String readLine() throws ConnectionLostException {
		return readLine(false);
	}

	/**
	 * With peek false, blocks until buff holds a whole CRLF line, returns it trimmed and shifts
	 * the rest to the front. With peek true, reads only what available() reports and returns the
	 * first line without consuming it, or null when none is found. For buff "OK\r\nab", eolPos is
	 * 4, "OK" is returned, and "ab" moves to the front with buffOffset 2.
	 */
	protected String readLine(boolean peek) throws ConnectionLostException {
		try {
			int eolPos = 0;

			String eolStr = null;
			boolean peekRetry = false;

			outer: while (true) {
				// On the first turn a read happens only if buff is empty; otherwise buffered bytes
				// are scanned first, and a read follows only when they hold no line.
				if (buffOffset == 0 || peekRetry) {
					// Asks for no more than the free space, so reads never overrun buff.
					int wanted = BUFFER_SIZE - buffOffset;
					if (peek) {
						int available = sock.getInputStream().available();
						if (available == 0) {
							return eolStr;
						} else if (available < wanted) {
							wanted = available;
						}
					}

					int recvd = sock.getInputStream().read(buff, buffOffset,
							wanted);
					if (recvd == -1) {
						// -1 means the peer closed the stream.
						throw new ConnectionLostException();
					} else {
						buffOffset += recvd;
					}

				}

				// Rescans from the start after each read; starting at 1 lets a CR received at the
				// end of one read match an LF that arrives in the next.
				for (int i = 1; i < buffOffset; ++i) {
					if ((buff[i - 1] == '\r') && (buff[i] == '\n')) {

						eolPos = i + 1;
						eolStr = new String(buff, 0, eolPos, CHARSET).trim();

						if (peek) {
							break outer;
						}

						buffOffset -= eolPos;
						if (buffOffset > 0) {
							System.arraycopy(buff, eolPos, buff, 0, buffOffset);
						}

						break outer;
					}
				}
				// In peek mode, a retry that still finds no line ends the search with a null
				// result.
				if (peek && eolPos == 0 && peekRetry) {
					break outer;
				}
				peekRetry = true;
				// A full buffer without a line end can never finish a line, so it is treated as a
				// lost connection.
				if (buffOffset == BUFFER_SIZE) {
					throw new ConnectionLostException();
				}
			}

			return eolStr;
		} catch (IOException e) {
			throw new ConnectionLostException();
		}
	}

	ConnectError connect() throws ConnectionLostException {
		Log.d("Garvifen", "> GarvifenSession.performConnect@connect");
		// the old socket and what was left unread of it go before a new connection
		disconnect();
		buffOffset = 0;
		try {
			sock = new Socket();
			// The timeout also bounds each later blocking read. A read that times out throws
			// SocketTimeoutException, an IOException that readLine turns into
			// ConnectionLostException.
			sock.setSoTimeout(CONNECT_TIMEOUT);

			sock.connect(new InetSocketAddress(PROTO_HOST, PROTO_PORT),
					CONNECT_TIMEOUT);

			if (sock != null && sock.isConnected()) {
				sock.setTcpNoDelay(true);

				// A timeout or closed stream while reading here escapes as ConnectionLostException
				// instead of becoming a ConnectError.
				String greet = readLine();
				if (!greet.startsWith(PROTO_OK)) {
					Log.d("Garvifen",
							"- GarvifenSession.performConnect@connect "
									+ ConnectError.PROTOCOL_ERROR);
					return ConnectError.PROTOCOL_ERROR;
				}

				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				String version = Build.VERSION.RELEASE;
				String androidVersion = "Android " + version;
				String deviceDescription = String.format("%s %s %s",
						androidVersion, manufacturer, model);
				// Joins the words with underscores so the description is one space-free field of
				// the auth line; "Android 10 Acme X2" becomes "Android_10_Acme_X2".
				String[] explode = deviceDescription.split(" ");
				StringBuilder deviceDescriptionUnderscored = new StringBuilder();
				for (int i = 0; i < explode.length; i++) {
					deviceDescriptionUnderscored.append(explode[i]);
					if (i != explode.length - 1) {
						deviceDescriptionUnderscored.append("_");
					}
				}

				String authRequest = String.format(PROTO_AUTH, User.getUsername(),
						User.getPassword(),
						deviceDescriptionUnderscored.toString());

				sock.getOutputStream().write(authRequest.getBytes());

				String response = readLine();
				if (!response.startsWith(PROTO_OK)) {
					Log.d("Garvifen",
							"- GarvifenSession.performConnect@connect "
									+ ConnectError.AUTH_FAILED);
					return ConnectError.AUTH_FAILED;

				}

				// The reply needs at least four space-separated words: "OK w1 w2 Name S1" gives
				// display name "Name" and sid "S1", the last word.
				String[] splitted = response.split(" ");
				if (splitted != null && splitted.length >= 4) {
					User.setDisplayName(splitted[3]);
					sid = splitted[splitted.length - 1];
				} else {
					Log.d("Garvifen",
							"- GarvifenSession.performConnect@connect "
									+ ConnectError.PROTOCOL_ERROR);
					return ConnectError.PROTOCOL_ERROR;
				}
			} else {
				Log.d("Garvifen",
						"- GarvifenSession.performConnect@connect "
								+ ConnectError.CONNECT_FAILED);
				return ConnectError.CONNECT_FAILED;
			}
		} catch (IOException e) {
			Log.d("Garvifen",
					"! GarvifenSession.performConnect@connect IOException "
							+ ConnectError.NO_ERROR);
			// Any IOException, including a failed connect within the timeout or an unknown host,
			// maps to CONNECT_FAILED.
			return ConnectError.CONNECT_FAILED;
		}

		Log.d("Garvifen", "- GarvifenSession.performConnect@connect "
				+ ConnectError.NO_ERROR);
		return ConnectError.NO_ERROR;
	}

	/**
	 * Queues a task that disconnects and then notifies the callback
	 */
	public void performDisconnect(final Task callback) {
		Log.d("Garvifen", "> GarvifenSession.performDisconnect");

		Task doDisconnect = new Task() {

			@Override
			public void perform() {
				disconnect();
				callback.perform();
			}

			@Override
			public void error(String errorMsg) {
				callback.error(errorMsg);
			}
		};

		pushAndNotify(doDisconnect);
		Log.d("Garvifen", "< GarvifenSession.performDisconnect");
	}

	public void disconnect() {

		Log.d("Garvifen", "> GarvifenSession.disconnect");
		// sid is cleared before the socket is closed, so getSid reports no session even if close
		// fails.
		sid = null;
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
		sock = null;
		Log.d("Garvifen", "< GarvifenSession.disconnect");
	}

	public void kill() {
		Log.d("Garvifen", "> GarvifenSession.kill");
		if (socketManager.isAlive()) {
			socketManager.interrupt();
		}
		// Tasks still queued stay in the queue and are not run.
		disconnect();
		Log.d("Garvifen", "< GarvifenSession.kill");
	}

	private final Thread socketManager = new Thread() {

		@Override
		public void run() {
			try {
				while (true) {

					/*
					 * Thread waits while halted and performs queued tasks
					 * otherwise; an interrupt ends it
					 */

					if (halted) {
						// Rechecks halted under the monitor, and resume notifies under the same
						// monitor, so a resume between the two checks still ends the wait.
						synchronized (this) {
							if (halted) {
								this.wait();
							}
						}
						continue;
					}

					if (delay > 0) {
						// An interrupt during this sleep ends the worker like one during a wait.
						Thread.sleep(delay);
						delay = 0;
					}
					Task operation = null;
					synchronized (socketOperations) {
						operation = socketOperations.poll();
					}

					/*
					 * Poll() is non-blocking method. Makes thread wait until
					 * new activity arrives
					 */

					if (operation == null) {
						synchronized (this) {
							// a task queued since the poll runs at once; one queued later notifies this wait
							if (socketOperations.isEmpty()) {
								this.wait();
							}
						}

					} else {
						try {
							operation.perform();

						} catch (ConnectionLostException e) {
							// The task's own error runs first, then the subclass decides what to
							// do next through connectionLost.
							operation.error(null);
							connectionLost(operation);
						}

					}
				}

			} catch (InterruptedException e) {

			}
		}
	};

	public void performLogout() {
		Log.d("Garvifen", "> GarvifenSession.performLogout");
		Task doLogout = new Task() {
			// A second perform of this same instance returns at once, so the logout line is
			// written at most once.
			boolean single = false;

			@Override
			public void perform() {
				Log.d("Garvifen",
						"> GarvifenSession.performLogout@doLogout.perform");
				if (single) {
					Log.d("Garvifen",
							"- GarvifenSession.performLogout@doLogout.perform");
					return;
				}
				single = true;
				logout();
				Log.d("Garvifen",
						"< GarvifenSession.performLogout@doLogout.perform");
			}

			@Override
			public void error(String errorMsg) {
				Log.d("Garvifen",
						"> GarvifenSession.performLogout@doLogout.error");
				// A lost connection during logout still stops the worker and closes the socket.
				kill();
				Log.d("Garvifen",
						"< GarvifenSession.performLogout@doLogout.error");
			}
		};
		pushAndNotify(doLogout);

		Log.d("Garvifen", "< GarvifenSession.performLogout");
	}

	private void logout() {
		Log.d("Garvifen", "> GarvifenSession.logout");

		String request = String.format(PROTO_LOGOUT, sid);
		writeString(request);
		// No reply is read: right after the request is written, the worker is interrupted and the
		// socket closed, and disconnect sets sid to null.
		kill();

		Log.d("Garvifen", "< GarvifenSession.logout");
	}
}
