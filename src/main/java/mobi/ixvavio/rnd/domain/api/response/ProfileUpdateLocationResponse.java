/*
 * Response exposing a country value read-only; it stays null unless it is filled in.
 */
package mobi.ixvavio.rnd.domain.api.response;

public class ProfileUpdateLocationResponse extends BaseApiResponse {

    private String country;

    public ProfileUpdateLocationResponse() {}

    public String getCountry(){
        return country;
    }
}
