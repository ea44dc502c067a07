/*
 * Stand-in for SageTV's part as host: loads the plug-in as SageTV does (SlimPlayerImpl.getInstance())
 * and, as SageTV's UI does, calls the instance's public methods by name, one call a line of standard
 * input: `method arg ...`, each arg text, true, false, null, #n for item n of the last list printed,
 * or # for the last list or map itself; a name in capitals calls SageTV's API (SetProperty name value).
 * It prints what each call returns.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import nl.dalnofen.sage.slimplayer.Playable;
import nl.dalnofen.sage.slimplayer.SlimPlayerImpl;
import sage.SageTV;

public class SageTVHost {

	public static void main(String[] args) throws Exception {
		Object player = SlimPlayerImpl.getInstance();
		Object last = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split(" +");
			Object[] values = new Object[words.length - 1];
			try {
				for (int i = 0; i < values.length; i++) {
					String w = words[i + 1];
					if (w.equals("true") || w.equals("false")) {
						values[i] = Boolean.valueOf(w);
					} else if (w.equals("null")) {
						values[i] = null;
					} else if (w.equals("#")) {
						values[i] = last;
					} else if (w.startsWith("#")) {
						values[i] = ((Object[]) last)[Integer.parseInt(w.substring(1))];
					} else {
						values[i] = w;
					}
				}
				if (Character.isUpperCase(words[0].charAt(0))) {
					// SageTV's own API, as its UI calls it: SetProperty name value, GetProperty name default
					print(SageTV.api(words[0], values));
					continue;
				}
				Method m = find(player, words[0], values);
				Object result = m.invoke(player, values);
				if (m.getReturnType() != void.class) {
					print(result);
				}
				if (result instanceof Object[] || result instanceof Map) {
					last = result;
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		System.exit(0);
	}

	private static Method find(Object player, String name, Object[] values) throws NoSuchMethodException {
		Method[] methods = player.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			boolean fits = methods[i].getName().equals(name) && types.length == values.length;
			for (int j = 0; fits && j < types.length; j++) {
				fits = values[j] == null ? !types[j].isPrimitive()
						: types[j] == boolean.class ? values[j] instanceof Boolean : types[j].isInstance(values[j]);
			}
			if (fits) {
				return methods[i];
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void print(Object result) {
		if (result instanceof Object[]) {
			Object[] items = (Object[]) result;
			for (int i = 0; i < items.length; i++) {
				Object item = items[i];
				System.out.println("#" + i + " " + (item instanceof Playable ? ((Playable) item).getName() + " (id " + ((Playable) item).getId() + ")" : item));
			}
		} else if (result instanceof Map) {
			for (Iterator i = ((Map) result).entrySet().iterator(); i.hasNext();) {
				System.out.println(i.next());
			}
		} else {
			System.out.println(result);
		}
	}
}
