/*
 * Unchecked exception carrying only a detail message, with no other state.
 */
package mobi.ixvavio.rnd.exceptions;

public class MKTestExceptionv1 extends RuntimeException {
    public MKTestExceptionv1(String message) {
        super(message);
    }
}
