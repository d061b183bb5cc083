package mobi.ixvavio.rnd.domain;

/**
 * One row of a menu list: an icon's drawable id and its title.
 */
public class RowItem {

	private int imageId;
	private String title;

	public RowItem(int imageId, String title) {
		this.imageId = imageId;
		this.title = title;
	}

	public int getImageId() {
		return imageId;
	}

	public String getTitle() {
		return title;
	}
}
