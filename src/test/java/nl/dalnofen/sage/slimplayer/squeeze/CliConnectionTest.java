/*
 * Checks that a CliConnection subscribes with listen 1 and hands its listener only the lines that
 * match a filter's player and command, between the connect and disconnect events, using a
 * one-client ServerSocket on a free loopback port.
 */
package nl.dalnofen.sage.slimplayer.squeeze;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CliConnectionTest {

	@Test
	public void handsOnlyMatchingMessagesToTheListener() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final List got = new ArrayList();
		CliListener listener = new CliListener() {
			public void cliConnected() {
				got.add("connected");
			}

			public void cliDisconnected() {
				got.add("disconnected");
			}

			public void cliMessage(CliMessage message) {
				got.add(message.toString());
			}
		};
		CliConnection connection = new CliConnection();
		connection.connect(InetAddress.getLoopbackAddress(), server.getLocalPort());
		// Player and command must both match: the muting line has another command, and the first
		// newsong line is for another player.
		connection.addFilter(new CliMessage("00:04:20:aa:bb:cc", "playlist"), listener);
		Socket s = server.accept();
		assertEquals("listen 1", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		out.println("00%3A04%3A20%3Aaa%3Abb%3Acc mixer muting 1");
		out.println("00%3A04%3A20%3A11%3A22%3A33 playlist newsong Other 0");
		out.println("00%3A04%3A20%3Aaa%3Abb%3Acc playlist newsong My%20Song 1");
		s.close();
		// Closing the socket ends the connection; this waits up to 5 s for isConnected() to turn
		// false before the events are read.
		for (int i = 0; i < 100 && connection.isConnected(); i++) {
			Thread.sleep(50);
		}
		// The message comes back through toString, whose URLEncoder writes the decoded space as +
		// instead of the %20 that was sent.
		assertEquals("[connected, 00%3A04%3A20%3Aaa%3Abb%3Acc playlist newsong My+Song 1, disconnected]", got.toString());
		server.close();
	}
}
