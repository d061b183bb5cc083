package mobi.ixvavio.rnd.domain.api.response;

/**
 * The profile stored on the server, as DoLoginTask copies it into ProfileDetails.
 */
public class ProfileGetProfileInfoResponse extends BaseApiResponse {

	private String gender;
	private String seekingGender;
	private String dateOfBirth;
	private String raceLabel;
	private String country;
	private String location;

	public String getGender() {
		return gender;
	}

	public String getSeekingGender() {
		return seekingGender;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getRaceLabel() {
		return raceLabel;
	}

	public String getCountry() {
		return country;
	}

	public String getLocation() {
		return location;
	}
}
