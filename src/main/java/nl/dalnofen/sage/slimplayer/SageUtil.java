/*
 * Formats a duration through SageTV's DurFormat API; standalone mode or a failed call returns the
 * raw number as text.
 */
package nl.dalnofen.sage.slimplayer;

import java.lang.reflect.InvocationTargetException;

import sage.SageTV;

public class SageUtil {
	public static String DurFormat(long time) {
		if (!Boolean.getBoolean("slimplayer.standalone")) {
			try {
				return (String) SageTV.api(
						"DurFormat",
						new Object[] { "%d:%h:%m:%s", new Long(time) });
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return time+"";
	}
}
