/*
 * Log4j appender that writes each formatted event, then each line of any attached stack trace, to
 * the SageTV debug log, or to standard output when the system property slimplayer.standalone is
 * true.
 */
package nl.dalnofen.sage.slimplayer;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import sage.SageTV;

public class SageDebugAppender extends AppenderSkeleton {
	private void logToSage(String log) {
		// An unset property reads as false, so logging to Sage is the default.
		if (!Boolean.getBoolean("slimplayer.standalone")) {
			try {
				SageTV.api("DebugLog", new Object[] { log });
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println(log);
		}
	}

	protected void append(LoggingEvent event) {
		logToSage(layout.format(event));
		String[] throwable = event.getThrowableStrRep();
		if (throwable != null) {
			for (int i = 0; i < throwable.length; i++) {
				logToSage(throwable[i]);
				logToSage("\n");
			}
		}
	}

	public void close() {

	}

	public boolean requiresLayout() {
		return true;
	}


}
