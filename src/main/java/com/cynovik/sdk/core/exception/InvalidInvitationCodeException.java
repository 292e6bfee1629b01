package com.cynovik.sdk.core.exception;

/**
 * The game server did not accept an invitation code.
 */
public class InvalidInvitationCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidInvitationCodeException(String code) {
        super("Invalid invitation code: " + code);
    }
}
