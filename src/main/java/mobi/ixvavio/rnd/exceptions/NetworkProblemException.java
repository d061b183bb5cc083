package mobi.ixvavio.rnd.exceptions;

/**
 * Exception for network problems.
 */
public class NetworkProblemException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Empty constructor
     */
    public NetworkProblemException() {
    }

    /**
     * Constructor with message param and cause
     *
     * @param detailMessage Description
     * @param throwable     Original exception
     */
    public NetworkProblemException(final String detailMessage,
                                   final Throwable throwable) {
        // The message is the one given, not taken from the cause.
        super(detailMessage, throwable);
    }

    /**
     * Constructor with message param.
     *
     * @param detailMessage Description
     */

    public NetworkProblemException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructor with param for cascading (original) exception
     *
     * @param throwable The original exception
     */
    public NetworkProblemException(final Throwable throwable) {
        // The message is taken from the cause's toString, or is null when the cause is null.
        super(throwable);
    }
}
