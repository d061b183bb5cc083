package mobi.ixvavio.rnd.domain.api.response;

import mobi.ixvavio.rnd.api.ApiResponse;

/**
 * The envelope every callServer response extends. isSuccess is the JSON success flag, not the
 * HTTP status check it would otherwise inherit.
 */
public class BaseApiResponse extends ApiResponse {

	public BaseApiResponse() { }

	@Override
	public boolean isSuccess() {
		return success;
	}
}
