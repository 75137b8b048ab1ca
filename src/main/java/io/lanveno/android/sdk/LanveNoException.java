package io.lanveno.android.sdk;

/**
 * Exceptions thrown by LanveNo.
 *
 */
public class LanveNoException extends RuntimeException {

    /**
     * Create LanveNoException
     */
    public LanveNoException() {

    }

    /**
     * Create LanveNoException
     *
     * @param detailMessage detail message
     */
    public LanveNoException(String detailMessage) {
        // This is unchecked, like its parent RuntimeException, so methods throwing it need no
        // throws clause and callers need not catch it.
        super(detailMessage);
    }

    /**
     * Create LanveNoException
     *
     * @param detailMessage detail message
     * @param throwable parrent exception
     */
    public LanveNoException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Create LanveNoException
     *
     * @param throwable parrent exception
     */
    public LanveNoException(Throwable throwable) {
        super(throwable);
    }
}
