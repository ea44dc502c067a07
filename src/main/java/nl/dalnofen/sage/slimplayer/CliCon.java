/*
 * Keeps one line-based text connection to a CLI server. connect opens a socket with a 30-second
 * read timeout and a UTF-8 reader. sendMessage writes one line and blocks until it reads one reply
 * line, which it parses into a CliMessage. The inState flag gates sending, and any read or parse
 * failure closes the socket, so later sends return null until connect is called again.
 */
package nl.dalnofen.sage.slimplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import nl.dalnofen.sage.slimplayer.squeeze.CliMessage;

import org.apache.log4j.Logger;

public class CliCon {

	private static final Logger logger = Logger.getLogger(CliCon.class);

	private static final int DISCONNECTED = 0;

	private static final int CONNECTED = 1;

	private Socket socket;

	private BufferedReader socketIn;

	private PrintWriter socketOut;

	private int inState = DISCONNECTED;

	public void connect(InetAddress addr, int port) throws IOException {
		// Closing any previous socket first means a reconnect replaces the old connection rather
		// than leaving it open.
		disconnect();

		socket = new Socket(addr, port);
		socket.setSoTimeout(30000);

		socketIn = new BufferedReader(new InputStreamReader(socket
				.getInputStream(), "UTF-8"));
		socketOut = new PrintWriter(socket.getOutputStream());
		inState = CONNECTED;

	}

	public void disconnect() throws IOException {
		if (!isConnected()) {
			return;
		}
		inState = DISCONNECTED;
		socket.close();
	}

	public boolean isConnected() {
		if (inState == CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Send message to the server
	 * 
	 * @param message
	 * @return the reply, or null when not connected or no reply was read
	 */
	public CliMessage sendMessage(CliMessage message) {
		if (isConnected()) {
			if (logger.isDebugEnabled()) {
				logger.debug("send cli msg: " + message);
			}
			socketOut.print(message + "\n");
			// The PrintWriter has no auto-flush, so without this the command could sit in the
			// buffer while readMessage waits for a reply.
			socketOut.flush();
			return readMessage();
		}
		return null;
	}

	private CliMessage readMessage() {
		CliMessage msg = null;
		String l;
		try {
			l = socketIn.readLine();
			// End of stream yields a null reply.
			if (l == null) {
				return null;
			}
			logger.debug("got reply " + l);
			msg = CliMessage.parseMessage(l);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				disconnect();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		return msg;
	}
}
