package io.tcell.webapp;

/**
 * Matches a pattern one char at a time. In prefix mode a match is the prefix, at least one more
 * char, and then the terminator.
 */
public class StreamPatternMatcher {
    
    private final boolean fixLengthPattern;
    private final char[] pattern;
    private final int terminatorChar;
    int offsetInPattern;
    int lastSeen;
    
    public StreamPatternMatcher(char[] pattern) {
        this.fixLengthPattern = true;
        this.pattern = pattern;
        this.terminatorChar = 0;
    }
    
    public StreamPatternMatcher(char[] prefix, char terminatorChar) {
        this.fixLengthPattern = false;
        this.pattern = prefix;
        this.terminatorChar = terminatorChar;
    }
    
    public void reset() {
        offsetInPattern = 0;
    }
    
    public void seen(int c) {
        if (fixLengthPattern) {
            // On a mismatch the offset goes back to 0 and the current char is not retried as a new
            // start, so overlapping starts such as "aab" against "ab" are missed.
            if (pattern.length == offsetInPattern || pattern[offsetInPattern] != c) {
                offsetInPattern = 0;
            } else {
                offsetInPattern++;
            }
        } else if ((offsetInPattern >= pattern.length && lastSeen == terminatorChar) ||
                (offsetInPattern < pattern.length && c != pattern[offsetInPattern])) {
            offsetInPattern = 0;
        } else {
            offsetInPattern++;
        }
        lastSeen = c;
    }
    
    public boolean isMatch() {
        if (fixLengthPattern) {
            return offsetInPattern == pattern.length;
        }
        // Must be greater than the prefix length, so the terminator (or a char after the prefix)
        // is included. For prefix "ab" and terminator ';', "abx;" gives offset 4 and a match.
        return offsetInPattern > pattern.length && lastSeen == terminatorChar;
    }
    
    public int getMatchLength() {
        return offsetInPattern;
    }
}
