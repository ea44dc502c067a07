/*
 * Stand-in for Softsqueeze, the software Squeezebox player: only the members SlimPlayer calls.
 * It plays no sound; it keeps the player's slimproto link to the server (see net.Protocol).
 */
package org.titmuss.softsqueeze;

import java.io.IOException;

import javax.swing.JApplet;

import org.titmuss.softsqueeze.net.Protocol;

public class Softsqueeze {

	private Protocol protocol = new Protocol();

	public Softsqueeze(JApplet applet) throws IOException {
		protocol.connect();
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void connect() throws IOException {
		protocol.connect();
	}

	public void exit() throws IOException {
		protocol.disconnect();
	}
}
