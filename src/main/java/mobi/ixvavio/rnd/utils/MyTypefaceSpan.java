package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * A span that draws its text in a font from assets/fonts/&lt;name&gt;.ttf. Fonts are loaded once
 * and shared; a font that cannot be loaded gives the default typeface.
 */
public class MyTypefaceSpan extends MetricAffectingSpan {

	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private final Typeface typeface;

	public MyTypefaceSpan(Context context, String fontName) {
		typeface = getTypeface(context, fontName);
	}

	/**
	 * Also used by the font widgets, so every view shares the same loaded font.
	 */
	public static synchronized Typeface getTypeface(Context context, String fontName) {
		Typeface font = typefaces.get(fontName);
		if (font == null) {
			try {
				font = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
						"fonts/" + fontName + ".ttf");
			} catch (RuntimeException e) {
				font = Typeface.DEFAULT;
			}
			typefaces.put(fontName, font);
		}
		return font;
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
