/*
 * Lets a request body be read more than once. Every stream this wrapper creates shares one
 * append-only ReadCache, and each byte pulled from the container's input stream is appended to it.
 * Each stream keeps its own position: it replays cached bytes first and reads from the container
 * only past the cache's end, so the stream from getInputStream and the one behind getReader each
 * see the body from its start. getCachingInputStream gives a stream that replays only what is
 * already cached and never reads the request itself. Once the cache is invalidated, the caching
 * streams pass every call straight through.
 */
package io.tcell.webapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CachingHttpServletRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Shared by every stream this wrapper hands out; it grows only as those streams read new
     * bytes.
     */
    private final ReadCache readCache;
    /**
     * Created on the first call and returned on later calls, so repeated getInputStream calls
     * share one read position.
     */
    private ServletInputStream cachingInputStream = null;
    private BufferedReader cachingReader;
    
    public CachingHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
        readCache = new ReadCache();
    }
    
    /**
     * Returns a new stream on each call, starting at position 0. It ends at the bytes cached so
     * far, so called before the body is read it gives an empty stream.
     */
    public InputStream getCachingInputStream() {
        return new CacheOnlyInputStream(readCache);
    }
    
    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (cachingInputStream == null) {
            cachingInputStream = new CachingServletInputStream(super.getInputStream(), readCache);
        }
        return cachingInputStream;
    }
    
    public BufferedReader getReader() throws IOException {
        // The reader builds its own caching stream over the same cache, separate from the one
        // getInputStream returns; each keeps its own read position. A request that names no
        // charset is read as ISO-8859-1, the servlet default.
        if (cachingReader == null) {
            cachingReader = new BufferedReader(
                    new InputStreamReader(
                            new CachingServletInputStream(super.getInputStream(), readCache),
                            getCharacterEncoding() != null ? getCharacterEncoding() : "ISO-8859-1"
                    )
            );
        }
        return cachingReader;
    }
    
    /**
     * Append-only buffer of body bytes, indexed by int position. The valid flag only goes from
     * true to false, and once it is false the caching streams stop reading from or adding to the
     * cache.
     */
    public static class ReadCache {
        private ByteArrayBuilder builder;
        private boolean valid;
        
        public ReadCache() {
            builder = new ByteArrayBuilder();
            valid = true;
        }
        
        int cachedCount() {
            return builder.length();
        }
        
        byte getCached(int idx) {
            return builder.byteAt(idx);
        }
        
        void getCached(int fromCachePos, byte[] bytes, int offset, int len) {
            builder.getBytes(fromCachePos, fromCachePos + len, bytes, offset);
        }
        
        /**
         * Takes the int from InputStream.read, so the end-of-stream value -1 is never stored; any
         * other value is stored as its low byte.
         */
        void addToCache(int n) {
            if (n != -1) {
                builder.append((byte)n);
            }
        }
        
        void addToCache(byte[] bytes, int offset, int len) {
            builder.append(bytes, offset, len);
        }
        
        void invalidate() {
            this.valid = false;
        }
        
        boolean isValid() {
            return this.valid;
        }
    }
    
    public static class CacheOnlyInputStream extends InputStream {  
        private ReadCache cache;        
        private int readCount;

        public CacheOnlyInputStream(ReadCache cache) {
            this.cache = cache;
        }
        
        @Override  
        public int read() throws IOException {
            // Reads stop at the cache's current end, but the end is rechecked on each call, so
            // bytes cached later by other streams become readable.
            if (readCount < cache.cachedCount()) {
                int b = 0xFF & cache.getCached(readCount);
                readCount++;
                return b;
            }
            return -1;
        }  
        
        /**
         * Rewinds to the first cached byte; no mark position is kept.
         */
        @Override
        public synchronized void reset() throws IOException {
            this.readCount = 0;
        }
    }  
    
    public static class CachingServletInputStream extends ServletInputStream{  
        private ReadCache cache;        
        private ServletInputStream wrapped;
        /**
         * This stream's position in the cache. While the cache is valid it never passes
         * cachedCount, because it grows only as bytes are replayed or appended.
         */
        private int readCount;
        private boolean closed;
        /**
         * Position saved by mark. The read limit is not needed because every byte since the mark
         * stays in the cache.
         */
        private int mark;
        
        public CachingServletInputStream(ServletInputStream inputStream, ReadCache cache) {
            this.wrapped = inputStream;
            this.cache = cache;
        }

        @Override
        public int available() throws IOException {
            if (!cache.isValid()) {
                return wrapped.available();
            }
            // Cached bytes this stream has not read yet, plus what the wrapped stream reports as
            // available.
            return (cache.cachedCount() - readCount) + wrapped.available();
        }

        @Override
        public void close() throws IOException {
            // Only read and skip check the closed flag; mark, reset and available keep working
            // after close.
            wrapped.close();
            this.closed = true;
        }

        @Override
        public synchronized void mark(int readlimit) {
            if (!cache.isValid()) {
                wrapped.mark(readlimit);
                return;
            }
            this.mark = this.readCount;
        }

        @Override
        public boolean markSupported() {
            if (!cache.isValid()) {
                return wrapped.markSupported();
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            checkClosed();
            if (!cache.isValid()) {
                return wrapped.read();
            }
            int b;
            // Behind the cache's end (after reset, or when another stream sharing the cache read
            // ahead) the byte is replayed; otherwise a new byte is read from the wrapped stream
            // and cached.
            if (readCount < cache.cachedCount()) {
                b = 0xFF & cache.getCached(readCount);
            } else {
                b = wrapped.read();
                // End of input leaves readCount unchanged and adds nothing to the cache.
                if (b == -1) {
                   return b;
                }
                cache.addToCache(b);
            }
            readCount++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkClosed();
            if (!cache.isValid()) {
                return wrapped.read(b, off, len);
            }
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            // Example: with 10 bytes cached, readCount 6 and len 8, bytes 6 to 9 are copied into
            // b. Up to 4 more are then requested from the wrapped stream into b from off+4 and
            // appended to the cache.
            int cachedBytesToRead = Math.min(cache.cachedCount() - readCount, len);
            cache.getCached(readCount, b, off, cachedBytesToRead);
            int newBytesToRead = len - cachedBytesToRead;
            off = off + cachedBytesToRead;
            // When the cache covers the whole request, this asks the wrapped stream for 0 bytes.
            int newBytesRead = wrapped.read(b, off, newBytesToRead);
            // -1 is returned only when nothing came from the cache and the wrapped stream is at
            // its end. Cached bytes followed by end of input give a short count instead.
            if (cachedBytesToRead == 0 && newBytesRead < 0) {
                return -1;
            }
            if (newBytesRead > 0) {
                cache.addToCache(b, off, newBytesRead);
                readCount += cachedBytesToRead + newBytesRead;
                return (cachedBytesToRead + newBytesRead);
            }
            readCount = readCount + cachedBytesToRead;
            return cachedBytesToRead;
        }

        @Override
        public synchronized void reset() throws IOException {
            if (!cache.isValid()) {
                wrapped.reset();
                return;
            }
            readCount = mark;
        }

        @Override
        public long skip(long n) throws IOException {
            checkClosed();
            if (!cache.isValid()) {
                return wrapped.skip(n);
            }
            if (n <= 0) {
                return 0;
            }
            // Cached bytes are passed over just by moving readCount. Example: for n 20000 with
            // 2000 unread cached bytes, those 2000 are skipped here and 18000 remain.
            long cachedBytesToSkip = Math.min(n, cache.cachedCount() - readCount);
            readCount = (int)(readCount+ cachedBytesToSkip);
            long newBytesToSkip = n - cachedBytesToSkip;
            // The cache is indexed by int; if skipping would push it past Integer.MAX_VALUE,
            // caching is dropped for good and the rest is skipped on the wrapped stream.
            if (newBytesToSkip + cache.cachedCount() > Integer.MAX_VALUE) {
                // we might exceed max size, just skip from wrapped, disable caching
                cache.invalidate();
                return cachedBytesToSkip + wrapped.skip(newBytesToSkip);
            }
            // Read through a bounded buffer, however large the skip.
            int newBytesToRead = (int)Math.min(newBytesToSkip, 8192);
            byte[] newBytes = new byte[newBytesToRead]; 
            int totalNewBytesRead = 0;
            // Remaining bytes go through read so they are added to the cache and can still be
            // replayed; 18000 would be read as 8192, 8192 and 1616. The loop stops early at end of
            // input, so the result can be less than n.
            while (newBytesToSkip > 0) {
                int newBytesRead = read(newBytes, 0, (int)Math.min(newBytesToSkip, newBytesToRead));
                if (newBytesRead == -1) {
                    break;
                }
                newBytesToSkip = newBytesToSkip - newBytesRead;
                totalNewBytesRead += newBytesRead;
            }
            return cachedBytesToSkip + totalNewBytesRead;
        }

        private void checkClosed() throws IOException{
            if (closed) {
                throw new IOException("Stream is closed");
            }
        }
    }  
}
