/*
 * Session reply holding the online user count as a string, with accessors for the session id
 * inherited from BaseApiResponse.
 */
package mobi.ixvavio.rnd.domain.api.response;

public class SessionResponse extends BaseApiResponse {
	
	private String onlineUserCount;
	private String serverTime;
	
	public String getOnlineUserCount() {
		return onlineUserCount;
	}

	public void setOnlineUserCount(String onlineUserCount) {
		this.onlineUserCount = onlineUserCount;
	}
	
	/**
	 * Returns the inherited sessionId field, which the setter below writes.
	 */
	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
