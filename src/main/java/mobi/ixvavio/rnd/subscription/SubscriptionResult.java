/*
 * Empty class with no fields or methods.
 */
package mobi.ixvavio.rnd.subscription;

public class SubscriptionResult {
}
