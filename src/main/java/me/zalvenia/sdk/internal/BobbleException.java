/*
 * Unchecked SDK exception whose string form is only its message, with an extra constructor that
 * builds the message from a format string.
 */
package me.zalvenia.sdk.internal;

public class BobbleException extends RuntimeException {

    static final long serialVersionUID = 1;

    public BobbleException() {
        super();
    }

    public BobbleException(String message) {
        super(message);
    }

    /**
     * The message is built with String.format before this constructor runs, so a format that does
     * not match its arguments throws there instead.
     */
    public BobbleException(String format, Object... args) {
        this(String.format(format, args));
    }

    public BobbleException(String message, Throwable t) {
        super(message, t);
    }


    public BobbleException(Throwable t) {
        super(t);
    }

    /**
     * Omits the class name; this returns null when no message was given.
     */
    @Override
    public String toString() {
        return getMessage();
    }

}
