/*
 * Stand-in for the Logitech Media Server (SlimServer), which commands Squeezebox players.
 * It loads a small library file (songs, playlists, favorites, remote streams) and keeps each player's
 * playlist, index, mode, power and muting. Its CLI (port 9090) answers each line with one line: the
 * request's words with each ? replaced by the answer, list results appended as tags; it sends `listen 1`
 * connections each command it carried out and `<player> playlist newsong <title> <index>` when a song
 * starts (a remote stream: `<player> playlist newsong`). Over slimproto (port 3483) it sends the player strm frames: s start, p pause, u resume, q stop.
 * It prints each command it receives.
 * Run: java standin.MediaServer [library file], ports from the system properties cliport and slimport.
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaServer {

	private static final int ID = 0, TITLE = 1, ARTIST = 2, ALBUM = 3, DURATION = 4, URL = 5;

	// id -> {id, title, artist, album, duration, url}
	private Map songs;
	// id -> name, id -> list of songs
	private Map playlistNames;
	private Map playlistSongs;
	// id -> {id, title, url}
	private Map favorites;
	// url of a remote stream -> its current title
	private Map streams;

	private Map players = new HashMap();
	private List listeners = new ArrayList();
	private List sockets = new ArrayList();

	private class Player {
		List songs = new ArrayList();
		int index = 0;
		String mode = "stop";
		String power = "1";
		String muting = "0";
		String playlistName = "";
		DataOutputStream slim;

		String[] current() {
			return index < songs.size() ? (String[]) songs.get(index) : new String[] { "", "", "", "", "", "" };
		}
	}

	public static void main(String[] args) throws IOException {
		MediaServer server = new MediaServer();
		server.load(args.length > 0 ? args[0] : "stubs/library.txt");
		server.start(Integer.getInteger("cliport", 9090).intValue(), Integer.getInteger("slimport", 3483).intValue());
	}

	/**
	 * Loads the library, lines of song|id|title|artist|album|duration|url, playlist|id|name|song id,..,
	 * favorite|id|title|url and stream|url|current title.
	 */
	public synchronized void load(String file) throws IOException {
		songs = new LinkedHashMap();
		playlistNames = new LinkedHashMap();
		playlistSongs = new HashMap();
		favorites = new LinkedHashMap();
		streams = new HashMap();
		BufferedReader in = new BufferedReader(new FileReader(file));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] f = line.split("\\|");
			if (f[0].equals("song")) {
				songs.put(f[1], Arrays.asList(f).subList(1, f.length).toArray(new String[0]));
			} else if (f[0].equals("playlist")) {
				playlistNames.put(f[1], f[2]);
				List list = new ArrayList();
				String[] ids = f[3].split(",");
				for (int i = 0; i < ids.length; i++) {
					list.add(songs.get(ids[i]));
				}
				playlistSongs.put(f[1], list);
			} else if (f[0].equals("favorite")) {
				favorites.put(f[1], new String[] { f[1], f[2], f[3] });
			} else if (f[0].equals("stream")) {
				streams.put(f[1], f[2]);
			}
		}
		in.close();
	}

	public synchronized void start(int cliPort, int slimPort) throws IOException {
		serve(listen(cliPort), true);
		serve(listen(slimPort), false);
		System.out.println("MediaServer: cli port " + cliPort + ", slim port " + slimPort);
	}

	private void serve(final ServerSocket server, final boolean cli) {
		thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					final Socket s = accept(server);
					thread(new Runnable() {
						public void run() {
							if (cli) {
								serveCli(s);
							} else {
								serveSlimproto(s);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Closes the ports and every connection.
	 */
	public synchronized void stop() {
		for (Iterator i = sockets.iterator(); i.hasNext();) {
			close(i.next());
		}
		sockets.clear();
		listeners.clear();
	}

	private ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		sockets.add(server);
		return server;
	}

	private Socket accept(ServerSocket server) {
		try {
			Socket s = server.accept();
			synchronized (this) {
				sockets.add(s);
			}
			return s;
		} catch (IOException e) {
			return null;
		}
	}

	private void close(Object socket) {
		try {
			if (socket instanceof Socket) {
				((Socket) socket).close();
			} else if (socket != null) {
				((ServerSocket) socket).close();
			}
		} catch (IOException e) {
		}
	}

	private static void thread(Runnable r) {
		new Thread(r).start();
	}

	private void serveSlimproto(Socket s) {
		if (s == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] op = new byte[4];
			in.readFully(op);
			byte[] helo = new byte[in.readInt()];
			in.readFully(helo);
			StringBuffer mac = new StringBuffer();
			for (int i = 2; i < 8; i++) {
				mac.append((i > 2 ? ":" : "") + String.format("%02x", new Object[] { new Integer(helo[i] & 0xff) }));
			}
			System.out.println("MediaServer: player " + mac + " says " + new String(op, "US-ASCII"));
			Player player;
			synchronized (this) {
				player = player(mac.toString());
				player.slim = new DataOutputStream(s.getOutputStream());
			}
			while (in.read() != -1) {
			}
		} catch (IOException e) {
		}
		close(s);
	}

	private void serveCli(Socket s) {
		if (s == null) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				List words = new ArrayList();
				String[] parts = line.trim().split(" ");
				for (int i = 0; i < parts.length; i++) {
					words.add(URLDecoder.decode(parts[i], "UTF-8"));
				}
				String playerId = null;
				if (((String) words.get(0)).matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
					playerId = ((String) words.remove(0)).toLowerCase();
				}
				System.out.println("MediaServer: " + (playerId != null ? playerId + " " : "") + join(words, false));
				synchronized (this) {
					List reply = execute(playerId, words, out);
					out.println((playerId != null ? encode(playerId) + " " : "") + join(reply, true));
				}
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			sockets.remove(s);
		}
		close(s);
	}

	private Player player(String id) {
		if (!players.containsKey(id)) {
			players.put(id, new Player());
		}
		return (Player) players.get(id);
	}

	private List execute(String playerId, List words, PrintWriter out) {
		List reply = new ArrayList(words);
		Player p = player(String.valueOf(playerId));
		String cmd = join(words, false);
		String[] w = (String[]) words.toArray(new String[words.size()]);
		String tag = w.length > 1 ? w[w.length - 1].substring(w[w.length - 1].indexOf(':') + 1) : "";
		if (cmd.equals("listen 1")) {
			listeners.add(out);
			return reply;
		} else if (cmd.matches("playlists \\d+ \\d+")) {
			reply.add("count:" + playlistNames.size());
			for (Iterator i = playlistNames.keySet().iterator(); i.hasNext();) {
				String id = (String) i.next();
				reply.add("id:" + id);
				reply.add("playlist:" + playlistNames.get(id));
			}
		} else if (cmd.matches("playlists tracks \\d+ \\d+ playlist_id:.*")) {
			List list = playlistSongs.containsKey(tag) ? (List) playlistSongs.get(tag) : new ArrayList();
			reply.add("count:" + list.size());
			for (int i = 0; i < list.size(); i++) {
				String[] song = (String[]) list.get(i);
				reply.add("playlist index:" + i);
				reply.add("id:" + song[ID]);
				reply.add("title:" + song[TITLE]);
			}
		} else if (cmd.startsWith("playlists delete playlist_id:")) {
			playlistNames.remove(tag);
			playlistSongs.remove(tag);
		} else if (cmd.matches("playlists edit playlist_id:\\S+ cmd:delete index:\\d+")) {
			List list = (List) playlistSongs.get(w[2].substring("playlist_id:".length()));
			int index = Integer.parseInt(tag);
			if (list != null && index < list.size()) {
				list.remove(index);
			}
		} else if (cmd.matches("favorites \\d+ \\d+")) {
			reply.add("count:" + favorites.size());
			for (Iterator i = favorites.values().iterator(); i.hasNext();) {
				String[] f = (String[]) i.next();
				reply.add("title:" + f[1]);
				reply.add("id:" + f[0]);
				reply.add("url:" + f[2]);
			}
		} else if (cmd.startsWith("favorites delete ")) {
			favorites.remove(w[2]);
		} else if (cmd.equals("playlist clear") || cmd.startsWith("playlist play ")) {
			stop(p);
			p.songs.clear();
			p.playlistName = "";
			if (w[1].equals("play")) {
				p.songs.add(song(w[2]));
				play(playerId, p, 0);
			}
		} else if (cmd.startsWith("playlistcontrol cmd:add playlist_id:") && playlistSongs.containsKey(tag)) {
			p.songs.addAll((List) playlistSongs.get(tag));
			p.playlistName = (String) playlistNames.get(tag);
		} else if (cmd.matches("playlist index \\d+")) {
			play(playerId, p, Integer.parseInt(w[2]));
		} else if (cmd.equals("ir 768910ef " + w[w.length - 1])) {
			if (p.mode.equals("pause")) {
				p.mode = "play";
				strm(p, 'u');
			} else if (p.mode.equals("stop")) {
				play(playerId, p, p.index);
			}
		} else if (cmd.equals("ir 768920df " + w[w.length - 1]) && p.mode.equals("play")) {
			p.mode = "pause";
			strm(p, 'p');
		} else if (cmd.equals("stop")) {
			stop(p);
		} else if (cmd.matches("mixer muting [01]")) {
			p.muting = w[2];
		} else if (cmd.matches("power [01]")) {
			if (w[1].equals("0")) {
				stop(p);
			}
			p.power = w[1];
		} else if (w[0].equals("songinfo")) {
			String[] song = w[w.length - 1].startsWith("url:") ? song(tag) : (String[]) songs.get(tag);
			if (song != null) {
				String[] tags = { "id", "title", "artist", "album", "duration", "url" };
				for (int i = 0; i < tags.length; i++) {
					reply.add(tags[i] + ":" + song[i]);
				}
				reply.add("coverart:" + (song[ID].length() > 0 ? "1" : "0"));
			} else if (playlistNames.containsKey(tag)) {
				reply.add("id:" + tag);
				reply.add("title:" + playlistNames.get(tag));
			}
			return reply;
		} else if (cmd.indexOf('?') >= 0) {
			String[] song = p.current();
			String[] lines = { p.mode.equals("play") ? "Now Playing (" + (p.index + 1) + " of " + p.songs.size() + ")" : p.mode.equals("pause") ? "Paused" : "Stopped", song[TITLE] };
			int line = 0;
			for (int i = 0; i < reply.size(); i++) {
				if (reply.get(i).equals("?")) {
					String answer = "";
					if (cmd.equals("playlist name ?")) {
						answer = p.playlistName;
					} else if (w[0].equals("displaynow")) {
						answer = lines[line++];
					} else if (w[0].equals("mode")) {
						answer = p.mode;
					} else if (w[0].equals("path")) {
						answer = song[URL];
					} else if (w[0].equals("artist")) {
						answer = song[ARTIST];
					} else if (w[0].equals("remote")) {
						answer = song[ID].length() == 0 && song[URL].length() > 0 ? "1" : "0";
					} else if (w[0].equals("current_title")) {
						answer = song[TITLE];
					} else if (w[0].equals("power")) {
						answer = p.power;
					} else if (cmd.equals("mixer muting ?")) {
						answer = p.muting;
					}
					reply.set(i, answer);
				}
			}
			return reply;
		}
		// Commands not matched above, button among them, are only echoed and passed to listen
		// connections in this stub; the real server also carries them out.
		notify((playerId != null ? encode(playerId) + " " : "") + join(words, true));
		return reply;
	}

	// the library's song of this url, else a remote stream
	private String[] song(String url) {
		for (Iterator i = songs.values().iterator(); i.hasNext();) {
			String[] song = (String[]) i.next();
			if (song[URL].equals(url)) {
				return song;
			}
		}
		String title = streams.containsKey(url) ? (String) streams.get(url) : url;
		return new String[] { "", title, "", "", "", url };
	}

	private void play(String playerId, Player p, int index) {
		if (index >= p.songs.size()) {
			return;
		}
		p.index = index;
		p.mode = "play";
		strm(p, 's');
		// a remote stream starts with no title yet: its current title is asked for with current_title ?
		String[] song = p.current();
		notify(encode(playerId) + " playlist newsong" + (song[ID].length() > 0 ? " " + encode(song[TITLE]) + " " + index : ""));
	}

	private void stop(Player p) {
		if (!p.mode.equals("stop")) {
			p.mode = "stop";
			strm(p, 'q');
		}
	}

	/**
	 * Real strm frames carry the stream's parameters after the command letter; this stub sends
	 * only the four-letter name and the letter, a frame length of 5.
	 */
	private void strm(Player p, char command) {
		try {
			if (p.slim != null) {
				p.slim.writeShort(5);
				p.slim.writeBytes("strm" + command);
				p.slim.flush();
			}
		} catch (IOException e) {
			p.slim = null;
		}
	}

	private void notify(String line) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			PrintWriter out = (PrintWriter) i.next();
			out.println(line);
			if (out.checkError()) {
				i.remove();
			}
		}
	}

	private static String join(List words, boolean encoded) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < words.size(); i++) {
			sb.append((i > 0 ? " " : "") + (encoded ? encode((String) words.get(i)) : words.get(i)));
		}
		return sb.toString();
	}

	private static String encode(String word) {
		try {
			return URLEncoder.encode(word, "UTF-8").replaceAll("\\+", "%20");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
