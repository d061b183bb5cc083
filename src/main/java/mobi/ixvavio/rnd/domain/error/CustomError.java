package mobi.ixvavio.rnd.domain.error;

/**
 * Custom error
 */
public class CustomError {
}
