package mobi.ixvavio.rnd.exceptions;

/**
 * Exception that is thrown when authentication has expired and therefore
 * backend returned authorization exception.
 */
public class AuthenticationExpired extends RuntimeException {
    /**
     * A fixed serial id keeps serialized instances readable after changes to the class.
     */
    private static final long serialVersionUID = 131014201567174926L;
}
