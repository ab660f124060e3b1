/* Stand-in for the integration platform's HiException: only what the pue components call. */
package com.brinofen.exception;

public class HiException extends Exception {

    public HiException(String message) {
        super(message);
    }

    public HiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public static HiException makeException(Exception e) {
        if (e instanceof HiException) {
            return (HiException) e;
        }
        return new HiException(e);
    }
}
