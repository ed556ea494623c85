package net.privovik;

import java.util.logging.Logger;

/**
 * Log of the SRTP package, through java.util.logging.
 */
public class SrtpLog {

	private static final Logger logger = Logger.getLogger("net.privovik");

	public static void debug(String text) {
		logger.fine(text);
	}

	public static void warn(String text) {
		logger.warning(text);
	}
}
