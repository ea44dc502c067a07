/*
 * Stand-in for Softsqueeze's platform set-up (native audio and skins): there is nothing to set up here.
 */
package org.titmuss.softsqueeze.platform;

public class Platform {

	public static void init() {
	}
}
