/*
 * Pairs an exception message with an integer result code that is set once in the constructor and
 * read back through getResultCode.
 */
package com.elverel;

/**
 * Thrown when the native library reports a non-zero result code. The message is the library's
 * last error text.
 */
public class TableauException extends Exception {
    private final int resultCode;

    public TableauException(int resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public int getResultCode() { return resultCode; }
}
