package io.tcell.transformers.instrumenters.functions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the security agent's redirect check, which is not part of this library. A relative
 * location, or one whose host is the server's own, is returned as it is; any other is an open
 * redirect and becomes "/". Each check is printed and kept where a test can read it.
 */
public class HTTPRedirect {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public String processHttpRedirect(String location, String serverName, String remoteAddr, String reverseProxyHeader,
                                      String requestUri, String method, Integer status) {
        String checked = "/";
        try {
            URI uri = new URI(location);
            if ((!uri.isAbsolute() && uri.getHost() == null) || serverName.equalsIgnoreCase(uri.getHost())) {
                checked = location;
            }
        } catch (URISyntaxException e) {
            // not a valid location: redirect home
        }
        String line = method + " " + requestUri + " from " + remoteAddr + " (" + reverseProxyHeader + "), status "
                + status + ": " + location + " -> " + checked;
        System.out.println("HTTPRedirect: " + line);
        received.add(line);
        return checked;
    }
}
