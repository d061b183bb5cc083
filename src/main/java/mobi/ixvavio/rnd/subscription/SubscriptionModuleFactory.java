/*
 * Maps a product string to a subscription module by exact, case-sensitive match and passes the
 * product to the module's constructor. Several products share a module type, such as the two cellc
 * daily products, which both give CellCSubscriptionModule.
 */
package mobi.ixvavio.rnd.subscription;

public class SubscriptionModuleFactory {
    public static BaseSubscriptionModule getSubscriptionModule(String product) {
    	if("benten_smesh_R2_daily".equals(product)) {
            return new VodacomSubscriptionModule(product);
    	} else if ("benten_R2_cellc_daily".equals(product)) {
            return new CellCSubscriptionModule(product);
    	} else if("benten_R2_cellc_affiliate_daily".equals(product)) {
            return new CellCSubscriptionModule(product);
    	} else if ("benten_R2_daily".equals(product)) {
            return new MtnSubscriptionModule(product);
    	} else if ("free_google_play".equals(product)) {
            return new FreeGoogleSubscriptionModule(product);
        } else if ("free_google_play_uk".equals(product)) {
            return new FreeGoogleSubscriptionModule(product);
        } else if ("google_play".equals(product)) {
            return new GooglePlaySubscriptionModule(product);
        } else if ("free_90_days".equals(product)) {
            return new Free90DaysSubscriptionModule(product);
        } else if ("free_sub".equals(product)) {
            return new FreeSubSubscriptionModule(product);
        } else if ("vodacom_er_billing".equals(product)) {
            return  new ErBillingSubscriptionModule(product);
        }

        // Reached for null or unknown products, e.g. "benten_r2_daily" in lower case.
        return new VodacomSubscriptionModule(product);
    }
}
