/*
 * Subtype of BobbleException for an SDK that has not been initialized. It keeps the message-only
 * toString but has no format-string constructor.
 */
package me.zalvenia.sdk.internal;

public class BobbleSdkNotInitializedException extends BobbleException {

    static final long serialVersionUID = 1;

    public BobbleSdkNotInitializedException() {
        super();
    }

    public BobbleSdkNotInitializedException(String message) {
        super(message);
    }

    public BobbleSdkNotInitializedException(String message, Throwable t) {
        super(message, t);
    }


    public BobbleSdkNotInitializedException(Throwable t) {
        super(t);
    }
}
