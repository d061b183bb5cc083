package mobi.ixvavio.rnd.domain.api.response;

/**
 * The user's profile picture. fullSizeUrl already carries a query string, so callers append
 * "&..." to it.
 */
public class MediaGetProfilePicResponse extends BaseApiResponse {

	private String url;
	private String fullSizeUrl;

	public String getUrl() {
		return url;
	}

	public String getFullSizeUrl() {
		return fullSizeUrl;
	}
}
