/*
 * Keeps an in-memory log of time-stamped entries capped at 512, shared by every caller and guarded
 * by locking on the list. The exception overloads turn stack traces into text before logging, and
 * getLines copies all entries into a caller's builder with separators.
 */
package com.dormerex.flexassist.common.helpers;

import com.dormerex.cyberlib.common.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

public class SupportLog {
	private static final int MAX_ENTRIES = 512;
	private static final LinkedList<String> lines = new LinkedList<>();
	/**
	 * DateFormat is not thread-safe, so format is only called inside the lock on lines.
	 */
	private static final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	public static void log(String entry) {
		Date now = new Date();
		synchronized (lines) {
			lines.addLast("(" + formatter.format(now) + "): " + entry + "\n");
			// When the 513th entry arrives the oldest is dropped, so the list never holds more
			// than 512.
			while(lines.size() > MAX_ENTRIES)
				lines.removeFirst();
		}
	}

	public static void clear() {
		synchronized (lines) {
			lines.clear();
		}
	}

	/**
	 * Each entry is preceded by a newline and followed by a row of asterisks, in oldest-first
	 * order.
	 */
	public static void getLines(StringBuilder sb) {
		synchronized (lines) {
			for(String s : lines) {
				sb.append('\n');
				sb.append(s);
				sb.append("\n*************************************************************\n");
			}
		}
	}

	public static void log(Exception ex) {
		log(compactStackTrace(ex));
	}

	// The string "at com.dormerex.flexassist." is stripped out of the stack trace because it is not needed.
	private static String compactStackTrace(Exception ex) {
		String fullStackTrace =  Util.exceptionToString(ex);
		return fullStackTrace.replace("at com.dormerex.flexassist.", "at ");
	}

	public static void log(String context, Exception ex) {
		log("\n" + context + "\n" + compactStackTrace(ex));
	}
}
