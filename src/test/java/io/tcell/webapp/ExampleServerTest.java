package io.tcell.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import io.tcell.transformers.instrumenters.functions.Diagnostics;
import io.tcell.transformers.instrumenters.functions.WebappClassesInstrumentationDelegate;

/** One test a job, through the example's server over HTTP. */
public class ExampleServerTest {
    private static final String SCRIPT = "<script src=\"/agent.js\"></script>";
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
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
        WebappClassesInstrumentationDelegate.responseBodyInspectionEnabled = true;
    }

    private static HttpURLConnection request(String query, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/page?" + query).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (body != null) {
            connection.setDoOutput(true);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    /** Posts the body and returns the response body, checking that its Content-Length is the bytes sent. */
    private static String echo(String query, String contentType, String body) throws IOException {
        HttpURLConnection connection = request(query, contentType, body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        byte[] received = ExampleServer.readAll(connection.getInputStream());
        assertEquals(received.length, connection.getContentLengthLong());
        return new String(received, StandardCharsets.UTF_8);
    }

    @Test
    public void injectsTheScriptAfterHeadThroughTheStream() throws IOException {
        assertEquals("<html><head>" + SCRIPT + "<title>t</title></head></html>",
                echo("stream", null, "<html><head><title>t</title></head></html>"));
    }

    @Test
    public void injectsTheScriptAfterAHeadTagWithAttributesThroughTheWriter() throws IOException {
        assertEquals("<html><head lang=\"en\">" + SCRIPT + "<title>t</title></head></html>",
                echo("", "text/plain; charset=UTF-8", "<html><head lang=\"en\"><title>t</title></head></html>"));
    }

    @Test
    public void leavesOtherContentTypesUntouchedAndTellsWhy() throws IOException {
        assertEquals("<head>plain", echo("type=text/plain", "text/plain; charset=UTF-8", "<head>plain"));
        assertEquals("[injection disabled by content type text/plain]", Diagnostics.received.toString());
    }

    @Test
    public void reportsProtectedValuesInTheBody() throws IOException {
        echo("type=text/plain", "text/plain; charset=UTF-8", "the secret42 value");
        echo("stream&type=text/plain", null, "card 4111-1111");
        assertEquals("[body: protection of secret42, body: protection of 4111-1111]",
                WebappClassesInstrumentationDelegate.received.toString());
    }

    @Test
    public void passesRedirectsThroughTheAgentCheck() throws IOException {
        HttpURLConnection offSite = request("to=http://elsewhere.example/x", null, null);
        assertEquals(302, offSite.getResponseCode());
        assertEquals("/", offSite.getHeaderField("Location"));
        assertEquals("/next", request("to=/next", null, null).getHeaderField("Location"));
    }

    @Test
    public void keepsTheRequestBodyTheApplicationRead() throws Exception {
        assertEquals("read through the reader", readBack(echo("", "text/plain; charset=UTF-8", "read through the reader")));
        assertEquals("read through the stream", readBack(echo("stream&type=text/plain", null, "read through the stream")));
    }

    /** The filter reads the body back after the response is sent, so this waits a little for it. */
    private static String readBack(String expected) throws InterruptedException {
        for (int tries = 0; tries < 100 && !expected.equals(ExampleServer.lastReadBack); tries++) {
            Thread.sleep(20);
        }
        return ExampleServer.lastReadBack;
    }
}
