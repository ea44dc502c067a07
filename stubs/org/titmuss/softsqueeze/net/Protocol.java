/*
 * Stand-in for Softsqueeze's slimproto link: connects to the server's slim port (Config slimport,
 * 3483 by default), says HELO with the player's MAC, and hands each frame the server sends to the
 * listeners of its command; tells all listeners when the link opens and closes.
 */
package org.titmuss.softsqueeze.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.titmuss.softsqueeze.config.Config;

public class Protocol {

	private Map listeners = new HashMap();

	private List allListeners = new ArrayList();

	private long start = System.currentTimeMillis();

	private Socket socket;

	public synchronized void addProtocolListener(String cmd, ProtocolListener l) {
		if (!listeners.containsKey(cmd)) {
			listeners.put(cmd, new ArrayList());
		}
		((List) listeners.get(cmd)).add(l);
		if (!allListeners.contains(l)) {
			allListeners.add(l);
		}
	}

	public int getJiffies() {
		return (int) (System.currentTimeMillis() - start);
	}

	public synchronized void connect() throws IOException {
		if (socket != null) {
			return;
		}
		int port = Config.getIntegerProperty("slimport");
		final Socket s = new Socket(Config.getProperty("slimserver"), port != -1 ? port : 3483);
		String[] mac = Config.getProperty("macaddress").split(":");
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeBytes("HELO");
		out.writeInt(2 + mac.length);
		out.writeByte(2); // device id
		out.writeByte(0); // revision
		for (int i = 0; i < mac.length; i++) {
			out.writeByte(Integer.parseInt(mac[i], 16));
		}
		out.flush();
		socket = s;
		new Thread(new Runnable() {
			public void run() {
				read(s);
			}
		}).start();
	}

	public void disconnect() throws IOException {
		Socket s = socket;
		if (s != null) {
			s.close();
		}
	}

	private void read(Socket s) {
		fire(null, null);
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] buf = new byte[in.readUnsignedShort()];
				in.readFully(buf);
				fire(new String(buf, 0, 4, "US-ASCII"), buf);
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			socket = null;
		}
		try {
			s.close();
		} catch (IOException e) {
		}
		fire(null, new byte[0]);
	}

	// a command to its listeners, or (cmd null) the link opened (buf null) or closed to all of them
	private void fire(String cmd, byte[] buf) {
		Object[] list;
		synchronized (this) {
			List l = cmd == null ? allListeners : (List) listeners.get(cmd);
			list = l == null ? new Object[0] : l.toArray();
		}
		for (int i = 0; i < list.length; i++) {
			ProtocolListener l = (ProtocolListener) list[i];
			if (cmd != null) {
				l.slimprotoCmd(cmd, buf, 0, buf.length);
			} else if (buf == null) {
				l.slimprotoConnected();
			} else {
				l.slimprotoDisconnected();
			}
		}
	}
}
