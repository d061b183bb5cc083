package mobi.ixvavio.rnd.exceptions;

/**
 * Runtime exception extender for application specific cases.
 */
public class ApplicationRuntimeException extends RuntimeException {
    /**
     * Error code used when the caller gives only a message, or nothing at all.
     */
    private static final String GENERIC_ERROR = "E_GENERAL_ERROR";
    private final String errorCode;

    /**
     * Constructor with no parameter.
     * Will use default (empty) error message.
     */
    public ApplicationRuntimeException() {
        // This chains to the message-only constructor, so the error code becomes GENERIC_ERROR.
        this("");
    }

    /**
     * Constructor with only error description.
     * Assigns default error code to exception.
     *
     * @param message Exception description
     */
    public ApplicationRuntimeException(final String message) {
        this(message, GENERIC_ERROR);
    }

    /**
     * Constructor with error description and error code.
     *
     * @param message   Exception description
     * @param errorCode Exception error code
     */
    public ApplicationRuntimeException(final String message, final String errorCode) {
        super(message);
        // The code is stored as given; a null is kept and returned by getErrorCode.
        this.errorCode = errorCode;
    }

    /**
     * Constructor with error description, error code and actual exception.
     *
     * @param message   Exception description
     * @param errorCode Exception error code
     * @param cause     Actual exception that triggered this one
     */
    public ApplicationRuntimeException(final String message, final String errorCode, final Throwable cause) {
        // The cause is kept for the stack trace, and the message stays the one given here.
        super(message, cause);

        this.errorCode = errorCode;
    }

    /**
     * @return Exception error code.
     */
    public String getErrorCode() {
        return errorCode;
    }
}
