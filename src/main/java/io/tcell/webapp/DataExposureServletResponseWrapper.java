/*
 * Supplies match operations that look for protected values in a servlet response and report data
 * exposure, handing them to the base monitoring wrapper. A nested provider resolves a delegate
 * class from the system class loader and caches three of its methods in static fields shared by
 * every wrapper. The provider adds one match operation per protected value to the map it is given;
 * each operation pairs a stream pattern matcher over the value's characters with a Runnable that
 * reports each of the value's protections under "body". The wrapper's first-writer enablement
 * check asks the delegate whether response body inspection is enabled for the route. Reflection
 * failures are sent to an event channel, with standard output as the fallback.
 */
package io.tcell.webapp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class DataExposureServletResponseWrapper extends MonitoringServletResponseWrapper {
    /**
     * Same instance that is passed to the superclass, kept here so the enablement check can be
     * forwarded to it.
     */
    private final InternalMatchOperationProvider provider;

    /**
     * Each construction creates a new provider, which repeats the delegate lookup while the
     * delegate is still null.
     */
    public DataExposureServletResponseWrapper(final HttpServletResponse response) {
        this(response, new InternalMatchOperationProvider());
    }

    /**
     * Takes the provider as a parameter so that one object is both passed to super and stored in
     * the field.
     */
    private DataExposureServletResponseWrapper(final HttpServletResponse response, final InternalMatchOperationProvider provider) {
        super(response, provider);
        this.provider = provider;
    }

    @Override
    protected boolean checkFirstWriterEnablementCondition() {
        // Yields false when the reflective call fails, because the provider reports the error and
        // returns its default.
        return provider.checkFirstWriterEnablementCondition();
    }

    private static class InternalMatchOperationProvider
            implements MonitoringServletResponseWrapper.MatchOperationProvider {
        /**
         * Volatile because it is the publication flag: the three Method fields are written before
         * it, so a thread that sees it non-null also sees them.
         */
        private static volatile Class webappClassesInstrumentationDelegate;
        private static Method getProtectedDataMethod;
        private static Method reportMethod;
        private static Method isResponseBodyInspectionEnabledForRouteMethod;

        public InternalMatchOperationProvider() {
            // The lookup runs once per class, on first construction; a failed lookup leaves the
            // delegate null so later wrappers retry it. The delegate is set only after its methods,
            // so a wrapper built meanwhile on another thread looks them up too.
            if (webappClassesInstrumentationDelegate == null) {
                try {
                    // The delegate lives on the system class loader, so it is resolved reflectively.
                    Class delegate = Class.forName(
                            "io.tcell.transformers.instrumenters.functions.WebappClassesInstrumentationDelegate",
                            true, ClassLoader.getSystemClassLoader());

                    getProtectedDataMethod = delegate.getDeclaredMethod(
                            "getProtectedData");
                    reportMethod = delegate.getDeclaredMethod(
                            "reportDataExposed", String.class, Object.class);
                    isResponseBodyInspectionEnabledForRouteMethod = delegate.getDeclaredMethod(
                            "isResponseBodyInspectionEnabledForRoute");
                    webappClassesInstrumentationDelegate = delegate;
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // The delegate is still null, so populate() adds no operations when any method is
                    // missing, even if the class itself was found.
                    handleException("Failed to lookup classes and methods for " +
                            "data exposure reponse wrapping: " + e.getMessage(), e);
                }
            }
        }

        @Override
        public void populate(final Map<String, MatchOperation> ops) {
            // A null delegate means the lookup failed, and the map is left unchanged.
            if (webappClassesInstrumentationDelegate != null) {
                createNewMatchOperations(ops);
            }
        }

        protected boolean checkFirstWriterEnablementCondition() {
            boolean enabled = false;
            try {
                // Static method, so the receiver is null; the returned Boolean is unboxed.
                enabled = (Boolean)isResponseBodyInspectionEnabledForRouteMethod.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                handleException("Failed to test if response body inspection enabled for route: " +
                        e.getMessage(), e);
            }

            return enabled;
        }

        private void createNewMatchOperations(final Map<String, MatchOperation> operations) {
            try {
                // Keys are protected value strings, and each maps to the protections to report for
                // it.
                Map<String, List<Object>> protectedData = (Map<String, List<Object>>)getProtectedDataMethod.invoke(null);

                // Same count means every protected value already has a match operation.
                if (protectedData.size() == operations.size()) {
                    return;
                }

                Set<Map.Entry<String, List<Object>>> entries = new HashSet<>();
                Iterator<Map.Entry<String, List<Object>>> entryIter = protectedData.entrySet().iterator();

                // The counter and the iterator advance together, so each entry is visited once.
                for (int i = 0; i < protectedData.size(); i++) {
                    Map.Entry<String, List<Object>> protectedEntry = entryIter.next();
                    String protectedValue = protectedEntry.getKey();

                    // Values that already have an operation keep it. With protected data {a, b, c}
                    // and operations {a}, only b and c are added.
                    if (!operations.containsKey(protectedValue)) {
                        List<Object> protections = protectedEntry.getValue();

                        // Matches the value's characters in the stream and runs the reporter below
                        // on a match.
                        MatchOperation op = MatchOperation.from(
                                    new StreamPatternMatcher(protectedValue.toCharArray()))
                                .reportMatch(new ProtectedValueMatcher(protections));

                        operations.put(protectedValue, op);
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                handleException("Failed to get protected data: " +
                        e.getMessage(), e);
            }
        }

        /**
         * One instance per protected value; it reports every protection tied to that value.
         */
        private class ProtectedValueMatcher implements Runnable {
            private final List<Object> protections;

            public ProtectedValueMatcher(final List<Object> protections) {
                this.protections = protections;
            }

            @Override
            public void run() {
                if (reportMethod == null) {
                    return;
                }

                for (Object protection : protections) {
                    try {
                        // A failed report is handled here and the loop moves on, so later
                        // protections are still reported.
                        reportMethod.invoke(null, "body", protection);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        handleException("Failed to get protected data: " +
                                e.getMessage(), e);
                    }
                }
            }
        }

        private void handleException(String message, Exception e) {
            try {
                // Wraps the message and the original cause together so both reach the event
                // channel.
                Exception ex = new Exception(message);
                ex.initCause(e);
                // Looked up on every call from the system class loader, like the delegate.
                Class.forName("io.tcell.EventChannel", true,
                        ClassLoader.getSystemClassLoader())
                        .getMethod("reportException", Exception.class).invoke(null, ex);
            }
            catch(Exception lastSave) {
                // Reached if the event channel is missing or throws, so failures never leave this
                // method.
                System.out.println("Exception occurred when calling EventChannel.reportException");
                lastSave.printStackTrace();
            }
        }
    }
}
