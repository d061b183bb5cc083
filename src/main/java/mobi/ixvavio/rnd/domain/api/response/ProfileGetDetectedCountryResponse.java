package mobi.ixvavio.rnd.domain.api.response;

/**
 * The country the server detects for this user: the same country field as
 * ProfileUpdateLocationResponse.
 */
public class ProfileGetDetectedCountryResponse extends ProfileUpdateLocationResponse {
}
