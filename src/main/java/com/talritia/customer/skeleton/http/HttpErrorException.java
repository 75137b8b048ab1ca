/*
 * Unchecked exception carrying an HTTP-style status next to the message; HttpWrapper raises it
 * with 400 for connection and stream failures.
 */
package com.talritia.customer.skeleton.http;

public class HttpErrorException extends RuntimeException {

    private int status;

    public HttpErrorException(int status, String detailMessage) {
        super(detailMessage);
        this.status = status;
    }

    public HttpErrorException(int status, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
