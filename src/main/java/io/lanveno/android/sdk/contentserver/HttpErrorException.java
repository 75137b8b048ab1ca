/*
 * Unchecked exception carrying the HTTP status code of a failed request with its message, which
 * ContentServerClient throws for non-200 responses.
 */
package io.lanveno.android.sdk.contentserver;

public class HttpErrorException extends RuntimeException {
    private int status;

    public HttpErrorException(int status, String message) {
        super(message);
        this.status = status;
    }

    public HttpErrorException(int status, String message, Throwable exception) {
        super(message, exception);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
