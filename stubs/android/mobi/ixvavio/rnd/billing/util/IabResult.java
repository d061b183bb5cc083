/*
 * Stand-in for the in-app billing helper's IabResult (mobi.ixvavio.rnd.billing.util): the outcome
 * of a billing step, a response code (0 = success) with a message.
 */
package mobi.ixvavio.rnd.billing.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
