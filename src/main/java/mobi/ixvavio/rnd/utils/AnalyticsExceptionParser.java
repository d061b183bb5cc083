/*
 * Formats exceptions for Google Analytics as "Where: " and the reporting identifier, then the
 * throwable's text and each of its stack frames.
 */
package mobi.ixvavio.rnd.utils;

import com.google.android.gms.analytics.ExceptionParser;

public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String identifier, Throwable throwable) {
		return "Where: " + identifier + ", Exception: " + formatStackTrace(throwable);
	}

	/**
	 * Joins toString and every frame with commas, leaving a trailing comma. Only this throwable's
	 * own frames are listed, not those of its causes.
	 */
	public String formatStackTrace(Throwable e) {
		StringBuilder result = new StringBuilder();

		result.append(e.toString());
		result.append(',');

		for (StackTraceElement element : e.getStackTrace()) {
			result.append(element.toString());
			result.append(",");
		}
		return result.toString();
	}
}
