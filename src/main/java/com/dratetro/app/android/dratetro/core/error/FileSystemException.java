/*
 * Checked exception whose message is the name of a Reason constant, optionally with a wrapped
 * cause.
 */
package com.dratetro.app.android.dratetro.core.error;

public class FileSystemException extends Exception {
    public enum Reason {
        FILE_ACCESS_FAILED,
        WRITING_FAILED
    }

    public FileSystemException(Reason reason) {
        super(reason.name());
    }

    /**
     * Without a Reason, Exception derives the message from the cause.
     */
    public FileSystemException(Throwable cause) {
        super(cause);
    }

    public FileSystemException(Reason reason, Throwable cause) {
        super(reason.name(), cause);
    }
}
