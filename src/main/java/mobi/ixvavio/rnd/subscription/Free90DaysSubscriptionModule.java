/*
 * Free module that keeps all of FreeBaseSubscriptionModule's behaviour.
 */
package mobi.ixvavio.rnd.subscription;

public class Free90DaysSubscriptionModule extends FreeBaseSubscriptionModule
{
    protected Free90DaysSubscriptionModule(String product)
    {
        super(product);
    }
}
