/*
 * Reads and writes SageTV properties through SageTV.api, unless the system property
 * slimplayer.standalone is true; in that case reads return the given default and writes do
 * nothing.
 */
package nl.dalnofen.sage.slimplayer;

import java.lang.reflect.InvocationTargetException;

import sage.SageTV;

/**
 * Helper routines to access sage properties
 */
public class SagePropertyHelper {
	public static String getSageTvProperty(String name,String def) {
		String result = def;
		if (!Boolean.getBoolean("slimplayer.standalone")) {
			Object o;
			try {
				o = SageTV.api("GetProperty", new Object[] { name,def
						});
				// The API result replaces the default; if the call throws, the default is kept.
				result = o.toString();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

    public static void setSageTvProperty(String name,String value) {
        if (!Boolean.getBoolean("slimplayer.standalone")) {
            try {
                SageTV.api("SetProperty", new Object[] { name,value});
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

}
