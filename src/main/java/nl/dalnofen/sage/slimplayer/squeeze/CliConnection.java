/*
 * Opens a socket to the media server, sends one listen request and reads notification lines on its
 * own thread, handing each parsed message to every listener whose filter has the same player id
 * and command. When the stream ends or fails, the socket is closed, all filters are dropped and
 * each listener is told of the disconnect.
 */
package nl.dalnofen.sage.slimplayer.squeeze;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listening connection with a LogitechMediaServer: asks the server for its notifications and hands
 * each one to the listeners whose filter it matches (same player, same command).
 */
public class CliConnection implements Runnable {

	private static final Logger logger = Logger.getLogger(CliConnection.class);

	private Socket socket;

	/**
	 * Volatile so isConnected sees the reader thread setting it back to false without taking the
	 * lock.
	 */
	private volatile boolean connected = false;

	// entries of {filter, listener}
	private List filters = new ArrayList();

	public void connect(InetAddress addr, int port) throws IOException {
		socket = new Socket(addr, port);
		PrintWriter socketOut = new PrintWriter(socket.getOutputStream());
		socketOut.print(new CliMessage(null, "listen 1") + "\n");
		socketOut.flush();
		// Set before the reader thread starts, so listeners added from here on get cliConnected at
		// once.
		connected = true;
		new Thread(this).start();
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized void addFilter(CliMessage filter, CliListener l) {
		filters.add(new Object[] { filter, l });
		// Listeners added while disconnected get no cliConnected call.
		if (connected) {
			l.cliConnected();
		}
	}

	public synchronized void removeFilter(CliMessage filter, CliListener l) {
		// Walks backwards so a removal does not shift indexes still to visit; every entry with
		// this listener and a matching filter goes, duplicates included.
		for (int i = filters.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) filters.get(i);
			if (entry[1] == l && matches((CliMessage) entry[0], filter)) {
				filters.remove(i);
			}
		}
	}

	private boolean matches(CliMessage filter, CliMessage msg) {
		boolean samePlayer = filter.playerId == null ? msg.playerId == null : filter.playerId.equals(msg.playerId);
		return samePlayer && filter.getCommand().equals(msg.getCommand());
	}

	public void run() {
		try {
			BufferedReader socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line = socketIn.readLine();
			while (line != null) {
				logger.debug("got notification " + line);
				CliMessage msg = CliMessage.parseMessage(line);
				Object[] entries;
				// Copies the filters under the lock so listeners run without holding it and may
				// add or remove filters meanwhile.
				synchronized (this) {
					entries = filters.toArray();
				}
				for (int i = 0; i < entries.length; i++) {
					Object[] entry = (Object[]) entries[i];
					if (matches((CliMessage) entry[0], msg)) {
						((CliListener) entry[1]).cliMessage(msg);
					}
				}
				line = socketIn.readLine();
			}
		} catch (IOException e) {
			logger.warn("cli connection failed", e);
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		Object[] entries;
		synchronized (this) {
			connected = false;
			entries = filters.toArray();
			filters.clear();
		}
		for (int i = 0; i < entries.length; i++) {
			((CliListener) ((Object[]) entries[i])[1]).cliDisconnected();
		}
	}
}
