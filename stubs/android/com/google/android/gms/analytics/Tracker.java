/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics). It accepts the
 * settings and hits the app gives it and drops them; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() { }

	public void enableExceptionReporting(boolean enable) { }

	public void enableAdvertisingIdCollection(boolean enable) { }

	public void enableAutoActivityTracking(boolean enable) { }

	public void setScreenName(String screenName) { }

	public void send(Map<String, String> hit) { }
}
