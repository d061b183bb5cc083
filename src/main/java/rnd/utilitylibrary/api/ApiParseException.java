/*
 * Checked exception for JSON parse failures; JsonParser throws it with a short code message such
 * as E_BLANK_JSON and, for Gson errors, the original cause.
 */
package rnd.utilitylibrary.api;

public class ApiParseException extends Exception {

	private static final long serialVersionUID = -4568502997590694405L;

	public ApiParseException() {
		super();
	}

	public ApiParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ApiParseException(String detailMessage) {
		super(detailMessage);
	}

	public ApiParseException(Throwable throwable) {
		super(throwable);
	}
}
