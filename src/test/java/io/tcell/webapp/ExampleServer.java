package io.tcell.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import io.tcell.transformers.instrumenters.functions.Diagnostics;
import io.tcell.transformers.instrumenters.functions.HTTPRedirect;
import io.tcell.transformers.instrumenters.functions.WebappClassesInstrumentationDelegate;

/**
 * The library's one start: embedded Tomcat on 127.0.0.1 with one Filter doing the security agent's
 * part and one echo servlet as the web application. Arguments: the port, the protected values
 * (comma-separated) and the script to inject.
 */
public class ExampleServer {
    /** The request body that the filter last read back through getCachingInputStream. */
    static volatile String lastReadBack;

    public static void main(String[] args) throws Exception {
        // args[0] is the port, args[1] the comma-separated protected values and args[2] the
        // script; await blocks until the server is shut down.
        start(Integer.parseInt(args[0]), args[1], args[2]).getServer().await();
    }

    static Tomcat start(int port, String protectedValues, String inject) throws Exception {
        for (String value : protectedValues.split(",")) {
            // Each value maps to a one-element list holding "protection of " plus the value, e.g.
            // "secret42" maps to ["protection of secret42"]; the tests expect exactly these
            // strings in exposure reports.
            WebappClassesInstrumentationDelegate.protectedData.put(value, Collections.<Object>singletonList("protection of " + value));
        }
        Tomcat tomcat = new Tomcat();
        // A fresh temporary base directory is used for each start, so servers started side by side
        // do not share a work directory.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the system pick a free port, which the tests read back from the connector's
        // getLocalPort.
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The empty path makes this the root context, and the null document base means nothing is
        // served from disk.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "echo", new EchoServlet());
        context.addServletMappingDecoded("/*", "echo");
        FilterDef agent = new FilterDef();
        agent.setFilterName("agent");
        agent.setFilter(new AgentFilter(inject));
        context.addFilterDef(agent);
        FilterMap everything = new FilterMap();
        everything.setFilterName("agent");
        everything.addURLPattern("/*");
        context.addFilterMap(everything);
        tomcat.start();
        return tomcat;
    }

    /** Wraps each request and response as the agent does, then reads the request body back. */
    static class AgentFilter implements Filter {
        private final String inject;

        AgentFilter(String inject) {
            this.inject = inject;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            // This wrapper, not the raw request, is handed down the chain, so the bytes the
            // application reads are the ones that getCachingInputStream returns later.
            CachingHttpServletRequestWrapper cachingRequest = new CachingHttpServletRequestWrapper(request);
            HttpServletResponse redirectChecked;
            try {
                // The request's server name, remote address, forwarding header, URI and method are
                // passed so the redirect check can judge and record each location. Reflection
                // exceptions from the constructor are rethrown as ServletException.
                redirectChecked = new RedirectServletResponseWrapper((HttpServletResponse) res, request.getServerName(), request.getRemoteAddr(),
                        request.getHeader("X-Forwarded-For"), request.getRequestURI(), request.getMethod(), new HTTPRedirect());
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                throw new ServletException(e);
            }
            // Script injection is the outermost wrapper, around data exposure, around the redirect
            // check, around Tomcat's own response.
            AddJsAgentScriptServletResponseWrapper response = new AddJsAgentScriptServletResponseWrapper(
                    new DataExposureServletResponseWrapper(redirectChecked), inject, new Diagnostics(), request.getRequestURL().toString());
            chain.doFilter(cachingRequest, response);
            // Called only after the chain returns, so whatever the injecting wrapper still holds
            // once the application has finished writing goes out.
            response.ensureInternalsFlushed();
            // ISO-8859-1 maps each byte to exactly one char, so any body bytes become a string
            // without a decoding error.
            lastReadBack = new String(readAll(cachingRequest.getCachingInputStream()), StandardCharsets.ISO_8859_1);
            System.out.println("request body read back: " + lastReadBack);
        }
    }

    /**
     * Echoes the request body with its Content-Length, as text/html or the query's type=, through
     * the writer or, with stream in the query, the output stream; to=URL redirects instead.
     */
    static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // A "to" parameter takes precedence: the redirect is sent and no body is echoed.
            String to = param(req, "to");
            if (to != null) {
                resp.sendRedirect(to);
                return;
            }
            String type = param(req, "type");
            // Without a type parameter the response is text/html, so script injection applies by
            // default.
            resp.setContentType(type != null ? type : "text/html");
            // A bare "stream" counts because param returns "" rather than null for a name with no
            // value.
            if (param(req, "stream") != null) {
                byte[] body = readAll(req.getInputStream());
                resp.setContentLength(body.length);
                resp.getOutputStream().write(body);
            } else {
                StringWriter body = new StringWriter();
                // getReader decodes with the request's charset and returns the same reader on each
                // call, so this loop reads the whole body one char at a time.
                for (int c; (c = req.getReader().read()) != -1; ) {
                    body.write(c);
                }
                // Content-Length is counted in bytes of the response encoding; "café" is 4 bytes
                // in ISO-8859-1 but 5 in UTF-8.
                resp.setContentLength(body.toString().getBytes(resp.getCharacterEncoding()).length);
                resp.getWriter().write(body.toString());
            }
        }
    }

    /** Read from the query string alone, so that a form body stays unread for the application. */
    static String param(HttpServletRequest req, String name) throws IOException {
        if (req.getQueryString() != null) {
            for (String pair : req.getQueryString().split("&")) {
                // The limit of 2 keeps any "=" inside the value; "type=text/html;charset=UTF-8"
                // yields the name "type" and the value "text/html;charset=UTF-8".
                String[] nameAndValue = pair.split("=", 2);
                if (nameAndValue[0].equals(name)) {
                    // The first pair with the name wins, only the value is URL-decoded, and a name
                    // with no "=" yields "" so it can be told apart from an absent one (null).
                    return nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "";
                }
            }
        }
        return null;
    }

    /**
     * Reads one byte at a time until -1 and does not close the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
