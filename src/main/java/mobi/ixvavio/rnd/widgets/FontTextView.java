/*
 * Uses FontButton's font name through the same MyTypefaceSpan lookup, so text views and buttons
 * inflated from XML match.
 */
package mobi.ixvavio.rnd.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import mobi.ixvavio.rnd.utils.MyTypefaceSpan;

/**
 * A TextView in the app's PoetsenOne-Regular font.
 */
public class FontTextView extends TextView {

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(MyTypefaceSpan.getTypeface(context, FontButton.FONT));
	}
}
