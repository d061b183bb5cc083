package mobi.ixvavio.rnd.exceptions;

/**
 * Exception for information that should be shown to user.
 * For example we show friendly error message for validation errors.
 */
public class FeedbackToUserException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with error message param.
     *
     * @param error Feedback message
     */
    public FeedbackToUserException(final String error) {
        // The message is meant to be shown to the user as it is.
        super(error);
    }

    /**
     * Constructor with cause.
     *
     * @param throwable Feedback messages
     */
    public FeedbackToUserException(final Throwable throwable) {
        // With only a cause, the message becomes the cause's toString, or null if the cause is
        // null.
        super(throwable);
    }
}
