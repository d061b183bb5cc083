package mobi.ixvavio.rnd.api;

import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

/**
 * The JSON envelope every response carries (error, success, session_id), on top of the HTTP code
 * and raw body. exception is set on the client only and is never read from or written to JSON.
 */
public class ApiResponse extends rnd.utilitylibrary.api.ApiResponse {

	protected String error;
	protected boolean success;
	protected String sessionId;
	protected transient ApplicationRuntimeException exception;

	public ApiResponse() { }

	public ApiResponse(int httpCode, String rawResponseBody) {
		super(httpCode, rawResponseBody);
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public ApplicationRuntimeException getException() {
		return exception;
	}

	public void setException(ApplicationRuntimeException exception) {
		this.exception = exception;
	}

	public boolean hasException() {
		return exception != null;
	}
}
