/*
 * Keeps the most recent 512 log lines in memory, each prefixed with a short date and time, and
 * echoes every message to standard output. All state is static and shared; logging, clearing and
 * reading lock the list, and getLines appends the lines to a caller's StringBuilder, one per line.
 */
package com.dormerex.cyberlib.common;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

public class SupportLog {

    private final static int MAX_ENTRIES = 512;
    private final static LinkedList<String> lines = new LinkedList<>();
    private final static DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public static void log(String msg) {
        Date now = new Date();
        synchronized (lines) {
            // Formatting inside the lock also serialises use of the shared DateFormat.
            lines.add(formatter.format(now) + ": " + msg);
            while (lines.size() > MAX_ENTRIES)
                lines.removeFirst();
        }
        System.out.println(msg); // write to Android Debug Log also
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
        // A cleared log therefore starts with a Cleared line.
        SupportLog.log("Cleared");
    }

    public static void getLines(StringBuilder sb) {
        synchronized (lines) {
            for (String s : lines) {
                sb.append(s);
                sb.append('\n');
            }
        }
    }

    public static void log(Exception ex) {
        log(compactStackTrace(ex));
    }

    private static String compactStackTrace(Exception e) {
        return Util.exceptionToString(e).replace("at com.dormerex.cyberlib.", "at ");
    }

    public static void log(String msg, Exception ex) {
        log(msg + "\n" + compactStackTrace(ex));
    }
}
