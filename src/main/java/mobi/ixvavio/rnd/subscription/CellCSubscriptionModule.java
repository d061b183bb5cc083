/*
 * SMS subscription module that checks for a confirmation text before handing parsing back to its
 * parent.
 */
package mobi.ixvavio.rnd.subscription;

import rnd.utilitylibrary.StringUtility;

public class CellCSubscriptionModule extends SmsBaseSubscriptionModule
{
    protected int expiryInterval = 24 * 60;

    protected CellCSubscriptionModule(String product)
    {
        super(product);
    }

    @Override
    protected int parseSmsMessage(String smsMessage)
    {
        int result;

        // A non-blank confirm text becomes the opt-in dialog message and yields CONFIRM; blank or
        // missing text defers to the parent parser.
        if (!StringUtility.isEmptyOrWhitespace(getConfirmMessage(smsMessage)))
        {
            optInDialogMessage = getConfirmMessage(smsMessage);
            result = CONFIRM;
        }
        else
        {
            result = super.parseSmsMessage(smsMessage);
        }
        return result;
    }
}
