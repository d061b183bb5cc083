package mobi.ixvavio.rnd.subscription;

/**
 * The user's subscription: the module that handles its product, its status (one of the
 * SubscriptionManager.STATUS_ values) and the time it runs until, in epoch milliseconds.
 */
public class Subscription {

	private BaseSubscriptionModule module;
	private int status;
	private long subscribedUntil;

	public BaseSubscriptionModule getModule() {
		return module;
	}

	public void setModule(BaseSubscriptionModule module) {
		this.module = module;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSubscribedUntil() {
		return subscribedUntil;
	}

	public void setSubscribedUntil(long subscribedUntil) {
		this.subscribedUntil = subscribedUntil;
	}
}
