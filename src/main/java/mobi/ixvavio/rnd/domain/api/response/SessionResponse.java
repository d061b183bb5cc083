package mobi.ixvavio.rnd.domain.api.response;

public class SessionResponse extends BaseApiResponse {
	
	private String onlineUserCount;
	private String serverTime;
	private String sessionId;
	
	public String getOnlineUserCount() {
		return onlineUserCount;
	}

	public void setOnlineUserCount(String onlineUserCount) {
		this.onlineUserCount = onlineUserCount;
	}
	
	/**
	 * Overrides the BaseApiResponse getter so the id comes from this response's own field.
	 */
	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
