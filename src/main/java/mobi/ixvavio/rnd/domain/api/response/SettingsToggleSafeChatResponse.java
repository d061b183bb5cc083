/*
 * Reply to toggling safe chat, carrying the new chatFilterOff value; it extends ApiResponse
 * directly.
 */
package mobi.ixvavio.rnd.domain.api.response;

import mobi.ixvavio.rnd.api.ApiResponse;

public class SettingsToggleSafeChatResponse extends ApiResponse{
	private String chatFilterOff;

	public String getChatFilterOff() {
		return chatFilterOff;
	}

	public void setChatFilterOff(String chatFilterOff) {
		this.chatFilterOff = chatFilterOff;
	}

}
