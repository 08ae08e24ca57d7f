package io.tcell.webapp;

/**
 * Matches a pattern one char at a time. In prefix mode a match is the prefix, then any chars up
 * to and including the terminator.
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
            // On a mismatch the match goes on from the longest start of the pattern that ends here,
            // so "aab" is found in "aaab".
            if (pattern.length == offsetInPattern || pattern[offsetInPattern] != c) {
                offsetInPattern = restart(offsetInPattern, c);
            } else {
                offsetInPattern++;
            }
        } else if ((offsetInPattern >= pattern.length && lastSeen == terminatorChar) ||
                (offsetInPattern < pattern.length && c != pattern[offsetInPattern])) {
            offsetInPattern = restart(offsetInPattern < pattern.length ? offsetInPattern : 0, c);
        } else {
            offsetInPattern++;
        }
        lastSeen = c;
    }
    
    /**
     * The length of the longest start of the pattern that ends with c, when the matched chars before
     * it were the pattern's first ones.
     */
    private int restart(int matched, int c) {
        for (int start = Math.min(matched, pattern.length - 1); start >= 0; start--) {
            int i = 0;
            while (i < start && pattern[i] == pattern[matched - start + i]) {
                i++;
            }
            if (i == start && pattern[start] == c) {
                return start + 1;
            }
        }
        return 0;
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
