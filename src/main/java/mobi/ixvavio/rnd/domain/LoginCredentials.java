package mobi.ixvavio.rnd.domain;

/**
 * The stored login of this device's user, as GlobalApp.getCredentials reads it from the
 * settings. Any value is null when nothing is stored.
 */
public class LoginCredentials {

	private String username;
	private String password;
	private String countrycode;
	private String payload;
	private String license;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}
}
