/*
 * Empty response type for session expiry that adds nothing to ApiResponse.
 */
package mobi.ixvavio.rnd.domain.api.response;

import mobi.ixvavio.rnd.api.ApiResponse;

public class SessionExpireResponse extends ApiResponse {
	
	public SessionExpireResponse() {
	}

}
