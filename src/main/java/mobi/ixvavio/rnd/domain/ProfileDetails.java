/*
 * Holds six profile strings and moves them to and from SharedPreferences under the keys gender,
 * seekingGender, dateOfBirth, race, country and location. getInstance rebuilds an object from
 * saved settings, setEditorValues writes all six and commits, and clearEditorValues removes them
 * along with raceFields and locationFields. Two static helpers turn a list of label/value fields
 * into a "~"-separated string and back.
 */
package mobi.ixvavio.rnd.domain;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.ProfileField;

public class ProfileDetails {
	private String gender;
	private String seekingGender;
	private String dateOfBirth;
	private String race;
	private String country;
	private String location;

	public ProfileDetails(String gender, String seekingGender,
			String dateOfBirth, String race, String country, String location) {
		super();
		this.gender = gender;
		this.seekingGender = seekingGender;
		this.dateOfBirth = dateOfBirth;
		this.race = race;
		this.country = country;
		this.location = location;
	}
	
	public String getGender() {
		return gender;
	}
	
	public String getSeekingGender() {
		return seekingGender;
	}
	
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	
	public String getRace() {
		return race;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public void setSeekingGender(String seekingGender) {
		this.seekingGender = seekingGender;
	}
	
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	
	public void setRace(String race) {
		this.race = race;
	}
	
	/**
	 * Puts the new country on the given editor without committing; it is saved only once that
	 * editor is committed, for example by a later setEditorValues on it.
	 */
	public void setCountry(SharedPreferences.Editor editor, String country) {
		this.country = country;
		editor.putString("country", this.country);
	}
	
	public void setLocation(SharedPreferences.Editor editor, String location) {
		this.location = location;
		editor.putString("location", this.location);
	}

	public void setEditorValues(SharedPreferences.Editor editor) {
		editor.putString("gender", this.gender);
		editor.putString("seekingGender", this.seekingGender);
		editor.putString("dateOfBirth", this.dateOfBirth);
		editor.putString("race", this.race);
		editor.putString("country", this.country);
		editor.putString("location", this.location);
		editor.commit();
	}
	
	/**
	 * Any key never saved comes back null, so settings with nothing stored yield an object whose
	 * isProfileSet is false.
	 */
	public static ProfileDetails getInstance(SharedPreferences settings) {
		return new ProfileDetails(settings.getString("gender", null), 
				settings.getString("seekingGender", null), 
				settings.getString("dateOfBirth", null), 
				settings.getString("race", null), 
				 settings.getString("country", null), 
				 settings.getString("location", null));
	}
	
	public void clearEditorValues(SharedPreferences.Editor editor) {
		editor.remove("gender");
		editor.remove("seekingGender");
		editor.remove("dateOfBirth");
		editor.remove("race");
		editor.remove("raceFields");
		editor.remove("country");
		editor.remove("location");
		editor.remove("locationFields");
		editor.commit();
	}
	
	/**
	 * The value is cast to String, so passing any other type throws ClassCastException; like
	 * setCountry it does not commit.
	 */
	public void setEditorValue(SharedPreferences.Editor editor, String valueName, Object valueObject){
		String value = (String) valueObject;
		editor.putString(valueName, value);
	} 
	
	/**
	 * Parses "label:value" pairs joined by "~"; "a:1~b:2~" gives two fields because split drops
	 * the trailing empty piece. A pair without ":" throws ArrayIndexOutOfBoundsException, and from
	 * "a:b:c" only a and b are kept. Null or empty input gives an empty list.
	 */
	public static List<ProfileField> generateFieldList(String raceFieldString) {
		List<ProfileField> raceFields = new ArrayList<ProfileField>();
		if (raceFieldString != null && raceFieldString.length() > 0) {
			String[] tmpList = raceFieldString.split("~");
			for (String pair : tmpList) {
				String[] labelValuePair = pair.split(":");
				ProfileField field = new ProfileField();
				field.setLabel(labelValuePair[0]);
				field.setValue(labelValuePair[1]);
				raceFields.add(field);
			}
		}
		return raceFields;
	}

	public static String generateFieldString(List<ProfileField> raceFields) {
		String raceFieldString = "";
		if (raceFields != null && !raceFields.isEmpty()) {
			for (ProfileField field : raceFields) {
				// Each field is followed by "~", so a non-empty list yields a string ending in
				// "~", which generateFieldList accepts; null or empty input gives an empty string.
				raceFieldString += field.getLabel() + ":" + field.getValue() + "~";
			}
		}
		return raceFieldString;
	}

	/**
	 * Race, country and location are not checked; the profile counts as set once the other three
	 * are non-null, even if empty.
	 */
	public boolean isProfileSet() {
		return this.gender!=null && this.seekingGender!=null && this.dateOfBirth!=null;
	}

	@Override
	public String toString() {
		return "ProfileDetails [gender=" + gender + ", seekingGender="
				+ seekingGender + ", dateOfBirth=" + dateOfBirth + ", race="
				+ race + ", country=" + country + ", location=" + location
				+ "]";
	}
}
