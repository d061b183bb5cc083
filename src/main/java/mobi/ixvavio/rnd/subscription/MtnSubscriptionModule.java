package mobi.ixvavio.rnd.subscription;

import rnd.utilitylibrary.StringUtility;

public class MtnSubscriptionModule extends SmsBaseSubscriptionModule {

    protected int expiryInterval = 60;

    protected MtnSubscriptionModule(String product) {
        super(product);
    }

    //a confirm request is treated as opt in (0), otherwise fall back to the base parsing
    @Override
    protected int parseSmsMessage(String message) {
        if (!StringUtility.isEmptyOrWhitespace(getConfirmMessage(message))) {
            optInDialogMessage = getConfirmMessage(message);
            return 0;
        } else {
            return super.parseSmsMessage(message);
        }
    }

}
