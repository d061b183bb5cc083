/*
 * Response with two separate lists of profile fields, one for race and one for location. Both are
 * null until set, since neither field has an initialiser.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.ArrayList;

public class ProfileFieldsResponse extends BaseApiResponse {


    private ArrayList<ProfileField> raceFields;
    private ArrayList<ProfileField> locationFields;

    public ArrayList<ProfileField> getRaceFields() {
        return raceFields;
    }

    public void setRaceFields(ArrayList<ProfileField> raceFields) {
        this.raceFields = raceFields;
    }

    public ArrayList<ProfileField> getLocationFields() {
        return locationFields;
    }

    public void setLocationFields(ArrayList<ProfileField> locationFields) {
        this.locationFields = locationFields;
    }
}
