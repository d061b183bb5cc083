/*
 * Carries a payload, a subscriber msisdn and a string-keyed map of extra objects for a
 * subscription request.
 */
package mobi.ixvavio.rnd.subscription;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionRequest {

	private String payLoad;
	
	private String msisdn;

    private Map<String, Object> dataHolder = new HashMap<String, Object>();
	
	public String getPayLoad() {
		return payLoad;
	}
	
	public void setPayLoad(String payLoad) {
		this.payLoad = payLoad;
	}
	
	public String getMsisdn() {
		return msisdn;
	}
	
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	
	public void setDataObject(String key, Object value) {
		dataHolder.put(key, value);
	}

	/**
	 * Unchecked cast: a missing key returns null, and a value of the wrong type fails with
	 * ClassCastException where the caller uses it, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getDataObject(String key, Class<T> returnClass) {
		return (T)dataHolder.get(key);
	}
}
