package io.tcell.webapp;

import java.io.Flushable;
import java.io.IOException;

interface ResponseContext<T extends Flushable> {
    /**
     * 
     * @return the underlying response's writer object
     * @throws IOException 
     */
    T getUnderlying() throws IOException ;
    
    /**
     * 
     * @return the max content length in bytes allowed.
     */
    long getMaxContentLength() ;
    
    /**
     * Paired with getMaxContentLength, which is given in bytes.
     */
    int getMaxBufferSize();

    /**
     * Determines if matching is finished or not
     * @return true if matching is finished
     */
    boolean isFinishedMatching();

    /**
     * pos marks where matching stopped.
     */
    void setFinishedMatching(int pos);
}
