/*
 * Mutable holder for one LinearLayout; getLayoutContainer returns null until setLayoutContainer
 * has been called.
 */
package mobi.ixvavio.rnd.domain;

import android.widget.LinearLayout;

public class LayoutContainer {
	private LinearLayout layoutContainer;

	public LinearLayout getLayoutContainer() {
		return layoutContainer;
	}

	public void setLayoutContainer(LinearLayout layoutContainer) {
		this.layoutContainer = layoutContainer;
	}
}
