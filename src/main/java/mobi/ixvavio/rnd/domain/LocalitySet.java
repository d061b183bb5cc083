package mobi.ixvavio.rnd.domain;

/**
 * A country code and a location within it.
 */
public class LocalitySet {

	private String country;
	private String location;

	public LocalitySet(String country, String location) {
		this.country = country;
		this.location = location;
	}

	public String getCountry() {
		return country;
	}

	public String getLocation() {
		return location;
	}
}
