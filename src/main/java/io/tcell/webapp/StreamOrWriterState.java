package io.tcell.webapp;

import java.io.IOException;

interface StreamOrWriterState {
    /**
     * Resets buffer
     */
    void reset();
    
    /**
     * Write buffer to underlying writer
     * @param endOfInput true if we know the input has finished
     * @return true if we've recorded all the data to the underlying writer
     * @throws IOException 
     */
    boolean writeBufferToUnderlying(boolean endOfInput) throws IOException ;
    
    /**
     * Number of bytes or chars now held in the buffer.
     */
    int buffered();
    
    /**
     * @return a sample of the beginning of the buffered bytes
     */
    byte[] getBufferedBytesSample();
}
