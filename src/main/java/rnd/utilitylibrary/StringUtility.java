/*
 * Turns raw input into text: streams are buffered fully into bytes before decoding, and string
 * resources are wrapped in spans that set typeface and colour across their whole length.
 */
package rnd.utilitylibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtility {

    /**
     * True for null, "" and text of whitespace only.
     */
    public static boolean isEmptyOrWhitespace(String text) {
        // trim drops only characters up to U+0020, so tabs and newlines count as blank but a
        // non-breaking space does not.
        return text == null || text.trim().length() == 0;
    }

    /**
     * Reads the whole stream as UTF-8; a null stream gives "". The caller closes the stream.
     */
    public static String fromStream(InputStream inputStream) throws IOException {
        if (inputStream == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding only after all bytes are collected keeps a multi-byte character that straddles
        // two 4096-byte reads intact.
        return out.toString("UTF-8");
    }

    /**
     * The string resource in the font assets/fonts/&lt;fontName&gt;.ttf (the default typeface if that
     * can't be loaded) and the given colour.
     */
    public static SpannableString getSpannable(Context context, int stringResource, String fontName, int color) {
        SpannableString spannable = new SpannableString(context.getString(stringResource));
        Typeface typeface;
        try {
            // A missing font asset surfaces as a RuntimeException here, caught below so the text
            // still shows.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
        } catch (RuntimeException e) {
            typeface = Typeface.DEFAULT;
        }
        // Both spans cover the whole string; the exclusive flags keep text later inserted at
        // either edge unstyled.
        spannable.setSpan(new TypefaceSpan(typeface), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * A metric-affecting span because a typeface changes glyph widths, so layout must measure with
     * it as well as draw with it.
     */
    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Drawing with the same typeface as measuring keeps drawn text within the measured
            // width.
            updateMeasureState(paint);
        }
    }
}
