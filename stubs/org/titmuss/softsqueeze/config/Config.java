/*
 * Stand-in for Softsqueeze's settings: they are read from the system properties
 * (slimserver, cliport, slimport, macaddress ...).
 */
package org.titmuss.softsqueeze.config;

public class Config {

	public static void init() {
		if (System.getProperty("macaddress") == null) {
			System.setProperty("macaddress", "00:04:20:00:00:01");
		}
	}

	public static String getProperty(String name) {
		return System.getProperty(name);
	}

	/**
	 * @return the value, or -1 when it is not set
	 */
	public static int getIntegerProperty(String name) {
		String value = getProperty(name);
		return value == null ? -1 : Integer.parseInt(value);
	}

	public static boolean getBooleanProperty(String name) {
		return Boolean.getBoolean(name);
	}

	public static void setSlimNetworkServer(String server) {
		System.setProperty("slimserver", server);
	}
}
