package mobi.ixvavio.rnd.utils;

import android.widget.CheckBox;
import android.widget.ImageView;

import mobi.ixvavio.rnd.android.R;

/**
 * Keeps the chat inbox's trash button and select-all box in step with the row checkboxes.
 */
public class CheckBoxChanged {
	private ImageView closeChatsButton;
	private CheckBox selectAll;

	public CheckBoxChanged(ImageView closeChatsButton, CheckBox selectAll) {
		this.closeChatsButton = closeChatsButton;
		this.selectAll = selectAll;
	}

	/**
	 * The trash button is active while any row is checked. Select-all is ticked when every row is
	 * and cleared when none is; a partial selection leaves it alone, because clearing it runs its
	 * listener, which would uncheck every row.
	 */
	public void checkBoxChanged(boolean anyChecked, boolean allChecked) {
		if (anyChecked) {
			closeChatsButton.setBackgroundResource(R.drawable.trashcan);
		} else {
			closeChatsButton.setBackgroundResource(R.drawable.trashcan_inactive);
		}
		if (allChecked || !anyChecked) {
			selectAll.setChecked(allChecked);
		}
	}
}
