/*
 * Unchecked exception carrying only a detail message, with no other state.
 */
package mobi.ixvavio.rnd.exceptions;

public class MKTestExceptionV2 extends RuntimeException {
    public MKTestExceptionV2(String detailMessage) {
        super(detailMessage);
    }
}
