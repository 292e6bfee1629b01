package com.cynovik.sdk.core.exception;

import java.io.IOException;

/** A server reply whose HTTP status is not 2xx. */
public class InvalidResponseCodeException extends IOException {
    private final int mCode;

    public InvalidResponseCodeException(int code) {
        super("HTTP " + code);
        mCode = code;
    }

    public int code() {
        return mCode;
    }
}
