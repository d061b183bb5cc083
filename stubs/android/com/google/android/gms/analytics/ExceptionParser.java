/*
 * Stand-in for Google Analytics' ExceptionParser (com.google.android.gms.analytics): the
 * interface the app's AnalyticsExceptionParser implements to describe an exception.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable t);
}
