package mobi.ixvavio.rnd.domain.api.response;

/**
 * One entry of a response's field_errors map: the field and its error code, such as "nickname"
 * and "duplicate".
 */
public class FieldErrors {

	private String fieldName;
	private String error;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
