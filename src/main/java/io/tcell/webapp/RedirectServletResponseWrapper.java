/*
 * Runs every Location header value, whether set by sendRedirect, setHeader or addHeader, through a
 * processHttpRedirect method found by reflection, and sends the string it returns instead. The
 * request's server name, remote address, reverse proxy header, URI and method are fixed at
 * construction and passed with each call.
 */
package io.tcell.webapp;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class RedirectServletResponseWrapper extends HttpServletResponseWrapper {
    private final static String locationHeader = "location";

    final Object redirectInstance;
    final String serverName;
    final String remoteAddr;
    final String reverseProxyHeader;
    final String requestUri;
    final String method;
    final Method processHttpRedirectMethod;

    public RedirectServletResponseWrapper(HttpServletResponse response, String serverName, String remoteAddr, String reverseProxyHeader,
                                          String requestUri, String method, Object redirectInstance) throws ClassNotFoundException, NoSuchMethodException {
        super(response);
        this.serverName = serverName;
        this.remoteAddr = remoteAddr;
        this.reverseProxyHeader = reverseProxyHeader;
        this.requestUri = requestUri;
        this.method = method;
        this.redirectInstance = redirectInstance;
        // Looked up once through the system class loader. A missing class or method makes the
        // constructor throw, so no wrapper exists without it.
        this.processHttpRedirectMethod = Class.forName("io.tcell.transformers.instrumenters.functions.HTTPRedirect", true, ClassLoader.getSystemClassLoader())
                .getMethod("processHttpRedirect", new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, Integer.class});
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // The redirect target is checked as a location header, the same way as the other header
        // setters.
        super.sendRedirect(checkHeader(locationHeader, location));
    }

    @Override
    public void setHeader(String name, String value) {
        super.setHeader(name, checkHeader(name, value));
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, checkHeader(name,value));
    }
    private String checkHeader(String name, String value) {
        // Header names are compared case-insensitively; other headers pass through unchanged.
        if (locationHeader.equalsIgnoreCase(name)) {
            try {
                // getStatus is read before the header or redirect is applied. If the invocation
                // fails or processHttpRedirect throws, the stack trace is printed and the original
                // value is kept.
                return (String)processHttpRedirectMethod.invoke(redirectInstance, value, serverName, remoteAddr, reverseProxyHeader, requestUri, method, this.getStatus());
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
