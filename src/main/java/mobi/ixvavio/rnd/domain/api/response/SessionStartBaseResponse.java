package mobi.ixvavio.rnd.domain.api.response;

/**
 * Counts, time and id stay Strings exactly as received. No number or date conversion happens in
 * this class.
 */
public class SessionStartBaseResponse extends BaseApiResponse {

	private String onlineUserCount;
	private String serverTime;

	/**
	 * @return the onlineUserCount
	 */
	public String getOnlineUserCount() {
		return onlineUserCount;
	}

	/**
	 * @param onlineUserCount
	 *            the onlineUserCount to set
	 */
	public void setOnlineUserCount(String onlineUserCount) {
		this.onlineUserCount = onlineUserCount;
	}

	/**
	 * @return the serverTime
	 */
	public String getServerTime() {
		return serverTime;
	}

	/**
	 * @param serverTime
	 *            the serverTime to set
	 */
	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	/**
	 * @return the sessionId
	 */
	@Override
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
