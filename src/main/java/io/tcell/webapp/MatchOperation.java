/*
 * Pairs a StreamPatternMatcher with what to do on a match. It is built by from() and then one of
 * replaceMatch, injectAfterMatch or reportMatch, each returning the same object for chaining.
 */
package io.tcell.webapp;

class MatchOperation {
    
    enum Action {
        InjectAfter,
        InjectReplace,
        Report // callback.run() will be called, and this match ignored
    }
    
    StreamPatternMatcher matcher;
    Action action;
    String injectedContent;
    /**
     * Set only by reportMatch. A later action call overwrites action but not the fields an earlier
     * call set.
     */
    Runnable reportCallback;

    public static MatchOperation from(StreamPatternMatcher matcher) {
        MatchOperation op = new MatchOperation();
        op.matcher = matcher;
        return op;
    }
    
    public MatchOperation replaceMatch(String content) {
        this.action = Action.InjectReplace;
        this.injectedContent = content;
        return this;
    }
    
    public MatchOperation injectAfterMatch(String content) {
        this.action = Action.InjectAfter;
        this.injectedContent = content;
        return this;
    }

    public MatchOperation reportMatch(Runnable reportCallback) {
        this.action = Action.Report;
        this.reportCallback = reportCallback;
        return this;
    }
}
