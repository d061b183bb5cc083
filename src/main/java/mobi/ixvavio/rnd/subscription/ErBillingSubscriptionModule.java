/*
 * SMS subscription module that parses confirmation texts the same way as the CellC module. It
 * subscribes by texting a joiner command carrying the user's msisdn to a fixed short code, and
 * shows an error dialog if sending fails.
 */
package mobi.ixvavio.rnd.subscription;

import android.content.Context;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.sms.AppSmsManager;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.StringUtility;

public class ErBillingSubscriptionModule extends SmsBaseSubscriptionModule
{
    protected int expiryInterval = 60;

    public ErBillingSubscriptionModule(String product)
    {
        super(product);
    }

    @Override
    protected int parseSmsMessage(String smsMessage)
    {
        int result;

        // A non-blank confirm text is kept as the opt-in message and returns CONFIRM; otherwise
        // the parent parser decides.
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

    @Override
    protected void sendSubscribeSms(Context context, SubscriptionRequest request)
    {
        AppSmsManager appSmsManager = AppSmsManager.getInstance(context);
        // Send JOINER SMS
        String message = "joiner " + request.getMsisdn();
        String shortCode = "44082";

        // sendSMS signals failure with false, which shows subscribeError; nothing further happens
        // here on success.
        boolean success = appSmsManager.sendSMS(shortCode, message);

        if (!success)
        {
            DialogUtility.showErrorDialog(context, R.string.subscribeError, true);
        }
    }
}
