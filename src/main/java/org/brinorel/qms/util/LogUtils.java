package org.brinorel.qms.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to the log of the given source: messages as information, throwables as errors.
 */
public class LogUtils {

	public static void log(String message, String source) {
		log(message, source, null);
	}

	public static void log(String message, String source, Throwable throwable) {
		Logger.getLogger(source).log(throwable == null ? Level.INFO : Level.SEVERE, message, throwable);
	}
}
