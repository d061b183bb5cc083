/*
 * Holds the login reply's license and payload strings, exposed through plain accessors.
 */
package mobi.ixvavio.rnd.domain.api.response;

public class SessionLoginResponse extends BaseApiResponse {
	
	private String license;
	private String payload;
	
	public String getLicense() {
		return license;
	}
	
	public void setLicense(String license) {
		this.license = license;
	}
	
	public String getPayload() {
		return payload;
	}
	
	public void setPayload(String payload) {
		this.payload = payload;
	}
}
