/*
 * Maps integer native result codes to enum constants, and only SUCCESS with code zero is listed.
 */
package com.elverel.common;

/** Result codes returned by the native library. */
public enum Result {
    SUCCESS(0);

    private final int value;

    Result(int value) { this.value = value; }

    /** @return the Result for a native code, or null for a code that is not listed. */
    public static Result enumForValue(int value) {
        // A linear scan, so any non-zero code, such as 5, falls through to null.
        for (Result result : values()) {
            if (result.value == value)
                return result;
        }
        return null;
    }
}
