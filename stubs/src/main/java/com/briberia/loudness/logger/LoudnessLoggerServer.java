// Stand-in for the platform's loudness logger: the TCP peer a logging session sends its header block and
// binary samples to.
package com.briberia.loudness.logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listens on a loopback port. Each connection is a session: a header block up to the first blank line,
 * answered "Headers: OK" and a blank line, or "Headers: ERROR", a reason and a blank line (then closed)
 * when the block has no file version line ("...LogFile: version"); after an OK every byte received until
 * the peer closes is stored as samples.
 */
public class LoudnessLoggerServer {
	private static final Logger log = Logger.getLogger(LoudnessLoggerServer.class);
	private static final String EOL = "\r\n";

	/** What one connection brought. */
	public static class Session {
		private final List<String> headers = new ArrayList<String>();
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private String answer;
		private boolean closed;

		public synchronized List<String> getHeaders() {
			return new ArrayList<String>(headers);
		}

		/** The first line of the answer sent, or null while the header block is not complete. */
		public synchronized String getAnswer() {
			return answer;
		}

		/** The binary samples received. */
		public synchronized byte[] getData() {
			return data.toByteArray();
		}

		public synchronized boolean isClosed() {
			return closed;
		}

		public String toString() {
			return "session[" + getAnswer() + ", " + getData().length + " bytes" + (isClosed() ? ", closed]" : "]");
		}
	}

	private final ServerSocket server;
	private final List<Session> sessions = new ArrayList<Session>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private final Thread acceptor;

	/** Listens on 127.0.0.1 at port (0 for any free port) and starts accepting. */
	public LoudnessLoggerServer(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "loudness-logger-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public InetAddress getAddress() {
		return server.getInetAddress();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized List<Session> getSessions() {
		return new ArrayList<Session>(sessions);
	}

	/** Waits at most timeoutMillis until count sessions have ended; true if they have. */
	public synchronized boolean awaitClosed(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (closedCount() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}

	private int closedCount() {
		int n = 0;
		for (Session s : sessions) {
			if (s.isClosed())
				n++;
		}
		return n;
	}

	/** Stops listening (no connection is taken after this returns) and ends every session. */
	public void close() {
		try {
			server.close();
			// the port is let go only once the waiting accept has ended
			acceptor.join();
		} catch (IOException | InterruptedException e) {
			log.warn("[close] " + e);
		}
		synchronized (this) {
			for (Socket s : sockets) {
				try {
					s.close();
				} catch (IOException e) {
					log.warn("[close] " + e);
				}
			}
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				final Session session = new Session();
				synchronized (this) {
					if (server.isClosed()) {
						socket.close();
						return;
					}
					sessions.add(session);
					sockets.add(socket);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket, session);
					}
				}, "loudness-logger-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					log.error("[accept]", e);
			}
		}
	}

	private void serve(Socket socket, Session session) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			boolean hasVersion = false;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				synchronized (session) {
					session.headers.add(line);
				}
				if (line.matches("\\w*LogFile: \\S+"))
					hasVersion = true;
			}
			if (line == null)
				return;
			String answer = hasVersion ? "Headers: OK" : "Headers: ERROR";
			synchronized (session) {
				session.answer = answer;
			}
			out.write((hasVersion ? answer + EOL + EOL : answer + EOL + "No file version line" + EOL + EOL)
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			if (!hasVersion)
				return;
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				synchronized (session) {
					session.data.write(buf, 0, n);
				}
			}
		} catch (IOException e) {
			log.debug("[serve] " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				log.debug("[serve] " + e);
			}
			synchronized (session) {
				session.closed = true;
			}
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/** One text line (without its end), read byte by byte so that no sample byte is taken; null at the end. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == '\n') {
				String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
				return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
			}
			line.write(b);
		}
		return null;
	}
}
