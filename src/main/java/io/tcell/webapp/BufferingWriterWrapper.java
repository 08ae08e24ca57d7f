/*
 * Buffers response chars in a side buffer, copied in blocks, and feeds each new char to every
 * match operation. On a match it writes the buffered prefix, then the injected text, then any
 * chars buffered after the match. It reports the injected length in bytes of the response
 * encoding, so the content-length change counts encoded bytes. A full buffer or reaching the
 * content-length cap ends matching with no change, and afterwards writes go straight to the
 * underlying writer.
 */
package io.tcell.webapp;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

class BufferingWriterWrapper extends  Writer  implements StreamOrWriterState {
    /**
     * Fixed at construction and used to turn the injected text and the diagnostic sample into
     * bytes.
     */
    private final String characterEncoding;
    private final ResponseContext<Writer> responseContext;
    private final MatchOperation[] matchOperations;
    private char[] buffer;
    private int charsBuffered;

    // diagnostics
    private boolean collectDiagnosticSample;
    private byte[] diagnosticSample;

    public BufferingWriterWrapper(String characterEncoding, ResponseContext<Writer> context, MatchOperation[] matchOperations, boolean collectDiagnosticSample) {
        this.characterEncoding = characterEncoding;
        this.responseContext = context;
        this.matchOperations = matchOperations;
        this.buffer = new char[context.getMaxBufferSize()];
        this.collectDiagnosticSample = collectDiagnosticSample;
    }

    /**
     * Gives the encoded byte length; if the encoding cannot be used it falls back to the char count.
     */
    private int getByteLength(char[] chars, int offset, int len){
        try {
             // Example: with UTF-8, the 3-char text 'aéb' encodes to 4 bytes, so the change counts
             // 4, not 3.
             return Charset.forName(this.characterEncoding).encode(CharBuffer.wrap(chars, offset, len)).limit();
        }
        catch (Exception e){
            return len;
        }
    }

    @Override
    public void write(char[] buf, int off, int len) throws IOException {

        if(!this.responseContext.isFinishedMatching()) {
            // copy as much as fits into the side buffer; whatever does not fit is written directly afterwards
            int toWrite = Math.min(len, buffer.length - charsBuffered);
            int overflow = len > toWrite ? len - toWrite : 0;

            System.arraycopy(buf, off, buffer, charsBuffered, toWrite);
            charsBuffered += toWrite;

            // iterate our internal side buffer attempting matches
            for (int i = charsBuffered - toWrite; i < charsBuffered; i++) {
                boolean matchFound = false;
                for (MatchOperation matchOperation : this.matchOperations) {
                    matchOperation.matcher.seen(this.buffer[i]);
                    if (matchOperation.matcher.isMatch()) {
                        int omitChars = matchOperation.action == MatchOperation.Action.InjectReplace ? matchOperation.matcher.getMatchLength() : 0;
                        // The change is the injected text in encoded bytes, minus the matched
                        // chars for InjectReplace. It is reported before any write, so the length
                        // is set before the writer is fetched.
                        this.responseContext.setFinishedMatching(getByteLength(matchOperation.injectedContent.toCharArray(), 0, matchOperation.injectedContent.length()) - omitChars);
                        // Example: a match ending at i = 40 with nothing omitted writes chars 0 to
                        // 40, then the injected text, then chars from 41 on.
                        int firstPartEnd = i + 1 - omitChars;

                        this.responseContext.getUnderlying().write(this.buffer, 0, firstPartEnd);
                        this.responseContext.getUnderlying().write(matchOperation.injectedContent);
                        if ((i + 1) < charsBuffered) {
                            this.responseContext.getUnderlying().write(this.buffer, i + 1, charsBuffered - (i + 1));
                        }
                        if(this.collectDiagnosticSample){
                            this.collectSample();
                        }
                        // The sample is taken before the buffer is released, because collectSample
                        // reads from it.
                        this.buffer = null;
                        matchFound = true;
                        break;
                    }
                }
                if (matchFound) break;
            }

            // The finished flag is tested first, so the released buffer is never read after a
            // match. The cap here uses >= the declared content length.
            if (!this.responseContext.isFinishedMatching() && (this.charsBuffered == this.buffer.length || this.charsBuffered >= this.responseContext.getMaxContentLength())) {
                // we have shared buffer of max bytes between matcher strategies (that are assumed to be different and each do a separate pass over buffer)
                writeBufferToUnderlying(true);
            }
            if (overflow > 0) {
                // matching has finished by now, so the remainder goes straight to the underlying writer
                this.responseContext.getUnderlying().write(buf, off + len - overflow, overflow);
                return;
            }
        }
        else {
            this.responseContext.getUnderlying().write(buf, off, len);
        }
    }

    // writes out the buffered chars; when finishUnsuccessfulMatch is set, matching is ended and the buffer dropped
    public boolean writeBufferToUnderlying(boolean finishUnsuccessfulMatch) throws IOException {
        // Returns true only if held chars were written. When matching ends here, the diagnostics
        // report made inside setFinishedMatching still sees the full buffer.
        boolean wroteSomething = false;
        if(finishUnsuccessfulMatch){
            this.responseContext.setFinishedMatching(0);
        }

        if(this.buffer!= null && this.charsBuffered > 0){
            wroteSomething =true;
            Writer w = this.responseContext.getUnderlying();
            if(w != null) {
                w.write(this.buffer, 0, this.charsBuffered);
            }
            this.charsBuffered = 0;
        }
        if(finishUnsuccessfulMatch) {
            if(this.collectDiagnosticSample){
                this.collectSample();
            }
            this.buffer = null;
        }
        return wroteSomething;
    }

    @Override
    public void flush() throws IOException {
        // Writes the held chars but keeps matching active.
        writeBufferToUnderlying(false);
        this.responseContext.getUnderlying().flush();
    }

    @Override
    public void close() throws IOException {
        writeBufferToUnderlying(true);
        this.responseContext.getUnderlying().close();
    }

    @Override
    public void reset() {
        // Matchers restart, and a released buffer is reallocated at MAX_BYTES.
        this.charsBuffered = 0;
        for(MatchOperation matchOperation : this.matchOperations) {
            matchOperation.matcher.reset();
        }

        if(this.buffer == null) {
            this.buffer = new char[AddJsAgentScriptServletResponseWrapper.MAX_BYTES];
        }
    }

    @Override
    public int buffered() {
        // Zero once the buffer has been released by a match or by the end of matching.
        return this.buffer != null ? this.charsBuffered : 0;
    }


    /**
     * Encodes up to 10,000 chars with the response encoding.
     */
    private void collectSample(){
        if(buffer == null) return;
        String str = new String(this.buffer, 0, Math.min(10_000, charsBuffered));
        diagnosticSample = str.getBytes(Charset.forName(this.characterEncoding));
    }

    /**
     * Built from the current buffer on first request and kept afterwards; null if the buffer was
     * already released.
     */
    public byte[] getBufferedBytesSample(){
        if(diagnosticSample == null){
            collectSample();
        }
        return diagnosticSample;
    }
}
