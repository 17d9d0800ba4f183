/*
 * Wraps a RuntimeException so that it can be rethrown under a separate type while still reporting
 * as the original. When the wrapped field is set, every overridden Throwable method forwards to
 * it, so message, cause, stack trace, printing and toString all come from the wrapped exception.
 * Every constructor except the first leaves the field null, and the object then behaves as a plain
 * RuntimeException.
 */
package com.draratro.drbd.java.lang;

import java.io.PrintStream;
import java.io.PrintWriter;

public class QuarantinedRuntimeException extends RuntimeException {

    /**
     * When non-null, every override below forwards here and ignores the inherited state; being
     * public and mutable, assigning it later changes what an existing instance reports.
     */
    public RuntimeException wrapped;

    public QuarantinedRuntimeException(RuntimeException ex) {
        // super() calls the overridden fillInStackTrace while wrapped is still null, so this
        // object's own trace is recorded through the inherited branch.
        super();

        this.wrapped = ex;
    }

    public QuarantinedRuntimeException() {
    }

    public QuarantinedRuntimeException(String message) {
        super(message);
    }

    public QuarantinedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public QuarantinedRuntimeException(Throwable cause) {
        super(cause);
    }

    @Override
    public Throwable fillInStackTrace() {
        // With a wrapped exception, this refills the wrapped exception's trace from the calling
        // thread and returns that exception, not this one.
        return wrapped == null ? super.fillInStackTrace() : wrapped.fillInStackTrace();
    }

    @Override
    public Throwable getCause() {
        return wrapped == null ? super.getCause() : wrapped.getCause();
    }

    @Override
    public String getLocalizedMessage() {
        return wrapped == null ? super.getLocalizedMessage() : wrapped.getLocalizedMessage();
    }

    @Override
    public String getMessage() {
        return wrapped == null ? super.getMessage() : wrapped.getMessage();
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return wrapped == null ? super.getStackTrace() : wrapped.getStackTrace();
    }

    @Override
    public Throwable initCause(Throwable throwable) {
        return wrapped == null ? super.initCause(throwable) : wrapped.initCause(throwable);
    }

    @Override
    public void printStackTrace(PrintStream err) {
        if (wrapped == null) {
            super.printStackTrace(err);
        } else {
            wrapped.printStackTrace(err);
        }
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        if (wrapped == null) {
            super.printStackTrace(err);
        } else {
            wrapped.printStackTrace(err);
        }
    }

    @Override
    public void printStackTrace() {
        if (wrapped == null) {
            super.printStackTrace();
        } else {
            wrapped.printStackTrace();
        }
    }

    @Override
    public void setStackTrace(StackTraceElement[] stackTrace) {
        if (wrapped == null) {
            super.setStackTrace(stackTrace);
        } else {
            wrapped.setStackTrace(stackTrace);
        }
    }

    @Override
    public String toString() {
        return wrapped == null ? super.toString() : wrapped.toString();
    }

}
