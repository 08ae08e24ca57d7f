/*
 * Watches the response body for patterns while passing the body on unchanged to the container. The
 * first getOutputStream or getWriter call asks checkFirstWriterEnablementCondition whether to
 * match, then hands out either a matching wrapper or the container's own stream or writer, and
 * keeps it for later calls. Before every write, the MatchOperationProvider may add entries to the
 * shared matchOperations map. Each written byte or char is then fed to every entry's matcher, and
 * an entry that matches runs its reportCallback and is removed. disable() stops all matching for
 * the rest of the response.
 */
package io.tcell.webapp;

import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class MonitoringServletResponseWrapper extends HttpServletResponseWrapper {
    private boolean isDisabled = false;
    private Flushable activeStreamOrWriter;
    /**
     * Keyed by string. A matched entry is removed, so each one fires at most once unless the
     * provider puts it back.
     */
    private Map<String, MatchOperation> matchOperations = new HashMap<>();
    private MatchOperationProvider matchOperationProvider;
    
    public MonitoringServletResponseWrapper(HttpServletResponse response, MatchOperationProvider operationProvider) {
        super(response);
        this.matchOperationProvider = operationProvider;
    }
    
    public void disable() {
        isDisabled = true;
    }
    
    private void seenChar(int charValue) {
        // Matchers keep their state between writes, so a pattern split across two write calls is
        // still found.
        if (!isDisabled) {
            Iterator<MatchOperation> iter = matchOperations.values().iterator();
            while (iter.hasNext()) {
                MatchOperation op = iter.next();
                op.matcher.seen(charValue);
                if (op.matcher.isMatch()) {
                    op.reportCallback.run();
                    // Removing through the iterator keeps the loop over the map's values valid.
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Subclasses use this to check if the first write attempt satisfies specific conditions.
     * If false, matching is disabled and even if a match pattern in seen, it will be ignored.
     * Otherwise (returns true), matching starts/continues as normal
     * @return true if conditions for matching are satisfied
     */
    protected boolean checkFirstWriterEnablementCondition() {
        return true;
    }
    
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Only one of stream or writer may be used per response; activeStreamOrWriter holds
        // whichever was handed out first.
        if (activeStreamOrWriter instanceof Writer) {
            throw new IllegalStateException("getWriter has already been called");
        }
        if (activeStreamOrWriter instanceof ServletOutputStream) {
            return (ServletOutputStream)activeStreamOrWriter;
        }
        ServletOutputStream wrapped;
        // Reached only on the first call, so the condition is checked once per response, and
        // disabling is never undone.
        if (!checkFirstWriterEnablementCondition()) {
            disable();
        }
        wrapped = super.getOutputStream();
        if (!isDisabled) {
            activeStreamOrWriter = new MatchingServletOutputStream(wrapped);
        } else {
            activeStreamOrWriter = wrapped;
        }
        return (ServletOutputStream)activeStreamOrWriter;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (activeStreamOrWriter instanceof ServletOutputStream) {
            throw new IllegalStateException("getOutputStream has already been called");
        }
        if (activeStreamOrWriter instanceof PrintWriter) {
            return (PrintWriter)activeStreamOrWriter;
        }
        PrintWriter wrapped;
        if (!checkFirstWriterEnablementCondition()) {
            disable();
        }
        wrapped = super.getWriter();
        if (!isDisabled) {
            // The MatchingWriter is wrapped in a PrintWriter so callers get that type. Writer's
            // other write methods all end in write(char[], int, int), so every char is matched.
            activeStreamOrWriter = new PrintWriter(new MatchingWriter(wrapped));
        } else {
            activeStreamOrWriter = wrapped;
        }
        return (PrintWriter)activeStreamOrWriter;
    }
    
    private class MatchingServletOutputStream extends ServletOutputStream {
        private final ServletOutputStream wrapped;
        
        public MatchingServletOutputStream(ServletOutputStream wrapped) {
            this.wrapped = wrapped;
        }
        
        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            matchOperationProvider.populate(matchOperations);
            for (int i=0;i<len;i++) {
                // Masking maps signed bytes to 0 to 255, so byte -23 becomes 233. Matchers see raw
                // bytes, not decoded chars.
                seenChar(buf[off+i] & 0xFF);
            }
            wrapped.write(buf, off, len);
        }

        @Override
        public void write(int b) throws IOException {
            matchOperationProvider.populate(matchOperations);
            seenChar(b & 0xFF);
            wrapped.write(b);
        }

        @Override
        public void flush() throws IOException {
            // Flush and close only delegate; matcher state and the operations map are left as they
            // are.
            wrapped.flush();
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
        }
    }
    
    private class MatchingWriter extends Writer {

        private final PrintWriter wrapped;
        
        public MatchingWriter(PrintWriter wrapped) {
            // Passing the wrapped writer to super makes it this Writer's lock object.
            super(wrapped);
            this.wrapped = wrapped;
        }
        
        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            matchOperationProvider.populate(matchOperations);
            for (int i=0;i<len;i++) {
                seenChar(cbuf[off+i]);
            }
            wrapped.write(cbuf, off, len);
        }

        @Override
        public void flush() throws IOException {
            wrapped.flush();
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
        }        
    }
    
    /**
     * Called before every write with the live map, so it can add operations at any point in the
     * response.
     */
    interface MatchOperationProvider {
        void populate(Map<String, MatchOperation> operations);
    }
}
