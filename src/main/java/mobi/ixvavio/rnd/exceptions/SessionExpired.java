package mobi.ixvavio.rnd.exceptions;

/**
 * Exception for expired sessions.
 */
public class SessionExpired extends Exception {
    /**
     * This one is checked, unlike the other exceptions here, so callers must catch or declare it.
     */
    private static final long serialVersionUID = -495242471515945679L;
}
