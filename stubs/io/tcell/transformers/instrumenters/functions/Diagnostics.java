package io.tcell.transformers.instrumenters.functions;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the security agent's diagnostics, which is not part of this library. It is always
 * active, prints one line for each reason it is told that the script was not injected, and keeps
 * that line where a test can read it; a content sample is decoded with the encoding it came with.
 */
public class Diagnostics {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public boolean isActive() {
        return true;
    }

    public void jsagentInjectionDisabledByContentType(String contentType) {
        record("injection disabled by content type " + contentType);
    }

    public void jsagentInjectionDisabledContentSample(String url, String characterEncoding, Integer contentLength,
                                                      String resetNote, byte[] sample) throws UnsupportedEncodingException {
        record("injection disabled for " + url + " (" + characterEncoding + ", content length " + contentLength
                + ", " + resetNote + "), sample: " + new String(sample, characterEncoding));
    }

    private static void record(String line) {
        System.out.println("Diagnostics: " + line);
        received.add(line);
    }
}
