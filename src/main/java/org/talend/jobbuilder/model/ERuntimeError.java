package org.talend.jobbuilder.model;

/**
 * Output lines of the Talend Commandline after which the build can not go on.
 */
public enum ERuntimeError {

    // delayed, so that the stack trace that follows still reaches the log
    APPLICATION_ERROR("!MESSAGE Application error", null, true),

    OUT_OF_MEMORY("java.lang.OutOfMemoryError: Java heap space",
            "The Talend Commandline ran out of memory: raise -Xmx through jvmArguments and try again.", false);

    private final String originalError;

    private final String friendlyError;

    private final boolean delay;

    ERuntimeError(String originalError, String friendlyError, boolean delay) {
        this.originalError = originalError;
        this.friendlyError = friendlyError;
        this.delay = delay;
    }

    public String getOriginalError() {
        return originalError;
    }

    public String getFriendlyError() {
        return friendlyError;
    }

    public boolean isDelay() {
        return delay;
    }
}
