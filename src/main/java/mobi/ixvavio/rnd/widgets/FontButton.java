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

	public FontButton(Context context) {
		super(context);
		setTypeface(MyTypefaceSpan.getTypeface(context, FONT));
	}

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(MyTypefaceSpan.getTypeface(context, FONT));
	}

	public FontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(MyTypefaceSpan.getTypeface(context, FONT));
	}
}
