/*
 * Wraps a servlet response so that its body is buffered and scanned for an opening head tag, and a
 * configured string is inserted right after that tag. getOutputStream and getWriter hand out
 * buffering wrappers that share one set of match operations. Those wrappers report back through an
 * inner response context. Matching ends on a match, a full buffer or a non-HTML content type.
 * finishedMatching then records the byte count change and applies it to any content length or
 * buffer size held back until then. reset and resetBuffer restart matching, and optional
 * diagnostics are reported through methods looked up by reflection.
 */
package io.tcell.webapp;

import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class AddJsAgentScriptServletResponseWrapper extends HttpServletResponseWrapper {
    /**
     * Size of the side buffer returned by getMaxBufferSize, counted in bytes on the stream path
     * and in chars on the writer path.
     */
    public static final int MAX_BYTES = 20_000;
    /**
     * Shared with whichever buffering wrapper is created, so matcher state carries across writes
     * until a reset clears it.
     */
    private MatchOperation[] matchOperations;

    /**
     * Once true, writes pass straight through, and length calls are forwarded with
     * contentLengthModifier added.
     */
    private boolean finishedMatching;
    /**
     * Length given before matching ended. finishedMatching applies it later, and
     * getMaxContentLength also uses it as the matching cap.
     */
    private Integer capturedContentLength;
    private Integer capturedBufferSize;
    /**
     * Bytes added by injection minus bytes removed; 0 when nothing was injected.
     */
    private int contentLengthModifier;
    /**
     * Set when setContentLength arrives after a stream or writer was handed out; finishedMatching
     * then fetches the underlying one before setting lengths.
     */
    private boolean getStreamOrWriterCalledBeforeSettingContentLength;
    /**
     * The object holding buffer state. On the writer path it is the inner writer, while
     * activeStreamOrWriter is the PrintWriter around it.
     */
    private StreamOrWriterState streamOrWriterWrapper;
    private Flushable activeStreamOrWriter;
    private ResponseContext<?> responseContext;

    // diagnostic related
    private final Object diagnosticsInstance;
    private final boolean isDiagnosticActive;
    private static Method isDiagnosticActiveMethod;
    private static Method diagnosticReportContentTypeMethod;
    private static volatile Method diagnosticReportContentsMethod;
    private final String requestUrl;
    private String disabledByContentType;
    private Integer diagnosticsContentLength;
    /**
     * Passed to the content-sample report to tell whether a reset call happened, and which one.
     */
    private String resetDiagnostics = "Reset not invoked";

    public AddJsAgentScriptServletResponseWrapper(HttpServletResponse orig, String contentAfterHeadSection, Object diagnosticsInstance, String requestUrl) {
        super(orig);
        // Example: '<head><script>' becomes '<script>'; any other value is injected unchanged.
        String toInject = contentAfterHeadSection.startsWith("<head>")
                ? contentAfterHeadSection.substring("<head>".length())
                : contentAfterHeadSection;
        // Both matchers see every buffered character, and whichever matches first decides the
        // injection. The first is the literal '<head>'; the second is built from '<head ' plus the
        // end character '>'.
        this.matchOperations = new MatchOperation[] {
                MatchOperation.from(new StreamPatternMatcher("<head>".toCharArray())).injectAfterMatch(toInject),
                MatchOperation.from(new StreamPatternMatcher("<head ".toCharArray(), '>')).injectAfterMatch(toInject)
        };

        this.diagnosticsInstance = diagnosticsInstance;

        // Lookups run only while the static handle is unset and a diagnostics object was given. A
        // failure only prints the trace, which leaves isDiagnosticActive false.
        if(isDiagnosticActiveMethod == null && diagnosticsInstance != null) {
            // load the method references on any instance of instantiated wrapper - expected only once over life of jvm
            try {
                Class diagnosticsClass = Class.forName("io.tcell.transformers.instrumenters.functions.Diagnostics", true, ClassLoader.getSystemClassLoader());
                isDiagnosticActiveMethod = diagnosticsClass.getMethod("isActive");
                diagnosticReportContentTypeMethod = diagnosticsClass.getMethod("jsagentInjectionDisabledByContentType", String.class);
                diagnosticReportContentsMethod = diagnosticsClass.getMethod("jsagentInjectionDisabledContentSample", String.class, String.class, Integer.class, String.class, byte[].class);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Evaluated once per wrapper, so later changes to the diagnostics state do not affect this
        // response.
        this.isDiagnosticActive = isDiagnosticActive();
        this.requestUrl = requestUrl;
    }

    private boolean isDiagnosticActive(){
        // A null report method stands for a failed or unfinished lookup; it is set last and is
        // volatile, so checking it alone covers all three handles being set together.
        if (diagnosticReportContentsMethod == null || diagnosticsInstance == null) return false;
        try {
            return (boolean)isDiagnosticActiveMethod.invoke(diagnosticsInstance);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }


    /**
     * Ends matching with a size change of zero, so content from here on passes through without
     * injection.
     */
    public void disable(){
        finishedMatching(0);
    }

    @Override
    public void setContentType(String type) {
        checkContentType(type);

        super.setContentType(type);
    }

    /**
     * A null type leaves matching as it is. Any other type not starting with text/html or
     * application/xhtml+xml, compared case-insensitively, ends matching. Example: 'TEXT/HTML;
     * charset=UTF-8' keeps injection, 'application/json' disables it.
     */
    private void checkContentType(String type) {
        if(type != null){
            String lcType = type.toLowerCase();
            if(!lcType.startsWith("text/html") && !lcType.startsWith("application/xhtml+xml")){
               disabledByContentType = type;
               disable();
            }
        }
    }

    @Override
    public void setContentLength(int len) {
        // Kept raw, without the modifier, for the diagnostics report.
        diagnosticsContentLength = len;
        if(activeStreamOrWriter != null){
            // an underlying stream has been created - that will have been buffering
            getStreamOrWriterCalledBeforeSettingContentLength = true;
        }

        if(finishedMatching) {
            // Zero is passed on as zero; otherwise the modifier is added, e.g. 1000 with a 52-byte
            // injection becomes 1052.
            super.setContentLength(len == 0 ? 0 : len + contentLengthModifier);
        }
        else {
            // delay setting until we are sure to know the injection operation has stopped or not
            capturedContentLength = len;
        }
    }

    @Override
    public void setBufferSize(int len) {
        // Same rule as setContentLength: grow by the modifier once it is known, otherwise hold the
        // value back.
        if(finishedMatching) {
            super.setBufferSize(len == 0 ? 0 : len + contentLengthModifier);
        }
        else {
            // delay setting until we are sure to know the injection operation has stopped or not
            capturedBufferSize = len;
        }
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        ServletResponse wrapped = getResponse();
        // The content type is checked here too, since it may have been set on the wrapped response
        // without passing through this wrapper's setters.
        checkContentType(wrapped.getContentType());

        // walk the wrapper chain; a jasper include wrapper does not support getOutputStream
        while(HttpServletResponseWrapper.class.isAssignableFrom(wrapped.getClass())){
            if(wrapped.getClass().getName().equals("org.apache.jasper.runtime.ServletResponseWrapperInclude")){
               throw new IllegalStateException("getOutputStream not supported by underlying");
            }
            wrapped  = ((HttpServletResponseWrapper)wrapped).getResponse();
        }

        // Keeps the servlet rule that a response uses either a stream or a writer; repeat calls
        // return the same stream.
        if(this.activeStreamOrWriter instanceof Writer) {
            throw new IllegalStateException("getWriter already called");
        }

        if(this.activeStreamOrWriter != null) {
            return (ServletOutputStream)this.activeStreamOrWriter;
        }

        // The context fetches the real output stream lazily, so nothing is taken from the wrapped
        // response until bytes or a flush need it.
        ResponseContext<ServletOutputStream> typedContext = new StreamResponseContext();
        this.responseContext = typedContext;
        this.activeStreamOrWriter = new BufferingServletOutputStreamWrapper(typedContext,  this.matchOperations, isDiagnosticActive);
        this.streamOrWriterWrapper = (StreamOrWriterState)this.activeStreamOrWriter;
        return (ServletOutputStream)this.activeStreamOrWriter;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        checkContentType(getResponse().getContentType());
        if(this.activeStreamOrWriter instanceof ServletOutputStream){
            throw new IllegalStateException("getOutputStream already called");
        }

        if(this.activeStreamOrWriter != null){
            return (PrintWriter) this.activeStreamOrWriter;
        }

        ResponseContext<Writer> typedContext = new WriterResponseContext();
        this.responseContext = typedContext;
        // The character encoding is read now, so the writer's byte counts and sample encoding use
        // the value current at this call.
        this.streamOrWriterWrapper = new BufferingWriterWrapper(this.getCharacterEncoding(), typedContext, this.matchOperations, this.isDiagnosticActive);
        // Callers get a PrintWriter around the buffering writer, while streamOrWriterWrapper keeps
        // the inner writer for flushing and reset.
        this.activeStreamOrWriter = new PrintWriter((Writer)this.streamOrWriterWrapper);
        return (PrintWriter) this.activeStreamOrWriter;
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
    }

    @Override
    public void sendError(int sc) throws IOException {
        super.sendError(sc);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(location);
    }

    @Override
    public void setHeader(String name, String value) {
         // Header names are compared case-insensitively, so 'Content-Type' set as a raw header is
         // checked too.
         if("content-type".equalsIgnoreCase(name)){
             checkContentType(value);
         }
        super.setHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        if("content-type".equalsIgnoreCase(name)){
            checkContentType(value);
        }
        super.addHeader(name, value);
    }


    /**
     * Repeat calls return early, so the first modifier reported in a matching run is the one
     * applied. A report with a zero modifier reads its buffer sample before the flag is set, while
     * the caller still holds the buffered bytes.
     */
    private void finishedMatching(int contentLengthModifier) {
        if(this.finishedMatching) return;

        if(contentLengthModifier == 0 && this.isDiagnosticActive){
            // contentLengthModifier of 0 implies finished matching but no match was found, otherwise finished matching was based on seeing the injected location

            // submit a report that injection is disabled
            try {

                // A content-type cause is reported on its own. Otherwise a sample of the buffered
                // content is sent together with the URL, encoding, raw length and reset note.
                if(this.disabledByContentType != null) {
                    diagnosticReportContentTypeMethod.invoke(this.diagnosticsInstance, this.disabledByContentType); // disabling due to contentType
                }
                else {
                    String characterEncoding = getCharacterEncoding();
                    if(this.streamOrWriterWrapper != null){
                        byte[] buf = this.streamOrWriterWrapper.getBufferedBytesSample();  // disabling due to sample analysis
                        if(buf != null){
                            diagnosticReportContentsMethod.invoke(this.diagnosticsInstance, this.requestUrl, characterEncoding, this.diagnosticsContentLength, this.resetDiagnostics, buf);
                        }
                        else {
                            diagnosticReportContentsMethod.invoke(this.diagnosticsInstance, this.requestUrl, characterEncoding, this.diagnosticsContentLength, this.resetDiagnostics, "Failed to collect sample - sample buffer was null".getBytes());
                        }
                    }
            }

            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        this.finishedMatching = true;

        if(this.getStreamOrWriterCalledBeforeSettingContentLength && this.streamOrWriterWrapper != null) { // getWriter/getOutputStream was called before setContentLength, and buffering was set up
            try {
                // make sure the underlying stream/writer has been obtained
                this.responseContext.getUnderlying();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.contentLengthModifier = contentLengthModifier;
        // Example: a held-back 800 with a 40-byte injection is sent as 840.
        if(this.capturedContentLength != null) {
            super.setContentLength(this.capturedContentLength == 0 ? 0 : this.capturedContentLength + contentLengthModifier); // this was previous set by setContentLength, need to actually call now to make sure modifier is added in
        }
        else if(contentLengthModifier != 0) {
            // add the contentLength modifier to the content-length already set on the underlying tomcat response
            Object r = getResponse();
            // Unwraps to the innermost response. Only a Catalina ResponseFacade is handled, by
            // reading its private 'response' field and that object's getContentLength through
            // reflection.
            while(r instanceof HttpServletResponseWrapper){
                r = ((HttpServletResponseWrapper)r).getResponse();
            }
           Class c = r.getClass();

            if(c.getName().equals("org.apache.catalina.connector.ResponseFacade")) {
                Integer contentLength = null;
                try {
                    Field f = c.getDeclaredField("response");
                    f.setAccessible(true);
                    Object resp = f.get(r);
                    contentLength = (Integer)resp.getClass().getMethod("getContentLength").invoke(resp);
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |NoSuchFieldException e) {
                    e.printStackTrace();
                }
                // Only a positive existing length is adjusted, e.g. 2000 with a 52-byte injection
                // becomes 2052; unknown or zero lengths are left alone.
                if(contentLength != null && contentLength > 0) {
                    super.setContentLength(contentLength + contentLengthModifier);
                }
            }
        }
        // The buffer size follows the same rule: zero stays zero, anything else grows by the
        // modifier.
        if(this.capturedBufferSize != null) {
            super.setBufferSize(this.capturedBufferSize == 0 ? 0 : this.capturedBufferSize + contentLengthModifier);
        }
    }

    @Override
    public void reset(){
        // Delegated first, so the wrapped response discards its own buffer and headers before
        // local state is cleared.
        super.reset();
        // Matching state is cleared only when a buffering wrapper exists. Its matchers start over,
        // and a new stream or writer is built on the next call.
        if(this.streamOrWriterWrapper != null) {
            this.streamOrWriterWrapper.reset();
            this.finishedMatching = false;
            this.contentLengthModifier = 0;
            this.capturedContentLength = null;
            this.capturedBufferSize = null;
            this.responseContext = null;
            this.activeStreamOrWriter = null;
            this.streamOrWriterWrapper = null;
        }

        // Both reset forms clear the recorded length and note which call happened, whether or not
        // a buffering wrapper exists.
        this.diagnosticsContentLength = null;
        this.resetDiagnostics = "reset() invoked";
    }

    @Override
    public void resetBuffer(){
        super.resetBuffer();
        // Unlike reset, the held-back length, the buffer size and the current stream or writer are
        // kept, so matching restarts on the same wrapper.
        if(this.streamOrWriterWrapper != null) {
            this.streamOrWriterWrapper.reset();
            this.finishedMatching = false;
            this.contentLengthModifier = 0;
        }

        this.diagnosticsContentLength = null;
        this.resetDiagnostics = "resetBuffer() invoked";
    }

    /**
     * Writing out the buffer ends matching with no size change. The underlying stream or writer is
     * flushed only when buffered content was actually written.
     */
    public void ensureInternalsFlushed() throws IOException {
        if(this.streamOrWriterWrapper == null) return;
        if(this.streamOrWriterWrapper.writeBufferToUnderlying(true)){
            Flushable out = responseContext.getUnderlying();
            if(out != null) out.flush();
        }
    }

    @Override
    public void flushBuffer() throws IOException {
        // The local buffer goes first, so held content reaches the wrapped response before that
        // response flushes and commits.
        ensureInternalsFlushed();
        super.flushBuffer();
    }

    /**
     * Links a buffering wrapper to this response. It reads the outer matching flag and the
     * held-back length, and routes the end of matching back into finishedMatching.
     */
    abstract class AbstractResponseContext<T extends Flushable> implements ResponseContext<T> {

        T underlying;

        abstract T doGetUnderlying() throws IOException;

        public T getUnderlying() throws IOException {
            // Fetched at most once per context and then cached; the new context created after
            // reset fetches again.
            if(this.underlying == null) {
                this.underlying = doGetUnderlying();
            }
            return this.underlying;
        }

        @Override
        public long getMaxContentLength() {
            // A held-back non-zero length caps matching; e.g. with 500, buffering gives up once
            // past 500. Otherwise there is no cap.
            return AddJsAgentScriptServletResponseWrapper.this.capturedContentLength != null && AddJsAgentScriptServletResponseWrapper.this.capturedContentLength != 0 ?
                    AddJsAgentScriptServletResponseWrapper.this.capturedContentLength
                    :
                    Long.MAX_VALUE;
        }

        @Override
        public int getMaxBufferSize() {
            return MAX_BYTES;
        }

        @Override
        public boolean isFinishedMatching() {
            return AddJsAgentScriptServletResponseWrapper.this.finishedMatching;
        }

        @Override
        public void setFinishedMatching(int contentLengthChange) {
            AddJsAgentScriptServletResponseWrapper.this.finishedMatching(contentLengthChange);
        }
    }


    private class StreamResponseContext extends AbstractResponseContext<ServletOutputStream> {
        ServletOutputStream doGetUnderlying() throws IOException {
            // Calls the wrapper superclass directly, bypassing this class's override, so it
            // returns the wrapped response's stream rather than another buffering one.
            return AddJsAgentScriptServletResponseWrapper.super.getOutputStream();
        }
    }

    private class WriterResponseContext extends AbstractResponseContext<Writer> {
        Writer doGetUnderlying() throws IOException {
            // Same as the stream context, but for the wrapped response's writer.
            return AddJsAgentScriptServletResponseWrapper.super.getWriter();
        }
    }
}
