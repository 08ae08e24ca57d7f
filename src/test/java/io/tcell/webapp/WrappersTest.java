package io.tcell.webapp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import io.tcell.transformers.instrumenters.functions.Diagnostics;

/** The rules that the example's application does not reach, directly on the wrappers. */
public class WrappersTest {

    /** A response that writes its body to out and answers every other call with a default. */
    private static HttpServletResponse response(ByteArrayOutputStream out) {
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(WrappersTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOutputStream": return stream;
                        case "getCharacterEncoding": return "ISO-8859-1";
                        case "reset": out.reset(); return null;
                        default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    @Test
    public void resetStartsMatchingOver() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AddJsAgentScriptServletResponseWrapper wrapper = new AddJsAgentScriptServletResponseWrapper(response(out), "<script></script>", new Diagnostics(), "/page");
        wrapper.setContentType("text/html");
        wrapper.getOutputStream().write("<html><head lang".getBytes(ISO_8859_1));
        wrapper.reset();
        wrapper.setContentType("text/html");
        wrapper.getOutputStream().write("<html><head><title>t</title></head>".getBytes(ISO_8859_1));
        wrapper.ensureInternalsFlushed();
        assertEquals("<html><head><script></script><title>t</title></head>", new String(out.toByteArray(), ISO_8859_1));
    }
}
