/*
 * Free module that keeps all of FreeBaseSubscriptionModule's behaviour.
 */
package mobi.ixvavio.rnd.subscription;

public class FreeGoogleSubscriptionModule extends FreeBaseSubscriptionModule
{
    protected FreeGoogleSubscriptionModule(String product)
    {
        super(product);
    }
}
