/*
 * Tests wrapper rules directly, without a server, using small hand-built fakes. One fake is a
 * reflective proxy HttpServletResponse whose output stream writes into a byte buffer; another is a
 * ResponseContext proxy; a third is a servlet input stream over ten fixed bytes. The tests check
 * that reset makes script matching start over, that text after a replaced match is written once,
 * and that the data-exposure stream passes flush and close through. Others check that skip counts
 * cached and fresh bytes and caches what it reads, and that ByteArrayBuilder can grow from zero
 * capacity.
 */
package io.tcell.webapp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import io.tcell.transformers.instrumenters.functions.Diagnostics;
import io.tcell.webapp.CachingHttpServletRequestWrapper.CacheOnlyInputStream;
import io.tcell.webapp.CachingHttpServletRequestWrapper.CachingServletInputStream;
import io.tcell.webapp.CachingHttpServletRequestWrapper.ReadCache;

/** The rules that the example's application does not reach, directly on the wrappers. */
public class WrappersTest {

    /** A response that writes its body to out and answers every other call with a default. */
    private static HttpServletResponse response(ByteArrayOutputStream out) {
        // Each byte goes straight into out, and isReady is always true, so a writer never has to
        // wait.
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }

            @Override
            public void close() throws IOException {
                out.close();
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        // reset empties out, so the buffer only holds what was written after the last reset, as a
        // real response drops its uncommitted body.
        return (HttpServletResponse) Proxy.newProxyInstance(WrappersTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOutputStream": return stream;
                        case "getCharacterEncoding": return "ISO-8859-1";
                        case "reset": out.reset(); return null;
                        // A proxy that returns null for a primitive return type throws
                        // NullPointerException, so int and boolean methods get 0 and false.
                        default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    @Test
    public void resetStartsMatchingOver() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AddJsAgentScriptServletResponseWrapper wrapper = new AddJsAgentScriptServletResponseWrapper(response(out), "<script></script>", new Diagnostics(), "/page");
        wrapper.setContentType("text/html");
        // This leaves the matcher partway into a head tag with attributes; after reset those bytes
        // are gone, and the expected output shows the script only after the second "<head>".
        wrapper.getOutputStream().write("<html><head lang".getBytes(ISO_8859_1));
        wrapper.reset();
        // The content type is set again because reset clears it along with the other headers.
        wrapper.setContentType("text/html");
        wrapper.getOutputStream().write("<html><head><title>t</title></head>".getBytes(ISO_8859_1));
        // Flushes what the wrapper still holds so that out contains the whole page before the
        // comparison.
        wrapper.ensureInternalsFlushed();
        assertEquals("<html><head><script></script><title>t</title></head>", new String(out.toByteArray(), ISO_8859_1));
    }

    @Test
    public void aReplacingMatchWritesTheCharsAfterItOnce() throws IOException {
        StringWriter out = new StringWriter();
        // An array lets the lambda change the flag; any call not handled by name, such as one
        // telling the context that matching is over, sets it to true.
        boolean[] finished = new boolean[1];
        @SuppressWarnings("unchecked")
        ResponseContext<Writer> context = (ResponseContext<Writer>) Proxy.newProxyInstance(WrappersTest.class.getClassLoader(), new Class<?>[] {ResponseContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUnderlying": return out;
                        // There is no limit on content length, and the buffer of 100 chars is
                        // larger than the whole input.
                        case "getMaxContentLength": return Long.MAX_VALUE;
                        case "getMaxBufferSize": return 100;
                        case "isFinishedMatching": return finished[0];
                        default: finished[0] = true; return null;
                    }
                });
        // The matcher looks for "<x>" and the operation writes "Y" in its place.
        MatchOperation replace = MatchOperation.from(new StreamPatternMatcher("<x>".toCharArray())).replaceMatch("Y");
        new BufferingWriterWrapper("UTF-8", context, new MatchOperation[] {replace}, false).write("a<x>bc");
        // "a<x>bc" must become "aYbc": the "bc" after the match appears once, not twice.
        assertEquals("aYbc", out.toString());
    }

    @Test
    public void theMonitoringStreamFlushesAndClosesTheResponseStream() throws IOException {
        List<String> calls = new ArrayList<>();
        // flush and close only record that they were called, so the test sees exactly which calls
        // reach the response stream, and in what order.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                calls.add("flush");
            }

            @Override
            public void close() {
                calls.add("close");
            }
        };
        // The proxy response's stream forwards flush and close to out.
        ServletOutputStream stream = new DataExposureServletResponseWrapper(response(out)).getOutputStream();
        stream.flush();
        stream.close();
        assertEquals("[flush, close]", calls.toString());
    }

    /** A caching stream over a request body of ten bytes. */
    private static CachingServletInputStream tenBytes(ReadCache cache) {
        ByteArrayInputStream body = new ByteArrayInputStream("0123456789".getBytes(ISO_8859_1));
        return new CachingServletInputStream(new ServletInputStream() {
            @Override
            public int read() {
                return body.read();
            }

            @Override
            public int available() {
                return body.available();
            }

            @Override
            public boolean isFinished() {
                // The stream counts as finished once no unread bytes are left in the ten-byte
                // body.
                return body.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }
        }, cache);
    }

    @Test
    public void skipCountsTheCachedAndTheNewBytesAndCachesWhatItReads() throws IOException {
        CachingServletInputStream stream = tenBytes(new ReadCache());
        // After marking, reading 5 bytes and resetting, the first 5 come from the cache and 5
        // remain unread, so available is 10 and skip returns 5 cached plus 5 new, 10 in all.
        stream.mark(10);
        assertEquals(5, stream.read(new byte[5], 0, 5));
        stream.reset();
        assertEquals(10, stream.available());
        assertEquals(10, stream.skip(Long.MAX_VALUE));

        ReadCache cache = new ReadCache();
        // Skipping on a fresh cache still stores each byte it passes, so reading only from the
        // cache afterwards returns all ten.
        assertEquals(10, tenBytes(cache).skip(Integer.MAX_VALUE));
        assertEquals("0123456789", new String(ExampleServer.readAll(new CacheOnlyInputStream(cache)), ISO_8859_1));
    }

    /**
     * The timeout turns a growth loop that never ends into a failure instead of a hang.
     */
    @Test(timeout = 5000)
    public void byteArrayBuilderGrowsFromNoCapacity() {
        assertEquals("[1, 2, 3]", Arrays.toString(new ByteArrayBuilder(0).append(new byte[] {1, 2, 3}).toArray()));
    }
}
