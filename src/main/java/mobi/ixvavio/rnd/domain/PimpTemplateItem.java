/*
 * Holds a template's name, image URL and a selection flag; only the flag can be set from outside,
 * as the name and URL setters are private.
 */
package mobi.ixvavio.rnd.domain;

public class PimpTemplateItem {
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	private boolean isSelected;
	private String imageUrl;
	private String templateName;

	public String getTemplateName() {
		return templateName;
	}

	private void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateImageUrl() {
		return imageUrl;
	}

	private void setTemplateImageUrl(String templateImageUrl) {
		this.imageUrl = templateImageUrl;
	}
}
