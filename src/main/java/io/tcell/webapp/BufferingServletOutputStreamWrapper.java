/*
 * Buffers response bytes in a fixed-size array while every match operation inspects each byte.
 * When a match is found, it writes the buffer followed by the injected bytes. If the buffer fills
 * or passes the content-length cap first, it writes what it holds unchanged and ends matching with
 * a change of zero. Once the shared context reports that matching is finished, all writes go
 * straight to the underlying stream.
 */
package io.tcell.webapp;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class BufferingServletOutputStreamWrapper extends ServletOutputStream implements StreamOrWriterState {

    private final MatchOperation[] matchOperations;
    private final ResponseContext<ServletOutputStream> context;
    private byte[] buffer;
    private int bytesBuffered;

    // diagnostics
    private boolean collectDiagnosticSample;
    private byte[] diagnosticSample;

    BufferingServletOutputStreamWrapper(ResponseContext<ServletOutputStream> context, MatchOperation[] matchOperations, boolean collectDiagnosticSample) throws IOException {
        this.context = context;
        this.matchOperations = matchOperations;
        this.buffer = new byte[context.getMaxBufferSize()];
        this.collectDiagnosticSample = collectDiagnosticSample;
    }

    //  calls down to single byte version of write
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Bytes go one at a time until matching ends, then the rest goes in one call. E.g. with
        // len 100 and a match on the 30th byte, the last 70 bytes are written directly.
        for(int i=0; i<len; i++){
            if(this.context.isFinishedMatching()) {
                this.context.getUnderlying().write(b, off+i, len - i);
                break;
            }
            write(b[off+i]);
        }
    }

    @Override
    public void write(int i) throws IOException {
        if(this.context.isFinishedMatching()) {
            this.context.getUnderlying().write(i);
        }
        else {
            // The byte is stored before matching, so a match writes it out with the rest of the
            // buffer.
            this.buffer[bytesBuffered++] = (byte)i;
            for(MatchOperation matchOperation : this.matchOperations) {
                matchOperation.matcher.seen(i);
                if(matchOperation.matcher.isMatch()){
                    // InjectReplace drops the matched bytes from the output; other actions keep
                    // them and write the injection after them.
                    int omitBytes = matchOperation.action == MatchOperation.Action.InjectReplace ? matchOperation.matcher.getMatchLength() : 0;
                    // The injected String is encoded with the platform default charset, and the
                    // length change counts those bytes.
                    byte[] injected = matchOperation.injectedContent.getBytes();
                    // The change is reported before writing, so the adjusted content length is set
                    // before the underlying stream is fetched.
                    this.context.setFinishedMatching(injected.length - omitBytes);
                    this.context.getUnderlying().write(this.buffer, 0, this.bytesBuffered - omitBytes);
                    this.context.getUnderlying().write(injected);
                    // Releasing the buffer makes buffered() return 0, and later flushes write
                    // nothing from it.
                    this.buffer = null;

                    return;
                }
            }

            // Gives up once the buffer is full, or once more bytes are held than the declared
            // content length.
            if(this.bytesBuffered == this.buffer.length || this.bytesBuffered > this.context.getMaxContentLength()) {
                // we have shared buffer of max bytes between matcher strategies (that are assumed to be different and each do a separate pass over buffer)
                writeBufferToUnderlying(true);
            }
        }
    }

    /**
     * Matching is ended first, so a diagnostics report made at that point still sees the full
     * buffer as its sample. Returns true only if buffered bytes were written.
     */
    public boolean writeBufferToUnderlying(boolean finishUnsuccessfulMatch) throws IOException {
        boolean wroteSomething = false;
        if(finishUnsuccessfulMatch){
            this.context.setFinishedMatching(0);
        }

        if(this.buffer != null && this.bytesBuffered > 0){
            wroteSomething =true;
            ServletOutputStream out = this.context.getUnderlying();
            if(out != null) {
                out.write(this.buffer, 0, this.bytesBuffered);
            }
            this.bytesBuffered = 0;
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
        // Writes the held bytes but keeps matching active for later writes.
        writeBufferToUnderlying(false);
        this.context.getUnderlying().flush();
    }

    @Override
    public void close() throws IOException {
        writeBufferToUnderlying(true);
        this.context.getUnderlying().close();
    }

    @Override
    public int buffered() {
        return this.buffer != null ? this.bytesBuffered : 0;
    }

    @Override
    public void reset() {
        // Matchers start over, and the buffer is reallocated if a match or a give-up released it.
        this.bytesBuffered = 0;
        for(MatchOperation matchOperation : this.matchOperations) {
            matchOperation.matcher.reset();
        }

        if(this.buffer == null) {
            this.buffer = new byte[AddJsAgentScriptServletResponseWrapper.MAX_BYTES];
        }
    }

    private void collectSample(){
        if(this.buffer == null) return;
        // The sample holds at most the first 10,000 held bytes.
        diagnosticSample = new byte[Math.min(10_000, bytesBuffered)];
        System.arraycopy(this.buffer, 0, this.diagnosticSample, 0, diagnosticSample.length);
    }

    public byte[] getBufferedBytesSample(){
        if(diagnosticSample == null){
            collectSample();
        }
        return diagnosticSample;
    }

}
