/*
 * The typeface is set in the constructor, so buttons inflated from XML get it without extra code;
 * FontTextView reuses FONT.
 */
package mobi.ixvavio.rnd.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import mobi.ixvavio.rnd.utils.MyTypefaceSpan;

/**
 * A Button in the app's PoetsenOne-Regular font.
 */
public class FontButton extends Button {

	static final String FONT = "PoetsenOne-Regular";

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(MyTypefaceSpan.getTypeface(context, FONT));
	}
}
