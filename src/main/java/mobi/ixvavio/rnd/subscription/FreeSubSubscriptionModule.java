/*
 * Free module that keeps all of FreeBaseSubscriptionModule's behaviour.
 */
package mobi.ixvavio.rnd.subscription;

public class FreeSubSubscriptionModule extends FreeBaseSubscriptionModule
{

    protected FreeSubSubscriptionModule(String product)
    {
        super(product);
    }
}
