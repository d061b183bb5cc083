/*
 * Holds the user's settings as returned by the server, with the chat filter and the country filter
 * kept as strings.
 */
package mobi.ixvavio.rnd.domain.api.response;

public class SettingsGetSettingsResponse extends BaseApiResponse {
	private String chatFilterOff;
	private String countryFilter;

	public String getCountryFilter() {
		return countryFilter;
	}

	public void setCountryFilter(String countryFilter) {
		this.countryFilter = countryFilter;
	}

	public String getChatFilterOff() {
		return chatFilterOff;
	}

	public void setChatFilterOff(String chatFilterOff) {
		this.chatFilterOff = chatFilterOff;
	}
	/**
	 * Debug text listing both settings, for example "SettingsGetSettingsResponse
	 * [chatFilterOff=true, countryFilter=GB]".
	 */
	@Override
	public String toString() {
		return "SettingsGetSettingsResponse [chatFilterOff=" + chatFilterOff
				+ ", countryFilter=" + countryFilter + "]";
	}

}
