package nl.dalnofen.sage.slimplayer.squeeze;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One line of the LogitechMediaServer command line interface: an optional player id, the command
 * and its parameters, each word URL-encoded on the wire.
 */
public class CliMessage {

	private static final String PLAYER_ID = "([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}";

	String playerId;

	private String command;

	private ArrayList parameters = new ArrayList();

	/**
	 * @param playerId the player id, or null
	 * @param message the command and its parameters, separated by spaces
	 */
	public CliMessage(String playerId, String message) {
		this.playerId = playerId;
		String[] words = message.split(" ");
		command = words[0];
		for (int i = 1; i < words.length; i++) {
			parameters.add(words[i]);
		}
	}

	/**
	 * Parse a line read from the server.
	 * 
	 * @param line the line, each word URL-encoded
	 * @return the message, with each word URL-decoded
	 */
	public static CliMessage parseMessage(String line) throws UnsupportedEncodingException {
		String[] words = line.split(" ");
		for (int i = 0; i < words.length; i++) {
			words[i] = URLDecoder.decode(words[i], "UTF-8");
		}
		int i = words.length > 1 && words[0].matches(PLAYER_ID) ? 1 : 0;
		CliMessage msg = new CliMessage(i == 1 ? words[0] : null, "");
		msg.command = words[i++];
		for (; i < words.length; i++) {
			msg.parameters.add(words[i]);
		}
		return msg;
	}

	public String getCommand() {
		return command;
	}

	public CliParameterIterator getParameterIterator() {
		return new CliParameterIterator(parameters);
	}

	/**
	 * @return the line as it is sent to the server
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		try {
			if (playerId != null) {
				sb.append(URLEncoder.encode(playerId, "UTF-8") + " ");
			}
			sb.append(URLEncoder.encode(command, "UTF-8"));
			for (int i = 0; i < parameters.size(); i++) {
				sb.append(" " + URLEncoder.encode((String) parameters.get(i), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
