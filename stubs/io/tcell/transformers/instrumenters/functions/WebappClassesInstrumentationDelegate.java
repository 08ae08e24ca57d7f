package io.tcell.transformers.instrumenters.functions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the security agent's delegate, which is not part of this library. The protected
 * values (each with its protections) and whether bodies are inspected on the route are what the
 * example or a test sets; each report is printed and kept where a test can read it.
 */
public class WebappClassesInstrumentationDelegate {
    public static final Map<String, List<Object>> protectedData = new ConcurrentHashMap<>();
    public static volatile boolean responseBodyInspectionEnabled = true;
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public static Map<String, List<Object>> getProtectedData() {
        return protectedData;
    }

    public static void reportDataExposed(String where, Object protection) {
        System.out.println("WebappClassesInstrumentationDelegate: data exposed in " + where + ": " + protection);
        received.add(where + ": " + protection);
    }

    public static boolean isResponseBodyInspectionEnabledForRoute() {
        return responseBodyInspectionEnabled;
    }
}
