/*
 * Stand-in for SageTV, the host program that loads the plug-in: only the api calls SlimPlayer makes.
 * Properties are kept in memory, DurFormat formats its argument, the other calls are printed as a line.
 */
package sage;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class SageTV {

	private static Map properties = new HashMap();

	public static synchronized Object api(String method, Object[] args) throws InvocationTargetException {
		if (method.equals("GetProperty")) {
			Object value = properties.get(args[0]);
			return value != null ? value : args[1];
		}
		if (method.equals("SetProperty")) {
			properties.put(args[0], args[1]);
			System.out.println("SageTV SetProperty " + args[0] + "=" + args[1]);
			return null;
		}
		if (method.equals("DurFormat")) {
			return durFormat((String) args[0], ((Long) args[1]).longValue());
		}
		// Other calls are only printed here, where SageTV itself carries out the named API call.
		System.out.println("SageTV " + method + (args != null ? " " + args[0] : ""));
		return null;
	}

	// fills in %d, %h, %m and %s, leaving out the leading units that are zero
	private static String durFormat(String format, long millis) {
		long secs = millis / 1000;
		long[] values = { secs / 86400, secs / 3600 % 24, secs / 60 % 60, secs % 60 };
		String[] fields = { "%d", "%h", "%m", "%s" };
		String result = format;
		boolean shown = false;
		for (int i = 0; i < fields.length; i++) {
			int at = result.indexOf(fields[i]);
			if (!shown && values[i] == 0 && i < fields.length - 2) {
				result = result.substring(at + 3);
			} else {
				String value = (shown && values[i] < 10 ? "0" : "") + values[i];
				result = result.substring(0, at) + value + result.substring(at + 2);
				shown = true;
			}
		}
		return result;
	}
}
