package io.tcell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the security agent's event channel, which is not part of this library. It prints
 * each exception it is handed and keeps it where a test can read it.
 */
public class EventChannel {
    public static final List<Exception> received = new CopyOnWriteArrayList<>();

    public static void reportException(Exception e) {
        System.out.println("EventChannel.reportException: " + e + (e.getCause() != null ? " caused by " + e.getCause() : ""));
        received.add(e);
    }
}
