package mobi.ixvavio.rnd.domain.api.response.carouselItems;

/**
 * The other user shown on a feed card, chat or buddy. countryCode is a CountryListEnum name in any
 * case, or "--" for an unknown country. profilePicFullSizeUrl already carries a query string, so
 * callers append "&..." to it.
 */
public class PartnerCarouselItem {

	private String nickname;
	private String gender;
	private String countryCode;
	private String profileSummary;
	private String profilePicFullSizeUrl;
	private String profilePicUrl;

	public String getNickname() {
		return nickname;
	}

	public String getGender() {
		return gender;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getProfileSummary() {
		return profileSummary;
	}

	public String getProfilePicFullSizeUrl() {
		return profilePicFullSizeUrl;
	}

	public String getProfilePicUrl() {
		return profilePicUrl;
	}
}
