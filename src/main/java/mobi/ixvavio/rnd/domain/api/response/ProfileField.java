package mobi.ixvavio.rnd.domain.api.response;

/**
 * One choice of a profile list (race or location): the label shown and the value sent.
 */
public class ProfileField {

	private String label;
	private String value;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
