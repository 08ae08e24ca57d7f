/*
 * Runs the example server once for the whole class on a free port, with two protected values and a
 * script containing a non-ASCII char, and drives it with HttpURLConnection. Most tests post a body
 * through echo, which asserts status 200 and that Content-Length equals the bytes received, and
 * then check the returned page, the recorded diagnostics or exposure reports, a redirect's
 * Location or the request body read back. The recording lists are static and shared by all tests,
 * so each test starts by clearing them and switching body inspection back on. The last test also
 * drives a pattern matcher directly.
 */
package io.tcell.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import io.tcell.transformers.instrumenters.functions.Diagnostics;
import io.tcell.transformers.instrumenters.functions.WebappClassesInstrumentationDelegate;

/** One test for each thing the wrappers do, through the example's server over HTTP. */
public class ExampleServerTest {
    /** Not ASCII, so that its length in bytes differs from its length in chars. */
    private static final String SCRIPT = "<script src=\"/agent.js\">/*\u00e9*/</script>";
    /**
     * One server is shared by all tests; stop shuts it down and destroys it after the last one.
     */
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks for a free port; request reads the real one from the connector.
        tomcat = ExampleServer.start(0, "secret42,4111-1111", SCRIPT);
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Before
    public void clearStandIns() {
        Diagnostics.received.clear();
        WebappClassesInstrumentationDelegate.received.clear();
        // reportsProtectedValuesInTheBody turns inspection off, so switching it back on here keeps
        // the other tests independent of the order they run in.
        WebappClassesInstrumentationDelegate.responseBodyInspectionEnabled = true;
    }

    private static HttpURLConnection request(String query, Charset charset, String body) throws IOException {
        // Any path reaches the echo servlet; only the query chooses what it does.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/page?" + query).openConnection();
        // Redirects are not followed, so a test can read the 302 and its Location header itself.
        connection.setInstanceFollowRedirects(false);
        if (body != null) {
            connection.setDoOutput(true);
            // With a null charset no Content-Type is set here and the body is encoded as UTF-8.
            if (charset != null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=" + charset.name());
            }
            try (OutputStream out = connection.getOutputStream()) {
                // setDoOutput(true) makes the connection send the body, which turns the request
                // into a POST.
                out.write(body.getBytes(charset != null ? charset : UTF_8));
            }
        }
        return connection;
    }

    /**
     * Posts the body in the charset (UTF-8 and none named when null) and returns the response body
     * in it, checking that its Content-Length is the bytes received.
     */
    private static String echo(String query, Charset charset, String body) throws IOException {
        HttpURLConnection connection = request(query, charset, body);
        // Reading the response code sends the request and waits for the response.
        assertEquals(200, connection.getResponseCode());
        byte[] received = ExampleServer.readAll(connection.getInputStream());
        // Because SCRIPT's é takes two bytes in UTF-8, a Content-Length counted in chars would be
        // one short and fail here.
        assertEquals(received.length, connection.getContentLengthLong());
        return new String(received, charset != null ? charset : UTF_8);
    }

    @Test
    public void injectsTheScriptAfterHeadThroughTheStream() throws IOException {
        // The stream path with UTF-8: the script goes right after "<head>" and before the title.
        assertEquals("<html><head>" + SCRIPT + "<title>t</title></head></html>",
                echo("stream", UTF_8, "<html><head><title>t</title></head></html>"));
    }

    @Test
    public void injectsTheScriptAfterAHeadTagWithAttributesThroughTheWriter() throws IOException {
        // Naming the charset in the type makes the writer encode in UTF-8, and the script must
        // still follow a head tag that has attributes.
        assertEquals("<html><head lang=\"en\">" + SCRIPT + "<title>t</title></head></html>",
                echo("type=text/html;charset=UTF-8", UTF_8, "<html><head lang=\"en\"><title>t</title></head></html>"));
    }

    @Test
    public void leavesPagesThatAreNotHtmlOrShowNoHeadUntouchedAndTellsWhy() throws IOException {
        // text/plain turns injection off, and one diagnostic line names the content type.
        assertEquals("<head>plain", echo("type=text/plain", UTF_8, "<head>plain"));
        assertEquals("[injection disabled by content type text/plain]", Diagnostics.received.toString());
        Diagnostics.received.clear();
        // the writer's sample is in the response's encoding, here Tomcat's default ISO-8859-1
        assertEquals("caf\u00e9", echo("", ISO_8859_1, "caf\u00e9"));
        assertTrue(Diagnostics.received.toString(), Diagnostics.received.get(0).endsWith("Reset not invoked), sample: caf\u00e9"));
    }

    @Test
    public void reportsProtectedValuesInTheBody() throws IOException {
        // These two echoes report one exposure each, through the writer and then through the
        // stream; the third is not reported because inspection is off, so the list holds exactly
        // two entries, in order.
        echo("type=text/plain", UTF_8, "the secret42 value");
        echo("stream&type=text/plain", UTF_8, "card 4111-1111");
        WebappClassesInstrumentationDelegate.responseBodyInspectionEnabled = false;
        echo("type=text/plain", UTF_8, "not inspected: secret42");
        assertEquals("[body: protection of secret42, body: protection of 4111-1111]",
                WebappClassesInstrumentationDelegate.received.toString());
    }

    @Test
    public void passesRedirectsThroughTheAgentCheck() throws IOException {
        // An absolute location on another host is replaced by "/"; the status is 302 because the
        // servlet calls sendRedirect.
        HttpURLConnection offSite = request("to=http://elsewhere.example/x", null, null);
        assertEquals(302, offSite.getResponseCode());
        assertEquals("/", offSite.getHeaderField("Location"));
        // A relative location passes through unchanged.
        assertEquals("/next", request("to=/next", null, null).getHeaderField("Location"));
    }

    @Test
    public void keepsTheRequestBodyTheApplicationRead() throws Exception {
        // The first body goes through the reader with no charset named, the second through the
        // stream.
        assertEquals("read through the reader", readBack(echo("", null, "read through the reader")));
        assertEquals("read through the stream", readBack(echo("stream&type=text/plain", UTF_8, "read through the stream")));
    }

    @Test
    public void findsAMatchThatStartsInsideAFailedPartialMatch() throws IOException {
        // In "<<head>" the first "<" starts a partial match that fails at the second "<", which
        // must itself be taken as the start of "<head>"; "ssecret42" and the direct "aab" over
        // "aaab" test check the same rule.
        assertEquals("<<head>" + SCRIPT + "x", echo("stream", UTF_8, "<<head>x"));
        assertEquals("<<head lang=\"en\">" + SCRIPT + "x", echo("type=text/html;charset=UTF-8", UTF_8, "<<head lang=\"en\">x"));
        echo("type=text/plain", UTF_8, "ssecret42");
        assertEquals("[body: protection of secret42]", WebappClassesInstrumentationDelegate.received.toString());
        StreamPatternMatcher matcher = new StreamPatternMatcher("aab".toCharArray());
        for (char c : "aaab".toCharArray()) {
            matcher.seen(c);
        }
        assertTrue(matcher.isMatch());
    }

    /** The filter reads the body back after the response is sent, so this waits a little for it. */
    private static String readBack(String expected) throws InterruptedException {
        // Waits at most 100 tries of 20 ms, about two seconds, and returns whatever was stored
        // last, so a mismatch shows up in the assertion rather than as a hang.
        for (int tries = 0; tries < 100 && !expected.equals(ExampleServer.lastReadBack); tries++) {
            Thread.sleep(20);
        }
        return ExampleServer.lastReadBack;
    }
}
