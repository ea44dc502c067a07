/*
 * Stand-in for Softsqueeze's listener of slimproto commands and of the link opening and closing.
 */
package org.titmuss.softsqueeze.net;

public interface ProtocolListener {

	/**
	 * @param cmd the 4-letter command
	 * @param buf the frame, starting at the command
	 */
	public void slimprotoCmd(String cmd, byte[] buf, int off, int len);

	public void slimprotoConnected();

	public void slimprotoDisconnected();
}
